/**
 * One event area of a scene, read from scene<N>event.txt. script holds the rows split on "=":
 * [0] the step number, [1] the command, then its arguments. owner is the role the leader faced
 * when a manual event was started, or null.
 */
public final class SceneEvent {
	public short id;
	public String name;
	public short x, y, width, height;
	public boolean auto;
	public boolean loop;
	public boolean enabled;
	public String[][] script;
	public Role owner;
}
