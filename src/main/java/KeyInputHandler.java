/*
 * Turns one device key into a menu action and applies it to whichever sub-screen the open in-game
 * menu shows: main menu, point allocation, skills, bag, gear, shop, crafting, help, system options
 * and item exchange. handleKey is the only public entry. It checks that the scene is in its menu
 * state, then switches on the panel's menuState; inside several states a second field (panelMode,
 * quantityMode, infoState or recoverMode) picks the screen. handleBagKey, handleCraftKey and
 * handleExchangeKey take over menu states 6, 12 and 14. moveCursor returns its scroll result
 * through the panel's nextIndex and nextTop, which every caller copies straight back. All state is
 * shared through GameCanvas.instance.gameScene, its craftPanel and the static GameData.
 */
import java.util.Vector;

/**
 * 菜单界面的按键处理。
 *
 * 当前按键含义由 GameMenu 的 menuState 与 panelMode 决定。
 */
public final class KeyInputHandler {

    /**
     * 菜单按键事件分发的公共入口。
     */
    public static void handleKey(int rawKey) {
        // The whole dispatch runs inside one try that catches any Exception and prints it. An
        // out-of-range index or a null in any branch therefore ends the handling of that key
        // without reaching the caller, and any fields changed before the throw keep their new
        // values.
        try {
            // From here on only the action value is compared. The shown code treats 1 and 2 as
            // backward steps (up, left) and 5 and 6 as forward steps (down, right), as
            // moveCursor's own comments say. Key 8 is accepted wherever KEY_OK is, so the two
            // always do the same thing.
            int key = KeyCodes.toAction(rawKey);

            // 仅在菜单激活时处理
            if (GameCanvas.instance.gameScene.state != 2
                || GameCanvas.instance.gameScene.subState != 3) {
                return;
            }
            // The scene can be in the menu substate with no panel object. In that case the
            // substate drops back to 1 and the key is ignored, because every branch below
            // dereferences the panel.
            if (GameCanvas.instance.gameScene.craftPanel == null) {
                GameCanvas.instance.gameScene.subState = 1;
                return;
            }

            // menu is the same object that the helpers and moveCursor reach through
            // GameCanvas.instance.gameScene.craftPanel, so a write through either path is seen by
            // both.
            GameMenu menu = GameCanvas.instance.gameScene.craftPanel;

            switch (menu.menuState) {
                case 1:
                    // Back from the main menu first tears the panel down through closePanel, which
                    // also sets subState to 1. Only then does the scene's event sequence advance.
                    // advanceEventStep must run after the panel is gone, since closePanel nulls
                    // craftPanel.
                    if (key == KeyCodes.KEY_BACK) {
                        closePanel();
                        GameCanvas.instance.gameScene.advanceEventStep(0);
                        return;
                    } else if (key == 2 || key == 5) {
                        // The main menu is a fixed list of 6 entries that keys 2 and 5 walk with
                        // wrap-around, using visibleEntries as the window height. menuIndex and
                        // scrollOffset are byte fields, so they widen to short for the call and
                        // narrow back to byte on the next two lines. For example, menuIndex 5 with
                        // key 5 wraps to index 0 and offset 0.
                        moveCursor(6, menu.visibleEntries, (short) menu.menuIndex, (short) menu.scrollOffset, key);
                        menu.menuIndex = (byte) menu.nextIndex;
                        menu.scrollOffset = (byte) menu.nextTop;
                        return;
                    } else if (key == KeyCodes.KEY_OK || key == 8) {
                        // Entries 2, 4 and 5 open straight through openSelectedMenu. Every other
                        // entry first goes to state 3, a role picker that starts at role 0, and
                        // opens only after a second OK there. Changing which entries need a role
                        // means changing this set of indexes.
                        if (menu.menuIndex != 2 && menu.menuIndex != 4 && menu.menuIndex != 5) {
                            menu.menuState = 3;
                            menu.roleIndex = 0;
                        } else {
                            menu.openSelectedMenu();
                        }
                        return;
                    }
                    break;

                case 2:
                    // OK commits the allocation for every role in the team. The four pending
                    // series points go into stats 23 to 26, and the four bonuses go into stats 11
                    // to 14. refreshRoleStats then recomputes the role, and all eight holders are
                    // zeroed so that a second OK adds nothing. For example, pendingCombat 2 on a
                    // role with stats[23] = 3 leaves stats[23] = 5 and pendingCombat 0.
                    if (key == KeyCodes.KEY_OK || key == 8) {
                        // 应用属性加点
                        Role[] team = menu.playerList;
                        for (int i = 0; i < team.length; i++) {
                            team[i].stats[23] += team[i].pendingCombat;
                            team[i].stats[24] += team[i].pendingProtection;
                            team[i].stats[25] += team[i].pendingSurvival;
                            team[i].stats[26] += team[i].pendingElement;
                            team[i].stats[11] += team[i].agilityBonus;
                            team[i].stats[12] += team[i].luckBonus;
                            team[i].stats[13] += team[i].dodgeBonus;
                            team[i].stats[14] += team[i].criticalBonus;
                            // refreshRoleStats is called once per role, after that role's stats
                            // have been raised and before its pending fields are cleared.
                            GameData.refreshRoleStats(team[i]);
                            team[i].pendingCombat = 0;
                            team[i].pendingProtection = 0;
                            team[i].pendingSurvival = 0;
                            team[i].pendingElement = 0;
                            team[i].agilityBonus = 0;
                            team[i].luckBonus = 0;
                            team[i].dodgeBonus = 0;
                            team[i].criticalBonus = 0;
                        }
                    } else if (key == KeyCodes.KEY_BACK) {
                        // 撤销所有角色待定加点，退回点数
                        menu.returnToMainMenu();
                        {
                            // Back undoes the allocation. Each pending series value that is above
                            // zero goes back into ability.points and is cleared. The four bonus
                            // fields are cleared with no refund. For example, pendingCombat 3 and
                            // pendingElement 1 with points at 0 leave points at 4.
                            // returnToMainMenu runs before this loop, so the refund happens after
                            // the screen has already switched.
                            Role[] team = menu.playerList;
                            for (int j = 0; j < team.length; j++) {
                                if (team[j].pendingCombat > 0) {
                                    team[j].ability.points += team[j].pendingCombat;
                                    team[j].pendingCombat = 0;
                                }
                                if (team[j].pendingProtection > 0) {
                                    team[j].ability.points += team[j].pendingProtection;
                                    team[j].pendingProtection = 0;
                                }
                                if (team[j].pendingSurvival > 0) {
                                    team[j].ability.points += team[j].pendingSurvival;
                                    team[j].pendingSurvival = 0;
                                }
                                if (team[j].pendingElement > 0) {
                                    team[j].ability.points += team[j].pendingElement;
                                    team[j].pendingElement = 0;
                                }
                                team[j].agilityBonus = 0;
                                team[j].luckBonus = 0;
                                team[j].dodgeBonus = 0;
                                team[j].criticalBonus = 0;
                            }
                        }
                    } else if (key == 1) {
                        // Key 1 moves statCursor up over four rows, 0 to 3, and wraps from 0 to 3.
                        --menu.statCursor;
                        if (menu.statCursor < 0) {
                            menu.statCursor = 3;
                        }
                    } else if (key == 6) {
                        // Key 6 moves statCursor down and wraps from 3 back to 0, so the cursor
                        // always stays within 0 to 3.
                        ++menu.statCursor;
                        if (menu.statCursor > 3) {
                            menu.statCursor = 0;
                        }
                    } else if (key == 2) {
                        // Keys 2 and 5 pass the change to the panel's increaseItem and
                        // decreaseItem. This handler does not touch points or pending values
                        // directly for these keys.
                        menu.increaseItem();
                    } else if (key == 5) {
                        menu.decreaseItem();
                    }
                    // Every key in state 2 returns here, including keys that matched no branch.
                    return;

                case 3:
                    // Back from the role picker returns to the main menu state 1. roleIndex is not
                    // reset here; it is set to 0 again when the picker is next entered from state
                    // 1.
                    if (key == KeyCodes.KEY_BACK) {
                        menu.menuState = 1;
                        return;
                    } else if (key == 1) {
                        menu.increaseItem();
                        return;
                    } else if (key == 6) {
                        menu.decreaseItem();
                        return;
                    } else if (key == KeyCodes.KEY_OK || key == 8) {
                        menu.openSelectedMenu();
                        return;
                    }
                    break;

                case 4: {
                    int k = key;
                    // The skill screen has three panel modes: 1 is the skill list for the current
                    // tab, 8 is the detail page of one skill, and 9 is the yes/no confirm. Keys
                    // move between them as 1 to 8 on OK, 8 to 9 when the checks pass, and back to
                    // 1 on Back or after a purchase.
                    if (menu.panelMode == 1) {
                        // 技能列表
                        if (k == KeyCodes.KEY_OK || k == 8) {
                            // 进入技能详情
                            if (menu.trainingLevels != null
                                    && menu.trainingLevels[menu.tabIndex] != null) {
                                // 查找当前角色已学该技能的栏位
                                menu.skillIndex = TextUtil.findIndex(
                                        menu.playerList[menu.roleIndex].skillIds,
                                        menu.trainingLevels[menu.tabIndex][menu.itemIndex]);
                                // findIndex gives the slot in the role's skillIds that holds the
                                // selected skill id, or a negative value when the role has not
                                // learned it. The same skillIndex later indexes the role's
                                // equipment array for a learned skill, and decides in modes 8 and
                                // 9 whether the action learns or upgrades.
                                if (menu.skillIndex < 0) {
                                    // 未学 → 显示初学信息
                                    Vector v = new Vector();
                                    // trainingLevels holds 1-based skill ids per tab, so every
                                    // static Skill table is read at skillId - 1. For example, id 3
                                    // reads names[2], maxLevels[2] and seriesTable[2].
                                    byte skillId = menu.trainingLevels[menu.tabIndex][menu.itemIndex];
                                    // An unlearned skill's first line shows its name with level 0
                                    // over its maximum level, for example name(0/5) when the
                                    // maxLevels entry is 5.
                                    v.addElement(Skill.names[skillId - 1] + "(" + 0 + "/" + Skill.maxLevels[skillId - 1] + ")");
                                    v.addElement("未修炼");

                                    // 系列
                                    switch (Skill.seriesTable[skillId - 1]) {
                                        // seriesTable codes 1 to 4 name the four series. Any other
                                        // code adds no line at all, so the number of detail lines
                                        // can vary from skill to skill.
                                        case 1: v.addElement("战斗系"); break;
                                        case 2: v.addElement("防护系"); break;
                                        case 3: v.addElement("生存系"); break;
                                        case 4: v.addElement("元素系"); break;
                                    }
                                    // 攻击范围
                                    if (Skill.ranges[skillId - 1] == 1) {
                                        v.addElement("单体");
                                    } else if (Skill.ranges[skillId - 1] == 2) {
                                        v.addElement("全体");
                                    }
                                    // 下一级威力
                                    if (Skill.damageNotes != null && Skill.damageNotes[skillId - 1] != null) {
                                        v.addElement("下一级威力"
                                                + (Skill.damageNotes[skillId - 1][0]
                                                + Skill.damageNotes[skillId - 1][1]));
                                    }
                                    // 描述
                                    String[] notes = TextUtil.wrapText("描述:" + Skill.notes[skillId - 1] + "。",
                                            GameData.screenWidth - 30);
                                    for (int j = 0; j < notes.length; j++) {
                                        v.addElement(notes[j]);
                                    }
                                    // 修炼消耗
                                    v.addElement("修炼需:");
                                    // getItemPrice returns a pair for the skill: element 0 is the
                                    // series points required, compared later against the role's
                                    // series total, and element 1 is the money cost, compared
                                    // against GameData.money.
                                    short[] price = GameMenu.getItemPrice(skillId);
                                    switch (Skill.seriesTable[skillId - 1]) {
                                        case 1: v.addElement("战斗" + price[0] + "点"); break;
                                        case 2: v.addElement("防护" + price[0] + "点"); break;
                                        case 3: v.addElement("生存" + price[0] + "点"); break;
                                        case 4: v.addElement("元素" + price[0] + "点"); break;
                                    }
                                    v.addElement("金钱" + price[1]);
                                    // 当前属性
                                    v.addElement("当前:");
                                    switch (Skill.seriesTable[skillId - 1]) {
                                        // A role's current series total is its base stat plus its
                                        // allocated stat. Series 1 uses stats 19 and 23, 2 uses 20
                                        // and 24, 3 uses 21 and 25, and 4 uses 22 and 26. Stats 23
                                        // to 26 are the same slots that the state 2 commit raises.
                                        // For example, stats[19] = 4 and stats[23] = 2 show as six
                                        // combat points.
                                        case 1: v.addElement("战斗" + (menu.playerList[menu.roleIndex].stats[19] + menu.playerList[menu.roleIndex].stats[23]) + "点"); break;
                                        case 2: v.addElement("防护" + (menu.playerList[menu.roleIndex].stats[20] + menu.playerList[menu.roleIndex].stats[24]) + "点"); break;
                                        case 3: v.addElement("生存" + (menu.playerList[menu.roleIndex].stats[21] + menu.playerList[menu.roleIndex].stats[25]) + "点"); break;
                                        case 4: v.addElement("元素" + (menu.playerList[menu.roleIndex].stats[22] + menu.playerList[menu.roleIndex].stats[26]) + "点"); break;
                                    }
                                    v.addElement("金钱" + GameData.money);

                                    // The Vector is copied into a String array of the same size,
                                    // because detailLines is an array and the line count is only
                                    // known once all optional lines are in.
                                    String[] lines = new String[v.size()];
                                    v.copyInto(lines);
                                    menu.detailLines = lines;
                                } else {
                                    // 已学 → 显示升级信息
                                    Vector v = new Vector();
                                    // For a learned skill the page starts from the description
                                    // lines stored on that skill's own object in the role's
                                    // equipment array, at the slot findIndex returned, rather than
                                    // from the static Skill tables.
                                    for (int k2 = 0; k2 < menu.playerList[menu.roleIndex].equipment[menu.skillIndex].descLines.length; k2++) {
                                        v.addElement(menu.playerList[menu.roleIndex].equipment[menu.skillIndex].descLines[k2]);
                                    }
                                    v.addElement("当前:");
                                    // The series comes from the learned skill object here instead
                                    // of Skill.seriesTable. The totals below use the same stat
                                    // pairs as the unlearned branch.
                                    switch (menu.playerList[menu.roleIndex].equipment[menu.skillIndex].series) {
                                        case 1: v.addElement("战斗" + (menu.playerList[menu.roleIndex].stats[19] + menu.playerList[menu.roleIndex].stats[23]) + "点"); break;
                                        case 2: v.addElement("防护" + (menu.playerList[menu.roleIndex].stats[20] + menu.playerList[menu.roleIndex].stats[24]) + "点"); break;
                                        case 3: v.addElement("生存" + (menu.playerList[menu.roleIndex].stats[21] + menu.playerList[menu.roleIndex].stats[25]) + "点"); break;
                                        case 4: v.addElement("元素" + (menu.playerList[menu.roleIndex].stats[22] + menu.playerList[menu.roleIndex].stats[26]) + "点"); break;
                                    }
                                    v.addElement("金钱" + GameData.money);
                                    menu.detailLines = new String[v.size()];
                                    v.copyInto(menu.detailLines);
                                }
                                // The page count rounds up. For example, 12 lines with pageRows 5
                                // give (12 + 4) / 5 = 3 pages, and 10 lines give 14 / 5 = 2.
                                menu.pageCount = (menu.detailLines.length + menu.pageRows - 1) / menu.pageRows;
                                // The detail page opens only when the tab has a list. With no
                                // list, OK on the skill list falls through to the break after this
                                // case and nothing changes.
                                menu.panelMode = 8;
                                return;
                            }
                        } else if (k == KeyCodes.KEY_BACK) {
                            // 返回主菜单
                            menu.returnToMainMenu();
                            menu.tabIndex = 0;
                            menu.itemIndex = 0;
                            menu.itemTop = 0;
                            return;
                        } else if (k == 1 || k == 6) {
                            // 上下选择
                            if (menu.trainingLevels != null
                                    && menu.trainingLevels[menu.tabIndex] != null) {
                                // moveCursor steps through the current tab's skills with
                                // visibleRows rows in view. It writes its result into the panel's
                                // nextIndex and nextTop, which the next two lines copy into
                                // itemIndex and itemTop.
                                moveCursor(menu.trainingLevels[menu.tabIndex].length,
                                        menu.visibleRows,
                                        menu.itemIndex, menu.itemTop, k);
                            }
                            menu.itemIndex = menu.nextIndex;
                            menu.itemTop = menu.nextTop;
                            return;
                        } else if (k == 2) {
                            // 左一个 tab
                            menu.tabIndex--;
                            if (menu.tabIndex < 0) {
                                menu.tabIndex = (short) (menu.tabNames.length - 1);
                            }
                            menu.itemIndex = 0;
                            menu.itemTop = 0;
                            return;
                        } else if (k == 5) {
                            // 右一个 tab
                            menu.tabIndex++;
                            if (menu.tabIndex >= menu.tabNames.length) {
                                menu.tabIndex = 0;
                            }
                            menu.itemIndex = 0;
                            menu.itemTop = 0;
                            return;
                        }
                    } else if (menu.panelMode == 8) {
                        // 详情页
                        if (k == KeyCodes.KEY_OK || k == 8) {
                            // 确认修炼
                            if (menu.skillIndex < 0) {
                                byte skillId = menu.trainingLevels[menu.tabIndex][menu.itemIndex];
                                // A series code outside 1 to 4 matches none of the branches below.
                                // The mode then stays at 8 and only pageIndex is reset.
                                byte seriesType = Skill.seriesTable[skillId - 1];
                                if (seriesType == 1) {
                                    if (menu.playerList[menu.roleIndex].stats[19] + menu.playerList[menu.roleIndex].stats[23]
                                            >= GameMenu.getItemPrice(menu.trainingLevels[menu.tabIndex][menu.itemIndex])[0]) {
                                        if (GameData.money >= GameMenu.getItemPrice(menu.trainingLevels[menu.tabIndex][menu.itemIndex])[1]) {
                                            // The confirm text names the skill and its money cost,
                                            // and is wrapped to the screen width minus 20 for the
                                            // confirm box that mode 9 draws.
                                            menu.confirmText = TextUtil.wrapText("修炼“"
                                                    + Skill.names[menu.trainingLevels[menu.tabIndex][menu.itemIndex] - 1]
                                                    + "”将花费金钱"
                                                    + GameMenu.getItemPrice(menu.trainingLevels[menu.tabIndex][menu.itemIndex])[1]
                                                    + ",是否修炼?", GameData.screenWidth - 20);
                                            menu.panelMode = 9;
                                        } else {
                                            menu.panelMode = 1;
                                            GameCanvas.instance.gameScene.showMessage("金钱不够", (short) 30, GameData.screenHeight / 2);
                                        }
                                    } else {
                                        menu.panelMode = 1;
                                        GameCanvas.instance.gameScene.showMessage("该人物属性不够", (short) 30, GameData.screenHeight / 2);
                                    }
                                } else if (seriesType == 2) {
                                    // Series 2 runs the same two checks, using the base and
                                    // allocated pair of stats 20 and 24.
                                    if (menu.playerList[menu.roleIndex].stats[20] + menu.playerList[menu.roleIndex].stats[24]
                                            >= GameMenu.getItemPrice(menu.trainingLevels[menu.tabIndex][menu.itemIndex])[0]) {
                                        if (GameData.money >= GameMenu.getItemPrice(menu.trainingLevels[menu.tabIndex][menu.itemIndex])[1]) {
                                            menu.confirmText = TextUtil.wrapText("修炼“"
                                                    + Skill.names[menu.trainingLevels[menu.tabIndex][menu.itemIndex] - 1]
                                                    + "”将花费金钱"
                                                    + GameMenu.getItemPrice(menu.trainingLevels[menu.tabIndex][menu.itemIndex])[1]
                                                    + ",是否修炼?", GameData.screenWidth - 20);
                                            menu.panelMode = 9;
                                        } else {
                                            menu.panelMode = 1;
                                            GameCanvas.instance.gameScene.showMessage("金钱不够", (short) 30, GameData.screenHeight / 2);
                                        }
                                    } else {
                                        menu.panelMode = 1;
                                        GameCanvas.instance.gameScene.showMessage("该人物属性不够", (short) 30, GameData.screenHeight / 2);
                                    }
                                } else if (seriesType == 3) {
                                    // Series 3 runs the same two checks, using stats 21 and 25.
                                    if (menu.playerList[menu.roleIndex].stats[21] + menu.playerList[menu.roleIndex].stats[25]
                                            >= GameMenu.getItemPrice(menu.trainingLevels[menu.tabIndex][menu.itemIndex])[0]) {
                                        if (GameData.money >= GameMenu.getItemPrice(menu.trainingLevels[menu.tabIndex][menu.itemIndex])[1]) {
                                            menu.confirmText = TextUtil.wrapText("修炼“"
                                                    + Skill.names[menu.trainingLevels[menu.tabIndex][menu.itemIndex] - 1]
                                                    + "”将花费金钱"
                                                    + GameMenu.getItemPrice(menu.trainingLevels[menu.tabIndex][menu.itemIndex])[1]
                                                    + ",是否修炼?", GameData.screenWidth - 20);
                                            menu.panelMode = 9;
                                        } else {
                                            menu.panelMode = 1;
                                            GameCanvas.instance.gameScene.showMessage("金钱不够", (short) 30, GameData.screenHeight / 2);
                                        }
                                    } else {
                                        menu.panelMode = 1;
                                        GameCanvas.instance.gameScene.showMessage("该人物属性不够", (short) 30, GameData.screenHeight / 2);
                                    }
                                } else if (seriesType == 4) {
                                    // Series 4 runs the same two checks, using stats 22 and 26.
                                    if (menu.playerList[menu.roleIndex].stats[22] + menu.playerList[menu.roleIndex].stats[26]
                                            >= GameMenu.getItemPrice(menu.trainingLevels[menu.tabIndex][menu.itemIndex])[0]) {
                                        if (GameData.money >= GameMenu.getItemPrice(menu.trainingLevels[menu.tabIndex][menu.itemIndex])[1]) {
                                            menu.confirmText = TextUtil.wrapText("修炼“"
                                                    + Skill.names[menu.trainingLevels[menu.tabIndex][menu.itemIndex] - 1]
                                                    + "”将花费金钱"
                                                    + GameMenu.getItemPrice(menu.trainingLevels[menu.tabIndex][menu.itemIndex])[1]
                                                    + ",是否修炼?", GameData.screenWidth - 20);
                                            menu.panelMode = 9;
                                        } else {
                                            menu.panelMode = 1;
                                            GameCanvas.instance.gameScene.showMessage("金钱不够", (short) 30, GameData.screenHeight / 2);
                                        }
                                    } else {
                                        menu.panelMode = 1;
                                        GameCanvas.instance.gameScene.showMessage("该人物属性不够", (short) 30, GameData.screenHeight / 2);
                                    }
                                }
                            } else if (!menu.playerList[menu.roleIndex].equipment[menu.skillIndex].isMaxLevel()) {
                                // 已学且未满 → 升级
                                byte seriesType = menu.playerList[menu.roleIndex].equipment[menu.skillIndex].series;
                                // For an upgrade, series 1 compares the stats 19 and 23 total with
                                // trainCost[0], then money with trainCost[1]. The branches after
                                // it repeat this with the series 2, 3 and 4 stat pairs.
                                if (seriesType == 1) {
                                    if (menu.playerList[menu.roleIndex].stats[19] + menu.playerList[menu.roleIndex].stats[23]
                                            >= menu.playerList[menu.roleIndex].equipment[menu.skillIndex].trainCost[0]) {
                                        if (GameData.money >= menu.playerList[menu.roleIndex].equipment[menu.skillIndex].trainCost[1]) {
                                            menu.confirmText = TextUtil.wrapText("修炼“"
                                                    + Skill.names[menu.trainingLevels[menu.tabIndex][menu.itemIndex] - 1]
                                                    + "”将花费金钱"
                                                    + menu.playerList[menu.roleIndex].equipment[menu.skillIndex].trainCost[1]
                                                    + ",是否修炼?", GameData.screenWidth - 20);
                                            menu.panelMode = 9;
                                        } else {
                                            menu.panelMode = 1;
                                            GameCanvas.instance.gameScene.showMessage("金钱不够", (short) 30, GameData.screenHeight / 2);
                                        }
                                    } else {
                                        menu.panelMode = 1;
                                        GameCanvas.instance.gameScene.showMessage("该人物属性不够", (short) 30, GameData.screenHeight / 2);
                                    }
                                } else if (menu.playerList[menu.roleIndex].equipment[menu.skillIndex].series == 2) {
                                    if (menu.playerList[menu.roleIndex].stats[20] + menu.playerList[menu.roleIndex].stats[24]
                                            >= menu.playerList[menu.roleIndex].equipment[menu.skillIndex].trainCost[0]) {
                                        if (GameData.money >= menu.playerList[menu.roleIndex].equipment[menu.skillIndex].trainCost[1]) {
                                            menu.confirmText = TextUtil.wrapText("修炼“"
                                                    + Skill.names[menu.trainingLevels[menu.tabIndex][menu.itemIndex] - 1]
                                                    + "”将花费金钱"
                                                    + menu.playerList[menu.roleIndex].equipment[menu.skillIndex].trainCost[1]
                                                    + ",是否修炼?", GameData.screenWidth - 20);
                                            menu.panelMode = 9;
                                        } else {
                                            menu.panelMode = 1;
                                            GameCanvas.instance.gameScene.showMessage("金钱不够", (short) 30, GameData.screenHeight / 2);
                                        }
                                    } else {
                                        menu.panelMode = 1;
                                        GameCanvas.instance.gameScene.showMessage("该人物属性不够", (short) 30, GameData.screenHeight / 2);
                                    }
                                } else if (menu.playerList[menu.roleIndex].equipment[menu.skillIndex].series == 3) {
                                    if (menu.playerList[menu.roleIndex].stats[21] + menu.playerList[menu.roleIndex].stats[25]
                                            >= menu.playerList[menu.roleIndex].equipment[menu.skillIndex].trainCost[0]) {
                                        if (GameData.money >= menu.playerList[menu.roleIndex].equipment[menu.skillIndex].trainCost[1]) {
                                            menu.confirmText = TextUtil.wrapText("修炼“"
                                                    + Skill.names[menu.trainingLevels[menu.tabIndex][menu.itemIndex] - 1]
                                                    + "”将花费金钱"
                                                    + menu.playerList[menu.roleIndex].equipment[menu.skillIndex].trainCost[1]
                                                    + ",是否修炼?", GameData.screenWidth - 20);
                                            menu.panelMode = 9;
                                        } else {
                                            menu.panelMode = 1;
                                            GameCanvas.instance.gameScene.showMessage("金钱不够", (short) 30, GameData.screenHeight / 2);
                                        }
                                    } else {
                                        menu.panelMode = 1;
                                        GameCanvas.instance.gameScene.showMessage("该人物属性不够", (short) 30, GameData.screenHeight / 2);
                                    }
                                } else if (menu.playerList[menu.roleIndex].equipment[menu.skillIndex].series == 4) {
                                    if (menu.playerList[menu.roleIndex].stats[22] + menu.playerList[menu.roleIndex].stats[26]
                                            >= menu.playerList[menu.roleIndex].equipment[menu.skillIndex].trainCost[0]) {
                                        if (GameData.money >= menu.playerList[menu.roleIndex].equipment[menu.skillIndex].trainCost[1]) {
                                            menu.confirmText = TextUtil.wrapText("修炼“"
                                                    + Skill.names[menu.trainingLevels[menu.tabIndex][menu.itemIndex] - 1]
                                                    + "”将花费金钱"
                                                    + menu.playerList[menu.roleIndex].equipment[menu.skillIndex].trainCost[1]
                                                    + ",是否修炼?", GameData.screenWidth - 20);
                                            menu.panelMode = 9;
                                        } else {
                                            menu.panelMode = 1;
                                            GameCanvas.instance.gameScene.showMessage("金钱不够", (short) 30, GameData.screenHeight / 2);
                                        }
                                    } else {
                                        menu.panelMode = 1;
                                        GameCanvas.instance.gameScene.showMessage("该人物属性不够", (short) 30, GameData.screenHeight / 2);
                                    }
                                }
                            } else {
                                // 已达上限
                                menu.panelMode = 1;
                                // At the maximum level no confirm is offered. The list returns and
                                // a message is shown.
                                GameCanvas.instance.gameScene.showMessage("该技能已达上限", (short) 30, GameData.screenHeight / 2);
                            }
                            // After any OK outcome on the detail page, the page position goes back
                            // to the first page.
                            menu.pageIndex = 0;
                        } else if (k == KeyCodes.KEY_BACK) {
                            // 返回列表
                            menu.panelMode = 1;
                            menu.pageIndex = 0;
                        }
                        // 翻页
                        if (k == 1) {
                            if (menu.pageIndex > 0) {
                                menu.pageIndex--;
                            }
                            return;
                        } else if (k == 6) {
                            if (menu.pageIndex < menu.pageCount - 1) {
                                menu.pageIndex++;
                            }
                            return;
                        }
                    } else if (menu.panelMode == 9) {
                        // 确认弹窗
                        if (k == KeyCodes.KEY_OK || k == 8) {
                            // The purchase happens only on this confirm. For a new skill, money
                            // drops by the price's money element and addSkill gives the skill to
                            // the role. The series points checked in mode 8 are compared but not
                            // subtracted.
                            if (menu.skillIndex < 0) {
                                GameData.money -= GameMenu.getItemPrice(menu.trainingLevels[menu.tabIndex][menu.itemIndex])[1];
                                GameData.addSkill(menu.playerList[menu.roleIndex],
                                        menu.trainingLevels[menu.tabIndex][menu.itemIndex]);
                                GameCanvas.instance.gameScene.showMessage("修炼技能成功", (short) 30, GameData.screenHeight / 2);
                            } else {
                                // An upgrade charges the skill's current trainCost[1] before the
                                // level rises, so the price paid is the one shown in the confirm
                                // text.
                                GameData.money -= menu.playerList[menu.roleIndex].equipment[menu.skillIndex].trainCost[1];
                                menu.playerList[menu.roleIndex].equipment[menu.skillIndex].level++;
                                // With the bought "顶级技能加一级" (flagC), reaching level 5 steps the
                                // level once more and raises maxLevel with it. Such a skill goes
                                // from level 4 to level 6 in one confirm.
                                if (GameData.flagC && menu.playerList[menu.roleIndex].equipment[menu.skillIndex].level == 5) {
                                    menu.playerList[menu.roleIndex].equipment[menu.skillIndex].level++;
                                    menu.playerList[menu.roleIndex].equipment[menu.skillIndex].maxLevel++;
                                }
                                // updateTrainCost and buildDescription run after every level
                                // change, including the extra step from flagC, so anything they
                                // derive from the level sees its final value.
                                menu.playerList[menu.roleIndex].equipment[menu.skillIndex].updateTrainCost();
                                menu.playerList[menu.roleIndex].equipment[menu.skillIndex].buildDescription();
                                GameCanvas.instance.gameScene.showMessage("技能升级成功", (short) 30, GameData.screenHeight / 2);
                            }
                            // The role's stats are recomputed after a learn or an upgrade. The
                            // screen then returns to the list with the detail scroll reset.
                            GameData.refreshRoleStats(menu.playerList[menu.roleIndex]);
                            menu.panelMode = 1;
                            menu.detailIndex = 0;
                            menu.detailTop = 0;
                            return;
                        } else if (k == KeyCodes.KEY_BACK) {
                            // Declining the confirm also goes back to the list, not to the detail
                            // page.
                            menu.panelMode = 1;
                            menu.detailIndex = 0;
                            menu.detailTop = 0;
                            return;
                        }
                    }
                    break;
                }

                case 6:
                    handleBagKey(key);
                    break;

                case 7:
                    if (key == 8 || key == KeyCodes.KEY_OK) {
                        // 对所选角色使用物品
                        if (GameData.itemList != null) {
                            Vector v = new Vector();
                            // The chosen roles are gathered by the indexes in selectedTargets. A
                            // single-target item holds one index there, and a group item holds
                            // every role's index, as filled in by the bag screen.
                            for (int i = 0; menu.selectedTargets != null && i < menu.selectedTargets.length; i++) {
                                v.addElement(menu.playerList[menu.selectedTargets[i]]);
                            }
                            // targets stays null when selectedTargets is null or empty. It is then
                            // passed as null to both useItem and saveRoleStates.
                            Role[] targets = null;
                            if (v.size() > 0) {
                                targets = new Role[v.size()];
                                v.copyInto(targets);
                            }
                            // equipRows rows hold an item id in element 0 and, as the bag checks
                            // use it, a count in element 1. The id of the row under the bag cursor
                            // is the item used.
                            short itemId = menu.equipRows[menu.itemIndex][0];
                            GameData.useItem(targets, itemId);
                            GameData.saveRoleStates(targets);
                            // After use the screen returns to the bag. The cursor goes to the top
                            // and the rows are rebuilt from GameData.itemList, so counts and
                            // emptied rows match the new inventory.
                            menu.menuState = 6;
                            menu.itemIndex = 0;
                            menu.itemTop = 0;
                            menu.loadItemRows(GameData.itemList);
                        }
                    } else if (key == KeyCodes.KEY_BACK) {
                        // Back returns to the bag without using anything and resets roleIndex to
                        // 0.
                        menu.menuState = 6;
                        menu.roleIndex = 0;
                    } else if (key == 1) {
                        // Only a single-target choice, where selectedTargets has length 1, can be
                        // moved. Key 1 lowers the index, bounded at 0, and key 6 raises it up to
                        // the last role, without wrap. Group choices ignore both keys.
                        if (menu.selectedTargets != null && menu.selectedTargets.length == 1 && menu.selectedTargets[0] > 0) {
                            menu.selectedTargets[0]--;
                        }
                    } else if (key == 6) {
                        if (menu.selectedTargets != null && menu.selectedTargets.length == 1
                                && menu.selectedTargets[0] < menu.playerList.length - 1) {
                            menu.selectedTargets[0]++;
                        }
                    }
                    break;

                case 8:
                    // Gear management has two panel modes. Mode 3 picks one of the role's slots,
                    // and mode 4 picks what goes in that slot: row 0 means unequip and rows 1 and
                    // up are the bag pieces for that slot.
                    if (menu.panelMode == 3) {
                        // 装备栏位选择
                        if (key == KeyCodes.KEY_OK || key == 8) {
                            menu.panelMode = 4;
                            return;
                        } else if (key == KeyCodes.KEY_BACK) {
                            menu.returnToMainMenu();
                            return;
                        } else if (key == 1) {
                            // The slot cursor moves only when the role has an equipIds array and
                            // stays within its length, with no wrap. scrollFrame is reset on each
                            // attempt, so the scrolling name text restarts.
                            if (menu.playerList[menu.roleIndex].equipIds != null) {
                                if (menu.slotIndex > 0) {
                                    menu.slotIndex--;
                                }
                                TextUtil.scrollFrame = 0;
                            }
                            return;
                        } else if (key == 6) {
                            if (menu.playerList[menu.roleIndex].equipIds != null) {
                                if (menu.slotIndex < menu.playerList[menu.roleIndex].equipIds.length - 1) {
                                    menu.slotIndex++;
                                }
                                TextUtil.scrollFrame = 0;
                            }
                            return;
                        }
                    } else if (menu.panelMode == 4) {
                        // 卸下 / 装配
                        if (key == KeyCodes.KEY_OK || key == 8) {
                            // equipIds is created on first use with four slots. The slot index
                            // also selects the matching list in GameData.bagItemIds and
                            // GameData.bagItems, so the four slots line up with the four bag gear
                            // lists.
                            if (menu.playerList[menu.roleIndex].equipIds == null) {
                                menu.playerList[menu.roleIndex].equipIds = new short[4];
                            }
                            // slotValue 0 is the unequip row. It acts only when the slot holds an
                            // id above 0; an empty slot is left as it is.
                            if (menu.slotValue == 0) {
                                // 卸下
                                if (menu.playerList[menu.roleIndex].equipIds[menu.slotIndex] > 0) {
                                    // The equipped item goes into the bag before the slot is
                                    // cleared, because prepend reads the slot values. bagItemIds
                                    // and bagItems are parallel lists per slot and must change
                                    // together.
                                    GameData.bagItemIds[menu.slotIndex] = TextUtil.prepend(
                                            GameData.bagItemIds[menu.slotIndex],
                                            menu.playerList[menu.roleIndex].equipIds[menu.slotIndex]);
                                    GameData.bagItems[menu.slotIndex] = TextUtil.prepend(
                                            GameData.bagItems[menu.slotIndex],
                                            menu.playerList[menu.roleIndex].gears[menu.slotIndex]);
                                    menu.refreshSlots();
                                    menu.playerList[menu.roleIndex].equipIds[menu.slotIndex] = 0;
                                    menu.playerList[menu.roleIndex].gears[menu.slotIndex] = null;
                                }
                            } else {
                                // 装配
                                if (menu.slotValue > 0) {
                                    // The previously equipped id and piece are saved before the
                                    // slot is overwritten, so they can be put back into the bag
                                    // afterwards.
                                    short oldId = menu.playerList[menu.roleIndex].equipIds[menu.slotIndex];
                                    Equipment oldEquip = menu.playerList[menu.roleIndex].gears[menu.slotIndex];
                                    menu.playerList[menu.roleIndex].equipIds[menu.slotIndex] =
                                            menu.slotItemIds[menu.slotIndex][menu.slotValue - 1];
                                    menu.playerList[menu.roleIndex].gears[menu.slotIndex] = new Equipment();
                                    menu.playerList[menu.roleIndex].gears[menu.slotIndex] =
                                            GameData.bagItems[menu.slotIndex][menu.slotValue - 1];
                                    // The chosen piece is removed at the same index from both
                                    // parallel bag lists, which keeps ids and pieces aligned.
                                    GameData.bagItemIds[menu.slotIndex] = TextUtil.removeAt(
                                            GameData.bagItemIds[menu.slotIndex], menu.slotValue - 1);
                                    GameData.bagItems[menu.slotIndex] = TextUtil.removeAt(
                                            GameData.bagItems[menu.slotIndex], menu.slotValue - 1);
                                    // If the slot held a piece (old id above 0), it goes to the
                                    // front of both bag lists. When the slot was empty, only the
                                    // rows are rebuilt and the picker returns to row 0.
                                    if (oldId > 0) {
                                        GameData.bagItemIds[menu.slotIndex] = TextUtil.prepend(
                                                GameData.bagItemIds[menu.slotIndex], oldId);
                                        GameData.bagItems[menu.slotIndex] = TextUtil.prepend(
                                                GameData.bagItems[menu.slotIndex], oldEquip);
                                        menu.refreshSlots();
                                    } else {
                                        menu.refreshSlots();
                                        menu.slotValue = 0;
                                    }
                                }
                            }
                            // Whatever happened, the role's stats are recomputed and the role is
                            // saved. Then the picker resets and the screen returns to slot
                            // selection.
                            GameData.refreshRoleStats(menu.playerList[menu.roleIndex]);
                            GameData.saveRoleStates(new Role[]{menu.playerList[menu.roleIndex]});
                            menu.slotValue = 0;
                            menu.panelMode = 3;
                            return;
                        } else if (key == KeyCodes.KEY_BACK) {
                            // Back from the item picker returns to slot selection and leaves the
                            // slot unchanged.
                            menu.panelMode = 3;
                            menu.slotValue = 0;
                            return;
                        } else if (key == 1) {
                            // Key 1 moves the item row up to a minimum of 0, the unequip row. It
                            // does this only when the slot has a name list, and it restarts the
                            // text scroll.
                            if (menu.slotItemNames[menu.slotIndex] != null) {
                                if (menu.slotValue > 0) {
                                    menu.slotValue--;
                                }
                                TextUtil.scrollFrame = 0;
                            }
                            return;
                        } else if (key == 6) {
                            if (menu.slotItemNames[menu.slotIndex] != null) {
                                // slotValue ranges from 0 to slotItemNames[slotIndex].length, with
                                // row 0 being unequip.
                                if (menu.slotValue < menu.slotItemNames[menu.slotIndex].length) {
                                    menu.slotValue++;
                                }
                                TextUtil.scrollFrame = 0;
                            }
                            return;
                        }
                    }
                    break;

                case 9:
                    // 系统菜单
                    // While the credits or the version text is open only Back acts.
                    if ((menu.recoverMode == 1 || menu.recoverMode == 2) && key != KeyCodes.KEY_BACK) {
                        break;
                    }
                    if (key == KeyCodes.KEY_OK || key == 8) {
                        // recoverMode 4 is set only after a save was found by the 读取进度 option. OK
                        // in that mode loads that save and restarts play.
                        if (menu.recoverMode == 4) {
                            // 读取进度并重新开始
                            GameCanvas.instance.gameScene.subState = 0;
                            GameCanvas.instance.gameScene.craftPanel = null;
                            System.gc();
                            try {
                                Thread.sleep(300L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (GameCanvas.instance.gameScene != null) {
                                GameCanvas.instance.gameScene.stopMusic();
                            }
                            // After clearAll the last scene name is cleared, GameCanvas moves to
                            // state 4, and isOldSave marks the start as coming from a save before
                            // startLoadedGame runs. A new GameScene is made only when none exists.
                            GameData.clearAll();
                            GameCanvas.instance.gameScene.lastSceneName = null;
                            GameCanvas.state = 4;
                            if (GameCanvas.instance.gameScene == null) {
                                GameCanvas.instance.gameScene = new GameScene();
                            }
                            GameData.isOldSave = true;
                            GameCanvas.instance.gameScene.startLoadedGame();
                            return;
                        }
                        // Options are matched by their display text, so any change to a string in
                        // options must also be made in these comparisons, or that option stops
                        // doing anything.
                        if (menu.options[menu.optionIndex].equals("储存进度")) {
                            GameData.saveGame();
                            // After saveGame, saveMessageTimer is set to 8 and saved is set to
                            // true, which the panel uses for its saved notice.
                            menu.saveMessageTimer = 8;
                            menu.saved = true;
                        } else if (menu.options[menu.optionIndex].equals("音乐开关")) {
                            // The music switch flips the flag on GameMIDlet and immediately starts
                            // or stops the scene's music to match.
                            GameMIDlet.self.playMusic = !GameMIDlet.self.playMusic;
                            if (GameMIDlet.self.playMusic) {
                                GameCanvas.instance.gameScene.playSceneMusic();
                            } else {
                                GameCanvas.instance.gameScene.stopMusic();
                            }
                        } else if (menu.options[menu.optionIndex].equals("制作人员")) {
                            // Credits and version text only set recoverMode to 1 or 2. The check
                            // at the top of this case then blocks every key but Back until it is
                            // cleared.
                            menu.recoverMode = 1;
                        } else if (menu.options[menu.optionIndex].equals("版本说明")) {
                            menu.recoverMode = 2;
                        } else if (menu.options[menu.optionIndex].equals("离开游戏")) {
                            // Leaving the game runs the same teardown as loading, then shows the
                            // cover screen before clearing all game data.
                            GameCanvas.instance.gameScene.subState = 0;
                            GameCanvas.instance.gameScene.craftPanel = null;
                            System.gc();
                            try {
                                Thread.sleep(300L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (GameCanvas.instance.gameScene != null) {
                                GameCanvas.instance.gameScene.stopMusic();
                            }
                            GameMIDlet.self.showCover();
                            GameData.clearAll();
                        } else if (menu.options[menu.optionIndex].equals("读取进度")) {
                            // The result of readSaveInfo is stored in saveInfo. Null means
                            // there is no save, and only a message is shown.
                            if ((GameData.saveInfo = GameData.readSaveInfo()) != null) {
                                menu.recoverMode = 4;
                            } else {
                                GameCanvas.instance.gameScene.showMessage("无进度",
                                        (short) 30, GameData.screenHeight / 2);
                            }
                        }
                    } else if (key == KeyCodes.KEY_BACK) {
                        // Back from recoverMode 1, 2 or 4 only clears the mode and stays in the
                        // system menu. From any other mode it returns to the main menu.
                        if (menu.recoverMode != 1 && menu.recoverMode != 2 && menu.recoverMode != 4) {
                            menu.returnToMainMenu();
                        } else {
                            menu.recoverMode = 0;
                        }
                    } else if (key == 1) {
                        // The option cursor is bounded at both ends and does not wrap, unlike most
                        // lists here.
                        if (menu.optionIndex > 0) {
                            menu.optionIndex--;
                        }
                    } else if (key == 6) {
                        if (menu.optionIndex < menu.options.length - 1) {
                            menu.optionIndex++;
                        }
                    }
                    break;

                case 10: {
                    // 帮助文本
                    int k = key;

                    // Help has two modes. infoState 0 lists the titles, and 1 shows the wrapped
                    // text of one entry in pages.
                    if (menu.infoState == 0) {
                        // 标题列表
                        if (k == KeyCodes.KEY_OK || k == 8) {
                            // helpLines and helpTitles are read with the same itemIndex: the
                            // titles drive the cursor, and the text at the same index is wrapped
                            // to the screen width minus 30 when opened.
                            menu.textLines = TextUtil.wrapText(menu.helpLines[menu.itemIndex],
                                    GameData.screenWidth - 30);
                            // The page count rounds up, so 11 lines with pageRows 5 give 2 full
                            // pages plus 1, which is 3.
                            menu.pageCount = menu.textLines.length / menu.pageRows;
                            if (menu.textLines.length % menu.pageRows != 0) {
                                menu.pageCount++;
                            }
                            menu.infoState = 1;
                            return;
                        } else if (k == KeyCodes.KEY_BACK) {
                            // Leaving help resets the title cursor, so the next visit starts at
                            // the first title.
                            menu.returnToMainMenu();
                            menu.itemIndex = 0;
                            menu.itemTop = 0;
                            return;
                        } else if (k == 1 || k == 6) {
                            if (menu.helpTitles != null) {
                                moveCursor(menu.helpTitles.length,
                                        menu.visibleRows,
                                        menu.itemIndex, menu.itemTop, k);
                            }
                            menu.itemIndex = menu.nextIndex;
                            menu.itemTop = menu.nextTop;
                            return;
                        }
                    } else if (menu.infoState == 1) {
                        // 文本查看分页
                        if (k == 1) {
                            if (menu.pageIndex > 0) {
                                menu.pageIndex--;
                            }
                            return;
                        } else if (k == 6) {
                            if (menu.pageIndex < menu.pageCount - 1) {
                                menu.pageIndex++;
                            }
                            return;
                        } else if (k == KeyCodes.KEY_BACK) {
                            // Back to the title list clears pageCount and pageIndex, so the next
                            // opened entry starts on its first page with a freshly computed count.
                            menu.infoState = 0;
                            menu.pageCount = 0;
                            menu.pageIndex = 0;
                            return;
                        }
                    }
                    break;
                }

                case 11: {
                    // 商店购买 / 出售
                    int k = key;
                    // The shop has two modes. quantityMode 0 is the goods list with a quantity on
                    // the current row, and 1 is a yes/no confirm. shopMode tells buying (1 and 3)
                    // from selling (2).
                    if (menu.quantityMode == 0) {
                        // 商品列表
                        if (k == KeyCodes.KEY_OK || k == 8) {
                            // shopRows rows hold an item id in element 0 and a unit price in
                            // element 1. OK opens the confirm only when quantity times price is
                            // above 0. For example, 3 at price 20 gives 60 and opens it, while
                            // quantity 0 does nothing.
                            if (menu.shopRows != null
                                    && menu.quantity * menu.shopRows[menu.shopIndex][1] > 0) {
                                menu.quantityMode = 1;
                                return;
                            }
                            break;
                        } else if (k == KeyCodes.KEY_BACK) {
                            // Back from the goods list closes the panel and advances the scene's
                            // event sequence, in the same order as on the main menu.
                            closePanel();
                            GameCanvas.instance.gameScene.advanceEventStep(0);
                            return;
                        } else if (k == 1 || k == 6) {
                            if (menu.shopRows != null) {
                                moveCursor(menu.shopRows.length,
                                        menu.visibleRows,
                                        menu.shopIndex, menu.itemTop, k);
                            }
                            // Changing rows resets the quantity to 0, so a quantity never carries
                            // over to a different item, and restarts the name scroll.
                            menu.shopIndex = menu.nextIndex;
                            menu.itemTop = menu.nextTop;
                            menu.quantity = 0;
                            TextUtil.scrollFrame = 0;
                            return;
                        } else if (k == 2) {
                            // Key 2 lowers the quantity, with 0 as the floor.
                            if (menu.shopRows != null && menu.quantity > 0) {
                                menu.quantity--;
                            }
                            return;
                        } else if (k == 5) {
                            if (menu.shopRows == null) {
                                return;
                            }
                            // When buying, key 5 raises the quantity only while the total for one
                            // more still fits the money and the quantity is at most 8, so 9 is the
                            // limit. For example, with 100 money at price 30, the quantity goes 1,
                            // 2, 3 and stops, since 4 would cost 120.
                            if (menu.shopMode == 1) {
                                if ((menu.quantity + 1) * menu.shopRows[menu.shopIndex][1] <= GameData.money
                                        && menu.quantity <= 8) {
                                    menu.quantity++;
                                }
                            } else if (menu.shopMode == 3) {
                                if ((menu.quantity + 1) * menu.shopRows[menu.shopIndex][1] <= GameData.money
                                        && menu.quantity <= 8) {
                                    menu.quantity++;
                                }
                            } else if (menu.shopMode == 2
                                    && menu.quantity < menu.heldCounts[menu.shopIndex]
                                    && menu.quantity <= 8) {
                                menu.quantity++;
                            }
                            return;
                        }
                        break;
                    } else if (menu.quantityMode == 1 && menu.shopRows != null) {
                        // 确认交易
                        if (k == KeyCodes.KEY_OK || k == 8) {
                            // confirmChoice 1 means yes; key 2 sets it and key 5 clears it. OK
                            // with any other value only closes the confirm and leaves the goods
                            // list unchanged.
                            if (menu.confirmChoice == 1) {
                                if (menu.shopMode != 1 && menu.shopMode != 3) {
                                    if (menu.shopMode == 2) {
                                        GameMenu shop = GameCanvas.instance.gameScene.craftPanel;
                                        if (shop.shopMode == 2) {
                                            // Income is read from the row before removeItem and
                                            // loadShop run, since either can change or remove
                                            // the row.
                                            int income = shop.shopRows[shop.shopIndex][1] * shop.quantity;
                                            // The sale removes the items first, then adds the
                                            // income computed above. loadShop rebuilds the rows
                                            // from the new inventory, and the cursor and quantity
                                            // return to the top row at 0.
                                            GameData.removeItem(shop.shopRows[shop.shopIndex][0], shop.quantity);
                                            GameData.money += income;
                                            shop.quantity = 0;
                                            shop.loadShop();
                                        }
                                        menu.itemTop = 0;
                                        menu.shopIndex = 0;
                                        menu.quantity = 0;
                                    }
                                } else {
                                    // Buying in either buy mode is done entirely by buySelected.
                                    menu.buySelected();
                                }
                                // After an accepted trade the confirm closes and the choice
                                // returns to 0, so the next confirm starts on no.
                                menu.quantityMode = 0;
                                menu.confirmChoice = 0;
                                return;
                            }
                            menu.quantityMode = 0;
                            return;
                        } else if (k == KeyCodes.KEY_BACK) {
                            menu.quantityMode = 0;
                            return;
                        } else if (k == 2) {
                            menu.confirmChoice = 1;
                            return;
                        } else if (k == 5) {
                            menu.confirmChoice = 0;
                        }
                        break;
                    }
                    break;
                }

                case 12:
                    // 合成
                    handleCraftKey(key);
                    break;

                case 13: {
                    // 装备到角色 — 角色选择
                    int k = key;
                    if (k == KeyCodes.KEY_OK || k == 8) {
                        if (menu.playerList[menu.roleIndex].equipIds == null) {
                            menu.playerList[menu.roleIndex].equipIds = new short[4];
                        }
                        // Equipping from the bag's action menu uses tabIndex as the slot and bag
                        // list, 0 to 3, and itemIndex as the piece. An id of 0 or below counts as
                        // an empty slot: the piece moves into it and is removed from both bag
                        // lists.
                        if (menu.playerList[menu.roleIndex].equipIds[menu.tabIndex] <= 0) {
                            // 栏位为空，直接装备
                            menu.playerList[menu.roleIndex].equipIds[menu.tabIndex] =
                                    GameData.bagItemIds[menu.tabIndex][menu.itemIndex];
                            menu.playerList[menu.roleIndex].gears[menu.tabIndex] = new Equipment();
                            menu.playerList[menu.roleIndex].gears[menu.tabIndex] =
                                    GameData.bagItems[menu.tabIndex][menu.itemIndex];
                            GameData.bagItemIds[menu.tabIndex] = TextUtil.removeAt(
                                    GameData.bagItemIds[menu.tabIndex], menu.itemIndex);
                            GameData.bagItems[menu.tabIndex] = TextUtil.removeAt(
                                    GameData.bagItems[menu.tabIndex], menu.itemIndex);
                        } else {
                            // 与已装备的交换
                            short oldId = GameData.bagItemIds[menu.tabIndex][menu.itemIndex];
                            Equipment oldEquip = GameData.bagItems[menu.tabIndex][menu.itemIndex];
                            GameData.bagItemIds[menu.tabIndex][menu.itemIndex] =
                                    menu.playerList[menu.roleIndex].equipIds[menu.tabIndex];
                            GameData.bagItems[menu.tabIndex][menu.itemIndex] =
                                    menu.playerList[menu.roleIndex].gears[menu.tabIndex];
                            menu.playerList[menu.roleIndex].equipIds[menu.tabIndex] = oldId;
                            menu.playerList[menu.roleIndex].gears[menu.tabIndex] = oldEquip;
                        }
                        // Stats are recomputed and this role is saved. The screen then returns to
                        // the bag with its cursor at the top.
                        GameData.refreshRoleStats(menu.playerList[menu.roleIndex]);
                        GameData.saveRoleStates(new Role[]{menu.playerList[menu.roleIndex]});
                        menu.menuState = 6;
                        menu.itemIndex = 0;
                        menu.itemTop = 0;
                        return;
                    } else if (k == KeyCodes.KEY_BACK) {
                        menu.menuState = 6;
                        menu.roleIndex = 0;
                        return;
                    } else if (k == 1) {
                        // The role cursor moves within 0 to playerList.length - 1, without wrap.
                        if (menu.roleIndex > 0) {
                            menu.roleIndex--;
                        }
                        return;
                    } else if (k == 6) {
                        if (menu.roleIndex < menu.playerList.length - 1) {
                            menu.roleIndex++;
                        }
                        return;
                    }
                    break;
                }

                case 14:
                    // 物品兑换
                    handleExchangeKey(key);
                    return;

                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭菜单并恢复场景。
     */
    private static boolean closePanel() {
        // Tear-down order matters here. Hints are enabled, the panel's resources are released
        // while the panel is still reachable, and then the panel is dropped and memory collected.
        GameScene.hintEnabled = true;
        GameCanvas.instance.gameScene.craftPanel.resources = null;
        GameCanvas.instance.gameScene.craftPanel = null;
        System.gc();
        GameCanvas.instance.gameScene.startNpcWandering();
        // unloadBeforeBattle selects between starting a fade-in and playing the scene music
        // directly when returning to the map.
        if (GameMIDlet.self.unloadBeforeBattle) {
            GameCanvas.instance.gameScene.beginFadeIn();
        } else {
            GameCanvas.instance.gameScene.playSceneMusic();
        }
        // The pressed and released key masks are zeroed, so the scene starts with no key state
        // left over from the menu.
        GameCanvas.instance.gameScene.pressedKeys = 0;
        GameCanvas.instance.gameScene.releasedKeys = 0;
        // The touch buttons are set to mode 0 and then to mode 1, in that order.
        TouchButtons.setButtonMode(0);
        TouchButtons.setButtonMode(1);
        System.gc();
        try {
            Thread.sleep(30L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The scene returns to substate 1 only after the short pause. The returned true is not
        // used by any caller in this file.
        GameCanvas.instance.gameScene.subState = 1;
        return true;
    }

    /** 列表滚动导航辅助 — 计算新的选中索引与顶部显示偏移，写入菜单的 nextIndex / nextTop。 */
    private static void moveCursor(int listLen, int visibleCount, short currentIndex,
                                   short currentTop, int key) {
        // The cursor math works on copies, so the caller's fields stay unchanged until it copies
        // nextIndex and nextTop back. Keys other than 1, 2, 5 and 6 return the inputs as they are.
        short newIndex = currentIndex;
        short newTop = currentTop;
        if (key == 6 || key == 5) {
            // 下或右：到底则折回开头
            if (newIndex < listLen - 1) {
                newIndex++;
            } else {
                newIndex = 0;
                newTop = 0;
            }
            // The window top follows a forward step so the index stays in view. For example, with
            // 4 rows visible, index 3 at top 0 moves to index 4, and since 4 - 0 >= 4 the top
            // becomes 4 - 4 + 1 = 1.
            if (newIndex - newTop >= visibleCount) {
                newTop = (short) (newIndex - visibleCount + 1);
            }
        } else if (key == 1 || key == 2) {
            // 上或左：到顶则换到末尾
            if (newIndex > 0) {
                newIndex--;
            } else {
                // A backward step from index 0 wraps to the last entry and shows the final window.
                // For example, 10 entries with 4 visible give index 9 and top 6. With 3 entries
                // the top would be -2, so it is clamped to 0.
                newIndex = (short) (listLen - 1);
                newTop = (short) (newIndex - visibleCount + 1);
                if (newTop < 0) {
                    newTop = 0;
                }
            }
            // Moving above the window pulls the top up to the new index. For example, index 6 at
            // top 6 stepping back to 5 sets the top to 5.
            if (newIndex < newTop) {
                newTop = newIndex;
            }
        }
        GameCanvas.instance.gameScene.craftPanel.nextIndex = newIndex;
        GameCanvas.instance.gameScene.craftPanel.nextTop = newTop;
    }

    /**
     * 合成
     */
    private static void handleCraftKey(int key) {
        // Crafting has two modes. Mode 10 is the recipe list, and mode 11 is a paged detail page
        // of the selected recipe, where OK tries to craft it.
        if (GameCanvas.instance.gameScene.craftPanel.panelMode == 10) {
            // 配方列表
            if (key == 8 || key == KeyCodes.KEY_OK) {
                GameMenu craftMenu = GameCanvas.instance.gameScene.craftPanel;
                // recipeIds holds 1-based recipe ids, and recipes[id - 1] is {material A, material
                // B, product}.
                int id = GameCanvas.instance.gameScene.craftPanel.recipeIds[GameCanvas.instance.gameScene.craftPanel.itemIndex];
                Vector v = new Vector();
                // craftType 1 makes equipment, so the detail is built from the Equipment tables at
                // product id - 1. craftType 2 makes a plain item described from GameData.
                if (craftMenu.craftType == 1) { // 类别：装备
                    v.addElement(Equipment.names[craftMenu.recipes[id - 1][2] - 1]);
                    // mainBonuses rows are {type, base}. Type 1 is attack and 2 is defence, and
                    // the shown range runs from the base to twice the base, using a shift by one.
                    // For example, base 7 shows 7-14.
                    if (Equipment.mainBonuses[craftMenu.recipes[id - 1][2] - 1][0] == 1) {
                        v.addElement("攻击+(" + Equipment.mainBonuses[craftMenu.recipes[id - 1][2] - 1][1] + "-" + (Equipment.mainBonuses[craftMenu.recipes[id - 1][2] - 1][1] << 1) + ")");
                    } else if (Equipment.mainBonuses[craftMenu.recipes[id - 1][2] - 1][0] == 2) {
                        v.addElement("防御+(" + Equipment.mainBonuses[craftMenu.recipes[id - 1][2] - 1][1] + "-" + (Equipment.mainBonuses[craftMenu.recipes[id - 1][2] - 1][1] << 1) + ")");
                    }
                    StringBuffer sb = new StringBuffer();
                    // The sub bonus type picks its label from codes 2, 3, 5, 6, 7, 8 and 9. Any
                    // other code adds no label, but the range text is still appended.
                    switch (Equipment.subBonuses[craftMenu.recipes[id - 1][2] - 1][0]) {
                        case 2:
                            sb.append("魔法+(");
                            break;
                        case 3:
                            sb.append("生命+(");
                            break;
                        case 5:
                            sb.append("躲避+(");
                            break;
                        case 6:
                            sb.append("战斗+(");
                            break;
                        case 7:
                            sb.append("防护+(");
                            break;
                        case 8:
                            sb.append("生存+(");
                            break;
                        case 9:
                            sb.append("元素+(");
                            break;
                    }
                    sb.append(Equipment.subBonuses[craftMenu.recipes[id - 1][2] - 1][1] + "-" + (Equipment.subBonuses[craftMenu.recipes[id - 1][2] - 1][1] << 1) + ")");
                    v.addElement(sb.toString());
                    int t = 0;
                    sb = new StringBuffer();
                    sb.append("(附加1)");
                    // An extra bonus type above 0 is labelled as series 1 to 4; otherwise the
                    // label is 未知. The range always starts at 0 and goes to twice the value, so a
                    // value of 3 shows 0-6.
                    if (Equipment.extraBonuses[craftMenu.recipes[id - 1][2] - 1][0] > 0) {
                        t = Equipment.extraBonuses[craftMenu.recipes[id - 1][2] - 1][0];
                        switch (t) {
                            case 1:
                                sb.append("战斗+(");
                                break;
                            case 2:
                                sb.append("防护+(");
                                break;
                            case 3:
                                sb.append("生存+(");
                                break;
                            case 4:
                                sb.append("元素+(");
                                break;
                        }
                    } else {
                        sb.append("未知+(");
                    }
                    sb.append("0-" + (Equipment.extraBonuses[craftMenu.recipes[id - 1][2] - 1][1] << 1) + ")");
                    v.addElement(sb.toString());
                    sb = new StringBuffer();
                    sb.append("(附加2)");
                    // The second extra bonus is formatted the same way from extraBonuses2.
                    if (Equipment.extraBonuses2[craftMenu.recipes[id - 1][2] - 1][0] > 0) {
                        t = Equipment.extraBonuses2[craftMenu.recipes[id - 1][2] - 1][0];
                        switch (t) {
                            case 1:
                                sb.append("战斗+(");
                                break;
                            case 2:
                                sb.append("防护+(");
                                break;
                            case 3:
                                sb.append("生存+(");
                                break;
                            case 4:
                                sb.append("元素+(");
                                break;
                        }
                    } else {
                        sb.append("未知+(");
                    }
                    sb.append("0-" + (Equipment.extraBonuses2[craftMenu.recipes[id - 1][2] - 1][1] << 1) + ")");
                    v.addElement(sb.toString());
                    v.addElement("镶嵌孔:0-4");
                } else if (craftMenu.craftType == 2) { // 类别：道具
                    // For an item product the name and its note are shown, with the note wrapped
                    // to the screen width minus 14, a different width from the skill and help
                    // pages.
                    v.addElement(GameData.itemNames[craftMenu.recipes[id - 1][2] - 1]);
                    String[] str = TextUtil.wrapText(GameData.itemNotes[craftMenu.recipes[id - 1][2] - 1], GameData.screenWidth - 14);
                    for (int i = 0; i < str.length; i++) {
                        v.addElement(str[i]);
                    }
                }
                // Both materials are listed by name from GameData.itemNames at their id - 1,
                // followed by a header for the counts held.
                v.addElement("合成需要:");
                v.addElement(GameData.itemNames[craftMenu.recipes[id - 1][0] - 1]);
                v.addElement(GameData.itemNames[craftMenu.recipes[id - 1][1] - 1]);
                v.addElement("包裹中:");
                short c = 0;
                boolean is1 = false;
                boolean is2 = false;
                short c2 = 0;
                // itemList rows are {item id, count}. The scan looks for each material's id, and
                // if an id appears in more than one row, the last row's count is the one shown.
                for (int i = 0; i < GameData.itemList.length; i++) {
                    if (craftMenu.recipes[id - 1][0] == GameData.itemList[i][0]) {
                        is1 = true;
                        c = GameData.itemList[i][1];
                    }
                    if (craftMenu.recipes[id - 1][1] == GameData.itemList[i][0]) {
                        is2 = true;
                        c2 = GameData.itemList[i][1];
                    }
                }
                // A held material shows its count appended right after the name, and a missing one
                // shows (无).
                if (is1) {
                    v.addElement(GameData.itemNames[craftMenu.recipes[id - 1][0] - 1] + c);
                } else {
                    v.addElement(GameData.itemNames[craftMenu.recipes[id - 1][0] - 1] + "(无)");
                }
                if (is2) {
                    v.addElement(GameData.itemNames[craftMenu.recipes[id - 1][1] - 1] + c2);
                } else {
                    v.addElement(GameData.itemNames[craftMenu.recipes[id - 1][1] - 1] + "(无)");
                }
                String[] notes = new String[v.size()];
                v.copyInto(notes);
                craftMenu.craftDetailLines = notes;
                // This page count uses visibleRows instead of pageRows and rounds up. For example,
                // 13 lines with 6 rows give 2 full pages plus 1, which is 3.
                GameCanvas.instance.gameScene.craftPanel.pageCount = GameCanvas.instance.gameScene.craftPanel.craftDetailLines.length / GameCanvas.instance.gameScene.craftPanel.visibleRows;
                if (GameCanvas.instance.gameScene.craftPanel.craftDetailLines.length % GameCanvas.instance.gameScene.craftPanel.visibleRows != 0) {
                    GameCanvas.instance.gameScene.craftPanel.pageCount++;
                }
                GameCanvas.instance.gameScene.craftPanel.panelMode = 11;
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                // Back from the recipe list closes the whole panel and advances the scene's event
                // sequence.
                closePanel();
                GameCanvas.instance.gameScene.advanceEventStep(0);
                return;
            }
            // 上下
            if (key == 1 || key == 6) {
                // Recipe navigation steps over recipeIds when they exist. The panel fields are
                // then refreshed from nextIndex and nextTop as in the other lists.
                if (GameCanvas.instance.gameScene.craftPanel.recipeIds != null) {
                    moveCursor(GameCanvas.instance.gameScene.craftPanel.recipeIds.length, GameCanvas.instance.gameScene.craftPanel.visibleRows, GameCanvas.instance.gameScene.craftPanel.itemIndex, GameCanvas.instance.gameScene.craftPanel.itemTop, key);
                }
                GameCanvas.instance.gameScene.craftPanel.itemIndex = GameCanvas.instance.gameScene.craftPanel.nextIndex;
                GameCanvas.instance.gameScene.craftPanel.itemTop = GameCanvas.instance.gameScene.craftPanel.nextTop;
                return;
            }
        } else if (GameCanvas.instance.gameScene.craftPanel.panelMode == 11) {
            // 合成详情
            if (key == 8 || key == KeyCodes.KEY_OK) {
                // Crafting checks only that each material's id appears in itemList. The count is
                // not compared, and a recipe whose two materials share one id passes with a single
                // row.
                boolean hasA = false;
                boolean hasB = false;
                for (int i = 0; GameCanvas.instance.gameScene.craftPanel.recipes != null && i < GameData.itemList.length; i++) {
                    if (GameCanvas.instance.gameScene.craftPanel.recipes[GameCanvas.instance.gameScene.craftPanel.recipeIds[GameCanvas.instance.gameScene.craftPanel.itemIndex] - 1][0] == GameData.itemList[i][0]) {
                        hasA = true;
                    }
                    if (GameCanvas.instance.gameScene.craftPanel.recipes[GameCanvas.instance.gameScene.craftPanel.recipeIds[GameCanvas.instance.gameScene.craftPanel.itemIndex] - 1][1] == GameData.itemList[i][0]) {
                        hasB = true;
                    }
                }
                // On success one of each material is removed. Equipment products go to the bag
                // through addBagItem with 0, and item products are added as one unit through
                // addItem. The recipe's craftType picks between the two.
                if (hasA && hasB) {
                    GameData.removeItem(GameCanvas.instance.gameScene.craftPanel.recipes[GameCanvas.instance.gameScene.craftPanel.recipeIds[GameCanvas.instance.gameScene.craftPanel.itemIndex] - 1][0], 1);
                    GameData.removeItem(GameCanvas.instance.gameScene.craftPanel.recipes[GameCanvas.instance.gameScene.craftPanel.recipeIds[GameCanvas.instance.gameScene.craftPanel.itemIndex] - 1][1], 1);
                    if (GameCanvas.instance.gameScene.craftPanel.craftType == 1) {
                        GameData.addBagItem(GameCanvas.instance.gameScene.craftPanel.recipes[GameCanvas.instance.gameScene.craftPanel.recipeIds[GameCanvas.instance.gameScene.craftPanel.itemIndex] - 1][2], 0);
                        GameCanvas.instance.gameScene.showMessage("合成装备成功", (short) 30, GameData.screenHeight / 2);
                    } else if (GameCanvas.instance.gameScene.craftPanel.craftType == 2) {
                        GameData.addItem(GameCanvas.instance.gameScene.craftPanel.recipes[GameCanvas.instance.gameScene.craftPanel.recipeIds[GameCanvas.instance.gameScene.craftPanel.itemIndex] - 1][2], 1);
                        GameCanvas.instance.gameScene.showMessage("合成道具成功", (short) 30, GameData.screenHeight / 2);
                    }
                } else {
                    GameCanvas.instance.gameScene.showMessage("合成材料不足", (short) 30, GameData.screenHeight / 2);
                }
                // With or without success, the page returns to the recipe list and its first page.
                GameCanvas.instance.gameScene.craftPanel.panelMode = 10;
                GameCanvas.instance.gameScene.craftPanel.pageIndex = 0;
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                GameCanvas.instance.gameScene.craftPanel.panelMode = 10;
                GameCanvas.instance.gameScene.craftPanel.pageIndex = 0;
                return;
            }
            if (key == 1) {
                // Detail pages move within 0 to pageCount - 1, without wrap.
                if (GameCanvas.instance.gameScene.craftPanel.pageIndex > 0) {
                    GameCanvas.instance.gameScene.craftPanel.pageIndex--;
                }
            } else if (key == 6) {
                if (GameCanvas.instance.gameScene.craftPanel.pageIndex < GameCanvas.instance.gameScene.craftPanel.pageCount - 1) {
                    GameCanvas.instance.gameScene.craftPanel.pageIndex++;
                }
            }
        }
    }

    /**
     * 物品与装备界面
     */
    private static void handleBagKey(int key) {
        // The bag screen uses five panel modes: 2 is tabs and lists, 5 is the action menu for a
        // gear piece, 6 picks a stone to socket, 7 scrolls a piece's details, and 15 confirms a
        // quality upgrade.
        if (GameCanvas.instance.gameScene.craftPanel.panelMode == 6) {
            // 选择灵石
            if (key == 8 || key == KeyCodes.KEY_OK) {
                // Row 0 of the stone list does nothing on OK, which returns at the end of this
                // branch. Rows 1 and up map to stoneRows at row - 1.
                if (GameCanvas.instance.gameScene.craftPanel.stoneIndex != 0) { // 执行镶嵌
                    // filledSockets must stay below socketCount. The new socket is written at
                    // sockets[filledSockets], and then filledSockets advances.
                    if (GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets < GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].socketCount) {
                        // stoneRows rows are {item id, count}, and the id is 1-based into
                        // GameData.itemNames. A stone is applied only when its count is above 0.
                        // loadItemData runs before the names are compared.
                        short idx = GameCanvas.instance.gameScene.craftPanel.stoneRows[GameCanvas.instance.gameScene.craftPanel.stoneIndex - 1][0];
                        if (GameCanvas.instance.gameScene.craftPanel.stoneRows[GameCanvas.instance.gameScene.craftPanel.stoneIndex - 1][1] > 0) {
                            GameData.loadItemData();
                            // 按灵石名称决定镶嵌的属性与数值
                            if (GameData.itemNames[idx - 1].equals("火灵石(小)")) {
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][0] = 6;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][1] = 2;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets++;
                            } else if (GameData.itemNames[idx - 1].equals("火灵石(中)")) {
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][0] = 6;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][1] = 5;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets++;
                            } else if (GameData.itemNames[idx - 1].equals("火灵石(大)")) {
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][0] = 6;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][1] = 10;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets++;
                            } else if (GameData.itemNames[idx - 1].equals("水灵石(小)")) {
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][0] = 9;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][1] = 2;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets++;
                            } else if (GameData.itemNames[idx - 1].equals("水灵石(中)")) {
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][0] = 9;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][1] = 5;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets++;
                            } else if (GameData.itemNames[idx - 1].equals("水灵石(大)")) {
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][0] = 9;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][1] = 10;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets++;
                            } else if (GameData.itemNames[idx - 1].equals("风灵石(小)")) {
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][0] = 7;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][1] = 2;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets++;
                            } else if (GameData.itemNames[idx - 1].equals("风灵石(中)")) {
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][0] = 7;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][1] = 5;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets++;
                            } else if (GameData.itemNames[idx - 1].equals("风灵石(大)")) {
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][0] = 7;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][1] = 10;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets++;
                            } else if (GameData.itemNames[idx - 1].equals("地灵石(小)")) {
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][0] = 8;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][1] = 2;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets++;
                            } else if (GameData.itemNames[idx - 1].equals("地灵石(中)")) {
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][0] = 8;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][1] = 5;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets++;
                            } else if (GameData.itemNames[idx - 1].equals("地灵石(大)")) {
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][0] = 8;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].sockets[GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets][1] = 10;
                                GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets++;
                            }
                            // After a socket is filled, the piece's info lines and note are
                            // rebuilt, so the detail page and the sale list show the new bonus.
                            GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].infoLines = GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].buildInfoLines();
                            GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].refineNote = GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].buildNote();
                            // Stones whose itemRunOut entry is 1 are consumed, one per socket, and
                            // the bag rows are reloaded to show the new count.
                            if (GameData.itemRunOut[idx - 1] == 1) {
                                GameData.removeItem(idx, 1);
                                GameCanvas.instance.gameScene.craftPanel.loadItemRows(GameData.itemList);
                            }
                        }
                        GameCanvas.instance.gameScene.showMessage("镶嵌成功", (short) 30, GameData.screenHeight / 2);
                    } else {
                        GameCanvas.instance.gameScene.showMessage("该装备镶嵌次数已满", (short) 30, GameData.screenHeight / 2);
                    }
                    // After a socket attempt the screen returns to the bag list with the action
                    // cursor reset.
                    GameCanvas.instance.gameScene.craftPanel.panelMode = 2;
                    GameCanvas.instance.gameScene.craftPanel.actionIndex = 0;
                    return;
                }
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                GameCanvas.instance.gameScene.craftPanel.panelMode = 2;
                GameCanvas.instance.gameScene.craftPanel.actionIndex = 0;
                GameCanvas.instance.gameScene.craftPanel.stoneIndex = 0;
                return;
            } else if (key == 1) { // 上
                // stoneIndex runs from 0 up to stoneRows.length inclusive, because of the extra
                // row 0, and wraps at both ends.
                GameCanvas.instance.gameScene.craftPanel.stoneIndex--;
                if (GameCanvas.instance.gameScene.craftPanel.stoneIndex < 0) {
                    GameCanvas.instance.gameScene.craftPanel.stoneIndex = GameCanvas.instance.gameScene.craftPanel.stoneRows.length;
                }
            } else if (key == 6) { // 下
                GameCanvas.instance.gameScene.craftPanel.stoneIndex++;
                if (GameCanvas.instance.gameScene.craftPanel.stoneIndex > GameCanvas.instance.gameScene.craftPanel.stoneRows.length) {
                    GameCanvas.instance.gameScene.craftPanel.stoneIndex = 0;
                }
            }
        } else if (GameCanvas.instance.gameScene.craftPanel.panelMode == 5) {
            // 装备操作菜单（查看/装备/镶嵌/出售/品质升级）
            if (key == 8 || key == KeyCodes.KEY_OK) {
                // The action menu has five entries, 0 to 4: details, equip to a role, socket, sell
                // and quality upgrade. Keys 1 and 6 wrap over this range.
                if (GameCanvas.instance.gameScene.craftPanel.actionIndex == 0) { // 查看详情
                    GameCanvas.instance.gameScene.craftPanel.panelMode = 7;
                } else if (GameCanvas.instance.gameScene.craftPanel.actionIndex == 1) { // 装备到角色
                    // Equipping hands over to menu state 13, the role picker, with the bag's tab
                    // and item cursor kept so that state knows which piece to move.
                    GameCanvas.instance.gameScene.craftPanel.menuState = 13;
                    GameCanvas.instance.gameScene.craftPanel.panelMode = 2;
                    GameCanvas.instance.gameScene.craftPanel.actionIndex = 0;
                } else if (GameCanvas.instance.gameScene.craftPanel.actionIndex == 2) { // 镶嵌
                    // Tab 3 is the 纹章 list and cannot take sockets. Other pieces open the stone
                    // picker only while they have free sockets and the bag has stones.
                    if (GameCanvas.instance.gameScene.craftPanel.tabIndex != 3) {
                        if (GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].filledSockets < GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].socketCount) {
                            if (GameCanvas.instance.gameScene.craftPanel.stoneRows != null) {
                                GameCanvas.instance.gameScene.craftPanel.panelMode = 6;
                            } else {
                                GameCanvas.instance.gameScene.showMessage("无镶嵌灵石", (short) 30, GameData.screenHeight / 2);
                            }
                        } else {
                            GameCanvas.instance.gameScene.showMessage("该装备镶嵌次数已满", (short) 30, GameData.screenHeight / 2);
                        }
                    } else {
                        GameCanvas.instance.gameScene.showMessage("纹章不可镶嵌", (short) 30, GameData.screenHeight / 2);
                    }
                } else if (GameCanvas.instance.gameScene.craftPanel.actionIndex == 3) { // 出售
                    // Selling adds the piece's salePrice to money and removes the piece from both
                    // bag lists. The serial passed to removeBySerial is read before that list is
                    // replaced. The cursor then returns to the top.
                    GameData.money += GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].salePrice;
                    GameData.bagItemIds[GameCanvas.instance.gameScene.craftPanel.tabIndex] = TextUtil.removeAt(GameData.bagItemIds[GameCanvas.instance.gameScene.craftPanel.tabIndex], GameCanvas.instance.gameScene.craftPanel.itemIndex);
                    GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex] = TextUtil.removeBySerial(GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex], GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].serial);
                    GameCanvas.instance.gameScene.craftPanel.itemIndex = 0;
                    GameCanvas.instance.gameScene.craftPanel.itemTop = 0;
                    GameCanvas.instance.gameScene.craftPanel.panelMode = 2;
                } else { // 品质升级
                    // Quality 4 is the highest and cannot be raised. For lower qualities the
                    // number of 品质提升石 held is found by name, and the upgrade costs 1, 2 or 5
                    // stones for quality 1, 2 or 3. promptCanUpgrade is set only when enough are
                    // held.
                    if (GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].quality != 4) {
                        GameCanvas.instance.gameScene.craftPanel.promptCanUpgrade = false;
                        short c = 0;
                        for (int i = 0; i < GameData.itemList.length; i++) {
                            if (GameData.itemNames[GameData.itemList[i][0] - 1].equals("品质提升石")) {
                                c = GameData.itemList[i][1];
                                break;
                            }
                        }
                        StringBuffer sb = new StringBuffer();
                        if (GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].quality == 1) {
                            sb.append("该“普通”装备可升级为“稀有”装备，需“品质提升石”1个");
                            if (c >= 1) {
                                GameCanvas.instance.gameScene.craftPanel.promptCanUpgrade = true;
                            }
                        } else if (GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].quality == 2) {
                            sb.append("该“稀有”装备可升级为“罕见”装备，需“品质提升石”2个");
                            if (c >= 2) {
                                GameCanvas.instance.gameScene.craftPanel.promptCanUpgrade = true;
                            }
                        } else if (GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].quality == 3) {
                            sb.append("该“罕见”装备可升级为“传说”装备，需“品质提升石”5个");
                            if (c >= 5) {
                                GameCanvas.instance.gameScene.craftPanel.promptCanUpgrade = true;
                            }
                        }
                        sb.append(",当前有“品质提升石”" + c + "个");
                        // The prompt is wrapped to the screen width minus 20 and shown in mode 15,
                        // whether or not the upgrade is affordable.
                        GameCanvas.instance.gameScene.craftPanel.promptText = TextUtil.wrapText(sb.toString(), GameData.screenWidth - 20);
                        GameCanvas.instance.gameScene.craftPanel.panelMode = 15;
                    } else {
                        GameCanvas.instance.gameScene.showMessage("该装备已达最高品质", (short) 30, GameData.screenHeight / 2);
                        GameCanvas.instance.gameScene.craftPanel.panelMode = 2;
                    }
                }
                GameCanvas.instance.gameScene.craftPanel.actionIndex = 0;
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                GameCanvas.instance.gameScene.craftPanel.panelMode = 2;
                GameCanvas.instance.gameScene.craftPanel.actionIndex = 0;
                return;
            } else if (key == 1) {
                GameCanvas.instance.gameScene.craftPanel.actionIndex--;
                if (GameCanvas.instance.gameScene.craftPanel.actionIndex < 0) {
                    GameCanvas.instance.gameScene.craftPanel.actionIndex = 4;
                }
            } else if (key == 6) {
                GameCanvas.instance.gameScene.craftPanel.actionIndex++;
                if (GameCanvas.instance.gameScene.craftPanel.actionIndex > 4) {
                    GameCanvas.instance.gameScene.craftPanel.actionIndex = 0;
                }
            }
        } else if (GameCanvas.instance.gameScene.craftPanel.panelMode == 2) {
            // 物品菜单导航
            if (key == 8 || key == KeyCodes.KEY_OK) {
                // Tabs 0 to 3 list gear from GameData.bagItemIds, and OK opens the action menu
                // when that list exists. Tabs from 4 up to the last mainMenu entry list plain
                // items.
                if (GameData.bagItemIds != null && GameCanvas.instance.gameScene.craftPanel.tabIndex >= 0
                        && GameCanvas.instance.gameScene.craftPanel.tabIndex < 4) {
                    if (GameData.bagItemIds[GameCanvas.instance.gameScene.craftPanel.tabIndex] != null) {
                        GameCanvas.instance.gameScene.craftPanel.panelMode = 5;
                    }
                } else if (GameData.itemList != null && GameCanvas.instance.gameScene.craftPanel.tabIndex >= 4
                        && GameCanvas.instance.gameScene.craftPanel.tabIndex < GameCanvas.instance.gameScene.craftPanel.mainMenu.length) {
                    // Only tab 4 holds usable items. OK on tabs above 4 shows 不能使用, and on tab 4
                    // with no rows nothing happens.
                    if (GameCanvas.instance.gameScene.craftPanel.equipRows == null
                            || GameCanvas.instance.gameScene.craftPanel.tabIndex != 4) {
                        if (GameCanvas.instance.gameScene.craftPanel.tabIndex > 4) {
                            GameCanvas.instance.gameScene.showMessage("不能使用", (short) 30, GameData.screenHeight / 2);
                        }
                    } else if (GameCanvas.instance.gameScene.craftPanel.equipRows[GameCanvas.instance.gameScene.craftPanel.itemIndex][1] <= 0
                            || GameCanvas.instance.gameScene.craftPanel.equipRows[GameCanvas.instance.gameScene.craftPanel.itemIndex][0] > GameData.itemNames.length
                            || GameData.itemTypes[GameCanvas.instance.gameScene.craftPanel.equipRows[GameCanvas.instance.gameScene.craftPanel.itemIndex][0] - 1] != 1) {
                        GameCanvas.instance.gameScene.showMessage("不能使用", (short) 30, GameData.screenHeight / 2);
                    } else {
                        // An itemRange of 1 selects one target, starting at role 0. Any other
                        // range selects every role, with indexes 0 to n - 1.
                        if (GameData.itemRange[GameCanvas.instance.gameScene.craftPanel.equipRows[GameCanvas.instance.gameScene.craftPanel.itemIndex][0] - 1] == 1) {
                            GameCanvas.instance.gameScene.craftPanel.selectedTargets = new byte[]{0};
                        } else {
                            GameCanvas.instance.gameScene.craftPanel.selectedTargets = new byte[GameCanvas.instance.gameScene.craftPanel.playerList.length];
                            for (int i = 0; i < GameCanvas.instance.gameScene.craftPanel.selectedTargets.length; i++) {
                                GameCanvas.instance.gameScene.craftPanel.selectedTargets[i] = (byte) i;
                            }
                        }
                        // 切换到选择使用对象的状态
                        GameMenu menu = GameCanvas.instance.gameScene.craftPanel;
                        // pushState receives the panel's stateStack, the current menuState and 8.
                        // A positive result becomes the new menuState, after ready is cleared and
                        // before enterState runs. A zero or negative result leaves the bag as it
                        // was.
                        byte nextState = TextUtil.pushState(menu.stateStack, menu.menuState, 8);
                        if (nextState > 0) {
                            menu.ready = false;
                            menu.menuState = nextState;
                            menu.enterState();
                        }
                    }
                }
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                // Leaving the bag resets the tab strip scroll, the tab and the list cursor, so the
                // next visit starts on the first tab.
                GameCanvas.instance.gameScene.craftPanel.returnToMainMenu();
                GameCanvas.instance.gameScene.craftPanel.slotRow = 0;
                GameCanvas.instance.gameScene.craftPanel.tabIndex = 0;
                GameCanvas.instance.gameScene.craftPanel.itemIndex = 0;
                GameCanvas.instance.gameScene.craftPanel.itemTop = 0;
                return;
            }
            // 上下
            if (key == 1 || key == 6) {
                // The list walked by keys 1 and 6 depends on the tab. Tabs 0 to 3 use that slot's
                // bag ids, 4 uses equipRows, 5 extraRows, 6 stoneRows, and the last tab otherRows.
                if (GameData.bagItemIds == null || GameCanvas.instance.gameScene.craftPanel.tabIndex < 0
                        || GameCanvas.instance.gameScene.craftPanel.tabIndex >= 4) {
                    if (GameData.itemList != null && GameCanvas.instance.gameScene.craftPanel.tabIndex >= 4
                            && GameCanvas.instance.gameScene.craftPanel.tabIndex < GameCanvas.instance.gameScene.craftPanel.mainMenu.length) {
                        if (GameCanvas.instance.gameScene.craftPanel.tabIndex == 4 && GameCanvas.instance.gameScene.craftPanel.equipRows != null) {
                            moveCursor(GameCanvas.instance.gameScene.craftPanel.equipRows.length, GameCanvas.instance.gameScene.craftPanel.visibleRows, GameCanvas.instance.gameScene.craftPanel.itemIndex, GameCanvas.instance.gameScene.craftPanel.itemTop, key);
                        } else if (GameCanvas.instance.gameScene.craftPanel.tabIndex == 5 && GameCanvas.instance.gameScene.craftPanel.extraRows != null) {
                            moveCursor(GameCanvas.instance.gameScene.craftPanel.extraRows.length, GameCanvas.instance.gameScene.craftPanel.visibleRows, GameCanvas.instance.gameScene.craftPanel.itemIndex, GameCanvas.instance.gameScene.craftPanel.itemTop, key);
                        } else if (GameCanvas.instance.gameScene.craftPanel.tabIndex == 6 && GameCanvas.instance.gameScene.craftPanel.stoneRows != null) {
                            moveCursor(GameCanvas.instance.gameScene.craftPanel.stoneRows.length, GameCanvas.instance.gameScene.craftPanel.visibleRows, GameCanvas.instance.gameScene.craftPanel.itemIndex, GameCanvas.instance.gameScene.craftPanel.itemTop, key);
                        } else if (GameCanvas.instance.gameScene.craftPanel.tabIndex == GameCanvas.instance.gameScene.craftPanel.mainMenu.length - 1 && GameCanvas.instance.gameScene.craftPanel.otherRows != null) {
                            moveCursor(GameCanvas.instance.gameScene.craftPanel.otherRows.length, GameCanvas.instance.gameScene.craftPanel.visibleRows, GameCanvas.instance.gameScene.craftPanel.itemIndex, GameCanvas.instance.gameScene.craftPanel.itemTop, key);
                        }
                    }
                } else if (GameData.bagItemIds[GameCanvas.instance.gameScene.craftPanel.tabIndex] != null) {
                    moveCursor(GameData.bagItemIds[GameCanvas.instance.gameScene.craftPanel.tabIndex].length, GameCanvas.instance.gameScene.craftPanel.visibleRows, GameCanvas.instance.gameScene.craftPanel.itemIndex, GameCanvas.instance.gameScene.craftPanel.itemTop, key);
                }
                GameCanvas.instance.gameScene.craftPanel.itemIndex = GameCanvas.instance.gameScene.craftPanel.nextIndex;
                GameCanvas.instance.gameScene.craftPanel.itemTop = GameCanvas.instance.gameScene.craftPanel.nextTop;
                return;
            } else if (key == 2 || key == 5) {
                // Keys 2 and 5 move across the mainMenu tabs with mainVisible tabs in view,
                // keeping slotRow as the tab strip's scroll. The item cursor resets because each
                // tab has its own list.
                moveCursor(GameCanvas.instance.gameScene.craftPanel.mainMenu.length, GameCanvas.instance.gameScene.craftPanel.mainVisible, GameCanvas.instance.gameScene.craftPanel.tabIndex, GameCanvas.instance.gameScene.craftPanel.slotRow, key);
                GameCanvas.instance.gameScene.craftPanel.tabIndex = (byte) (GameCanvas.instance.gameScene.craftPanel.nextIndex);
                GameCanvas.instance.gameScene.craftPanel.slotRow = (byte) (GameCanvas.instance.gameScene.craftPanel.nextTop);
                GameCanvas.instance.gameScene.craftPanel.itemIndex = 0;
                GameCanvas.instance.gameScene.craftPanel.itemTop = 0;
                return;
            }
        } else if (GameCanvas.instance.gameScene.craftPanel.panelMode == 7) {
            // 装备详情
            if (key == KeyCodes.KEY_BACK || key == 8 || key == KeyCodes.KEY_OK) {
                // Any of Back, OK or 8 closes the detail page and resets its scroll.
                GameCanvas.instance.gameScene.craftPanel.panelMode = 2;
                GameCanvas.instance.gameScene.craftPanel.detailIndex = 0;
                GameCanvas.instance.gameScene.craftPanel.detailTop = 0;
                return;
            } else if (key == 1 || key == 6) {
                if (GameData.bagItemIds != null && GameData.bagItemIds[GameCanvas.instance.gameScene.craftPanel.tabIndex] != null) {
                    // Details scroll over the item's infoLines with pageRows rows in view.
                    moveCursor(GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].infoLines.length, GameCanvas.instance.gameScene.craftPanel.pageRows, GameCanvas.instance.gameScene.craftPanel.detailIndex, GameCanvas.instance.gameScene.craftPanel.detailTop, key);
                }
                GameCanvas.instance.gameScene.craftPanel.detailIndex = GameCanvas.instance.gameScene.craftPanel.nextIndex;
                GameCanvas.instance.gameScene.craftPanel.detailTop = GameCanvas.instance.gameScene.craftPanel.nextTop;
                return;
            }
        } else if (GameCanvas.instance.gameScene.craftPanel.panelMode == 15) {
            // 品质升级确认
            if (key == 8 || key == KeyCodes.KEY_OK) {
                // promptCanUpgrade was set when the prompt was built in the action menu. When it
                // is true, the piece is replaced by a new Equipment with the same id and the next
                // quality, for example quality 2 becoming 3.
                if (GameCanvas.instance.gameScene.craftPanel.promptCanUpgrade) {
                    short id = GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].id;
                    byte level = GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex].quality;
                    GameData.bagItems[GameCanvas.instance.gameScene.craftPanel.tabIndex][GameCanvas.instance.gameScene.craftPanel.itemIndex] = new Equipment(id, level + 1);
                    // The stones are taken by the price of the old quality: 1 for quality 1, 2 for
                    // quality 2 and 5 for quality 3. Only the first itemList row named 品质提升石 is
                    // used.
                    for (int i = 0; i < GameData.itemList.length; i++) {
                        if (GameData.itemNames[GameData.itemList[i][0] - 1].equals("品质提升石")) {
                            if (level == 1) {
                                GameData.removeItem(GameData.itemList[i][0], 1);
                            } else if (level == 2) {
                                GameData.removeItem(GameData.itemList[i][0], 2);
                            } else if (level == 3) {
                                GameData.removeItem(GameData.itemList[i][0], 5);
                            }
                            break;
                        }
                    }
                    GameCanvas.instance.gameScene.craftPanel.panelMode = 2;
                    GameCanvas.instance.gameScene.showMessage("升级成功", (short) 30, GameData.screenHeight / 2);
                } else {
                    // Without enough stones the prompt stays open in mode 15 until Back is
                    // pressed.
                    GameCanvas.instance.gameScene.showMessage("“品质提升石”不够", (short) 30, GameData.screenHeight / 2);
                }
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                GameCanvas.instance.gameScene.craftPanel.panelMode = 2;
                return;
            }
        }
    }

    /**
     * 物品兑换
     */
    private static void handleExchangeKey(int key) {
        // Exchange has three modes: 12 picks the item to give, 13 picks one of the offers for it,
        // and 14 confirms the trade.
        if (GameCanvas.instance.gameScene.craftPanel.panelMode == 12) {
            // 选择用于兑换的物品
            if (key == 8 || key == KeyCodes.KEY_OK) {
                // findOffers builds the offer list for the chosen item, and the shared itemTop is
                // reset before the offer list opens.
                GameCanvas.instance.gameScene.craftPanel.exchangeOffers = TextUtil.findOffers(GameCanvas.instance.gameScene.craftPanel.exchangeItems, GameCanvas.instance.gameScene.craftPanel.exchangeIndex);
                GameCanvas.instance.gameScene.craftPanel.itemTop = 0;
                GameCanvas.instance.gameScene.craftPanel.panelMode = 13;
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                closePanel();
                GameCanvas.instance.gameScene.advanceEventStep(0);
                return;
            } else if (key == 1 || key == 6) {
                if (GameCanvas.instance.gameScene.craftPanel.exchangeItems != null) {
                    // The give list is walked over exchangeItems with the same shared itemTop as
                    // the offer list.
                    moveCursor(GameCanvas.instance.gameScene.craftPanel.exchangeItems.length, GameCanvas.instance.gameScene.craftPanel.visibleRows, GameCanvas.instance.gameScene.craftPanel.exchangeIndex, GameCanvas.instance.gameScene.craftPanel.itemTop, key);
                }
                GameCanvas.instance.gameScene.craftPanel.exchangeIndex = GameCanvas.instance.gameScene.craftPanel.nextIndex;
                GameCanvas.instance.gameScene.craftPanel.itemTop = GameCanvas.instance.gameScene.craftPanel.nextTop;
                return;
            }
        } else if (GameCanvas.instance.gameScene.craftPanel.panelMode == 13) {
            // 兑换物品选择
            if (key == 8 || key == KeyCodes.KEY_OK) {
                // The trade needs the item to appear in itemList at all, in any count, and enough
                // money for exchangeCost, which is the same for every offer here.
                boolean find = false;
                for (int i = 0; GameCanvas.instance.gameScene.craftPanel.exchangeItems != null && i < GameData.itemList.length; i++) {
                    if (GameCanvas.instance.gameScene.craftPanel.exchangeItems[GameCanvas.instance.gameScene.craftPanel.exchangeIndex] == GameData.itemList[i][0]) {
                        find = true;
                    }
                }
                if (find) {
                    if (GameData.money >= GameCanvas.instance.gameScene.craftPanel.exchangeCost) {
                        // The prompt names the item given, the offer chosen and the cost, wrapped
                        // to the screen width minus 20.
                        GameCanvas.instance.gameScene.craftPanel.exchangePrompt = TextUtil.wrapText(
                                "用“" + GameData.itemNames[GameCanvas.instance.gameScene.craftPanel.exchangeItems[GameCanvas.instance.gameScene.craftPanel.exchangeIndex] - 1]
                                + "”交换“" + GameData.itemNames[GameCanvas.instance.gameScene.craftPanel.exchangeOffers[GameCanvas.instance.gameScene.craftPanel.offerIndex] - 1] + "”将花费金钱"
                                + GameCanvas.instance.gameScene.craftPanel.exchangeCost + ",是否交换?", GameData.screenWidth - 20);
                        GameCanvas.instance.gameScene.craftPanel.panelMode = 14;
                    } else {
                        GameCanvas.instance.gameScene.showMessage("金钱不够", (short) 30, GameData.screenHeight / 2);
                    }
                } else {
                    GameCanvas.instance.gameScene.showMessage("包裹中无“" + GameData.itemNames[GameCanvas.instance.gameScene.craftPanel.exchangeItems[GameCanvas.instance.gameScene.craftPanel.exchangeIndex] - 1] + "”", (short) 30, GameData.screenHeight / 2);
                }
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                GameCanvas.instance.gameScene.craftPanel.panelMode = 12;
                // Back resets offerIndex so the next item's offers start at the top. The item list
                // shares itemTop with the offer list, so it restarts at the top as well.
                GameCanvas.instance.gameScene.craftPanel.offerIndex = 0;
                GameCanvas.instance.gameScene.craftPanel.exchangeIndex = 0;
                GameCanvas.instance.gameScene.craftPanel.itemTop = 0;
                return;
            } else if (key == 1 || key == 6) {
                if (GameCanvas.instance.gameScene.craftPanel.exchangeOffers != null) {
                    moveCursor(GameCanvas.instance.gameScene.craftPanel.exchangeOffers.length, GameCanvas.instance.gameScene.craftPanel.visibleRows, GameCanvas.instance.gameScene.craftPanel.offerIndex, GameCanvas.instance.gameScene.craftPanel.itemTop, key);
                }
                GameCanvas.instance.gameScene.craftPanel.offerIndex = GameCanvas.instance.gameScene.craftPanel.nextIndex;
                GameCanvas.instance.gameScene.craftPanel.itemTop = GameCanvas.instance.gameScene.craftPanel.nextTop;
                return;
            }
        } else if (GameCanvas.instance.gameScene.craftPanel.panelMode == 14) {
            // 执行兑换
            if (key == 8 || key == KeyCodes.KEY_OK) {
                // The trade removes one of the given item, adds one of the offer and then deducts
                // exchangeCost. It returns to the offer list, so another offer can be taken for
                // the same item.
                GameData.removeItem(GameCanvas.instance.gameScene.craftPanel.exchangeItems[GameCanvas.instance.gameScene.craftPanel.exchangeIndex], 1);
                GameData.addItem(GameCanvas.instance.gameScene.craftPanel.exchangeOffers[GameCanvas.instance.gameScene.craftPanel.offerIndex], 1);
                GameCanvas.instance.gameScene.showMessage("交换成功", (short) 30, GameData.screenHeight / 2);
                GameData.money -= GameCanvas.instance.gameScene.craftPanel.exchangeCost;
                GameCanvas.instance.gameScene.craftPanel.panelMode = 13;
                return;
            } else if (key == KeyCodes.KEY_BACK) {
                GameCanvas.instance.gameScene.craftPanel.panelMode = 13;
                return;
            }
        }
    }
}
