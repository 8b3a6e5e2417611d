/*
 * Keeps the game's shared state in static fields: screen and device settings, the current scene
 * and its battle setup, the party, the item and bag inventories, finished events, and one
 * RoleRecord per role for saving. Text files under /txt and /sys are parsed through TextUtil to
 * fill the settings and the new-game data. Three single-record RMS stores hold the state:
 * saveGame, autoSave and saveGameConfig write them, and loadGame and loadBattleConfig read them
 * back in the same field order. Roles go createRole → loadRoleData → addToParty, and loadRoleData
 * takes a role's arrays from savedRoles when a record for its id exists. loadBattleConfig must run
 * before createRole, which reads roleBodies and roleNames, and a load must fill teamIds before the
 * party is rebuilt from it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Has only static members, so every caller shares one copy of this state; a load, clearAll or
 * party change is seen by all screens at once.
 */
public final class GameData {
    public static boolean useLRImg;
    public static short screenWidth;
    public static short screenHeight;
    public static byte currentPhase;
    public static String sceneFile;
    public static byte defaultScene;
    public static byte runMode;
    public static byte[] sceneEnemies;
    public static short[] sceneEnemyRnd;
    public static byte sceneEnemyCount;
    public static boolean bgLoaded;
    public static String bgMusic;
    public static String currentMusic;
    public static boolean musicLoops;
    public static String battleBack;
    public static String[] sceneNames;
    public static boolean gameOver;
    /**
     * The live party, with the leader at index 0 (the loaders set its isPlayer flag). addToParty
     * grows the array by one slot and removeFromParty shrinks it by one, so after either call its
     * length equals the member count with no null gaps.
     */
    public static Role[] party;
    /**
     * Role ids (each member's Role.priority) in join order. addToParty appends an id only if it is
     * absent and removeFromParty drops the first match; saveGame writes this array and
     * loadSavedGame and loadCheckpoint rebuild the party from it.
     */
    public static byte[] teamIds;
    /**
     * Rows of {itemId, count}. addItem adds to the first row with the same id, removeItem takes
     * counts from matching rows and then deletes every row whose count is zero or below, and
     * countItem sums all rows for an id.
     */
    public static short[][] itemList;
    /**
     * Four rows of equipment ids, one per slot type; id n goes to row Equipment.slotTypes[n - 1] -
     * 1. bagItems has the same shape and keeps the Equipment for each id at the same row and
     * index, which saveGame relies on when it walks the two together.
     */
    public static short[][] bagItemIds;
    public static byte turnFlag;
    /**
     * Dividend for computeBattleRows. It is private and set only in the static initializer, so it
     * stays 15.
     */
    private static byte MAX_TURNS;
    /**
     * Written only by computeBattleRows. refreshPartyPositions uses it as the gap between
     * followers in the leader's trail, so it must be set before a party with more than one member
     * is placed.
     */
    public static byte battleTurnCount;
    public static int money;
    public static Equipment[][] bagItems;
    public static byte[] clearedRoles;
    public static short[] openedBoxes;
    public static short[] equipIds;
    public static short[] skillLevels;
    public static short[] skillExtra;
    public static short currentTask;
    public static short[] doneEvents;
    public static String[] roleNames;
    public static String firstRoleName;
    public static String[] roleFaces;
    public static String[][] roleBodies;
    public static String[] roleSmallBodies;
    public static String[] roleFlyBodies;
    public static String[] roleSmallFlyBodies;
    /**
     * One RoleRecord per role id. saveRoleStates stores the role's own arrays (stats, skills,
     * gear) by reference, not copies, so changes to a live role show in its record at once;
     * position fields are copied only when a record is created and, for the leader, again in
     * saveGame.
     */
    public static RoleRecord[] savedRoles;
    /**
     * Set true by loadGame after any successful read of a store other than saveNameWin. Nothing in
     * this class clears it.
     */
    public static boolean isOldSave;
    public static String inbattleMusic;
    public static String winMusic;
    public static String loseMusic;
    public static int inbattleVolume;
    public static int winVolume;
    public static int loseVolume;
    public static String[] itemNames;
    public static byte[] itemTypes;
    public static byte[] itemRange;
    public static byte[] itemRunOut;
    public static byte[] battleItem;
    public static String[] itemNotes;
    public static String itemDefaultAni;
    public static short[] itemBuyPrices;
    public static short[] itemSellPrices;
    public static short liveBackScene;
    public static byte liveBackPos;
    public static boolean useTouchScreen;
    public static boolean showEnding;
    /**
     * Names of the three record stores: the main save, the store that autoSave writes and
     * loadCheckpoint reads, and the store of settings written by saveGameConfig. Each holds one
     * record, since writeRecord deletes and recreates the store on every write.
     */
    public static String saveNameMain;
    public static String saveNameWin;
    static String[] saveInfo;
    public static short[] extraList;
    private static String saveNameSms;
    static short[] stageCounts;
    static short[] stageValues;
    static boolean flagA;
    static int slotLimit;
    static boolean flagB;
    static byte[] flagBytes;
    static short valueC;
    static short valueD;
    static byte[] flagBytes2;
    static boolean flagC;
    static boolean flagD;
    static boolean flagE;
    static byte valueA;
    static byte valueB;
    private static byte[] flagBytes3;
    static short[][] giftBoxItems;
    static byte levelA;
    static byte levelB;
    static byte levelC;
    static int DEFAULT_SPEED;
    static int ANIM_DELAY;
    static int FRAME_DELAY;
    static byte[] saveBytesA;
    static byte[] saveBytesB;
    static short[] ernieMoneyList;
    static short[] ernieItemList;
    static short[] ernieEquipList;
    /**
     * Created on first use by randomRange.
     */
    private static Random random;
    
    static {
        GameData.screenWidth = 0;
        GameData.screenHeight = 0;
        // The phase starts at 1; loadSceneData looks up the key "phase" + currentPhase, so this
        // gives "phase1" until a save or the game changes it.
        GameData.currentPhase = 1;
        GameData.gameOver = false;
        MAX_TURNS = 15;
        GameData.battleTurnCount = 0;
        GameData.inbattleMusic = null;
        GameData.winMusic = null;
        GameData.loseMusic = null;
        GameData.inbattleVolume = 100;
        GameData.winVolume = 100;
        GameData.loseVolume = 100;
        GameData.showEnding = false;
        GameData.saveNameMain = "MJ1";
        GameData.saveNameWin = "MJ1Win";
        GameData.saveNameSms = "MJ1Sms";
        // Three shorts each. saveGameConfig writes them and loadBattleConfig overwrites them in
        // place from the settings store, reading as many shorts as stageCounts holds for both
        // arrays, so their lengths fix that record's layout.
        GameData.stageCounts = new short[] { 0, 0, 1 };
        GameData.stageValues = new short[] { 0, 0, 1 };
        GameData.slotLimit = 15;
        // These three byte arrays are written raw with write(byte[]) and read back with
        // read(byte[]), so their lengths (two bytes each) are part of the settings record layout
        // too.
        GameData.flagBytes = new byte[] { 0, 0 };
        GameData.flagBytes2 = new byte[] { 0, 0 };
        GameData.levelA = 0;
        GameData.levelB = 1;
        GameData.levelC = 2;
        GameData.DEFAULT_SPEED = 7;
        GameData.ANIM_DELAY = 70;
        GameData.FRAME_DELAY = 23;
        GameData.flagBytes3 = new byte[] { 0, 2 };
    }
    
    /**
     * Starts a fresh game from /txt/team.txt: resets skill and equipment data, builds the starting
     * party, sets both gauges to full and loads the starting inventory and money. addToParty
     * appends to whatever party already holds, so clearAll is what gives an empty party first.
     */
    public static void initNewGame() {
        if (GameMIDlet.self.debug) {
            System.out.println("\u8bfb\u53d6\u65b0\u6e38\u620f\u6570\u636e");
        }
        // The starting team is the single role with id 1; each id here becomes one createRole
        // call.
        final byte[] array = { 1 };
        GameData.gameOver = false;
        // Runs before the roles are created, because loadRoleData goes on to build Skill and
        // Equipment objects for them.
        Skill.loadSkillData();
        Equipment.reset();
        GameData.turnFlag = 0;
        for (int i = 0; i < array.length; ++i) {
            addToParty(createRole(array[i]));
        }
        GameData.party[0].isPlayer = true;
        for (int j = 0; j < GameData.party.length; ++j) {
            final Role role = GameData.party[j];
            refreshRoleStats(role);
            // Current hp (stats[3]) and mp (stats[5]) are set from the maxima stats[33] and
            // stats[34], which refreshRoleStats has just recomputed; swapping these two steps
            // would copy stale maxima.
            role.stats[3] = role.stats[33];
            role.stats[5] = role.stats[34];
        }
        GameData.currentPhase = 1;
        final String text = TextUtil.readText("/txt/team.txt");
        // Both inventories come from named blocks of team.txt: "item:" rows become {id, count}
        // pairs and "bag:" rows become id lists per slot type.
        GameData.itemList = TextUtil.parseShortRows(text, "item:", "end", "=");
        GameData.bagItemIds = TextUtil.parseShortRows(text, "bag:", "end", "=");
        Equipment[][] bagItems;
        // Without a bag block the game still gets four empty rows, because addBagItem and saveGame
        // index the rows 0 to 3 directly.
        if (GameData.bagItemIds != null) {
            bagItems = createBagEquipment(GameData.bagItemIds);
        }
        else {
            GameData.bagItemIds = new short[4][];
            bagItems = new Equipment[4][];
        }
        GameData.bagItems = bagItems;
        GameData.money = TextUtil.getInt(text, "money");
        if (GameMIDlet.self.debug) {
            System.out.println("\u8bfb\u53d6\u65b0\u6e38\u620f\u6570\u636e\u5b8c\u6210");
        }
    }
    
    /**
     * Continues from the main save. loadGame fills teamIds and savedRoles, and each createRole
     * then finds its record in savedRoles through loadRoleData, so stats, skills and gear come
     * from the save instead of team.txt. The boolean from loadGame is not checked, so the loop
     * uses teamIds as it stands after the read.
     */
    public static void loadSavedGame() {
        GameData.gameOver = false;
        GameData.turnFlag = 0;
        Skill.loadSkillData();
        Equipment.reset();
        loadGame(GameData.saveNameMain);
        for (int i = 0; i < GameData.teamIds.length; ++i) {
            addToParty(createRole(GameData.teamIds[i]));
        }
        GameData.party[0].isPlayer = true;
    }
    
    /**
     * Rebuilds the party from the autoSave store, with the same party loop as loadSavedGame.
     */
    public static void loadCheckpoint() {
        GameData.turnFlag = 0;
        // Reads the win store (loadGame leaves isOldSave alone). Unlike loadSavedGame, skill
        // data, Equipment and gameOver are not reset here.
        loadGame(GameData.saveNameWin);
        for (int i = 0; i < GameData.teamIds.length; ++i) {
            addToParty(createRole(GameData.teamIds[i]));
        }
        GameData.party[0].isPlayer = true;
    }
    
    /**
     * Loads the battle music settings from scene.txt and the role names and image files from
     * role.txt, then reads the settings record of saveNameSms if one exists.
     */
    public static void loadBattleConfig() {
        final String text = TextUtil.readText("/txt/scene.txt");
        GameData.defaultScene = TextUtil.getByte(text, "default");
        final String block = TextUtil.getBlock(text, "battleMusic:", "end");
        GameData.inbattleMusic = TextUtil.getString(block, "inbattle");
        GameData.winMusic = TextUtil.getString(block, "win");
        GameData.loseMusic = TextUtil.getString(block, "lose");
        GameData.inbattleVolume = TextUtil.getInt(block, "inbattleVolume");
        GameData.winVolume = TextUtil.getInt(block, "winVolume");
        GameData.loseVolume = TextUtil.getInt(block, "loseVolume");
        final String text2 = TextUtil.readText("/txt/role.txt");
        GameData.roleNames = TextUtil.parseStrings(text2, "roleName:", "end", "=");
        // Copied before any save is loaded, since loadGame overwrites roleNames[0] with the name
        // stored in the save.
        GameData.firstRoleName = GameData.roleNames[0];
        GameData.roleFaces = TextUtil.parseStrings(text2, "roleFace:", "end", "=");
        // Each row is one role: createRole reads column 0 as the file name and columns 1 and 2 as
        // its arguments.
        GameData.roleBodies = TextUtil.parseStringRows(text2, "roleBody:", "roleBodyEnd", "=");
        GameData.roleFlyBodies = TextUtil.getStrings(text2, "roleFlyBody");
        GameData.roleSmallBodies = TextUtil.getStrings(text2, "roleSmallBody");
        GameData.roleSmallFlyBodies = TextUtil.getStrings(text2, "roleSmallFlyBody");
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        final byte[] record;
        // A missing or empty store makes readRecord return null, and all fields below keep their
        // static defaults.
        if ((record = readRecord(GameData.saveNameSms)) != null) {
            byteArrayInputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                // The read order must match saveGameConfig exactly, since the record has no field
                // tags; a new field needs to be added at the same spot in both methods.
                for (int i = 0; i < GameData.stageCounts.length; ++i) {
                    GameData.stageCounts[i] = dataInputStream.readShort();
                }
                for (int j = 0; j < GameData.stageCounts.length; ++j) {
                    GameData.stageValues[j] = dataInputStream.readShort();
                }
                GameData.flagA = dataInputStream.readBoolean();
                GameData.flagB = dataInputStream.readBoolean();
                dataInputStream.read(GameData.flagBytes);
                GameData.valueC = dataInputStream.readShort();
                GameData.valueD = dataInputStream.readShort();
                dataInputStream.read(GameData.flagBytes2);
                GameData.flagC = dataInputStream.readBoolean();
                GameData.flagD = dataInputStream.readBoolean();
                GameData.flagE = dataInputStream.readBoolean();
                GameData.valueA = dataInputStream.readByte();
                GameData.valueB = dataInputStream.readByte();
                dataInputStream.read(GameData.flagBytes3);
                final short short1;
                // extraList is replaced only when the stored count is above zero; a count of zero
                // keeps the array already in memory.
                if ((short1 = dataInputStream.readShort()) > 0) {
                    GameData.extraList = new short[short1];
                    for (int n = 0; n < short1; ++n) {
                        GameData.extraList[n] = dataInputStream.readShort();
                    }
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Reads device settings from /txt/config.txt and menu text from /sys/m.ps. loadKeySet is
     * called from here and needs phonemodel set first.
     */
    public static void loadGameConfig() {
        final String text = TextUtil.readText("/txt/config.txt");
        // These flags count only the exact value 1, while useTouchScreen, notUseMusicClose,
        // useStart and useLRImg below count any value above 0; a setting of 2 makes cutImg false
        // but useTouchScreen true.
        GameMIDlet.self.cutMapImg = (TextUtil.getByte(text, "cutMapImg") == 1);
        GameMIDlet.self.cutSpLibImg = (TextUtil.getByte(text, "cutSpLibImg") == 1);
        GameMIDlet.self.cutImg = (TextUtil.getByte(text, "cutImg") == 1);
        GameMIDlet.self.useBackLayerCache = (TextUtil.getByte(text, "useBackLayerCache") == 1);
        GameMIDlet.self.cacheFullScene = (TextUtil.getByte(text, "cacheFullScene") == 1);
        GameMIDlet.self.useEnemyFlash = (TextUtil.getByte(text, "useEnemyFlash") == 1);
        GameMIDlet.self.unloadBeforeBattle = (TextUtil.getByte(text, "unloadBeforeBattle") == 1);
        GameMIDlet.self.clearBackLayerCache = (TextUtil.getByte(text, "clearBackLayerCache") == 1);
        GameMIDlet.self.moreSleep = (TextUtil.getByte(text, "moreSleep") == 1);
        GameMIDlet.self.alowDebug = (TextUtil.getByte(text, "alowDebug") == 1);
        GameMIDlet.self.useAreaCopy = (TextUtil.getByte(text, "useAreaCopy") == 1);
        GameMIDlet.self.allowMusic = (TextUtil.getByte(text, "allowMusic") == 1);
        GameData.screenWidth = TextUtil.getShort(text, "screenWidth");
        GameData.screenHeight = TextUtil.getShort(text, "screenHeight");
        // Whether music starts on follows whether music is allowed at all.
        if (GameMIDlet.self.allowMusic) {
            GameMIDlet.self.playMusic = true;
        }
        else {
            GameMIDlet.self.playMusic = false;
        }
        GameData.useTouchScreen = (TextUtil.getByte(text, "useTouchScreen") > 0);
        GameMIDlet.self.notUseMusicClose = (TextUtil.getByte(text, "notUseMusicClose") > 0);
        GameMIDlet.self.phonemodel = TextUtil.getString(text, "phonemodel");
        // A missing phonemodel becomes an empty string, so the equals checks below and in
        // loadKeySet always have a string to compare.
        if (GameMIDlet.self.phonemodel == null) {
            GameMIDlet.self.phonemodel = "";
        }
        GameMIDlet.self.useStart = (TextUtil.getByte(text, "useStart") > 0);
        GameData.useLRImg = (TextUtil.getByte(text, "useLRImg") > 0);
        // For two phonemodel values the usable height is 3 pixels less than configured.
        if (GameMIDlet.self.phonemodel.equals("KG77") || GameMIDlet.self.phonemodel.equals("KG90n")) {
            GameData.screenHeight -= 3;
        }
        System.gc();
        // Called after phonemodel is set, since the soft-key mapping depends on it.
        loadKeySet();
        final String text3 = TextUtil.readText("/sys/m.ps");
        MenuConfig.addMenu = TextUtil.getString(text3, "addMenu");
        MenuConfig.addMenuLink = TextUtil.getString(text3, "addMenuLink");
        MenuConfig.logos = TextUtil.getStrings(text3, "logo");
        MenuConfig.logoTimes = TextUtil.getShortArray(text3, "logoTime");
        MenuConfig.aboutUs = TextUtil.getBlock(text3, "aboutus:", "aboutusEnd");
        MenuConfig.smsCommands = TextUtil.getStrings(text3, "smsCommand");
        MenuConfig.smsPhoneNum = TextUtil.getString(text3, "smsPhoneNum");
        TextUtil.getByte(text3, "smsCommandUseType");
        MenuConfig.smsMsg = TextUtil.getString(text3, "smsMsg");
        // goldBuyMode is read as an int and narrowed to a byte.
        MenuConfig.goldBuyMode = (byte)TextUtil.getInt(text3, "legameGoldBuy");
        TextUtil.getString(text3, "wapIp");
        TextUtil.getString(text3, "rootAD");
        MenuConfig.exitInfo = TextUtil.getString(text3, "exitInfo");
        MenuConfig.openExitLink = (byte)TextUtil.getInt(text3, "openExitLink");
        MenuConfig.exitLink = TextUtil.getString(text3, "exitLink");
        MenuConfig.linkImg = TextUtil.getString(text3, "linkImg");
        TextUtil.getString(text3, "gameID");
        TextUtil.getBoolean(text3, "isPhoneTest");
        System.gc();
    }

    /**
     * Sets KeyCodes from keyset.txt: the default keys, read at start and when the key setup keeps them.
     */
    static void loadKeySet() {
        final String text2 = TextUtil.readText("/txt/keyset.txt");
        final byte byte1;
        // A key absent from the file makes getByte return 0, so a zero leaves that KeyCodes field
        // as it was; no key can be mapped to code 0 from here.
        if ((byte1 = TextUtil.getByte(text2, "\u4e0a")) != 0) {
            KeyCodes.up = byte1;
        }
        final byte byte2;
        if ((byte2 = TextUtil.getByte(text2, "\u4e0b")) != 0) {
            KeyCodes.down = byte2;
        }
        final byte byte3;
        if ((byte3 = TextUtil.getByte(text2, "\u5de6")) != 0) {
            KeyCodes.left = byte3;
        }
        final byte byte4;
        if ((byte4 = TextUtil.getByte(text2, "\u53f3")) != 0) {
            KeyCodes.right = byte4;
        }
        final byte byte5;
        if ((byte5 = TextUtil.getByte(text2, "\u786e\u5b9a")) != 0) {
            KeyCodes.confirm = byte5;
        }
        // On these phone models the soft keys are swapped
        final byte byte6;
        if ((byte6 = TextUtil.getByte(text2, "\u5de6\u8f6f")) != 0) {
            if (!GameMIDlet.self.phonemodel.equals("E2") && !GameMIDlet.self.phonemodel.equals("E398") && !GameMIDlet.self.phonemodel.equals("L6") && !GameMIDlet.self.phonemodel.equals("L7") && !GameMIDlet.self.phonemodel.equals("K1") && !GameMIDlet.self.phonemodel.equals("V8")) {
                KeyCodes.leftSoft = byte6;
            }
            else {
                KeyCodes.rightSoft = byte6;
            }
        }
        final byte byte7;
        // The same model test as for the left soft key, so on those models the two file values end
        // up in each other's fields.
        if ((byte7 = TextUtil.getByte(text2, "\u53f3\u8f6f")) != 0) {
            if (!GameMIDlet.self.phonemodel.equals("E2") && !GameMIDlet.self.phonemodel.equals("E398") && !GameMIDlet.self.phonemodel.equals("L6") && !GameMIDlet.self.phonemodel.equals("L7") && !GameMIDlet.self.phonemodel.equals("K1") && !GameMIDlet.self.phonemodel.equals("V8")) {
                KeyCodes.rightSoft = byte7;
            }
            else {
                KeyCodes.leftSoft = byte7;
            }
        }
    }
    
    /**
     * Loads scene n (1-based) from scene.txt and returns false when the scene has no file for the
     * current phase. The per-scene tables are indexed n - 1, so scene 3 uses row 2.
     */
    public static boolean loadSceneData(final int n) {
        GameData.sceneFile = null;
        GameData.sceneEnemies = null;
        final String text = TextUtil.readText("/txt/scene.txt");
        // For n = 3 and currentPhase 2, the block runs from "scene3File" to "scene3FileEnd", the
        // key "phase2" is looked up and "phaseAll" is used if that key is missing.
        final String block = TextUtil.getBlock(text, "scene" + n + "File", "scene" + n + "FileEnd");
        if ((GameData.sceneFile = TextUtil.getString(block, "phase" + GameData.currentPhase)) == null) {
            GameData.sceneFile = TextUtil.getString(block, "phaseAll");
        }
        // On false, sceneFile and sceneEnemies stay null (they are cleared above), while the enemy
        // odds, enemy count, music and battle backdrop keep the previous scene's values.
        if (GameData.sceneFile == null) {
            return false;
        }
        GameData.sceneEnemies = TextUtil.parseByteRows(text, "sceneEnemy:", "end", "=")[n - 1];
        GameData.sceneEnemyRnd = TextUtil.parseShortRows(text, "sceneEnemyRnd:", "end", "=")[n - 1];
        GameData.sceneEnemyCount = TextUtil.parseBytes(text, "sceneEnemyCount:", "end", "=")[n - 1];
        GameData.bgLoaded = true;
        final String[] strings;
        // Music and battle backdrop change only if their table exists; otherwise the previous
        // scene's values remain.
        if ((strings = TextUtil.parseStrings(text, "music:", "end", "=")) != null) {
            GameData.bgMusic = strings[n - 1];
        }
        final String[] strings2;
        if ((strings2 = TextUtil.parseStrings(text, "battleBack:", "end", "=")) != null) {
            GameData.battleBack = strings2[n - 1];
        }
        // These are read only while still zero, so values restored by loadGame win over the file's
        // defaults.
        if (GameData.liveBackScene == 0) {
            GameData.liveBackScene = TextUtil.getShort(text, "liveBackScene");
        }
        if (GameData.liveBackPos == 0) {
            GameData.liveBackPos = TextUtil.getByte(text, "liveBackPos");
        }
        if (GameData.sceneNames == null) {
            GameData.sceneNames = TextUtil.parseStrings(text, "sceneName:", "end", "=");
        }
        return true;
    }
    
    /**
     * Adds n2 units of item n. The count is a short, so the compound += narrows the sum and a
     * total above 32767 wraps to a negative number. Example: with {{5, 2}}, addItem(5, 3) gives
     * {{5, 5}}, and addItem(7, 1) then appends a row to give {{5, 5}, {7, 1}}.
     */
    public static void addItem(final int n, final int n2) {
        if (GameData.itemList == null) {
            GameData.itemList = new short[1][2];
            GameData.itemList[0][0] = (short)n;
            GameData.itemList[0][1] = (short)n2;
            return;
        }
        boolean b = false;
        for (int i = 0; GameData.itemList != null && i < GameData.itemList.length; ++i) {
            if (GameData.itemList[i][0] == n) {
                GameData.itemList[i][1] += n2;
                b = true;
                break;
            }
        }
        if (!b) {
            final short[][] itemList = new short[GameData.itemList.length + 1][2];
            System.arraycopy(GameData.itemList, 0, itemList, 0, GameData.itemList.length);
            itemList[itemList.length - 1][0] = (short)n;
            itemList[itemList.length - 1][1] = (short)n2;
            GameData.itemList = itemList;
        }
    }
    
    /**
     * Gives role skill n unless its id is already listed. The new Skill is appended to
     * role.equipment at the same index as its id in skillIds; refreshRoleStats walks both arrays
     * with one index, so they must stay parallel.
     */
    public static void addSkill(final Role role, final int n) {
        if (!TextUtil.contains(role.skillIds, n)) {
            role.skillIds = TextUtil.appendByte(role.skillIds, n);
            final Skill skill = new Skill(n);
            skill.updateTrainCost();
            skill.baseCost = Skill.calcMpCost(role, skill);
            skill.attackPower = Skill.calcDamage(role, skill);
            skill.buildDescription();
            role.equipment = TextUtil.appendSkill(role.equipment, skill);
        }
    }
    
    /**
     * Removes n2 units of item n across all rows with that id. Example: {{5, 2}, {5, 3}} with
     * removeItem(5, 4) empties the first row (2 left to take), takes 2 from the second, and the
     * cleanup leaves {{5, 1}}.
     */
    public static void removeItem(final int n, int n2) {
        if (GameData.itemList == null) {
            return;
        }
        for (int i = 0; n2 > 0 && i < GameData.itemList.length; ++i) {
            if (GameData.itemList[i][0] == n) {
                if (GameData.itemList[i][1] >= n2) {
                    GameData.itemList[i][1] -= n2;
                    n2 = 0;
                }
                else {
                    n2 -= GameData.itemList[i][1];
                    GameData.itemList[i][1] = 0;
                }
            }
        }
        // Runs from the end so that removing row j does not shift rows not yet checked; any row at
        // zero or below goes, whatever its id.
        for (int j = GameData.itemList.length - 1; j >= 0; --j) {
            if (GameData.itemList[j][1] <= 0) {
                GameData.itemList = TextUtil.removeAt(GameData.itemList, j);
            }
        }
    }
    
    /**
     * Puts equipment n in the bag row for its slot type, building the Equipment with n2 as its
     * second constructor argument. Example: slotTypes[n - 1] = 2 sends both the id and the
     * Equipment to row 1. Both arrays are appended together so their indices keep matching.
     */
    public static void addBagItem(final int n, final int n2) {
        if (GameData.bagItemIds == null) {
            GameData.bagItemIds = new short[4][];
        }
        GameData.bagItemIds[Equipment.slotTypes[n - 1] - 1] = TextUtil.appendShort(GameData.bagItemIds[Equipment.slotTypes[n - 1] - 1], (short)n);
        if (GameData.bagItems == null) {
            GameData.bagItems = new Equipment[4][];
        }
        final Equipment equipment = new Equipment(n, n2);
        GameData.bagItems[Equipment.slotTypes[n - 1] - 1] = TextUtil.appendEquipment(GameData.bagItems[Equipment.slotTypes[n - 1] - 1], equipment);
    }
    
    /**
     * Compares references, so only the same Role object counts as a member, not an equal one.
     */
    public static boolean isInParty(final Sprite sprite) {
        for (int i = 0; GameData.party != null && i < GameData.party.length; ++i) {
            if (sprite == GameData.party[i]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Adds n to current hp and caps it at the maximum: 900 of 1000 healed by 300 gives 1000.
     */
    private static void healHp(final Role role, final int n) {
        role.stats[3] += n;
        if (role.stats[3] > role.stats[33]) {
            role.stats[3] = role.stats[33];
        }
    }
    
    /**
     * Same as healHp for mp, capped at stats[34].
     */
    private static void healMp(final Role role, final int n) {
        role.stats[5] += n;
        if (role.stats[5] > role.stats[34]) {
            role.stats[5] = role.stats[34];
        }
    }
    
    /**
     * Loads the item tables from item.txt once; itemNames being non-null marks them as loaded.
     * Every table is indexed by item id minus 1.
     */
    public static void loadItemData() {
        if (GameData.itemNames == null) {
            final String text = TextUtil.readText("/txt/item.txt");
            GameData.itemNames = TextUtil.parseStrings(text, "itemName:", "end", "=");
            GameData.itemTypes = TextUtil.parseBytes(text, "itemType:", "end", "=");
            GameData.battleItem = TextUtil.parseBytes(text, "battleItem:", "end", "=");
            GameData.itemRunOut = TextUtil.parseBytes(text, "itemRunOut:", "end", "=");
            GameData.itemRange = TextUtil.parseBytes(text, "itemRange:", "end", "=");
            GameData.itemDefaultAni = TextUtil.getBlock(text, "itemDefaultAni:", "itemDefaultAniEnd");
            GameData.itemNotes = TextUtil.parseStrings(text, "itemNote:", "end", "=");
            GameData.itemBuyPrices = TextUtil.parseShorts(text, "itemBuyPrice:", "end", "=");
            GameData.itemSellPrices = TextUtil.parseShorts(text, "itemSellPrice:", "end", "=");
        }
    }
    
    /**
     * Applies item n to array[0] only, and does nothing if the item count is zero or below. The
     * effect is chosen by comparing the item's name from item.txt with fixed name strings, so an
     * item whose name matches none of them has no effect but still goes through the refresh, save
     * and use-up steps at the end.
     */
    public static void useItem(final Role[] array, final int n) {
        final int countItem;
        if ((countItem = countItem(n)) > 0) {
            loadItemData();
            // This first effect changes the leader's timers instead of array[0] and has no alive
            // check.
            if (GameData.itemNames[n - 1].equals("\u4f2a\u88c5\u836f")) {
                GameData.party[0].cooldown = 500;
                GameData.party[0].penalty = 400;
                GameData.party[0].buffTimer = 1000;
            }
            else if (GameData.itemNames[n - 1].equals("\u751f\u547d\u836f\u6c34(\u5c0f)")) {
                // Most effects need a living target (hp above 0); a dead target gets no effect,
                // and the item is still used up below.
                if (array[0].stats[3] > 0) {
                    healHp(array[0], 300);
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u9b54\u6cd5\u836f\u6c34(\u5c0f)")) {
                if (array[0].stats[3] > 0) {
                    healMp(array[0], 300);
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u590d\u6d3b\u836f\u6c34(\u5c0f)")) {
                // Revival works only on a target whose hp is exactly 0; otherwise a message is
                // shown and the method returns before the use-up step, so the item is kept. This
                // size restores a quarter of max hp: 1000 gives 250.
                if (array[0].stats[3] != 0) {
                    GameCanvas.instance.gameScene.showMessage("\u6b64\u4eba\u6ca1\u6b7b\u4ea1", (short)30, GameData.screenHeight / 2);
                    return;
                }
                array[0].stats[3] = array[0].stats[33] / 4;
            }
            else if (GameData.itemNames[n - 1].equals("\u6cbb\u7597\u836f\u6c34(\u5c0f)")) {
                if (array[0].stats[3] > 0) {
                    final Role role = array[0];
                    // Restores 30% of each maximum with integer math and caps it: max hp 1000 at
                    // 800 gets 300 and ends at 1000.
                    role.stats[3] += array[0].stats[33] * 30 / 100;
                    if (array[0].stats[3] > array[0].stats[33]) {
                        array[0].stats[3] = array[0].stats[33];
                    }
                    final Role role2 = array[0];
                    role2.stats[5] += array[0].stats[34] * 30 / 100;
                    if (array[0].stats[5] > array[0].stats[34]) {
                        array[0].stats[5] = array[0].stats[34];
                    }
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u6218\u6597\u6280\u5de7\u836f(\u5c0f)")) {
                if (array[0].stats[3] > 0) {
                    final Role role3 = array[0];
                    // These items raise one base stat; refreshRoleStats below then rebuilds the
                    // derived values from it.
                    ++role3.stats[19];
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u5143\u7d20\u6280\u5de7\u836f(\u5c0f)")) {
                if (array[0].stats[3] > 0) {
                    final Role role4 = array[0];
                    ++role4.stats[22];
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u9632\u62a4\u6280\u5de7\u836f(\u5c0f)")) {
                if (array[0].stats[3] > 0) {
                    final Role role5 = array[0];
                    ++role5.stats[20];
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u751f\u5b58\u6280\u5de7\u836f(\u5c0f)")) {
                if (array[0].stats[3] > 0) {
                    final Role role6 = array[0];
                    ++role6.stats[21];
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u5a01\u529b\u5f3a\u5316\u836f(\u5c0f)")) {
                if (array[0].stats[3] > 0) {
                    final Role role7 = array[0];
                    role7.stats[7] += 2;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u9b54\u6cd5\u5f3a\u5316\u836f(\u5c0f)")) {
                if (array[0].stats[3] > 0) {
                    final Role role8 = array[0];
                    role8.stats[6] += 10;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u9632\u5fa1\u5f3a\u5316\u836f(\u5c0f)")) {
                if (array[0].stats[3] > 0) {
                    final Role role9 = array[0];
                    role9.stats[8] += 2;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u751f\u547d\u5f3a\u5316\u836f(\u5c0f)")) {
                if (array[0].stats[3] > 0) {
                    final Role role10 = array[0];
                    role10.stats[4] += 10;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u751f\u547d\u836f\u6c34(\u4e2d)")) {
                if (array[0].stats[3] > 0) {
                    healHp(array[0], 800);
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u9b54\u6cd5\u836f\u6c34(\u4e2d)")) {
                if (array[0].stats[3] > 0) {
                    healMp(array[0], 800);
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u590d\u6d3b\u836f\u6c34(\u4e2d)")) {
                if (array[0].stats[3] != 0) {
                    GameCanvas.instance.gameScene.showMessage("\u6b64\u4eba\u6ca1\u6b7b\u4ea1", (short)30, GameData.screenHeight / 2);
                    return;
                }
                // The medium revival restores half of max hp: 1000 gives 500.
                array[0].stats[3] = array[0].stats[33] / 2;
            }
            else if (GameData.itemNames[n - 1].equals("\u6cbb\u7597\u836f\u6c34(\u4e2d)")) {
                if (array[0].stats[3] > 0) {
                    final Role role11 = array[0];
                    role11.stats[3] += array[0].stats[33] * 60 / 100;
                    if (array[0].stats[3] > array[0].stats[33]) {
                        array[0].stats[3] = array[0].stats[33];
                    }
                    final Role role12 = array[0];
                    role12.stats[5] += array[0].stats[34] * 60 / 100;
                    if (array[0].stats[5] > array[0].stats[34]) {
                        array[0].stats[5] = array[0].stats[34];
                    }
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u6218\u6597\u6280\u5de7\u836f(\u4e2d)")) {
                if (array[0].stats[3] > 0) {
                    array[0].stats[19] += 2;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u5143\u7d20\u6280\u5de7\u836f(\u4e2d)")) {
                if (array[0].stats[3] > 0) {
                    array[0].stats[22] += 2;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u9632\u62a4\u6280\u5de7\u836f(\u4e2d)")) {
                if (array[0].stats[3] > 0) {
                    array[0].stats[20] += 2;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u751f\u5b58\u6280\u5de7\u836f(\u4e2d)")) {
                if (array[0].stats[3] > 0) {
                    array[0].stats[21] += 2;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u5a01\u529b\u5f3a\u5316\u836f(\u4e2d)")) {
                if (array[0].stats[3] > 0) {
                    final Role role13 = array[0];
                    role13.stats[7] += 4;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u9b54\u6cd5\u5f3a\u5316\u836f(\u4e2d)")) {
                if (array[0].stats[3] > 0) {
                    final Role role14 = array[0];
                    role14.stats[6] += 20;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u9632\u5fa1\u5f3a\u5316\u836f(\u4e2d)")) {
                if (array[0].stats[3] > 0) {
                    final Role role15 = array[0];
                    role15.stats[8] += 4;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u751f\u547d\u5f3a\u5316\u836f(\u4e2d)")) {
                if (array[0].stats[3] > 0) {
                    final Role role16 = array[0];
                    role16.stats[4] += 20;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u751f\u547d\u836f\u6c34(\u5927)")) {
                if (array[0].stats[3] > 0) {
                    healHp(array[0], 1500);
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u9b54\u6cd5\u836f\u6c34(\u5927)")) {
                if (array[0].stats[3] > 0) {
                    healMp(array[0], 1500);
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u590d\u6d3b\u836f\u6c34(\u5927)")) {
                if (array[0].stats[3] != 0) {
                    GameCanvas.instance.gameScene.showMessage("\u6b64\u4eba\u6ca1\u6b7b\u4ea1", (short)30, GameData.screenHeight / 2);
                    return;
                }
                // The large revival restores hp to its full maximum.
                array[0].stats[3] = array[0].stats[33];
            }
            else if (GameData.itemNames[n - 1].equals("\u6cbb\u7597\u836f\u6c34(\u5927)")) {
                if (array[0].stats[3] > 0) {
                    array[0].stats[3] = array[0].stats[33];
                    array[0].stats[5] = array[0].stats[34];
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u6218\u6597\u6280\u5de7\u836f(\u5927)")) {
                if (array[0].stats[3] > 0) {
                    array[0].stats[19] += 4;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u5143\u7d20\u6280\u5de7\u836f(\u5927)")) {
                if (array[0].stats[3] > 0) {
                    array[0].stats[22] += 4;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u9632\u62a4\u6280\u5de7\u836f(\u5927)")) {
                if (array[0].stats[3] > 0) {
                    array[0].stats[20] += 4;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u751f\u5b58\u6280\u5de7\u836f(\u5927)")) {
                if (array[0].stats[3] > 0) {
                    array[0].stats[21] += 4;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u5a01\u529b\u5f3a\u5316\u836f(\u5927)")) {
                if (array[0].stats[3] > 0) {
                    final Role role17 = array[0];
                    role17.stats[7] += 8;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u9b54\u6cd5\u5f3a\u5316\u836f(\u5927)")) {
                if (array[0].stats[3] > 0) {
                    final Role role18 = array[0];
                    role18.stats[6] += 40;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u9632\u5fa1\u5f3a\u5316\u836f(\u5927)")) {
                if (array[0].stats[3] > 0) {
                    final Role role19 = array[0];
                    role19.stats[8] += 8;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u751f\u547d\u5f3a\u5316\u836f(\u5927)")) {
                if (array[0].stats[3] > 0) {
                    final Role role20 = array[0];
                    role20.stats[4] += 40;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u4fee\u70bc\u836f\u6c34")) {
                if (array[0].stats[3] > 0) {
                    // Adds 5 to the target's unspent ability points.
                    array[0].ability.points += 5;
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u70bc\u91d1\u836f\u6c34")) {
                if (array[0].stats[3] > 0) {
                    // The roll is 1 to 100. 1 to 60 gives 500 to 999 money, 61 to 80 gives 1000 to
                    // 1299, 81 to 90 gives 1300 to 1599, and 91 to 100 gives 1600 to 1999 (see
                    // randomRange).
                    final int randomRange = randomRange(1, 100);
                    if (randomRange <= 60) {
                        final int randomRange2 = randomRange(500, 500);
                        GameData.money += randomRange2;
                        GameCanvas.instance.gameScene.showMessage("\u83b7\u5f97\u91d1\u94b1" + randomRange2, (short)30, GameData.screenHeight / 2);
                    }
                    else if (randomRange <= 80) {
                        final int randomRange3 = randomRange(1000, 300);
                        GameData.money += randomRange3;
                        GameCanvas.instance.gameScene.showMessage("\u83b7\u5f97\u91d1\u94b1" + randomRange3, (short)30, GameData.screenHeight / 2);
                    }
                    else if (randomRange <= 90) {
                        final int randomRange4 = randomRange(1300, 300);
                        GameData.money += randomRange4;
                        GameCanvas.instance.gameScene.showMessage("\u83b7\u5f97\u91d1\u94b1" + randomRange4, (short)30, GameData.screenHeight / 2);
                    }
                    else {
                        final int randomRange5 = randomRange(1600, 400);
                        GameData.money += randomRange5;
                        GameCanvas.instance.gameScene.showMessage("\u83b7\u5f97\u91d1\u94b1" + randomRange5, (short)30, GameData.screenHeight / 2);
                    }
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u7ecf\u9a8c\u836f\u6c34")) {
                if (array[0].stats[3] > 0) {
                    // The shift binds after the multiply, so with level L the gain is 2·L·(L +
                    // 9)·10/100 + 500 + 20·L. For L = 10: 190 shifted is 380, times 10 over 100 is
                    // 38, plus 500 and 200 gives 738.
                    final int n2 = ((array[0].stats[0] + 9) * array[0].stats[0] << 1) * 10 / 100 + 500 + 20 * array[0].stats[0];
                    final Role role21 = array[0];
                    role21.stats[1] += n2;
                    GameCanvas.instance.gameScene.showMessage("\u83b7\u5f97\u7ecf\u9a8c" + n2, (short)30, GameData.screenHeight / 2);
                }
            }
            else if (GameData.itemNames[n - 1].equals("\u5c5e\u6027\u91cd\u7f6e\u836f") && array[0].stats[3] > 0) {
                array[0].ability.points += array[0].stats[19] + array[0].stats[23];
                array[0].ability.points += array[0].stats[20] + array[0].stats[24];
                array[0].ability.points += array[0].stats[21] + array[0].stats[25];
                array[0].ability.points += array[0].stats[22] + array[0].stats[26];
                final Role role22 = array[0];
                array[0].stats[23] = 0;
                role22.stats[19] = 0;
                final Role role23 = array[0];
                array[0].stats[24] = 0;
                role23.stats[20] = 0;
                final Role role24 = array[0];
                array[0].stats[25] = 0;
                role24.stats[21] = 0;
                final Role role25 = array[0];
                array[0].stats[26] = 0;
                role25.stats[22] = 0;
            }
            // Runs after every branch that did not return: derived stats are rebuilt, the whole
            // party is copied into savedRoles, and one unit is removed only when the item's
            // itemRunOut entry is 1.
            refreshRoleStats(array[0]);
            saveRoleStates(GameData.party);
            if (GameData.itemRunOut[n - 1] == 1) {
                removeItem(n, 1);
            }
        }
    }
    
    /**
     * Sums the counts of every row with id n, since more than one row can carry the same id; 0
     * when there is no list.
     */
    public static int countItem(final int n) {
        int n2 = 0;
        for (int i = 0; GameData.itemList != null && i < GameData.itemList.length; ++i) {
            if (GameData.itemList[i] != null && GameData.itemList[i][0] == n) {
                n2 += GameData.itemList[i][1];
            }
        }
        return n2;
    }
    
    /**
     * Returns the members who fight. When the current battle's preset enemy types include 25, only
     * the leader fights. Otherwise it takes the members with selected set among the first four,
     * and returns null rather than an empty array when none is selected.
     */
    public static Role[] getBattleMembers() {
        final Vector vector = new Vector<Role>();
        Role[] members = null;
        if (GameCanvas.instance.gameScene.battle != null && GameCanvas.instance.gameScene.battle.presetEnemyTypes != null && TextUtil.contains(GameCanvas.instance.gameScene.battle.presetEnemyTypes, 25)) {
            final Role[] leaderOnly = new Role[1];
            leaderOnly[0] = GameData.party[0];
            return leaderOnly;
        }
        for (int i = 0; i < 4 && i < GameData.party.length; ++i) {
            if (GameData.party[i].selected) {
                vector.addElement(GameData.party[i]);
            }
        }
        if (vector.size() > 0) {
            members = new Role[vector.size()];
            vector.copyInto(members);
        }
        return members;
    }
    
    /**
     * Ids of 0 or below are ignored. No duplicate check is made, so marking an event twice stores
     * it twice; isEventDone only tests membership.
     */
    public static void markEventDone(final int n) {
        if (n > 0) {
            GameData.doneEvents = TextUtil.appendShort(GameData.doneEvents, n);
        }
    }
    
    public static boolean isEventDone(final int n) {
        return TextUtil.containsShort(GameData.doneEvents, n);
    }
    
    /**
     * Builds role n (1-based) from roleBodies[n - 1]. A .png or .ps file makes a Role from the
     * image with columns 1 and 2 parsed as ints; an .ani file makes an AnimatedSprite from columns
     * 0 and 1. The check ignores case, and any other ending leaves role null, so initAnimation
     * below throws NullPointerException.
     */
    public static Role createRole(final int n) {
        Role role = null;
        if (!GameData.roleBodies[n - 1][0].toLowerCase().endsWith(".png") && !GameData.roleBodies[n - 1][0].toLowerCase().endsWith(".ps")) {
            if (GameData.roleBodies[n - 1][0].toLowerCase().endsWith(".ani")) {
                final Animation load = AnimationLoader.load(GameData.roleBodies[n - 1][0], GameData.roleBodies[n - 1][1]);
                role = new AnimatedSprite();
                ((AnimatedSprite)role).setFrameSet(load);
                ((AnimatedSprite)role).initHitBox(true);
            }
        }
        else {
            role = new Role(TextUtil.loadImage(GameData.roleBodies[n - 1][0]), Integer.parseInt(GameData.roleBodies[n - 1][1]), Integer.parseInt(GameData.roleBodies[n - 1][2]));
            role.initHitBox(true);
        }
        role.initAnimation(0);
        // priority holds the role id from here on; the name, the face and loadRoleData's team.txt
        // block are all found by it.
        role.priority = (byte)n;
        role.label = GameData.roleNames[role.priority - 1];
        if (GameData.roleFaces != null) {
            role.title = GameData.roleFaces[role.priority - 1];
        }
        role.zOrder = 1;
        loadRoleData(role);
        return role;
    }
    
    /**
     * Fills the role from its "role<id>:" block in team.txt, preferring the saved record for that
     * id. Without a block the role gets selected = false and no stats, so addToParty calls this
     * again.
     */
    public static void loadRoleData(final Role role) {
        final String block;
        if ((block = TextUtil.getBlock(TextUtil.readText("/txt/team.txt"), "role" + role.priority + ":", "role" + role.priority + "end")) != null) {
            role.selected = true;
            final RoleRecord findSavedRole;
            if ((findSavedRole = findSavedRole(role.priority)) != null) {
                // The saved arrays are taken as they are, so the role and its record share them
                // and later changes to either are seen by both.
                role.stats = findSavedRole.stats;
                role.ability = findSavedRole.ability;
                role.skillIds = findSavedRole.skillIds;
                role.equipment = findSavedRole.skills;
                role.equipIds = findSavedRole.equipIds;
                role.gears = findSavedRole.gears;
                ((AnimatedSprite)role).facingMode = findSavedRole.facingMode;
                role.equipSlots = TextUtil.getByteArray(block, "equipTypes");
                if (role.priority == 1) {
                    role.layer = 1;
                }
                else {
                    role.layer = 2;
                }
            }
            else {
                final int[] ints = TextUtil.parseInts(block, "baseInfo:", "end", "=");
                // A new role gets a 37-int stats array, since refreshRoleStats writes indices up
                // to 36; baseInfo fills it from index 0 and the rest stay 0.
                role.stats = new int[37];
                System.arraycopy(ints, 0, role.stats, 0, ints.length);
                final Ability ability = new Ability();
                ability.points = TextUtil.getShort(block, "\u6f5c\u80fd\u70b9");
                role.ability = ability;
                role.skillIds = TextUtil.parseBytes(block, "skill:", "end", "=");
                role.equipment = createSkills(role);
                role.equipIds = TextUtil.parseShorts(block, "equip:", "end", "=");
                final byte[] bytes = TextUtil.parseBytes(block, "equipRank:", "end", "=");
                role.gears = createEquips(role.equipIds, bytes);
                ((AnimatedSprite)role).facingMode = 1;
                role.equipSlots = TextUtil.getByteArray(block, "equipTypes");
                if (role.priority == 1) {
                    role.layer = 1;
                }
                else {
                    role.layer = 2;
                }
            }
            // Equipment arrays are padded to four slots because refreshRoleStats reads gears[0..3]
            // directly. Example: two ids {12, 40} become {12, 40, 0, 0}, and a gear array that
            // createEquips returned as null becomes four null slots.
            if (role.equipIds == null) {
                role.equipIds = new short[4];
            }
            else if (role.equipIds.length < 4) {
                final short[] equipIds = new short[4];
                System.arraycopy(role.equipIds, 0, equipIds, 0, role.equipIds.length);
                role.equipIds = null;
                role.equipIds = equipIds;
            }
            if (role.gears == null) {
                role.gears = new Equipment[4];
            }
            else if (role.gears.length < 4) {
                final Equipment[] gears = new Equipment[4];
                System.arraycopy(role.gears, 0, gears, 0, role.gears.length);
                role.gears = null;
                role.gears = gears;
            }
            if (GameData.roleFaces != null) {
                role.title = GameData.roleFaces[role.priority - 1];
            }
            // Records the role in savedRoles at once, which also runs refreshRoleStats on it.
            saveRoleStates(new Role[] { role });
            return;
        }
        if (GameData.roleFaces != null) {
            role.title = GameData.roleFaces[role.priority - 1];
        }
        role.selected = false;
    }
    
    /**
     * Appends role as the last member. A role without stats loads them here; the role then stops
     * any path it was following, and the leader's trail is built on the first join or rebuilt on
     * later ones before all followers are placed.
     */
    public static void addToParty(final Role role) {
        if (GameData.party == null) {
            GameData.party = new Role[1];
        }
        else {
            final Role[] party = new Role[GameData.party.length + 1];
            System.arraycopy(GameData.party, 0, party, 0, GameData.party.length);
            GameData.party = party;
        }
        GameData.party[GameData.party.length - 1] = role;
        if (role.stats == null) {
            loadRoleData(role);
        }
        role.stopPathing();
        role.pathable = false;
        if (GameData.party[0].trail == null) {
            GameData.party[0].buildTrail();
        }
        else {
            GameData.party[0].rebuildTrail();
        }
        refreshPartyPositions();
        // The id is added to teamIds only once, so re-adding a member who was never removed keeps
        // a single entry.
        if (!TextUtil.contains(GameData.teamIds, role.priority)) {
            GameData.teamIds = TextUtil.appendByte(GameData.teamIds, role.priority);
        }
    }
    
    /**
     * Removes the first member whose id is n; an unknown id changes nothing. Later members shift
     * left and the array is cut by one. Example: {A, B, C} without B goes {A, C, null} and then
     * {A, C}. Removing the last member skips the shift, since the cut alone drops it.
     */
    public static void removeFromParty(final int n) {
        for (int i = 0; i < GameData.party.length; ++i) {
            if (GameData.party[i].priority == n) {
                final Role role = GameData.party[i];
                boolean b = false;
                for (int j = 0; GameData.party != null && j < GameData.party.length; ++j) {
                    if (b) {
                        if (j < GameData.party.length - 1) {
                            GameData.party[j] = GameData.party[j + 1];
                        }
                        else {
                            GameData.party[j] = null;
                        }
                    }
                    else if (GameData.party[j] == role && j < GameData.party.length - 1) {
                        GameData.party[j] = GameData.party[j + 1];
                        b = true;
                    }
                }
                final Role[] party = new Role[GameData.party.length - 1];
                System.arraycopy(GameData.party, 0, party, 0, GameData.party.length - 1);
                GameData.party = party;
                GameData.party[0].rebuildTrail();
                role.initAnimation(0);
                // The removed role gets the current map size before it is left on the map on its
                // own.
                role.mapWidth = GameCanvas.instance.gameScene.mapWidth;
                role.mapHeight = GameCanvas.instance.gameScene.mapHeight;
                for (int k = 0; k < GameData.teamIds.length; ++k) {
                    if (GameData.teamIds[k] == role.priority) {
                        GameData.teamIds = TextUtil.removeAt(GameData.teamIds, k);
                        break;
                    }
                }
                System.gc();
                return;
            }
        }
    }
    
    // Followers take positions from the leader's trail, spaced battleTurnCount entries apart
    public static void refreshPartyPositions() {
        int n = 0;
        final short[][] trail = GameData.party[0].trail;
        for (int i = 0; GameData.party != null && i < GameData.party.length; ++i) {
            if (i != 0) {
                // With battleTurnCount 4, the first follower stands at trail[4] and the second at
                // trail[8], so the trail needs at least (members - 1) × battleTurnCount + 1 rows.
                GameData.party[i].x = trail[(n + 1) * GameData.battleTurnCount][0];
                GameData.party[i].y = trail[(n + 1) * GameData.battleTurnCount][1];
                GameData.party[i].setDirection(trail[(n + 1) * GameData.battleTurnCount][2]);
                // Followers advance their animation only on frames where frameIndex is a multiple
                // of their own moveInterval.
                if (GameCanvas.instance != null && GameCanvas.instance.frameIndex % GameData.party[i].moveInterval == 0) {
                    GameData.party[i].nextFrame();
                }
                ++n;
            }
        }
    }
    
    /**
     * Clears the progress, inventory and party data that a save carries. The phase, run mode,
     * revive scene and position, gameOver and isOldSave are kept, and loadGame keeps any list
     * whose stored count is zero, so clearing first stops old values from carrying into a load.
     */
    public static void clearAll() {
        GameData.clearedRoles = null;
        GameData.openedBoxes = null;
        GameData.equipIds = null;
        GameData.doneEvents = null;
        GameData.skillLevels = null;
        GameData.skillExtra = null;
        GameData.teamIds = null;
        GameData.party = null;
        GameData.itemList = null;
        GameData.bagItemIds = null;
        GameData.money = 0;
        GameData.savedRoles = null;
        GameData.bagItems = null;
    }
    
    // Divides MAX_TURNS by b, rounding up
    public static void computeBattleRows(final byte b) {
        final byte n = (byte)(GameData.MAX_TURNS / b);
        final byte n2 = (byte)(GameData.MAX_TURNS % b);
        byte rows;
        // Example: b = 4 gives 15 / 4 = 3 with remainder 3, so 4 rows; b = 5 gives exactly 3. A b
        // of 0 throws ArithmeticException.
        if (n2 > 0) {
            rows = (byte)(n + 1);
        }
        else {
            rows = n;
        }
        GameData.battleTurnCount = rows;
    }
    
    public static void refreshRoleStats(final Role role) {
        final int[] stats = role.stats;
        System.out.println("statusData=" + role.stats);
        final int skillTotal = role.stats[19] + role.stats[23];
        int gearBonus = 0;
        // Reads four gear slots directly, which the four-slot padding in loadRoleData provides.
        for (int i = 0; i < 4; ++i) {
            if (role.gears[i] != null) {
                gearBonus += role.gears[i].getCombat();
            }
        }
        // stats[27] is the combat series total: stats[19] + stats[23] plus the combat bonus of
        // every worn gear. 28 to 30 are the other three series, 31 attack, 32 defence, 33 and 34
        // the maxima of hp and mp, 35 agility and 36 evasion.
        stats[27] = skillTotal + gearBonus;
        role.stats[28] = role.getProtection();
        role.stats[29] = role.getSurvival();
        role.stats[30] = role.getElement();
        role.stats[31] = role.getAttack();
        role.stats[32] = role.getDefense();
        role.stats[33] = role.getMaxHp();
        role.stats[34] = role.getMaxMp();
        // Current hp and mp are capped after the maxima are rebuilt, so gear that lowers a maximum
        // also lowers the current value: hp 900 with a new max of 800 becomes 800.
        if (role.stats[3] > role.stats[33]) {
            role.stats[3] = role.stats[33];
        }
        if (role.stats[5] > role.stats[34]) {
            role.stats[5] = role.stats[34];
        }
        role.stats[35] = role.getAgility();
        role.stats[36] = role.getEvasion();
        // Each skill's mp cost and damage are recomputed from the new stats; equipment must hold a
        // Skill for every index of skillIds.
        if (role.skillIds != null) {
            for (int j = 0; j < role.skillIds.length; ++j) {
                role.equipment[j].baseCost = Skill.calcMpCost(role, role.equipment[j]);
                role.equipment[j].attackPower = Skill.calcDamage(role, role.equipment[j]);
                role.equipment[j].buildDescription();
            }
        }
    }
    
    /**
     * Refreshes each role and copies it into savedRoles. A matching record (roleId equal to
     * priority) gets new array references but keeps its old position. A role with no record and an
     * id above 0 gets a new record, appended one slot at a time, that also takes its current x, y
     * and direction.
     */
    public static void saveRoleStates(final Role[] array) {
        for (int i = 0; array != null && i < array.length; ++i) {
            boolean b = false;
            refreshRoleStats(array[i]);
            int n = 0;
            while (GameData.savedRoles != null && n < GameData.savedRoles.length) {
                if (GameData.savedRoles[n].roleId != array[i].priority) {
                    ++n;
                    continue;
                }
                b = true;
                GameData.savedRoles[n].stats = array[i].stats;
                GameData.savedRoles[n].ability = array[i].ability;
                GameData.savedRoles[n].skillIds = array[i].skillIds;
                GameData.savedRoles[n].skills = array[i].equipment;
                GameData.savedRoles[n].equipIds = array[i].equipIds;
                GameData.savedRoles[n].gears = array[i].gears;
                GameData.savedRoles[n].facingMode = ((AnimatedSprite)array[i]).facingMode;
                break;
            }
            if (!b && array[i].priority > 0) {
                if (GameData.savedRoles == null) {
                    GameData.savedRoles = new RoleRecord[1];
                }
                else {
                    final RoleRecord[] records = new RoleRecord[GameData.savedRoles.length + 1];
                    System.arraycopy(GameData.savedRoles, 0, records, 0, GameData.savedRoles.length);
                    GameData.savedRoles = records;
                }
                GameData.savedRoles[GameData.savedRoles.length - 1] = new RoleRecord();
                GameData.savedRoles[GameData.savedRoles.length - 1].roleId = array[i].priority;
                GameData.savedRoles[GameData.savedRoles.length - 1].stats = array[i].stats;
                GameData.savedRoles[GameData.savedRoles.length - 1].ability = array[i].ability;
                GameData.savedRoles[GameData.savedRoles.length - 1].skillIds = array[i].skillIds;
                GameData.savedRoles[GameData.savedRoles.length - 1].skills = array[i].equipment;
                GameData.savedRoles[GameData.savedRoles.length - 1].equipIds = array[i].equipIds;
                GameData.savedRoles[GameData.savedRoles.length - 1].gears = array[i].gears;
                GameData.savedRoles[GameData.savedRoles.length - 1].x = array[i].x;
                GameData.savedRoles[GameData.savedRoles.length - 1].y = array[i].y;
                GameData.savedRoles[GameData.savedRoles.length - 1].direction = array[i].direction;
                GameData.savedRoles[GameData.savedRoles.length - 1].facingMode = ((AnimatedSprite)array[i]).facingMode;
            }
        }
    }
    
    /**
     * Returns the first record with that role id, or null when none exists or savedRoles is null.
     */
    public static RoleRecord findSavedRole(final int n) {
        for (int i = 0; GameData.savedRoles != null && i < GameData.savedRoles.length; ++i) {
            if (GameData.savedRoles[i].roleId == n) {
                return GameData.savedRoles[i];
            }
        }
        return null;
    }
    
    public static boolean saveGame() {
        return saveGame(GameData.saveNameMain);
    }
    
    // Script 自动储存: the same record, in the store that loadCheckpoint reads
    public static boolean autoSave() {
        return saveGame(GameData.saveNameWin);
    }
    
    /**
     * Serializes the whole game into one record and replaces store s with it. saveRoleStates runs
     * first so every member's current arrays are in savedRoles. Returns false when writing the
     * stream or the store fails.
     */
    private static boolean saveGame(final String s) {
        saveRoleStates(GameData.party);
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        byteArrayOutputStream = new ByteArrayOutputStream();
        dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // The first three strings (name, "LV " plus the leader's level, and a timestamp) are
            // what readSaveInfo shows; loadGame skips them.
            dataOutputStream.writeUTF(GameData.roleNames[0]);
            dataOutputStream.writeUTF("LV " + GameData.party[0].stats[0]);
            final Calendar instance;
            // The month is 0-based in Calendar, hence the + 1. Parts are not zero-padded, so 9 h 7
            // min 2 s gives "9:7:2".
            final int value = (instance = Calendar.getInstance()).get(1);
            final int n = instance.get(2) + 1;
            final int value2 = instance.get(5);
            final int value3 = instance.get(11);
            final int value4 = instance.get(12);
            final int value5 = instance.get(13);
            dataOutputStream.writeUTF(new StringBuffer().append(value).append("-").append(n).append("-").append(value2).append(" ").append(value3).append(":").append(value4).append(":").append(value5).toString());
            dataOutputStream.writeByte(GameData.currentPhase);
            dataOutputStream.writeByte(GameData.runMode);
            dataOutputStream.writeByte(GameMIDlet.self.playMusic ? 1 : 0);
            // List lengths are written as one byte, which keeps the low 8 bits, and loadGame reads
            // a signed byte and treats a result of 0 or below as empty; a list of 130 entries
            // reads back as -126 and is not loaded.
            final int length = (GameData.clearedRoles != null) ? GameData.clearedRoles.length : 0;
            dataOutputStream.writeByte(length);
            if (length > 0) {
                dataOutputStream.write(GameData.clearedRoles);
            }
            final int length2 = (GameData.openedBoxes != null) ? GameData.openedBoxes.length : 0;
            dataOutputStream.writeByte(length2);
            if (length2 > 0) {
                for (int i = 0; i < length2; ++i) {
                    dataOutputStream.writeShort(GameData.openedBoxes[i]);
                }
            }
            final int length3 = (GameData.equipIds != null) ? GameData.equipIds.length : 0;
            dataOutputStream.writeByte(length3);
            if (length3 > 0) {
                for (int j = 0; j < length3; ++j) {
                    dataOutputStream.writeShort(GameData.equipIds[j]);
                }
            }
            final int length4 = (GameData.doneEvents != null) ? GameData.doneEvents.length : 0;
            dataOutputStream.writeByte(length4);
            if (length4 > 0) {
                for (int k = 0; k < length4; ++k) {
                    dataOutputStream.writeShort(GameData.doneEvents[k]);
                }
            }
            final int length5 = (GameData.skillLevels != null) ? GameData.skillLevels.length : 0;
            dataOutputStream.writeByte(length5);
            if (length5 > 0) {
                for (int l = 0; l < length5; ++l) {
                    dataOutputStream.writeShort(GameData.skillLevels[l]);
                }
            }
            final int length6 = (GameData.skillExtra != null) ? GameData.skillExtra.length : 0;
            dataOutputStream.writeByte(length6);
            if (length6 > 0) {
                for (int index = 0; index < length6; ++index) {
                    dataOutputStream.writeShort(GameData.skillExtra[index]);
                }
            }
            dataOutputStream.writeShort(GameData.currentTask);
            // teamIds is used without a null check, so the party must have been built before
            // saving.
            dataOutputStream.writeByte(GameData.teamIds.length);
            dataOutputStream.write(GameData.teamIds);
            if (GameData.itemList != null) {
                dataOutputStream.writeShort(GameData.itemList.length);
                for (int n2 = 0; n2 < GameData.itemList.length; ++n2) {
                    dataOutputStream.writeShort(GameData.itemList[n2][0]);
                    dataOutputStream.writeShort(GameData.itemList[n2][1]);
                }
            }
            else {
                dataOutputStream.writeShort(0);
            }
            // Each of the four bag rows is a short count followed by ids. An id above 0 also
            // carries its quality, socket count and socket pairs, socket capacity and 21 bonus
            // shorts (B to V); ids of 0 or below write the id only. loadGame reads the same
            // sequence, so bagItemIds needs four rows here.
            for (int n3 = 0; n3 < 4; ++n3) {
                final int length7 = (GameData.bagItemIds[n3] != null) ? GameData.bagItemIds[n3].length : 0;
                dataOutputStream.writeShort(length7);
                if (length7 > 0) {
                    for (int n4 = 0; n4 < length7; ++n4) {
                        final short n5 = GameData.bagItemIds[n3][n4];
                        dataOutputStream.writeShort(n5);
                        if (n5 > 0) {
                            dataOutputStream.writeByte(GameData.bagItems[n3][n4].quality);
                            if (GameData.bagItems[n3][n4].filledSockets > 0) {
                                dataOutputStream.writeByte(GameData.bagItems[n3][n4].filledSockets);
                                for (int n6 = 0; n6 < GameData.bagItems[n3][n4].filledSockets; ++n6) {
                                    for (int n7 = 0; n7 < 2; ++n7) {
                                        dataOutputStream.writeShort(GameData.bagItems[n3][n4].sockets[n6][n7]);
                                    }
                                }
                            }
                            else {
                                dataOutputStream.writeByte(0);
                            }
                            dataOutputStream.writeByte(GameData.bagItems[n3][n4].socketCount);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusB);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusC);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusD);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusE);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusF);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusG);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusH);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusI);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusJ);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusK);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusL);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusM);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusN);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusO);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusP);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusQ);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusR);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusS);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusT);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusU);
                            dataOutputStream.writeShort(GameData.bagItems[n3][n4].bonusV);
                        }
                    }
                }
            }
            // A negative money value is stored, and also set in memory, as 999999999; loadGame
            // would turn a negative read into 99999 instead.
            if (GameData.money < 0) {
                GameData.money = 999999999;
            }
            dataOutputStream.writeInt(GameData.money);
            // Each record: role id, stats count and ints, ability points, skill count with id,
            // level, max level and series per skill, equipment count with the same per-item layout
            // as the bag, then x, y, direction and facing mode.
            dataOutputStream.writeByte((GameData.savedRoles != null) ? GameData.savedRoles.length : 0);
            for (int n9 = 0; GameData.savedRoles != null && n9 < GameData.savedRoles.length; ++n9) {
                dataOutputStream.writeByte(GameData.savedRoles[n9].roleId);
                dataOutputStream.writeByte(GameData.savedRoles[n9].stats.length);
                for (int n11 = 0; n11 < GameData.savedRoles[n9].stats.length; ++n11) {
                    dataOutputStream.writeInt(GameData.savedRoles[n9].stats[n11]);
                }
                dataOutputStream.writeShort(GameData.savedRoles[n9].ability.points);
                if (GameData.savedRoles[n9].skillIds != null) {
                    dataOutputStream.writeByte(GameData.savedRoles[n9].skillIds.length);
                    for (int n12 = 0; n12 < GameData.savedRoles[n9].skillIds.length; ++n12) {
                        dataOutputStream.writeByte(GameData.savedRoles[n9].skillIds[n12]);
                        dataOutputStream.writeByte(GameData.savedRoles[n9].skills[n12].level);
                        dataOutputStream.writeByte(GameData.savedRoles[n9].skills[n12].maxLevel);
                        dataOutputStream.writeByte(GameData.savedRoles[n9].skills[n12].series);
                    }
                }
                else {
                    dataOutputStream.writeByte(0);
                }
                if (GameData.savedRoles[n9].equipIds != null) {
                    dataOutputStream.writeShort(GameData.savedRoles[n9].equipIds.length);
                    for (int n13 = 0; n13 < GameData.savedRoles[n9].equipIds.length; ++n13) {
                        final short n14 = GameData.savedRoles[n9].equipIds[n13];
                        dataOutputStream.writeShort(n14);
                        if (n14 > 0) {
                            dataOutputStream.writeByte(GameData.savedRoles[n9].gears[n13].quality);
                            if (GameData.savedRoles[n9].gears[n13].filledSockets > 0) {
                                dataOutputStream.writeByte(GameData.savedRoles[n9].gears[n13].filledSockets);
                                for (int n15 = 0; n15 < GameData.savedRoles[n9].gears[n13].filledSockets; ++n15) {
                                    for (int n16 = 0; n16 < 2; ++n16) {
                                        dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].sockets[n15][n16]);
                                    }
                                }
                            }
                            else {
                                dataOutputStream.writeByte(0);
                            }
                            dataOutputStream.writeByte(GameData.savedRoles[n9].gears[n13].socketCount);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusB);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusC);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusD);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusE);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusF);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusG);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusH);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusI);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusJ);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusK);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusL);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusM);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusN);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusO);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusP);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusQ);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusR);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusS);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusT);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusU);
                            dataOutputStream.writeShort(GameData.savedRoles[n9].gears[n13].bonusV);
                        }
                    }
                }
                else {
                    dataOutputStream.writeShort(0);
                }
                // Only the leader's record gets its position refreshed here; other records keep
                // the position from when they were created.
                if (GameData.savedRoles[n9].roleId == GameData.party[0].priority) {
                    GameData.savedRoles[n9].x = GameData.party[0].x;
                    GameData.savedRoles[n9].y = GameData.party[0].y;
                    GameData.savedRoles[n9].direction = GameData.party[0].direction;
                }
                dataOutputStream.writeShort(GameData.savedRoles[n9].x);
                dataOutputStream.writeShort(GameData.savedRoles[n9].y);
                dataOutputStream.writeByte(GameData.savedRoles[n9].direction);
                dataOutputStream.writeByte(GameData.savedRoles[n9].facingMode);
            }
            // The trailer ends with the first role name a second time; loadGame reads that one
            // into roleNames[0].
            dataOutputStream.writeShort(GameData.liveBackScene);
            dataOutputStream.writeByte(GameData.liveBackPos);
            dataOutputStream.writeBoolean(GameData.gameOver);
            dataOutputStream.writeUTF(GameData.roleNames[0]);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            return writeRecord(s, byteArray);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    // Returns the name, level text and timestamp stored at the head of the main save
    public static String[] readSaveInfo() {
        // An empty store leaves record null, so the read below throws and the generic catch
        // returns null; a missing store returns null without a trace. The store is closed in
        // finally whenever it was opened.
        RecordStore recordStore = null;
        try {
            byte[] record = null;
            final RecordEnumeration enumeration;
            if ((enumeration = (recordStore = RecordStore.openRecordStore(GameData.saveNameMain, false)).enumerateRecords(null, null, false)).hasNextElement()) {
                record = recordStore.getRecord(enumeration.nextRecordId());
            }
            final DataInputStream dataInputStream;
            final String utf = (dataInputStream = new DataInputStream(new ByteArrayInputStream(record))).readUTF();
            final String utf2 = dataInputStream.readUTF();
            return new String[] { utf, utf2, dataInputStream.readUTF() };
        }
        catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreNotFoundException ex2) {}
        catch (RecordStoreException ex3) {
            ex3.printStackTrace();
        }
        catch (IOException ex4) {
            ex4.printStackTrace();
        }
        catch (Exception ex5) {
            ex5.printStackTrace();
        }
        finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (RecordStoreNotOpenException ex6) {
                ex6.printStackTrace();
            }
            catch (RecordStoreException ex7) {
                ex7.printStackTrace();
            }
        }
        return null;
    }
    
    // Reads the fields in the order saveGame writes them
    private static boolean loadGame(final String s) {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        final byte[] record;
        if ((record = readRecord(s)) != null) {
            byteArrayInputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                // Skips the name, level and timestamp header.
                dataInputStream.readUTF();
                dataInputStream.readUTF();
                dataInputStream.readUTF();
                GameData.currentPhase = dataInputStream.readByte();
                GameData.runMode = dataInputStream.readByte();
                GameMIDlet.self.playMusic = (dataInputStream.readByte() == 1);
                final byte byte1;
                // Each list is replaced only when its stored count is above zero; a count of zero
                // keeps the value already in memory instead of clearing it.
                if ((byte1 = dataInputStream.readByte()) > 0) {
                    GameData.clearedRoles = new byte[byte1];
                    for (int i = 0; i < byte1; ++i) {
                        GameData.clearedRoles[i] = dataInputStream.readByte();
                    }
                }
                final byte byte2;
                if ((byte2 = dataInputStream.readByte()) > 0) {
                    GameData.openedBoxes = new short[byte2];
                    for (int j = 0; j < byte2; ++j) {
                        GameData.openedBoxes[j] = dataInputStream.readShort();
                    }
                }
                final byte byte3;
                if ((byte3 = dataInputStream.readByte()) > 0) {
                    GameData.equipIds = new short[byte3];
                    for (int k = 0; k < byte3; ++k) {
                        GameData.equipIds[k] = dataInputStream.readShort();
                    }
                }
                final byte byte4;
                if ((byte4 = dataInputStream.readByte()) > 0) {
                    GameData.doneEvents = new short[byte4];
                    for (int l = 0; l < byte4; ++l) {
                        GameData.doneEvents[l] = dataInputStream.readShort();
                    }
                }
                final byte byte5;
                if ((byte5 = dataInputStream.readByte()) > 0) {
                    GameData.skillLevels = new short[byte5];
                    for (int n = 0; n < byte5; ++n) {
                        GameData.skillLevels[n] = dataInputStream.readShort();
                    }
                }
                final byte byte6;
                if ((byte6 = dataInputStream.readByte()) > 0) {
                    GameData.skillExtra = new short[byte6];
                    for (int index = 0; index < byte6; ++index) {
                        GameData.skillExtra[index] = dataInputStream.readShort();
                    }
                }
                GameData.currentTask = dataInputStream.readShort();
                final byte byte7;
                if ((byte7 = dataInputStream.readByte()) > 0) {
                    // With a zero count teamIds keeps its previous value, which loadSavedGame and
                    // loadCheckpoint then iterate.
                    GameData.teamIds = new byte[byte7];
                    for (int n2 = 0; n2 < GameData.teamIds.length; ++n2) {
                        GameData.teamIds[n2] = dataInputStream.readByte();
                    }
                }
                final short short1;
                if ((short1 = dataInputStream.readShort()) > 0) {
                    GameData.itemList = new short[short1][2];
                    for (int n3 = 0; n3 < GameData.itemList.length; ++n3) {
                        GameData.itemList[n3][0] = dataInputStream.readShort();
                        GameData.itemList[n3][1] = dataInputStream.readShort();
                    }
                }
                // Bag rows are always rebuilt as four rows, and a row with a count of zero stays
                // null.
                GameData.bagItemIds = new short[4][];
                GameData.bagItems = new Equipment[4][];
                for (int n4 = 0; n4 < 4; ++n4) {
                    final short short2;
                    if ((short2 = dataInputStream.readShort()) > 0) {
                        GameData.bagItemIds[n4] = new short[short2];
                        GameData.bagItems[n4] = new Equipment[short2];
                        for (int n5 = 0; n5 < short2; ++n5) {
                            // An id of 0 or below has no detail fields in the record and leaves a
                            // null Equipment at that index.
                            final short itemId = dataInputStream.readShort();
                            GameData.bagItemIds[n4][n5] = itemId;
                            if (itemId > 0) {
                                GameData.bagItems[n4][n5] = new Equipment(itemId);
                                GameData.bagItems[n4][n5].quality = dataInputStream.readByte();
                                GameData.bagItems[n4][n5].filledSockets = dataInputStream.readByte();
                                if (GameData.bagItems[n4][n5].filledSockets > 0) {
                                    GameData.bagItems[n4][n5].sockets = new short[GameData.bagItems[n4][n5].filledSockets][2];
                                    for (int n6 = 0; n6 < GameData.bagItems[n4][n5].filledSockets; ++n6) {
                                        for (int n7 = 0; n7 < 2; ++n7) {
                                            GameData.bagItems[n4][n5].sockets[n6][n7] = dataInputStream.readShort();
                                        }
                                    }
                                }
                                GameData.bagItems[n4][n5].socketCount = dataInputStream.readByte();
                                GameData.bagItems[n4][n5].bonusB = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusC = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusD = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusE = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusF = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusG = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusH = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusI = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusJ = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusK = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusL = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusM = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusN = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusO = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusP = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusQ = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusR = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusS = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusT = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusU = dataInputStream.readShort();
                                GameData.bagItems[n4][n5].bonusV = dataInputStream.readShort();
                                // Qualities 1 to 4 each get a fixed color; any other value keeps
                                // the color that the Equipment constructor set. refresh() runs
                                // after all fields are set.
                                switch (GameData.bagItems[n4][n5].quality) {
                                    case 1: {
                                        GameData.bagItems[n4][n5].color = 16777215;
                                        break;
                                    }
                                    case 2: {
                                        GameData.bagItems[n4][n5].color = 255;
                                        break;
                                    }
                                    case 3: {
                                        GameData.bagItems[n4][n5].color = 16315140;
                                        break;
                                    }
                                    case 4: {
                                        GameData.bagItems[n4][n5].color = 15229979;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                GameData.bagItems[n4][n5].refresh();
                            }
                        }
                    }
                }
                // A negative stored amount becomes 99999.
                if ((GameData.money = dataInputStream.readInt()) < 0) {
                    GameData.money = 99999;
                }
                final byte byte8;
                // savedRoles is replaced only when the stored count is above zero; a count of 0
                // stats leaves that record's stats null.
                if ((byte8 = dataInputStream.readByte()) > 0) {
                    GameData.savedRoles = new RoleRecord[byte8];
                    for (int n8 = 0; GameData.savedRoles != null && n8 < GameData.savedRoles.length; ++n8) {
                        GameData.savedRoles[n8] = new RoleRecord();
                        GameData.savedRoles[n8].roleId = dataInputStream.readByte();
                        final byte byte9;
                        if ((byte9 = dataInputStream.readByte()) > 0) {
                            GameData.savedRoles[n8].stats = new int[byte9];
                            for (int n9 = 0; n9 < byte9; ++n9) {
                                GameData.savedRoles[n8].stats[n9] = dataInputStream.readInt();
                            }
                        }
                        GameData.savedRoles[n8].ability = new Ability();
                        GameData.savedRoles[n8].ability.points = dataInputStream.readShort();
                        final byte byte10;
                        if ((byte10 = dataInputStream.readByte()) > 0) {
                            GameData.savedRoles[n8].skillIds = new byte[byte10];
                            GameData.savedRoles[n8].skills = new Skill[byte10];
                            for (int n11 = 0; n11 < GameData.savedRoles[n8].skillIds.length; ++n11) {
                                final byte skillId = dataInputStream.readByte();
                                GameData.savedRoles[n8].skillIds[n11] = skillId;
                                GameData.savedRoles[n8].skills[n11] = new Skill(skillId);
                                GameData.savedRoles[n8].skills[n11].level = dataInputStream.readByte();
                                GameData.savedRoles[n8].skills[n11].maxLevel = dataInputStream.readByte();
                                GameData.savedRoles[n8].skills[n11].series = dataInputStream.readByte();
                                // The training cost is recomputed after the stored level is set.
                                GameData.savedRoles[n8].skills[n11].updateTrainCost();
                            }
                        }
                        final short short3;
                        if ((short3 = dataInputStream.readShort()) > 0) {
                            GameData.savedRoles[n8].equipIds = new short[short3];
                            GameData.savedRoles[n8].gears = new Equipment[short3];
                            for (int n12 = 0; n12 < GameData.savedRoles[n8].equipIds.length; ++n12) {
                                final short equipId = dataInputStream.readShort();
                                GameData.savedRoles[n8].equipIds[n12] = equipId;
                                if (equipId > 0) {
                                    GameData.savedRoles[n8].gears[n12] = new Equipment(equipId);
                                    GameData.savedRoles[n8].gears[n12].quality = dataInputStream.readByte();
                                    GameData.savedRoles[n8].gears[n12].filledSockets = dataInputStream.readByte();
                                    if (GameData.savedRoles[n8].gears[n12].filledSockets > 0) {
                                        GameData.savedRoles[n8].gears[n12].sockets = new short[GameData.savedRoles[n8].gears[n12].filledSockets][2];
                                        for (int n13 = 0; n13 < GameData.savedRoles[n8].gears[n12].filledSockets; ++n13) {
                                            for (int n14 = 0; n14 < 2; ++n14) {
                                                GameData.savedRoles[n8].gears[n12].sockets[n13][n14] = dataInputStream.readShort();
                                            }
                                        }
                                    }
                                    GameData.savedRoles[n8].gears[n12].socketCount = dataInputStream.readByte();
                                    GameData.savedRoles[n8].gears[n12].bonusB = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusC = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusD = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusE = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusF = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusG = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusH = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusI = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusJ = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusK = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusL = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusM = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusN = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusO = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusP = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusQ = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusR = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusS = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusT = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusU = dataInputStream.readShort();
                                    GameData.savedRoles[n8].gears[n12].bonusV = dataInputStream.readShort();
                                    switch (GameData.savedRoles[n8].gears[n12].quality) {
                                        case 1: {
                                            GameData.savedRoles[n8].gears[n12].color = 16777215;
                                            break;
                                        }
                                        case 2: {
                                            GameData.savedRoles[n8].gears[n12].color = 255;
                                            break;
                                        }
                                        case 3: {
                                            GameData.savedRoles[n8].gears[n12].color = 16315140;
                                            break;
                                        }
                                        case 4: {
                                            GameData.savedRoles[n8].gears[n12].color = 15229979;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    GameData.savedRoles[n8].gears[n12].refresh();
                                }
                            }
                        }
                        GameData.savedRoles[n8].x = dataInputStream.readShort();
                        GameData.savedRoles[n8].y = dataInputStream.readShort();
                        GameData.savedRoles[n8].direction = dataInputStream.readByte();
                        GameData.savedRoles[n8].facingMode = dataInputStream.readByte();
                    }
                }
                GameData.liveBackScene = dataInputStream.readShort();
                GameData.liveBackPos = dataInputStream.readByte();
                GameData.gameOver = dataInputStream.readBoolean();
                GameData.roleNames[0] = dataInputStream.readUTF();
            }
            catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
            if (!s.equals(GameData.saveNameWin)) {
                GameData.isOldSave = true;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Defeat halves money with integer division (7 becomes 3) and restores every member with stats
     * to full hp and mp.
     */
    public static void handleDefeat() {
        GameData.money /= 2;
        for (int i = 0; GameData.party != null && i < GameData.party.length; ++i) {
            if (GameData.party[i].stats != null) {
                GameData.party[i].stats[3] = GameData.party[i].stats[33];
                GameData.party[i].stats[5] = GameData.party[i].stats[34];
            }
        }
    }
    
    // True if the equipment id is in the bag or worn by the given role
    public static boolean hasEquipment(final int roleId, final int itemId) {
        // The bag check ignores roleId: any bag row holding the id returns true. Only the
        // worn-gear check below is limited to the party member with that role id, so a role not in
        // the party can match only through the bag.
        for (int j = 0; GameData.bagItemIds != null && j < GameData.bagItemIds.length; ++j) {
            for (int k = 0; GameData.bagItemIds[j] != null && k < GameData.bagItemIds[j].length; ++k) {
                if (GameData.bagItemIds[j][k] == itemId) {
                    return true;
                }
            }
        }
        for (int i = 0; i < GameData.party.length; ++i) {
            if (GameData.party[i].priority == roleId && TextUtil.containsShort(GameData.party[i].equipIds, itemId)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Only the leader's skill list is searched.
     */
    public static boolean leaderHasSkill(final int n) {
        return TextUtil.contains(GameData.party[0].skillIds, n);
    }
    
    /**
     * Builds one Skill per id in the same order, keeping skillIds and the result parallel; returns
     * null when the role has no skill ids.
     */
    private static Skill[] createSkills(final Role role) {
        if (role.skillIds != null) {
            final Skill[] array = new Skill[role.skillIds.length];
            for (int i = 0; i < role.skillIds.length; ++i) {
                array[i] = new Skill(role.skillIds[i]);
                array[i].updateTrainCost();
            }
            return array;
        }
        return null;
    }
    
    /**
     * Pairs each id with the rank at the same index. Example: ids {3, 0, 7} with ranks {1, 0, 2}
     * give {E(3, 1), null, E(7, 2)}. Returns null when there are no ids or the two arrays differ
     * in length.
     */
    private static Equipment[] createEquips(final short[] array, final byte[] array2) {
        if (array == null) {
            return null;
        }
        if (array.length != array2.length) {
            return null;
        }
        if (array != null) {
            final Equipment[] array3 = new Equipment[array.length];
            for (int i = 0; i < array.length; ++i) {
                if (array[i] > 0) {
                    array3[i] = new Equipment(array[i], array2[i]);
                }
            }
            return array3;
        }
        return null;
    }
    
    // Builds rank-1 equipment for each id row of the bag
    private static Equipment[][] createBagEquipment(final short[][] array) {
        Equipment[][] array2 = null;
        if (array != null) {
            // Row and entry counts are narrowed to byte, so each must stay at or below 127; null
            // rows stay null.
            final byte rows = (byte)array.length;
            array2 = new Equipment[rows][];
            for (int i = 0; i < rows; ++i) {
                if (array[i] != null) {
                    final byte count = (byte)array[i].length;
                    array2[i] = new Equipment[count];
                    for (int j = 0; j < count; ++j) {
                        array2[i][j] = new Equipment(array[i][j], 1);
                    }
                }
            }
        }
        return array2;
    }
    
    /**
     * Returns n plus a value from 0 to n2 - 1, so (1600, 400) gives 1600 to 1999 and (1, 100)
     * gives 1 to 100.
     */
    private static int randomRange(final int n, final int n2) {
        if (GameData.random == null) {
            GameData.random = new Random();
        }
        return n + Math.abs(GameData.random.nextInt()) % n2;
    }
    
    // False when the store could not be emptied, reopened or written; the store is closed either way.
    private static boolean writeRecord(final String s, final byte[] array) {
        RecordStore openRecordStore = null;
        try {
            // Opening with create, closing and deleting empties the store before it is created
            // again, so it holds just the new record and readRecord's first enumerated record is
            // always this one.
            openRecordStore = RecordStore.openRecordStore(s, true);
            openRecordStore.closeRecordStore();
            RecordStore.deleteRecordStore(s);
            openRecordStore = RecordStore.openRecordStore(s, true);
        }
        catch (RecordStoreFullException ex) {
            ex.printStackTrace();
            return false;
        }
        catch (RecordStoreNotFoundException ex2) {
            ex2.printStackTrace();
            return false;
        }
        catch (RecordStoreException ex3) {
            ex3.printStackTrace();
            return false;
        }
        try {
            openRecordStore.addRecord(array, 0, array.length);
            return true;
        }
        catch (RecordStoreNotOpenException ex4) {
            ex4.printStackTrace();
        }
        catch (RecordStoreFullException ex5) {
            ex5.printStackTrace();
        }
        catch (RecordStoreException ex6) {
            ex6.printStackTrace();
        }
        finally {
            try {
                openRecordStore.closeRecordStore();
            }
            catch (RecordStoreException ex7) {
                ex7.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * Returns the first record found in store s, or null when the store is missing, empty or fails
     * to open; a missing store is not created.
     */
    private static byte[] readRecord(final String s) {
        byte[] array = null;
        try {
            final RecordStore open;
            final RecordEnumeration enumeration;
            if ((enumeration = (open = RecordStore.openRecordStore(s, false)).enumerateRecords(null, null, false)).hasNextElement()) {
                array = open.getRecord(enumeration.nextRecordId());
            }
            open.closeRecordStore();
        }
        catch (RecordStoreFullException ex) {
            ex.printStackTrace();
            return null;
        }
        catch (RecordStoreNotFoundException ex2) {
            ex2.printStackTrace();
            return null;
        }
        catch (RecordStoreException ex3) {
            ex3.printStackTrace();
            return null;
        }
        if (array != null) {
            return array;
        }
        return null;
    }
    
    /**
     * Writes the settings record in the exact order loadBattleConfig reads it; the result of
     * writeRecord is not checked.
     */
    public static void saveGameConfig() {
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        byteArrayOutputStream = new ByteArrayOutputStream();
        dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i = 0; i < GameData.stageCounts.length; ++i) {
                dataOutputStream.writeShort(GameData.stageCounts[i]);
            }
            for (int j = 0; j < GameData.stageValues.length; ++j) {
                dataOutputStream.writeShort(GameData.stageValues[j]);
            }
            dataOutputStream.writeBoolean(GameData.flagA);
            dataOutputStream.writeBoolean(GameData.flagB);
            dataOutputStream.write(GameData.flagBytes);
            dataOutputStream.writeShort(GameData.valueC);
            dataOutputStream.writeShort(GameData.valueD);
            dataOutputStream.write(GameData.flagBytes2);
            dataOutputStream.writeBoolean(GameData.flagC);
            dataOutputStream.writeBoolean(GameData.flagD);
            dataOutputStream.writeBoolean(GameData.flagE);
            dataOutputStream.writeByte(GameData.valueA);
            dataOutputStream.writeByte(GameData.valueB);
            dataOutputStream.write(GameData.flagBytes3);
            // The extraList length goes out as a short, and loadBattleConfig keeps its old
            // extraList when this count is 0.
            final int n = (GameData.extraList != null) ? GameData.extraList.length : 0;
            dataOutputStream.writeShort(n);
            if (n > 0) {
                for (int k = 0; k < n; ++k) {
                    dataOutputStream.writeShort(GameData.extraList[k]);
                }
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            writeRecord(GameData.saveNameSms, byteArray);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads the prize lists from text s, loading the item tables first. The gift box list is
     * parsed only while flagD is false; otherwise giftBoxItems keeps its previous value.
     */
    public static void loadErnieLists(final String s) {
        loadItemData();
        GameData.ernieMoneyList = TextUtil.getShortArray(s, "ErnieMoneyList");
        GameData.ernieItemList = TextUtil.getShortArray(s, "ErnieGetItemList");
        GameData.ernieEquipList = TextUtil.getShortArray(s, "ErnieGetEquipList");
        if (!GameData.flagD) {
            GameData.giftBoxItems = TextUtil.parseShortRows(s, "GiftBoxItemList:", "end", "=");
        }
    }
}
