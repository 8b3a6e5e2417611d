/*
 * Runs the key-setup screen. init puts the scene into subState 6 at page 0, paint draws the prompt
 * for the current page, and keyPressed steps through the pages. On page 0, "#" reloads the default
 * keys and "*" starts collecting seven key codes, one per page, into codes. After the seventh
 * press they are copied into KeyCodes in KEY_NAMES order and kept as customKeys. Both paths end in
 * finish, which puts the scene back to subState 1 and restarts its transition timer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The key-setup screen GameScene opens after the first fade (subState 6). Page 0 asks: "#" keeps
 * the default keys of keyset.txt, "*" takes the next seven presses as the keys, one page each.
 */
public final class CreditsScreen {
	/**
	 * Static, so it is shared by every instance; init and finish both set it back to 0.
	 */
	static int page;
	/** the last custom set of key codes, or null */
	static Object customKeys;
	private static final String[] KEY_NAMES = {"上", "下", "左", "右", "确定", "左软键", "右软键"};
	private int[] codes;

	static void init() {
		page = 0;
		GameCanvas.instance.gameScene.subState = 6;
	}

	void paint(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setFont(TextUtil.font);
		g.setColor(0xffffff);
		g.drawString("按键设置", GameData.screenWidth / 2, 4, Graphics.HCENTER | Graphics.TOP);
		if (page == 0) {
			g.drawString("*键自定义按键", GameData.screenWidth / 2, GameData.screenHeight / 2 - TextUtil.fontHeight, Graphics.HCENTER | Graphics.TOP);
			g.drawString("#键使用默认按键", GameData.screenWidth / 2, GameData.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
			// The left soft-key label reads 自定义 until a custom set exists, then 修改.
			g.drawString(customKeys == null ? "自定义" : "修改", 0, GameData.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("默认", GameData.screenWidth, GameData.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
		} else {
			g.drawString("请按 " + KEY_NAMES[page - 1] + " 键", GameData.screenWidth / 2, GameData.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	void keyPressed(final int code) {
		if (page == 0) {
			if (code == Canvas.KEY_STAR) {
				this.codes = new int[KEY_NAMES.length];
				page = 1;
			} else if (code == Canvas.KEY_POUND) {
				GameData.loadKeySet();
				customKeys = null;
				finish();
			}
			return;
		}
		// Pages run from 1 to 7, so page - 1 indexes both codes and KEY_NAMES. Any key code is
		// accepted here, "*" and "#" included.
		this.codes[page - 1] = code;
		page++;
		// After the seventh press page is 8, past KEY_NAMES.length, so all seven codes are set.
		if (page > KEY_NAMES.length) {
			KeyCodes.up = this.codes[0];
			KeyCodes.down = this.codes[1];
			KeyCodes.left = this.codes[2];
			KeyCodes.right = this.codes[3];
			KeyCodes.confirm = this.codes[4];
			KeyCodes.leftSoft = this.codes[5];
			KeyCodes.rightSoft = this.codes[6];
			customKeys = this.codes;
			finish();
		}
	}

	private static void finish() {
		page = 0;
		final GameScene scene = GameCanvas.instance.gameScene;
		scene.subState = 1;
		scene.transitionStartTime = System.currentTimeMillis();
		TouchButtons.setButtonMode(1);
	}
}
