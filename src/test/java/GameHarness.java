import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots the real GameMIDlet inside MicroEmulator in this JVM (as org.microemu.app.Headless does,
 * record store in memory, MIDlet classes on the system class loader so tests see the same statics)
 * and drives GameCanvas with the emulator's key codes.
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int STAR = 42, POUND = 35;

    private static boolean booted;
    /** the last URL the MIDlet asked the phone to open */
    public static String lastRequest;

    private GameHarness() {
    }

    public static synchronized void boot() throws Exception {
        if (booted) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                lastRequest = url;
                return false;
            }
        };
        Common emulator = new Common(context);
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        params.add("--appclassloader");
        params.add("system");
        params.add("GameMIDlet");
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        emulator.initParams(params, device, J2SEDevice.class);
        emulator.initMIDlet(true);
        booted = true;
        waitFor("the canvas", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return GameCanvas.instance != null;
            }
        });
    }

    /** A private field of the game's own objects. */
    public static Object field(Class<?> c, Object o, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static GameScene scene() {
        return GameCanvas.instance.gameScene;
    }

    /** Waits for the cover's menu (past the logos): the cover ignores keys while a logo shows. */
    public static void waitForCoverMenu() throws Exception {
        waitFor("the cover", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (GameCanvas.state != 1 || GameCanvas.instance.menuScene == null) {
                    return false;
                }
                java.lang.reflect.Method m = MenuScene.class.getDeclaredMethod("showingLogos");
                m.setAccessible(true);
                return !((Boolean) m.invoke(GameCanvas.instance.menuScene));
            }
        });
    }

    /** From the cover: picks the first row (new game), keeps the default keys and waits to walk. */
    public static void newGame() throws Exception {
        waitForCoverMenu();
        press(FIRE);
        waitFor("the key setup", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return scene() != null && scene().state == 2 && scene().subState == 6;
            }
        });
        press(POUND);
        waitForWalking();
    }

    public static void waitForWalking() throws Exception {
        waitFor("walking", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return scene() != null && scene().state == 2 && scene().subState == 1 && !scene().eventRunning;
            }
        });
    }

    /** Waits until the condition holds, failing after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Presses and releases a key as the emulator does, then lets a few frames run. */
    public static void press(int code) throws InterruptedException {
        GameCanvas.instance.keyPressed(code);
        Thread.sleep(40);
        GameCanvas.instance.keyReleased(code);
        Thread.sleep(120);
    }

    public static void press(int code, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    /** Holds a key down for ms milliseconds. */
    public static void hold(int code, long ms) throws InterruptedException {
        GameCanvas.instance.keyPressed(code);
        Thread.sleep(ms);
        GameCanvas.instance.keyReleased(code);
        Thread.sleep(80);
    }

    public static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }
}
