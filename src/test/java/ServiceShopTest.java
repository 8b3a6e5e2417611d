import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The SMS service shop, through the game: its menu, purchases over the sms:// stand-in, 发送 and the revive offer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceShopTest {
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.boot();
        GameHarness.newGame();
    }

    @After
    public void unpaid() {
        org.microemu.cldc.sms.Connection.paid = false;
    }

    @Test
    public void a_serviceTreeOpensDescendsAndGoesBack() throws Exception {
        keys(BACK);// the right soft key while walking: the service menu
        assertEquals(7, scene().subState);
        assertEquals("短信服务", scene().menuItems[0]);
        openShop();
        assertEquals(0, panel().state);
        assertEquals("经验与属性,金钱与宝物", labels());
        keys(DOWN, FIRE);
        assertEquals("额外奖励金钱,幸运抽奖,大礼包", labels());
        keys(BACK);
        assertEquals("经验与属性,金钱与宝物", labels());
        leaveShop();
    }

    @Test
    public void b_unpaidPurchaseEndsOnTheFailurePageWithNothingGranted() throws Exception {
        int money = GameData.money;
        short bonuses = GameData.valueC;
        byte[] record = smsRecord();
        openShop();
        buyMoneyBonus();
        waitForState(4);
        assertTrue(joined(panel().resultLines).contains("未成功"));
        assertEquals(money, GameData.money);
        assertEquals(bonuses, GameData.valueC);
        assertArrayEquals(record, smsRecord());
        keys(BACK);
        assertEquals(0, panel().state);
        assertEquals("额外奖励金钱,幸运抽奖,大礼包", labels());
        leaveShop();
    }

    @Test
    public void c_paidPurchaseGrantsTheServiceAndWritesTheRecord() throws Exception {
        org.microemu.cldc.sms.Connection.paid = true;
        int money = GameData.money;
        short bonuses = GameData.valueC;
        openShop();
        buyMoneyBonus();
        waitForState(3);
        assertEquals(money + (bonuses + 1) * 1000, GameData.money);
        assertEquals(bonuses + 1, GameData.valueC);
        byte[] record = smsRecord();
        assertNotNull(record);
        assertEquals(bonuses + 1, (short) ((record[16] << 8) | (record[17] & 0xff)));// after 6 shorts, 2 booleans, 2 bytes
        keys(BACK);
        assertEquals(9, panel().state);// the save prompt
        // A tap on the left corner, which reads 是 on this phone, saves and the prompt stays for its notice.
        GameCanvas.instance.pointerPressed(3, GameData.screenHeight - 3);
        assertEquals(9, panel().state);
        assertNotNull(GameData.readSaveInfo());
        keys(BACK);
        assertEquals(0, panel().state);
        leaveShop();
    }

    @Test
    public void d_unpaidSendEventStaysUnsentAndTheScriptGoesOn() throws Exception {
        GameData.party[0].setPosition(275, 85);// beside the 发送 NPC (role 6)
        keys(LEFT);
        GameHarness.waitFor("the NPC's question", 3000, () -> {
            if (scene().subState == 1 && scene().touchingEvent) {
                keys(FIRE);
            }
            return dialogue("想要特别的服务吗");
        });
        throughDialogue("the buy page", () -> scene().subState == 8 && panel() != null && panel().state == 7);
        keys(FIRE);
        waitForState(4);
        assertFalse(TextUtil.containsShort(GameData.extraList, 101));
        keys(BACK);
        assertEquals(7, panel().state);
        keys(BACK);
        assertNull(scene().smsPanel);
        assertFalse(scene().smsSent);
        GameHarness.waitFor("the 未发送 line", 3000, () -> dialogue("下次再来吧"));
        assertFalse(TextUtil.containsShort(GameData.extraList, 101));
        throughDialogue("walking", () -> scene().subState == 1 && !scene().eventRunning);
    }

    @Test
    public void e_boughtOutServicesStopBeforeSendingAndPermanentExpUnlocksOnTheThirdSend() throws Exception {
        GameData.flagD = true;// the gift pack was bought once
        openShop();
        keys(DOWN, FIRE, UP, FIRE);// 金钱与宝物, up wraps to 大礼包
        assertEquals(4, panel().state);
        assertFalse(panel().sending);
        assertTrue(joined(panel().resultLines).contains("最多购买1次"));
        keys(BACK);
        assertEquals(0, panel().state);
        keys(BACK, FIRE, DOWN);// 经验与属性 / 永久加倍经验
        GameData.valueA = 2;
        short rate = GameData.stageCounts[2];
        org.microemu.cldc.sms.Connection.paid = true;
        keys(FIRE);
        assertEquals(1, panel().state);
        keys(FIRE);
        assertEquals(2, panel().state);
        keys(BACK);// one step back per page
        assertEquals(1, panel().state);
        keys(FIRE, FIRE);
        waitForState(3);
        assertEquals(3, GameData.valueA);
        assertEquals(rate + 1, GameData.stageCounts[2]);
        keys(BACK, BACK, FIRE);// now unlocked: a notice, no purchase
        assertEquals(4, panel().state);
        assertTrue(joined(panel().resultLines).contains("已开启"));
        keys(BACK, BACK);
        leaveShop();
    }

    @Test
    public void f_lostRandomBattleOffersTheReviveAndDecliningReturnsToTheBattle() throws Exception {
        GameData.party[0].setPosition(290, 134);// beside the town's exit to the world map
        GameHarness.waitFor("the world map", 8000, () -> {
            if (GameData.runMode == 2 && scene().subState == 1) {
                GameHarness.hold(RIGHT, 200);
            }
            return GameData.runMode == 1 && scene().state == 2 && scene().subState == 1 && !scene().eventRunning;
        });
        for (int i = 0; i < GameData.itemList.length; i++) {// no 天使之羽, so the SMS revive is offered
            if (GameData.itemNames[GameData.itemList[i][0] - 1].equals("天使之羽")) {
                GameData.itemList[i][0] = 1;
            }
        }
        for (int i = 0; i < GameData.party.length; i++) {
            GameData.party[i].stats[3] = 1;
        }
        GameData.party[0].cooldown = 1;// the next steps meet the encounter
        GameHarness.waitFor("the revive offer", 20000, () -> {
            if (scene().subState == 8 && panel() != null) {
                return true;
            }
            if (scene().subState == 1) {// walk
                GameHarness.hold(GameData.party[0].x > 150 ? LEFT : RIGHT, 200);
            } else if (scene().battle != null && scene().battle.battleState == 1 && GameData.party[0].stats[3] > 0) {
                keys(FIRE);// fight while the hero stands
            }
            return false;
        });
        assertEquals(5, panel().state);
        int potions = GameData.countItem(1);
        keys(FIRE);
        waitForState(4);
        assertEquals(0, scene().battle.units[0].stats[3]);
        assertEquals(potions, GameData.countItem(1));
        keys(BACK);
        assertEquals(5, panel().state);
        keys(BACK);// declined: back to the battle, which shows the defeat
        assertNull(scene().smsPanel);
        assertEquals(4, scene().subState);
        assertEquals(0, scene().battle.units[0].stats[3]);
    }

    private static GameScene scene() {
        return GameHarness.scene();
    }

    private static ServiceShopScreen panel() {
        return scene().smsPanel;
    }

    private static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            GameHarness.press(code);
        }
    }

    /** The lines of a shop page as one text (wrapping may split a phrase). */
    private static String joined(String[] lines) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; lines != null && i < lines.length; i++) {
            b.append(lines[i]);
        }
        return b.toString();
    }

    /** The labels of the shown level of the service tree. */
    private static String labels() {
        String[] labels = new String[panel().visibleRows.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (i > 0 ? "," : "") + panel().visibleRows[i][2];
        }
        return joined(labels);
    }

    /** From walking (or the service menu): 短信服务. */
    private static void openShop() throws Exception {
        if (scene().subState != 7) {
            keys(BACK);
        }
        keys(FIRE);
        GameHarness.waitFor("the shop", 3000, () -> scene().subState == 8 && panel() != null);
    }

    /** Back up the service tree; from its top level the game walks again. */
    private static void leaveShop() throws Exception {
        while (panel() != null) {
            keys(BACK);
        }
        GameHarness.waitForWalking();
    }

    /** 金钱与宝物 / 额外奖励金钱, confirm, the charge page, send. */
    private static void buyMoneyBonus() throws Exception {
        keys(DOWN, FIRE, FIRE);
        assertEquals(1, panel().state);
        assertTrue(panel().itemNames[panel().selectedRowIndex].startsWith("额外奖励金钱"));
        keys(FIRE);
        assertEquals(2, panel().state);
        keys(FIRE);
    }

    private static void waitForState(int state) throws Exception {
        GameHarness.waitFor("shop state " + state, 3000, () -> panel() != null && panel().state == state && !panel().sending);
    }

    private static boolean dialogue(String text) {
        ChatBubble d = scene().dialogMenu;
        return scene().subState == 2 && d != null && d.messages[d.messageIndex].contains(text);
    }

    /** Pages through the dialogue with fire until the condition holds. */
    private static void throughDialogue(String what, Callable<Boolean> condition) throws Exception {
        GameHarness.waitFor(what, 5000, () -> {
            if (scene().subState == 2) {
                keys(FIRE);
            }
            return condition.call();
        });
    }

    /** The saved service record (GameData.saveGameConfig), or null before the first save. */
    private static byte[] smsRecord() throws Exception {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("MJ1Sms", false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            return store.enumerateRecords(null, null, false).nextRecord();
        } finally {
            store.closeRecordStore();
        }
    }
}
