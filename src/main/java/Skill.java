/*
 * Holds one character skill's level and display data, backed by static tables parsed once from a
 * text resource and indexed by skillId minus one. Constructing a Skill with an id loads the tables
 * if needed and copies that id's row. updateTrainCost fills the training price from the current
 * level, and buildDescription turns name, level, series, range, power and price into wrapped text
 * lines. The static calcDamage and calcMpCost pick a formula by the skill's name and combine table
 * values with the acting role's stats, returning 0 for any name they do not list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Skill {

    public byte skillId, level,series;
    private String name,description;
    private byte range;
    public byte type;
    public short baseCost;
    public short[] trainCost;
    public Image icon;
    public String[] descLines;
    public int attackPower;
    public byte maxLevel;
    public static String[] names;
    public static String[] notes;
    public static String[] iconPaths;
    public static byte[] seriesTable;
    public static byte[] maxLevels;
    public static int[][] damages;
    public static short[][] mpCosts;
    public static byte[] files,directions,types;
    public static byte[] ranges;
    public static byte[] battleFlags;
    public static short[][] needs;
    public static short[][] damageNotes;

    public Skill() {
        this.level = 1;
        this.maxLevel = 5;
    }

    /**
     * Ids start at 1; id n reads row n-1 of every table, so the id must be within the parsed table
     * lengths. trainCost is left unset until updateTrainCost runs.
     */
    public Skill(int skillId) {
        this.skillId = (byte) skillId;
        this.level = 1;
        loadSkillData();
        int index = this.skillId - 1;
        this.maxLevel = maxLevels[index];
        this.series = seriesTable[index];
        this.name = names[index];
        this.type = types[index];
        this.range = ranges[index];
        this.description = notes[index];
        // The icon is loaded only when the icon section was parsed; otherwise icon stays null.
        if (iconPaths != null) {
            this.icon = TextUtil.loadImage(iconPaths[index]);
        }
    }

    /**
     * Parses each section once; names being non-null marks the whole set as loaded, so later calls
     * do nothing.
     */
    public static void loadSkillData(){
        if (names == null) {
            String s = TextUtil.readText("/txt/skill.txt");
            names = TextUtil.parseStrings(s, "skillName:", "end", "=");
            notes = TextUtil.parseStrings(s, "skillNote:", "end", "=");
            files = TextUtil.parseBytes(s, "skillFile:", "end", "=");
            directions = TextUtil.parseBytes(s, "skillDirection:", "end", "=");
            types = TextUtil.parseBytes(s, "skillType:", "end", "=");
            ranges = TextUtil.parseBytes(s, "skillRange:", "end", "=");
            battleFlags = TextUtil.parseBytes(s, "battleSkill:", "end", "=");
            mpCosts = TextUtil.parseShortRows(s, "skillMP:", "end", "=");
            iconPaths = TextUtil.parseStrings(s, "skillIcon:", "end", "=");
            seriesTable = TextUtil.parseBytes(s, "skillSeries:", "end", "=");
            maxLevels = TextUtil.parseBytes(s, "skillLevelMax:", "end", "=");
            damages = TextUtil.parseIntRows(s, "skillDamage:", "end", "=");
            needs = TextUtil.parseShortRows(s, "skillNeed:", "end", "=");
            damageNotes = TextUtil.parseShortRows(s, "skillDamNote:", "end", "=");
        }
    }

    public final void updateTrainCost(){
        if (this.trainCost == null) {
            this.trainCost = new short[2];
        }
        // Uses row [base, perLevel, gold] of needs. With row [10, 5, 20] at level 2 the point cost
        // is (10 + 2*5) * 3 / 2 = 30.
        this.trainCost[0] = (short) ((needs[(this.skillId) - 1][0] + this.level * needs[(this.skillId) - 1][1]) * 3 / 2);
        // The shift applies after the multiply, so the gold cost doubles (level + 1) * gold; the
        // same row at level 2 gives (3 * 20) << 1 = 120.
        this.trainCost[1] = (short) ((this.level + 1) * needs[(this.skillId) - 1][2]<<1);
    }
    /**
     * Below maxLevel this reads trainCost, so updateTrainCost must have run first for the current
     * level.
     */
    public final void buildDescription() {
        Vector vector = new Vector();
        vector.addElement(this.name + "(" +this.level + "/" +this.maxLevel + ")");
        if (this.level > 0) {
            vector.addElement("修炼:" + this.level + "级");
        }else {
            vector.addElement("未修炼");
        }
        // Only series 1 to 4 add a label line; any other value adds none.
        switch (this.series) {
            case 1:
                vector.addElement("战斗系");
                break;
            case 2:
                vector.addElement("防护系");
                break;
            case 3:
                vector.addElement("生存系");
                break;
            case 4:
                vector.addElement("元素系");
                break;
        }
        if (this.range == 1) {
            vector.addElement("单体");
        } else if (this.range == 2) {
            vector.addElement("全体");
        }
        if (damageNotes != null && damageNotes[this.skillId-1] != null) {
            // Power is base plus perLevel times level; with row [30, 10] at level 2 this shows 50,
            // and the next-level line shows 60.
            vector.addElement("当前威力" + (damageNotes[this.skillId-1][0] + damageNotes[this.skillId-1][1] * this.level));
            if (!isMaxLevel()) {
                vector.addElement("下一级威力" + (damageNotes[this.skillId-1][0] + damageNotes[this.skillId-1][1] * (this.level + 1)));
            }
        }
        // The description is wrapped to the screen width minus 30 pixels, and each wrapped line
        // becomes its own entry.
        String[] lines = TextUtil.wrapText("描述:" + this.description + "。", GameData.screenWidth - 30);
        for (int i = 0; i < lines.length; i++) {
            vector.addElement(lines[i]);
        }
        if (!isMaxLevel()) {
            vector.addElement("修炼需:");
            switch (this.series) {
                case 1:
                    vector.addElement("战斗" + this.trainCost[0] + "点");
                    break;
                case 2:
                    vector.addElement("防护" + this.trainCost[0] + "点");
                    break;
                case 3:
                    vector.addElement("生存" + this.trainCost[0] + "点");
                    break;
                case 4:
                    vector.addElement("元素" + this.trainCost[0] + "点");
                    break;
            }
            vector.addElement("金钱" + this.trainCost[1]);
        } else {
            vector.addElement("已达上限");
        }
        this.descLines = new String[vector.size()];
        vector.copyInto(this.descLines);
    }

    /**
     * Any level at or above maxLevel counts as maxed, including a level past the cap.
     */
    public final boolean isMaxLevel(){
        if(this.level < this.maxLevel){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Integer math truncates at each division. Example for the first group: row [20, 10], level 3,
     * stats[31] = 50 and stats[27] = 20 give (20 + 30) * 50 * 120 / 10000 = 30.
     */
    public static int calcDamage(Role role,Skill skill){
        int damage= 0;
        if (skill.name.equals("威力冲击") ||skill.name.equals("旋风斩") ||skill.name.equals("弱点攻击") ||skill.name.equals("致命打击")) {
            damage = (damages[(skill.skillId) -1][0] + damages[(skill.skillId) -1][1] * skill.level) * role.stats[31] * (100 + role.stats[27]) / 10000 ;
        } else if (skill.name.equals("火球术") ||skill.name.equals("冰雨术") ||skill.name.equals("陨石召唤")) {
            damage = (damages[(skill.skillId) -1][0] + damages[(skill.skillId) -1][1] * skill.level + role.stats[31]) * (100 + role.stats[30] + role.stats[27]) * (skill.level * 3 + 100)/ 10000 ;
        } else if (skill.name.equals("身体撞击") ||skill.name.equals("震荡猛击")) {
            damage = (damages[(skill.skillId) -1][0] + damages[(skill.skillId) -1][1] * skill.level + role.stats[31]) * (100 + role.stats[28] + role.stats[27]) * (skill.level * 3 + 100)/ 10000 ;
        } else if (skill.name.equals("治愈之术")) {
            // This healing formula scales by the role's maximum HP, so the row values act as
            // percentages of it.
            damage = (damages[(skill.skillId) -1][0] + damages[(skill.skillId) -1][1] * skill.level) * (100 + role.stats[29]) * role.getMaxHp() / 10000 ;
        } else if (skill.name.equals("生命吸取")) {
            damage = (damages[(skill.skillId) -1][0] + damages[(skill.skillId) -1][1] * skill.level ) * (100 + role.stats[29]) / 100 ;
        }
        return damage;
    }
    /**
     * The listed names use base plus perLevel times level; row [10, 2] at level 3 gives 16.
     */
    public static short calcMpCost(Role role,Skill skill){
        short mpCost = 0;
        if (skill.name.equals("威力冲击") || skill.name.equals("旋风斩") || skill.name.equals("弱点攻击") || skill.name.equals("致命打击") || skill.name.equals("战神之怒") || skill.name.equals("火球术") || skill.name.equals("冰雨术") || skill.name.equals("陨石召唤") || skill.name.equals("身体撞击") || skill.name.equals("防御姿态") || skill.name.equals("狂暴姿态") || skill.name.equals("震荡猛击") || skill.name.equals("治愈之术") || skill.name.equals("生命吸取")|| skill.name.equals("魔法盾") || skill.name.equals("卸力反击")){
            mpCost = (short) (mpCosts[(skill.skillId) -1][0] + mpCosts[(skill.skillId) -1][1] * skill.level);
        } else if (skill.name.equals("精神冲击")) {
            // This case ignores level and takes mpCosts[0] percent of stats[5]; 20 with stats[5] =
            // 150 gives 30.
            mpCost = (short) (mpCosts[(skill.skillId) -1][0] * role.stats[5]/100);
        }
        return mpCost;
    }






}
