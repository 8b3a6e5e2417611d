/*
 * Drives the in-game menu and the town's trades with real key presses in one game that the harness
 * boots once, so each test starts from the state the previous one left and depends on name order.
 * open() and close() take the hero from walking into a main-menu entry and back again. talk()
 * places him at an NPC and presses through the dialog until the wanted trade panel shows. Each
 * test then sets money, stats or item counts directly, presses keys, and checks the menu's state
 * fields and the stored values.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu, the shop, crafting and exchange through KeyInputHandler and GameMenu as the
 * game joins them: the menu opens from walking with the left soft key (MenuInput), the trades open
 * from the town's merchant and smith (scene2event.txt). One game is shared, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * BACK is the right soft key, which steps the menu back one level; close() relies on pressing
     * it repeatedly.
     */
    private static final int DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
            FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;
    // Main menu entries; the town's merchant and smith stand here (role.txt / scene2role.txt).
    private static final int STATUS = 0, SKILLS = 1, ITEMS = 2, EQUIP = 3, SYSTEM = 4;
    /**
     * At NPC_FRONT_Y, with direction 1, the hero has the merchant's or the smith's event area in
     * front of him; the x value chooses which one.
     */
    private static final int MERCHANT_X = 120, SMITH_X = 184, NPC_FRONT_Y = 104;

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.boot();
        GameHarness.newGame();
    }

    /**
     * Read fresh on every call, so after the load in the last test the checks see whatever role
     * GameData.party then holds.
     */
    private static Role hero() { return GameData.party[0]; }
    /**
     * The menu, shop, crafting and exchange all show through this one object; close() expects it
     * to be null once the menu is fully shut.
     */
    private static GameMenu menu() { return GameHarness.scene().craftPanel; }
    /**
     * Null when no bag list exists yet, so callers must know the bag has entries before they index
     * it.
     */
    private static Equipment[] bag(int slot) { return GameData.bagItems == null ? null : GameData.bagItems[slot]; }

    private static void press(int... keys) throws InterruptedException {
        for (int k : keys) {
            GameHarness.press(k);
        }
    }

    /** From walking: the left soft key opens the main menu; moves to entry and picks it (and the hero). */
    private static void open(int entry) throws Exception {
        // Waiting first makes the soft key land on the walking screen, which the subState 3 /
        // menuState 1 check then confirms.
        GameHarness.waitForWalking();
        press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.scene().subState == 3 && menu().menuState == 1);
        // Each RIGHT moves one entry, so the entry constant is also the press count; for example,
        // ITEMS takes two.
        GameHarness.press(RIGHT, entry);
        press(FIRE);
        // Entries tied to one role stop at the role choice (menuState 3) first; other entries go
        // straight to their screen.
        if (menu().menuState == 3) {
            press(FIRE); // the role choice: the hero
        }
    }

    private static void close() throws Exception {
        // At most eight Back presses, stopping once the scene leaves the menu, so a stuck screen
        // fails the assert below instead of looping forever.
        for (int i = 0; i < 8 && GameHarness.scene().subState == 3; i++) {
            press(BACK);
        }
        assertNull(menu());
        GameHarness.waitForWalking();
    }

    /** Stands the hero below an NPC facing it, talks and takes the choice `downs` rows down. */
    private static void talk(final int x, int downs, final int panel) throws Exception {
        GameHarness.waitForWalking();
        hero().setPosition(x, NPC_FRONT_Y); // its front (Role.getFrontRect) meets the NPC's event area
        hero().setDirection(1);
        // Fire starts the talk (once the NPC is in front) and turns the text; the choice is taken once it shows.
        for (long end = System.currentTimeMillis() + 10000; menu() == null || !menu().active
                || menu().menuState != panel || GameHarness.scene().subState != 3; ) {
            assertTrue("timed out waiting for the trade panel", System.currentTimeMillis() < end);
            GameScene sc = GameHarness.scene();
            ChatBubble d = sc.dialogMenu;
            SceneEvent e = sc.pendingEvent;
            // The choice list is open: `downs` moves to the wanted row, counting from 0, and FIRE
            // takes it.
            if (sc.subState == 2 && d != null && d.mode == ChatBubble.CHOICE_MODE) {
                GameHarness.press(DOWN, downs);
                press(FIRE);
            } else if (sc.subState == 2 || sc.subState == 1 && !sc.eventRunning && sc.touchingEvent && e != null
                    && e.x <= x && x < e.x + e.width) {
                // FIRE either turns the text or, while walking with the touched event spanning the
                // hero's x, starts the talk; in every other case the loop only waits.
                press(FIRE);
            } else {
                GameHarness.sleep(30);
            }
        }
    }

    @Test
    public void a_attributePointsMoveBetweenPoolAndStatAndApplyOnConfirm() throws Exception {
        Role h = hero();
        int pool = h.ability.points, combat = h.stats[23], defense = h.stats[24], attack = h.stats[31];
        open(STATUS);
        assertEquals(2, menu().menuState);
        GameHarness.press(LEFT, 2);
        press(RIGHT);
        assertEquals(pool - 1, h.ability.points);
        assertEquals(1, h.pendingCombat);
        // DOWN moves to the protection row, LEFT there takes one more point from the pool, and
        // FIRE applies both pending points, so stats 23 and 24 each rise by one.
        press(DOWN, LEFT, FIRE);
        assertEquals(combat + 1, h.stats[23]);
        assertEquals(defense + 1, h.stats[24]);
        assertTrue("the combat point raises the attack", h.stats[31] > attack);
        // Pending points go back to the pool on Back; the pool never goes below 0.
        GameHarness.press(LEFT, pool + 1);
        // With a pool of 5, for example: two points are already spent and three remain, so six
        // LEFT presses move those three to pending and the extra press finds the pool at 0.
        assertEquals(0, h.ability.points);
        assertEquals(pool - 2, h.pendingProtection);
        // Back returns the pending points but keeps what FIRE already applied, which is why
        // stats[24] stays at defense + 1.
        press(BACK);
        assertEquals(1, menu().menuState);
        assertEquals(pool - 2, h.ability.points);
        assertEquals(defense + 1, h.stats[24]);
        close();
    }

    @Test
    public void b_skillIsLearnedWhenPointsAndMoneySufficeAndRefusedOtherwise() throws Exception {
        Role h = hero();
        byte id = 2; // 身体撞击, a 防护 skill the hero has not learned
        // price[0] is the stat points needed and price[1] the money, as the two refusals below
        // show.
        short[] price = GameMenu.getItemPrice(id);
        assertFalse(TextUtil.contains(h.skillIds, id));
        open(SKILLS);
        press(RIGHT);
        assertEquals(id, menu().trainingLevels[menu().tabIndex][menu().itemIndex]);
        press(FIRE, FIRE);
        assertEquals("too few 防护 points", 1, menu().panelMode);
        // Stats 20 and 24 together then just reach price[0], so from here only the money check can
        // refuse.
        h.stats[24] = (short) (price[0] - h.stats[20]);
        GameData.money = price[1] - 1;
        press(FIRE, FIRE);
        assertEquals("too little money", 1, menu().panelMode);
        assertFalse(TextUtil.contains(h.skillIds, id));
        // Seven over the price, so 7 is left after learning; for example, 107 - 100.
        GameData.money = price[1] + 7;
        press(FIRE, FIRE);
        // panelMode 1 is the refusal and 9 the confirmation, which the next FIRE accepts.
        assertEquals(9, menu().panelMode);
        press(FIRE);
        assertTrue(TextUtil.contains(h.skillIds, id));
        assertEquals(7, GameData.money);
        close();
    }

    @Test
    public void c_potionUsedFromTheBagHealsItsTarget() throws Exception {
        Role h = hero();
        h.stats[3] = 10;
        int potions = GameData.countItem(1);
        open(ITEMS);
        GameHarness.press(RIGHT, 4);
        assertEquals(1, menu().equipRows[menu().itemIndex][0]);
        press(FIRE);
        assertEquals("pushState takes the bag to the target screen", 7, menu().menuState);
        // Backing out of the target screen must cost nothing: hp stays at 10 and the potion is
        // kept.
        press(BACK);
        assertEquals(6, menu().menuState);
        assertEquals(10, h.stats[3]);
        GameHarness.press(FIRE, 2);
        assertEquals(6, menu().menuState);
        // From 10 hp the potion reaches at most 310, or the max hp in stats[33] if that is lower.
        assertEquals(Math.min(310, h.stats[33]), h.stats[3]);
        assertEquals(potions - 1, GameData.countItem(1));
        close();
    }

    @Test
    public void d_equippingFromTheBagOrTheEquipmentScreenSwapsTheWornPiece() throws Exception {
        Role h = hero();
        Equipment worn = h.gears[0], picked = bag(0)[0];
        assertNotSame(worn, picked);
        open(ITEMS);
        press(FIRE, DOWN, FIRE);
        assertEquals(13, menu().menuState);
        press(FIRE);
        // The swap moves the objects and their ids together: the chosen piece is worn and the worn
        // one takes the bag's first place.
        assertSame(picked, h.gears[0]);
        assertEquals(picked.id, h.equipIds[0]);
        assertSame(worn, bag(0)[0]);
        assertEquals(worn.id, GameData.bagItemIds[0][0]);
        press(BACK, RIGHT, FIRE, FIRE);
        // The equipment screen: take the piece off, then put on the last choice (rows follow the bag).
        assertEquals(8, menu().menuState);
        // Counted while the picked piece is worn; taking it off adds one entry, so index inBag
        // then holds the last piece.
        int inBag = bag(0).length;
        press(FIRE, FIRE);
        assertEquals(0, h.equipIds[0]);
        assertNull(h.gears[0]);
        assertSame(picked, bag(0)[0]);
        Equipment last = bag(0)[inBag];
        press(FIRE);
        // The extra presses go past the end on purpose; the cursor rests at inBag + 1, the row for
        // that last piece.
        GameHarness.press(DOWN, inBag + 5);
        assertEquals(inBag + 1, menu().slotValue);
        press(FIRE);
        assertSame(last, h.gears[0]);
        assertEquals(last.id, h.equipIds[0]);
        assertSame(picked, bag(0)[0]);
        assertEquals(inBag, bag(0).length);
        close();
    }

    @Test
    public void e_buyingTakesMoneyAndAddsItemsSellingTheReverse() throws Exception {
        // 130 leaves room for several units, so money sets the cap; for example, a price of 30
        // allows 4.
        GameData.money = 130;
        int held = GameData.countItem(1);
        talk(MERCHANT_X, 0, 11);
        assertEquals(1, menu().shopRows[0][0]);
        int price = menu().shopRows[0][1];
        press(FIRE);
        assertEquals("no quantity, no confirm", 0, menu().quantityMode);
        GameHarness.press(RIGHT, 5);
        assertEquals("capped by money", 130 / price, menu().quantity);
        // Steps the quantity from the cap back down to 1, so exactly one unit is bought.
        GameHarness.press(LEFT, 130 / price - 1);
        press(FIRE, FIRE);
        assertEquals("否 buys nothing", 130, GameData.money);
        // The earlier FIRE, FIRE declined on 否; this time LEFT moves to 是 before confirming.
        press(FIRE, LEFT, FIRE);
        assertEquals(130 - price, GameData.money);
        assertEquals(held + 1, GameData.countItem(1));
        close();
        held = GameData.countItem(1);
        int money = GameData.money;
        // downs 1 takes the merchant's second choice, the selling list.
        talk(MERCHANT_X, 1, 11);
        assertEquals(1, menu().shopRows[0][0]);
        int sale = menu().shopRows[0][1];
        // held + 3 presses overrun both caps; at most 9 units sell at once, so 12 held sells 9.
        GameHarness.press(RIGHT, held + 3);
        assertEquals("capped by what is held", Math.min(9, held), menu().quantity);
        press(FIRE, LEFT, FIRE);
        assertEquals(money + Math.min(9, held) * sale, GameData.money);
        assertEquals(held - Math.min(9, held), GameData.countItem(1));
        close();
    }

    @Test
    public void f_craftingConsumesBothMaterialsAndYieldsTheProduct() throws Exception {
        talk(SMITH_X, 0, 12);
        // recipeIds count from 1; each recipe row gives the first material, the second material
        // and the product, in that order.
        short[] recipe = menu().recipes[menu().recipeIds[0] - 1];
        // Leaves none of the first material and one of the second, so only the first one is
        // missing.
        GameData.removeItem(recipe[0], GameData.countItem(recipe[0]));
        GameData.addItem(recipe[1], 1);
        int b = GameData.countItem(recipe[1]), product = GameData.countItem(recipe[2]);
        press(FIRE);
        assertEquals(11, menu().panelMode);
        press(FIRE);
        assertEquals("a missing material: nothing made", product, GameData.countItem(recipe[2]));
        assertEquals(b, GameData.countItem(recipe[1]));
        // Two are added so that one remains after a single craft, which shows that only one unit
        // was used.
        GameData.addItem(recipe[0], 2);
        GameHarness.press(FIRE, 2);
        assertEquals(10, menu().panelMode);
        assertEquals(1, GameData.countItem(recipe[0]));
        assertEquals(b - 1, GameData.countItem(recipe[1]));
        assertEquals(product + 1, GameData.countItem(recipe[2]));
        close();
        // An equipment recipe's details label its second extra bonus with its own stat (type 3).
        talk(SMITH_X, 2, 12);
        short[] equip = menu().recipes[menu().recipeIds[0] - 1];
        press(FIRE);
        assertEquals(11, menu().panelMode);
        // `<< 1` doubles the table value, so an entry of 6 shows as (0-12).
        assertTrue(java.util.Arrays.asList(menu().craftDetailLines).contains("(附加2)生存+(0-"
                + (Equipment.extraBonuses2[equip[2] - 1][1] << 1) + ")"));
        close();
    }

    @Test
    public void g_exchangeTakesTheItemAndMoneyAndGivesTheOffer() throws Exception {
        talk(SMITH_X, 1, 14);
        short item = menu().exchangeItems[0];
        // With every copy removed, the first attempt can fail on the missing item alone.
        GameData.removeItem(item, GameData.countItem(item));
        press(FIRE);
        short offer = menu().exchangeOffers[0];
        // The offer must differ from the item, or the count checks below would mix the two.
        assertFalse(TextUtil.containsShort(menu().exchangeOffers, item));
        int had = GameData.countItem(offer), cost = menu().exchangeCost;
        press(FIRE);
        assertEquals("the item is not held", 13, menu().panelMode);
        GameData.addItem(item, 1);
        GameData.money = cost - 1;
        press(FIRE);
        assertEquals("too little money", 13, menu().panelMode);
        // Forty over the cost, so exactly 40 remains after the trade.
        GameData.money = cost + 40;
        press(FIRE);
        assertEquals(14, menu().panelMode);
        press(FIRE);
        assertEquals(0, GameData.countItem(item));
        assertEquals(had + 1, GameData.countItem(offer));
        assertEquals(40, GameData.money);
        close();
    }

    @Test
    public void h_saveAndLoadFromTheSystemScreenBringTheGameBack() throws Exception {
        GameData.money = 321;
        int potions = GameData.countItem(1);
        short x = hero().x, y = hero().y;
        open(SYSTEM);
        // Saves first; every change made after this must be undone by loading.
        press(FIRE);
        assertTrue(menu().saved);
        press(DOWN);
        GameData.money = 5;
        GameData.addItem(1, 3);
        press(FIRE);
        assertEquals(4, menu().recoverMode);
        press(FIRE);
        // Loading returns straight to walking, so this test ends without close().
        GameHarness.waitForWalking();
        assertEquals(321, GameData.money);
        assertEquals(potions, GameData.countItem(1));
        assertEquals(2, GameData.runMode);
        assertEquals(x, hero().x);
        assertEquals(y, hero().y);
    }
}
