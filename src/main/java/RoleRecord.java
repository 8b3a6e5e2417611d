/**
 * The saved state of one role, kept in GameData.savedRoles and written by saveGame. The arrays
 * are shared with the live role, not copied.
 */
public final class RoleRecord {
	public byte roleId;
	public int[] stats;
	public Ability ability;
	public byte[] skillIds;
	public Skill[] skills;
	public short[] equipIds;
	public Equipment[] gears;
	public short x;
	public short y;
	public byte direction;
	public byte facingMode;
}
