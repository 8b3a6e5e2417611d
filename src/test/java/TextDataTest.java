/*
 * Checks the game's loaders against its data files and against a pack written during the test:
 * config and scene values, dialogue wrapping by pixel width, named-entry lookup in a resource
 * pack, and touch-button hit testing at the button's edges. Every test reads static state in
 * GameData, MenuConfig, TouchButtons or KeyCodes set up by the single boot.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reading the game's text data, packs and touch buttons through the first commit's code. */
public class TextDataTest {

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.boot();
    }

    @Test
    public void gameDataLoadsValuesListsAndBlocks() {
        // config.txt and m.ps through loadGameConfig: values, lists and a block; a missing key keeps the default
        assertEquals(176, GameData.screenWidth);
        assertArrayEquals(new short[] {1000, 1000}, MenuConfig.logoTimes);
        assertEquals(2, MenuConfig.logos.length);
        assertTrue(MenuConfig.aboutUs.indexOf('\n') > 0);
        assertEquals("http://localhost/games", MenuConfig.addMenuLink);
        // The config sets no exit link, so the field keeps its null default.
        assertNull(MenuConfig.exitLink);
        // scene.txt: a value, a block inside the file, rows split by '=' and one-per-line tables
        assertEquals(2, GameData.defaultScene);
        // A scene found in scene.txt loads true and fills the scene fields; scene 3 returns false
        // and resets sceneFile to null.
        assertTrue(GameData.loadSceneData(1));
        assertEquals("/map/world.map", GameData.sceneFile);
        assertArrayEquals(new byte[] {1, 2}, GameData.sceneEnemies);
        assertArrayEquals(new short[] {50, 50}, GameData.sceneEnemyRnd);
        assertEquals(2, GameData.sceneEnemyCount);
        assertEquals("新手村", GameData.sceneNames[1]);
        assertFalse(GameData.loadSceneData(3));
        assertNull(GameData.sceneFile);
    }

    @Test
    public void dialogueIsWrappedByPixelWidth() throws Exception {
        ChatBubble bubble = new ChatBubble();
        String text = "村长说：北方的森林里最近出现了很多怪物，你一定要小心，带上足够的药水再出发吧。";
        // The line number prefix is not shown: the wrapped lines joined must equal the text
        // without "1.".
        bubble.messages = new String[] {"1." + text};
        bubble.loadMessage();
        java.lang.reflect.Field f = ChatBubble.class.getDeclaredField("lines");
        f.setAccessible(true);
        String[] lines = (String[]) f.get(bubble);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Every wrapped line must fit within screenWidth minus 13 pixels of margin, measured
            // with the game's own font.
            assertTrue(lines[i], TextUtil.font.stringWidth(lines[i]) <= GameData.screenWidth - 5 - 8);
            joined.append(lines[i]);
        }
        assertEquals(text, joined.toString());
    }

    @Test
    public void resourceReaderReadsANamedEntryFromAPack() throws Exception {
        byte[] a = "甲=1".getBytes("UTF-8");
        byte[] b = "second entry".getBytes("UTF-8");
        // The pack is written next to GameMIDlet.class so that "/test.pack" resolves as a
        // class-path resource.
        File pack = new File(GameMIDlet.class.getResource("/GameMIDlet.class").toURI()).getParentFile();
        pack = new File(pack, "test.pack");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(pack));
        // Layout: header string, entry count, then per entry its name, length and offset from the
        // start of the data, then the data; a sits at offset 0 and b at offset a.length.
        out.writeUTF("legameResPackage");
        out.writeInt(2);
        out.writeUTF("a.txt");
        out.writeInt(a.length);
        out.writeInt(0);
        out.writeUTF("b.txt");
        out.writeInt(b.length);
        out.writeInt(a.length);
        out.write(a);
        out.write(b);
        out.close();
        // A directory prefix in the requested name still finds the entry stored as b.txt; an
        // unknown entry or pack gives null.
        assertEquals("second entry", ResourceReader.readTextFile("/test.pack", "txt/b.txt"));
        assertEquals("甲=1", ResourceReader.readTextFile("/test.pack", "a.txt"));
        assertNull(ResourceReader.readTextFile("/test.pack", "missing.txt"));
        assertNull(ResourceReader.readTextFile("/nothing.pack", "a.txt"));
    }

    @Test
    public void touchButtonIsFoundOnItsEdgeAndNotPastIt() throws Exception {
        boolean touch = GameMIDlet.self.touchScreen;
        GameMIDlet.self.touchScreen = true;
        try {
            // Mode 0 then mode 1 rebuilds the buttons from a known start; the finally block
            // restores mode 0 and the touch flag for other tests.
            TouchButtons.setButtonMode(0);
            TouchButtons.setButtonMode(1);
            int top = GameData.screenHeight - 26;
            // The type-1 button covers x 0 to 26 and y from screenHeight - 26 to screenHeight,
            // both edges included; x 27 or one pixel above misses.
            assertEquals(1, TouchButtons.findButtonAt(26, top).type);
            assertEquals(1, TouchButtons.findButtonAt(0, GameData.screenHeight).type);
            assertNull(TouchButtons.findButtonAt(27, top));
            assertNull(TouchButtons.findButtonAt(10, top - 1));
        } finally {
            TouchButtons.setButtonMode(0);
            GameMIDlet.self.touchScreen = touch;
        }
    }
}
