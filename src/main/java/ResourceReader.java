/*
 * Reads one named entry from a packed resource file on the class path and returns it as bytes or
 * as UTF-8 text. The pack starts with a UTF magic string and an int count. Then, for each entry,
 * come a UTF name, an int length and an int offset, followed by the data. Offsets are skipped from
 * the end of this table. readTextFile strips directories from the name before lookup. Every
 * failure prints a message and returns null.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class ResourceReader {
    
    private static byte[] readResourceEntry(String pack, String name) {
        String entryName = null;
        int entryLength = 0;
        int entryOffset = 0;
        int total = 0;
        int offset = 0;
        System.out.println(new StringBuffer().append("\u8bfb\u53d6\u8d44\u6e90\u96c6:").append(pack).toString());
        InputStream stream;
        // A null stream means the pack is not on the class path.
        if ((stream = GameMIDlet.self.getClass().getResourceAsStream(pack)) == null) {//获取读取数据包流。
            System.out.println(new StringBuffer().append("\u8d44\u6e90\u96c6").append(pack).append("\u4e0d\u5b58\u5728").toString());
            return null;
        }

        DataInputStream is = new DataInputStream(stream);
        String currentName = null;
        try {
            String magic;
            if (!(magic = is.readUTF()).equals("legameResPackage")) {
                return null;
            }

            // The whole table is read even after a match, so the stream sits at the table's end,
            // where offsets are counted from. With duplicate names, the first match wins.
            short fileCount = (short) is.readInt();//获得文件总数。
            System.out.println(new StringBuffer().append("\u8d44\u6e90\u603b\u6570:").append(fileCount).toString());
            boolean found = false;
            for (short i = 0; i < fileCount; i++) {
                entryName = is.readUTF();
                entryLength = is.readInt();
                entryOffset = is.readInt();        //遍历需要加入的文件。
                if (entryName.equals(name) && !found) {
                    found = true;
                    currentName = entryName;
                    total = entryLength;
                    offset = entryOffset;
                }
            }

            if (!found) {//如果没找到，则报错所需加载的文件并不存在于包内。
                System.out.println(new StringBuffer().append("\u6587\u4ef6").append(name).append("\u5728\u5305").append(pack).append("\u5185\u4e0d\u5b58\u5728").toString());
                return null;
            }

            byte[] data = new byte[total];
            // skipBytes and readFully go on until the whole span is passed or read, where a stream
            // may hand over fewer bytes a call.
            is.skipBytes(offset);
            is.readFully(data);
            System.out.println(new StringBuffer().append("\u6587\u4ef6:").append(currentName).append("\u957f\u5ea6:").append(total).toString());
            return data;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("\u8bfb\u53d6").append(entryName).append("\u6587\u4ef6\u51fa\u9519").toString());
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
        System.out.println(new StringBuffer().append("\u8bfb\u53d6\u6587\u4ef6").append(name).append("\u5b8c\u6210").toString());
        return null;
    }

    public static String readTextFile(String filePath, String fileName) {
        // An empty pack path or a null or empty name is rejected with null before any reading.
        if (fileName == null || filePath.equals("") || fileName.equals("")) {
            System.out.println(new StringBuffer().append("文件路径不对,包路径=").append(filePath).append(",文件路径=").append(fileName).toString());
            return null;
        }

        String entName;
        // Only the part after the last "/" names the entry, so "/data/map1.txt" looks up
        // "map1.txt". A name without "/" is used whole, since lastIndexOf gives -1 and the
        // substring starts at 0.
        if ((entName = fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length())) == null) {
            return null;
        } else {
            try {
                byte[] bs;
                if ((bs = readResourceEntry(filePath, entName)) == null) {
                    return null;
                }

                String s;
                return s = new String(bs, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                System.out.println(new StringBuffer().append("\u6587\u672c\u6587\u4ef6").append(fileName).append("\u4e0d\u662fUTF-8\u683c\u5f0f").toString());
                return null;
            }
        }
    }
}
