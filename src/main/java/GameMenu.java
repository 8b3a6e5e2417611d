/*
 * Holds the in-game menu's state and draws it. Key handling changes menuState, panelMode and the
 * cursor fields, openSelectedMenu prepares the data for the chosen main entry, and paint draws the
 * current screen each frame. init must run first, because it sizes visibleRows, pageRows and the
 * main strip from the screen and the font. loadItemRows, refreshSlots and loadShop turn the shared
 * GameData, Equipment and Skill tables into rows for paint. The helpers list, row, strip, popup,
 * page and box lay out every screen in rows of the font's height.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏内菜单面板：主菜单、状态、技能、物品、装备、系统、帮助，以及商店、合成与交换。
 *
 * KeyInputHandler 按键时改写这里的状态，paint 按 menuState 与 panelMode 画出当前界面。
 */
public final class GameMenu {

    /**
     * The order matches the cases of openSelectedMenu; index 5, and any higher index, falls to 帮助.
     */
    private static final String[] MAIN = {"状态", "技能", "物品", "装备", "系统", "帮助"};
    /**
     * The four skill series. They also label the four stat rows of the status page and the four
     * pending-point fields, in the same order.
     */
    private static final String[] SERIES = {"战斗", "防护", "生存", "元素"};
    /** 0-3 装备包裹（同装备栏位），4 道具，5 材料，6 灵石，最后一栏其他 */
    private static final String[] BAG_TABS = {"武器", "防具", "饰品", "纹章", "道具", "材料", "灵石", "其他"};
    /**
     * Rows of the popup shown over the item screen in panelMode 5.
     */
    private static final String[] ACTIONS = {"查看", "装备", "镶嵌", "出售", "品质升级"};
    /**
     * paint appends :开 or :关 to 音乐开关, according to playMusic.
     */
    private static final String[] OPTIONS = {"储存进度", "读取进度", "音乐开关", "制作人员", "版本说明", "离开游戏"};
    /** 各界面标题，按 menuState；为 null 时用 title */
    private static final String[] HEADS = {null, "菜单", "状态", "菜单", "技能", null, "物品", "使用物品", "装备", "系统", "帮助",
            null, null, "装备", "交换"};

    boolean active;
    String title;
    /** 商店编号，/txt/shop.txt 中 item<n>= / equip<n>= 的 n */
    byte shopId;
    short[][] exchangeTable;

    /** 1 主菜单，2 状态，3 选人，4 技能，6 物品，7 使用对象，8 装备，9 系统，10 帮助，11 商店，12 合成，13 装备到角色，14 交换 */
    byte menuState;
    /**
     * The sub-panel inside a menuState. In state 4, 1 is the skill list, 8 a detail page, and any
     * other value the confirmText popup. In state 6, 5 shows actions, 6 stones, 7 equipment info
     * and 15 a prompt. In state 8, 4 shows candidates. In state 12, 10 is the recipe list; in
     * state 14, 12 is the item list and 14 a prompt.
     */
    byte panelMode;
    byte menuIndex, scrollOffset, slotRow, roleIndex, statCursor, actionIndex, slotIndex, slotValue;
    byte optionIndex, recoverMode, infoState, quantityMode, confirmChoice, shopMode, craftType;
    /**
     * mainVisible is how many tabs fit across the screen and visibleEntries how many main entries
     * are drawn. visibleRows is the height of a list in rows, pageRows the height of a page or
     * popup.
     */
    int visibleEntries, mainVisible, visibleRows, pageRows;
    short nextIndex, nextTop;
    short itemIndex, itemTop, tabIndex, shopIndex, exchangeIndex, offerIndex, detailIndex, detailTop;
    int skillIndex, pageIndex, pageCount, stoneIndex, saveMessageTimer, quantity, exchangeCost;
    boolean promptCanUpgrade, ready, saved;
    Role[] playerList;
    /**
     * For each series, the ids of the skills in that series in id order; a series with no skills
     * stays null.
     */
    byte[][] trainingLevels;
    /**
     * The party rows highlighted as targets while an item is being used (state 7).
     */
    byte[] selectedTargets;
    /** 进入使用对象界面前压入物品界面 */
    byte[] stateStack = new byte[8];
    String[] tabNames, detailLines, confirmText, mainMenu, promptText, options;
    String[] helpTitles, helpLines, textLines, craftDetailLines, exchangePrompt;
    /** 物品分栏，每行 {id, 数量} */
    short[][] equipRows, extraRows, stoneRows, otherRows;
    short[][] slotItemIds;
    String[][] slotItemNames;
    /** 商店每行 {id, 单价}；出售时 heldCounts 为持有数 */
    short[][] shopRows;
    short[] heldCounts;
    /** 配方 {材料A, 材料B, 成品}，recipeIds 为本处可合成的配方号（从 1 起） */
    short[][] recipes;
    short[] recipeIds;
    short[] exchangeItems, exchangeOffers;
    Object resources;
    private String[] credits, version;
    /**
     * Counts paints, so that saveMessageTimer drops only once every four frames.
     */
    private int frame;

    public void init() {
        GameData.loadItemData();
        // Text rows below the header with 8 px of margin, less 3 rows. For a 320 px screen,
        // lineHeight 20 and fontHeight 16: (320 - 20 - 8) / 16 = 18, then 15.
        int fit = (GameData.screenHeight - TextUtil.lineHeight - 8) / TextUtil.fontHeight - 3;
        // A smaller visibleRows set earlier is kept; 0 means not set yet, and any value above fit
        // is cut down to fit.
        if (visibleRows == 0 || visibleRows > fit) {
            visibleRows = fit;
        }
        pageRows = fit;
        // How many cells the width of 状态 plus 6 px fit across. For a 240 px screen and a 24 px
        // word: 236 / 30 = 7, so all 6 main entries are shown.
        mainVisible = (GameData.screenWidth - 4) / (TextUtil.font.stringWidth("状态") + 6);
        visibleEntries = Math.min(MAIN.length, mainVisible);
        // The craft and exchange screens open straight into their list panels.
        if (menuState == 12) {
            panelMode = 10;
        } else if (menuState == 14) {
            panelMode = 12;
        }
        TouchButtons.setButtonMode(0);
        TouchButtons.setButtonMode(2);
        TouchButtons.setButtonMode(1);
    }

    /** 打开主菜单第 menuIndex 项（状态、技能、装备作用于 roleIndex） */
    public void openSelectedMenu() {
        // Every screen opens with its cursor, scroll, tab and page at the start.
        itemIndex = itemTop = tabIndex = 0;
        pageIndex = 0;
        // 系统（制作、版本）和帮助的文字
        String text = menuIndex >= 4 ? TextUtil.readText("/txt/help.txt") : null;
        switch (menuIndex) {
            case 0:
                menuState = 2;
                statCursor = 0;
                break;
            case 1:
                menuState = 4;
                panelMode = 1;
                Skill.loadSkillData();
                tabNames = SERIES;
                trainingLevels = new byte[4][];
                // Groups the skill ids by their 1-based series. With seriesTable {1, 2, 1}, series
                // 0 gets {1, 3} and series 1 gets {2}.
                for (int id = 1; id <= Skill.names.length; id++) {
                    int s = Skill.seriesTable[id - 1] - 1;
                    trainingLevels[s] = TextUtil.appendByte(trainingLevels[s], id);
                }
                break;
            case 2:
                menuState = 6;
                panelMode = 2;
                slotRow = 0;
                // The item screen's tabs: 0 to 3 list the equipment bags, and 4 to 7 the rows that
                // loadItemRows builds.
                mainMenu = BAG_TABS;
                loadItemRows(GameData.itemList);
                break;
            case 3:
                menuState = 8;
                panelMode = 3;
                slotIndex = 0;
                slotValue = 0;
                refreshSlots();
                break;
            case 4:
                menuState = 9;
                optionIndex = 0;
                recoverMode = 0;
                options = OPTIONS;
                credits = TextUtil.parseStrings(text, "credits:", "end", "=");
                version = TextUtil.parseStrings(text, "version:", "end", "=");
                break;
            default:
                menuState = 10;
                infoState = 0;
                helpTitles = TextUtil.parseStrings(text, "helpTitle:", "end", "=");
                helpLines = TextUtil.parseStrings(text, "helpText:", "end", "=");
                break;
        }
    }

    public void returnToMainMenu() {
        menuState = 1;
    }

    /** 选人时上移；加点时从潜能点取一点加到 statCursor 行 */
    public void increaseItem() {
        if (menuState == 3) {
            if (roleIndex > 0) {
                roleIndex--;
            }
        } else {
            movePoint(1);
        }
    }

    /** 选人时下移；加点时把 statCursor 行的一点退回潜能点 */
    public void decreaseItem() {
        if (menuState == 3) {
            if (roleIndex < playerList.length - 1) {
                roleIndex++;
            }
        } else {
            movePoint(-1);
        }
    }

    private void movePoint(int delta) {
        Role r = playerList[roleIndex];
        short[] b = pendingPoints(r);
        // Adding a point needs a free potential point, and taking one back needs a pending point
        // on that row, so neither count goes below 0. pendingPoints returns a fresh array, so all
        // four fields are written back from it. Example: 3 free points, combat pending 0, delta 1
        // gives 2 and 1.
        if (delta > 0 ? r.ability.points > 0 : b[statCursor] > 0) {
            r.ability.points -= delta;
            b[statCursor] += delta;
            r.pendingCombat = b[0];
            r.pendingProtection = b[1];
            r.pendingSurvival = b[2];
            r.pendingElement = b[3];
        }
    }

    /** 待定加点：战斗、防护、生存、元素 */
    private static short[] pendingPoints(Role r) {
        return new short[] {r.pendingCombat, r.pendingProtection, r.pendingSurvival, r.pendingElement};
    }

    public void enterState() {
        ready = true;
    }

    /** 按 itemType 把道具分栏：1 道具，2 材料，3 灵石，其余为其他；空栏为 null */
    public void loadItemRows(short[][] itemList) {
        Vector[] v = {new Vector(), new Vector(), new Vector(), new Vector()};
        for (int i = 0; itemList != null && i < itemList.length; i++) {
            // Item ids are 1-based. Types 1 to 3 go to buckets 0 to 2, and any other type goes to
            // bucket 3. Example: type 2 lands in extraRows, shown under the 材料 tab.
            int t = GameData.itemTypes[itemList[i][0] - 1];
            v[t >= 1 && t <= 3 ? t - 1 : 3].addElement(itemList[i]);
        }
        short[][][] rows = new short[4][][];
        for (int k = 0; k < 4; k++) {
            // An empty bucket stays null, which itemRows and paint treat as zero rows. The rows
            // are the same arrays as the itemList entries, not copies.
            if (v[k].size() > 0) {
                rows[k] = new short[v[k].size()][];
                v[k].copyInto(rows[k]);
            }
        }
        // Despite its name, equipRows holds the 道具 tab (type 1); paint maps tabs 4 to 7 onto these
        // four fields in order.
        equipRows = rows[0];
        extraRows = rows[1];
        stoneRows = rows[2];
        otherRows = rows[3];
    }

    /** 装备界面的候选：与 GameData.bagItemIds 逐项对应 */
    public void refreshSlots() {
        // Shares GameData's array, so slotItemIds[s][i] is the id of bag entry i of slot s, the
        // same entry slotItemNames names.
        slotItemIds = GameData.bagItemIds;
        slotItemNames = new String[4][];
        for (int s = 0; GameData.bagItems != null && s < 4; s++) {
            Equipment[] bag = GameData.bagItems[s];
            // A null bag leaves a null name list, which join turns into the lone 卸下 row.
            if (bag != null) {
                slotItemNames[s] = new String[bag.length];
                for (int i = 0; i < bag.length; i++) {
                    slotItemNames[s][i] = Equipment.names[bag[i].id - 1];
                }
            }
        }
    }

    /** 买道具、买装备按 /txt/shop.txt 的 item<shopId>= / equip<shopId>= 所列 id 与买价，卖道具按包裹与卖价 */
    public void loadShop() {
        shopRows = null;
        // Mode 2 sells from the item list, one row {id, sell price} per entry plus the held count.
        // An empty list leaves shopRows null, so no rows are drawn.
        if (shopMode == 2) {
            short[][] list = GameData.itemList;
            if (list != null && list.length > 0) {
                shopRows = new short[list.length][];
                heldCounts = new short[list.length];
                for (int i = 0; i < list.length; i++) {
                    shopRows[i] = new short[] {list[i][0], GameData.itemSellPrices[list[i][0] - 1]};
                    heldCounts[i] = list[i][1];
                }
            }
        } else {
            // Mode 1 reads item<shopId> with item buy prices, and any other mode reads
            // equip<shopId> with Equipment.prices. Example: shopMode 1, shopId 3 uses the key
            // item3.
            short[] ids = TextUtil.getShortArray(TextUtil.readText("/txt/shop.txt"), (shopMode == 1 ? "item" : "equip") + shopId);
            shopRows = new short[ids.length][];
            for (int i = 0; i < ids.length; i++) {
                shopRows[i] = new short[] {ids[i], shopMode == 1 ? GameData.itemBuyPrices[ids[i] - 1] : Equipment.prices[ids[i] - 1]};
            }
        }
    }

    public void buySelected() {
        // Only subtracts: the caller must check that money covers the total. Example: 3 at 50
        // takes 150, then adds the goods one at a time.
        GameData.money -= quantity * shopRows[shopIndex][1];
        for (int i = 0; i < quantity; i++) {
            if (shopMode == 1) {
                GameData.addItem(shopRows[shopIndex][0], 1);
            } else {
                GameData.addBagItem(shopRows[shopIndex][0], 1);
            }
        }
        // With quantity 0, paint hides the quantity line and the x marker.
        quantity = 0;
    }

    /** 初学技能的花费 {系列点数, 金钱}，即 Skill.updateTrainCost 在 0 级时的值 */
    public static short[] getItemPrice(int skillId) {
        Skill.loadSkillData();
        short[] n = Skill.needs[skillId - 1];
        // Example: needs {10, ?, 25} gives {15, 50}.
        return new short[] {(short) (n[0] * 3 / 2), (short) (n[2] << 1)};
    }

    public void paint(Graphics g) {
        int w = GameData.screenWidth;
        int h = GameData.screenHeight;
        int r = TextUtil.fontHeight;
        // The first content row, 6 px below the header bar.
        int y = TextUtil.lineHeight + 6;
        g.setClip(0, 0, w, h);
        g.setColor(25, 128, 166);
        g.fillRect(0, 0, w, h);
        g.setColor(25, 128, 63);
        g.fillRect(0, 0, w, TextUtil.lineHeight + 2);
        // HEADS is null for states 0, 5, 11 and 12, which show title instead.
        TextUtil.drawOutlinedString(g, HEADS[menuState] != null ? HEADS[menuState] : title, w / 2, 1, 0, 0xffffff, Graphics.TOP | Graphics.HCENTER);
        TextUtil.drawOutlinedString(g, "金钱" + GameData.money, w - 2, 1, 0, 0xffff00, Graphics.TOP | Graphics.RIGHT);
        box(g, 2, y - 3, w - 5, h - y);
        // States 2, 4 and 8 read this role, so they need playerList to be set.
        Role role = playerList == null ? null : playerList[roleIndex];
        switch (menuState) {
            case 1:
            // State 3 is the role pick after the main menu: the same strip, with the party row at
            // roleIndex highlighted.
            case 3:
                strip(g, MAIN, menuIndex, scrollOffset, visibleEntries, y);
                drawParty(g, y + r + 4, menuState == 3 ? roleIndex : -1, null);
                break;
            case 2: {
                short[] b = pendingPoints(role);
                String[] rows = {role.label + " LV" + role.stats[0], "潜能点 " + role.ability.points, null, null, null, null,
                        "生命 " + role.stats[3] + "/" + role.stats[33], "魔法 " + role.stats[5] + "/" + role.stats[34],
                        "攻击 " + role.stats[31], "防御 " + role.stats[32], "经验 " + role.stats[1] + "/" + role.stats[2]};
                for (int i = 0; i < 4; i++) {
                    // Each series shows stats[19 + i] + stats[23 + i], plus any pending points.
                    // Example: 12 + 3 with 2 pending shows 战斗 15+2. The cursor is statCursor + 2
                    // because the name and potential-point rows come first.
                    rows[2 + i] = SERIES[i] + " " + (role.stats[19 + i] + role.stats[23 + i]) + (b[i] > 0 ? "+" + b[i] : "");
                }
                list(g, rows, statCursor + 2, 0, rows.length, 6, y, w - 12);
                break;
            }
            case 4:
                strip(g, tabNames, tabIndex, 0, tabNames.length, y);
                y += r + 4;
                if (panelMode == 1) {
                    byte[] ids = trainingLevels[tabIndex];
                    String[] rows = new String[ids == null ? 0 : ids.length];
                    for (int i = 0; i < rows.length; i++) {
                        // The position k in skillIds also indexes role.equipment, which holds that
                        // skill's level and maximum level.
                        int k = TextUtil.findIndex(role.skillIds, ids[i]);
                        rows[i] = Skill.names[ids[i] - 1]
                                + (k < 0 ? " 未学" : " " + role.equipment[k].level + "/" + role.equipment[k].maxLevel);
                    }
                    list(g, rows, itemIndex, itemTop, visibleRows, 6, y, w - 12);
                } else if (panelMode == 8) {
                    page(g, detailLines, pageRows, y);
                } else {
                    popup(g, confirmText, -1, 0, y);
                }
                break;
            case 6: {
                // The tab strip starts at slotRow and is mainVisible tabs wide.
                strip(g, mainMenu, tabIndex, slotRow, mainVisible, y);
                y += r + 4;
                String[] rows;
                if (tabIndex < 4) {
                    Equipment[] bag = GameData.bagItems == null ? null : GameData.bagItems[tabIndex];
                    rows = new String[bag == null ? 0 : bag.length];
                    for (int i = 0; i < rows.length; i++) {
                        rows[i] = Equipment.names[bag[i].id - 1] + " " + bag[i].refineNote;
                    }
                } else {
                    rows = itemRows(tabIndex == 4 ? equipRows : tabIndex == 5 ? extraRows : tabIndex == 6 ? stoneRows : otherRows);
                }
                list(g, rows, itemIndex, itemTop, visibleRows, 6, y, w - 12);
                // 操作与灵石弹框放在所选装备之下（放得下时），让它仍然可见
                int below = y + (itemIndex - itemTop + 1) * r + 4;
                if (panelMode == 5) {
                    popup(g, ACTIONS, actionIndex, 0, (h - below - 8) / r >= ACTIONS.length ? below : y);
                } else if (panelMode == 6) {
                    // 不镶嵌 is row 0, so the stones sit from stoneIndex 1. This popup needs room for
                    // only 3 rows below the selection.
                    popup(g, join("不镶嵌", itemRows(stoneRows)), stoneIndex, 0, (h - below - 8) / r >= 3 ? below : y);
                } else if (panelMode == 7) {
                    popup(g, GameData.bagItems[tabIndex][itemIndex].infoLines, -1, detailTop, y);
                } else if (panelMode == 15) {
                    popup(g, promptText, -1, 0, y);
                }
                break;
            }
            case 7:
            case 13:
                // State 7 names the item in use from the 道具 rows, state 13 the chosen bag
                // equipment. The party is drawn below with the targets or the cursor highlighted.
                list(g, new String[] {menuState == 7 ? GameData.itemNames[equipRows[itemIndex][0] - 1]
                        : Equipment.names[GameData.bagItemIds[tabIndex][itemIndex] - 1]}, -1, 0, 1, 6, y, 0);
                drawParty(g, y + r + 4, menuState == 13 ? roleIndex : -1, menuState == 7 ? selectedTargets : null);
                break;
            case 8: {
                short[] ids = role.equipIds;
                String[] rows = new String[4];
                for (int s = 0; s < 4; s++) {
                    // Slots 0 to 3 take the bag tab names. Ids are 1-based, and an id of 0, a
                    // missing slot or null equipIds shows 无.
                    rows[s] = BAG_TABS[s] + ":" + (ids != null && s < ids.length && ids[s] > 0 ? Equipment.names[ids[s] - 1] : "无");
                }
                list(g, new String[] {role.label}, -1, 0, 1, 6, y, 0);
                list(g, rows, slotIndex, 0, 4, 6, y + r + 2, w - 12);
                if (panelMode == 4) {
                    // 卸下 is listed first, so candidate i of the bag appears at slotValue i + 1.
                    popup(g, join("卸下", slotItemNames[slotIndex]), slotValue, 0, y + 5 * r + 6);
                }
                break;
            }
            case 9: {
                String[] rows = new String[options.length];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = options[i] + (options[i].equals("音乐开关") ? (GameMIDlet.self.playMusic ? ":开" : ":关") : "");
                }
                list(g, rows, optionIndex, 0, rows.length, 6, y, w - 12);
                // recoverMode 1 shows the credits, 2 the version text, and 4 a load prompt with
                // saveInfo. Otherwise the saved message shows while its timer lasts.
                if (recoverMode == 1) {
                    popup(g, credits, -1, 0, y);
                } else if (recoverMode == 2) {
                    popup(g, version, -1, 0, y);
                } else if (recoverMode == 4) {
                    popup(g, join("读取此进度?", GameData.saveInfo), -1, 0, y);
                } else if (saveMessageTimer > 0) {
                    // The timer drops every fourth paint, so a timer of 10 shows the message for
                    // about 40 frames.
                    if ((++frame & 3) == 0) {
                        saveMessageTimer--;
                    }
                    popup(g, new String[] {"储存成功"}, -1, 0, y);
                }
                break;
            }
            case 10:
                if (infoState == 0) {
                    list(g, helpTitles, itemIndex, itemTop, visibleRows, 6, y, w - 12);
                } else {
                    page(g, textLines, pageRows, y);
                }
                break;
            case 11: {
                String[] rows = new String[shopRows == null ? 0 : shopRows.length];
                for (int i = 0; i < rows.length; i++) {
                    // Each row shows the name and unit price, the held count when selling, and xN
                    // on the selected row while a quantity is chosen.
                    rows[i] = name(shopRows[i][0]) + " " + shopRows[i][1] + (shopMode == 2 ? " 持有" + heldCounts[i] : "")
                            + (i == shopIndex && quantity > 0 ? " x" + quantity : "");
                }
                list(g, rows, shopIndex, itemTop, visibleRows, 6, y, w - 12);
                if (quantity > 0) {
                    TextUtil.drawOutlinedString(g, "数量" + quantity + " 共" + quantity * shopRows[shopIndex][1], w / 2, h - 2, 0, 0xffff00, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if (quantityMode == 1) {
                    popup(g, new String[] {(shopMode == 2 ? "出售" : "购买") + name(shopRows[shopIndex][0]) + " x" + quantity,
                            "共" + quantity * shopRows[shopIndex][1], ""}, -1, 0, y);
                    // 是/否 sits on the popup's empty third row. confirmChoice 1 highlights 是, and
                    // any other value 否.
                    strip(g, new String[] {"是", "否"}, confirmChoice == 1 ? 0 : 1, 0, 2, y + 1 + 2 * r);
                }
                break;
            }
            case 12:
                if (panelMode == 10) {
                    String[] rows = new String[recipeIds == null ? 0 : recipeIds.length];
                    for (int i = 0; i < rows.length; i++) {
                        // recipeIds are 1-based recipe numbers; column 2 of a recipe is the
                        // product. craftType 1 products are equipment, all others items.
                        short p = recipes[recipeIds[i] - 1][2];
                        rows[i] = craftType == 1 ? Equipment.names[p - 1] : GameData.itemNames[p - 1];
                    }
                    list(g, rows, itemIndex, itemTop, visibleRows, 6, y, w - 12);
                } else {
                    page(g, craftDetailLines, visibleRows, y);
                }
                break;
            case 14:
                if (panelMode == 12) {
                    String[] rows = new String[exchangeItems == null ? 0 : exchangeItems.length];
                    for (int i = 0; i < rows.length; i++) {
                        rows[i] = GameData.itemNames[exchangeItems[i] - 1] + " 持有" + GameData.countItem(exchangeItems[i]);
                    }
                    list(g, rows, exchangeIndex, itemTop, visibleRows, 6, y, w - 12);
                } else {
                    String[] rows = new String[exchangeOffers == null ? 0 : exchangeOffers.length];
                    for (int i = 0; i < rows.length; i++) {
                        rows[i] = GameData.itemNames[exchangeOffers[i] - 1];
                    }
                    // The heading names the item given and the money cost; the offers are listed
                    // under it.
                    list(g, new String[] {"用" + GameData.itemNames[exchangeItems[exchangeIndex] - 1] + "交换(金钱" + exchangeCost + "):"},
                            -1, 0, 1, 6, y, 0);
                    list(g, rows, offerIndex, itemTop, visibleRows, 6, y + r + 2, w - 12);
                    if (panelMode == 14) {
                        popup(g, exchangePrompt, -1, 0, y);
                    }
                }
                break;
        }
    }

    private String name(int id) {
        // Shop mode 3 lists equipment; the other modes list items.
        return shopMode == 3 ? Equipment.names[id - 1] : GameData.itemNames[id - 1];
    }

    private static String[] itemRows(short[][] rows) {
        String[] s = new String[rows == null ? 0 : rows.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = GameData.itemNames[rows[i][0] - 1] + " x" + rows[i][1];
        }
        return s;
    }

    private static String[] join(String first, String[] rest) {
        // A null rest gives a one-row array holding only first.
        String[] s = new String[rest == null ? 1 : rest.length + 1];
        s[0] = first;
        if (rest != null) {
            System.arraycopy(rest, 0, s, 1, rest.length);
        }
        return s;
    }

    /** 队伍：名字、等级一行，生命、魔法一行；cursor 行或 targets 中的行高亮 */
    private void drawParty(Graphics g, int y, int cursor, byte[] targets) {
        // Each member takes two rows plus 2 px: name and level, then HP and MP indented under
        // them.
        for (int i = 0; i < playerList.length; i++) {
            Role p = playerList[i];
            row(g, p.label + " LV" + p.stats[0], 6, y, GameData.screenWidth - 12, i == cursor || TextUtil.contains(targets, i));
            row(g, "HP" + p.stats[3] + "/" + p.stats[33] + " MP" + p.stats[5] + "/" + p.stats[34], 14, y + TextUtil.fontHeight, 0, false);
            y += 2 * TextUtil.fontHeight + 2;
        }
    }

    /** 当前页 pageIndex 的 per 行，页码在底部正中（两角是触屏按钮） */
    private void page(Graphics g, String[] lines, int per, int y) {
        // Page p shows rows p * per to p * per + per - 1; pageCount is set elsewhere.
        list(g, lines, -1, pageIndex * per, per, 6, y, 0);
        TextUtil.drawOutlinedString(g, (pageIndex + 1) + "/" + pageCount, GameData.screenWidth / 2, GameData.screenHeight - 2, 0, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /** 列表之上的弹出框，行数随内容，至多 pageRows 行（不超出屏幕），光标行保持可见 */
    private void popup(Graphics g, String[] rows, int cursor, int top, int y) {
        // Rows shown: the smallest of pageRows, the row count (1 for null) and the rows that fit
        // below y.
        int n = Math.min(Math.min(pageRows, rows == null ? 1 : rows.length), (GameData.screenHeight - y - 8) / TextUtil.fontHeight);
        // Raises top so the cursor lands in the last visible row. Example: 4 rows shown, cursor 6,
        // top 0 gives top 3, showing rows 3 to 6. A cursor of -1 keeps top.
        top = Math.max(top, cursor - n + 1);
        box(g, 4, y - 2, GameData.screenWidth - 9, n * TextUtil.fontHeight + 6);
        list(g, rows, cursor, top, n, 9, y + 1, GameData.screenWidth - 16);
    }

    /** 横排的选项，count 格铺满屏宽，从 first 项起 */
    private static void strip(Graphics g, String[] names, int cursor, int first, int count, int y) {
        // Example: a 240 px screen with 6 cells gives 232 / 6 = 38 px per cell.
        int cw = (GameData.screenWidth - 8) / count;
        for (int i = first; i < names.length && i < first + count; i++) {
            row(g, names[i], 6 + (i - first) * cw, y, cw - 2, i == cursor);
        }
    }

    private static void list(Graphics g, String[] rows, int cursor, int top, int count, int x, int y, int w) {
        // Draws rows top to top + count - 1 that exist; null rows draws nothing.
        for (int i = top; rows != null && i < rows.length && i < top + count; i++) {
            row(g, rows[i], x, y, w, i == cursor);
            y += TextUtil.fontHeight;
        }
    }

    /** 一行文字；选中行画深色光标条，字为黄色 */
    private static void row(Graphics g, String s, int x, int y, int w, boolean selected) {
        // A width of 0, as for the one-row headings, draws no visible bar.
        if (selected) {
            g.setColor(0x023540);
            g.fillRect(x - 2, y, w, TextUtil.fontHeight);
        }
        TextUtil.drawOutlinedString(g, s, x, y, 0, selected ? 0xffff00 : 0xffffff, Graphics.TOP | Graphics.LEFT);
    }

    private static void box(Graphics g, int x, int y, int w, int h) {
        g.setColor(16, 48, 72);
        g.fillRoundRect(x, y, w, h, 6, 6);
        g.setColor(133, 188, 235);
        g.drawRoundRect(x, y, w, h, 6, 6);
    }
}
