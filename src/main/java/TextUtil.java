/*
 * Parses the game's plain text data: resource text is split into trimmed lines, and key lookups,
 * marker-delimited blocks and comma lists are built on those lines, then converted to numeric
 * arrays. It also renders a whole .map file into one image through SceneLoader. For drawing it
 * wraps and outlines text, draws numbers from digit images, and animates scrolling text using
 * static counters that callers share. It also provides copy-on-write array helpers, in which null
 * stands for an empty array, and an inclusive rectangle overlap test.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 公用工具：读取文本数据、图片，画文字和数字，数组和矩形的小函数。
 *
 * 数据格式：`key=value` 行（key 是 `=` 前的整段文字），一个值里的列表用 `,` 分开；
 * 块从开始标记行到其后第一个结束标记行。读不到的文本、键或块得到 null（数字得到 0）。
 */
public final class TextUtil {

    /**
     * The one font used for measuring and drawing all text here. fontHeight is read from it once
     * when the class loads.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    /**
     * Starts equal to fontHeight; nothing in this class changes it.
     */
    public static int lineHeight = fontHeight;

    /** drawMarquee 的滚动位置和停顿计数，按键时清零 */
    public static int textX;
    /**
     * textY is used as the pause counter and textX as the horizontal pixel offset.
     */
    public static int textY;
    /** 菜单里滚动文字的帧计数 */
    public static int scrollFrame;
    /** drawNotes 的滚动偏移和当前行 */
    public static int scrollOffset;
    /**
     * drawNotes resets scrollIndex to 0 when it points past the end of a shorter list.
     */
    public static int scrollIndex;

    // ---------------------------------------------------------------- 文本数据

    /** 以 UTF-8 读取资源文本，不存在时返回 null */
    public static String readText(String path) {
        // Class.getResourceAsStream resolves a path with a leading "/" from the root of the jar
        // and any other path relative to this class's package.
        InputStream in = TextUtil.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, and the loop also stops on 0.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            String s = new String(out.toByteArray(), "UTF-8");
            // Drops a leading byte order mark so that the first key of the file still matches.
            return s.length() > 0 && s.charAt(0) == '\uFEFF' ? s.substring(1) : s;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** 行的列表（去掉 \r 和首尾空白，保留空行） */
    private static String[] lines(String text) {
        Vector v = new Vector();
        int start = 0;
        // Uses <= so that text after the last newline, and a final empty line, are both kept. For
        // example, "a\nb\n" gives ["a", "b", ""].
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // Trimming also drops the \r of CRLF files and any indentation, so markers and keys
            // match no matter how they are indented.
            v.addElement(text.substring(start, end).trim());
            start = end + 1;
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /** 从开始标记行到其后第一个结束标记行之间的文本 */
    public static String getBlock(String text, String start, String end) {
        if (text == null) {
            return null;
        }
        String[] ls = lines(text);
        for (int i = 0; i < ls.length; i++) {
            // Only the first line equal to the start marker is used. An unterminated block gives
            // null, so SceneLoader's layer loop, for example, stops at the first layerN whose end
            // marker is missing.
            if (ls[i].equals(start)) {
                StringBuffer sb = new StringBuffer();
                for (int j = i + 1; j < ls.length; j++) {
                    if (ls[j].equals(end)) {
                        return sb.toString();
                    }
                    sb.append(ls[j]).append('\n');
                }
                return null;
            }
        }
        return null;
    }

    public static String getString(String text, String key) {
        if (text == null) {
            return null;
        }
        String[] ls = lines(text);
        for (int i = 0; i < ls.length; i++) {
            int eq = ls[i].indexOf('=');
            // eq > 0 skips lines that begin with "=". The key must match exactly, including case,
            // and the first matching line wins. Any later "=" stays inside the value.
            if (eq > 0 && ls[i].substring(0, eq).trim().equals(key)) {
                return ls[i].substring(eq + 1).trim();
            }
        }
        return null;
    }

    public static int getInt(String text, String key) {
        String s = getString(text, key);
        // A missing key, an empty value and a non-number all give 0, the same as a literal "0".
        if (s == null || s.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static short getShort(String text, String key) {
        // The narrowing cast wraps: "40000" becomes -25536.
        return (short) getInt(text, key);
    }

    public static byte getByte(String text, String key) {
        return (byte) getInt(text, key);
    }

    public static boolean getBoolean(String text, String key) {
        String s = getString(text, key);
        // Only "1" or "true", exactly, count as true; "TRUE" or "yes" give false.
        return s != null && (s.equals("1") || s.equals("true"));
    }

    /** 按分隔符切开，去掉空段 */
    private static String[] split(String s, String sep) {
        Vector v = new Vector();
        int start = 0;
        // Walks the string the same way as lines but drops empty parts, so "1,,2," gives ["1",
        // "2"].
        while (start <= s.length()) {
            int end = s.indexOf(sep, start);
            if (end < 0) {
                end = s.length();
            }
            String part = s.substring(start, end).trim();
            if (part.length() > 0) {
                v.addElement(part);
            }
            start = end + sep.length();
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    public static String[] getStrings(String text, String key) {
        String s = getString(text, key);
        // Gives null when the key is absent and an empty array when its value is empty.
        return s == null ? null : split(s, ",");
    }

    public static short[] getShortArray(String text, String key) {
        return toShorts(getStrings(text, key));
    }

    public static byte[] getByteArray(String text, String key) {
        return toBytes(getStrings(text, key));
    }

    /** 块内每行按分隔符切开，依次排成一列 */
    public static String[] parseStrings(String text, String start, String end, String sep) {
        String block = getBlock(text, start, end);
        if (block == null) {
            return null;
        }
        Vector v = new Vector();
        String[] ls = lines(block);
        for (int i = 0; i < ls.length; i++) {
            // Lines are flattened into one list, so "1,2\n3" gives ["1", "2", "3"].
            String[] parts = split(ls[i], sep);
            for (int j = 0; j < parts.length; j++) {
                v.addElement(parts[j]);
            }
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    public static byte[] parseBytes(String text, String start, String end, String sep) {
        return toBytes(parseStrings(text, start, end, sep));
    }

    public static short[] parseShorts(String text, String start, String end, String sep) {
        return toShorts(parseStrings(text, start, end, sep));
    }

    public static int[] parseInts(String text, String start, String end, String sep) {
        return toInts(parseStrings(text, start, end, sep));
    }

    /** 块内每个非空行一行，按分隔符切开 */
    public static String[][] parseStringRows(String text, String start, String end, String sep) {
        String block = getBlock(text, start, end);
        if (block == null) {
            return null;
        }
        Vector v = new Vector();
        String[] ls = lines(block);
        for (int i = 0; i < ls.length; i++) {
            // Empty lines are skipped, so blank lines inside a block do not become empty rows.
            if (ls[i].length() > 0) {
                v.addElement(split(ls[i], sep));
            }
        }
        String[][] a = new String[v.size()][];
        v.copyInto(a);
        return a;
    }

    public static short[][] parseShortRows(String text, String start, String end, String sep) {
        String[][] rows = parseStringRows(text, start, end, sep);
        if (rows == null) {
            return null;
        }
        short[][] a = new short[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            // Each row keeps its own length; rows need not be the same width.
            a[i] = toShorts(rows[i]);
        }
        return a;
    }

    public static byte[][] parseByteRows(String text, String start, String end, String sep) {
        String[][] rows = parseStringRows(text, start, end, sep);
        if (rows == null) {
            return null;
        }
        byte[][] a = new byte[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            a[i] = toBytes(rows[i]);
        }
        return a;
    }

    public static int[][] parseIntRows(String text, String start, String end, String sep) {
        String[][] rows = parseStringRows(text, start, end, sep);
        if (rows == null) {
            return null;
        }
        int[][] a = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            a[i] = toInts(rows[i]);
        }
        return a;
    }

    private static int[] toInts(String[] s) {
        if (s == null) {
            return null;
        }
        int[] a = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            // Unlike getInt, a non-numeric entry here throws NumberFormatException, and it reaches
            // the caller.
            a[i] = Integer.parseInt(s[i]);
        }
        return a;
    }

    private static short[] toShorts(String[] s) {
        if (s == null) {
            return null;
        }
        short[] a = new short[s.length];
        for (int i = 0; i < s.length; i++) {
            a[i] = (short) Integer.parseInt(s[i]);
        }
        return a;
    }

    private static byte[] toBytes(String[] s) {
        if (s == null) {
            return null;
        }
        byte[] a = new byte[s.length];
        for (int i = 0; i < s.length; i++) {
            // Values wrap to a byte: "200" becomes -56.
            a[i] = (byte) Integer.parseInt(s[i]);
        }
        return a;
    }

    public static String replace(String s, String from, String to) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i;
        // Matches are replaced left to right and do not overlap, so replacing "aa" with "b" in
        // "aaa" gives "ba".
        while ((i = s.indexOf(from, start)) >= 0) {
            sb.append(s.substring(start, i)).append(to);
            start = i + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }

    // ---------------------------------------------------------------- 图片

    /** 读取图片，不存在或不能解码时返回 null */
    public static Image loadImage(String path) {
        // Checking that the resource exists first lets a missing path return null before
        // createImage is tried.
        if (path == null || TextUtil.class.getResourceAsStream(path) == null) {
            return null;
        }
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** 把整张 .map 地图（SceneLoader 的格式）画进一张图，图块从 tileDir 读取 */
    public static Image loadMapImage(String mapPath, String tileDir) {
        SceneLoader loader = new SceneLoader();
        // The tile images are assigned between load and buildLayers, which is the order
        // SceneLoader needs.
        loader.load(mapPath);
        for (int i = 0; loader.tileSets != null && i < loader.tileSets.length; i++) {
            loader.tileSets[i].image = loadImage(tileDir + loader.tileSets[i].fileName);
        }
        loader.buildLayers();
        // The image has the map's full pixel size. Only layers are drawn, in file order; map
        // objects are not drawn into it.
        Image image = Image.createImage(loader.width, loader.height);
        Graphics g = image.getGraphics();
        for (int i = 0; loader.layers != null && i < loader.layers.length; i++) {
            loader.layers[i].draw(g);
        }
        return image;
    }

    // ---------------------------------------------------------------- 文字

    /** 按像素宽度折行，\n 处强制换行 */
    public static String[] wrapText(String text, int width) {
        if (text == null) {
            return null;
        }
        Vector v = new Vector();
        String[] paragraphs = lines(text);
        for (int p = 0; p < paragraphs.length; p++) {
            String s = paragraphs[p];
            int start = 0;
            // Each line grows greedily one character at a time. Every line holds at least one
            // character, even if that character alone is wider than width, so the loop always
            // advances.
            while (start < s.length()) {
                int end = start + 1;
                // The measured span is characters start through end, which is the candidate line
                // if one more character is added.
                while (end < s.length() && font.substringWidth(s, start, end + 1 - start) <= width) {
                    end++;
                }
                v.addElement(s.substring(start, end));
                start = end;
            }
            // An empty paragraph becomes a blank line unless it is the last one. So "a\n\nb" gives
            // ["a", "", "b"], while "a\n" gives just ["a"].
            if (s.length() == 0 && p < paragraphs.length - 1) {
                v.addElement("");
            }
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /** 带描边的文字 */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int outlineColor, int color, int anchor) {
        if (s == null) {
            return;
        }
        g.setFont(font);
        g.setColor(outlineColor);
        // Four copies drawn one pixel off each side form the outline; the main text is drawn last,
        // on top.
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** 十进制各位数字在数字图里的格号；负数前面加第 11 格（减号） */
    private static int[] digitCells(int value) {
        String s = String.valueOf(Math.abs(value));
        // For example, -305 gives the cells [11, 3, 0, 5].
        int[] cells = new int[s.length() + (value < 0 ? 1 : 0)];
        int k = 0;
        if (value < 0) {
            cells[k++] = 11;
        }
        for (int i = 0; i < s.length(); i++) {
            cells[k++] = s.charAt(i) - '0';
        }
        return cells;
    }

    private static int anchorLeft(int x, int width, int anchor) {
        // RIGHT is tested before HCENTER; any other anchor keeps x as the left edge.
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - width / 2;
        }
        return x;
    }

    /** 用一条横排的数字图（每格 w×h，0-9 后是 / 和 -）画数字 */
    public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int w, int h, int anchor) {
        if (digits == null) {
            return;
        }
        drawCells(g, digitCells(value), x, y, digits, w, h, anchor);
    }

    private static void drawCells(Graphics g, int[] cells, int x, int y, Image digits, int w, int h, int anchor) {
        int left = anchorLeft(x, cells.length * w, anchor);
        // Vertical anchoring is worked out here because drawRegion is always called with TOP|LEFT.
        int top = (anchor & Graphics.BOTTOM) != 0 ? y - h : (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : y;
        for (int i = 0; i < cells.length; i++) {
            // Cells that lie beyond the strip's width are skipped. A 70 px strip with w = 7 holds
            // only cells 0..9, so "/" and "-" would not appear.
            if ((cells[i] + 1) * w <= digits.getWidth()) {
                g.drawRegion(digits, cells[i] * w, 0, w, h, 0, left + i * w, top, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** 用切好的数字图画数字 */
    public static void drawNumber(Graphics g, int value, int x, int y, Image[] digits, int w, int anchor) {
        if (digits == null) {
            return;
        }
        drawCells(g, digitCells(value), x, y, digits, w, anchor);
    }

    private static void drawCells(Graphics g, int[] cells, int x, int y, Image[] digits, int w, int anchor) {
        int left = anchorLeft(x, cells.length * w, anchor);
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] < digits.length && digits[cells[i]] != null) {
                // Horizontal placement is already in left, so only the vertical bits of the anchor
                // are passed on, combined with LEFT.
                g.drawImage(digits[cells[i]], left + i * w, y, anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER) | Graphics.LEFT);
            }
        }
    }

    /** "当前/最大" 的格号，第 10 格是 / */
    private static int[] ratioCells(int cur, int max) {
        int[] a = digitCells(cur);
        int[] b = digitCells(max);
        // For example, 45 and 120 give [4, 5, 10, 1, 2, 0].
        int[] cells = new int[a.length + 1 + b.length];
        System.arraycopy(a, 0, cells, 0, a.length);
        cells[a.length] = 10;
        System.arraycopy(b, 0, cells, a.length + 1, b.length);
        return cells;
    }

    /** 战斗下方状态栏：白字 HP、蓝字 MP，右边对齐到 x + offset */
    public static void drawRoleStatus(Graphics g, Role role, Image white, Image blue, short offset, int x, int y) {
        if (white != null) {
            // Draws stats[3] over stats[33] with 7x7 cells, right-aligned. The stats[5]/stats[34]
            // line is drawn 9 px lower.
            drawCells(g, ratioCells(role.stats[3], role.stats[33]), x + offset, y, white, 7, 7, Graphics.TOP | Graphics.RIGHT);
        }
        if (blue != null) {
            drawCells(g, ratioCells(role.stats[5], role.stats[34]), x + offset, y + 9, blue, 7, 7, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public static void drawRoleStatus(Graphics g, Role role, Image[] white, Image[] blue, short offset, int x, int y) {
        if (white != null) {
            drawCells(g, ratioCells(role.stats[3], role.stats[33]), x + offset, y, white, 7, Graphics.TOP | Graphics.RIGHT);
        }
        if (blue != null) {
            drawCells(g, ratioCells(role.stats[5], role.stats[34]), x + offset, y + 9, blue, 7, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * 屏幕一行里向左滚动的文字，底边在 y。太宽的行先停 10 帧，
     * 每帧移 speed 像素，整行走完后再从头开始。
     */
    public static void drawMarquee(Graphics g, String s, int y, int speed, int color) {
        int w = font.stringWidth(s);
        // The clip width is taken as the visible width.
        int view = g.getClipWidth();
        g.setFont(font);
        g.setColor(color);
        if (w <= view) {
            g.drawString(s, 1, y, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        // The first 10 calls only count. Then the text moves left by speed each call until its
        // right end reaches -speed, and it restarts at the right edge. textY is not reset here, so
        // later laps start without the pause. With w = 200 and speed 2, textX runs 0, -2, … -202,
        // then jumps to view.
        if (textY < 10) {
            textY++;
        } else if (textX + w > -speed) {
            textX -= speed;
        } else {
            textX = view;
        }
        g.drawString(s, 1 + textX, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * 说明文字：在 (x, y) 起的一条宽为屏幕的栏里逐行显示，
     * 每行停 30 帧（scrollOffset 计数），再换下一行（scrollIndex）。
     */
    public static void drawNotes(Graphics g, String[] lines, int speed, int x, int y) {
        if (lines == null || lines.length == 0) {
            return;
        }
        int w = GameData.screenWidth - x * 2;
        g.setColor(0x26355A);
        g.fillRect(x, y, w, fontHeight + 2);
        // Guards against an index left over from a longer list.
        if (scrollIndex >= lines.length) {
            scrollIndex = 0;
        }
        drawOutlinedString(g, lines[scrollIndex], x + 2, y + 1, 0, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        // With speed 3, a line stays for 10 calls; with speed 1, for 30.
        scrollOffset += speed;
        if (scrollOffset >= 30) {
            scrollOffset = 0;
            scrollIndex = (scrollIndex + 1) % lines.length;
        }
    }

    /** 提示信息框：屏幕上方一行高的浅色框 */
    public static void drawMessageBox(Graphics g, int x, int y) {
        int w = GameData.screenWidth - x * 2;
        g.setColor(0xF0E6C8);
        g.fillRect(x, y, w, fontHeight + 3);
        g.setColor(0x503C28);
        // drawRect covers width + 1 by height + 1 pixels, hence w - 1 and fontHeight + 2 to
        // outline the filled area exactly.
        g.drawRect(x, y, w - 1, fontHeight + 2);
    }

    // ---------------------------------------------------------------- 数组

    public static byte[] appendByte(byte[] a, int v) {
        // A null array counts as empty. A new array is always returned, and the input is left
        // unchanged.
        byte[] b = new byte[a == null ? 1 : a.length + 1];
        if (a != null) {
            System.arraycopy(a, 0, b, 0, a.length);
        }
        b[b.length - 1] = (byte) v;
        return b;
    }

    public static short[] appendShort(short[] a, int v) {
        short[] b = new short[a == null ? 1 : a.length + 1];
        if (a != null) {
            System.arraycopy(a, 0, b, 0, a.length);
        }
        b[b.length - 1] = (short) v;
        return b;
    }

    public static Skill[] appendSkill(Skill[] a, Skill v) {
        Skill[] b = new Skill[a == null ? 1 : a.length + 1];
        if (a != null) {
            System.arraycopy(a, 0, b, 0, a.length);
        }
        b[b.length - 1] = v;
        return b;
    }

    public static Equipment[] appendEquipment(Equipment[] a, Equipment v) {
        Equipment[] b = new Equipment[a == null ? 1 : a.length + 1];
        if (a != null) {
            System.arraycopy(a, 0, b, 0, a.length);
        }
        b[b.length - 1] = v;
        return b;
    }

    /** 放到最前面 */
    public static short[] prepend(short[] a, int v) {
        short[] b = new short[a == null ? 1 : a.length + 1];
        if (a != null) {
            // Existing entries shift up by one so the new value takes index 0.
            System.arraycopy(a, 0, b, 1, a.length);
        }
        b[0] = (short) v;
        return b;
    }

    public static Equipment[] prepend(Equipment[] a, Equipment v) {
        Equipment[] b = new Equipment[a == null ? 1 : a.length + 1];
        if (a != null) {
            System.arraycopy(a, 0, b, 1, a.length);
        }
        b[0] = v;
        return b;
    }

    public static boolean contains(byte[] a, int v) {
        return findIndex(a, v) >= 0;
    }

    public static boolean containsShort(short[] a, int v) {
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    /** v 在 a 中的下标，没有时 -1 */
    public static int findIndex(byte[] a, int v) {
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    public static byte[] removeAt(byte[] a, int index) {
        if (a == null || index < 0 || index >= a.length) {
            return a;
        }
        byte[] b = new byte[a.length - 1];
        System.arraycopy(a, 0, b, 0, index);
        System.arraycopy(a, index + 1, b, index, b.length - index);
        // An index out of range returns the same array unchanged. Removing the only element
        // returns null rather than an empty array.
        return b.length == 0 ? null : b;
    }

    public static short[] removeAt(short[] a, int index) {
        if (a == null || index < 0 || index >= a.length) {
            return a;
        }
        short[] b = new short[a.length - 1];
        System.arraycopy(a, 0, b, 0, index);
        System.arraycopy(a, index + 1, b, index, b.length - index);
        return b.length == 0 ? null : b;
    }

    public static short[][] removeAt(short[][] a, int index) {
        if (a == null || index < 0 || index >= a.length) {
            return a;
        }
        short[][] b = new short[a.length - 1][];
        System.arraycopy(a, 0, b, 0, index);
        System.arraycopy(a, index + 1, b, index, b.length - index);
        return b.length == 0 ? null : b;
    }

    public static Equipment[] removeAt(Equipment[] a, int index) {
        if (a == null || index < 0 || index >= a.length) {
            return a;
        }
        Equipment[] b = new Equipment[a.length - 1];
        System.arraycopy(a, 0, b, 0, index);
        System.arraycopy(a, index + 1, b, index, b.length - index);
        return b.length == 0 ? null : b;
    }

    /** 去掉值为 id 的第一项 */
    public static byte[] removeById(byte[] a, int id) {
        // When id is absent, findIndex gives -1 and the array comes back unchanged.
        return removeAt(a, findIndex(a, id));
    }

    /** 去掉编号为 serial 的那件装备 */
    public static Equipment[] removeBySerial(Equipment[] a, int serial) {
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] != null && a[i].serial == serial) {
                return removeAt(a, i);
            }
        }
        return a;
    }

    /** 交换表里一件物品可换的其余物品 */
    public static short[] findOffers(short[] items, int index) {
        // Returns a new array without the entry at index, or null if it was the only one.
        return removeAt(items, index);
    }

    /** 把当前状态压进最近 depth 个状态的记录（最旧的挤出），返回下一状态；没有记录时返回 0 */
    public static byte pushState(byte[] stack, int state, int depth) {
        if (stack == null) {
            return 0;
        }
        // Works in place: entries 0..n-2 move to 1..n-1 and the entry at n-1 is dropped. With [3,
        // 2, 1], depth 3 and state 4, the stack becomes [4, 3, 2] and 5 is returned.
        int n = Math.min(depth, stack.length);
        if (n > 1) {
            System.arraycopy(stack, 0, stack, 1, n - 1);
        }
        stack[0] = (byte) state;
        return (byte) (state + 1);
    }

    // ---------------------------------------------------------------- 矩形

    /** 两个矩形相交（边相接也算） */
    public static boolean intersects(Rect a, Rect b) {
        return a != null && b != null
                && rectsOverlap(a.x, a.y, a.width, a.height, b.x, b.y, b.width, b.height);
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are inclusive: (0, 0, 10, 10) and (10, 0, 5, 5) count as overlapping because 10 <=
        // 10.
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }
}
