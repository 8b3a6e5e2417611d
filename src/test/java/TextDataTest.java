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
    public void resourceReaderReadsANamedEntryFromAPack() throws Exception {
        byte[] a = "甲=1".getBytes("UTF-8");
        byte[] b = "second entry".getBytes("UTF-8");
        File pack = new File(GameMIDlet.class.getResource("/GameMIDlet.class").toURI()).getParentFile();
        pack = new File(pack, "test.pack");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(pack));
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
            TouchButtons.setButtonMode(0);
            TouchButtons.setButtonMode(1);
            int top = GameData.screenHeight - 26;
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
