/*
 * Runs a frame loop on a background thread that draws the current scene into an off-screen
 * graphics context and then flushes it to the screen. The static state chooses the scene, and the
 * loop and most input handlers forward to the menu scene or the game scene. Game-scene ticks and
 * key handling both synchronize on the canvas, so they never interleave. startLoop starts the
 * thread and stopLoop ends it after the current pass, while hideNotify and showNotify pause the
 * loop and stop or restart background music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the game loop on its own thread and routes painting and input by the static state: 1 to the
 * menu scene, 4 to the game scene. Other states paint nothing and ignore input.
 */
public final class GameCanvas extends BaseCanvas implements Runnable
{
    private Display display;
    private Graphics graphics;
    /**
     * Target frame length in milliseconds; 33 gives roughly 30 frames per second when a frame's
     * work finishes early.
     */
    private short frameDelay;
    short screenWidth, screenHeight;
    private boolean running;
    public boolean paused;
    /**
     * Counts frames from 0 to 126 and then wraps, so it never overflows the signed byte.
     */
    public byte frameIndex;

    private Thread thread = null;
    public static GameCanvas instance;
    public static byte state;


    MenuScene menuScene;

    GameScene gameScene;

    public final void setScreen(Displayable displayable)
    {
        display.setCurrent(displayable);
    }


    public GameCanvas(Display display)
    {
        this.display = display;
        setFullScreenMode(true);

        // Every scene draws through this context into the canvas buffer; the loop then pushes the
        // whole screen area out once per frame.
        graphics = this.buffer.getGraphics();


        graphics.setFont(TextUtil.font);
        frameDelay = 33;
        this.screenWidth = (short) this.getWidth();
        this.screenHeight = (short) this.getHeight();
        running = false;
        paused = false;

        instance = this;
    }

    public final void startLoop() {
        running = true;
        // threadStarted stays true until run exits, so calling startLoop again while the loop
        // still runs only sets running back to true and starts no second thread.
        if (thread == null && !threadStarted) {
            thread = new Thread(this);
            thread.start();
            threadStarted = true;
        }
        display.setCurrent(this);
    }

    public final void stopLoop() {
        // The loop checks this flag only at the top of each pass, so a running frame, or a
        // 2-second paused sleep, finishes before the thread exits.
        running = false;
    }

    protected final void hideNotify() {
        paused = true;
        // Both checks are needed because either the scene or its music may not exist yet; run then
        // idles on paused until showNotify clears it.
        if (gameScene != null && gameScene.bgMusic != null) {
            gameScene.bgMusic.stop();
        }
    }

    /**
     * The music is released and configured again before play. The second configure call is made
     * only when GameData.musicLoops is false.
     */
    protected final void showNotify() {
        paused = false;
        if (gameScene != null && gameScene.bgMusic != null) {
            gameScene.bgMusic.close();
            gameScene.bgMusic.load(GameData.currentMusic);
            if (!GameData.musicLoops) {
                gameScene.bgMusic.setLoopCount(1);
            }
            gameScene.bgMusic.play();
        }
    }

    protected final void keyPressed(int i) {
        // Blocks a nested key event from running while an earlier one is still being handled; the
        // flag is cleared only at the end of this method.
        if (handlingKey) return;
        handlingKey = true;
        switch (state) {
            case 1:
                if(menuScene != null){
                    menuScene.keyPressed(i);
                }
                break;
            case 4:
                // Holding the canvas lock keeps this key from changing the game scene in the
                // middle of a tick in run, which takes the same lock.
                synchronized (this) {
                    if (gameScene != null) {
                        // A key that arrives while a message is shown first hides it and resets
                        // its frame counter, then the key is still passed on to the scene.
                        if (gameScene.messageVisible) {
                            gameScene.messageVisible = false;
                            gameScene.messageFrames = 0;
                        }
                        gameScene.keyPressed(i);
                    }
                }
                break;
        }
        int k = KeyCodes.toAction(i);
        // The debug shortcuts are checked after scene handling and apply in any state, but only
        // when the MIDlet allows debug.
        if (GameMIDlet.self.alowDebug) {
            if (k == 51 && GameCanvas.instance.gameScene != null) {
                GameCanvas.instance.gameScene.startBattle();
            }
            else if (k == 49) {
                GameMIDlet.self.debug = !GameMIDlet.self.debug;
            }
            else if (k == 55) {
                // Stepping the phase down stops at 1, while stepping up has no limit here.
                if (GameData.currentPhase > 1) {
                    GameData.currentPhase--;
                }
            }
            else if (k == 57) {
                GameData.currentPhase++;
            }
            else if (k == 48) {
                GameMIDlet.self.showFPS = !GameMIDlet.self.showFPS;
            }
        }
        handlingKey = false;
    }

    protected final void keyReleased(int i) {
        // Only the game scene receives key releases; the menu receives none.
        switch (state) {
            case 4:
                if (gameScene != null) {
                    gameScene.keyReleased(i);
                }
                break;
        }
    }

    public final void pointerPressed(int i, int i1) {
        switch (state) {
            case 1:
                if(menuScene != null){
                    menuScene.pointerPressed(i, i1);
                }
                break;
            case 4:
                if (gameScene != null) {
                    gameScene.pointerPressed(i, i1);
                }
                break;
        }
    }

    public final void pointerReleased(int i, int i1) {

    }

    public final void pointerDragged(int i, int i1) {
        switch (state) {

            case 4:
                if (gameScene != null) {
                    gameScene.pointerDragged(i, i1);
                }
                break;
        }
    }

    /**
     * Each pass times its own work and sleeps only for what is left of frameDelay, so a slow frame
     * runs the next one at once with no catch-up.
     */
    public final void run() {
        while (running) {
            if (!paused) {
                frameStartTime = System.currentTimeMillis();
                switch (state) {
                    case 1:
                        if(menuScene != null){
                            menuScene.paint(graphics);
                        }
                        break;
                    case 4:
                        synchronized (this) {
                            if (gameScene != null) {
                                gameScene.tick(graphics);
                            }
                        }
                        break;
                }
                // The full screen size is read through the static instance, which the constructor
                // set to this canvas.
                this.flushGraphics(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);

                frameIndex++;
                if (frameIndex >= 127) {
                    frameIndex = 0;
                }

                workEndTime = System.currentTimeMillis();
                // Example: work that took 13 ms leaves a 20 ms sleep, making a 33 ms frame.
                if (workEndTime - frameStartTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - (workEndTime - frameStartTime));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                sleepEndTime = System.currentTimeMillis();
                // fps is measured over the whole frame, sleep included; a 40 ms frame gives 1000 /
                // 40 = 25. The check avoids dividing by zero when no time has passed.
                if (sleepEndTime > frameStartTime) {
                    fps = 1000 / (sleepEndTime - frameStartTime);
                }
            } else {
                try {
                    // While paused, the loop only polls every 2 seconds, so resuming can lag by up
                    // to that long.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared once the loop exits, so startLoop may start the loop again.
        thread = null;
        threadStarted = false;
    }
    /**
     * Pairs with thread to keep startLoop from starting a second loop thread.
     */
    private boolean threadStarted;
    /**
     * Guards keyPressed against a nested call before the previous one has finished.
     */
    private boolean handlingKey;
    private long frameStartTime;
    private long workEndTime;
    private long sleepEndTime;
    /**
     * Frames per second from the last completed frame, as computed in run.
     */
    long fps;
}
