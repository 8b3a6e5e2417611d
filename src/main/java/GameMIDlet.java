import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. GameData.loadGameConfig fills the flags below from config.txt before the canvas is
 * made; the canvas then shows the logos and the cover (state 1) and the game (state 4).
 */
public class GameMIDlet extends MIDlet {

    public static GameMIDlet self;
    GameCanvas canvas;
    private boolean started;

    public boolean touchScreen;
    public String phonemodel;
    public boolean cutMapImg, cutSpLibImg, cutImg;
    public boolean useBackLayerCache, cacheFullScene, clearBackLayerCache, useAreaCopy;
    public boolean useEnemyFlash, unloadBeforeBattle, moreSleep;
    public boolean allowMusic, playMusic, notUseMusicClose;
    public boolean alowDebug, debug, showFPS;
    public boolean useStart;
    public boolean collisionBetweenRoles;

    protected void startApp() {
        // A resume after pauseApp only shows the canvas and runs the loop again.
        if (started) {
            canvas.startLoop();
            return;
        }
        started = true;
        self = this;
        // Before the canvas: BaseCanvas reads the touch flags and the screen size it sets.
        GameData.loadGameConfig();
        canvas = new GameCanvas(Display.getDisplay(this));
        GameData.loadBattleConfig();
        GameData.loadItemData();
        // The checkpoint load does not reset the equipment tables itself.
        Equipment.reset();
        canvas.menuScene = new MenuScene(true);
        GameCanvas.state = 1;
        canvas.startLoop();
    }

    // The canvas's hideNotify already pauses the loop and the music.
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        stopSpawnTimer();
        if (canvas != null) {
            canvas.stopLoop();
            if (canvas.gameScene != null) {
                canvas.gameScene.stopMusic();
            }
        }
    }

    /**
     * Back to the cover from the in-game exit and the endings. Runs on the key thread, so it only
     * swaps the screens.
     */
    public void showCover() {
        if (canvas.gameScene != null) {
            canvas.gameScene.stopMusic();
        }
        canvas.gameScene = null;
        stopSpawnTimer();
        TouchButtons.setButtonMode(0);
        canvas.menuScene = new MenuScene(false);
        GameCanvas.state = 1;
    }

    // The wandering NPCs' shared timer would outlive the scene that started it.
    private static void stopSpawnTimer() {
        if (SpawnScheduler.timer != null) {
            SpawnScheduler.timer.cancel();
            SpawnScheduler.timer = null;
        }
    }
}
