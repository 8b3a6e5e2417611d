/*
 * Shows the cover: the logos, then the start menu, then starts a game scene. The constructor
 * builds the menu rows once, and paint moves through the logos because it checks the elapsed time
 * on each call. keyPressed and pointerPressed move the cursor or close a page, and select turns
 * the chosen row into an action: toggle music, show a page, open a link, quit, or start a
 * GameScene under the canvas lock. Keys are ignored while a logo is showing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The cover (GameCanvas.state 1): the logos of /sys/m.ps, each for its time, then the start menu.
 * Continue and the checkpoint are listed only when their record store holds a save, "more games"
 * only when m.ps names one.
 */
public class MenuScene {

    // Row actions
    private static final byte NEW = 0, CONTINUE = 1, CHECKPOINT = 2, MUSIC = 3, ABOUT = 4, MORE = 5, EXIT = 6;

    /**
     * logos stays null when showLogos is false, so the menu appears at once; logoStart 0 means the
     * current logo has not been loaded and timed yet.
     */
    private String[] logos;
    private int logoIndex;
    private long logoStart;
    private Image logoImage;

    /**
     * Row action codes in display order; the seven slots fit every action once, rowCount counts
     * the filled ones and cursor indexes them.
     */
    private byte[] rows = new byte[7];
    private int rowCount;
    private int cursor;
    // The about text or the exit notice while one is shown; any key closes it.
    private String[] page;
    /**
     * Set by EXIT, so the key that closes the exit notice also quits.
     */
    private boolean exiting;

    public MenuScene(boolean showLogos) {
        if (showLogos) {
            logos = MenuConfig.logos;
        }
        // NEW, MUSIC and EXIT are always listed, in this fixed order with the optional rows
        // between; with no save, no checkpoint, an about text and no addMenu the rows are NEW,
        // MUSIC, ABOUT, EXIT and rowCount is 4.
        rows[rowCount++] = NEW;
        if (GameData.readSaveInfo() != null) {
            rows[rowCount++] = CONTINUE;
        }
        if (hasCheckpoint()) {
            rows[rowCount++] = CHECKPOINT;
        }
        rows[rowCount++] = MUSIC;
        if (MenuConfig.aboutUs != null) {
            rows[rowCount++] = ABOUT;
        }
        if (MenuConfig.addMenu != null && MenuConfig.addMenu.length() > 0) {
            rows[rowCount++] = MORE;
        }
        rows[rowCount++] = EXIT;
    }

    // The checkpoint store "MJ1Win" is written by the script's auto-save.
    private static boolean hasCheckpoint() {
        try {
            // Opened with createIfNecessary false, so a missing store throws and counts as no
            // checkpoint, as does any other failure.
            RecordStore rs = RecordStore.openRecordStore(GameData.saveNameWin, false);
            int n = rs.getNumRecords();
            rs.closeRecordStore();
            return n > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean showingLogos() {
        return logos != null && logoIndex < logos.length;
    }

    private static int rowHeight() {
        return TextUtil.fontHeight + 8;
    }

    private int rowTop() {
        // Centres the row block vertically; with screenHeight 320, fontHeight 16 and 4 rows,
        // rowHeight is 24 and top is (320 - 96) / 2 = 112.
        return (GameData.screenHeight - rowCount * rowHeight()) / 2;
    }

    private String label(byte action) {
        switch (action) {
            case NEW: return "新游戏";
            case CONTINUE: return "继续游戏";
            case CHECKPOINT: return "读取自动存档";
            case MUSIC: return GameMIDlet.self.playMusic ? "音乐：开" : "音乐：关";
            case ABOUT: return "关于";
            case MORE: return MenuConfig.addMenu;
            default: return "退出";
        }
    }

    public void paint(Graphics g) {
        int w = GameData.screenWidth;
        g.setColor(0x102030);
        g.fillRect(0, 0, w, GameData.screenHeight);
        if (showingLogos()) {
            long now = System.currentTimeMillis();
            if (logoStart == 0) {
                logoImage = TextUtil.loadImage(logos[logoIndex]);
                logoStart = now;
            }
            if (logoImage != null) {
                g.drawImage(logoImage, w / 2, GameData.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            // logoTimes holds milliseconds per logo; once they pass, the next paint loads the
            // following logo, and after the last one showingLogos turns false and the menu is
            // drawn.
            if (now - logoStart >= MenuConfig.logoTimes[logoIndex]) {
                logoIndex++;
                logoStart = 0;
                logoImage = null;
            }
            return;
        }
        String[] lines = page;
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                TextUtil.drawOutlinedString(g, lines[i], 10, 10 + i * TextUtil.lineHeight, 0, 0xffffff, Graphics.LEFT | Graphics.TOP);
            }
            return;
        }
        int top = rowTop();
        for (int i = 0; i < rowCount; i++) {
            int y = top + i * rowHeight();
            if (i == cursor) {
                g.setColor(0x1980a6);
                g.fillRect(20, y, w - 40, rowHeight());
            }
            TextUtil.drawOutlinedString(g, label(rows[i]), w / 2, y + 4, 0, i == cursor ? 0xffff00 : 0xffffff, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void keyPressed(int raw) {
        if (showingLogos()) {
            return;
        }
        // Any key closes the about or exit page and only closes it, so it cannot also move the
        // cursor.
        if (page != null) {
            if (exiting) {
                quit();
            }
            page = null;
            return;
        }
        int k = KeyCodes.toAction(raw);
        if (k == Canvas.UP) {
            // Adding rowCount - 1 before the modulo keeps the index non-negative, so from row 0 of
            // 4 rows UP wraps to 3.
            cursor = (cursor + rowCount - 1) % rowCount;
        } else if (k == Canvas.DOWN) {
            cursor = (cursor + 1) % rowCount;
        } else if (k == Canvas.FIRE || k == KeyCodes.CONFIRM) {
            select(rows[cursor]);
        }
    }

    // A tap on a row picks it; on the about or exit page a tap acts as a key.
    public void pointerPressed(int x, int y) {
        if (page == null) {
            int top = rowTop();
            if (y < top || y >= top + rowCount * rowHeight()) {
                return;
            }
            // A tap at y 130 with top 112 and rowHeight 24 gives row 0, which the CONFIRM below
            // then selects.
            cursor = (y - top) / rowHeight();
        }
        keyPressed(KeyCodes.CONFIRM);
    }

    private void select(byte action) {
        switch (action) {
            case MUSIC:
                GameMIDlet.self.playMusic = !GameMIDlet.self.playMusic;
                break;
            case ABOUT:
                page = TextUtil.wrapText(MenuConfig.aboutUs, GameData.screenWidth - 20);
                break;
            case MORE:
                request(MenuConfig.addMenuLink);
                break;
            case EXIT:
                exiting = true;
                if (MenuConfig.exitInfo != null && MenuConfig.exitInfo.length() > 0) {
                    page = TextUtil.wrapText(MenuConfig.exitInfo, GameData.screenWidth - 20);
                } else {
                    quit();
                }
                break;
            // Only NEW, CONTINUE and CHECKPOINT reach here, so start's final else means the
            // checkpoint.
            default:
                start(action);
        }
    }

    // As KeyInputHandler's load from the system menu: a fresh GameScene, then state 4. The lock is
    // the one the game-scene paint holds.
    private void start(byte action) {
        // Clearing the data and swapping in the new scene inside the lock keeps a paint from
        // drawing a half-built scene.
        synchronized (GameCanvas.instance) {
            GameData.clearAll();
            GameScene scene = new GameScene();
            // config.txt's useStart opens the key setup once the first scene is in.
            GameScene.keySetupPending = GameMIDlet.self.useStart;
            GameCanvas.instance.gameScene = scene;
            GameCanvas.state = 4;
            if (action == NEW) {
                scene.startNewGame();
            } else if (action == CONTINUE) {
                GameData.isOldSave = true;
                scene.startLoadedGame();
            } else {
                scene.startFromCheckpoint();
            }
        }
    }

    private static void request(String url) {
        // A failed or refused platform request is ignored, so the menu stays usable.
        try {
            GameMIDlet.self.platformRequest(url);
        } catch (Exception e) {
        }
    }

    private void quit() {
        // The exit link is requested before destroyApp, since after notifyDestroyed the MIDlet may
        // no longer make requests.
        if (MenuConfig.openExitLink == 1) {
            request(MenuConfig.exitLink);
        }
        GameMIDlet.self.destroyApp(true);
        GameMIDlet.self.notifyDestroyed();
    }
}
