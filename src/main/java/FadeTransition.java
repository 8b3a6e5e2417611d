/**
 * Loads the scene in its own thread while GameScene's state 1 draws the loading fade, then sets
 * ready so the fade can end.
 */
public final class FadeTransition implements Runnable {
	private final GameScene scene;

	public FadeTransition(final GameScene scene) {
		this.scene = scene;
		new Thread(this).start();
	}

	public final void run() {
		this.scene.loadScene();
		this.scene.ready = true;
	}
}
