import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The scene jobs as a player plays them in the start town (scene 2) and on the world map (scene 1),
 * with the data of src/main/resources/txt. The tests share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {
    private static final int FIRE = GameHarness.FIRE;

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.boot();
    }

    /** New game with custom keys ("*", then up/down/left/right/fire/soft keys): 2 walks up, up to the wall block. */
    @Test
    public void a_customKeysAndTheHeroStopsAtABlock() throws Exception {
        GameHarness.waitForCoverMenu();
        pressUntil(FIRE, "the key setup", subState(6));
        GameHarness.press(GameHarness.STAR);
        for (int code : new int[] {50, 56, 52, 54, 53, GameHarness.SOFT_LEFT, GameHarness.SOFT_RIGHT}) {
            GameHarness.press(code);
        }
        GameHarness.waitForWalking();
        try {
            assertEquals(2, GameData.runMode);
            assertEquals(160, hero().x);
            assertEquals(224, hero().y);
            GameHarness.hold(GameHarness.UP, 300);
            assertEquals("the old up key no longer walks", 224, hero().y);
            // the block 144,112,32,16 of town.map stands above the entry
            int stopY;
            int holds = 0;
            do {
                stopY = hero().y;
                GameHarness.hold(50, 400);
            } while (hero().y != stopY && ++holds < 20);
            assertEquals(stopY, hero().y);
            final Rect foot = hero().getStage();
            assertTrue("stopped just below the block: " + foot.y, foot.y >= 128 && foot.y <= 128 + 8);
            // A knockback walk up into the block ends there, with no sidestep free.
            hero().setKnockback(hero().x, stopY - 100, 1);
            GameHarness.sleep(600);
            assertFalse("the walk ended at the block", hero().stunned);
            assertEquals(stopY, hero().y);
        } finally {
            KeyCodes.up = -1; KeyCodes.down = -2; KeyCodes.left = -3; KeyCodes.right = -4; KeyCodes.confirm = -5;
        }
    }

    /** The villager: a dialogue with a choice; "听" gives the story line, "不听" a line and a rest. */
    @Test
    public void b_npcDialogueAndBothChoiceBranches() throws Exception {
        hero().stats[3] = 1;
        talkTo(56, 100);
        assertEquals(2, scene().dialogMenu.speaker.priority);
        assertEquals("2.你好，" + GameData.roleNames[0] + "！要听听村子的故事吗？", scene().dialogMenu.messages[0]);
        // "对话=1": the speaker's face (role.txt roleFace 2) is drawn left of the text
        final int[] face = new int[1];
        TextUtil.loadImage("/pic/face2.png").getRGB(face, 0, 1, 0, 0, 1, 1);
        final Image screen = Image.createImage(GameData.screenWidth, GameData.screenHeight);
        scene().dialogMenu.paint(screen.getGraphics());
        final int[] column = new int[GameData.screenHeight];
        screen.getRGB(column, 0, 1, 30, 0, 1, column.length);
        assertTrue("the portrait", java.util.Arrays.toString(column).contains(String.valueOf(face[0])));
        pressUntil(FIRE, "a choice", dialogue(null));
        assertArrayEquals(new String[] {"听", "不听"}, scene().dialogMenu.choices);
        GameHarness.press(FIRE);
        pressUntil(FIRE, "the story line", dialogue("2.村北的大地图上有怪物出没，小心！"));
        pressUntil(FIRE, "walking", subState(1));
        assertEquals("听", scene().chosenOption);
        assertEquals("no rest on this branch", 1, hero().stats[3]);

        talkTo(56, 100);
        pressUntil(FIRE, "a choice", dialogue(null));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(FIRE);
        pressUntil(FIRE, "the rest line", dialogue("2.那就好好休息一下吧。"));
        pressUntil(FIRE, "walking", subState(1));
        assertEquals("不听", scene().chosenOption);
        assertEquals("rested", hero().stats[33], hero().stats[3]);
    }

    /** The smith's branches open the crafting panel (table 1 row 1) and the exchange panel (changeItem row 1). */
    @Test
    public void c_smithOpensCraftingAndExchange() throws Exception {
        // On a phone that unloads the scene before an overlay the panel shows all the same.
        GameMIDlet.self.unloadBeforeBattle = true;
        try {
            talkTo(184, 100);
            pressUntil(FIRE, "a choice", dialogue(null));
            GameHarness.press(FIRE);
            pressUntil(0, "a panel", subState(3));
            assertEquals(12, scene().craftPanel.menuState);
            GameHarness.press(GameHarness.SOFT_RIGHT);
            pressUntil(0, "walking", subState(1));
        } finally {
            GameMIDlet.self.unloadBeforeBattle = false;
        }

        talkTo(184, 100);
        pressUntil(FIRE, "a choice", dialogue(null));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(FIRE);
        pressUntil(0, "a panel", subState(3));
        assertEquals(14, scene().craftPanel.menuState);
        assertSame(scene().craftPanel.exchangeTable[0], scene().craftPanel.exchangeItems);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        pressUntil(0, "walking", subState(1));
    }

    /** The box pays 50 money, a 魔法药水 and equipment 1 once, with a message of three lines. */
    @Test
    public void d_aBoxGivesItsContentsOnce() throws Exception {
        final int money = GameData.money;
        final int potions = GameData.countItem(2);
        final int equips = equipCount();
        place(40, 232, 1);
        GameHarness.press(FIRE);
        assertEquals(5, scene().subState);
        assertEquals(3, scene().messageLines.length);
        assertEquals(money + 50, GameData.money);
        assertEquals(potions + 1, GameData.countItem(2));
        assertEquals(equips + 1, equipCount());
        GameHarness.press(FIRE, 3);
        assertEquals(1, scene().subState);
        GameHarness.press(FIRE);
        assertEquals(1, scene().subState);
        assertEquals(money + 50, GameData.money);
        assertEquals(equips + 1, equipCount());
        assertTrue(TextUtil.containsShort(GameData.openedBoxes, 1));
    }

    /** The exit lands on the world map at slot 1, key 7 shows the place names there, the town area leads back to slot 2. */
    @Test
    public void e_sceneChangesLandAtTheEntrySlots() throws Exception {
        GameHarness.press(55);
        assertFalse("no place names in the town", scene().showNames);
        toWorldMap();
        assertEquals(100, hero().x);
        assertEquals(90, hero().y);
        GameHarness.press(55);
        assertTrue(scene().showNames);
        assertEquals("新手村", scene().nameLabels[0]);
        GameHarness.press(55);
        assertFalse(scene().showNames);

        toTown();
        assertEquals(280, hero().x);
        assertEquals(136, hero().y);
        assertEquals(2, hero().direction);
        // the box comes back opened and gives nothing
        final int money = GameData.money;
        place(40, 232, 1);
        GameHarness.press(FIRE);
        assertEquals(1, scene().subState);
        assertEquals(money, GameData.money);
    }

    /** A scene change to a scene scene.txt lacks changes nothing: the script goes on and the hero walks. */
    @Test
    public void f_aFailedSceneChangeLeavesTheSceneInPlay() throws Exception {
        final SceneEvent event = new SceneEvent();
        event.script = new String[][] {{"0", "换场景", "9", "1"}, {"1", "改变金钱", "7"}};
        final int money = GameData.money;
        scene().startEvent(event);
        GameHarness.waitForWalking();
        assertFalse(scene().busy);
        assertEquals(2, GameData.runMode);
        assertEquals(money + 7, GameData.money);
        place(200, 200, 0);
        GameHarness.hold(GameHarness.LEFT, 300);
        assertTrue(hero().x < 200);
    }

    /** The elder gives his gifts only the first time; "结束旅程" plays the ending and returns to the cover. */
    @Test
    public void g_theEndingReturnsToTheCover() throws Exception {
        final int money = GameData.money;
        final int hpPotions = GameData.countItem(1);
        talkTo(88, 190);
        pressUntil(FIRE, "the gift message", subState(5));
        assertEquals(money + 100, GameData.money);
        assertEquals(hpPotions + 1, GameData.countItem(1));
        pressUntil(FIRE, "a choice", dialogue(null));
        GameHarness.press(GameHarness.UP);
        GameHarness.press(FIRE);
        pressUntil(0, "walking", subState(1));
        assertEquals("离开", scene().chosenOption);

        talkTo(88, 190);
        pressUntil(FIRE, "a choice", dialogue(null));
        assertEquals(money + 100, GameData.money);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the story", 8000, story());
        // keys speed the story and the credits up; after them a key goes to the cover
        pressUntil(FIRE, "the cover", cover());
        assertNull(GameData.openedBoxes);
        GameHarness.waitForCoverMenu();
    }

    /** '*' flies only once the flight is bought; an arrow flies him towards that edge, fire lands on ground only. */
    @Test
    public void h_theFlightKeyFliesWhenBoughtAndLandsOnGroundOnly() throws Exception {
        GameHarness.newGame();
        toWorldMap();
        GameHarness.press(GameHarness.STAR);
        assertFalse("not bought", hero().autoControl);
        GameData.gameOver = true;
        try {
            GameHarness.press(GameHarness.STAR);
            assertTrue(hero().autoControl);
            assertEquals("the small fly body's speed", 2, hero().speed);
            final int x = hero().x;
            GameHarness.press(GameHarness.RIGHT);
            GameHarness.sleep(300);
            assertEquals(3, hero().direction);
            assertTrue("flies on by himself", hero().x > x + 4);
            place(256, 224, 0);
            GameHarness.press(FIRE);
            assertTrue("no landing on the pond", hero().autoControl);
            place(120, 120, 0);
            GameHarness.press(FIRE);
            assertFalse(hero().autoControl);
            assertEquals(1, hero().speed);
            // He flies on while the key is pressed, so he lands a little right of where he was put.
            final int landed = hero().x;
            GameHarness.hold(GameHarness.LEFT, 300);
            assertTrue("walks again", hero().x < landed);
        } finally {
            GameData.gameOver = false;
        }
    }

    /** A second ending in the same game shows its story again: a key speeds it up and does not leave. */
    @Test
    public void i_aSecondEndingShowsItsStoryAgain() throws Exception {
        toTown();
        talkTo(88, 190);
        pressUntil(FIRE, "a choice", dialogue(null));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the story", 8000, story());
        GameHarness.press(FIRE);
        assertEquals("still the story", 4, GameCanvas.state);
        assertEquals(3, scene().state);
        pressUntil(FIRE, "the cover", cover());
    }

    /** The hunter: the first visit trades two hides for a 水灵石; the second finds the stone and too few hides. */
    @Test
    public void j_theHuntersItemConditionsGoBothWays() throws Exception {
        GameHarness.newGame();
        List<String> first = talkThrough(128, 200);
        assertTrue(first.contains("11.你还没有灵石吧？"));
        assertTrue(first.contains("用两张兽皮换得水灵石(小)"));
        assertEquals(0, GameData.countItem(9));
        assertEquals(1, GameData.countItem(6));
        List<String> second = talkThrough(128, 200);
        assertTrue(second.contains("11.水灵石镶嵌后元素+2，好好利用。"));
        assertTrue(second.contains("11.兽皮不够两张，去野外打些再来吧。"));
        assertFalse(second.contains("11.你还没有灵石吧？"));
        assertEquals(1, GameData.countItem(6));
    }

    /** The guard: too little money ends the talk; 200 money brings the swordsman, who joins with full hp and mp. */
    @Test
    public void k_theSwordsmanJoinsWithFullHpAndMp() throws Exception {
        GameData.money = 150;
        assertTrue(talkThrough(280, 118, "找同伴").contains("9.剑士要200金钱，你的钱不够。"));
        assertEquals(1, GameData.party.length);
        GameData.money = 250;
        talkThrough(280, 118, "找同伴");
        pressUntil(0, "the town again", scene(2));
        assertEquals(2, GameData.currentPhase);
        assertEquals(50, GameData.money);
        assertEquals(2, GameData.party.length);
        final Role swordsman = GameData.party[1];
        assertEquals(8, swordsman.priority);
        assertTrue(swordsman.stats[33] > 0 && swordsman.stats[34] > 0);
        assertEquals(swordsman.stats[33], swordsman.stats[3]);
        assertEquals(swordsman.stats[34], swordsman.stats[5]);
        assertTrue(talkThrough(280, 118).contains("9.有剑士同行，我就放心了，让开吧。"));
    }

    /** The elder in phase 2: the first visit teaches, equips and trains; the second finds it all done. */
    @Test
    public void l_theEldersSkillEquipAndAttributeConditionsGoBothWays() throws Exception {
        final int attack = hero().stats[7];
        List<String> first = talkThrough(88, 190);
        assertTrue(TextUtil.contains(hero().skillIds, 2));
        assertTrue(TextUtil.contains(GameData.party[1].skillIds, 4));
        assertTrue(GameData.hasEquipment(1, 6));
        assertEquals(attack + 3, hero().stats[7]);
        assertFalse(first.contains("7.身体撞击练得不错。"));
        List<String> second = talkThrough(88, 190);
        assertTrue(second.contains("7.身体撞击练得不错。"));
        assertTrue(second.contains("7.铜护符要一直戴着。"));
        assertTrue(second.contains("7.力量足够了，去东边打倒魔王吧！"));
        assertEquals(attack + 3, hero().stats[7]);
    }

    /** The boss won in phase 2 plays ending 2 and walking goes on; the elder in phase 3 sees the swordsman off and ending 1 leads to the cover. */
    @Test
    public void m_theSecondEndingResumesWalkingAndTheOverlayEndingLeadsToTheCover() throws Exception {
        toWorldMap();
        place(160, 100, 3);
        pressUntil(FIRE, "the battle", new Callable<Boolean>() {
            public Boolean call() {
                return scene().battle != null && scene().battle.phase == 1;
            }
        });
        final BattleScreen b = scene().battle;
        GameHarness.waitFor("the command menu", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return b.battleState == 1 && b.subState == 0 && scene().subState == 4;
            }
        });
        // The first member's attack is chosen; fallen after that, cancel does not give him the menu again.
        GameHarness.press(FIRE, 2);
        assertEquals(1, b.currentOrderIndex);
        final Role first = b.units[b.unitOrder[0]];
        final int hp = first.stats[3];
        first.stats[3] = 0;
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, b.currentOrderIndex);
        first.stats[3] = hp;
        b.enemyStats[0][0] = 1;
        // Both members over the level cap: the gold is quartered once, not once a member.
        hero().stats[0] = GameData.slotLimit + 1;
        GameData.party[1].stats[0] = GameData.slotLimit + 1;
        final int money = GameData.money;
        int gold = 0;
        for (int i = 0; i < b.enemyStats.length; i++) {
            gold += b.enemyStats[i][8];
        }
        pressUntil(FIRE, "the story", story());
        assertEquals(money + gold / 4, GameData.money);
        assertEquals(3, GameData.currentPhase);
        assertTrue(TextUtil.contains(GameData.clearedRoles, 10));
        pressUntil(FIRE, "walking on", scene(1));

        toTown();
        place(88, 190, 1);
        pressUntil(FIRE, "the overlay", new Callable<Boolean>() {
            public Boolean call() {
                return GameData.showEnding;
            }
        });
        assertEquals("keys sped up the last ending, not this one", (byte) 1, GameHarness.field(GameScene.class, scene(), "scrollSpeed"));
        assertEquals(1, GameData.party.length);
        pressUntil(FIRE, "the cover", cover());
    }

    private static GameScene scene() {
        return GameHarness.scene();
    }

    private static Role hero() {
        return GameData.party[0];
    }

    private static int equipCount() {
        int n = 0;
        for (int i = 0; GameData.bagItemIds != null && i < GameData.bagItemIds.length; i++) {
            n += GameData.bagItemIds[i] == null ? 0 : GameData.bagItemIds[i].length;
        }
        return n;
    }

    private static void place(final int x, final int y, final int dir) throws Exception {
        hero().setPosition(x, y);
        hero().setDirection(dir);
        GameHarness.sleep(150);
    }

    /** Walks out through the town's east exit onto the world map. */
    private static void toWorldMap() throws Exception {
        place(290, 128, 3);
        GameHarness.hold(GameHarness.RIGHT, 300);
        pressUntil(0, "the world map", scene(1));
    }

    /** Walks from the world map into the town's area. */
    private static void toTown() throws Exception {
        place(92, 70, 2);
        GameHarness.hold(GameHarness.LEFT, 400);
        pressUntil(0, "the town", scene(2));
    }

    /** Faces up from x,y (below the NPC) and presses fire: the event's first dialogue opens. */
    private static void talkTo(final int x, final int y) throws Exception {
        place(x, y, 1);
        pressUntil(FIRE, "a dialogue", subState(2));
    }

    /** Faces up from x,y, talks and presses fire (picking the choices in order) until the hero walks; returns the lines shown. */
    private static List<String> talkThrough(final int x, final int y, final String... choices) throws Exception {
        final List<String> lines = new ArrayList<String>();
        place(x, y, 1);
        pressUntil(FIRE, "a talk", new Callable<Boolean>() {
            public Boolean call() {
                return scene().eventRunning;
            }
        });
        int chosen = 0;
        for (int i = 0; i < 60 && (scene().eventRunning || scene().subState != 1); i++) {
            final ChatBubble d = scene().dialogMenu;
            if (scene().subState == 2 && d != null && d.mode == ChatBubble.CHOICE_MODE) {
                while (!d.choices[d.choiceIndex].equals(choices[chosen])) {
                    GameHarness.press(GameHarness.DOWN);
                }
                chosen++;
            } else if (scene().subState == 2 && d != null && !lines.contains(d.messages[0])) {
                lines.add(d.messages[0]);
            } else if (scene().subState == 5) {
                lines.add(scene().messageLines[scene().textIndex]);
            }
            GameHarness.press(FIRE);
        }
        return lines;
    }

    /** Holds while the condition is false; presses the key (0: none) between checks. */
    private static void pressUntil(final int key, final String what, final Callable<Boolean> condition) throws Exception {
        GameHarness.waitFor(what, 15000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (condition.call()) {
                    return true;
                }
                if (key != 0) {
                    GameHarness.press(key);
                }
                return false;
            }
        });
    }

    private static Callable<Boolean> subState(final int subState) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return scene() != null && scene().state == 2 && scene().subState == subState
                        && (subState != 1 || !scene().eventRunning);
            }
        };
    }

    private static Callable<Boolean> story() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return scene().state == 3;
            }
        };
    }

    private static Callable<Boolean> cover() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return GameCanvas.state == 1;
            }
        };
    }

    private static Callable<Boolean> scene(final int id) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return GameData.runMode == id && subState(1).call();
            }
        };
    }

    private static Callable<Boolean> dialogue(final String line) {
        return new Callable<Boolean>() {
            public Boolean call() {
                final ChatBubble d = scene().dialogMenu;
                return scene().subState == 2 && (line == null ? d.mode == ChatBubble.CHOICE_MODE
                        : d.mode == 0 && line.equals(d.messages[0]));
            }
        };
    }
}
