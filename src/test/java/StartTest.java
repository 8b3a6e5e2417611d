/*
 * Drives the game from boot through the logos, the cover menu, a new game, saving, continuing, key
 * setup and exit, with key presses sent through GameHarness and reflection into MenuScene's
 * private members. All tests share one booted game and run in name order, so each relies on where
 * the previous one left the cursor, the music flag and the save stores. systemMenu, afterKeySetup
 * and waitForKeySetup hold the key paths through the in-game 系统 tab and the key-setup screen. get
 * and call look up MenuScene members by name, so renaming those members breaks these tests only at
 * run time.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start and the cover, played through the keys: the tests share one game and run in name
 * order, each leaving the game either on the cover or walking in a scene.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    private static final int FIRE = GameHarness.FIRE, UP = GameHarness.UP, DOWN = GameHarness.DOWN;
    private static long bootTime;

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.boot();
        // Taken right after boot returns, so the check in the first test measures at least the
        // logo time; 1900 ms leaves a 100 ms margin under the two 1000 ms logos.
        bootTime = System.currentTimeMillis();
    }

    @Test
    public void a_logosShowForTheirTimesThenTheCoverListsNoSaveRows() throws Exception {
        // showingLogos is private, so it is invoked by reflection and its result unboxed from the
        // returned Object.
        assertTrue("a logo first", (Boolean) call("showingLogos"));
        GameHarness.press(FIRE);
        // FIRE during the logos leaves the canvas in state 1 with no scene: the key neither skips
        // the logos nor starts a game.
        assertEquals("keys wait for the logos", 1, GameCanvas.state);
        assertNull(GameHarness.scene());
        GameHarness.waitForCoverMenu();
        assertTrue("two logos of 1000 ms", System.currentTimeMillis() - bootTime >= 1900);
        // Without saves the second row is the music switch.
        boolean music = GameMIDlet.self.playMusic;
        // DOWN then FIRE flips the music flag, a second FIRE flips it back, and UP returns the
        // cursor to the top row for the next test.
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertEquals(!music, GameMIDlet.self.playMusic);
        GameHarness.press(FIRE);
        assertEquals(music, GameMIDlet.self.playMusic);
        GameHarness.press(UP);
    }

    @Test
    public void b_aboutOpensAndAnyKeyClosesItAndMoreGamesOpensItsLink() throws Exception {
        // Without saves, two rows down from the top is the about row; its FIRE fills the private
        // page field.
        GameHarness.press(DOWN, 2);
        GameHarness.press(FIRE);
        String[] page = (String[]) get("page");
        assertNotNull(page);
        assertTrue(page[0].length() > 0);
        boolean music = GameMIDlet.self.playMusic;
        // Any key closes the page; the unchanged music flag and the next FIRE reopening about show
        // that DOWN neither moved the cursor nor toggled music.
        GameHarness.press(DOWN);
        assertNull(get("page"));
        assertEquals("the closing key does nothing else", music, GameMIDlet.self.playMusic);
        GameHarness.press(FIRE);
        assertNotNull("the cursor stayed on about", get("page"));
        GameHarness.press(FIRE);
        // The next row is m.ps's more-games link: the phone is asked to open it.
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertEquals(MenuConfig.addMenuLink, GameHarness.lastRequest);
        // Three UP presses go from the more-games row back to the top row.
        GameHarness.press(UP, 3);
    }

    @Test
    public void c_newGameReachesTheTownWithTheMusicTheCoverSet() throws Exception {
        // Music off on the cover: the town stays silent.
        GameHarness.press(DOWN);
        // The first test restored the flag, so this FIRE turns music off, as the assertion checks
        // before the new game starts.
        GameHarness.press(FIRE);
        assertFalse(GameMIDlet.self.playMusic);
        GameHarness.press(UP);
        GameHarness.newGame();
        // State 4 is the game itself, and a new game starts in the configured default scene with
        // the first party member as the player.
        assertEquals(4, GameCanvas.state);
        assertEquals(GameData.defaultScene, GameData.runMode);
        assertTrue(GameData.party[0].isPlayer);
        assertNull(GameHarness.scene().bgMusic);
        // Music on: the town's track is loaded.
        systemMenu(5);
        GameHarness.waitForCoverMenu();
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertTrue(GameMIDlet.self.playMusic);
        GameHarness.press(UP);
        GameHarness.newGame();
        assertNotNull(GameHarness.scene().bgMusic);
        assertEquals(GameData.bgMusic, GameHarness.scene().bgMusic.fileName);
    }

    @Test
    public void d_debugKeysStayOffUnlessConfigAllowsThem() throws Exception {
        // The config leaves debug keys off, so the three digit keys below must change neither
        // debug nor showFPS and must not start a battle.
        assertFalse(GameMIDlet.self.alowDebug);
        boolean fps = GameMIDlet.self.showFPS;
        GameHarness.press('1');
        GameHarness.press('0');
        GameHarness.press('3');
        assertFalse(GameMIDlet.self.debug);
        assertEquals(fps, GameMIDlet.self.showFPS);
        assertEquals("no battle", 2, GameHarness.scene().state);
        assertEquals(1, GameHarness.scene().subState);
        // With debug allowed, '0' flips showFPS; the flag is cleared and showFPS restored at once
        // so later tests see the original settings.
        GameMIDlet.self.alowDebug = true;
        GameHarness.press('0');
        GameMIDlet.self.alowDebug = false;
        assertEquals(!fps, GameMIDlet.self.showFPS);
        GameMIDlet.self.showFPS = fps;
    }

    @Test
    public void e_menuSaveThenExitToCoverAndContinueBringsTheGameBack() throws Exception {
        Role hero = GameData.party[0];
        // Moving the hero gives a position set by this test, so matching it after continuing shows
        // that it came from the save.
        hero.setPosition(hero.x + 8, hero.y + 8);
        int x = hero.x, y = hero.y, scene = GameData.runMode;
        GameData.money = 1234;
        systemMenu(0);
        assertNotNull("saved", GameData.readSaveInfo());
        // The money is changed only after the save, so 1234 after continuing can come only from
        // the save.
        GameData.money = 7;
        GameScene left = GameHarness.scene();
        // After saving, the cursor is still on row 0 of the 系统 tab; five DOWN presses reach 离开游戏.
        GameHarness.press(DOWN, 5);
        GameHarness.press(FIRE);
        assertEquals("back on the cover", 1, GameCanvas.state);
        assertNull(GameHarness.scene());
        assertNull("its music stopped", left.bgMusic);
        // Rows: new, continue, music: no checkpoint row without the MJ1Win store.
        GameHarness.press(DOWN, 2);
        GameHarness.press(FIRE);
        // Music going off proves row 2 is the music switch, not a checkpoint row; the second FIRE
        // turns it back on before UP selects continue.
        assertFalse(GameMIDlet.self.playMusic);
        GameHarness.press(FIRE);
        GameHarness.press(UP);
        GameHarness.press(FIRE);
        // Continuing passes through key setup, where POUND keeps the current keys and the game
        // walks again.
        afterKeySetup();
        assertEquals(1234, GameData.money);
        assertEquals(scene, GameData.runMode);
        assertEquals(x, GameData.party[0].x);
        assertEquals(y, GameData.party[0].y);
    }

    @Test
    public void f_checkpointRowOnlyWhenTheWinStoreHoldsASave() throws Exception {
        GameData.money = 555;
        // autoSave writes the checkpoint, so the cover now lists new, continue, checkpoint and
        // music, and two DOWN presses pick the checkpoint.
        assertTrue(GameData.autoSave());
        systemMenu(5);
        GameHarness.waitForCoverMenu();
        GameHarness.press(DOWN, 2);
        GameHarness.press(FIRE);
        afterKeySetup();
        assertEquals("the checkpoint, not the main save", 555, GameData.money);
        assertEquals(GameData.defaultScene, GameData.runMode);
    }

    /** After custom keys, '#' on the next key setup brings back the default keys of keyset.txt. */
    @Test
    public void g_poundAfterCustomKeysBringsBackTheDefaultKeys() throws Exception {
        systemMenu(5);
        GameHarness.waitForCoverMenu();
        GameHarness.press(FIRE);
        waitForKeySetup();
        // STAR starts custom assignment; the seven codes bind up, down, left, right, confirm and
        // the two soft keys in that order, the same order the final assertion checks.
        GameHarness.press(GameHarness.STAR);
        for (int code : new int[] {50, 56, 52, 54, 53, GameHarness.SOFT_LEFT, GameHarness.SOFT_RIGHT}) {
            GameHarness.press(code);
        }
        GameHarness.waitForWalking();
        // 系统 > 离开游戏 with the custom keys: 6 is right, 5 fire, 8 down
        GameHarness.press(GameHarness.SOFT_LEFT);
        // With the custom keys, four presses of 6 move right to the 系统 tab, 5 opens it, five
        // presses of 8 reach 离开游戏, and 5 confirms.
        GameHarness.press(54, 4);
        GameHarness.press(53);
        GameHarness.press(56, 5);
        GameHarness.press(53);
        GameHarness.waitForCoverMenu();
        // The custom 5 still confirms on the cover, choosing new game; afterKeySetup then presses
        // POUND, which clears customKeys and restores the default codes -1 to -7.
        GameHarness.press(53);
        afterKeySetup();
        assertNull(CreditsScreen.customKeys);
        assertArrayEquals(new int[] {-1, -2, -3, -4, -5, -6, -7}, new int[] {KeyCodes.up, KeyCodes.down,
                KeyCodes.left, KeyCodes.right, KeyCodes.confirm, KeyCodes.leftSoft, KeyCodes.rightSoft});
    }

    @Test
    public void gg_theGameLoopStartsAgainAfterItStopped() throws Exception {
        // frameIndex advances once per loop frame, so equal readings 200 ms apart mean the loop is
        // stopped and a different reading means it runs again.
        GameCanvas.instance.stopLoop();
        GameHarness.sleep(200);
        byte frame = GameCanvas.instance.frameIndex;
        GameHarness.sleep(200);
        assertEquals("the loop stopped", frame, GameCanvas.instance.frameIndex);
        GameCanvas.instance.startLoop();
        GameHarness.sleep(200);
        assertNotEquals("the loop runs again", frame, GameCanvas.instance.frameIndex);
        GameHarness.waitForWalking();
    }

    @Test
    public void h_exitShowsItsNoticeThenEndsTheMidlet() throws Exception {
        systemMenu(5);
        GameHarness.waitForCoverMenu();
        // From the top row, UP reaches the exit row, whose FIRE shows exitInfo as a page before
        // ending anything.
        GameHarness.press(UP);
        GameHarness.press(FIRE);
        assertEquals(MenuConfig.exitInfo, ((String[]) get("page"))[0]);
        // The midlet stays current while its notice shows; only the FIRE that closes the notice
        // stops the loop and ends the midlet.
        assertSame(GameMIDlet.self, MIDletBridge.getCurrentMIDlet());
        GameHarness.press(FIRE);
        byte frame = GameCanvas.instance.frameIndex;
        GameHarness.sleep(200);
        assertEquals("the loop stopped", frame, GameCanvas.instance.frameIndex);
        assertNotSame(GameMIDlet.self, MIDletBridge.getCurrentMIDlet());
    }

    // Opens the in-game menu's 系统 tab and picks the row (0 储存进度 .. 5 离开游戏).
    private static void systemMenu(int row) throws Exception {
        // Assumes the in-game menu opens on its first tab, so four RIGHT presses reach 系统 and row
        // counts start at 0.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.press(GameHarness.RIGHT, 4);
        GameHarness.press(FIRE);
        GameHarness.press(DOWN, row);
        GameHarness.press(FIRE);
    }

    private static void afterKeySetup() throws Exception {
        waitForKeySetup();
        GameHarness.press(GameHarness.POUND);
        GameHarness.waitForWalking();
    }

    private static void waitForKeySetup() throws Exception {
        // Key setup is scene subState 6; continuing or starting may load a scene, hence the 10
        // second limit.
        GameHarness.waitFor("the key setup", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return GameHarness.scene() != null && GameHarness.scene().subState == 6;
            }
        });
    }

    /**
     * Reads a private MenuScene field from the live menu scene; a renamed field fails with
     * NoSuchFieldException.
     */
    private static Object get(String name) throws Exception {
        Field f = MenuScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameCanvas.instance.menuScene);
    }

    private static Object call(String name) throws Exception {
        java.lang.reflect.Method m = MenuScene.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(GameCanvas.instance.menuScene);
    }
}
