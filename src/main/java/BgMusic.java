import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music over one MMAPI Player. A loaded track loops until setLoopCount says otherwise.
 * Every call swallows its errors: no sound device or a missing file never stops the game.
 */
public class BgMusic {

    // The name given to load; never null, GameScene compares it with the scene's track.
    public String fileName = "";
    private Player player;

    public void load(String name) {
        close();
        fileName = name == null ? "" : name;
        try {
            String path = fileName.startsWith("/") ? fileName : "/" + fileName;
            InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                return;
            }
            String type = path.endsWith(".wav") ? "audio/x-wav" : path.endsWith(".mp3") ? "audio/mpeg" : "audio/midi";
            player = Manager.createPlayer(in, type);
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
        } catch (Throwable e) {
            player = null;
        }
    }

    public void play() {
        try {
            player.start();
        } catch (Throwable e) {
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Throwable e) {
        }
    }

    public void close() {
        try {
            player.close();
        } catch (Throwable e) {
        }
        player = null;
    }

    // 0..100
    public void setVolume(int level) {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
        } catch (Throwable e) {
        }
    }

    // Must come before play: a started player refuses a new count.
    public void setLoopCount(int count) {
        try {
            player.setLoopCount(count);
        } catch (Throwable e) {
        }
    }
}
