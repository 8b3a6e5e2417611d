import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles played through the keys in one shared game, in name order: the elder's scripted battles
 * in the town, then random encounters met by walking the world map, ending on the cover.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    private static final int FIRE = GameHarness.FIRE, UP = GameHarness.UP, DOWN = GameHarness.DOWN,
            RIGHT = GameHarness.RIGHT, CANCEL = GameHarness.SOFT_RIGHT;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.boot();
        GameHarness.newGame();
    }

    private static BattleScreen battle() { return GameHarness.scene().battle; }

    private static Role hero() { return GameData.party[0]; }

    /** Waits for a battle state: 1 the command menu, 3 an enemy's turn, 4 victory, 7 the feather. */
    private static void waitForState(final int state) throws Exception {
        GameHarness.waitFor("battle state " + state, 20000, () -> battle() != null && battle().phase == 1
                && battle().battleState == state
                && (state != 1 || battle().subState == 0 && GameHarness.scene().subState == 4));
    }

    /** Picks a menu entry (0 attack, 1 skill, 2 item, 3 escape, 4 auto) and confirms it. */
    private static void command(int entry) throws Exception {
        GameHarness.press(entry < 3 ? DOWN : UP, entry < 3 ? entry : 5 - entry);
        assertEquals(entry, battle().menuSelection);
        GameHarness.press(FIRE);
    }

    /** The town's event of that name: its area is where the hero must stand. */
    private static SceneEvent event(String name) throws Exception {
        SceneEvent[][] events = (SceneEvent[][]) GameHarness.field(GameScene.class, GameHarness.scene(), "sceneEvents");
        for (int i = 0; i < events.length; i++) {
            for (int j = 0; events[i] != null && j < events[i].length; j++) {
                if (name.equals(events[i][j].name)) {
                    return events[i][j];
                }
            }
        }
        throw new AssertionError(name);
    }

    /** Stands below the elder facing him, talks and takes the challenge. */
    private static void challengeElder() throws Exception {
        SceneEvent elder = event("elder");
        hero().setPosition(elder.x + elder.width / 2, elder.y + elder.height + 14);
        hero().setDirection(1);
        // The greeting, the gifts (first visit only), then the choice whose first row is the fight.
        long end = System.currentTimeMillis() + 20000;
        while (battle() == null && System.currentTimeMillis() < end) {
            GameHarness.press(FIRE);
        }
        waitForState(1);
        assertTrue("the elder's battle is scripted", battle().scriptedBattle);
    }

    /** Walks the world map until the step countdown (cut short here) starts a random battle. */
    private static void walkIntoBattle() throws Exception {
        assertEquals(1, GameData.runMode);
        hero().cooldown = 6;
        for (int i = 0; i < 20 && battle() == null; i++) {
            GameHarness.hold(i % 2 == 0 ? DOWN : UP, 400);
        }
        waitForState(1);
        assertFalse("a random battle", battle().scriptedBattle);
        assertNull(battle().presetEnemyTypes);
    }

    /** Presses through the script's talk until the hero walks again. */
    private static void finishDialog() throws Exception {
        for (int i = 0; i < 10 && (GameHarness.scene().subState != 1 || GameHarness.scene().eventRunning); i++) {
            GameHarness.press(FIRE);
        }
        GameHarness.waitForWalking();
    }

    /** At 1 hp against enemies that cannot die, the hero tries to escape or attacks until he falls. */
    private static void fall() throws Exception {
        for (int i = 0; i < 8 && battle().battleState == 1 && GameHarness.scene().subState == 4; i++) {
            for (int e = 0; e < battle().enemyStats.length; e++) {
                battle().enemyStats[e][0] = 5000;
            }
            hero().stats[3] = 1;
            // A scripted battle refuses the escape, and the enemy attacks at once.
            if (battle().scriptedBattle) {
                command(3);
                assertEquals("逃跑无效", battle().toastText);
            } else {
                command(0);
                GameHarness.press(FIRE);
            }
            GameHarness.waitFor("the turn's end", 20000, () -> GameHarness.scene().subState == 8
                    || battle().battleState > 3 || battle().battleState == 1 && battle().subState == 0);
        }
        assertEquals(0, hero().stats[3]);
    }

    @Test
    public void a_theEldersScriptedBattleTakesAnAttackAndTheEnemyAnswers() throws Exception {
        challengeElder();
        BattleScreen b = battle();
        assertArrayEquals(new byte[]{1}, b.presetEnemyTypes);
        int enemy = b.enemyStats[0][0], heroHp = hero().stats[3], critical = hero().stats[10];
        // A miss needs a roll of 0-100 at or below getEvasion(): below 0 the answer always lands.
        hero().stats[10] = -1000;
        try {
            command(0);
            assertEquals("the target cursor", 1, b.subState);
            GameHarness.press(FIRE);
            waitForState(3);
            waitForState(1);
        } finally {
            hero().stats[10] = critical;
        }
        assertTrue(b.enemyStats[0][0] < enemy);
        assertTrue("the enemy hit back", hero().stats[3] < heroHp);
    }

    @Test
    public void b_aSkillCostsItsMpAndAnItemIsUsedUp() throws Exception {
        BattleScreen b = battle();
        int enemy = b.enemyStats[0][0], mp = hero().stats[5], cost = hero().inventory[0].baseCost;
        command(1);
        assertEquals("the skill list", 2, b.subState);
        GameHarness.press(FIRE);
        assertEquals("an attack skill aims at an enemy", 3, b.subState);
        GameHarness.press(FIRE);
        waitForState(3);
        waitForState(1);
        assertEquals(mp - cost, hero().stats[5]);
        assertTrue(b.enemyStats[0][0] < enemy);
        // The first item row is the small hp potion (id 1).
        hero().stats[3] = 10;
        int potions = GameData.countItem(1);
        command(2);
        assertEquals(1, b.playerMagicList[0][0]);
        GameHarness.press(FIRE);
        assertEquals("the potion's target", 5, b.subState);
        GameHarness.press(FIRE);
        waitForState(3);
        waitForState(1);
        assertEquals(potions - 1, GameData.countItem(1));
        assertTrue(hero().stats[3] > 10 + 50);
    }

    @Test
    public void c_anAutoBattleWinPaysWhatTheEnemiesHoldAndLevelsUp() throws Exception {
        BattleScreen b = battle();
        b.enemyStats[0][0] = 1;
        hero().stats[1] = hero().stats[2] - 1;
        int money = GameData.money, exp = hero().stats[1], level = hero().stats[0];
        command(4);
        waitForState(4);
        assertEquals(money + b.enemyStats[0][8], GameData.money);
        assertEquals(exp + b.enemyStats[0][7], hero().stats[1]);
        assertEquals(level + 1, hero().stats[0]);
        assertEquals("summary and one level-up page", 2, b.messagePage);
        assertEquals(hero().label + "升到" + (level + 1) + "级", b.messageLines[1][0]);
        GameHarness.press(FIRE);
        assertEquals(1, b.messageIndex);
        GameHarness.press(FIRE);
        assertNull("back in the town", battle());
        assertEquals(2, GameHarness.scene().battleResult);
        finishDialog();
    }

    @Test
    public void d_overTheLevelCapTheRewardsAreQuarteredOnce() throws Exception {
        challengeElder();
        BattleScreen b = battle();
        int money = GameData.money;
        hero().stats[0] = GameData.slotLimit + 1;
        hero().stats[1] = 0;
        b.enemyStats[0][0] = 1;
        command(4);
        waitForState(4);
        assertEquals(b.enemyStats[0][7] / 4, hero().stats[1]);
        assertEquals(money + b.enemyStats[0][8] / 4, GameData.money);
        assertEquals("获得经验值" + b.enemyStats[0][7] / 4, b.messageLines[0][5]);
        GameHarness.press(FIRE);
        assertNull(battle());
        finishDialog();
    }

    @Test
    public void e_aScriptedBattleRefusesEscapeAndItsDefeatGoesOnWithTheScript() throws Exception {
        GameData.removeItem(3, GameData.countItem(3));
        GameData.addItem(3, 2);
        challengeElder();
        fall();
        assertEquals("the feather is offered", 7, battle().battleState);
        GameHarness.press(FIRE);
        assertEquals(hero().getMaxHp(), hero().stats[3]);
        assertEquals(1, GameData.countItem(3));
        assertEquals(1, battle().battleState);
        // Declining the feather the second time loses the battle, and the elder's script goes on.
        fall();
        assertEquals(7, battle().battleState);
        GameHarness.press(CANCEL);
        assertEquals("战斗失败", battle().resultText[0]);
        GameHarness.press(FIRE);
        assertNull(battle());
        assertEquals(0, GameHarness.scene().battleResult);
        assertEquals("the game does not end", 2, GameHarness.scene().state);
        finishDialog();
        hero().stats[3] = hero().getMaxHp();
    }

    @Test
    public void f_walkingTheWorldMeetsEnemiesAndEscapeWorks() throws Exception {
        // The town's exit leads to the world map, scene 1.
        SceneEvent exit = event("exit");
        hero().setPosition(exit.x - 12, exit.y + exit.height / 2 + 7);
        GameHarness.hold(RIGHT, 600);
        GameHarness.waitFor("the world map", 8000, () -> GameData.runMode == 1 && GameHarness.scene().state == 2);
        GameHarness.waitForWalking();
        walkIntoBattle();
        BattleScreen b = battle();
        // By touch only: the first command menu has its tick button; one tap picks the attack, one its target.
        assertTrue(GameMIDlet.self.touchScreen);
        hero().stats[3] = hero().getMaxHp();
        b.enemyStats[0][0] = 5000;
        GameCanvas.instance.pointerPressed(13, GameData.screenHeight - 13);
        assertEquals("the target cursor", 1, b.subState);
        GameCanvas.instance.pointerPressed(13, GameData.screenHeight - 13);
        waitForState(1);
        assertTrue("the attack was carried out", b.enemyStats[0][0] < 5000);
        for (int i = 0; i < 12 && battle() == b; i++) {
            command(3);
            if (battle() == b) {
                assertEquals("逃跑失败", b.toastText);
                waitForState(1);
            }
        }
        assertNull("escaped", battle());
        assertEquals(1, GameHarness.scene().battleResult);
        GameHarness.waitForWalking();
        GameHarness.sleep(800);
        assertNull("no new battle after the escape", battle());
        assertEquals(1, GameHarness.scene().subState);
    }

    @Test
    public void g_anEncounterThatCannotLoadLeavesTheHeroWalking() throws Exception {
        byte[] kinds = GameData.sceneEnemies;
        GameData.sceneEnemies = new byte[]{9, 9};
        try {
            hero().cooldown = 4;
            boolean began = false;
            // Watches closely: the battle screen lives only until its loading fails.
            GameCanvas.instance.keyPressed(DOWN);
            for (long end = System.currentTimeMillis() + 4000; !began && System.currentTimeMillis() < end; ) {
                began = battle() != null;
                Thread.sleep(1);
            }
            GameCanvas.instance.keyReleased(DOWN);
            assertTrue("the encounter began", began);
            GameHarness.waitForWalking();
            assertNull(battle());
        } finally {
            GameData.sceneEnemies = kinds;
        }
    }

    @Test
    public void h_aLostRandomBattleWithoutFeatherOffersReviveThenEndsTheGame() throws Exception {
        // The hero carries no items at all.
        while (GameData.itemList != null) {
            GameData.removeItem(GameData.itemList[0][0], GameData.itemList[0][1]);
        }
        walkIntoBattle();
        fall();
        assertEquals("the revive offer", 8, GameHarness.scene().subState);
        assertEquals(5, GameHarness.scene().smsPanel.state);
        GameHarness.press(CANCEL);
        assertEquals(5, battle().battleState);
        GameHarness.press(FIRE);
        assertEquals("the game-over ending", 3, GameHarness.scene().state);
        assertEquals(1, GameHarness.scene().endingVariant);
        for (int i = 0; i < 80 && GameCanvas.state != 1; i++) {
            GameHarness.press(FIRE);
        }
        GameHarness.waitForCoverMenu();
    }
}
