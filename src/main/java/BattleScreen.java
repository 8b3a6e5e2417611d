/*
 * Runs one turn-based battle between the party in units and up to four enemies, from loading until
 * victory or defeat. loadBattle reads layouts, enemy rows and party skills from text resources and
 * sorts every fighter into turnOrder by agility. paint is then called each frame: it draws the
 * scene for battleState and steps actionFrame, and at frame 20 it calls advanceTurn, which sets up
 * the next actor in turnOrder or ends the round. Damage lands at fixed frames inside paint,
 * drawEnemyAttack and applySkill, which all write the shared enemyStats rows and each Role's stats
 * array. units must be set before loadBattle runs.
 */
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Targets share one id space. Values below 10 are indexes into units, and values from 10 up are an
 * enemy index plus 10; turnOrder and each Role's spawnPos both use it. A Role's animDelay picks
 * its action: 0 is a normal attack, 1 is the skill at animStep in buffs and inventory, 2 is an
 * item, and 3 is set for members at 0 hp so that their turn is skipped.
 */
public final class BattleScreen
{
    /**
     * 加载阶段：0=背景淡入, 1=就绪
     */
    byte phase;
    /**
     * 背景是否已加载完成
     */
    boolean introReady = false;
    /**
     * 加载进度百分比(0-100)
     */
    private byte loadProgress;
    /**
     * 淡入效果当前值
     */
    private byte fadeLevel;
    /**
     * 背景淡入图片
     */
    Image backgroundImage;
    /**
     * 按进度裁剪显示的加载图片
     */
    Image fadeImage;
    /**
     * 右下角显示的图片
     */
    Image overlayImage;
    /**
     * 视口宽度
     */
    private short viewWidth = GameData.screenWidth;
    /**
     * 视口高度
     */
    private short viewHeight = GameData.screenHeight;
    /**
     * 当前战斗状态: 1=主菜单 2=我方行动 3=敌方攻击 4=胜利消息 5=战斗失败 6/7=复活提示
     */
    byte battleState;
    /**
     * 当前子状态: 0=行动选择 1=选目标 2=选技能 3=选目标(技能) 4=道具列表 5=选目标(道具)
     */
    byte subState;
    /**
     * 确认对话框文字
     */
    private String[] popupText;
    /**
     * 光标图片
     */
    private Image cursorImage;
    /**
     * 战斗背景地图
     */
    private Image mapImage;
    /**
     * 指向目标的手指图片
     */
    private Image fingerImage;
    /**
     * 精英怪发光效果图片
     */
    private Image glowImage;
    /**
     * 普通怪阴影图片
     */
    private Image shadowImage;
    /**
     * 菜单字体图
     */
    private Image menuFontImage;
    /**
     * 菜单字体分割图
     */
    private Image[] menuFontPieces;
    /**
     * 白色数字字体图
     */
    private Image numberWhiteImage;
    /**
     * 白色数字分割图
     */
    private Image[] whiteNumberDigits;
    /**
     * 蓝色数字字体图
     */
    private Image numberBlueImage;
    /**
     * 蓝色数字分割图
     */
    private Image[] blueNumberDigits;
    /**
     * 装备图标
     */
    private Image equipIcon;
    /**
     * 装备图标分割图
     */
    private Image equipIconCut;
    /**
     * 加减按钮图
     */
    private Image addDelImage;
    /**
     * 加减按钮分割图
     */
    private Image addDelCut;
    /**
     * 箭头
     */
    private Image arrowImage;
    /**
     * 箭头分割图
     */
    private Image[] arrowFrames;
    /**
     * 气图标
     */
    private Image qiImage;
    /**
     * 底部面板高度
     */
    private short bottomBarHeight;
    /**
     * 敌方怪物图片
     */
    Image[] enemyImages;
    /**
     * 全局敌方名
     */
    private String[] enemyNames;
    /**
     * 敌方数值
     */
    int[][] enemyStats;
    /**
     * 本场敌方显示名
     */
    private String[] enemyDisplayNames;
    /**
     * 敌方携带道具ID
     */
    private short[][] enemyItems;
    /**
     * 掉落概率
     */
    private short[][] enemyItemRates;
    /**
     * 敌方图片文件名
     */
    private String[] enemyImageNames;
    /**
     * 敌方技能
     */
    private byte[][] enemySkills;
    /**
     * 动画帧计数
     */
    private byte animTick;
    /**
     * 战斗循环主标志
     */
    boolean battleReady = false;
    /**
     * 菜单选中项
     */
    byte menuSelection;
    /**
     * 攻击动画帧数计数(0-20)
     */
    private int actionFrame;
    /**
     * 受击闪白的像素暂存
     */
    private int[][] flashPixels;
    /**
     * 敌方图抖动偏移X
     */
    private byte[] enemyOffsetX;
    /**
     * 我方图抖动偏移X
     */
    private byte[] unitOffsetX;
    /**
     * 我方图抖动偏移Y
     */
    private byte[] unitOffsetY;
    /**
     * Passed unchanged to TextUtil.drawRoleStatus for every party member's status block in the
     * bottom panel; nothing in this class writes it after the initialiser.
     */
    private short panelOffset = 48;
    /**
     * 敌人死亡闪烁计时器
     */
    Timer damageTimer;
    /**
     * 上下浮动值
     */
    private byte bobOffset;
    /**
     * 消息文本行
     */
    String[] resultText;
    /**
     * 逐句显示文字的位置
     */
    byte resultIndex;
    /**
     * 当前行动的敌方索引
     */
    private byte targetEnemy;
    /**
     * 当前攻击目标的我方编号
     */
    private byte targetUnit;
    /**
     * 敏捷排序:[角色id,敏捷值]
     */
    private short[][] turnOrder;
    /**
     * 敌方数量
     */
    byte enemyCount = 0;
    /**
     * 角色行动顺序
     */
    byte[] unitOrder;
    /**
     * 当前角色行动索引
     */
    byte currentOrderIndex;
    /**
     * 敌方X坐标列表
     */
    private short[] enemyX = null;
    /**
     * 敌方Y坐标列表
     */
    private short[] enemyY = null;
    /**
     * 当前行动序号
     */
    private byte turnIndex;
    /**
     * 我方角色X坐标
     */
    private short[] unitX;
    /**
     * 我方角色Y坐标
     */
    private short[] unitY;
    /**
     * Copied into autoRound when a round ends (in advanceTurn and resetTurn), so a change here
     * only takes effect from the next round.
     */
    boolean autoMode;
    /**
     * 为真时全员自动普通攻击
     */
    boolean autoRound;
    /**
     * 我方角色列表
     */
    Role[] units;
    /**
     * 当前行动角色
     */
    byte activeUnit;
    /**
     * 当前技能选中索引
     */
    byte selectedSkill;
    /**
     * 当前道具选中索引
     */
    byte selectedItem;
    /**
     * 战斗中可用的道具列表
     */
    short[][] playerMagicList;
    /**
     * 敌方当前行动类型: 0=普通攻击 1=技能
     */
    private byte enemySkillType;
    /**
     * 敌方当前技能
     */
    private byte enemySkillId;
    /**
     * 保存的裁剪区域
     */
    private short savedClipX, savedClipY, savedClipW, savedClipH;
    /**
     * 列表区域X
     */
    private short listX;
    /**
     * 列表区域y
     */
    private short listY;
    /**
     * 列表区域宽度
     */
    private short listW;

    /**
     * 列表区域高度
     */
    private short listH;
    /**
     * 列表滚动偏移
     */
    private short scrollOffset;
    /**
     * 敌方种类编号
     */
    private byte[] enemyTypes;
    /**
     * 敌方精英标志
     */
    private byte[] enemyElite;
    /**
     * 本关 出现的敌人id
     */
    byte[] presetEnemyTypes;
    /**
     * 我方角色绘制顺序
     */
    private byte[] unitDrawOrder;
    /**
     * 角色动作步骤
     */
    private byte[][] actStep;
    /**
     * 特效步骤
     */
    private byte[][] effectStep;
    /**
     * 头顶数字
     */
    private byte[][] headNum;
    /**
     * 受击闪烁的帧
     */
    private byte[] damageFlashFrames;
    /**
     * 特效图片
     */
    private Image effectImage;
    /**
     * 特效动画
     */
    private Animator effectSprite;
    /**
     * Set once the current action's damage, skill or item has been applied. paint may run several
     * times while actionFrame stays on one value, so without this guard the same hit would be
     * applied again on each of those paints. advanceTurn clears it for every new action.
     */
    private boolean hitApplied;
    /**
     * Guards the death check that runs one frame after the last head-number frame, so each killed
     * enemy gets only one blink task per action.
     */
    private boolean counterApplied;
    /**
     * Makes the skill name message appear once per skill action instead of on every paint.
     */
    private boolean skillTextShown;
    boolean scriptedBattle;
    /**
     * 技能列表列数
     */
    byte skillColumns = 2;
    /**
     * 道具列表列数
     */
    byte magicColumns = 2;
    /**
     * Starting values only; loadBattle replaces both with widths derived from the font's character
     * width.
     */
    private short skillCellWidth = 75, magicCellWidth = 82;
    /**
     * Seeded from the clock in the constructor. Rolls throughout take Math.abs(nextInt()) and
     * divide by a constant: 21474836 yields at most 100, 214748364 at most 10, 429496729 at most 5
     * and 7158278 at most 300.
     */
    private Random random;

    /**
     * enemySkill.txt
     */
    private String[] enemySkillNames;
    /**
     * enemySkill.txt
     */
    private byte[] enemySkillFiles;
    /**
     * enemySkill.txt
     */
    private short[] enemySkillDamage;
    /**
     * enemySkill.txt
     */
    private byte[] enemySkillDirection;

    /**
     * 菜单
     */
    private int menuWidth = 30, menuHeight = 96 - 12;
    /**
     * Centres the command menu horizontally. For example, a 176-pixel screen gives (176 - 30) / 2
     * = 73. loadBattle may change menuY for narrow or wide screens.
     */
    private int menuX = (GameData.screenWidth - menuWidth) / 2, menuY = 35;
    /**
     * Vertical gap above each 12-pixel menu label. Label i sits at menuY + (i + 1) * 4 + i * 12,
     * so label 2 is 36 pixels below menuY.
     */
    private short menuLineGap = 4;
    /**
     * 胜利消息
     */
    String[][] messageLines;
    /**
     * messagePage counts the pages filled in messageLines by showVictory. messageIndex picks the
     * page drawn in state 4, scrollLine picks which screenful of that page is shown, and pageCount
     * is the number of screenfuls needed for page 0.
     */
    int messagePage, messageIndex = 0, scrollLine = 0, pageCount;
    private int pendingCount = 0;
    /**
     * At construction bottomBarHeight is still 0, so this first value is provisional. loadBattle
     * recomputes it, and linesPerPage with it, once the bar height is known.
     */
    private int listAreaHeight = GameData.screenHeight - bottomBarHeight - TextUtil.fontHeight - 5;
    int linesPerPage = listAreaHeight / TextUtil.fontHeight;
    /**
     * Row pitch for the skill and item lists and for their scroll arithmetic.
     */
    private byte lineHeight = (byte) TextUtil.fontHeight;
    /**
     * Caches the team.txt text so that loadActionAssets reads the file only once per battle.
     */
    private String teamText;
    /**
     * Caches the enemy normal-attack block from enemy.txt after the first enemy turn.
     */
    private String enemyAttackText;
    /**
     * While true, paint advances actionFrame. When the frame reaches 20 the action ends and
     * advanceTurn moves on to the next actor.
     */
    private boolean actionAnimating;

    /**
     * 动画阶段  1=我方行动 2=敌方行动
     */
    private byte actionPhase;
    /**
     * 动画阶段  1=我方行动
     */
    private byte phaseAttack = 1;
    /**
     * 动画阶段   2=敌方行动
     */
    private byte phaseDefend = 2;
    /**
     * Set when a death blink task is scheduled. While it is set, paint stops advancing actionFrame
     * for a party action, so the action holds on its current frame. advanceTurn clears it.
     */
    boolean actionBlocked;
    /**
     * showToast and toastText draw a one-line message in the header bar for toastTimer paints.
     */
    boolean inputLocked = false, showToast = false;
    String toastText;
    /**
     * Decremented once per paint while the toast shows. When it reaches 0 or below, the toast and
     * its text are cleared.
     */
    short toastTimer;
    /**
     * attackMissed records the evasion result of the current enemy normal attack, and
     * drawDamageNumbers shows "miss" while it is set. enemySkillHit turns on the shake and effect
     * for an enemy skill once it has been applied.
     */
    private boolean attackMissed = false, enemySkillHit = false;

    /**
     * Only seeds the random source and resets the hint flag and touch buttons; nothing is loaded
     * here. units, and presetEnemyTypes if it is used, must be assigned before loadBattle, which
     * reads both.
     */
    public BattleScreen()
    {
        this.random = new Random();
        this.random.setSeed(System.currentTimeMillis());
        GameScene.hintEnabled = false;
        TouchButtons.setButtonMode(0);
    }

    /**
     * Builds the whole battle and reports progress through loadProgress (20, 30, 50, 70, 90, 100),
     * which the loading screen in paint uses as its target. It returns false only when enemy.txt
     * has no block for a chosen enemy type; in that case the remaining arrays are left partly
     * filled. On success battleState is 1 and the battle music has been started.
     */
    public final boolean loadBattle()
    {
        // Collects garbage and pauses briefly before the image and text loading that follows.
        System.gc();
        try
        {
            Thread.sleep(300L);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        // Screens narrower than 176 put the command menu just under the header bar; screens wider
        // than 208 move it down to 90. Other widths keep the default of 35.
        if (GameData.screenWidth < 176)
        {
            this.menuY = TextUtil.fontHeight + 3;
        } else if (GameData.screenWidth > 208)
        {
            this.menuY = 90;
        }
        // One page for the reward summary (page 0) plus at most one level-up page per member,
        // which is all that showVictory can fill.
        this.messageLines = new String[this.units.length + 1][];
        this.messagePage = 0;
        this.scrollLine = 0;
        this.pageCount = 0;
        this.loadProgress = 0;
        // A skill cell holds an icon, four characters and padding. With a 12-pixel character it is
        // 15 + 48 + 12 + 5 = 80, so a 176-pixel screen fits 176 / 80 = 2 columns.
        this.skillCellWidth = (short) (15 + (TextUtil.font.stringWidth("字") << 2) + 12 + 5);
        if (GameMIDlet.self.phonemodel.equals("KG77"))
        {
            // One phone model gets a cell 19 pixels narrower, which with 12-pixel characters is
            // 73.
            this.skillCellWidth = (short) (15 + (TextUtil.font.stringWidth("字") << 2) + 12 - 2);
        }
        this.skillColumns = (byte) (GameData.screenWidth / this.skillCellWidth);
        // An item cell holds an icon, six characters and room for the count. With 12-pixel
        // characters it is 16 + 72 + 27 = 115, so 176 pixels fit one column.
        this.magicCellWidth = (short) (16 + TextUtil.font.stringWidth("字") * 6 + 27);
        this.magicColumns = (byte) (GameData.screenWidth / this.magicCellWidth);
        this.lineHeight = (byte) TextUtil.fontHeight;
        this.loadProgress = 20;
        // A leading sprite with facingMode 2 always uses a fixed map file. Otherwise battleBack
        // names either a single image (.png or .ps) or a file that TextUtil.loadMapImage reads
        // with /battlemap/ as its base path. When neither applies, mapImage stays null and paint
        // fills a plain background instead.
        if (((AnimatedSprite) GameData.party[0]).facingMode == 2)
        {
            this.mapImage = TextUtil.loadMapImage("/battlemap/hai.map", "/battlemap/");
        } else if (GameData.battleBack != null)
        {
            if (GameData.battleBack.toLowerCase().endsWith(".png") || GameData.battleBack.toLowerCase().endsWith(".ps"))
            {
                this.mapImage = TextUtil.loadImage(GameData.battleBack);
            } else
            {
                this.mapImage = TextUtil.loadMapImage(GameData.battleBack, "/battlemap/");
            }
        }
        this.loadProgress = 30;
        // Per-member shake offsets. drawEnemyAttack sets them when a member is hit or dodges, and
        // drawUnit adds them to the draw position.
        this.unitOffsetX = new byte[this.units.length];
        this.unitOffsetY = new byte[this.units.length];
        this.fingerImage = TextUtil.loadImage("/battle/finger.ps");
        // battlepos.txt holds a team: section and an enemy: section, each with one amountN block
        // per formation size giving the x and y positions and, for the party, the draw order.
        String posText = TextUtil.readText("/txt/battlepos.txt");
        String teamSection = TextUtil.getBlock(posText, "team:", "teamEnd");
        String enemySection = TextUtil.getBlock(posText, "enemy:", "enemyEnd");
        this.unitX = new short[this.units.length];
        this.unitY = new short[this.units.length];
        this.unitDrawOrder = null;
        String amountSection;
        // A party of one reads single x and y values and is drawn alone. Parties of two to four
        // read position arrays and a drawOrder list from their own blocks.
        if (this.units.length == 1)
        {
            amountSection = TextUtil.getBlock(teamSection, "amount1:", "amount1End");
            this.unitX[0] = TextUtil.getShort(amountSection, "x");
            this.unitY[0] = TextUtil.getShort(amountSection, "y");
            this.unitDrawOrder = new byte[]{0};
        } else if (this.units.length == 2)
        {
            amountSection = TextUtil.getBlock(teamSection, "amount2:", "amount2End");
            this.unitX = TextUtil.getShortArray(amountSection, "x");
            this.unitY = TextUtil.getShortArray(amountSection, "y");
            this.unitDrawOrder = TextUtil.getByteArray(amountSection, "drawOrder");
        } else if (this.units.length == 3)
        {
            amountSection = TextUtil.getBlock(teamSection, "amount3:", "amount3End");
            this.unitX = TextUtil.getShortArray(amountSection, "x");
            this.unitY = TextUtil.getShortArray(amountSection, "y");
            this.unitDrawOrder = TextUtil.getByteArray(amountSection, "drawOrder");
        } else if (this.units.length == 4)
        {
            amountSection = TextUtil.getBlock(teamSection, "amount4:", "amount4End");
            this.unitX = TextUtil.getShortArray(amountSection, "x");
            this.unitY = TextUtil.getShortArray(amountSection, "y");
            this.unitDrawOrder = TextUtil.getByteArray(amountSection, "drawOrder");
        }
        // Without a preset list, a 0 to 100 roll sets the enemy count. Above 66 gives the scene's
        // full count, 34 to 66 gives one fewer, 1 to 33 gives two fewer, and 0 gives a single
        // enemy. Counts are never reduced below 1, and a count too small to reduce stays as it is.
        // For example, a scene count of 4 with a roll of 50 gives 3.
        if (this.presetEnemyTypes == null)
        {
            int roll;
            if ((roll = Math.abs(this.random.nextInt()) / 21474836) > 66)
            {
                this.enemyCount = GameData.sceneEnemyCount;
            } else if (roll > 33)
            {
                if (GameData.sceneEnemyCount > 1)
                {
                    this.enemyCount = (byte) (GameData.sceneEnemyCount - 1);
                } else
                {
                    this.enemyCount = GameData.sceneEnemyCount;
                }
            } else if (roll > 0)
            {
                if (GameData.sceneEnemyCount > 2)
                {
                    this.enemyCount = (byte) (GameData.sceneEnemyCount - 2);
                } else
                {
                    this.enemyCount = GameData.sceneEnemyCount;
                }
            } else
            {
                this.enemyCount = 1;
            }
        } else
        {
            // A preset list fixes the count to its length. The types are only taken from it for a
            // leading sprite with facingMode 1.
            this.enemyCount = (byte) this.presetEnemyTypes.length;
        }
        // Enemy positions come from the enemy formation block matching the count, as with the
        // party.
        if (this.enemyCount == 1)
        {
            amountSection = TextUtil.getBlock(enemySection, "amount1:", "amount1End");
            this.enemyX = TextUtil.getShortArray(amountSection, "x");
            this.enemyY = TextUtil.getShortArray(amountSection, "y");
        } else if (this.enemyCount == 2)
        {
            amountSection = TextUtil.getBlock(enemySection, "amount2:", "amount2End");
            this.enemyX = TextUtil.getShortArray(amountSection, "x");
            this.enemyY = TextUtil.getShortArray(amountSection, "y");
        } else if (this.enemyCount == 3)
        {
            amountSection = TextUtil.getBlock(enemySection, "amount3:", "amount3End");
            this.enemyX = TextUtil.getShortArray(amountSection, "x");
            this.enemyY = TextUtil.getShortArray(amountSection, "y");
        } else if (this.enemyCount == 4)
        {
            amountSection = TextUtil.getBlock(enemySection, "amount4:", "amount4End");
            this.enemyX = TextUtil.getShortArray(amountSection, "x");
            this.enemyY = TextUtil.getShortArray(amountSection, "y");
        }

        // enemyNames is indexed by enemy type minus 1, as the display-name lookup further down
        // uses it.
        String enemyText = TextUtil.readText("/txt/enemy.txt");
        this.enemyNames = TextUtil.parseStrings(enemyText, "enemyName:", "end", "=");
        this.enemyStats = new int[this.enemyCount][];
        this.enemyDisplayNames = new String[this.enemyCount];
        this.enemyItems = new short[this.enemyCount][];
        this.enemyItemRates = new short[this.enemyCount][];
        this.enemyImages = new Image[this.enemyCount];
        this.enemyImageNames = new String[this.enemyCount];
        this.enemySkills = new byte[this.enemyCount][];
        this.enemyOffsetX = new byte[this.enemyCount];
        this.enemyTypes = new byte[this.enemyCount];
        this.enemyElite = new byte[this.enemyCount];
        this.loadProgress = 50;
        for (int j = 0; j < this.enemyCount; ++j)
        {
            byte enemyType = 0;
            // facingMode 1 picks each enemy from the scene's weighted list, unless a preset list
            // is given. The roll r (0 to 100) is compared with running totals of sceneEnemyRnd,
            // and the first entry whose total reaches r wins. For example, weights {30, 50, 20}
            // with r = 45 reach 80 at index 1. If no total reaches r, index 0 is used.
            if (((AnimatedSprite) GameData.party[0]).facingMode == 1)
            {
                if (this.presetEnemyTypes == null)
                {
                    int r = Math.abs(this.random.nextInt()) / 21474836;
                    int sum = 0;
                    int listIdx = 0;

                    for (int k = 0; GameData.sceneEnemyRnd != null && k < GameData.sceneEnemyRnd.length; ++k)
                    {
                        sum += GameData.sceneEnemyRnd[k];
                        if (r <= sum)
                        {
                            listIdx = k;
                            break;
                        }
                    }

                    enemyType = GameData.sceneEnemies[listIdx];
                } else
                {
                    enemyType = this.presetEnemyTypes[j];
                }
            } else if (((AnimatedSprite) GameData.party[0]).facingMode == 2)
            {
                // facingMode 2 ignores the scene lists and chooses between two fixed types, the
                // first on a roll of 60 or less (61 chances in 101).
                if (Math.abs(this.random.nextInt()) / 21474836 <= 60)
                {
                    enemyType = 11;
                } else
                {
                    enemyType = 9;
                }
            }
            String enemyData = TextUtil.getBlock(enemyText, "enemy" + enemyType + ":", "enemy" + enemyType + "End");
            // An enemy type with no block in enemy.txt aborts loading here.
            if (enemyData == null)
            {
                return false;
            }
            this.enemyTypes[j] = enemyType;
            int[] statsList = TextUtil.parseInts(enemyData, "data:", "dataEnd", "=");
            // Each enemy row keeps the values parsed from data: followed by 12 runtime slots.
            // Fields 0 to 8 come from the file: 0 is current hp, 1 is max hp, 4 is attack, 5 is
            // defence, 6 is agility, 7 is experience and 8 is gold. Slots 9 and 10 are snapshots
            // of fields 0 and 2 taken at the start of each turn. Slot 11 is a visibility flag.
            // Slots 12 to 17 are three value/turns pairs counted down by countDownEnemyBuffs, slots
            // 18 and 19 are a defence reduction and its turn count, and slot 20 is a stun count.
            // With the expected nine data fields the row has 21 slots, so index 20 is the last
            // one. Slots 9 to 11 are written straight after the copy, so any data field past index
            // 8 is overwritten.
            this.enemyStats[j] = new int[statsList.length + 9 + 3];
            // Copies the file values into the front of the row; the runtime slots after them start
            // at 0.
            System.arraycopy(statsList, 0, this.enemyStats[j], 0, statsList.length);

            // Loaded values are raised by integer fractions: hp and max hp by half, and attack and
            // defence by a fifth. For example, hp 40 becomes 60 and attack 12 becomes 14.
            this.enemyStats[j][0] += this.enemyStats[j][0] / 2;
            this.enemyStats[j][1] += this.enemyStats[j][1] / 2;
            this.enemyStats[j][4] += this.enemyStats[j][4] / 5;
            this.enemyStats[j][5] += this.enemyStats[j][5] / 5;

            // The start snapshots equal the current values, so drawDamageNumbers shows nothing
            // until something changes.
            this.enemyStats[j][9] = this.enemyStats[j][0];
            this.enemyStats[j][10] = this.enemyStats[j][2];
            this.enemyStats[j][11] = 1;
            // item and itemrnd are parallel lists: rate j belongs to item j. showVictory rolls
            // them when the battle is won.
            this.enemyItems[j] = TextUtil.getShortArray(enemyData, "item");
            this.enemyItemRates[j] = TextUtil.getShortArray(enemyData, "itemrnd");
            this.enemySkills[j] = TextUtil.parseBytes(enemyData, "skill:", "end", "=");
            this.enemyDisplayNames[j] = this.enemyNames[enemyType - 1];
            this.enemyImageNames[j] = TextUtil.getString(enemyData, "img");
            this.enemyElite[j] = TextUtil.getByte(enemyData, "elite");
            // Except on the listed phone models, the first elite enemy loads the glow image and
            // the first normal enemy loads the shadow image. Each is loaded at most once per
            // battle.
            if (!GameMIDlet.self.phonemodel.equals("E398") && !GameMIDlet.self.phonemodel.equals("L6") && !GameMIDlet.self.phonemodel.equals("L7") && !GameMIDlet.self.phonemodel.equals("K1"))
            {
                if (this.glowImage == null && this.enemyElite[j] == 1)
                {
                    this.glowImage = TextUtil.loadImage("/battle/guangquan.ps");
                } else if (this.shadowImage == null && this.enemyElite[j] == 0)
                {
                    this.shadowImage = TextUtil.loadImage("/battle/yinying.ps");
                }
            }
            // Enemies that name the same image file share one Image object, so each file is read
            // once per battle. advanceTurn relies on the same name match to share the whitened
            // flash buffers.
            for (int k = 0; k < j; ++k)
            {
                if (this.enemyImageNames[j].equals(this.enemyImageNames[k]))
                {
                    this.enemyImages[j] = this.enemyImages[k];
                }
            }
            if (this.enemyImages[j] == null)
            {
                this.enemyImages[j] = TextUtil.loadImage(this.enemyImageNames[j]);
            }
        }
        this.loadProgress = 70;
        String roleText = TextUtil.readText("/txt/team.txt");
        for (int i = 0; i < units.length; ++i)
        {
            // Each member's block in team.txt is found by its priority value and supplies the
            // battle animation file under battleAni.
            String roleSection = TextUtil.getBlock(roleText, "role" + units[i].priority + ":", "role" + units[i].priority + "end");
            if (units[i].title != null)
            {
                units[i].icon = TextUtil.loadImage(units[i].title);
            }
            units[i].description = TextUtil.getString(roleSection, "battleAni");
            units[i].animator = null;
            // Animation files are cached in AnimationCache.animations by name, so a file used by
            // several members or battles is parsed once. A new entry grows the array by one slot
            // and is stored last. A member whose battleAni ends in .png gets no animator.
            if (!units[i].description.toLowerCase().endsWith(".png"))
            {
                String resPath = units[i].description;
                String prePath = "/battle/role/";
                Animation anim = null;
                int flag = 0;
                for (int k = 0; AnimationCache.animations != null && k < AnimationCache.animations.length; ++k)
                {
                    if (AnimationCache.animations[k].name.equals(resPath))
                    {
                        anim = AnimationCache.animations[k];
                        flag = 1;
                        break;
                    }
                }
                if (flag == 0)
                {
                    anim = new Animation();
                    anim.setFile(resPath);
                    anim.setImagePath(prePath);
                    if (GameMIDlet.self.cutSpLibImg)
                    {
                        anim.cutImages();
                    }
                    if (AnimationCache.animations == null)
                    {
                        AnimationCache.animations = new Animation[1];
                    } else
                    {
                        Animation[] newList = new Animation[AnimationCache.animations.length + 1];
                        System.arraycopy(AnimationCache.animations, 0, newList, 0, AnimationCache.animations.length);
                        AnimationCache.animations = newList;
                    }
                    AnimationCache.animations[AnimationCache.animations.length - 1] = anim;
                }
                units[i].animator = new Animator(anim);
            }
            // Only skills whose Skill.battleFlags entry is 1 can be used in battle. buffs collects
            // their ids and inventory the Skill objects from equipment at the same index, so
            // buffs[i] and inventory[i] always describe the same skill, and animStep indexes both.
            // A member with no usable skill keeps both arrays null.
            Vector skillIdList = new Vector();
            units[i].buffs = null;
            Vector skillItemList = new Vector();
            units[i].inventory = null;
            for (int k = 0; units[i].skillIds != null && k < units[i].skillIds.length; ++k)
            {
                if (Skill.battleFlags[units[i].skillIds[k] - 1] == 1)
                {
                    skillIdList.addElement(new Byte(units[i].skillIds[k]));
                    skillItemList.addElement(units[i].equipment[k]);
                }
            }

            if (skillIdList.size() > 0)
            {
                units[i].buffs = new byte[skillIdList.size()];
                units[i].inventory = new Skill[skillItemList.size()];
                Byte[] skillArr = new Byte[skillIdList.size()];
                skillIdList.copyInto(skillArr);
                for (int i1 = 0; i1 < units[i].buffs.length; ++i1)
                {
                    units[i].buffs[i1] = skillArr[i1].byteValue();
                    units[i].inventory[i1] = (Skill) skillItemList.elementAt(i1);
                }
            }
        }

        // Each entry is [id, agility]: party members use their index and enemies use index + 10.
        // After the sort the list runs from highest to lowest agility. For example, members with
        // agility 12 and 8 and one enemy with 10 give [0,12], [10,10], [1,8].
        this.turnOrder = new short[this.enemyCount + this.units.length][2];
        for (int l = 0; this.units != null && l < this.units.length; ++l)
        {
            this.turnOrder[l][0] = (short) l;
            this.turnOrder[l][1] = (short) this.units[l].getAgility();
        }
        int unitCount = this.units.length;
        for (int l = 0; l < this.enemyCount; ++l)
        {
            this.turnOrder[unitCount + l][0] = (short) (l + 10);
            this.turnOrder[unitCount + l][1] = (short) this.enemyStats[l][6];
        }
        sortTurnOrder(this.turnOrder);
        // The party-only subsequence of turnOrder, which sets the order in which the command menu
        // asks each member for an action.
        this.unitOrder = new byte[units.length];
        int orderCount = 0;
        for (int j = 0; j < this.turnOrder.length; ++j)
        {
            if (this.turnOrder[j][0] < 10)
            {
                this.unitOrder[orderCount] = (byte) this.turnOrder[j][0];
                ++orderCount;
            }
        }
        // The menu opens on the first living member in that order. If no member is alive, it stays
        // on the first one.
        this.currentOrderIndex = 0;
        this.activeUnit = this.unitOrder[this.currentOrderIndex];
        if (this.units[this.activeUnit].stats[3] <= 0)
        {
            for (int k = 0; k < this.unitOrder.length; ++k)
            {
                if (this.units[this.unitOrder[k]].stats[3] > 0)
                {
                    this.currentOrderIndex = (byte) k;
                    this.activeUnit = this.unitOrder[this.currentOrderIndex];
                    break;
                }
            }
        }
        this.loadProgress = 90;
        this.loadPlayerMagic();
        this.autoMode = false;
        this.autoRound = false;
        // The panel is 40 pixels plus two text lines, and at least 64; a 14-pixel font gives 68.
        // The listed phone models and screens narrower than 176 use three text lines plus a small
        // margin instead.
        this.bottomBarHeight = (short) (40 + (TextUtil.fontHeight << 1));
        if (this.bottomBarHeight < 64)
        {
            this.bottomBarHeight = 64;
        }
        if (GameMIDlet.self.phonemodel.equals("E398") || GameMIDlet.self.phonemodel.equals("L7") || GameMIDlet.self.phonemodel.equals("K1") || GameMIDlet.self.phonemodel.equals("L6") || GameMIDlet.self.phonemodel.equals("N6230i"))
        {
            this.bottomBarHeight = (short) (TextUtil.fontHeight * 3 + 2);
        }
        if (GameData.screenWidth < 176)
        {
            this.bottomBarHeight = (short) (TextUtil.fontHeight * 3 + 6);
        }
        // Recomputed now that the bar height is known. A 208-pixel screen with a 68-pixel bar and
        // a 14-pixel font leaves 208 - 68 - 14 - 5 = 121 pixels, or 8 message lines.
        this.listAreaHeight = GameData.screenHeight - bottomBarHeight - TextUtil.fontHeight - 5;
        this.linesPerPage = this.listAreaHeight / TextUtil.fontHeight;
        this.listX = 6;

        // The skill and item lists fill the bottom panel from 5 pixels below its top. The height
        // is rounded down to whole rows, so (68 - 5) / 14 * 14 = 56, which is four rows.
        this.listY = (short) (GameData.screenHeight - bottomBarHeight + 5);
        this.listW = (short) (GameData.screenWidth - 8);
        this.listH = (short) ((this.bottomBarHeight - 5) / TextUtil.fontHeight * TextUtil.fontHeight);
        this.scrollOffset = 0;
        // 128-pixel-wide screens start the list 3 pixels down and give it room for exactly two
        // rows.
        if (GameData.screenWidth == 128)
        {
            this.listY = (short) (GameData.screenHeight - bottomBarHeight + 3);
            this.listH = (short) ((TextUtil.fontHeight << 1) + 2);
        }
        this.battleState = 1;
        // The battle track loops (musicLoops). The win and lose tracks clear musicLoops and set a loop
        // count of 1.
        if (GameMIDlet.self.playMusic && GameData.inbattleMusic != null && !GameData.inbattleMusic.equals(""))
        {
            if (GameCanvas.instance.gameScene.bgMusic == null)
            {
                GameCanvas.instance.gameScene.bgMusic = new BgMusic();
            }

            GameCanvas.instance.gameScene.bgMusic.load(GameData.inbattleMusic);
            GameData.currentMusic = GameData.inbattleMusic;
            GameData.musicLoops = true;
            GameCanvas.instance.gameScene.bgMusic.setVolume(GameData.inbattleVolume);
            GameCanvas.instance.gameScene.bgMusic.play();
        }
        this.loadProgress = 100;
        return true;
    }

    /**
     * Rebuilds the battle item list from GameData.itemList, keeping entries whose battleItem flag
     * is 1. Each row is [item id, count], and the list holds the same row arrays as itemList, so
     * counts changed there show here. The list is null when nothing qualifies. It runs at load and
     * at the start of each new round, and resets the selected item to 0.
     */
    private void loadPlayerMagic()
    {
        GameData.loadItemData();
        Vector validMagic = new Vector();
        for (int i = 0; GameData.itemList != null && i < GameData.itemList.length; ++i)
        {
            if (GameData.battleItem[GameData.itemList[i][0] - 1] == 1)
            {
                validMagic.addElement(GameData.itemList[i]);
            }
        }
        if (validMagic.size() > 0)
        {
            this.playerMagicList = new short[validMagic.size()][];
            validMagic.copyInto(this.playerMagicList);
        } else
        {
            this.playerMagicList = null;
        }
        if (this.playerMagicList != null)
        {
            this.selectedItem = 0;
            if (this.selectedItem > this.playerMagicList.length - 1)
            {
                this.selectedItem = (byte) (this.playerMagicList.length - 1);
            }
        } else
        {
            this.selectedItem = 0;
        }
    }

    /**
     * Draws one frame and also drives timing. In phase 0 it shows the loading screen and moves
     * fadeLevel toward loadProgress. Once loading is done, it steps actionFrame and hands the turn
     * on through advanceTurn. Any exception is caught and printed, so a failing frame is skipped
     * and the next paint still runs.
     */
    public final void paint(Graphics g)
    {
        try
        {
            if (phase == 0)
            {
                g.setColor(0);
                // The whole canvas is cleared first, then the clip is narrowed to the game area,
                // because the canvas can be larger than GameData's screen size.
                g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                g.fillRect(0, 0, ((BaseCanvas) GameCanvas.instance).getWidth(), ((BaseCanvas) GameCanvas.instance).getHeight());
                g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                if (!GameMIDlet.self.phonemodel.equals("E398") && !GameMIDlet.self.phonemodel.equals("L6") && !GameMIDlet.self.phonemodel.equals("L7") && !GameMIDlet.self.phonemodel.equals("K1") && !GameMIDlet.self.phonemodel.equals("N6230i"))
                {
                    if (backgroundImage != null)
                    {
                        g.drawImage(backgroundImage, (GameData.screenWidth / 2), (GameData.screenHeight / 2), 3);
                    }

                    if (fadeImage != null)
                    {
                        // The clip width grows with fadeLevel, so the loading image is revealed
                        // left to right. At 40 only the left 40 % of its width is drawn.
                        g.setClip(((GameData.screenWidth / 2) - fadeImage.getWidth() / 2),
                                ((GameData.screenHeight / 2) - fadeImage.getHeight() / 2),
                                (fadeImage.getWidth() * fadeLevel / 100), fadeImage.getHeight());
                        g.drawImage(fadeImage, (GameData.screenWidth / 2), (GameData.screenHeight / 2), 3);
                        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                    }
                } else
                {
                    // On the listed phone models a text label and a two-colour line replace the
                    // image fade. On a 176-pixel screen the bar is 136 pixels, and at fadeLevel 50
                    // its filled part reaches 68 pixels.
                    short barWidth = (short) (GameData.screenWidth - 40);
                    g.setColor(16777215);
                    g.drawString("读取中", GameData.screenWidth / 2, GameData.screenHeight - 20 - 5, 33);
                    g.setColor(16776960);
                    g.drawLine((GameData.screenWidth - barWidth) / 2, GameData.screenHeight - 20, (GameData.screenWidth + barWidth) / 2, GameData.screenHeight - 20);
                    g.setColor(16711680);
                    g.drawLine((GameData.screenWidth - barWidth) / 2, GameData.screenHeight - 20, (GameData.screenWidth - barWidth) / 2 + barWidth * fadeLevel / 100, GameData.screenHeight - 20);
                }
                if (overlayImage != null)
                {
                    // Anchor 40 is BOTTOM|RIGHT, which places the image's bottom-right corner 2
                    // pixels inside the screen corner.
                    g.drawImage(overlayImage, (GameData.screenWidth - 2), (GameData.screenHeight - 2), 40);
                }

                // fadeLevel climbs by 10 per paint but never passes loadProgress. With progress 50
                // and a level of 45, one step would give 55, which is clamped to 50.
                if (fadeLevel < loadProgress)
                {
                    fadeLevel += 10;
                    if (fadeLevel > loadProgress)
                    {
                        fadeLevel = loadProgress;
                    }
                }

                // Both conditions must hold: introReady comes from outside this class, and
                // fadeLevel must have reached 100. Only then are the loading images released and
                // the battle shown.
                if (introReady && fadeLevel >= 100)
                {
                    loadProgress = 0;
                    fadeLevel = 0;
                    fadeImage = null;
                    backgroundImage = null;
                    overlayImage = null;
                    phase = 1;
                    battleReady = true;
                    // The first command menu opens here; later ones get their buttons in advanceTurn.
                    TouchButtons.setButtonMode(0);
                    TouchButtons.setButtonMode(1);
                }

                try
                {
                    // The 30 ms sleep on every loading paint sets the pace of the fade.
                    Thread.sleep(30L);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            } else if (battleReady)
            {
                if (GameData.battleBack != null)
                {
                    // Three known backdrop files each get their own clear colour. Any other name
                    // keeps whatever colour the Graphics already had.
                    if (GameData.battleBack.equals("/battlemap/beijing1.ps"))
                    {
                        g.setColor(244, 186, 116);
                    } else if (GameData.battleBack.equals("/battlemap/beijing2.ps"))
                    {
                        g.setColor(255, 223, 148);
                    } else if (GameData.battleBack.equals("/battlemap/beijing3.ps"))
                    {
                        g.setColor(143, 232, 112);
                    }
                }

                g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                g.fillRect(0, 0, ((BaseCanvas) GameCanvas.instance).getWidth(), ((BaseCanvas) GameCanvas.instance).getHeight());
                g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                // actionFrame normally advances on every second canvas frame, and on every frame
                // for the listed phone models. A 20-frame action therefore lasts 40 or 20 canvas
                // frames.
                int limit = 2;
                if (GameMIDlet.self.phonemodel.equals("E398") || GameMIDlet.self.phonemodel.equals("L6") || GameMIDlet.self.phonemodel.equals("L7") || GameMIDlet.self.phonemodel.equals("K1") || GameMIDlet.self.phonemodel.equals("N6230i"))
                {
                    limit = 1;
                }

                if (GameCanvas.instance.frameIndex % limit == 0 && this.actionAnimating)
                {
                    if (this.actionPhase == this.phaseAttack)
                    {
                        // An action ends when its counter reaches 20. The next actor is then set
                        // up directly from this paint by advanceTurn, which may load new animation
                        // data before returning.
                        if (this.actionFrame >= 20)
                        {
                            this.actionAnimating = false;
                            pauseForGc();
                            this.actionFrame = 0;
                            ++this.turnIndex;
                            this.advanceTurn();
                        } else if (!this.actionBlocked)
                        {
                            this.actionFrame++;
                        }
                    } else if (this.actionPhase == this.phaseDefend)
                    {
                        if (this.actionFrame >= 20)
                        {
                            this.actionAnimating = false;
                            pauseForGc();
                            this.actionFrame = 0;
                            ++this.turnIndex;
                            this.advanceTurn();
                        } else
                        {
                            this.actionFrame++;
                        }
                    }
                }
                // animTick drives idle animation loops through a modulo by frame count. It steps
                // every second canvas frame and wraps from 127 back to 0, which keeps it within
                // the range of a byte.
                if (GameCanvas.instance.frameIndex % 2 == 0)
                {
                    this.animTick++;
                    if (this.animTick >= 127)
                    {
                        this.animTick = 0;
                    }
                }

                // Toggles between 0 and 3 every third canvas frame, which makes the target finger
                // and the scroll arrows bob.
                if (GameCanvas.instance.frameIndex % 3 == 0)
                {
                    if (this.bobOffset == 0)
                    {
                        this.bobOffset = 3;
                    } else
                    {
                        this.bobOffset = 0;
                    }
                }

                if (this.mapImage != null)
                {
                    g.drawImage(this.mapImage, 0, 0, 20);
                } else
                {
                    g.setColor(244, 186, 116);
                    g.fillRoundRect(0, 0, GameData.screenWidth, GameData.screenHeight, 8, 8);
                    g.setColor(255, 243, 148);
                    g.fillRoundRect(0, GameData.screenHeight, GameData.screenWidth, GameData.screenHeight, 8, 8);
                }

                // Each state draws its layers in order, and later layers draw over earlier ones.
                // States 6 and 7 replace the whole scene with the revive prompt.
                switch (this.battleState)
                {
                    case 1:
                        this.drawEnemies(g);
                        this.drawUnits(g);
                        this.drawBottomPanel(g);
                        break;
                    case 2:
                        this.drawEnemies(g);
                        this.drawUnits(g);
                        if (this.battleReady)
                        {
                            // For a skill (animDelay 1), the skill's name is shown once per action
                            // through the scene's message line.
                            if (this.units[this.activeUnit].animDelay == 1 && !this.skillTextShown)
                            {
                                String skillName = Skill.names[this.units[this.activeUnit].buffs[this.units[this.activeUnit].animStep] - 1];
                                GameCanvas.instance.gameScene.showMessage(skillName, (short) 30, 0);
                                this.skillTextShown = true;
                            }
                            if (this.units[this.activeUnit].stats[3] > 0)
                            {
                                int fi;
                                // With enemy flash enabled, each targeted enemy is overdrawn with
                                // its whitened pixel copy on the frames listed in
                                // damageFlashFrames. The copy is placed where drawEnemies puts the
                                // image: centred on x plus the shake offset, with its bottom on
                                // enemyY.
                                if (GameMIDlet.self.useEnemyFlash)
                                {
                                    for (fi = 0; this.damageFlashFrames != null && fi < this.damageFlashFrames.length; fi++)
                                    {
                                        if (this.damageFlashFrames[fi] == this.actionFrame)
                                        {
                                            for (int i = 0; this.flashPixels != null && i < this.flashPixels.length; i++)
                                            {
                                                if (this.flashPixels[i] != null)
                                                {
                                                    if (this.units[this.activeUnit].spawnPos[i] >= 10)
                                                    {
                                                        g.drawRGB(this.flashPixels[i], 0, this.enemyImages[this.units[this.activeUnit].spawnPos[i] - 10].getWidth(),
                                                                this.enemyX[this.units[this.activeUnit].spawnPos[i] - 10] + this.enemyOffsetX[this.units[this.activeUnit].spawnPos[i] - 10] - this.enemyImages[this.units[this.activeUnit].spawnPos[i] - 10].getWidth() / 2, this.enemyY[this.units[this.activeUnit].spawnPos[i] - 10] - this.enemyImages[this.units[this.activeUnit].spawnPos[i] - 10].getHeight(), this.enemyImages[this.units[this.activeUnit].spawnPos[i] - 10].getWidth(), this.enemyImages[this.units[this.activeUnit].spawnPos[i] - 10].getHeight(), true);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (this.units[this.activeUnit].spawnPos[0] >= 10)
                                {
                                    for (fi = 0; this.damageFlashFrames != null && fi < this.damageFlashFrames.length; ++fi)
                                    {
                                        if (this.damageFlashFrames[fi] == this.actionFrame)
                                        {
                                            for (int i = 0; i < this.units[this.activeUnit].spawnPos.length; ++i)
                                            {
                                                this.enemyOffsetX[this.units[this.activeUnit].spawnPos[i] - 10] = (byte) -4;
                                            }
                                        }
                                    }
                                    if (this.damageFlashFrames != null && this.actionFrame == this.damageFlashFrames[this.damageFlashFrames.length - 1] + 1)
                                    {
                                        for (int i = 0; i < this.units[this.activeUnit].spawnPos.length; ++i)
                                        {
                                            this.enemyOffsetX[this.units[this.activeUnit].spawnPos[i] - 10] = 0;
                                        }
                                    }
                                }
                                // Where the effect travels depends on the target. For one party
                                // target it moves from the actor to that member; for several party
                                // targets it stays on the actor. An enemy-targeted skill whose
                                // Skill.types value isn't 1 aims at the screen centre, and
                                // anything else aims at the first enemy target.
                                if (this.units[this.activeUnit].spawnPos[0] < 10)
                                {
                                    if (this.units[this.activeUnit].spawnPos.length <= 1)
                                    {
                                        this.drawEffect(g, this.unitX[this.activeUnit], this.unitY[this.activeUnit], this.unitX[this.units[this.activeUnit].spawnPos[0]], this.unitY[this.units[this.activeUnit].spawnPos[0]]);
                                    } else
                                    {
                                        this.drawEffect(g, this.unitX[this.activeUnit], this.unitY[this.activeUnit], this.unitX[this.activeUnit], this.unitY[this.activeUnit]);
                                    }
                                } else if (this.units[this.activeUnit].animDelay == 1 && Skill.types[this.units[this.activeUnit].buffs[this.units[this.activeUnit].animStep] - 1] != 1)
                                {
                                    this.drawEffect(g, this.unitX[this.activeUnit], this.unitY[this.activeUnit], this.viewWidth / 2, this.viewHeight / 2);
                                } else
                                {
                                    this.drawEffect(g, this.unitX[this.activeUnit], this.unitY[this.activeUnit], this.enemyX[this.units[this.activeUnit].spawnPos[0] - 10], this.enemyY[this.units[this.activeUnit].spawnPos[0] - 10]);
                                }
                                // Head numbers compare current values with the snapshots taken in
                                // advanceTurn, so they show this action's change.
                                this.drawDamageNumbers(g, 1);
                                // The effect is applied on the frame before the first head-number
                                // row, so the numbers already show the new values when they
                                // appear. hitApplied prevents a repeat on later paints of the same
                                // frame.
                                if (this.headNum != null && this.actionFrame == this.headNum[0][0] - 1 && !this.hitApplied)
                                {
                                    if (this.units[this.activeUnit].animDelay == 0)
                                    {
                                        // A random bonus of 0 to 10 is added to the normal attack.
                                        int roll = Math.abs(this.random.nextInt()) / 214748364;
                                        // level counts the turns a counter bonus lasts. At level 1
                                        // this hit still gets the bonus and level drops to 0; on
                                        // the next action counter is cleared first. Skills such as
                                        // 战神之怒 and the two stances set these fields.
                                        if (this.units[this.activeUnit].level <= 0)
                                        {
                                            this.units[this.activeUnit].counter = 0;
                                        } else
                                        {
                                            this.units[this.activeUnit].level--;
                                        }
                                        // The enemy's defence reduction works the same way: a turn
                                        // is used up while slot 19 is above 0, and once it reaches
                                        // 0 slot 18 is cleared.
                                        if (this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][19] <= 0)
                                        {
                                            this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][18] = 0;
                                        } else
                                        {
                                            this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][19]--;
                                        }
                                        int damage;
                                        // Normal attack damage = getAttack + counter − (defence −
                                        // reduction) / 2 + 0..10, with a minimum of 1. For example
                                        // 30 + 0 − (20 − 0) / 2 + 5 = 25. The result is taken off
                                        // the enemy's hp, which is clamped at 0.
                                        if ((damage = this.units[this.activeUnit].getAttack() + this.units[this.activeUnit].counter - (this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][5] - this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][18]) / 2 + roll) <= 0)
                                        {
                                            damage = 1;
                                        }

                                        this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] -= damage;
                                        if (this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] < 0)
                                        {
                                            this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] = 0;
                                        }
                                    } else if (this.units[this.activeUnit].animDelay == 1)
                                    {
                                        String skillName;
                                        // Costs are checked when the skill lands, not when it is
                                        // chosen. The two hp-costed skills need hp above a
                                        // percentage of max hp; for example, 20 % of 300 means hp
                                        // must be over 60. All other skills except 天使之吻 need
                                        // stats[5] at least baseCost, or calcMpCost for 精神冲击. If
                                        // the check fails, the animation plays with no effect.
                                        if (!(skillName = Skill.names[this.units[this.activeUnit].buffs[this.units[this.activeUnit].animStep] - 1]).equals("舍身攻击") && !skillName.equals("魔力转换"))
                                        {
                                            if (skillName.equals("天使之吻"))
                                            {
                                                // This skill needs at least half of max hp and at
                                                // least half of getMaxMp() in stats[5] when it
                                                // lands. Otherwise the action plays with no effect.
                                                if (this.units[this.activeUnit].stats[3] >= this.units[this.activeUnit].getMaxHp() / 2 && this.units[this.activeUnit].stats[5] >= this.units[this.activeUnit].getMaxMp() / 2)
                                                {
                                                    this.applySkill(this.units[this.activeUnit].buffs[this.units[this.activeUnit].animStep]);
                                                }
                                            } else
                                            {
                                                short cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                                                if (skillName.equals("精神冲击"))
                                                {
                                                    cost = Skill.calcMpCost(this.units[this.activeUnit], this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep]);
                                                }
                                                if (this.units[this.activeUnit].stats[5] >= cost)
                                                {
                                                    this.applySkill(this.units[this.activeUnit].buffs[this.units[this.activeUnit].animStep]);
                                                }
                                            }
                                        } else
                                        {
                                            short minHp = (short) (Skill.mpCosts[this.units[this.activeUnit].buffs[this.units[this.activeUnit].animStep] - 1][0] * this.units[this.activeUnit].getMaxHp() / 100);
                                            if (this.units[this.activeUnit].stats[3] > minHp)
                                            {
                                                this.applySkill(this.units[this.activeUnit].buffs[this.units[this.activeUnit].animStep]);
                                            }
                                        }
                                    } else if (this.units[this.activeUnit].animDelay == 2)
                                    {
                                        // Items only act on party targets and only while the list
                                        // entry's count, in column 1, is above 0. chosenItem holds
                                        // the index into playerMagicList and is reset to 0
                                        // afterwards. An item aimed at an enemy is consumed
                                        // without effect.
                                        if (this.units[this.activeUnit].spawnPos[0] < 10)
                                        {
                                            if (this.playerMagicList != null && this.units[this.activeUnit].chosenItem < this.playerMagicList.length && this.playerMagicList[this.units[this.activeUnit].chosenItem][1] > 0)
                                            {
                                                // Collects the Role of every party index in
                                                // spawnPos, so that useItem applies the item to each
                                                // chosen member.
                                                Vector s = new Vector(1, 1);
                                                for (int k = 0; this.units[this.activeUnit].spawnPos != null && k < this.units[this.activeUnit].spawnPos.length; ++k)
                                                {
                                                    s.addElement(this.units[this.units[this.activeUnit].spawnPos[k]]);
                                                }
                                                if (s.size() > 0)
                                                {
                                                    Role[] us = new Role[s.size()];
                                                    s.copyInto(us);
                                                    GameData.useItem(us, this.playerMagicList[this.units[this.activeUnit].chosenItem][0]);
                                                }
                                            }
                                            this.units[this.activeUnit].chosenItem = 0;
                                        } else if (this.units[this.activeUnit].spawnPos[0] >= 10)
                                        {
                                            this.units[this.activeUnit].chosenItem = 0;
                                        }
                                    }

                                    this.hitApplied = true;
                                }
                                // One frame after the last head number, each enemy that fell to 0
                                // hp during this action gets a BlinkTask on the shared
                                // damageTimer, with a 50 ms period. The snapshot comparison leaves
                                // out enemies that were already dead. The Timer is created once
                                // and reused for later deaths.
                                if (this.headNum != null && this.actionFrame == this.headNum[this.headNum.length - 1][0] + 1 && !this.counterApplied)
                                {
                                    for (int k = 0; k < this.enemyStats.length; ++k)
                                    {
                                        if (this.enemyStats[k][0] < this.enemyStats[k][9] && this.enemyStats[k][0] <= 0)
                                        {
                                            BlinkTask blinkTask = new BlinkTask(this); //敌人闪烁任务
                                            blinkTask.flags = this.enemyStats[k];
                                            blinkTask.index = (byte) k;
                                            if (this.damageTimer == null)
                                            {
                                                this.damageTimer = new Timer();
                                            }
                                            this.damageTimer.schedule(blinkTask, 0L, 50L);

                                            this.actionBlocked = true;
                                        }
                                    }
                                    this.counterApplied = true;
                                }
                            }
                        }
                        this.drawBottomPanel(g);
                        break;
                    case 4:
                        this.drawUnits(g);
                        this.drawBottomPanel(g);
                        break;
                    case 3:
                        this.drawUnits(g);
                        this.drawEnemies(g);
                        this.drawEnemyAttack(g);
                        this.drawBottomPanel(g);
                        break;
                    case 5:
                        this.drawUnits(g);
                        this.drawEnemies(g);
                        this.drawBottomPanel(g);
                        break;
                    case 6:
                    case 7:
                        this.drawRevivePrompt(g);
                }

                // The toast is drawn over whatever state is showing and counts down by one per
                // paint.
                if (this.battleReady && this.showToast && this.toastText != null)
                {
                    drawHeaderBar(g);
                    g.setColor(0);
                    g.drawString(this.toastText, GameData.screenWidth / 2, 3, 17);
                    this.toastTimer--;
                    if (this.toastTimer <= 0)
                    {
                        this.showToast = false;
                        this.toastText = null;
                    }
                }

            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The header bar is a rounded strip one text line plus 2 pixels high. Titles, target names and
     * toasts are written on it.
     */
    private static void drawHeaderBar(Graphics g)
    {
        g.setColor(133, 188, 235);
        g.fillRoundRect(0, 0, GameData.screenWidth, TextUtil.fontHeight + 2, 4, 4);
        g.setColor(0);
        g.drawRoundRect(0, 0, GameData.screenWidth, TextUtil.fontHeight + 2, 4, 4);
    }

    /**
     * The extra 200 ms pause happens only when moreSleep is set.
     */
    private static void pauseForGc()
    {
        System.gc();
        if (GameMIDlet.self.moreSleep)
        {
            try
            {
                Thread.sleep(200L);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the animation script for the active member's chosen action and stores it in
     * effectSprite, actStep, effectStep, headNum and damageFlashFrames, which paint and drawUnits
     * read frame by frame. The script comes from the member's own attack: block in team.txt,
     * falling back to attackDefault:, or from the numbered skill file for a skill, or from
     * GameData.itemDefaultAni for an item.
     */
    private void loadActionAssets()
    {
        pauseForGc();
        String atkSkill = null;
        int effectHeight;
        int effectWidth;

        if (this.units[this.activeUnit].animDelay == 0)
        {
            if (this.teamText == null)
            {
                this.teamText = TextUtil.readText("/txt/team.txt");
            }

            String roleSection = TextUtil.getBlock(this.teamText, "role" + this.units[this.activeUnit].priority + ":", "role" + this.units[this.activeUnit].priority + "end");
            if ((atkSkill = TextUtil.getBlock(roleSection, "attack:", "attackEnd")) == null)
            {
                atkSkill = TextUtil.getBlock(this.teamText, "attackDefault:", "attackDefaultEnd");
            }

        } else if (this.units[this.activeUnit].animDelay == 1)
        {
            byte skillId = this.units[this.activeUnit].buffs[this.units[this.activeUnit].animStep];
            if (Skill.files != null)
            {
                String skillData;
                // The skill's file number from Skill.files gives both the file name and the block
                // markers. The file is read again for every skill action.
                skillData = TextUtil.readText("/txt/skill" + Skill.files[skillId - 1] + ".txt"); // 从skill0X.txt读取
                atkSkill = TextUtil.getBlock(skillData, "skill" + Skill.files[skillId - 1] + ":", "skill" + Skill.files[skillId - 1] + "End");
            }

        } else if (this.units[this.activeUnit].animDelay == 2)
        {
            atkSkill = GameData.itemDefaultAni;
        }

        boolean rn = false;
        Animation effectAni = null;
        String[] aniName = TextUtil.getStrings(atkSkill, "actEffect");
        effectWidth = TextUtil.getInt(atkSkill, "actEffectWidth");
        effectHeight = TextUtil.getInt(atkSkill, "actEffectHeight");
        if (aniName != null)
        {
            // An effect named with .png or .ps becomes a sprite strip cut by actEffectWidth and
            // actEffectHeight. A .ani effect becomes an Animation whose images come from the
            // second actEffect entry. With no actEffect entry, the Animator is built from
            // effectImage as it stands.
            if (!aniName[0].toLowerCase().endsWith(".png") && !aniName[0].toLowerCase().endsWith(".ps"))
            {
                if (aniName[0].toLowerCase().endsWith(".ani"))
                {
                    rn = true;
                    effectAni = new Animation();
                    effectAni.setFile(aniName[0]);
                    effectAni.setImagePath(aniName[1]);
                    if (this.units[this.activeUnit].animDelay == 1)
                    {
                        byte skillId = this.units[this.activeUnit].buffs[this.units[this.activeUnit].animStep];
                        // A skill whose Skill.directions entry is 1 plays its effect mirrored.
                        if (Skill.directions[skillId - 1] == 1)
                        {
                            effectAni.flipped = true;
                        } else
                        {
                            effectAni.flipped = false;
                        }
                    }
                    if (GameMIDlet.self.cutSpLibImg)
                    {
                        effectAni.cutImages();
                    }
                }
            } else
            {
                rn = false;
                this.effectImage = TextUtil.loadImage(aniName[0]);
            }
        }
        if (rn)
        {
            this.effectSprite = new Animator(effectAni);
        } else
        {
            this.effectSprite = new Animator(this.effectImage, effectWidth, effectHeight);
        }
        if (atkSkill != null)
        {
            if (this.units[this.activeUnit].animDelay == 1)
            {
                this.actStep = TextUtil.parseByteRows(atkSkill, "actStep:", "actStepEnd", "=");
                this.effectStep = TextUtil.parseByteRows(atkSkill, "effectStep:", "effectStepEnd", "=");
                this.headNum = TextUtil.parseByteRows(atkSkill, "headNum:", "headNumEnd", "=");
                this.damageFlashFrames = TextUtil.getByteArray(atkSkill, "damageFlash");
                // A skill block without its own actStep rows uses the actor movement from the
                // shared skill.txt.
                if (this.actStep == null)
                {
                    String s = TextUtil.readText("/txt/skill.txt");
                    this.actStep = TextUtil.parseByteRows(s, "actStep:", "actStepEnd", "=");
                }
            } else
            {
                // Attacks and items have no fallback; when their actStep is null, drawUnits draws
                // the actor in place for the whole action.
                this.actStep = TextUtil.parseByteRows(atkSkill, "actStep:", "actStepEnd", "=");
                this.effectStep = TextUtil.parseByteRows(atkSkill, "effectStep:", "effectStepEnd", "=");
                this.headNum = TextUtil.parseByteRows(atkSkill, "headNum:", "headNumEnd", "=");
                this.damageFlashFrames = TextUtil.getByteArray(atkSkill, "damageFlash");
            }
        }

        System.gc();
    }

    /**
     * Sets up the next thing to happen. It first ends the battle when all members or all enemies
     * are down, then resets the per-action flags and snapshots, then either starts the actor at
     * turnIndex or, past the end of turnOrder, closes the round. Actors who can't act are skipped
     * by bumping turnIndex and calling itself again, so one call may pass over several entries.
     */
    public final void advanceTurn()
    {
        TouchButtons.setButtonMode(0);
        TouchButtons.setButtonMode(1);
        GameCanvas.instance.gameScene.busy = false;
        GameCanvas.instance.gameScene.ready = true;
        GameCanvas.instance.gameScene.suspended = false;
        this.subState = 0;
        this.selectedSkill = 0;
        int count = 0;
        // Members at 0 or below are clamped to 0 and marked animDelay 3. Their hp still counts
        // toward the total, which is 0 only when everyone is down.
        for (int i = 0; i < units.length; ++i)
        {
            if (units[i].stats[3] <= 0)
            {
                units[i].stats[3] = 0;
                units[i].animDelay = 3;
            }
            count += units[i].stats[3];
        }
        // With every member at 0, a forced battle is lost at once after battle buffs are cleared.
        // Otherwise, owning at least one 天使之羽 opens the revive prompt in state 7 with the held
        // count. Without one, the ServiceShopScreen panel is opened and the battle returns to its
        // menu state.
        if (count <= 0)
        {
            if (GameCanvas.instance.gameScene.forcedBattle)
            {
                resetBattleStats();
                this.showDefeat();
                return;
            }
            //找天使之羽
            boolean rv = false;
            short feather = 0;
            for (int i = 0; GameData.itemList != null && i < GameData.itemList.length; i++)
            {
                if (GameData.itemNames[GameData.itemList[i][0] - 1].equals("天使之羽"))
                {
                    rv = true;
                    feather = GameData.itemList[i][1];
                    break;
                }
            }
            if (rv)
            {
                this.popupText = TextUtil.wrapText(("当前有" + feather + "个”天使之羽“，使用将消耗1个，是否使用?"), (GameData.screenWidth - 10));
                this.battleState = (byte) 7;
            } else
            {
                GameCanvas.instance.gameScene.smsPanel = new ServiceShopScreen();
                GameCanvas.instance.gameScene.smsPanel.state = (byte) 5;

                GameCanvas.instance.gameScene.subState = (byte) 8;
                TouchButtons.setButtonMode(0);
                TouchButtons.setButtonMode(1);
                TouchButtons.setButtonMode(2);
                this.battleState = 1;
                this.subState = 0;
            }

            TouchButtons.setButtonMode(2);
            return;
        }
        count = 0;
        // Defeated enemies lose their image slot, so drawEnemies stops drawing them. Clearing one
        // slot leaves other enemies sharing the same Image untouched. Victory needs every enemy at
        // 0.
        for (int i = 0; i < this.enemyStats.length; ++i)
        {
            if (this.enemyStats[i][0] <= 0)
            {
                this.enemyImages[i] = null;
            }
            count += this.enemyStats[i][0];
        }
        if (count <= 0)
        {
            this.showVictory();
            return;
        }
        this.hitApplied = false;
        this.counterApplied = false;
        this.skillTextShown = false;
        this.actionBlocked = false;
        this.enemySkillHit = false;
        this.flashPixels = null;
        this.attackMissed = false;
        System.gc();
        // These snapshots are the baseline for this action's damage and gain numbers: enemy slots
        // 9 and 10, and stats2 and stats3 for members.
        for (int i = 0; i < enemyStats.length; ++i)
        {
            this.enemyStats[i][9] = this.enemyStats[i][0];
            this.enemyStats[i][10] = this.enemyStats[i][2];
        }

        for (int i = 0; i < this.units.length; ++i)
        {
            this.units[i].stats2 = this.units[i].stats[3];
            this.units[i].stats3 = this.units[i].stats[5];
        }
        if (this.turnIndex < this.turnOrder.length)
        {
            this.actionFrame = 0;
            // Ids below 10 are party members. Dead members, and members with animDelay 3 (set for
            // anyone at 0 hp), give up their turn.
            if (this.turnOrder[this.turnIndex][0] < 10) //我方
            {
                this.activeUnit = (byte) this.turnOrder[this.turnIndex][0];
                if (this.units[this.activeUnit].stats[3] > 0)
                {
                    // In an auto round every living member makes a normal attack on enemy 0,
                    // replacing whatever was chosen.
                    if (this.autoRound)
                    {
                        this.units[this.activeUnit].animDelay = 0;
                        this.units[this.activeUnit].spawnPos = new byte[]{(byte) 10};
                    }
                    // A member who never chose a target also falls back to a normal attack on
                    // enemy 0.
                    if (this.units[this.activeUnit].spawnPos == null && this.units[this.activeUnit].animDelay != 3)
                    {
                        this.units[this.activeUnit].animDelay = 0;
                        this.units[this.activeUnit].spawnPos = new byte[]{(byte) 10};
                    }
                    if (this.units[this.activeUnit].animDelay != 3)
                    {
                        if (this.units[this.activeUnit].animDelay == 0)
                        {
                            // A normal attack always hits one enemy. A multi-target list, or a
                            // party target, is replaced by enemy 0.
                            if (this.units[this.activeUnit].spawnPos.length > 1)
                            {
                                this.units[this.activeUnit].spawnPos = new byte[]{(byte) 10};
                            }
                            if (this.units[this.activeUnit].spawnPos.length == 1 && this.units[this.activeUnit].spawnPos[0] < 10)
                            {
                                this.units[this.activeUnit].spawnPos[0] = 10;
                            }
                        }
                        // A single enemy target that is already dead moves to a living enemy. The
                        // loop doesn't break, so the last living one wins: with enemy 0 dead and
                        // enemies 1 and 2 alive the target becomes 12. The victory check above
                        // guarantees that some enemy is alive.
                        if (this.units[this.activeUnit].spawnPos.length == 1 && this.units[this.activeUnit].spawnPos[0] >= 10)
                        {
                            if (this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] <= 0)
                            {
                                for (int i = 0; i < this.enemyCount; ++i)
                                {
                                    if (this.enemyStats[i][0] > 0)
                                    {
                                        this.units[this.activeUnit].spawnPos[0] = (byte) (10 + i);
                                    }
                                }
                            }
                        }
                        // Enemy target lists are then reduced to living enemies, keeping their
                        // order.
                        if (this.units[this.activeUnit].spawnPos.length >= 1 && this.units[this.activeUnit].spawnPos[0] >= 10)
                        {
                            byte[] alive = null;
                            for (int i = 0; i < this.units[this.activeUnit].spawnPos.length; ++i)
                            {
                                if (this.enemyStats[this.units[this.activeUnit].spawnPos[i] - 10][0] > 0)
                                {
                                    alive = TextUtil.appendByte(alive, this.units[this.activeUnit].spawnPos[i]);
                                }
                            }
                            this.units[this.activeUnit].spawnPos = alive;
                        }
                        if (this.units[this.activeUnit].spawnPos[0] >= 10)
                        {
                            // For each target a white silhouette is built: the enemy image's ARGB
                            // pixels are read, and every pixel whose alpha byte isn't 0 becomes
                            // -1, which is opaque white. Targets whose image file matches an
                            // earlier target reuse that buffer.
                            if (GameMIDlet.self.useEnemyFlash)
                            {
                                this.flashPixels = new int[this.units[this.activeUnit].spawnPos.length][];
                                for (int i = 0; i < this.units[this.activeUnit].spawnPos.length; ++i)
                                {
                                    for (int j = 0; j < i; ++j)
                                    {
                                        if (this.enemyImageNames[this.units[this.activeUnit].spawnPos[i] - 10].equals(this.enemyImageNames[this.units[this.activeUnit].spawnPos[j] - 10]))
                                        {
                                            this.flashPixels[i] = this.flashPixels[j];
                                        }
                                    }
                                    if (this.flashPixels[i] == null)
                                    {
                                        this.flashPixels[i] = new int[this.enemyImages[this.units[this.activeUnit].spawnPos[i] - 10].getWidth() * this.enemyImages[this.units[this.activeUnit].spawnPos[i] - 10].getHeight()];
                                        this.enemyImages[this.units[this.activeUnit].spawnPos[i] - 10].getRGB(this.flashPixels[i], 0, this.enemyImages[this.units[this.activeUnit].spawnPos[i] - 10].getWidth(), 0, 0, this.enemyImages[this.units[this.activeUnit].spawnPos[i] - 10].getWidth(), this.enemyImages[this.units[this.activeUnit].spawnPos[i] - 10].getHeight());
                                        for (int j = 0; j < this.flashPixels[i].length; ++j)
                                        {
                                            if (this.flashPixels[i][j] >> 24 != 0)
                                            {
                                                this.flashPixels[i][j] = -1;
                                            }
                                        }
                                    }
                                }
                            }
                            this.loadActionAssets();
                            this.battleState = 2;
                            System.gc();
                            this.startAttackAnim();
                            return;
                        }
                        // Party-targeted actions (skills on allies, items) need no flash buffers
                        // but otherwise start the same way.
                        this.flashPixels = null;
                        this.loadActionAssets();
                        this.battleState = 2;
                        System.gc();
                        this.startAttackAnim();
                        return;
                    }
                    // A member whose animDelay is 3 gives up the turn.
                    ++this.turnIndex;
                    this.actionFrame = 0;
                    this.advanceTurn();
                } else
                {
                    ++this.turnIndex;
                    this.actionFrame = 0;
                    this.advanceTurn();
                }
            } else  //敌方
            {
                this.flashPixels = null;
                this.targetEnemy = (byte) (this.turnOrder[this.turnIndex][0] - 10);
                if (this.enemyStats[this.targetEnemy][0] <= 0)
                {
                    ++this.turnIndex;
                    this.actionFrame = 0;
                    this.advanceTurn();
                    return;
                }
                // A stunned enemy spends one turn of its stun count; a count of 1 skips this turn
                // and leaves 0.
                if (this.enemyStats[this.targetEnemy][20] > 0)
                {
                    this.enemyStats[this.targetEnemy][20]--;
                    ++this.turnIndex;
                    this.actionFrame = 0;
                    this.advanceTurn();
                    return;
                }
                // The attacked member is chosen roughly uniformly by dividing the random value
                // into one band per member. If the pick is dead, the first living member is
                // attacked instead.
                int unitRange = Integer.MAX_VALUE / this.units.length;
                this.targetUnit = (byte) (Math.abs(this.random.nextInt()) / unitRange);
                if (this.units[this.targetUnit].stats[3] <= 0)
                {
                    for (int i = 0; i < this.units.length; ++i)
                    {
                        if (this.units[i].stats[3] > 0)
                        {
                            this.targetUnit = (byte) i;
                            break;
                        }
                    }
                }
                // An enemy with skills uses one on a roll of 30 or less (31 chances in 101),
                // picking one of them uniformly. Otherwise it makes a normal attack.
                if (this.enemySkills[this.targetEnemy] != null)
                {
                    if (Math.abs(this.random.nextInt()) / 21474836 <= 30)
                    {
                        int skillRange = Integer.MAX_VALUE / this.enemySkills[this.targetEnemy].length;
                        byte pick = (byte) (Math.abs(this.random.nextInt()) / skillRange);
                        this.enemySkillId = this.enemySkills[this.targetEnemy][pick];
                        this.enemySkillType = 1;
                    } else
                    {
                        this.enemySkillType = 0;
                    }
                } else
                {
                    this.enemySkillType = 0;
                }
                pauseForGc();
                int useAni = 0;
                Animation effectAni = null;
                String atkSkill = null;
                if (this.enemySkillType == 0)
                {
                    if (this.enemyAttackText == null)
                    {
                        String s = TextUtil.readText("/txt/enemy.txt");
                        atkSkill = TextUtil.getBlock(s, "attack:", "attackEnd");
                        this.enemyAttackText = atkSkill;
                    } else
                    {
                        atkSkill = this.enemyAttackText;
                    }
                } else if (this.enemySkillType == 1)
                {
                    // enemySkill.txt is parsed once into parallel arrays indexed by enemy skill id
                    // minus 1. Each skill's animation block lives in the numbered skill file named
                    // by enemySkillFiles.
                    if (this.enemySkillNames == null)
                    {
                        String s = TextUtil.readText("/txt/enemySkill.txt");
                        this.enemySkillNames = TextUtil.parseStrings(s, "skillName:", "end", "=");
                        this.enemySkillFiles = TextUtil.parseBytes(s, "skillFile:", "end", "=");
                        this.enemySkillDamage = TextUtil.parseShorts(s, "skillDamage:", "end", "=");
                        this.enemySkillDirection = TextUtil.parseBytes(s, "skillDirection:", "end", "=");
                    }
                    String s = TextUtil.readText("/txt/skill" + this.enemySkillFiles[this.enemySkillId - 1] + ".txt");
                    atkSkill = TextUtil.getBlock(s, "skill" + this.enemySkillFiles[this.enemySkillId - 1] + ":", "skill" + this.enemySkillFiles[this.enemySkillId - 1] + "End");
                }
                String[] aniName = TextUtil.getStrings(atkSkill, "actEffect");
                int effectWidth = TextUtil.getInt(atkSkill, "actEffectWidth");
                int effectHeight = TextUtil.getInt(atkSkill, "actEffectHeight");
                if (aniName != null)
                {
                    if (!aniName[0].toLowerCase().endsWith(".png") && !aniName[0].toLowerCase().endsWith(".ps"))
                    {
                        useAni = 1;
                        effectAni = new Animation();
                        effectAni.setFile(aniName[0]);
                        effectAni.setImagePath(aniName[1]);
                        if (this.enemySkillType == 0)
                        {
                            // Enemy normal attacks always play mirrored. Enemy skills are mirrored
                            // when their direction entry is 2.
                            effectAni.flipped = true;
                        } else if (this.enemySkillType == 1)
                        {
                            if (this.enemySkillDirection[this.enemySkillId - 1] == 2)
                            {
                                effectAni.flipped = true;
                            } else
                            {
                                effectAni.flipped = false;
                            }
                        }
                        if (GameMIDlet.self.cutSpLibImg)
                        {
                            effectAni.cutImages();
                        }
                    } else
                    {
                        useAni = 0;
                        this.effectImage = TextUtil.loadImage(aniName[0]);
                    }
                }
                if (useAni != 0)
                {
                    this.effectSprite = new Animator(effectAni);
                } else
                {
                    this.effectSprite = new Animator(this.effectImage, effectWidth, effectHeight);
                }
                // Enemy actions load only effectStep and headNum. actStep is left from the last
                // party action, but drawUnits reads it only in state 2.
                this.effectStep = TextUtil.parseByteRows(atkSkill, "effectStep:", "effectStepEnd", "=");
                this.headNum = TextUtil.parseByteRows(atkSkill, "headNum:", "headNumEnd", "=");
                System.gc();
                if (GameMIDlet.self.moreSleep)
                {
                    try
                    {
                        Thread.sleep(200L);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                this.battleState = 3;
                System.gc();
                if (this.enemyStats[this.targetEnemy][0] <= 0)
                {
                    this.actionFrame = 0;
                    ++this.turnIndex;
                    this.advanceTurn();
                    return;
                }
                this.actionFrame = 0;
                // State 3 is now drawn and paint's enemy branch counts actionFrame up to 20.
                this.actionPhase = this.phaseDefend;
                this.actionAnimating = true;
            }
        } else
        {
            // The round is over. The item list is refreshed, enemy buff timers tick once, and
            // autoMode decides whether the next round runs straight away as an auto round or waits
            // in the menu on the first living member.
            this.loadPlayerMagic();
            this.countDownEnemyBuffs();
            // When autoMode is set, the next round runs in auto mode.
            if (this.autoMode)
            {
                this.autoRound = true;
            } else
            {
                this.autoRound = false;
            }

            if (this.autoRound)
            {
                this.turnIndex = 0;
                this.actionFrame = 0;
                this.advanceTurn();
            } else
            {
                this.battleState = 1;
                this.subState = 0;
                this.turnIndex = 0;
                this.actionFrame = 0;
                this.currentOrderIndex = 0;
                this.activeUnit = this.unitOrder[this.currentOrderIndex];
                if (this.units[this.activeUnit].stats[3] <= 0)
                {
                    for (int m = 0; m < this.unitOrder.length; ++m)
                    {
                        if (this.units[this.unitOrder[m]].stats[3] > 0)
                        {
                            this.currentOrderIndex = (byte) m;
                            this.activeUnit = this.unitOrder[this.currentOrderIndex];
                            break;
                        }
                    }
                }
                this.menuSelection = 0;
            }
        }
    }

    /**
     * Counts down the three timed enemy bonuses once per round, for living enemies only. Each pair
     * is value then turns: while turns is above 0 it drops by one, and once it is 0 the value is
     * cleared. A bonus set with 2 turns therefore lasts through two calls and is cleared on the
     * third.
     */
    private void countDownEnemyBuffs()
    {
        for (int i = 0; this.enemyStats != null && i < this.enemyStats.length; ++i)
        {
            if (this.enemyStats[i][0] > 0)
            {
                if (this.enemyStats[i][13] > 0)
                {
                    this.enemyStats[i][13]--;
                } else
                {
                    this.enemyStats[i][12] = 0;
                }
                if (this.enemyStats[i][15] > 0)
                {
                    this.enemyStats[i][15]--;
                } else
                {
                    this.enemyStats[i][14] = 0;
                }
                if (this.enemyStats[i][17] > 0)
                {
                    this.enemyStats[i][17]--;
                } else
                {
                    this.enemyStats[i][16] = 0;
                }
            }
        }

    }

    /**
     * Starts the party action animation if the actor is alive. A dead actor's turn is passed over
     * at once.
     */
    private void startAttackAnim()
    {
        if (this.units[this.activeUnit].stats[3] > 0)
        {
            this.actionFrame = 0;
            this.actionPhase = this.phaseAttack;
            this.actionAnimating = true;
        } else
        {
            this.actionFrame = 0;
            ++this.turnIndex;
            this.advanceTurn();
        }

    }

    /**
     * Draws the bottom panel and whatever sits in the header and menu for the current state. Its
     * images are loaded on the first paint of the command menu. With cutImg each sheet is cut into
     * sub-images and the sheet is dropped; without it the sheets are kept and drawn with
     * drawRegion, so every draw below has both forms.
     */
    private void drawBottomPanel(Graphics g)
    {
        if (!this.battleReady)
        {
            return;
        }
        g.setColor(25, 128, 166);
        g.fillRoundRect(0, GameData.screenHeight - this.bottomBarHeight, GameData.screenWidth, this.bottomBarHeight, 8, 8);
        g.setColor(133, 188, 235);
        g.fillRoundRect(2, GameData.screenHeight - this.bottomBarHeight, GameData.screenWidth - 4, this.bottomBarHeight, 8, 8);
        if (this.battleState == 1)
        {
            // The load runs once: the check looks at whichever form (pieces or sheet) the current
            // cutImg setting uses.
            if ((GameMIDlet.self.cutImg && this.menuFontPieces == null) || (!GameMIDlet.self.cutImg && this.menuFontImage == null))
            {
                System.gc();
                if (GameMIDlet.self.moreSleep)
                {
                    try
                    {
                        Thread.sleep(400L);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (!GameMIDlet.self.phonemodel.equals("E398") && !GameMIDlet.self.phonemodel.equals("L6") && !GameMIDlet.self.phonemodel.equals("L7") && !GameMIDlet.self.phonemodel.equals("K1"))
                {
                    this.equipIcon = TextUtil.loadImage("/sys/equip_icon.ps");
                    if (GameMIDlet.self.cutImg)
                    {
                        // The equipment icon is one 16 by 16 cell, 64 pixels into its sheet; the
                        // item list draws it before every entry. It isn't loaded on the listed
                        // phone models, and the item list skips it there.
                        this.equipIconCut = Image.createImage(this.equipIcon, 0 + 48 + 16, 0, 16, 16, 0);
                        this.equipIcon = null;
                    }
                }
                this.addDelImage = TextUtil.loadImage("/sys/adddel.ps");
                if (GameMIDlet.self.cutImg)
                {
                    this.addDelCut = Image.createImage(this.addDelImage, 0 + 14, 0, 7, 7, 0);
                    this.addDelImage = null;
                }
                this.arrowImage = TextUtil.loadImage("/sys/arrow.ps");
                if (GameMIDlet.self.cutImg)
                {
                    // The arrow sheet holds two 11 by 7 frames: frame 0 is drawn above the list
                    // and frame 1 below it.
                    this.arrowFrames = new Image[2];
                    for (int q = 0; q < 2; q++)
                    {
                        this.arrowFrames[q] = Image.createImage(this.arrowImage, 0 + q * 11, 0, 11, 7, 0);
                    }
                    this.arrowImage = null;
                }
                this.numberWhiteImage = TextUtil.loadImage("/sys/white_number_s.ps");
                if (GameMIDlet.self.cutImg)
                {
                    // Digit sheets are split into 7-pixel cells: 12 white and 11 blue.
                    this.whiteNumberDigits = new Image[12];
                    for (int q = 0; q < 12; q++)
                    {
                        this.whiteNumberDigits[q] = Image.createImage(this.numberWhiteImage, 0 + q * 7, 0, 7, 7, 0);
                    }
                    this.numberWhiteImage = null;
                }
                this.numberBlueImage = TextUtil.loadImage("/sys/blue_number_s.ps");
                if (GameMIDlet.self.cutImg)
                {
                    this.blueNumberDigits = new Image[11];
                    for (int q = 0; q < 11; q++)
                    {
                        this.blueNumberDigits[q] = Image.createImage(this.numberBlueImage, 0 + q * 7, 0, 7, 7, 0);
                    }
                    this.numberBlueImage = null;
                }
                this.menuFontImage = TextUtil.loadImage("/battle/menufont.ps");
                if (GameMIDlet.self.cutImg)
                {
                    // The menu label sheet has five 23 by 12 labels in its top row and the same
                    // five highlighted in its second row. Pieces 5 to 9 are the highlighted
                    // versions.
                    this.menuFontPieces = new Image[10];
                    for (int q = 0; q < 5; q++)
                    {
                        this.menuFontPieces[q] = Image.createImage(this.menuFontImage, 0 + q * 23, 0, 23, 12, 0);
                    }
                    for (int q = 5; q < 10; q++)
                    {
                        this.menuFontPieces[q] = Image.createImage(this.menuFontImage, 0 + (q - 5) * 23, 12, 23, 12, 0);
                    }
                    this.menuFontImage = null;
                }
            }
        }

        // Member status blocks are hidden while the skill or item list is open, because the lists
        // use the same space.
        if (!(this.battleState == 1 && (this.subState == 2 || this.subState == 4)))
        {
            // Status blocks are spaced by screen width: 85 pixels on 240-wide screens, 62 on
            // 128-wide screens and 55 otherwise. Member i starts at 16 + width * i.
            int unitWidth = 55;
            if (GameData.screenWidth == 240)
            {
                unitWidth = 85;
            } else if (GameData.screenWidth == 128)
            {
                unitWidth = 62;
            }
            for (int i = 0; i < this.units.length; ++i)
            {
                if (this.units[i].icon != null)
                {
                    g.drawImage(this.units[i].icon, 16 + unitWidth * i, GameData.screenHeight - this.bottomBarHeight + 3, 16 + 4);
                } else
                {
                    TextUtil.drawOutlinedString(g, this.units[i].label, 16 + unitWidth * i, GameData.screenHeight - this.bottomBarHeight + 3, 0, 16777215, 16 + 4);
                }
                if (GameMIDlet.self.cutImg)
                {
                    if (GameData.screenWidth < 176 || GameMIDlet.self.phonemodel.equals("E398") || GameMIDlet.self.phonemodel.equals("L7") || GameMIDlet.self.phonemodel.equals("K1") || GameMIDlet.self.phonemodel.equals("L6") || GameMIDlet.self.phonemodel.equals("N6230i"))
                    {
                        TextUtil.drawRoleStatus(g, this.units[i], this.whiteNumberDigits, this.blueNumberDigits, this.panelOffset, 8 + unitWidth * i, GameData.screenHeight - this.bottomBarHeight + TextUtil.fontHeight + 5);
                    } else
                    {
                        TextUtil.drawRoleStatus(g, this.units[i], this.whiteNumberDigits, this.blueNumberDigits, this.panelOffset, 8 + unitWidth * i, GameData.screenHeight - this.bottomBarHeight + 44);
                    }
                } else if (GameData.screenWidth < 176 || GameMIDlet.self.phonemodel.equals("E398") || GameMIDlet.self.phonemodel.equals("L7") || GameMIDlet.self.phonemodel.equals("K1") || GameMIDlet.self.phonemodel.equals("L6") || GameMIDlet.self.phonemodel.equals("N6230i"))
                {
                    TextUtil.drawRoleStatus(g, this.units[i], this.numberWhiteImage, this.numberBlueImage, this.panelOffset, 8 + unitWidth * i, GameData.screenHeight - this.bottomBarHeight + TextUtil.fontHeight + 5);
                } else
                {
                    TextUtil.drawRoleStatus(g, this.units[i], this.numberWhiteImage, this.numberBlueImage, this.panelOffset, 8 + unitWidth * i, GameData.screenHeight - this.bottomBarHeight + 44);
                }
            }
        }

        // The menu first draws all five labels normally, then draws the selected label's
        // highlighted version over its slot.
        if (this.battleState == 1 && this.subState == 0)
        {
            g.setColor(133, 188, 235);
            g.fillRoundRect(this.menuX, this.menuY, this.menuWidth, this.menuHeight, 6, 6);
            g.setColor(3487570);
            g.drawRoundRect(this.menuX, this.menuY, this.menuWidth, this.menuHeight, 6, 6);
            for (int i = 0; i < 5; ++i)
            {
                if (GameMIDlet.self.cutImg)
                {
                    g.drawImage(this.menuFontPieces[i], this.menuX + this.menuWidth / 2, this.menuY + (i + 1) * this.menuLineGap + i * 12, 17);
                } else
                {
                    g.drawRegion(this.menuFontImage, 0 + i * 23, 0, 23, 12, 0, this.menuX + this.menuWidth / 2, this.menuY + (i + 1) * this.menuLineGap + i * 12, 17);
                }
            }
            if (GameMIDlet.self.cutImg)
            {
                g.drawImage(this.menuFontPieces[this.menuSelection + 5], this.menuX + this.menuWidth / 2, this.menuY + (this.menuSelection + 1) * this.menuLineGap + this.menuSelection * 12, 17);
            } else
            {
                g.drawRegion(this.menuFontImage, 0 + this.menuSelection * 23, 12, 23, 12, 0, this.menuX + this.menuWidth / 2, this.menuY + (this.menuSelection + 1) * this.menuLineGap + this.menuSelection * 12, 17);
            }
        }

        String s;
        if (this.battleState == 1)
        {
            drawHeaderBar(g);
            if (this.subState == 0)
            {
                g.setColor(0);
                if (this.units[this.activeUnit].stats[3] > 0)
                {
                    g.drawString(this.units[this.activeUnit].label + "行动中", (GameData.screenWidth / 2), 1, 17);
                } else
                {
                    g.drawString(this.units[this.activeUnit].label + "死亡", (GameData.screenWidth / 2), 1, 17);
                }
            } else if (this.subState == 1)
            {
                g.setColor(0);
                if (this.units[this.activeUnit].stats[3] > 0)
                {
                    // If the chosen enemy has died, the finger moves to the first living enemy and
                    // the Role's target is rewritten, so the confirmed target is always alive when
                    // one exists.
                    boolean rn = true;
                    if (this.units[this.activeUnit].spawnPos != null && this.units[this.activeUnit].spawnPos[0] >= 10)
                    {
                        if (this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] <= 0)
                        {
                            rn = false;
                            for (int x = 0; x < this.enemyStats.length; ++x)
                            {
                                if (this.enemyStats[x][0] > 0)
                                {
                                    this.units[this.activeUnit].spawnPos[0] = (byte) (10 + x);
                                    rn = true;
                                    break;
                                }
                            }
                        }
                        if (rn)
                        {
                            g.drawString(this.enemyDisplayNames[this.units[this.activeUnit].spawnPos[0] - 10], (GameData.screenWidth / 2), 1, 17);
                            g.drawImage(this.fingerImage, this.enemyX[this.units[this.activeUnit].spawnPos[0] - 10], this.enemyY[this.units[this.activeUnit].spawnPos[0] - 10] - this.enemyImages[this.units[this.activeUnit].spawnPos[0] - 10].getHeight() + this.bobOffset, 33);
                        }
                    }
                }
            } else if (this.subState == 2)
            {
                g.setColor(0);
                String[] nameLineList;
                if (this.units[this.activeUnit].buffs != null)
                {
                    this.savedClipX = (short) g.getClipX();
                    this.savedClipY = (short) g.getClipY();
                    this.savedClipW = (short) g.getClipWidth();
                    this.savedClipH = (short) g.getClipHeight();
                    if (GameData.screenWidth == 128)
                    {
                        g.setClip(this.listX, this.listY + 2, this.listW, this.listH - 1);
                    } else
                    {
                        g.setClip(this.listX, this.listY, this.listW, this.listH);
                    }
                    // cursorY is the top of the selected row on screen. When it is above the list,
                    // the list scrolls down by enough whole rows, rounding up; when the row's
                    // bottom (cursorY + 10) is below the list, it scrolls up. For example, listY
                    // 150, listH 56, 14-pixel rows, two columns and skill 8 (row 4) give cursorY
                    // 206; 216 is past 206, so scrollOffset becomes -14.
                    int cursorY = this.listY + this.selectedSkill / this.skillColumns * this.lineHeight + this.scrollOffset;
                    int rowDiff;
                    int rows;
                    if (cursorY < this.listY)
                    {
                        rowDiff = this.listY - cursorY;
                        if (rowDiff % this.lineHeight > 0)
                        {
                            rows = rowDiff / this.lineHeight + 1;
                        } else
                        {
                            rows = rowDiff / this.lineHeight;
                        }
                        this.scrollOffset += this.lineHeight * rows;
                    } else if (cursorY + 10 > this.listY + this.listH)
                    {
                        rowDiff = cursorY + 10 - this.listY - this.listH;
                        if (rowDiff % this.lineHeight > 0)
                        {
                            rows = rowDiff / this.lineHeight + 1;
                        } else
                        {
                            rows = rowDiff / this.lineHeight;
                        }
                        this.scrollOffset -= this.lineHeight * rows;
                    }
                    // The extra 10-pixel x shift and the scroll are applied by translation and
                    // undone straight after the loop, before the clip is restored.
                    g.translate(10, this.scrollOffset);
                    for (int i = 0; this.units[this.activeUnit].buffs != null && i < this.units[this.activeUnit].buffs.length; i++)
                    {
                        if (this.units[this.activeUnit].inventory[i].icon != null)
                        {
                            g.drawImage(this.units[this.activeUnit].inventory[i].icon, -5 + this.listX + i % this.skillColumns * this.skillCellWidth, this.listY + 2 + i / this.skillColumns * this.lineHeight, 16 + 4);
                        }
                        if (i == this.selectedSkill)
                        {
                            TextUtil.drawOutlinedString(g, Skill.names[this.units[this.activeUnit].buffs[i] - 1], -3 + this.listX + 15 + i % this.skillColumns * this.skillCellWidth, this.listY + 2 + i / this.skillColumns * this.lineHeight, 0, 16777215, 16 + 4);
                        } else
                        {
                            g.setColor(0);
                            g.drawString(Skill.names[this.units[this.activeUnit].buffs[i] - 1], -3 + this.listX + 15 + i % this.skillColumns * this.skillCellWidth, this.listY + 2 + i / this.skillColumns * this.lineHeight, 16 + 4);
                        }
                    }
                    g.translate(-10, -this.scrollOffset);

                    g.setClip(this.savedClipX, this.savedClipY, this.savedClipW, this.savedClipH);
                    // The note and the cost box follow the skill at animStep.
                    nameLineList = TextUtil.wrapText(Skill.notes[this.units[this.activeUnit].buffs[this.units[this.activeUnit].animStep] - 1], GameData.screenWidth - 4);
                    TextUtil.drawNotes(g, nameLineList, 1, 0, 0);
                    byte skillId = this.units[this.activeUnit].buffs[this.units[this.activeUnit].animStep];
                    // Skill id 24 shows no cost box. Ids 21 and 22 show their cost as a percentage
                    // of max hp, id 12 uses calcMpCost, and the rest show baseCost. Anchor 24 is
                    // TOP|RIGHT, so the number ends 7 pixels from the screen edge.
                    if (skillId != 24)
                    {
                        g.setColor(14540236);
                        g.fillRoundRect(GameData.screenWidth - 50, GameData.screenHeight - this.bottomBarHeight - 18, 48, 17, 4, 4);
                        g.setColor(3355477);
                        g.drawRoundRect(GameData.screenWidth - 50, GameData.screenHeight - this.bottomBarHeight - 18, 48, 17, 4, 4);
                        if (skillId != 22 && skillId != 21)
                        {
                            this.qiImage = TextUtil.loadImage("/sys/qi.ps");
                        } else
                        {
                            this.qiImage = TextUtil.loadImage("/sys/xie.ps");
                        }
                        if (this.qiImage != null)
                        {
                            g.drawImage(this.qiImage, GameData.screenWidth - 48, GameData.screenHeight - this.bottomBarHeight - 15, 16 + 4);
                        }
                        short cost;
                        if (skillId != 22 && skillId != 21)
                        {
                            if (skillId == 12)
                            {
                                cost = Skill.calcMpCost(this.units[this.activeUnit], this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep]);
                            } else
                            {
                                cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                            }
                        } else
                        {
                            cost = (short) (Skill.mpCosts[skillId - 1][0] * this.units[this.activeUnit].getMaxHp() / 100);
                        }

                        int x = GameData.screenWidth - 7;
                        int y = GameData.screenHeight - this.bottomBarHeight - 13;
                        if (GameMIDlet.self.cutImg)
                        {
                            TextUtil.drawNumber(g, cost, x, y, this.whiteNumberDigits, 7, 16 + 8);
                        } else
                        {
                            TextUtil.drawNumber(g, cost, x, y, this.numberWhiteImage, 7, 7, 16 + 8);
                        }
                    }
                    // The up arrow shows once the list has scrolled. The down arrow shows while
                    // the full rows times the font height, plus the scroll, still exceed listH.
                    if (this.scrollOffset < 0)
                    {
                        if (GameMIDlet.self.cutImg)
                        {
                            g.drawImage(this.arrowFrames[0], GameData.screenWidth / 2, this.listY + this.bobOffset - 8, 17);
                        } else
                        {
                            g.drawRegion(this.arrowImage, 0, 0, 11, 7, 0, GameData.screenWidth / 2, this.listY + this.bobOffset - 8, 17);
                        }
                    }
                    if ((this.units[this.activeUnit].buffs == null ? 0 : this.units[this.activeUnit].buffs.length / this.skillColumns * TextUtil.fontHeight + this.scrollOffset) > this.listH)
                    {
                        if (GameMIDlet.self.cutImg)
                        {
                            g.drawImage(this.arrowFrames[1], GameData.screenWidth / 2, this.listY + this.listH + this.bobOffset - 8, 17);
                        } else
                        {
                            g.drawRegion(this.arrowImage, 11, 0, 11, 7, 0, GameData.screenWidth / 2, this.listY + this.listH + this.bobOffset - 8, 17);
                        }
                    }
                } else
                {
                    g.drawString("您还没学会任何技能", (GameData.screenWidth / 2), 3, 17);
                }
            } else if (this.subState == 3)
            {
                g.setColor(0);
                if (this.units[this.activeUnit].buffs != null)
                {
                    // Type 2 skills aim at enemies: one target shows its name, and several show
                    // the all-targets text, with a finger over each. Type 1 skills aim at members;
                    // the finger is placed at the member's y minus rank, which drawUnit takes from
                    // the animation's box height.
                    if (Skill.types[this.units[this.activeUnit].buffs[this.units[this.activeUnit].animStep] - 1] == 2)
                    {
                        if (this.units[this.activeUnit].stats[3] > 0)
                        {
                            if (this.units[this.activeUnit].spawnPos.length == 1)
                            {
                                if (this.units[this.activeUnit].spawnPos[0] >= 10 && this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] <= 0)
                                {
                                    for (int i = 0; i < this.enemyStats.length; ++i)
                                    {
                                        if (this.enemyStats[i][0] > 0)
                                        {
                                            this.units[this.activeUnit].spawnPos[0] = (byte) (10 + i);
                                            break;
                                        }
                                    }
                                }
                                g.setColor(0);
                                g.drawString(this.enemyDisplayNames[this.units[this.activeUnit].spawnPos[0] - 10], (GameData.screenWidth / 2), 1, 17);
                            } else
                            {
                                g.setColor(0);
                                g.drawString("攻击全体", (GameData.screenWidth / 2), 1, 17);
                            }

                            for (int i = 0; i < this.units[this.activeUnit].spawnPos.length; ++i)
                            {
                                g.drawImage(this.fingerImage, this.enemyX[this.units[this.activeUnit].spawnPos[i] - 10], this.enemyY[this.units[this.activeUnit].spawnPos[i] - 10] - this.enemyImages[this.units[this.activeUnit].spawnPos[i] - 10].getHeight() + this.bobOffset, 33);
                            }
                        }
                    } else if (Skill.types[this.units[this.activeUnit].buffs[this.units[this.activeUnit].animStep] - 1] == 1)
                    {
                        for (int i = 0; i < this.units[this.activeUnit].spawnPos.length; ++i)
                        {
                            g.drawImage(this.fingerImage, this.unitX[this.units[this.activeUnit].spawnPos[i]], this.unitY[this.units[this.activeUnit].spawnPos[i]] - this.units[this.units[this.activeUnit].spawnPos[i]].rank + this.bobOffset, 33);
                        }

                        String[] nameLines = TextUtil.wrapText(Skill.notes[this.units[this.activeUnit].buffs[this.units[this.activeUnit].animStep] - 1], GameData.screenWidth - 4);
                        TextUtil.drawNotes(g, nameLines, 1, 0, 0);
                    }
                }
            } else if (this.subState == 4)
            {
                g.setColor(0);
                // The item list scrolls with the same arithmetic as the skill list. After each
                // name it draws a small sign and the held count from column 1 of the row.
                if (this.playerMagicList != null)
                {
                    this.savedClipX = (short) g.getClipX();
                    this.savedClipY = (short) g.getClipY();
                    this.savedClipW = (short) g.getClipWidth();
                    this.savedClipH = (short) g.getClipHeight();
                    if (GameData.screenWidth == 128)
                    {
                        g.setClip(this.listX, this.listY + 1, this.listW, this.listH - 1);
                    } else
                    {
                        g.setClip(this.listX, this.listY, this.listW, this.listH);
                    }
                    int cursorY = this.listY + this.selectedItem / this.magicColumns * this.lineHeight + this.scrollOffset;
                    int rowDiff;
                    int rows;
                    if (cursorY < this.listY)
                    {
                        rowDiff = this.listY - cursorY;
                        if (rowDiff % this.lineHeight > 0)
                        {
                            rows = rowDiff / this.lineHeight + 1;
                        } else
                        {
                            rows = rowDiff / this.lineHeight;
                        }
                        this.scrollOffset += this.lineHeight * rows;
                    } else if (cursorY + 10 > this.listY + this.listH)
                    {
                        rowDiff = cursorY + 10 - this.listY - this.listH;
                        if (rowDiff % this.lineHeight > 0)
                        {
                            rows = rowDiff / this.lineHeight + 1;
                        } else
                        {
                            rows = rowDiff / this.lineHeight;
                        }
                        this.scrollOffset -= this.lineHeight * rows;
                    }
                    g.translate(0, this.scrollOffset);
                    for (int i = 0; this.playerMagicList != null && i < this.playerMagicList.length; i++)
                    {
                        if (!GameMIDlet.self.phonemodel.equals("E398") && !GameMIDlet.self.phonemodel.equals("L6") && !GameMIDlet.self.phonemodel.equals("L7") && !GameMIDlet.self.phonemodel.equals("K1"))
                        {
                            if (GameMIDlet.self.cutImg)
                            {
                                g.drawImage(this.equipIconCut, this.listX + i % this.magicColumns * this.magicCellWidth, this.listY + 2 + i / this.magicColumns * TextUtil.fontHeight, 16 + 4);
                            } else
                            {
                                g.drawRegion(this.equipIcon, 0 + 48 + 16, 0, 16, 16, 0, this.listX + i % this.magicColumns * this.magicCellWidth, this.listY + 2 + i / this.magicColumns * TextUtil.fontHeight, 16 + 4);
                            }
                        }
                        if (i == this.selectedItem)
                        {
                            TextUtil.drawOutlinedString(g, GameData.itemNames[this.playerMagicList[i][0] - 1], this.listX + 17 + i % this.magicColumns * this.magicCellWidth, this.listY + 1 + i / this.magicColumns * this.lineHeight, 0, 16777215, 16 + 4);
                        } else
                        {
                            g.setColor(0);
                            g.drawString(GameData.itemNames[this.playerMagicList[i][0] - 1], this.listX + 17 + i % this.magicColumns * this.magicCellWidth, this.listY + 1 + i / this.magicColumns * this.lineHeight, 16 + 4);
                        }
                        int x = this.listX + 17 + i % this.magicColumns * this.magicCellWidth + TextUtil.font.stringWidth(GameData.itemNames[this.playerMagicList[i][0] - 1]);
                        int y = this.listY + 4 + i / this.magicColumns * this.lineHeight;
                        if (GameMIDlet.self.cutImg)
                        {
                            g.drawImage(this.addDelCut, x, y, 16 + 4);
                        } else
                        {
                            g.drawRegion(this.addDelImage, 0 + 14, 0, 7, 7, 0, x, y, 16 + 4);
                        }
                        if (GameMIDlet.self.cutImg)
                        {
                            TextUtil.drawNumber(g, this.playerMagicList[i][1], x + 7, y, this.whiteNumberDigits, 7, 16 + 4);
                        } else
                        {
                            TextUtil.drawNumber(g, this.playerMagicList[i][1], x + 7, y, this.numberWhiteImage, 7, 7, 16 + 4);
                        }
                    }
                    g.translate(0, -this.scrollOffset);

                    g.setClip(this.savedClipX, this.savedClipY, this.savedClipW, this.savedClipH);
                    String[] nameLineList = TextUtil.wrapText(GameData.itemNotes[this.playerMagicList[this.selectedItem][0] - 1], GameData.screenWidth - 4);
                    TextUtil.drawNotes(g, nameLineList, 1, 0, 0);
                    if (this.scrollOffset < 0)
                    {
                        if (GameMIDlet.self.cutImg)
                        {
                            g.drawImage(this.arrowFrames[0], GameData.screenWidth / 2, this.listY + this.bobOffset - 8, 17);
                        } else
                        {
                            g.drawRegion(this.arrowImage, 0, 0, 11, 7, 0, GameData.screenWidth / 2, this.listY + this.bobOffset - 8, 17);
                        }
                    }
                    if ((this.playerMagicList == null ? 0 : this.playerMagicList.length / this.magicColumns * TextUtil.fontHeight + this.scrollOffset) > this.listH)
                    {
                        if (GameMIDlet.self.cutImg)
                        {
                            g.drawImage(this.arrowFrames[1], GameData.screenWidth / 2, this.listY + this.listH + this.bobOffset - 8, 17);
                        } else
                        {
                            g.drawRegion(this.arrowImage, 11, 0, 11, 7, 0, GameData.screenWidth / 2, this.listY + this.listH + this.bobOffset - 8, 17);
                        }
                    }
                }
            } else if (this.subState == 5)
            {
                // An item aimed at a member shows the finger and the item's note. An item aimed at
                // an enemy shows that enemy's name, or retargets a dead one as in the skill view.
                if (this.units[this.activeUnit].spawnPos[0] < 10)
                {
                    g.drawImage(this.fingerImage, this.unitX[this.units[this.activeUnit].spawnPos[0]], this.unitY[this.units[this.activeUnit].spawnPos[0]] - this.units[this.units[this.activeUnit].spawnPos[0]].rank + this.bobOffset, 33);
                    String[] nameLines = TextUtil.wrapText(GameData.itemNotes[this.playerMagicList[this.selectedItem][0] - 1], GameData.screenWidth - 4);
                    TextUtil.drawNotes(g, nameLines, 1, 0, 0);
                } else if (this.units[this.activeUnit].spawnPos[0] >= 10 && this.units[this.activeUnit].stats[3] > 0)
                {
                    if (this.units[this.activeUnit].spawnPos.length == 1)
                    {
                        if (this.units[this.activeUnit].spawnPos[0] >= 10 && this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] <= 0)
                        {
                            for (int i = 0; i < this.enemyStats.length; ++i)
                            {
                                if (this.enemyStats[i][0] > 0)
                                {
                                    this.units[this.activeUnit].spawnPos[0] = (byte) (10 + i);
                                    break;
                                }
                            }
                        }
                        g.drawString(this.enemyDisplayNames[this.units[this.activeUnit].spawnPos[0] - 10], (GameData.screenWidth / 2), 1, 17);
                    }
                    for (int i = 0; i < this.units[this.activeUnit].spawnPos.length; ++i)
                    {
                        g.drawImage(this.fingerImage, this.enemyX[this.units[this.activeUnit].spawnPos[i] - 10], this.enemyY[this.units[this.activeUnit].spawnPos[i] - 10] - this.enemyImages[this.units[this.activeUnit].spawnPos[i] - 10].getHeight() + this.bobOffset, 33);
                    }
                }
            }
        } else if (this.battleState == 4)
        {
            // State 4 draws the current victory page. State 5 draws the current result line in the
            // header bar.
            if (this.messageLines != null && this.messageIndex < this.messageLines.length)
            {
                this.drawMessage(g, this.messageLines[this.messageIndex]);
            }
        } else if (this.battleState == 5)
        {
            drawHeaderBar(g);
            g.setColor(0);
            if (this.resultText != null && this.resultIndex < this.resultText.length)
            {
                s = this.resultText[this.resultIndex];
                g.drawString(s, (GameData.screenWidth / 2), 1, 17);
            }
        }
    }

    /**
     * In the victory state, living members loop action 0 and fallen ones hold action 2, frame 0,
     * with no shake offsets. Otherwise members are drawn in unitDrawOrder, and during a party
     * action the active member follows actStep instead.
     */
    private void drawUnits(Graphics g)
    {
        if (!this.battleReady)
        {
            return;
        }
        if (this.battleState == 4)
        {
            for (int i = 0; i < this.unitDrawOrder.length; ++i)
            {
                if (this.units[this.unitDrawOrder[i]].stats[3] > 0)
                {
                    this.units[this.unitDrawOrder[i]].animator.setAction(0);
                    this.units[this.unitDrawOrder[i]].animator.setFrame(this.animTick % (this.units[this.unitDrawOrder[i]].animator).frameCount);
                    this.units[this.unitDrawOrder[i]].animator.draw(g, this.unitX[this.unitDrawOrder[i]], this.unitY[this.unitDrawOrder[i]]);
                } else
                {
                    this.units[this.unitDrawOrder[i]].animator.setAction(2);
                    this.units[this.unitDrawOrder[i]].animator.setFrame(0);
                    this.units[this.unitDrawOrder[i]].animator.draw(g, this.unitX[this.unitDrawOrder[i]], this.unitY[this.unitDrawOrder[i]]);
                }
            }
        } else
        {
            for (int i = 0; this.unitDrawOrder != null && i < this.unitDrawOrder.length; ++i)
            {
                if (this.battleState != 2 || this.unitDrawOrder[i] != this.activeUnit)
                {
                    this.drawUnit(g, this.unitDrawOrder[i]);
                } else
                {
                    int s;
                    if (this.actStep != null)
                    {
                        // An actStep row is [frame, action, frame index, x percent, x offset, y
                        // percent, y offset]. Actions 0 to 2 draw the member normally. Others move
                        // the member along the line toward its target: from x 150 toward a target
                        // point at 70, 80 % lands at 150 + (-80) * 80 / 100 = 86. Frames between
                        // rows, and frames before the first row, don't draw the actor.
                        for (int std = 0; this.actStep != null && std < this.actStep.length; ++std)
                        {
                            if (this.actStep[std][0] == this.actionFrame)
                            {
                                byte sk = this.actStep[std][1];
                                byte si = this.actStep[std][2];
                                byte skf = this.actStep[std][3];
                                byte sx = this.actStep[std][4];
                                byte sy = this.actStep[std][5];
                                byte sdx = this.actStep[std][6];
                                if (sk == 0 || sk == 1 || sk == 2)
                                {
                                    this.drawUnit(g, this.unitDrawOrder[i]);
                                } else
                                {
                                    int y;
                                    short val;
                                    int ex;
                                    if (this.units[this.activeUnit].spawnPos[0] < 10)
                                    {
                                        s = this.unitX[this.activeUnit];
                                        y = this.unitY[this.activeUnit];
                                        ex = this.unitX[this.units[this.activeUnit].spawnPos[0]];
                                        val = this.unitY[this.units[this.activeUnit].spawnPos[0]];
                                    } else
                                    {
                                        s = this.unitX[this.activeUnit];
                                        y = this.unitY[this.activeUnit];
                                        // An enemy target point is enemyX plus half the image
                                        // width, not enemyX itself.
                                        ex = this.enemyX[this.units[this.activeUnit].spawnPos[0] - 10] + this.enemyImages[this.units[this.activeUnit].spawnPos[0] - 10].getWidth() / 2;
                                        val = this.enemyY[this.units[this.activeUnit].spawnPos[0] - 10];
                                    }
                                    this.units[this.activeUnit].animator.setAction(sk);
                                    this.units[this.activeUnit].animator.setFrame(si);
                                    this.units[this.activeUnit].animator.draw(g, s + (ex - s) * skf / 100 + sx, y + (val - y) * sy / 100 + sdx);
                                }
                            }
                        }
                        // After the last scripted frame, or with no script at all, the actor is
                        // drawn normally again.
                        if (this.actStep == null)
                        {
                            this.drawUnit(g, this.unitDrawOrder[i]);
                        } else if (this.actionFrame > this.actStep[this.actStep.length - 1][0])
                        {
                            this.drawUnit(g, this.unitDrawOrder[i]);
                        }
                    } else
                    {
                        this.drawUnit(g, this.unitDrawOrder[i]);
                    }
                }
            }
        }
    }

    /**
     * A living member at or below half of stats[33] plays action 1. Above half it plays action 0,
     * and only then are the shake offsets added. A fallen member shows action 2, frame 0. After
     * each draw, rank is set to element 3 of the animation's box for that action, which positions
     * fingers and numbers over the member.
     */
    private void drawUnit(Graphics g, int unitIdx)
    {
        if (this.units[unitIdx].stats[3] > 0)
        {
            if (this.units[unitIdx].stats[3] <= this.units[unitIdx].stats[33] / 2)
            {
                this.units[unitIdx].animator.setAction(1);
                this.units[unitIdx].animator.setFrame(this.animTick % (this.units[unitIdx].animator).frameCount);
                this.units[unitIdx].animator.draw(g, this.unitX[unitIdx], this.unitY[unitIdx]);
                short[] af;
                if ((af = this.units[unitIdx].animator.animation.getCollisionBox(1, 0, 0, 0, 0)) != null)
                {
                    this.units[unitIdx].rank = af[3];
                }
            } else
            {
                this.units[unitIdx].animator.setAction(0);
                this.units[unitIdx].animator.setFrame(this.animTick % (this.units[unitIdx].animator).frameCount);
                this.units[unitIdx].animator.draw(g, this.unitX[unitIdx] + this.unitOffsetX[unitIdx], this.unitY[unitIdx] + this.unitOffsetY[unitIdx]);
                short[] af;
                if ((af = this.units[unitIdx].animator.animation.getCollisionBox(0, 0, 0, 0, 0)) != null)
                {
                    this.units[unitIdx].rank = af[3];
                }
            }
        } else
        {
            this.units[unitIdx].animator.setAction(2);
            this.units[unitIdx].animator.setFrame(0);
            this.units[unitIdx].animator.draw(g, this.unitX[unitIdx], this.unitY[unitIdx]);
            short[] af;
            if ((af = this.units[unitIdx].animator.animation.getCollisionBox(2, 0, 0, 0, 0)) != null)
            {
                this.units[unitIdx].rank = af[3];
            }
        }

    }

    /**
     * Each effectStep row is [frame, sprite frame, x percent, x offset, y percent, y offset]. The
     * effect is placed that far along the line from start to end: from (150, 120) to (60, 80) at
     * 50 % it sits at (105, 100). Frames with no row draw nothing.
     */
    private void drawEffect(Graphics g, int startX, int startY, int endX, int endY)
    {
        if (this.effectSprite == null)
        {
            return;
        }
        for (int i = 0; this.effectStep != null && i < this.effectStep.length; ++i)
        {
            if (this.effectStep[i][0] == this.actionFrame)
            {
                byte stepIdx = this.effectStep[i][1];
                byte ratioX = this.effectStep[i][2];
                byte offsetX = this.effectStep[i][3];
                byte ratioY = this.effectStep[i][4];
                byte offsetY = this.effectStep[i][5];
                this.effectSprite.setFrame(stepIdx);
                this.effectSprite.draw(g, startX + (endX - startX) * ratioX / 100 + offsetX, startY + (endY - startY) * ratioY / 100 + offsetY);
            }
        }
    }

    /**
     * A headNum row is [frame, y offset]. On each listed frame, every value that differs from its
     * turn-start snapshot is printed above its owner. Mode 1 covers party actions: enemy hp losses
     * and member hp and mp changes. Mode 2 covers enemy actions and adds enemy gains.
     */
    private void drawDamageNumbers(Graphics g, int mode)
    {
        for (int i = 0; this.headNum != null && i < this.headNum.length; i++)
        {
            if (this.headNum[i][0] == this.actionFrame)
            {
                byte h = this.headNum[i][1];
                if (mode == 1)
                {
                    for (int j = 0; j < this.enemyStats.length; j++)
                    {
                        if (this.enemyStats[j][0] < this.enemyStats[j][9])
                        {
                            g.setColor(16711680);
                            g.drawString(String.valueOf(this.enemyStats[j][0] - this.enemyStats[j][9]), this.enemyX[j], this.enemyY[j] - this.enemyImages[j].getHeight() + h, 33);
                        }
                    }
                    for (int k = 0; k < this.units.length; ++k)
                    {
                        if (this.units[k].stats[3] > this.units[k].stats2)
                        {
                            g.setColor(16711680);
                            g.drawString("+" + String.valueOf(this.units[k].stats[3] - this.units[k].stats2), this.unitX[k], this.unitY[k] - this.units[k].rank + h, 33);
                        } else if (this.units[k].stats[3] < this.units[k].stats2)
                        {
                            g.setColor(16711680);
                            g.drawString(String.valueOf(this.units[k].stats[3] - this.units[k].stats2), this.unitX[k], this.unitY[k] - this.units[k].rank + h, 33);
                        }
                        if (this.units[k].stats[5] > this.units[k].stats3)
                        {
                            g.setColor(61695);
                            g.drawString("+" + String.valueOf(this.units[k].stats[5] - this.units[k].stats3), this.unitX[k], this.unitY[k] - this.units[k].rank + h, 33);
                        }
                    }
                }
                // In mode 2, member gains are drawn 10 pixels lower than losses, so a gain and a
                // loss on the same member don't overlap.
                if (mode == 2)
                {
                    for (int j = 0; j < this.enemyStats.length; j++)
                    {
                        if (this.enemyStats[j][2] > this.enemyStats[j][10])
                        {
                            g.setColor(61695);
                            g.drawString("+" + String.valueOf(this.enemyStats[j][2] - this.enemyStats[j][10]), this.enemyX[j], this.enemyY[j] - this.enemyImages[j].getHeight() + h, 33);
                        }
                        if (this.enemyStats[j][0] > this.enemyStats[j][9])
                        {
                            g.setColor(16711680);
                            g.drawString("+" + String.valueOf(this.enemyStats[j][0] - this.enemyStats[j][9]), this.enemyX[j], this.enemyY[j] - this.enemyImages[j].getHeight() + h, 33);
                        }

                        if (this.enemyStats[j][0] < this.enemyStats[j][9])
                        {
                            g.setColor(16711680);
                            g.drawString(String.valueOf(this.enemyStats[j][0] - this.enemyStats[j][9]), this.enemyX[j], this.enemyY[j] - this.enemyImages[j].getHeight() + h, 33);
                        }
                    }
                    for (int k = 0; k < this.units.length; k++)
                    {
                        // A miss replaces all member numbers with "miss" above the attacked
                        // member. It is drawn once per loop pass, always at the same spot.
                        if (this.attackMissed)
                        {
                            g.setColor(61695);
                            g.drawString("miss", this.unitX[this.targetUnit], this.unitY[this.targetUnit] - this.units[this.targetUnit].rank + h, 33);
                        } else
                        {
                            if (this.units[k].stats[3] > this.units[k].stats2)
                            {
                                g.setColor(16711680);
                                g.drawString("+" + String.valueOf(this.units[k].stats[3] - this.units[k].stats2), this.unitX[k], 10 + this.unitY[k] - this.units[k].rank + h, 33);
                            } else if (this.units[k].stats[3] < this.units[k].stats2)
                            {
                                g.setColor(16711680);
                                g.drawString(String.valueOf(this.units[k].stats[3] - this.units[k].stats2), this.unitX[k], this.unitY[k] - this.units[k].rank + h, 33);
                            }

                            if (this.units[k].stats[5] > this.units[k].stats3)
                            {
                                g.setColor(61695);
                                g.drawString("+" + String.valueOf(this.units[k].stats[5] - this.units[k].stats3), this.unitX[k], 10 + this.unitY[k] - this.units[k].rank + h, 33);
                            } else if (this.units[k].stats[5] < this.units[k].stats3)
                            {
                                g.setColor(61695);
                                g.drawString(String.valueOf(this.units[k].stats[5] - this.units[k].stats3), this.unitX[k], this.unitY[k] - this.units[k].rank + h, 33);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only enemies whose slot 11 is 1 and whose image slot is still set are drawn. The glow or
     * shadow is drawn first, 5 pixels below the feet, so the enemy image covers it.
     */
    private void drawEnemies(Graphics g)
    {
        if (!this.battleReady)
        {
            return;
        }
        for (int i = 0; this.enemyStats != null && i < this.enemyStats.length; ++i)
        {
            if (this.enemyStats[i][11] == 1 && this.enemyImages[i] != null)
            {
                if (this.glowImage != null && this.enemyElite[i] == 1)
                {
                    g.drawImage(this.glowImage, this.enemyX[i] + this.enemyOffsetX[i], this.enemyY[i] + 5, 33);
                } else if (this.shadowImage != null && this.enemyElite[i] == 0)
                {
                    g.drawImage(this.shadowImage, this.enemyX[i] + this.enemyOffsetX[i], this.enemyY[i] + 5, 33);
                }
                int health = this.enemyStats[i][0];
                int maxHealth = this.enemyStats[i][1];
                // The health bar starts 8 pixels left of the enemy's x and is 20 pixels wide. The
                // fill is hp * 18 / max hp: 45 of 60 hp gives 13 pixels.
                int ax = this.enemyX[i] + this.enemyOffsetX[i] - 8;
                int ay = this.enemyY[i] - this.enemyImages[i].getHeight() - 5;
                int aw = 20;
                // 血条填充长度，满血为18像素
                short healthPercent = (short) (health * 18 / maxHealth);
                g.setColor(5709583);
                g.drawRect(ax, ay, aw, 3);
                g.setColor(9830400);
                g.drawLine(ax + 1, ay + 1, ax + 1 + aw - 2, ay + 1);
                g.drawLine(ax + 1, ay + 2, ax + 1 + aw - 2, ay + 2);
                if (healthPercent > 0)
                {
                    g.setColor(16764108);
                    g.drawLine(ax + 1, ay + 1, ax + 1 + healthPercent, ay + 1);
                    g.setColor(16742006);
                    g.drawLine(ax + 1, ay + 2, ax + 1 + healthPercent, ay + 2);
                }
                g.drawImage(this.enemyImages[i], this.enemyX[i] + this.enemyOffsetX[i], this.enemyY[i], 33);
            }
        }
    }

    /**
     * Plays the enemy action on a fixed timeline. Frame 1 nudges the attacker back, frame 2
     * applies the hit once, frames 3 to 7 shake the member (or make it hop on a miss), and frame 8
     * restores every offset. The effect follows effectStep from the enemy to the attacked member,
     * and is skipped after a miss.
     */
    private void drawEnemyAttack(Graphics g)
    {
        if (!this.battleReady)
        {
            return;
        }
        if (this.enemyStats[this.targetEnemy][0] > 0)
        {
            if (this.actionFrame == 1)
            {
                this.enemyOffsetX[this.targetEnemy] = -3;
            }

            if (this.enemySkillType == 0)
            {
                if (this.actionFrame == 2 && !this.hitApplied)
                {
                    this.enemyOffsetX[this.targetEnemy] = -5;
                    int tc = this.units[this.targetUnit].getEvasion();
                    // Miss check: a roll of 0–100 at or below the target's getEvasion() misses.
                    // For example 10 gives 11 chances in 101.
                    int ra = Math.abs(this.random.nextInt()) / 21474836;
                    if (ra <= tc)
                    {
                        this.attackMissed = true;
                    } else
                    {
                        this.attackMissed = false;
                    }

                    // A random bonus of 0 to 5 is added to a hit that connects.
                    if (!this.attackMissed)
                    {
                        int ca = Math.abs(this.random.nextInt()) / 429496729;
                        // The member's defence bonus counts down like the counter bonus: a turn is
                        // used while any remain, and the bonus is cleared once none are left.
                        if (this.units[this.targetUnit].defenseBuffTurns <= 0)
                        {
                            this.units[this.targetUnit].defenseBuff = 0;
                        } else
                        {
                            this.units[this.targetUnit].defenseBuffTurns--;
                        }

                        int damage;
                        // Normal enemy damage = attack (field 4) + bonus (field 12) − (getDefense +
                        // defenseBuff) + 0..5, with a minimum of 1.
                        if ((damage = this.enemyStats[this.targetEnemy][4] + this.enemyStats[this.targetEnemy][12] - (this.units[this.targetUnit].getDefense() + this.units[this.targetUnit].defenseBuff) + ca) <= 0)
                        {
                            damage = 1;
                        }
                        // counterCharges holds the charges set by 卸力反击; each hit spends one: the
                        // damage is cut by (a + b·level)% and part of the cut is returned to the
                        // attacker. For example 100 damage at 30 % takes 30 off. With a return
                        // rate of 50 % and stats[28] of 0 the attacker loses 30·50·100 / 10000 =
                        // 15. The skill is found by id 18, and slot 0 is used if it isn't there.
                        if (this.units[this.targetUnit].counterCharges > 0)
                        {
                            this.units[this.targetUnit].counterCharges--;
                            byte skillIdx = 0;
                            for (int i = 0; i < this.units[this.targetUnit].inventory.length; ++i)
                            {
                                if (this.units[this.targetUnit].inventory[i].skillId == 18)
                                {
                                    skillIdx = (byte) i;
                                    break;
                                }
                            }

                            int reduction = damage * (Skill.damages[this.units[this.targetUnit].inventory[skillIdx].skillId - 1][0] + Skill.damages[this.units[this.targetUnit].inventory[skillIdx].skillId - 1][1] * this.units[this.targetUnit].inventory[skillIdx].level) / 100;
                            damage -= reduction;
                            int counterDamage = reduction * (Skill.damages[this.units[this.targetUnit].inventory[skillIdx].skillId - 1][2] + Skill.damages[this.units[this.targetUnit].inventory[skillIdx].skillId - 1][3] * this.units[this.targetUnit].inventory[skillIdx].level) * (100 + this.units[this.targetUnit].stats[28]) / 10000;
                            this.enemyStats[this.targetEnemy][0] -= counterDamage;
                            if (this.enemyStats[this.targetEnemy][0] < 0)
                            {
                                this.enemyStats[this.targetEnemy][0] = 0;
                            }
                        }
                        // 魔法盾 spends one of its charges on each hit while mp is above 0. The hit
                        // becomes absorbed = damage * (a + b * level) / 100, and mp falls by
                        // absorbed times the integer ratio (c - d * level) / 100. For example, 40
                        // damage at 50 % with a ratio of 2 and 100 mp costs 20 hp and 40 mp. With
                        // only 30 mp, the hit is 30 / 2 = 15 and all mp is spent. The skill is
                        // found by id 10, or slot 0.
                        int mpDrain = 0;
                        if (this.units[this.targetUnit].knockPower > 0 && this.units[this.targetUnit].stats[5] > 0)
                        {
                            this.units[this.targetUnit].knockPower--;
                            byte skillIdx = 0;
                            for (int i = 0; i < this.units[this.targetUnit].inventory.length; ++i)
                            {
                                if (this.units[this.targetUnit].inventory[i].skillId == 10)
                                {
                                    skillIdx = (byte) i;
                                    break;
                                }
                            }

                            int mpRatio = (Skill.damages[this.units[this.targetUnit].inventory[skillIdx].skillId - 1][2] - Skill.damages[this.units[this.targetUnit].inventory[skillIdx].skillId - 1][3] * this.units[this.targetUnit].inventory[skillIdx].level) / 100;
                            int absorbed = damage * (Skill.damages[this.units[this.targetUnit].inventory[skillIdx].skillId - 1][0] + Skill.damages[this.units[this.targetUnit].inventory[skillIdx].skillId - 1][1] * this.units[this.targetUnit].inventory[skillIdx].level) / 100;
                            int absorbAmount = absorbed * mpRatio;
                            int reduction;
                            if (absorbAmount > this.units[this.targetUnit].stats[5])
                            {
                                reduction = damage - this.units[this.targetUnit].stats[5] / mpRatio;
                                mpDrain = this.units[this.targetUnit].stats[5];
                            } else
                            {
                                reduction = damage - absorbed;
                                mpDrain = absorbAmount;
                            }

                            damage -= reduction;
                            if (GameMIDlet.self.debug)
                            {
                                GameCanvas.instance.gameScene.showMessage("魔法盾", (short) 40, 0);
                            }
                        }

                        // A negative drain becomes a drain of 1. mp is then clamped at 0 and the
                        // hit is at least 1.
                        if (mpDrain < 0)
                        {
                            mpDrain = 1;
                        }
                        this.units[this.targetUnit].stats[5] -= mpDrain;
                        if (this.units[this.targetUnit].stats[5] < 0)
                        {
                            this.units[this.targetUnit].stats[5] = 0;
                        }
                        if (damage <= 0)
                        {
                            damage = 1;
                        }
                        this.units[this.targetUnit].stats[3] -= damage;
                        if (this.units[this.targetUnit].stats[3] < 0)
                        {
                            this.units[this.targetUnit].stats[3] = 0;
                        }
                    }
                    this.hitApplied = true;
                } else if (this.actionFrame >= 3 && this.actionFrame <= 7)
                {
                    if (!this.attackMissed)
                    {
                        this.unitOffsetX[this.targetUnit] = -6;
                    } else
                    {
                        this.unitOffsetY[this.targetUnit] = -4;
                    }
                } else if (this.actionFrame == 8)
                { //敌人攻击完毕后还原
                    this.enemyOffsetX[this.targetEnemy] = 0;
                    this.unitOffsetX[this.targetUnit] = 0;
                    this.unitOffsetY[this.targetUnit] = 0;
                }
                if (!this.attackMissed)
                {
                    this.drawEffect(g, this.enemyX[this.targetEnemy], this.enemyY[this.targetEnemy], this.unitX[this.targetUnit], this.unitY[this.targetUnit]);
                }
            } else if (this.enemySkillType == 1)
            { //敌人的战斗技能
                if (this.actionFrame == 2 && !this.hitApplied)
                {
                    this.enemyOffsetX[this.targetEnemy] = 5;
                    this.enemySkillHit = true;
                    this.applySkill(this.enemySkillId);
                    this.hitApplied = true;
                } else if (this.actionFrame >= 3 && this.actionFrame <= 7)
                {
                    if (this.enemySkillHit)
                    {
                        this.unitOffsetX[this.targetUnit] = (byte) -6;
                    }
                } else if (this.actionFrame == 8)
                {
                    this.enemyOffsetX[this.targetEnemy] = 0;
                    this.unitOffsetX[this.targetUnit] = 0;
                    this.unitOffsetY[this.targetUnit] = 0;
                }

                if (this.enemySkillHit)
                {
                    drawEffect(g, this.enemyX[this.targetEnemy], this.enemyY[this.targetEnemy], this.unitX[this.targetUnit], this.unitY[this.targetUnit]);
                }
            }
            drawDamageNumbers(g, 2);
        }
    }

    /**
     * Clears the per-battle bonus fields on every GameData.party member. It runs after a forced
     * defeat and on victory, so stances, shields and counters don't carry into the next battle.
     */
    private static void resetBattleStats()
    {
        for (int i = 0; i < GameData.party.length; ++i)
        {
            GameData.party[i].level = 0;
            GameData.party[i].defenseBuffTurns = 0;
            GameData.party[i].knockPower = 0;
            GameData.party[i].counter = 0;
            GameData.party[i].defenseBuff = 0;
        }

    }

    /**
     * Sorts entries by agility, highest first, using a gap sort over 1-based positions: position p
     * is data[p - 1], which is why total is length + 1. The final pass with gap 1 is a full
     * insertion sort, so the result is always ordered. Entries with equal agility have no
     * guaranteed order.
     */
    private void sortTurnOrder(short[][] data)
    {
        int total = data.length + 1;
        for (int step = total / 2; step > 0; step /= 2)
        {
            for (int i = step; i < total; ++i)
            {
                int j = i - step;
                while (j >= step)
                {
                    short[] left = data[j - 1];
                    short[] right = data[j + step - 1];
                    int cmp = left[1] < right[1] ? 1 : (left[1] > right[1] ? -1 : 0);
                    if (cmp > 0)
                    {
                        short[] tmp = data[j - 1];
                        data[j - 1] = data[j + step - 1];
                        data[j + step - 1] = tmp;
                        j -= step;
                    } else
                    {
                        j = 0;
                    }
                }
            }
        }

    }

    /**
     * Applies a skill by name: in state 2 for the active member's skill, and in state 3 for an
     * enemy skill. Most party damage skills pay baseCost from stats[5] and use the Skill's
     * attackPower. While level is above 0 they add counter percent and use up a turn; otherwise
     * counter is cleared. The target's defence is then subtracted, with at least 1 dealt. For
     * example, 80 power with counter 20 gives 96, and against defence 30 deals 66.
     */
    private void applySkill(int skillIdx)
    {
        if (this.battleState == 2)
        {
            String skillName = Skill.names[skillIdx - 1];
            if (skillName.equals("威力冲击"))
            {
                short cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                this.units[this.activeUnit].stats[5] -= cost;
                int damage = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].attackPower;
                if (this.units[this.activeUnit].level > 0)
                {
                    damage += this.units[this.activeUnit].counter * damage / 100;
                    this.units[this.activeUnit].level--;
                } else
                {
                    this.units[this.activeUnit].counter = 0;
                }
                int defense;
                if ((defense = damage - this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][5]) <= 0)
                {
                    defense = 1;
                }
                this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] -= defense;
                if (this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] < 0)
                {
                    this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] = 0;
                }
            } else if (skillName.equals("旋风斩"))
            {
                short cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                this.units[this.activeUnit].stats[5] -= cost;
                int damage = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].attackPower;
                if (this.units[this.activeUnit].level > 0)
                {
                    damage += this.units[this.activeUnit].counter * damage / 100;
                    this.units[this.activeUnit].level--;
                } else
                {
                    this.units[this.activeUnit].counter = 0;
                }

                // Area skills hit every enemy row. Rows already at 0 are clamped back to 0, so
                // only living enemies really lose hp.
                for (int i = 0; this.enemyStats != null && i < this.enemyStats.length; ++i)
                {
                    int defense;
                    if ((defense = damage - this.enemyStats[i][5]) <= 0)
                    {
                        defense = 1;
                    }
                    this.enemyStats[i][0] -= defense;
                    if (this.enemyStats[i][0] < 0)
                    {
                        this.enemyStats[i][0] = 0;
                    }
                }
            } else if (skillName.equals("弱点攻击"))
            {
                short cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                this.units[this.activeUnit].stats[5] -= cost;
                int damage = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].attackPower;
                if (this.units[this.activeUnit].level > 0)
                {
                    damage += this.units[this.activeUnit].counter * damage / 100;
                    this.units[this.activeUnit].level--;
                } else
                {
                    this.units[this.activeUnit].counter = 0;
                }
                // 弱点攻击 ignores defence and has no minimum, so its full power comes off the target.
                this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] -= damage;
                if (this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] < 0)
                {
                    this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] = 0;
                }

            } else if (skillName.equals("致命打击"))
            {
                short cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                this.units[this.activeUnit].stats[5] -= cost;
                int critChance = 0;
                // The critical chance is c + d * level + stats[27] / 10, and it is only used when
                // the damage row has four entries. A roll below it (0 to 100) doubles the damage
                // before defence: a chance of 25 means 25 rolls in 101.
                if (Skill.damages[skillIdx - 1].length == 4)
                {
                    critChance = Skill.damages[skillIdx - 1][2] + Skill.damages[skillIdx - 1][3] * this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].level + this.units[this.activeUnit].stats[27] / 10;
                }

                int damage = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].attackPower;
                if (this.units[this.activeUnit].level > 0)
                {
                    damage += this.units[this.activeUnit].counter * damage / 100;
                    --this.units[this.activeUnit].level;
                } else
                {
                    this.units[this.activeUnit].counter = 0;
                }

                if (Math.abs(this.random.nextInt()) / 21474836 < critChance)
                {
                    damage <<= 1;
                }

                for (int i = 0; this.enemyStats != null && i < this.enemyStats.length; ++i)
                {
                    int defense;
                    if ((defense = damage - this.enemyStats[i][5]) <= 0)
                    {
                        defense = 1;
                    }

                    this.enemyStats[i][0] -= defense;
                    if (this.enemyStats[i][0] < 0)
                    {
                        this.enemyStats[i][0] = 0;
                    }
                }
            } else if (skillName.equals("战神之怒"))
            {
                short cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                this.units[this.activeUnit].stats[5] -= cost;
                byte slot = this.units[this.activeUnit].animStep;
                // 战神之怒 deals no damage. It sets the bonus to last level / 2 + 3 turns (4 turns at
                // skill level 2) and the bonus itself to a + b * level + stats[27] / 20 percent,
                // which later attacks and skills add.
                this.units[this.activeUnit].level = (byte) (this.units[this.activeUnit].inventory[slot].level / 2 + 3);
                this.units[this.activeUnit].counter = Skill.damages[skillIdx - 1][0] + Skill.damages[skillIdx - 1][1] * this.units[this.activeUnit].inventory[slot].level + this.units[this.activeUnit].stats[27] / 20;
            } else if (skillName.equals("火球术"))
            {
                short cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                this.units[this.activeUnit].stats[5] -= cost;
                int damage = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].attackPower;
                if (this.units[this.activeUnit].level > 0)
                {
                    damage += this.units[this.activeUnit].counter * damage / 100;
                    this.units[this.activeUnit].level--;
                } else
                {
                    this.units[this.activeUnit].counter = 0;
                }

                int defense;
                if ((defense = damage - this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][5]) <= 0)
                {
                    defense = 1;
                }

                this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] -= defense;
                if (this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] < 0)
                {
                    this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] = 0;
                }
            } else if (skillName.equals("冰雨术"))
            {
                short cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                this.units[this.activeUnit].stats[5] -= cost;
                int damage = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].attackPower;
                if (this.units[this.activeUnit].level > 0)
                {
                    damage += this.units[this.activeUnit].counter * damage / 100;
                    --this.units[this.activeUnit].level;
                } else
                {
                    this.units[this.activeUnit].counter = 0;
                }

                for (int i = 0; this.enemyStats != null && i < this.enemyStats.length; ++i)
                {
                    int defense;
                    if ((defense = damage - this.enemyStats[i][5]) <= 0)
                    {
                        defense = 1;
                    }

                    this.enemyStats[i][0] -= defense;
                    if (this.enemyStats[i][0] < 0)
                    {
                        this.enemyStats[i][0] = 0;
                    }
                }
            } else if (skillName.equals("陨石召唤"))
            {
                short cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                this.units[this.activeUnit].stats[5] -= cost;
                int damage = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].attackPower;
                if (this.units[this.activeUnit].level > 0)
                {
                    damage += this.units[this.activeUnit].counter * damage / 100;
                    this.units[this.activeUnit].level--;
                } else
                {
                    this.units[this.activeUnit].counter = 0;
                }

                for (int i = 0; this.enemyStats != null && i < this.enemyStats.length; ++i)
                {
                    int defense;
                    if ((defense = damage - this.enemyStats[i][5]) <= 0)
                    {
                        defense = 1;
                    }

                    this.enemyStats[i][0] -= defense;
                    if (this.enemyStats[i][0] < 0)
                    {
                        this.enemyStats[i][0] = 0;
                    }
                }
            } else if (skillName.equals("精神冲击"))
            {
                short cost = Skill.calcMpCost(this.units[this.activeUnit], this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep]);
                this.units[this.activeUnit].stats[5] -= cost;
                // 精神冲击 scales with the mp it costs: cost * (a + b * level) * (100 + stats[30] + 2
                // * level) / 30000. A cost of 30 with a + b * level = 100, level 0 and stats[30]
                // of 0 gives 30 * 100 * 100 / 30000 = 10 before defence, applied to every enemy.
                int damage = cost * (Skill.damages[this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].skillId - 1][0] + Skill.damages[this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].skillId - 1][1] * this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].level) * (100 + this.units[this.activeUnit].stats[30] + (this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].level << 1)) / 30000;
                if (this.units[this.activeUnit].level > 0)
                {
                    damage += this.units[this.activeUnit].counter * damage / 100;
                    this.units[this.activeUnit].level--;
                } else
                {
                    this.units[this.activeUnit].counter = 0;
                }

                for (int i = 0; this.enemyStats != null && i < this.enemyStats.length; ++i)
                {
                    int defense;
                    if ((defense = damage - this.enemyStats[i][5]) <= 0)
                    {
                        defense = 1;
                    }

                    this.enemyStats[i][0] -= defense;
                    if (this.enemyStats[i][0] < 0)
                    {
                        this.enemyStats[i][0] = 0;
                    }
                }
            } else if (skillName.equals("身体撞击"))
            {
                short cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                this.units[this.activeUnit].stats[5] -= cost;
                int damage = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].attackPower;
                if (this.units[this.activeUnit].level > 0)
                {
                    damage += this.units[this.activeUnit].counter * damage / 100;
                    this.units[this.activeUnit].level--;
                } else
                {
                    this.units[this.activeUnit].counter = 0;
                }

                int defense;
                if ((defense = damage - this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][5]) <= 0)
                {
                    defense = 1;
                }

                this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] -= defense;
                if (this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] < 0)
                {
                    this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] = 0;
                }
            } else if (skillName.equals("防御姿态"))
            {
                short cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                this.units[this.activeUnit].stats[5] -= cost;
                byte slot = this.units[this.activeUnit].animStep;
                this.units[this.activeUnit].level = (byte) (this.units[this.activeUnit].inventory[slot].level / 2 + 3);
                // A negative counter lowers the member's own skill damage while the stance lasts.
                // defenseBuffTurns and defenseBuff: the defence bonus that enemy hits subtract, scaled
                // by stats[32] percent.
                this.units[this.activeUnit].counter = -Skill.damages[skillIdx - 1][0];
                this.units[this.activeUnit].defenseBuffTurns = this.units[this.activeUnit].level;
                this.units[this.activeUnit].defenseBuff = (Skill.damages[skillIdx - 1][1] + Skill.damages[skillIdx - 1][2] * this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].level) * this.units[this.activeUnit].stats[32] / 100;
            } else if (skillName.equals("狂暴姿态"))
            {
                short cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                this.units[this.activeUnit].stats[5] -= cost;
                byte slot = this.units[this.activeUnit].animStep;
                this.units[this.activeUnit].level = (byte) (this.units[this.activeUnit].inventory[slot].level / 2 + 3);
                // This is the reverse of the stance above: counter raises damage and defenseBuff
                // lowers defence by a percentage of getAttack().
                this.units[this.activeUnit].counter = Skill.damages[skillIdx - 1][1] + Skill.damages[skillIdx - 1][2] * this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].level;
                this.units[this.activeUnit].defenseBuffTurns = this.units[this.activeUnit].level;
                this.units[this.activeUnit].defenseBuff = -(this.units[this.activeUnit].getAttack() * Skill.damages[skillIdx - 1][0] / 100);
            } else if (skillName.equals("震荡猛击"))
            {
                short cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                this.units[this.activeUnit].stats[5] -= cost;
                int damage = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].attackPower;
                if (this.units[this.activeUnit].level > 0)
                {
                    damage += this.units[this.activeUnit].counter * damage / 100;
                    this.units[this.activeUnit].level--;
                } else
                {
                    this.units[this.activeUnit].counter = 0;
                }

                int defense;
                if ((defense = damage - this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][5]) <= 0)
                {
                    defense = 1;
                }

                this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] -= defense;
                // 震荡猛击 may stun a target left at 0 or above. The chance is c + d * level +
                // stats[28] / 10 against a 0 to 100 roll, and success sets the stun count to 1, so
                // the enemy's next turn is skipped in advanceTurn. A target pushed below 0 is
                // clamped to 0 instead.
                if (this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] >= 0)
                {
                    int stunChance = 0;
                    if (Skill.damages[skillIdx - 1].length == 4)
                    {
                        stunChance = Skill.damages[skillIdx - 1][2] + Skill.damages[skillIdx - 1][3] * this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].level + this.units[this.activeUnit].stats[28] / 10;
                    }

                    if (Math.abs(this.random.nextInt()) / 21474836 < stunChance)
                    {
                        this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][20] = 1;
                    }
                    return;
                }
                this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] = 0;
            } else if (skillName.equals("治愈之术"))
            {
                // 治愈之术 heals the first party target by Skill.calcDamage, capped at getMaxHp. A
                // fallen target only shows a message, and no mp is spent.
                if (this.units[this.units[this.activeUnit].spawnPos[0]].stats[3] > 0)
                {
                    short cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                    this.units[this.activeUnit].stats[5] -= cost;
                    int heal = Skill.calcDamage(this.units[this.activeUnit], this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep]);
                    this.units[this.units[this.activeUnit].spawnPos[0]].stats[3] += heal;
                    int maxHp = this.units[this.units[this.activeUnit].spawnPos[0]].getMaxHp();
                    if (this.units[this.units[this.activeUnit].spawnPos[0]].stats[3] > maxHp)
                    {
                        this.units[this.units[this.activeUnit].spawnPos[0]].stats[3] = maxHp;
                    }
                } else
                {
                    GameCanvas.instance.gameScene.showMessage("此人已死亡", (short) 30, GameData.screenHeight / 2);
                }
            } else if (skillName.equals("舍身攻击"))
            {
                short hpCost = (short) (Skill.mpCosts[skillIdx - 1][0] * this.units[this.activeUnit].getMaxHp() / 100);
                this.units[this.activeUnit].stats[3] -= hpCost;
                // By operator precedence only the second part is scaled: a + b * level * hpCost *
                // (100 + stats[29]) / 10000. With a 10, b 5, level 2 and an hp cost of 60, this is
                // 10 + 600 * 100 / 10000 = 16 before defence.
                int damage = Skill.damages[skillIdx - 1][0] + Skill.damages[skillIdx - 1][1] * this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].level * hpCost * (100 + this.units[this.activeUnit].stats[29]) / 10000;
                if (this.units[this.activeUnit].level > 0)
                {
                    damage += this.units[this.activeUnit].counter * damage / 100;
                    this.units[this.activeUnit].level--;
                } else
                {
                    this.units[this.activeUnit].counter = 0;
                }

                int defense;
                if ((defense = damage - this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][5]) <= 0)
                {
                    defense = 1;
                }

                this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] -= defense;
                if (this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] < 0)
                {
                    this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] = 0;
                }
            } else if (skillName.equals("魔力转换"))
            {
                // Moves the hp cost into stats[5], capped at getMaxMp().
                int hpCost = this.units[this.activeUnit].getMaxHp() * Skill.mpCosts[skillIdx - 1][0] / 100;
                // With 200 max hp and a 10 % cost, 20 hp is moved.
                this.units[this.activeUnit].stats[3] -= hpCost;
                this.units[this.activeUnit].stats[5] += hpCost;
                if (this.units[this.activeUnit].stats[5] > this.units[this.activeUnit].getMaxMp())
                {
                    this.units[this.activeUnit].stats[5] = this.units[this.activeUnit].getMaxMp();
                }
            } else if (skillName.equals("生命吸取"))
            {
                short cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                this.units[this.activeUnit].stats[5] -= cost;
                int drain = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].attackPower;
                // 生命吸取 ignores defence. The member gains what the enemy actually loses, which is
                // the enemy's remaining hp when that is below attackPower, and is then capped at
                // getMaxHp.
                if (this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] < drain)
                {
                    this.units[this.activeUnit].stats[3] += this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0];
                    this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] = 0;
                } else
                {
                    this.enemyStats[this.units[this.activeUnit].spawnPos[0] - 10][0] -= drain;
                    this.units[this.activeUnit].stats[3] += drain;
                }

                short maxHp = (short) this.units[this.activeUnit].getMaxHp();
                if (this.units[this.activeUnit].stats[3] > maxHp)
                {
                    this.units[this.activeUnit].stats[3] = maxHp;
                }
            } else if (skillName.equals("天使之吻"))
            {
                // Empties the user's own stats[5]. Every other member, including ones at 0 hp, is
                // set to full hp and given half of getMaxMp() in stats[5], capped at getMaxMp().
                this.units[this.activeUnit].stats[5] -= this.units[this.activeUnit].getMaxMp();
                if (this.units[this.activeUnit].stats[5] <= 0)
                {
                    this.units[this.activeUnit].stats[5] = 0;
                }

                for (int a = 0; a < this.units.length; ++a)
                {
                    if (a != this.activeUnit)
                    {
                        this.units[a].stats[3] = this.units[a].getMaxHp();
                        this.units[a].stats[5] += this.units[a].getMaxMp() / 2;
                        if (this.units[a].stats[5] > this.units[a].getMaxMp())
                        {
                            this.units[a].stats[5] = this.units[a].getMaxMp();
                        }
                    }
                }
            } else if (skillName.equals("魔法盾"))
            {
                short cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                this.units[this.activeUnit].stats[5] -= cost;
                byte slot = this.units[this.activeUnit].animStep;
                // Gives level / 2 + 3 shield charges, which the damage code spends one per hit
                // taken.
                this.units[this.activeUnit].knockPower = (byte) (this.units[this.activeUnit].inventory[slot].level / 2 + 3);
            } else if (skillName.equals("卸力反击"))
            {
                short cost = this.units[this.activeUnit].inventory[this.units[this.activeUnit].animStep].baseCost;
                this.units[this.activeUnit].stats[5] -= cost;
                byte slot = this.units[this.activeUnit].animStep;
                // Gives level / 3 + 2 counter charges: 3 at skill level 4.
                this.units[this.activeUnit].counterCharges = (byte) (this.units[this.activeUnit].inventory[slot].level / 3 + 2);
            }
        } else //敌人攻击的技能
        if (this.battleState == 3)
        {
            // Enemy skills are picked by their name text from enemySkill.txt. Names "1", "3", "5"
            // and "9" hit the attacked member; "2", "4", "6", "7" and "8" hit every living member;
            // any other name does nothing. Damage is attack (slots 4 plus 12) raised by
            // skillDamage percent, so attack 20 at 50 gives 30. Defence and the defence bonus are
            // then subtracted. No evasion roll is made, and the bonus's turn count isn't used up
            // here.
            String skillName = this.enemySkillNames[skillIdx - 1];
            if (!skillName.equals("1") && !skillName.equals("3") && !skillName.equals("5") && !skillName.equals("9"))
            {
                if (skillName.equals("2") || skillName.equals("4") || skillName.equals("6") || skillName.equals("7") || skillName.equals("8"))
                {
                    int attack = this.enemyStats[this.targetEnemy][4] + this.enemyStats[this.targetEnemy][12];
                    int damage = attack + attack * this.enemySkillDamage[skillIdx - 1] / 100;
                    for (int i = 0; this.units != null && i < this.units.length; ++i)
                    {
                        if (this.units[i].stats[3] > 0)
                        {
                            int rawDamage;
                            if ((rawDamage = damage - (this.units[i].getDefense() + this.units[i].defenseBuff)) <= 0)
                            {
                                rawDamage = 1;
                            }

                            // 卸力反击 and 魔法盾 work here exactly as in drawEnemyAttack, once for each
                            // member hit.
                            if (this.units[i].counterCharges > 0)
                            {
                                this.units[i].counterCharges--;
                                byte idx = 0;
                                for (int j = 0; j < this.units[i].inventory.length; ++j)
                                {
                                    if (this.units[i].inventory[j].skillId == 18)
                                    {
                                        idx = (byte) j;
                                        break;
                                    }
                                }

                                int reduction = rawDamage * (Skill.damages[this.units[i].inventory[idx].skillId - 1][0] + Skill.damages[this.units[i].inventory[idx].skillId - 1][1] * this.units[i].inventory[idx].level) / 100;
                                rawDamage -= reduction;
                                int counterDamage = reduction * (Skill.damages[this.units[i].inventory[idx].skillId - 1][2] + Skill.damages[this.units[i].inventory[idx].skillId - 1][3] * this.units[i].inventory[idx].level) * (100 + this.units[i].stats[28]) / 10000;
                                this.enemyStats[this.targetEnemy][0] -= counterDamage;
                                if (this.enemyStats[this.targetEnemy][0] < 0)
                                {
                                    this.enemyStats[this.targetEnemy][0] = 0;
                                }
                            }

                            int mpDrain = 0;
                            if (this.units[i].knockPower > 0 && this.units[i].stats[5] > 0)
                            {
                                this.units[i].knockPower--;
                                byte idx = 0;

                                for (int j = 0; j < this.units[i].inventory.length; ++j)
                                {
                                    if (this.units[i].inventory[j].skillId == 10)
                                    {
                                        idx = (byte) j;
                                        break;
                                    }
                                }

                                int mpRatio = (Skill.damages[this.units[i].inventory[idx].skillId - 1][2] - Skill.damages[this.units[i].inventory[idx].skillId - 1][3] * this.units[i].inventory[idx].level) / 100;
                                int absorbed = rawDamage * (Skill.damages[this.units[i].inventory[idx].skillId - 1][0] + Skill.damages[this.units[i].inventory[idx].skillId - 1][1] * this.units[i].inventory[idx].level) / 100;
                                int absorbAmount = absorbed * mpRatio;
                                int reduction;
                                if (absorbAmount > this.units[i].stats[5])
                                {
                                    reduction = rawDamage - this.units[i].stats[5] / mpRatio;
                                    mpDrain = this.units[i].stats[5];
                                } else
                                {
                                    reduction = rawDamage - absorbed;
                                    mpDrain = absorbAmount;
                                }

                                rawDamage -= reduction;
                                if (GameMIDlet.self.debug)
                                {
                                    GameCanvas.instance.gameScene.showMessage("魔法盾", (short) 40, 0);
                                }
                            }

                            if (mpDrain < 0)
                            {
                                mpDrain = 1;
                            }
                            this.units[i].stats[5] -= mpDrain;
                            if (this.units[i].stats[5] < 0)
                            {
                                this.units[i].stats[5] = 0;
                            }
                            if (rawDamage <= 0)
                            {
                                rawDamage = 1;
                            }
                            this.units[i].stats[3] -= rawDamage;
                            if (this.units[i].stats[3] < 0)
                            {
                                this.units[i].stats[3] = 0;
                            }
                        }
                    }
                }
            } else if (this.units[this.targetUnit].stats[3] > 0)
            {
                int attack = this.enemyStats[this.targetEnemy][4] + this.enemyStats[this.targetEnemy][12];
                int dmg;
                if ((dmg = attack + attack * this.enemySkillDamage[skillIdx - 1] / 100 - (this.units[this.targetUnit].getDefense() + this.units[this.targetUnit].defenseBuff)) <= 0)
                {
                    dmg = 1;
                }
                if (this.units[this.targetUnit].counterCharges > 0)
                {
                    this.units[this.targetUnit].counterCharges--;
                    byte idx = 0;

                    for (int j = 0; j < this.units[this.targetUnit].inventory.length; ++j)
                    {
                        if (this.units[this.targetUnit].inventory[j].skillId == 18)
                        {
                            idx = (byte) j;
                            break;
                        }
                    }

                    int reduction = dmg * (Skill.damages[this.units[this.targetUnit].inventory[idx].skillId - 1][0] + Skill.damages[this.units[this.targetUnit].inventory[idx].skillId - 1][1] * this.units[this.targetUnit].inventory[idx].level) / 100;
                    dmg -= reduction;
                    int counterDamage = reduction * (Skill.damages[this.units[this.targetUnit].inventory[idx].skillId - 1][2] + Skill.damages[this.units[this.targetUnit].inventory[idx].skillId - 1][3] * this.units[this.targetUnit].inventory[idx].level) * (100 + this.units[this.targetUnit].stats[28]) / 10000;
                    this.enemyStats[this.targetEnemy][0] -= counterDamage;
                    if (this.enemyStats[this.targetEnemy][0] < 0)
                    {
                        this.enemyStats[this.targetEnemy][0] = 0;
                    }
                }

                int mpDrain = 0;
                if (this.units[this.targetUnit].knockPower > 0 && this.units[this.targetUnit].stats[5] > 0)
                {
                    this.units[this.targetUnit].knockPower--;
                    byte idx = 0;

                    for (int j = 0; j < this.units[this.targetUnit].inventory.length; ++j)
                    {
                        if (this.units[this.targetUnit].inventory[j].skillId == 10)
                        {
                            idx = (byte) j;
                            break;
                        }
                    }

                    int mpRatio = (Skill.damages[this.units[this.targetUnit].inventory[idx].skillId - 1][2] - Skill.damages[this.units[this.targetUnit].inventory[idx].skillId - 1][3] * this.units[this.targetUnit].inventory[idx].level) / 100;
                    int absorbed = dmg * (Skill.damages[this.units[this.targetUnit].inventory[idx].skillId - 1][0] + Skill.damages[this.units[this.targetUnit].inventory[idx].skillId - 1][1] * this.units[this.targetUnit].inventory[idx].level) / 100;
                    int absorbAmount = absorbed * mpRatio;
                    int reduction;
                    if (absorbAmount > this.units[this.targetUnit].stats[5])
                    {
                        reduction = dmg - this.units[this.targetUnit].stats[5] / mpRatio;
                        mpDrain = this.units[this.targetUnit].stats[5];
                    } else
                    {
                        reduction = dmg - absorbed;
                        mpDrain = absorbAmount;
                    }

                    dmg -= reduction;
                    if (GameMIDlet.self.debug)
                    {
                        GameCanvas.instance.gameScene.showMessage("魔法盾", (short) 40, 0);
                    }
                }

                if (mpDrain < 0)
                {
                    mpDrain = 1;
                }

                this.units[this.targetUnit].stats[5] -= mpDrain;
                if (this.units[this.targetUnit].stats[5] < 0)
                {
                    this.units[this.targetUnit].stats[5] = 0;
                }

                if (dmg <= 0)
                {
                    dmg = 1;
                }

                this.units[this.targetUnit].stats[3] -= dmg;
                if (this.units[this.targetUnit].stats[3] < 0)
                {
                    this.units[this.targetUnit].stats[3] = 0;
                }
            }
        }
    }

    /**
     * Returns the ids (index + 10) of living enemies in index order. It counts them first so the
     * array has the exact size, and returns an empty array when none are alive.
     */
    public final byte[] getAliveEnemyIds()
    {
        byte[] ids = null;
        int aliveCount = 0;

        for (int i = 0; i < this.enemyStats.length; ++i)
        {
            if (this.enemyStats[i][0] > 0)
            {
                ++aliveCount;
            }
        }

        ids = new byte[aliveCount];
        aliveCount = 0;

        for (int i = 0; i < this.enemyStats.length; ++i)
        {
            if (this.enemyStats[i][0] > 0)
            {
                ids[aliveCount] = (byte) (i + 10);
                ++aliveCount;
            }
        }
        return ids;
    }

    /**
     * Covers the whole screen with the revive prompt: a title chosen by state 7 or 6, then the
     * wrapped question lines starting two font heights below the title. The cursor image is loaded
     * on first use.
     */
    private void drawRevivePrompt(Graphics g)
    {
        if (this.cursorImage == null)
        {
            this.cursorImage = TextUtil.loadImage("/sys/cursor.ps");
        }

        g.setColor(25, 128, 166);
        g.fillRoundRect(0, 0, GameData.screenWidth, GameData.screenHeight, 5, 5);
        g.setColor(133, 188, 235);
        g.drawRoundRect(0, 0, GameData.screenWidth, GameData.screenHeight, 5, 5);
        g.setColor(0);
        String displayText = "";
        if (this.battleState == 7)
        {
            displayText = "使用复活道具";
            g.drawString(displayText, (GameData.screenWidth / 2), 5, 17);
        } else if (this.battleState == 6)
        {
            displayText = "发短信战斗复活";
            g.drawString(displayText, (GameData.screenWidth / 2), 5, 17);
        }
        for (int i = 0; this.popupText != null && i < this.popupText.length; ++i)
        {
            String key = this.popupText[i];
            g.drawString(key, 3, 5 + (TextUtil.font.getHeight() << 1) + i * TextUtil.font.getHeight(), 16 + 4);
        }
    }

    /**
     * Ends the battle as lost. The battle music is stopped and the lose track plays once. The
     * result line is set, state 5 shows it, and the party's current state is saved through
     * saveRoleStates.
     */
    public final void showDefeat()
    {
        if (GameMIDlet.self.playMusic)
        {
            GameCanvas.instance.gameScene.stopMusic();
            if (GameData.loseMusic != null && !GameData.loseMusic.equals(""))
            {
                if (GameCanvas.instance.gameScene.bgMusic == null)
                {
                    GameCanvas.instance.gameScene.bgMusic = new BgMusic();
                }

                GameCanvas.instance.gameScene.bgMusic.load(GameData.loseMusic);
                GameData.currentMusic = GameData.loseMusic;
                GameData.musicLoops = false;
                GameCanvas.instance.gameScene.bgMusic.setLoopCount(1);
                GameCanvas.instance.gameScene.bgMusic.setVolume(GameData.loseVolume);
                GameCanvas.instance.gameScene.bgMusic.play();
            }
        }
        this.resultText = new String[]{"战斗失败"};
        this.resultIndex = 0;
        this.battleState = 5;
        GameData.saveRoleStates(this.units);
    }

    /**
     * Starts a new round the same way advanceTurn does when turnOrder runs out: items are
     * refreshed, enemy bonuses tick, and autoMode chooses between an immediate auto round and the
     * command menu on the first living member.
     */
    public final void resetTurn()
    {
        this.loadPlayerMagic();
        this.countDownEnemyBuffs();
        if (this.autoMode)
        {
            this.autoRound = true;
        } else
        {
            this.autoRound = false;
        }

        if (this.autoRound)
        {
            this.turnIndex = 0;
            this.actionFrame = 0;
            this.advanceTurn();
            return;
        }
        this.battleState = 1;
        this.subState = 0;
        this.turnIndex = 0;
        this.actionFrame = 0;
        this.currentOrderIndex = 0;
        this.activeUnit = this.unitOrder[this.currentOrderIndex];
        if (this.units[this.activeUnit].stats[3] <= 0)
        {
            for (int m = 0; m < this.unitOrder.length; ++m)
            {
                if (this.units[this.unitOrder[m]].stats[3] > 0)
                {
                    this.currentOrderIndex = (byte) m;
                    this.activeUnit = this.unitOrder[this.currentOrderIndex];
                    break;
                }
            }
        }
        this.menuSelection = 0;

    }

    /**
     * Ends the battle as won. It stops the battle music and plays the win track once, clears
     * battle bonuses, and totals experience (slot 7) and gold (slot 8). It then builds the summary
     * on page 0 and one level-up page per member who levels, adds gold, rolls drops, saves roles
     * and config, and switches to state 4.
     */
    private void showVictory()
    {
        if (GameMIDlet.self.playMusic)
        {
            GameCanvas.instance.gameScene.stopMusic();
            if (GameData.winMusic != null && !GameData.winMusic.equals(""))
            {
                if (GameCanvas.instance.gameScene.bgMusic == null)
                {
                    GameCanvas.instance.gameScene.bgMusic = new BgMusic();
                }
                GameCanvas.instance.gameScene.bgMusic.load(GameData.winMusic);
                GameData.currentMusic = GameData.winMusic;
                GameData.musicLoops = false;
                GameCanvas.instance.gameScene.bgMusic.setLoopCount(1);
                GameCanvas.instance.gameScene.bgMusic.setVolume(GameData.winVolume);
                GameCanvas.instance.gameScene.bgMusic.play();
            }
        }
        resetBattleStats();
        Vector messageList = new Vector();
        int exp = 0;
        int gold = 0;
        for (int i = 0; this.enemyStats != null && i < this.enemyStats.length; ++i)
        {
            exp += this.enemyStats[i][7];
            gold += this.enemyStats[i][8];
        }
        boolean b = false;
        // The plain branch runs when no experience multiplier uses remain and valueA is below 3.
        // Otherwise experience is multiplied by stageCounts[2] before any penalty, so 100 at
        // double becomes 200, and 50 under the quarter penalty. A use is only spent while valueA
        // is below 3.
        if (GameData.stageCounts[0] <= 0 && GameData.valueA < 3)
        {
            messageList.addElement(new String("战斗胜利"));
            // Unless flagB is set, having any member above slotLimit divides gold and experience by
            // 4 and adds the explanatory lines.
            if (!GameData.flagB)
            {
                for (int i = 0; i < this.units.length; ++i)
                {
                    if (this.units[i].stats[0] > GameData.slotLimit)
                    {
                        b = true;
                    }
                }
                if (b)
                {
                    gold /= 4;
                    messageList.addElement(new String("未取消15级以后的经验"));
                    messageList.addElement(new String("、掉落惩罚，之后的经验"));
                    messageList.addElement(new String("和掉落率变成原来的1/4"));
                    messageList.addElement(new String("可开通取消惩罚功能"));
                    exp /= 4;
                }
            }
            messageList.addElement(new String("获得经验值" + exp));
        } else
        {
            exp *= GameData.stageCounts[2];
            messageList.addElement(new String("战斗胜利"));
            if (!GameData.flagB)
            {
                for (int i = 0; i < this.units.length; ++i)
                {
                    if (this.units[i].stats[0] > GameData.slotLimit)
                    {
                        b = true;
                    }
                }
                if (b)
                {
                    gold /= 4;
                    messageList.addElement(new String("未取消15级以后的经验"));
                    messageList.addElement(new String("、掉落惩罚，之后的经验"));
                    messageList.addElement(new String("和掉落率变成原来的1/4"));
                    messageList.addElement(new String("可开通取消惩罚功能"));
                    exp /= 4;
                }
            }
            messageList.addElement(new String("获得" + GameData.stageCounts[2] + "倍经验值" + exp));
            if (GameData.valueA < 3)
            {
                --GameData.stageCounts[0];
                if (GameData.stageCounts[0] <= 0)
                {
                    messageList.addElement(new String(GameData.stageCounts[2] + "倍经验已全部使用完"));
                } else
                {
                    messageList.addElement(new String("还有" + GameData.stageCounts[0] + "次" + GameData.stageCounts[2] + "倍经验"));
                }
            }
        }
        // Gold follows the same pattern with stageValues: it is multiplied by stageValues[2]
        // unless no uses remain and valueB is below 3.
        if (GameData.stageValues[0] <= 0 && GameData.valueB < 3)
        {
            messageList.addElement(new String("获得金币" + gold));
        } else
        {
            gold *= GameData.stageValues[2];
            messageList.addElement(new String("获得" + GameData.stageValues[2] + "倍金钱" + gold));
        }
        GameData.money += gold;
        for (int i = 0; this.enemyItems != null && i < this.enemyItems.length; ++i)
        {
            for (int j = 0; this.enemyItems[i] != null && j < this.enemyItems[i].length; ++j)
            {
                boolean cd = true;
                if (this.enemyItemRates[i] != null && j < this.enemyItemRates[i].length)
                {
                    // A drop chance is the item's rate times stageValues[2], quartered under the
                    // penalty, against a roll of 0 to 300. A rate of 30 at a multiplier of 1 drops
                    // on 31 rolls in 301. An item with no matching rate entry always drops.
                    int dropRate = this.enemyItemRates[i][j] * GameData.stageValues[2];
                    if (b)
                    {
                        dropRate /= 4;
                    }
                    int d = Math.abs(this.random.nextInt()) / 7158278;
                    if (d <= dropRate)
                    {
                        cd = true;
                    } else
                    {
                        cd = false;
                    }
                }
                if (cd)
                {
                    messageList.addElement(new String("获得" + GameData.itemNames[this.enemyItems[i][j] - 1]));
                    GameData.addItem(this.enemyItems[i][j], 1);
                }
            }
        }

        // The condition comes down to stageValues[0] above 0 with valueB below 3, and then spends
        // one drop-multiplier use.
        if ((GameData.stageValues[0] > 0 || GameData.valueB >= 3) && GameData.valueB < 3)
        {
            --GameData.stageValues[0];
            if (GameData.stageValues[0] <= 0)
            {
                messageList.addElement(new String(GameData.stageValues[2] + "倍掉宝已全部使用完"));
            } else
            {
                messageList.addElement(new String("还有" + GameData.stageValues[0] + "次" + GameData.stageValues[2] + "倍掉宝"));
            }
        }
        // Page 0 is kept for the summary, so level-up pages start at 1.
        ++this.messagePage;
        GameData.loadItemData();

        String levelText = TextUtil.readText("/txt/levelup.txt");

        for (int p = 0; p < this.units.length; ++p)
        {
            // Living members get experience, and fallen members do too when flagA is set.
            if ((units[p].stats[3] > 0) || (GameData.flagA))
            {
                Vector lv = new Vector();
                String roleSection;
                roleSection = TextUtil.getBlock(levelText, "role" + this.units[p].priority + ":", "role" + this.units[p].priority + "End");
                roleSection = TextUtil.getBlock(roleSection, "status:", "statusEnd");
                this.units[p].stats[1] += exp;
                // A member can gain several levels from one win. Each level adds 3 + flagBytes[1]
                // points and raises the next threshold by (level + 9) * level * 6 at the new
                // level, so reaching level 5 adds 14 * 5 * 6 = 420. It adds the hp, mp, attack and
                // defence gains from levelup.txt, and refills hp and mp to the new maxima.
                while (this.units[p].stats[1] >= this.units[p].stats[2])
                {
                    ++this.units[p].stats[0];
                    Role role = this.units[p];
                    role.ability.points += 3 + GameData.flagBytes[1];
                    int totalPoints = (this.units[p].stats[0] + 9) * this.units[p].stats[0] * 6;
                    this.units[p].stats[2] += totalPoints;
                    this.units[p].stats[4] += TextUtil.getInt(roleSection, "hp");
                    this.units[p].stats[33] = this.units[p].getMaxHp();
                    this.units[p].stats[3] = this.units[p].stats[33];
                    this.units[p].stats[6] += TextUtil.getInt(roleSection, "mp");
                    this.units[p].stats[34] = this.units[p].getMaxMp();
                    this.units[p].stats[5] = this.units[p].stats[34];
                    this.units[p].stats[7] += TextUtil.getInt(roleSection, "attack");
                    this.units[p].stats[8] += TextUtil.getInt(roleSection, "def");
                    lv.addElement(new String(this.units[p].label + "升到" + this.units[p].stats[0] + "级"));
                    lv.addElement(new String("属性点+" + (3 + GameData.flagBytes[1])));
                    lv.addElement(new String("生命+" + TextUtil.getInt(roleSection, "hp")));
                    lv.addElement(new String("魔法+" + TextUtil.getInt(roleSection, "mp")));
                    lv.addElement(new String("攻击+" + TextUtil.getInt(roleSection, "attack")));
                    lv.addElement(new String("防御+" + TextUtil.getInt(roleSection, "def")));
                }
                if (lv.size() > 0)
                {
                    messageLines[messagePage] = new String[lv.size()];
                    lv.copyInto(messageLines[messagePage]);
                    messagePage++;
                }
            }
        }
        if (messageList.size() > 0)
        {
            messageLines[0] = new String[messageList.size()];
            messageList.copyInto(messageLines[0]);
        }

        GameData.saveRoleStates(this.units);

        // pageCount rounds up: 9 summary lines at 8 per screen need 2 screens.
        this.pageCount = this.messageLines[0].length / this.linesPerPage;
        if (this.messageLines[0].length % this.linesPerPage != 0)
        {
            ++this.pageCount;
        }
        GameData.saveGameConfig();

        this.battleState = 4;
    }

    /**
     * Draws one screenful of a message page. The first line is scrollLine * linesPerPage, and the
     * clip cuts off anything past linesPerPage rows. The continue prompt sits on the top edge of
     * the bottom panel (anchor 33 is BOTTOM|HCENTER).
     */
    private void drawMessage(Graphics g, String[] lines)
    {
        g.setColor(25, 128, 166);
        g.fillRoundRect(2, 0, GameData.screenWidth - 4, GameData.screenHeight - this.bottomBarHeight, 6, 6);
        g.setColor(133, 188, 235);
        g.drawRoundRect(4, 0, GameData.screenWidth - 8, GameData.screenHeight - this.bottomBarHeight, 6, 6);
        g.setClip(0, 3, GameData.screenWidth, this.linesPerPage * TextUtil.fontHeight);
        for (int i = this.scrollLine * this.linesPerPage; i < lines.length; ++i)
        {
            g.setColor(0);
            g.drawString(lines[i], (GameData.screenWidth / 2), 3 + (i - this.scrollLine * this.linesPerPage) * TextUtil.fontHeight, 17);
        }
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setColor(16777215);
        g.drawString("按中间键继续", (GameData.screenWidth / 2), GameData.screenHeight - this.bottomBarHeight, 33);
    }
}
