import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The party, its items, equipment and saves, through GameData and Role as the game runs them.
 * The tests share one game and run in name order: no save exists until c_.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyTest {
    // Main menu entries (GameMenu.menuIndex): 2 物品 and 4 系统 open directly, 3 装备 after a role.
    private static final int ITEMS = 2, EQUIP = 3, SYSTEM = 4;

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.boot();
        GameHarness.newGame();
    }

    private static Role hero() {
        return GameData.party[0];
    }

    private static GameMenu menu() {
        return GameHarness.scene().craftPanel;
    }

    /** Opens the menu from walking and moves to the given main entry. */
    private static void openMenu(int entry) throws Exception {
        closeMenu();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the menu", 3000, new Callable<Boolean>() {
            public Boolean call() {
                return GameHarness.scene().subState == 3 && menu() != null && menu().menuState == 1;
            }
        });
        GameHarness.press(GameHarness.RIGHT, entry);
    }

    private static void closeMenu() throws Exception {
        while (GameHarness.scene().subState == 3) {
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        GameHarness.waitForWalking();
    }

    private static int gearSum(Role r, int kind) {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            if (r.gears[i] != null) {
                v += kind == 0 ? r.gears[i].getHp() : r.gears[i].getMp();
            }
        }
        return v;
    }

    private static short[][] deepCopy(short[][] a) {
        short[][] c = new short[a.length][];
        for (int i = 0; i < a.length; i++) {
            c[i] = a[i] == null ? null : (short[]) a[i].clone();
        }
        return c;
    }

    @Test
    public void a_newGameHeroHasFullHpAndMpFromBaseAndSeries() {
        Role hero = hero();
        assertEquals(1, GameData.party.length);
        assertEquals(500, GameData.money);
        // Max hp: base hp + 5 per survival point + gear hp; max mp: base mp + 5 per element point + gear mp.
        assertEquals(hero.stats[4] + 5 * (hero.stats[21] + hero.stats[25]) + gearSum(hero, 0), hero.stats[33]);
        assertEquals(hero.stats[6] + 5 * (hero.stats[22] + hero.stats[26]) + gearSum(hero, 1), hero.stats[34]);
        assertTrue(hero.stats[34] > 0);
        assertEquals(hero.stats[33], hero.stats[3]);
        assertEquals(hero.stats[34], hero.stats[5]);
        // The battle reads the getters, the status screen the slots: they agree.
        assertEquals(hero.getAttack(), hero.stats[31]);
        assertEquals(hero.getDefense(), hero.stats[32]);
        assertEquals(hero.getMaxHp(), hero.stats[33]);
        assertEquals(hero.getMaxMp(), hero.stats[34]);
        // Attack and defence carry the base values and the worn weapon and armour.
        assertTrue(hero.stats[31] >= hero.stats[7] + hero.gears[0].getAttack());
        assertTrue(hero.stats[32] >= hero.stats[8] + hero.gears[1].getDefense());
    }

    @Test
    public void b_withNoSaveReadSaveInfoIsNullAndLoadingStaysInTheGame() throws Exception {
        assertNull(GameData.readSaveInfo());
        openMenu(SYSTEM);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE); // 读取进度
        assertEquals(0, menu().recoverMode);
        assertEquals(9, menu().menuState);
        closeMenu();
    }

    @Test
    public void c_potionHealsUpToTheMaximumAndIsUsedUp() throws Exception {
        Role hero = hero();
        hero.stats[3] = hero.stats[33] - 10;
        int potions = GameData.countItem(1);
        openMenu(ITEMS);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RIGHT, 4); // 道具
        assertEquals(1, menu().equipRows[0][0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(hero.stats[33], hero.stats[3]);
        assertEquals(potions - 1, GameData.countItem(1));
        closeMenu();

        // The menu's call for a fallen hero: a potion does not raise him, a revive potion brings back
        // a quarter and is used up; on a living hero the revive potion is kept.
        hero.stats[3] = 0;
        GameData.useItem(new Role[] {hero}, 1);
        assertEquals(0, hero.stats[3]);
        GameData.addItem(4, 2);
        GameData.useItem(new Role[] {hero}, 4);
        assertEquals(hero.stats[33] / 4, hero.stats[3]);
        assertEquals(1, GameData.countItem(4));
        GameData.useItem(new Role[] {hero}, 4);
        assertEquals(1, GameData.countItem(4));
        // Taking more than is held empties the row and drops it.
        GameData.removeItem(4, 5);
        assertEquals(0, GameData.countItem(4));
        hero.stats[3] = hero.stats[33];
    }

    @Test
    public void d_equippingAPieceChangesTheDerivedStats() throws Exception {
        Role hero = hero();
        Equipment wood = hero.gears[0];
        Equipment iron = GameData.bagItems[0][0];
        assertEquals(2, iron.id);
        assertTrue(iron.getAttack() > 0);
        int attack = hero.stats[31], maxHp = hero.stats[33], combat = hero.stats[27];
        openMenu(EQUIP);
        GameHarness.press(GameHarness.FIRE); // the hero
        GameHarness.press(GameHarness.FIRE); // his slots
        GameHarness.press(GameHarness.FIRE); // the weapon slot
        GameHarness.press(GameHarness.DOWN); // 铁剑
        GameHarness.press(GameHarness.FIRE);
        assertEquals(2, hero.equipIds[0]);
        assertSame(iron, hero.gears[0]);
        assertSame(wood, GameData.bagItems[0][0]);
        assertEquals(1, GameData.bagItemIds[0][0]);
        assertEquals(attack - wood.getAttack() + iron.getAttack(), hero.stats[31]);
        assertEquals(maxHp - wood.getHp() + iron.getHp(), hero.stats[33]);
        assertEquals(combat - wood.getCombat() + iron.getCombat(), hero.stats[27]);
        // A lower maximum pulls the current hp down with it.
        assertTrue(hero.stats[3] <= hero.stats[33]);
        closeMenu();
    }

    @Test
    public void e_saveAndLoadBringBackPartyBagMoneyPhaseSceneAndPosition() throws Exception {
        // Off the scene's start spot, so the position comes from the save.
        GameHarness.hold(GameHarness.LEFT, 400);
        GameData.currentPhase = 2;
        GameData.addBagItem(6, 3);
        GameData.money = 777;
        Role hero = hero();
        int x = hero.x, y = hero.y;
        int[] stats = (int[]) hero.stats.clone();
        short[] equipIds = (short[]) hero.equipIds.clone();
        int ironAttack = hero.gears[0].getAttack();
        short[][] items = deepCopy(GameData.itemList);
        short[][] bagIds = deepCopy(GameData.bagItemIds);
        Equipment charm = GameData.bagItems[2][1];
        openMenu(SYSTEM);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE); // 储存进度
        String[] info = GameData.readSaveInfo();
        assertEquals(GameData.roleNames[0], info[0]);
        assertEquals("LV " + stats[0], info[1]);
        closeMenu();

        // Walk out of town onto the world map and change what the save holds.
        hero.setPosition(290, 124);
        GameHarness.hold(GameHarness.RIGHT, 500);
        GameHarness.waitFor("the world map", 5000, new Callable<Boolean>() {
            public Boolean call() {
                GameScene s = GameHarness.scene();
                return GameData.runMode == 1 && s.state == 2 && s.subState == 1 && !s.eventRunning;
            }
        });
        GameData.currentPhase = 1;
        GameData.money = 5;
        GameData.removeItem(1, 1);
        GameData.addBagItem(1, 1);
        hero.stats[3] = 1;
        openMenu(SYSTEM);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE); // 读取进度
        assertEquals(4, menu().recoverMode);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForWalking();

        hero = hero();
        assertArrayEquals(new byte[] {1}, GameData.teamIds);
        assertEquals(1, GameData.party.length);
        assertEquals(777, GameData.money);
        assertEquals(2, GameData.currentPhase);
        assertEquals(2, GameData.runMode);
        assertEquals(x, hero.x);
        assertEquals(y, hero.y);
        assertArrayEquals(stats, hero.stats);
        assertArrayEquals(equipIds, hero.equipIds);
        assertEquals(ironAttack, hero.gears[0].getAttack());
        assertTrue(Arrays.deepEquals(items, GameData.itemList));
        assertTrue(Arrays.deepEquals(bagIds, GameData.bagItemIds));
        Equipment loaded = GameData.bagItems[2][1];
        assertEquals(6, loaded.id);
        assertEquals(3, loaded.quality);
        assertEquals(charm.color, loaded.color);
        assertArrayEquals(charm.infoLines, loaded.infoLines);
    }

    @Test
    public void f_autoSaveIsWhatTheCheckpointLoads() throws Exception {
        GameData.money = 321;
        hero().stats[5] = 3;
        assertTrue(GameData.autoSave());
        GameData.money = 0;
        openMenu(SYSTEM);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN, 5);
        GameHarness.press(GameHarness.FIRE); // 离开游戏
        GameHarness.waitForCoverMenu();
        GameHarness.press(GameHarness.DOWN, 2); // 读取自动存档
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the key setup", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return GameHarness.scene() != null && GameHarness.scene().state == 2 && GameHarness.scene().subState == 6;
            }
        });
        GameHarness.press(GameHarness.POUND);
        GameHarness.waitForWalking();
        assertEquals(321, GameData.money);
        assertEquals(3, hero().stats[5]);
        assertEquals(2, hero().equipIds[0]);
    }
}
