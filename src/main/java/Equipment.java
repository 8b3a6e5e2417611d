import java.util.Random;
import java.util.Vector;

/**
 * A piece of equipment. The tables come from /txt/equip.txt, one line per id in each block (index
 * id - 1): equipName; equipType, the bag category and worn slot (1 武器, 2 防具, 3 饰品, 4 纹章);
 * equipMain, type=value with type 1 attack or 2 defence; equipSub, attribute type=value;
 * equipExtra and equipExtra2, series 1-4=value (type 0 for none); equipPrice. goldRate holds the
 * chance in % of qualities 1 to 3 for a piece made without a quality; quality 1 takes the rest.
 *
 * Attribute types: 1 攻击, 2 魔法 (mp), 3 生命 (hp), 4 敏捷, 5 躲避, 6 战斗, 7 防护, 8 生存, 9 元素,
 * 10 防御. A socket holds {type 6-9, value}.
 */
final class Equipment {
    static String[] names;
    static byte[] slotTypes;
    static short[][] mainBonuses;
    static short[][] subBonuses;
    static short[][] extraBonuses;
    static short[][] extraBonuses2;
    static short[] prices;
    static short[] goldRates;
    private static int lastSerial;
    private static Random random;
    private static final String[] QUALITY_NAMES = { "普通", "稀有", "罕见", "传说" };
    private static final int[] COLORS = { 0xFFFFFF, 0x0000FF, 0xF8F304, 0xE8641B };
    private static final String[] ATTR_NAMES = { "攻击", "魔法", "生命", "敏捷", "躲避", "战斗", "防护", "生存", "元素", "防御" };

    short id;
    // Quality: 1 普通, 2 稀有, 3 罕见, 4 传说
    byte quality;
    int color;
    // Filled sockets, and the number of sockets the piece has
    byte filledSockets;
    byte socketCount;
    short[][] sockets;
    // Rolled bonus of each attribute type: bonusB is type 1 up to bonusK, type 10. bonusL to
    // bonusV are kept in the save layout and stay 0.
    short bonusB, bonusC, bonusD, bonusE, bonusF, bonusG, bonusH, bonusI, bonusJ, bonusK, bonusL;
    short bonusM, bonusN, bonusO, bonusP, bonusQ, bonusR, bonusS, bonusT, bonusU, bonusV;
    int agility;
    int evasion;
    short salePrice;
    // Unique per instance, so a bag entry can be removed by it
    int serial;
    String[] infoLines;
    String refineNote;

    Equipment() {
        serial = ++lastSerial;
    }

    // A loaded piece: the saved fields are set next, then refresh runs.
    Equipment(int id) {
        this();
        this.id = (short) id;
        loadData();
    }

    // A new piece. A quality of 0 or less is rolled with goldRates.
    Equipment(int id, int quality) {
        this(id);
        if (quality <= 0) {
            int r = roll(100);
            quality = r < goldRates[2] ? 3 : (r < goldRates[2] + goldRates[1] ? 2 : 1);
        }
        this.quality = (byte) quality;
        color = COLORS[quality - 1];
        int i = id - 1;
        // Main and sub bonuses are base to twice base, extras 0 to twice base.
        add(mainBonuses[i][0] == 2 ? 10 : mainBonuses[i][0], mainBonuses[i][1] + roll(mainBonuses[i][1] + 1));
        add(subBonuses[i][0], subBonuses[i][1] + roll(subBonuses[i][1] + 1));
        if (extraBonuses[i][0] > 0) {
            add(extraBonuses[i][0] + 5, roll((extraBonuses[i][1] << 1) + 1));
        }
        if (extraBonuses2[i][0] > 0) {
            add(extraBonuses2[i][0] + 5, roll((extraBonuses2[i][1] << 1) + 1));
        }
        // 0 to 4 sockets plus those bought in the SMS shop; emblems take none.
        if (slotTypes[i] != 4) {
            socketCount = (byte) (roll(5) + GameData.flagBytes2[0]);
        }
        refresh();
    }

    static void loadData() {
        if (names == null) {
            String text = TextUtil.readText("/txt/equip.txt");
            names = TextUtil.parseStrings(text, "equipName:", "end", "=");
            slotTypes = TextUtil.parseBytes(text, "equipType:", "end", "=");
            mainBonuses = TextUtil.parseShortRows(text, "equipMain:", "end", "=");
            subBonuses = TextUtil.parseShortRows(text, "equipSub:", "end", "=");
            extraBonuses = TextUtil.parseShortRows(text, "equipExtra:", "end", "=");
            extraBonuses2 = TextUtil.parseShortRows(text, "equipExtra2:", "end", "=");
            prices = TextUtil.parseShorts(text, "equipPrice:", "end", "=");
            goldRates = TextUtil.getShortArray(text, "goldRate");
            // The rate raised in the SMS shop is saved as GameData.valueD.
            if (GameData.valueD > goldRates[2]) {
                goldRates[2] = GameData.valueD;
            }
        }
    }

    static void reset() {
        names = null;
        loadData();
    }

    private static int roll(int n) {
        if (random == null) {
            random = new Random();
        }
        return random.nextInt(n);
    }

    // Higher qualities scale a bonus: x1, x1.25, x1.5, x1.75.
    private void add(int type, int v) {
        v = v * (quality + 3) / 4;
        switch (type) {
            case 1: bonusB += v; break;
            case 2: bonusC += v; break;
            case 3: bonusD += v; break;
            case 4: bonusE += v; break;
            case 5: bonusF += v; break;
            case 6: bonusG += v; break;
            case 7: bonusH += v; break;
            case 8: bonusI += v; break;
            case 9: bonusJ += v; break;
            case 10: bonusK += v; break;
            default: break;
        }
    }

    private int bonus(int type) {
        switch (type) {
            case 1: return bonusB;
            case 2: return bonusC;
            case 3: return bonusD;
            case 4: return bonusE;
            case 5: return bonusF;
            case 6: return bonusG;
            case 7: return bonusH;
            case 8: return bonusI;
            case 9: return bonusJ;
            case 10: return bonusK;
            default: return 0;
        }
    }

    private int socketBonus(int type) {
        int v = 0;
        for (int i = 0; i < filledSockets; i++) {
            if (sockets[i][0] == type) {
                v += sockets[i][1];
            }
        }
        return v;
    }

    int getAttack() {
        return bonus(1);
    }

    int getMp() {
        return bonus(2);
    }

    int getHp() {
        return bonus(3);
    }

    int getCombat() {
        return bonus(6) + socketBonus(6);
    }

    int getProtection() {
        return bonus(7) + socketBonus(7);
    }

    int getSurvival() {
        return bonus(8) + socketBonus(8);
    }

    int getElement() {
        return bonus(9) + socketBonus(9);
    }

    int getDefense() {
        return bonus(10);
    }

    // Recomputes what is not saved; runs after a load and after a new piece is rolled.
    void refresh() {
        // Socket rows up to socketCount, so the next socket can be filled in place.
        if (sockets == null || sockets.length < socketCount) {
            short[][] s = new short[socketCount][2];
            for (int i = 0; i < filledSockets; i++) {
                s[i] = sockets[i];
            }
            sockets = s;
        }
        agility = bonus(4);
        evasion = bonus(5);
        salePrice = (short) (prices[id - 1] * (quality + 1) / 4);
        infoLines = buildInfoLines();
        refineNote = buildNote();
    }

    String[] buildInfoLines() {
        Vector v = new Vector();
        v.addElement(names[id - 1]);
        v.addElement("品质:" + QUALITY_NAMES[quality - 1]);
        for (int t = 1; t <= 10; t++) {
            if (bonus(t) != 0) {
                v.addElement(ATTR_NAMES[t - 1] + "+" + bonus(t));
            }
        }
        if (socketCount > 0) {
            v.addElement("镶嵌孔:" + filledSockets + "/" + socketCount);
            for (int i = 0; i < filledSockets; i++) {
                v.addElement("镶嵌 " + ATTR_NAMES[sockets[i][0] - 1] + "+" + sockets[i][1]);
            }
        }
        v.addElement("售价:" + salePrice);
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }

    String buildNote() {
        return socketCount > 0 ? "镶嵌" + filledSockets + "/" + socketCount : "";
    }
}
