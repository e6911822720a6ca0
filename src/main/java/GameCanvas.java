/*
 * Runs a two-character tile-map role-playing game on a full-screen phone canvas. One background
 * thread (run) polls the last key code, dispatches it by screenState to the title, help, intro,
 * loading, error, map and battle handlers, and paints through waitFrame, which blocks until the
 * repaint is serviced. Nearly all state is static and shared: playerStats holds two ten-stat
 * character blocks, an enemy block and two experience totals, while itemCounts, equipSlots,
 * learnedSkills, flags and money hold progress. loadLevel fills stageArray with the scenes of one
 * level, read from jar resources or over HTTP, and on the map checkTriggers, matchTrigger and
 * runEvent run scene scripts that can move the player, change tiles, open shops or start battles
 * (startBattle, then performAction and resolveAction per turn, then endBattle). saveGame and
 * loadGame keep the state in a record store named "save", and the key callbacks only write
 * pendingKey under the canvas lock for the game thread to consume.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extending FullCanvas makes the soft keys arrive as raw key codes -6 (left) and -7 (right); the
 * handlers treat -6 like FIRE as confirm and -7 as back, and handleKey passes both through without
 * getGameAction.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	
	/**
	 * paint sets this font before drawing anything, so every string width measured with it here
	 * matches what is drawn.
	 */
	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Cached height from which all line spacing is built, usually as fontHeight plus one to six
	 * pixels of gap.
	 */
	public static int fontHeight = font.getHeight();
	
	/**
	 * Set once in the constructor; dialogue paging in handleGameKey treats twice this value as the
	 * characters on one page.
	 */
	public static int maxCharsPerLine;

	/**
	 * Row order matters: handleKey maps titleIndex 0 to a new game, 1 to loadGame, 2 to help and 3
	 * to quitting, and skips row 1 while no save store exists.
	 */
	private static String[] mainMenuItems = {"新的历程", "旧的回忆", "游戏帮助", "退出游戏"};

	/**
	 * Tabs of the help screen; the selected tab index picks the entry of introTexts that is
	 * wrapped into helpLines.
	 */
	private static String[] helpMenuItems = {"简介", "操作", "关于"};

	/**
	 * levelUp scales each gain by fibonacci[L - 1] / fibonacci[L] for the new level L, which is at
	 * most 16, so only the first 17 entries are read.
	 */
	private static final short[] fibonacci = {
		1, 1, 2, 3, 5, 8, 13, 21, 34,
		55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711
	};
	
	/**
	 * Size of the centred dialogs; painters translate by (screenWidth - panelWidth) >> 1, which is
	 * 13 pixels on the 176-pixel screen, and then draw in panel coordinates.
	 */
	public static int panelWidth = 150;
	public static int panelHeight = 150;
	
	/**
	 * Entry 0 scrolls as the new-game intro and is also the first help tab; the help tabs pick
	 * entries 0 to 2 by Menu.selected.
	 */
	private static String[] introTexts = {
		"      \u5c11\u6797\u4fd7\u5bb6\u5f1f\u5b50\u80e1\u5929\u884c\u3001\u79e6\u9e3f\u4ec1\u4ee5\u53ca\u5c11\u5ba4\u5c71\u4e0b\u6751\u5973\u6768\u51e4\u513f\u662f\u4e09\u4e2a\u8981\u597d\u7684\u670b\u53cb\u3002\u5728\u5c11\u6797\u4e60\u6b66\u5341\u51e0\u5e74\u7684\u80e1\u5929\u884c\u3001\u79e6\u9e3f\u4ec1\u52e4\u594b\u52aa\u529b\uff0c\u7ec8\u4e8e\u53d6\u5f97\u4e86\u4fee\u70bc\u4e0a\u4e58\u6b66\u5b66\u7684\u673a\u4f1a\u3002\u4f46\u6b64\u65f6\u79e6\u9e3f\u4ec1\u5374\u4e0d\u8f9e\u800c\u522b\u3002\u80e1\u5929\u884c\u548c\u6768\u51e4\u513f\u4e0b\u5c71\u5bfb\u627e\uff0c\u5374\u9047\u5230\u6570\u65b9\u795e\u79d8\u4eba\u7269\u7684\u88ad\u51fb\u3002\u5176\u4e2d\u751a\u81f3\u6709\u4e0e\u597d\u53cb\u79e6\u9e3f\u4ec1\u6709\u5173\u7684\u4eba\u7269\u3002\u8ffd\u67e5\u4e8b\u4ef6\u540e\u518d\u5f97\u77e5\u81ea\u5df1\u4e0e\u79e6\u9e3f\u4ec1\u7684\u7279\u6b8a\u8eab\u5206\uff0c\u800c\u6b64\u65f6\u771f\u6b63\u7684\u5a01\u80c1\u624d\u521a\u521a\u5f00\u59cb\u2026\u2026",
		"方向键和2/4/6/8键:\n    控制主角移动方向以及菜单的滚动。\n左软键:\n    确认键。游戏中在主角自由行动时，弹出游戏系统菜单。\n右软键:\n    返回键。游戏里在主角自由行动时，弹出游戏剧情菜单。\n拨号键和5键:\n    确认键。游戏中在主角自由行动时，触发对话剧情。",
		"客服电话：\n555-0100\n电子邮件：\nsupport@studio.example\n公司主页：\nwww.studio.example\n示例工作室"
	};

	/**
	 * Wrapped lines of introTexts[0] for the intro scroll; built when a new game is chosen and set
	 * back to null when a key ends the intro.
	 */
	private static String[] introLines;

	// 屏幕宽度
	public static int screenWidth;
	// 屏幕高度
	public static int screenHeight;

	/**
	 * Rewrapped to 155 pixels each time a help tab is chosen, and dropped when leaving help.
	 */
	private String[] helpLines;
	/**
	 * Wrapped once in the constructor, so the error screen does not measure text again.
	 */
	private String[] errorLines;

	/**
	 * Splash and title artwork; set to null on leaving the title so the image can be collected
	 * before a level loads.
	 */
	private Image splashImage;

	/**
	 * One Stage per scene of the loaded level; currentLevel is an index into this array, while the
	 * level number itself is chapter.
	 */
	private static Stage[] stageArray;
	private static byte currentLevel;

	/**
	 * Frames of this shared sheet used here: 8 and 20 portraits, 9 to 11 and 12 to 14 the two
	 * fighters, 15 to 19 spell effects, 21 the coin icon, 22 to 25 category icons, 26 the target
	 * marker and 27 to 34 the battle menu cursors.
	 */
	public static Sprite uiSprite;
	/**
	 * Rebuilt by each loadLevel from the level's battle file; frame battleBackground of the
	 * current Stage is the backdrop, and enemyFrame plus battleEffect[2] is the enemy.
	 */
	private static Sprite battleSprite;

	// 本关的场景数
	private static byte levelCount;

	/**
	 * Player tile position in the current scene; each Stage also keeps its own posX/posY copy,
	 * which script opcode 5 moves on its own without moving the player.
	 */
	public static byte playerX, playerY;
	/**
	 * Copied from playerX/playerY once a step's stepping pose has been shown; matchTrigger matches
	 * nothing while the two pairs differ.
	 */
	public static byte lastPlayerX, lastPlayerY;
	/**
	 * Even values 0, 2, 4 and 6 face left, up, right and down; the odd value one above each is the
	 * stepping pose shown for 200 ms during a move, and the FIRE probe reads only the even values.
	 */
	public static byte playerFacing;

	/**
	 * The tile faced when FIRE was pressed, tested by trigger kind 3; reset to -1 whenever an
	 * event fires and on each level load, so one press can start at most one probe event.
	 */
	private static byte probeX, probeY;

	// 最近一场战斗的敌人编号，供事件触发判断
	private static byte lastEnemyId;

	/**
	 * Shown by system menu row 3 and saved as UTF in record 2; loadLevel resets it to a fixed
	 * placeholder and script opcode 19 replaces it with a slice of the scene text.
	 */
	private static String questText;

	/**
	 * True right after a level load or scene change; trigger kind 1 needs it, and while it is true
	 * handleKey also runs with no key pressed, so such triggers fire without input.
	 */
	private static boolean firstStep;
	/**
	 * Map sub-screen: 0 walking or running a script, 1 system menu, 3 character stats, 4
	 * inventory, 5 item detail with character choice, 6 skills, 7 heal target, 8 quest text, 9
	 * shop, 10 item information and 12 equip refusal.
	 */
	private static byte subState;
	// 当前触发的事件索引
	public static byte pendingEvent;
	// 事件执行步骤索引
	public static byte eventStep;
	// 对话翻页，或选择装备/使用物品的角色
	public static byte subIndex;
	public static byte savedSlot;
	public static byte charSlot;
	/**
	 * Set to -1 when script opcodes 10 or 11 change object frames or state bytes, when a battle
	 * starts and on each level load.
	 */
	public static byte cacheIndex;

	// 每人10项：等级、最大命、命、最大灵、灵、攻击、防御、法攻、法防、敏捷；20-29为敌人，30、31为经验
	private static int[] playerStats = new int[32];

	// 总共的角色数量
	private static byte partySize;

	/**
	 * Steps since the last reset; each successful step adds 1 and a battle may start when
	 * randomInt(6) is below it. After a reset to -5 the sixth step reaches 1 and has a 1 in 6
	 * chance, and loadLevel's -1 makes the second step the first that can roll.
	 */
	private static byte moveCounter = 0;

	/**
	 * Starting values for playerStats indices 0 to 19, copied by resetGameData: the first ten for
	 * character 0 and the rest for character 1.
	 */
	private static final byte[] startStats = {
		1, 30, 30, 20, 20, 25, 20, 15, 10, 25, 3,
		42, 42, 42, 42, 42, 37, 55, 50, 25
	};

	/**
	 * Overloaded by sub-screen: the system menu row, -1 and -2 for the save notices, the character
	 * shown in stats and skills, and the shop category in subState 9.
	 */
	private static byte menuIndex;
	/**
	 * Selected row of whichever list is open (inventory, skills or shop) and the scroll offset of
	 * the help text.
	 */
	private static byte listIndex;
	/**
	 * Level number last passed to loadLevel; the loading screen shows chapter + 1 and the autosave
	 * slot is chapter + 101.
	 */
	private static byte chapter;
	/**
	 * An item id on the inventory, detail and shop screens, and a skill id on the skills and
	 * heal-target screens.
	 */
	private static byte selectedItem;
	/**
	 * Heal target row on the spell target screen: 0 for character 0, 1 for character 1.
	 */
	private static byte subChoice;
	/**
	 * 1 while an autosave runs, which draws a notice over the map.
	 */
	private static byte saveNotice;
	/**
	 * 1 when item information was opened from the shop, so closing returns to subState 9; 0 when
	 * opened from the battle item list, so closing returns to the battle screen.
	 */
	private static byte shopMode;
	/**
	 * Item shown by subState 10, set from the shop list or from the negated battle action.
	 */
	private static byte detailItem;
	/**
	 * Highlighted title-menu row, reset to 0 by showTitle.
	 */
	private static byte titleIndex;

	// 画面切换时的遮罩进度
	private static byte maskStep = 0;

	/**
	 * Script flags: loadLevel clears 10 to 63 for every level while 0 to 9 carry over;
	 * resetGameData clears 0 to 9, and an autosave restores only 0 to 9.
	 */
	private static boolean[] flags = new boolean[64];
	// 物品数量
	private static byte[] itemCounts = new byte[32];
	// 装备列表
	private static byte[] equipSlots = new byte[6];
	// 金钱
	private static short money;
	// 从物品列表中提取出来的数组
	private static byte[] displayList;
	// 已经学会的技能
	private static byte[] learnedSkills = new byte[14];
	
	/**
	 * Inclusive item-id ranges per category, paired with rangeEnd: 0 is 1-8, 1 is 9-14, 2 is
	 * 15-19, 3 is 20-29 and 4 is 1-30.
	 */
	private byte[] rangeStart = {1, 9, 15, 20, 1};
	
	/**
	 * Inventory tabs read this end as inclusive, so tab 3 lists ids 20 to 29; paintItemShop passes
	 * rangeEnd - 1, so its lists stop one id earlier.
	 */
	private byte[] rangeEnd = {8, 14, 19, 29, 30};
	
	/**
	 * Indexed by the shop's menuIndex; category 4 is the selling screen, where prices are halved.
	 */
	private String[] shopCategories = {
		"购买武器", "购买衣甲", "购买护符", "购买草药", "出售物品"
	};
	
	/**
	 * Indexed by item id; entry 0 names an empty equipment slot, which equipSlots holds as 0.
	 */
	private static String[] itemNames = {
		"无", "齐眉棍", "铁棍", "赤钢棍", "伏魔棍", "流云剑",
		"玄铁剑", "飞瀑", "破仙", "布衣", "武僧衣", "玄铁甲", "神将铠",
		"武斗衣", "天蚕甲", "白玉佩", "清风扣", "玄武佩", "神风符", "神龙佩",
		"跌打药", "药膏", "人参", "鹿茸", "还神丹", "凤尾草", "龙胆", "冰莲",
		"血玲珑", "玉灵珠"
	};

	/**
	 * Buying costs the full price and selling returns half with integer division, so a price of 15
	 * sells for 7 and a price of 3 for 1.
	 */
	private static short[] itemPrices = {
		0, 3, 6, 15, 40, 6, 8, 20, 60, 5, 15, 24, 36, 80, 120,
		4, 9, 15, 40, 90, 2, 7, 20, 60, 3, 12, 25, 50, 30, 160
	};

	// 装备与物品的属性加成，按位打包
	private static int[] itemBonuses = {
		0, 201326592, 536870912, 1006632960, 1677721600, 335544320, 1006632960, 671089920,
		1476395008, 3145728, 7340032, 13631488, 23068672, 31477760, 26278400, 2097152,
		2560, 9461760, 396288, 700160, 16, 32,
		80, 240, 1, 2, 4, 15, 51, 255
	};

	/**
	 * Indexed by item id and wrapped to panelWidth - 8 pixels each time the detail view paints.
	 */
	private static String[] itemDescriptions = {
		"",
		"\u666e\u901a\u68cd\u68d2\uff0c\u591a\u505a\u4e60\u6b66\u4e4b\u7528\u3002\u653b\u51fb\u529b+3",
		"\u7cbe\u94c1\u6240\u5236\uff0c\u867d\u6709\u4e00\u5b9a\u653b\u51fb\u529b\uff0c\u4f46\u7528\u8d77\u6765\u4e0d\u592a\u5bb9\u6613\u4e0a\u624b\u3002\u653b\u51fb\u529b+8",
		"\u7528\u6df1\u5c71\u6240\u4ea7\u4e4b\u8d64\u94a2\u6240\u5236\uff0c\u653b\u51fb\u529b\u5341\u5206\u60ca\u4eba\u3002\u653b\u51fb\u529b+15",
		"\u9ad8\u50e7\u6240\u5236\u4e4b\u5b9d\uff0c\u6709\u964d\u5996\u4f0f\u9b54\u4e4b\u529b\u3002\u653b\u51fb\u529b+25",
		"\u987e\u540d\u601d\u4e49\uff0c\u5251\u5982\u6d41\u4e91\uff0c\u591a\u4e3a\u5973\u6027\u914d\u5251\u3002\u653b\u51fb\u529b+5",
		"\u7384\u94c1\u6240\u5236\uff0c\u653b\u51fb\u529b\u5de8\u5927\uff0c\u4f46\u5251\u8eab\u8f83\u91cd\u3002\u653b\u51fb\u529b+15",
		"\u6c5f\u6e56\u95fb\u540d\u7684\u8f6f\u5251\uff0c\u4f7f\u7528\u719f\u7ec3\u540e\u53ef\u4f7f\u51fa\u884c\u4e91\u6d41\u6c34\u822c\u7684\u62db\u5f0f\u3002\u653b\u51fb\u529b+10\uff0c\u654f\u6377+5",
		"\u4e0a\u53e4\u795e\u5175\u4e4b\u4e00\u7684\u5251\uff0c\u4f20\u8bf4\u62e5\u6709\u6b64\u5251\u8005\u53ef\u8bdb\u6740\u795e\u4ed9\u3002\u653b\u51fb\u529b+22",
		"\u5bfb\u5e38\u767e\u59d3\u6240\u7a7f\u7684\u8863\u670d\u3002\u9632\u5fa1\u529b+3",
		"\u5c11\u6797\u5bfa\u50e7\u4fee\u7ec3\u65f6\u6240\u7a7f\u7684\u8863\u670d\u3002\u9632\u5fa1\u529b+7",
		"\u7384\u94c1\u6253\u9020\u7684\u62a4\u7532\uff0c\u9632\u5fa1\u6548\u679c\u751a\u4f73\u3002\u9632\u5fa1\u529b+13",
		"\u4f20\u8bf4\u6b64\u7269\u4e43\u53e4\u65f6\u5c06\u9886\u5fc5\u80dc\u4e4b\u88c5\uff0c\u4f46\u5982\u4eca\u53ea\u6709\u8d5d\u54c1\u3002\u9632\u5fa1\u529b+22",
		"\u7981\u519b\u9996\u9886\u6240\u7a7f\u4e4b\u8863\uff0c\u4f20\u8bf4\u88ab\u795e\u50e7\u9644\u8fc7\u4ed9\u672f\u3002\u9632\u5fa1\u529b+30",
		"\u7687\u5ba4\u79d8\u5b9d\uff0c\u5200\u67aa\u4e0d\u5982\uff0c\u6c34\u706b\u4e0d\u4fb5\uff0c\u53c8\u8f7b\u76c8\u65e0\u6bd4\u3002\u9632\u5fa1\u529b+25\uff0c\u654f\u6377+10",
		"\u5bcc\u5bb6\u516c\u5b50\u559c\u597d\u7684\u9970\u54c1\u3002 \u9632\u5fa1\u529b+2",
		"\u96c6\u5929\u5730\u7cbe\u534e\u6240\u5236\u4e4b\u7075\u7269\uff0c\u4f69\u5e26\u540e\u4f7f\u4eba\u6709\u5982\u91ca\u91cd\u8d1f\u4e4b\u611f\u3002\u654f\u6377+10",
		"\u4ee5\u9f99\u5b50\u547d\u540d\u7684\u7389\u4f69\uff0c\u786e\u80fd\u8d77\u5230\u907f\u90aa\u4e4b\u7528\u3002\u9632\u5fa1\u529b+9",
		"\u6b64\u7b26\u88ab\u9b54\u6cd5\u70b9\u5316\uff0c\u4f20\u8bf4\u5e26\u4e0a\u6b64\u7b26\u53ef\u5065\u6b65\u5982\u98de\u3002\u654f\u6377+12",
		"\u5bab\u5ef7\u540d\u5320\u6240\u5236\uff0c\u7687\u5ba4\u5b9d\u7269\u4e4b\u4e00\u3002\u4f20\u8bf4\u5177\u6709\u795e\u529b\u3002\u654f\u6377+15",
		"\u5c11\u6797\u81ea\u5236\u4f24\u836f\uff0c\u6709\u4e00\u5b9a\u7597\u4f24\u6548\u679c\u3002\u5355\u4eba\u751f\u547d\u503c+10",
		"\u540d\u533b\u6240\u5236\u7597\u4f24\u836f\uff0c\u6548\u679c\u751a\u4f73\u3002\u5355\u4eba\u751f\u547d+20",
		"\u4f17\u4eba\u7686\u77e5\u4e4b\u8865\u8840\u4e0a\u54c1\u3002\u5355\u4eba\u751f\u547d+50",
		"\u8865\u8840\u5723\u836f\uff0c\u4ef7\u683c\u6602\u8d35\u3002\u5355\u4eba\u751f\u547d\u5168\u6ee1",
		"\u96c6\u591a\u79cd\u540d\u8d35\u836f\u6750\u6240\u5236\uff0c\u6709\u4e00\u5b9a\u56de\u6c14\u529f\u6548\u3002\u5355\u4eba\u6cd5\u529b\u503c+10",
		"\u8c8c\u4f3c\u5b54\u96c0\u7684\u5c3e\u5df4\u3002\u5355\u4eba\u6cd5\u529b\u503c+20",
		"\u6b66\u6797\u4eba\u58eb\u56de\u6c14\u5723\u54c1\u3002\u5355\u4eba\u6cd5\u529b\u503c+40",
		"\u751f\u4e8e\u9ad8\u5c71\u4e4b\u4e0a\uff0c\u975e\u5e38\u4eba\u6240\u80fd\u53d6\u5f97\u4e4b\u56de\u6c14\u4ed9\u836f\u3002\u5355\u4eba\u6cd5\u529b\u503c\u5168\u6ee1",
		"\u96be\u5f97\u4e00\u89c1\u4e4b\u6ecb\u8865\u826f\u836f\u3002\u5355\u4eba\u751f\u547d\u503c+30\uff0c\u6cd5\u529b\u503c+30",
		"\u56de\u590d\u5723\u836f\uff0c\u4e16\u4e0a\u5e76\u65e0\u51e0\u4e2a\u3002\u5355\u4eba\u751f\u547d\u503c\u5168\u6ee1\uff0c\u6cd5\u529b\u503c\u5168\u6ee1"
	};

	/**
	 * Reused counter: splash ticks in run, the loading bar (0 to 360, drawn as loadProgress >> 2
	 * pixels, so 90 at the end) and the intro scroll offset in pixels.
	 */
	private int loadProgress;
	/**
	 * Flipped on every blinking drawCursor call, so the cursor alternates between two frames
	 * across idle redraws.
	 */
	private boolean blinkToggle;
	/**
	 * False lets paint redraw only the battle cursor during the idle battle loop; handleKey sets
	 * it back to true so any handled key repaints the whole battle.
	 */
	private boolean redrawFull = true;
	// 高16位为x，低16位为y
	private int[] cursorPositions = {
		4391012, 4391058, 2228348, 6553724
	};
	/**
	 * Set by the title menu's last row; run then leaves its loop and calls destroyApp.
	 */
	private boolean quitRequested;
	/**
	 * Message shown by subState 12 when a weapon does not suit the chosen character.
	 */
	private String equipError;
	/**
	 * Skill ids of the character shown on the skills screen, built by buildSkillList.
	 */
	private byte[] skillList;
	
	/**
	 * Indexed by skill id: 1 to 6 appear in character 0's list, 7 to 13 in character 1's, and
	 * higher ids come only from enemySpells.
	 */
	private static String[] skillNames = {
		"", "八卦棍", "四平棍", "佛咏", "烈火诀",
		"云刀术", "剑水诀", "寒冰刺", "黄龙吼",
		"佛光普照", "清心咒", "回生诀", "神风咒", "天露诀",
		"无根水", "寒冰诀", "叶舞术", "日月无光", "水淹七军",
		"三昧真火", "残金碎玉", "铁树开花", "天地无用", "风卷残云",
		"金光刃", "三昧猛火", "土灵爪", "狂浪袭", "魔焰气"
	};

	/**
	 * Per-action multiplier on magic attack in resolveAction's spell branch; ids 0 to 3 take the
	 * physical branch and 10 to 13 the heal branch instead.
	 */
	private static final byte[] damageMultipliers = {
		0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0,
		1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 3
	};

	/**
	 * MP cost by action id; resolveAction subtracts it for every action of 0 or more, and a plain
	 * attack costs skillCosts[0], which is 0.
	 */
	private static final byte[] skillCosts = {
		0, 10, 25, 45, 5, 20, 40, 10, 30, 50,
		5, 25, 30, 50, 20, 25, 25, 30, 40, 60,
		50, 80, 90, 70, 40, 50, 40, 45, 100
	};

	// 敌人可用的法术编号
	private static final byte[] enemySpells = {
		0, 0, 0, 0, 0, 0, 0, 24, 15, 16, 25, 0, 19, 0, 21, 28
	};

	// 敌人属性，每字节一项
	private static final int[] enemyStatsA = {
		0, 19401231, 36179737, 53945135, 72360754, 89795895,
		107886406, 107944269, 125318992, 143863128, 159330902, 175975779,
		194392676, 225323119, 244724347, 246037621
	};

	/**
	 * Second packed word per enemy id; startBattle puts its four bytes, high to low, into
	 * playerStats 26 to 29.
	 */
	private static final int[] enemyStatsB = {
		0, 252316175, 336531225, 672736030, 672736035, 840510765,
		1008285480, 1360612407, 1479365421, 1478710086, 1512265026, 1478710101,
		1510954325, 1847814495, 2001433168, 1847814497
	};

	/**
	 * Experience per enemy id, added by endBattle to character 0's total and, in a two-character
	 * battle, to character 1's.
	 */
	private static final short[] expGain = {
		0, 2, 3, 5, 7, 10, 15, 23, 34, 51, 77, 115, 173,
		259, 389, 584
	};

	/**
	 * Packed per enemy id; endBattle splits each value into coins and a dropped item id.
	 */
	private static final short[] enemyLoot = {
		0, 0x0294, 0x03D8, 0x0655, 0x0655, 0x0799, 0x0C80, 0x0A16,
		0x0C9A, 0x0C9C, 0x0F16, 0x0C80, 0x12C0, 0x12C0, 0x1680, 0x1900
	};

	/**
	 * Experience needed for level i; below level 16 checkLevelUps compares against entry level + 1,
	 * and the stats screen shows entry 16 at level 16.
	 */
	private static final short[] levelExpTable = {
		0x00000000, 0x00000000, 0x0000000C, 0x0000001E, 0x0000003C, 0x00000066,
		0x000000A2, 0x000000FC, 0x00000186, 0x00000252, 0x00000384, 0x00000552,
		0x00000804, 0x00000C12, 0x00001224, 0x00001B42, 0x000028F2
	};
	
	// 当前敌人编号
	private static byte enemyId;
	/**
	 * partySize - 1, fixed at battle start; 1 means both characters fight and the enemy can target
	 * either.
	 */
	private static byte maxPartyIndex;
	/**
	 * Enemy frame in battleSprite for this fight; paintBattle adds battleEffect[2] while an action
	 * plays.
	 */
	private static byte enemyFrame;
	// 当前战斗状态
	private static byte battleState;
	// 当前战斗主菜单选项索引
	private static byte battleMenuIndex;
	// 正在施展的法术
	private static byte castSkill;
	// 伤害数字的显示位置，-1为不显示
	private static byte damageSlot;
	/**
	 * Marker position while choosing: 0 and 1 are the characters and 2 the enemy; performAction
	 * sets it to the next actor, and attacks and damaging skills are aimed at 2.
	 */
	private static byte targetIndex;
	// 选中的法术，物品为负数
	private static byte battleAction;
	// 当前行动者，2为敌人
	private static byte actorIndex;
	/**
	 * 0 for a win, 1 for a loss and 2 for an escape, matching endBattle's callers.
	 */
	private static byte battleResult;
	/**
	 * Set to 1 only when a physical attack targets character 1, which shifts the enemy sprite 48
	 * pixels right and 18 up; -1 and 0 leave it in place.
	 */
	private static byte battleSlide;
	/**
	 * Highlighted row in the battle skill or item list; handleBattleKey only moves it and
	 * paintBattle clamps it to the list.
	 */
	private static byte selectedSkill;
	/**
	 * uiSprite frame of the spell effect being shown, 15 to 19, or 0 for none.
	 */
	private static byte effectIndex;

	// 双方的战斗动作
	private static byte[] battleEffect = {0, 0, 0};
	// 记录最后一次攻击造成的伤害
	private static int lastDamage;

	/**
	 * Result text shown on a win; endBattle fills at most five of the ten entries.
	 */
	private static String[] battleLines;
	/**
	 * Number of lines in battleLines once endBattle finishes.
	 */
	private static byte battleLineCount;

	/**
	 * Indexed by damageSlot % 3: red for damage, green for HP gain and blue for MP gain.
	 */
	private static final int[] damageColors = {0xCC0000, 0x00CC00, 0x0000CC};

	/**
	 * -1000 stands for no key; the key callbacks write the latest code and clearHeldKey resets it.
	 */
	private static int pendingKey = -1000;
	
	/**
	 * Decides whether clearHeldKey drops pendingKey. It is set on release and forced true by
	 * handleKey outside free walking, so a held direction key keeps walking until released while
	 * menus move one step per press.
	 */
	private static boolean keyHeld;

	// 界面状态指示符
	private static byte screenState;
	
	/**
	 * Shared by randomInt for encounters, hit, damage and critical rolls, enemy choices and loot.
	 */
	private static Random random = new Random();

	/**
	 * Fixes the canvas to 176 by 208 pixels rather than asking the device, derives the line
	 * length, and starts the game thread, whose first frame is the l0 splash image.
	 */
	public GameCanvas() {
		screenWidth = 176;
		screenHeight = 208;
		int w = font.charWidth('中');
		if (w != 0) {
			// With a 12-pixel CJK character this gives (176 - 30) / 12 = 12 characters per line.
			maxCharsPerLine = (screenWidth - 30) / w;
		} else {
			maxCharsPerLine = 12;
		}
		screenState = 0;
		errorLines = wrapText(
			"本游戏需要通过GPRS下载资源，如果资源下载失败，请重新尝试或检查您的网络是否畅通",
			screenWidth - 24,
			font,
			'\n'
		);
		splashImage = loadImage("/l0.png");
		// The thread runs run(), which owns all game logic from here on; the key callbacks only
		// store key codes.
		new Thread(this).start();
	}

	/**
	 * Starts a new game: one character, skills 1, 7 and 10 learned, flags 0 to 9 cleared, an empty
	 * inventory, item 5 in equipment slot 3, 100 coins, stats from startStats, and experience 0
	 * and 30.
	 */
	private static void resetGameData() {
		partySize = 1;
		for (int i = learnedSkills.length - 1; i >= 0; i--) {
			learnedSkills[i] = 0;
		}
		learnedSkills[1] = 1;
		learnedSkills[7] = 1;
		learnedSkills[10] = 1;
		for (int i = 9; i >= 0; i--) {
			flags[i] = false;
		}
		for (int i = itemCounts.length - 1; i >= 0; i--) {
			itemCounts[i] = 0;
		}
		for (int i = equipSlots.length - 1; i >= 0; i--) {
			equipSlots[i] = 0;
		}
		// Slot 3 is the first of character 1's three slots, as handleGameKey indexes them by 3 ×
		// character.
		equipSlots[3] = 5;
		money = 100;
		for (int i = 19; i >= 0; i--) {
			playerStats[i] = startStats[i];
		}
		playerStats[30] = 0;
		playerStats[31] = 30;
	}

	// 读取关卡
	private void loadLevel(byte levelNo) throws IOException {
		// Reads three resources in order, each from the jar first and otherwise over HTTP: the map
		// data, the map tile sheet and the battle sheet. An IOException from any of them
		// propagates, and the callers then show error state 5.
		chapter = levelNo;
		Stage.mapSprite = null;
		// Switches to the loading screen and forces a paint before the blocking reads start.
		screenState = 3;
		loadProgress = 0;
		repaint();
		serviceRepaints();
		saveNotice = 0;
		InputStream stream;
		if ((stream = getClass().getResourceAsStream(
			new StringBuffer().append("/m").append(levelNo).append(".png").toString()
		)) == null) {
			stream = openHttpStream(
				new StringBuffer().append("m").append(levelNo).append(".png").toString()
			);
		}
		loadProgress = 40;
		repaint();
		// Format: two skipped bytes, a scene count byte, each scene's data read by Stage.load in
		// turn, then the start position; the reads share one stream, so their order is fixed.
		stream.skip(2L);
		levelCount = (byte) stream.read();
		loadProgress = 50;
		repaint();
		probeX = -1;
		probeY = -1;
		lastEnemyId = -1;
		questText = "未知任务";
		stageArray = new Stage[levelCount];
		for (byte i = 0; i < levelCount; i++) {
			stageArray[i] = new Stage();
			stageArray[i].load(stream, i);
		}
		loadProgress = 110;
		repaint();
		// The start position applies to scene 0, which becomes the current scene below.
		lastPlayerX = playerX = (byte) stream.read();
		lastPlayerY = playerY = (byte) stream.read();
		stageArray[0].posX = playerX;
		stageArray[0].posY = playerY;
		playerFacing = 0;
		stream.close();
		loadProgress = 120;
		repaint();
		if ((stream = getClass().getResourceAsStream(
			new StringBuffer().append("/p").append(levelNo).append(".png").toString()
		)) == null) {
			stream = openHttpStream(
				new StringBuffer().append("p").append(levelNo).append(".png").toString()
			);
		}
		loadProgress = 160;
		repaint();
		currentLevel = 0;
		Stage.mapSprite = new Sprite(0, stream, screenWidth, screenHeight);
		// Clears flags 10 to 63 so per-level flags start false; 0 to 9 are kept across levels.
		for (int i = flags.length - 1; i >= 10; i--) {
			flags[i] = false;
		}
		stream.close();
		loadProgress = 260;
		repaint();
		String sizeTag;
		// The battle art name prefix depends on screen width; the chosen prefix is used for both
		// the jar path and the HTTP path.
		if (screenWidth >= 176) {
			sizeTag = "60b";
		} else {
			sizeTag = "b";
		}
		if ((stream = getClass().getResourceAsStream(
			new StringBuffer().append("/").append(sizeTag).append(levelNo).append(".png").toString()
		))
			== null) {
			stream = openHttpStream(
				new StringBuffer().append(sizeTag).append(levelNo).append(".png").toString()
			);
		}
		loadProgress = 300;
		repaint();
		battleSprite = new Sprite(1, stream, screenWidth, screenHeight);
		stream.close();
		loadProgress = 360;
		repaint();
		// Decodes only the frames scene 0 needs before the map is shown.
		loadSceneTiles(0);
		screenState = 6;
		menuIndex = 0;
		listIndex = 0;
		subState = 0;
		pendingEvent = -1;
		eventStep = -1;
		subIndex = -1;
		savedSlot = -1;
		charSlot = -1;
		cacheIndex = -1;
		moveCounter = -1;
		// Resets the per-level navigation state; firstStep true lets the next no-key pass of
		// handleKey run scene 0's triggers before any key is pressed.
		firstStep = true;
	}

	// 只保留当前场景用到的图块
	private static void loadSceneTiles(int stageIndex) {
		// Releases every map frame, then loads the base tiles named by the low three bits of each
		// cell and the frames of the scene's objects. counts and tileIds only mark which object
		// frames occur, and an object frame number beyond the sheet is ignored.
		Stage stage = stageArray[stageIndex];
		byte[] counts = new byte[Stage.mapSprite.frameCount()];
		byte[] tileIds = new byte[counts.length];
		for (byte i = 0; i < counts.length; i++) {
			tileIds[i] = i;
			Stage.mapSprite.releaseTile(i);
		}
		boolean[] used = new boolean[8];
		for (byte r = 0; r < stage.rows; r++) {
			for (byte c = 0; c < stage.cols; c++) {
				used[stage.tiles[r][c] & 7] = true;
			}
		}
		// Only values 0 to 6 are loaded here, so a low-bits value of 7 gets no frame from this
		// loop.
		for (byte i = 0; i < 7; i++) {
			if (used[i]) {
				Stage.mapSprite.loadTile(i);
			}
		}
		for (byte i = 0; i < stage.objectCount; i++) {
			if (stage.objectTiles[i] < counts.length) {
				counts[stage.objectTiles[i]]++;
			}
		}
		for (byte i = 0; i < counts.length; i++) {
			if (counts[i] > 0) {
				Stage.mapSprite.loadTile(tileIds[i]);
			}
		}
	}

	// 用户输入
	private void handleGameKey(int key) {
		// Dispatches one key by subState. In subState 0 with no pending event the player walks or
		// probes; with a pending event only the opcodes that pause a script (6 to 8) react, and
		// confirm resumes runEvent.
		if (subState == 0) {
			if (pendingEvent < 0) {
				boolean moved = false;
				switch (key) {
					case -6:
						subState = 1;
						menuIndex = 0;
						break;
					// Each direction follows the same pattern: move only if canMove allows, show
					// the stepping pose for 200 ms even when blocked, then settle on the standing
					// pose and copy the position into lastPlayerX/Y so triggers can match.
					case UP:
						if (stageArray[currentLevel].canMove(playerX, playerY - 1)) {
							playerY--;
							moveCounter++;
							moved = true;
						}
						playerFacing = 3;
						stageArray[currentLevel].posX = playerX;
						stageArray[currentLevel].posY = playerY;
						waitFrame(200);
						playerFacing = 2;
						lastPlayerY = playerY;
						break;
					case LEFT:
						if (stageArray[currentLevel].canMove(playerX - 1, playerY)) {
							playerX--;
							moveCounter++;
							moved = true;
						}
						playerFacing = 1;
						stageArray[currentLevel].posX = playerX;
						stageArray[currentLevel].posY = playerY;
						waitFrame(200);
						playerFacing = 0;
						lastPlayerX = playerX;
						break;
					case RIGHT:
						if (stageArray[currentLevel].canMove(playerX + 1, playerY)) {
							playerX++;
							moveCounter++;
							moved = true;
						}
						playerFacing = 5;
						stageArray[currentLevel].posX = playerX;
						stageArray[currentLevel].posY = playerY;
						waitFrame(200);
						playerFacing = 4;
						lastPlayerX = playerX;
						break;
					case DOWN:
						if (stageArray[currentLevel].canMove(playerX, playerY + 1)) {
							playerY++;
							moveCounter++;
							moved = true;
						}
						playerFacing = 7;
						stageArray[currentLevel].posX = playerX;
						stageArray[currentLevel].posY = playerY;
						waitFrame(200);
						playerFacing = 6;
						lastPlayerY = playerY;
						break;
					case FIRE:
						// Only standing poses can be seen here; facing 4 at (5, 7) probes (6, 7),
						// and the probe is matched by checkTriggers just below.
						probeX = (byte) (playerX + (playerFacing == 0 ? -1 : 0) + (playerFacing == 4 ? 1 : 0));
						probeY = (byte) (playerY + (playerFacing == 2 ? -1 : 0) + (playerFacing == 6 ? 1 : 0));
						break;
				}
				// Rolls only after a successful step; a scene without encounter entries still
				// resets the counter to -5.
				if (randomInt(6) < moveCounter && moved) {
					moveCounter = -5;
					if (stageArray[currentLevel].encounterCount > 0) {
						// Picks one enemy and frame pair uniformly from the scene's encounter
						// table.
						int pick = randomInt(stageArray[currentLevel].encounterCount);
						startBattle(
							stageArray[currentLevel].encounterEnemies[pick],
							stageArray[currentLevel].encounterFrames[pick]
						);
						return;
					}
				}
				// Both branches run the triggers; clearing firstStep after the first run means
				// kind 1 triggers can match only on the first pass after entering a scene.
				if (firstStep) {
					checkTriggers();
					firstStep = false;
				} else {
					checkTriggers();
				}
			} else {
				// A pending event is paused on a dialogue (opcode 6) or one of the waiting opcodes
				// 7 and 8; FIRE, the left soft key or DOWN resumes it.
				switch (stageArray[currentLevel].opcodes[stageArray[currentLevel].eventSlots[pendingEvent][eventStep]]) {
					case 6: {
						if (key == FIRE || key == -6 || key == DOWN) {
							byte textIdx = stageArray[currentLevel].argB[stageArray[currentLevel].eventSlots[pendingEvent][eventStep]];
							String text = stageArray[currentLevel].textData.substring(
								stageArray[currentLevel].textStart[textIdx], stageArray[currentLevel].textEnd[textIdx] + 1
							);
							// When argA is 0 the text up to and including the first U+FF1A
							// character is dropped before pages are counted.
							if (stageArray[currentLevel].argA[stageArray[currentLevel].eventSlots[pendingEvent][eventStep]] == 0) {
								text = text.substring(text.indexOf(0xFF1A) + 1);
							}
							// Two lines of maxCharsPerLine make a page: 50 characters at 12 per
							// line give (50 - 1) / 24 = 2, so three pages; each key shows the next
							// page and the key on the last page resumes the script.
							byte pages = (byte) ((text.length() - 1) / (maxCharsPerLine << 1));
							if (subIndex < pages) {
								subIndex++;
								return;
							}
							runEvent(currentLevel, true);
						}
						return;
					}
					case 7: {
						if (key == FIRE || key == -6 || key == DOWN) {
							runEvent(currentLevel, true);
						}
						return;
					}
					case 8: {
						if (key == FIRE || key == -6 || key == DOWN) {
							runEvent(currentLevel, true);
						}
						return;
					}
				}
			}
			return;
		} else if (subState == 1) {
			// System menu with six rows that wrap around at both ends.
			switch (key) {
				case -6:
				case FIRE:
					if (menuIndex == 0) {
						subState = 3;
						menuIndex = 0;
					} else if (menuIndex == 1) {
						openEquipMenu(0);
					} else if (menuIndex == 2) {
						subState = 6;
						menuIndex = 0;
						buildSkillList();
					} else if (menuIndex == 3) {
						subState = 8;
					} else if (menuIndex == 4) {
						// menuIndex -1 and -2 make paintScreen show the saving and saved notices;
						// the saved notice only when the save succeeded.
						menuIndex = -1;
						// Paints the saving notice before the record store work blocks the thread.
						waitFrame(100);
						if (saveGame(chapter)) {
							menuIndex = -2;
							waitFrame(200);
						}
						subState = 0;
					} else if (menuIndex == 5) {
						// Goes straight to the title; the game state stays in memory until a new
						// game or a load replaces it.
						showTitle();
					}
					return;
				case -7:
					subState = 0;
					return;
				case UP:
					if (menuIndex > 0) {
						menuIndex--;
					} else {
						menuIndex = 5;
					}
					return;
				case DOWN:
					if (menuIndex < 5) {
						menuIndex++;
					} else {
						menuIndex = 0;
					}
					return;
			}
			return;
		} else if (subState == 3) {
			// Stats screen: UP and DOWN choose the character shown, DOWN only when two are in the
			// party.
			switch (key) {
				case -7:
					menuIndex = 0;
					subState = 1;
					return;
				case UP:
					menuIndex = 0;
					return;
				case DOWN:
					if (partySize == 2) {
						menuIndex = 1;
					}
					return;
			}
			return;
		} else if (subState == 4) {
			// Inventory: keys not handled below go to Menu.handleKey, which switches category
			// tabs; the list is then rebuilt for the new tab.
			switch (key) {
				case -7:
					subState = 1;
					menuIndex = 1;
					return;
				case FIRE:
				case -6:
					// An empty list has no item to open, so confirm does nothing.
					if (displayList.length > 0) {
						subState = 5;
						subIndex = 0;
						selectedItem = displayList[listIndex];
						return;
					}
					break;
				case UP:
					if (listIndex > 0) {
						listIndex--;
						return;
					}
					break;
				case DOWN:
					if (listIndex < displayList.length - 1) {
						listIndex++;
						return;
					}
					break;
				default:
					if (Menu.handleKey(key)) {
						displayList = buildIndexArray(
							rangeStart[Menu.selected], rangeEnd[Menu.selected],
							false
						);
						listIndex = 0;
						return;
					}
					break;
			}
			return;
		} else if (subState == 5) {
			// Applies the selected item to character subIndex: tab 3 items restore HP and MP up to
			// their maxima, other tabs swap equipment. One unit is used either way, and when the
			// last unit goes the inventory reopens on the same tab.
			switch (key) {
				case FIRE:
				case -6:
					if (Menu.selected == 3) {
						int slotBase = 10 * subIndex;
						playerStats[2 + slotBase] += getItemBonus(selectedItem, 1);
						if (playerStats[2 + slotBase] > playerStats[1 + slotBase]) {
							playerStats[2 + slotBase] = playerStats[1 + slotBase];
						}
						playerStats[4 + slotBase] += getItemBonus(selectedItem, 3);
						if (playerStats[4 + slotBase] > playerStats[3 + slotBase]) {
							playerStats[4 + slotBase] = playerStats[3 + slotBase];
						}
					} else if (Menu.selected == 0) {
						// Weapons with ids up to 4 suit character 0 and ids above 4 suit character
						// 1; a mismatch shows equipError and no item is used.
						if (subIndex == 0 && selectedItem > 4) {
							equipError = "胡天行不能装备";
							subState = 12;
							return;
						} else if (subIndex == 1 && selectedItem < 5) {
							equipError = "杨凤儿不能装备";
							subState = 12;
							return;
						} else {
							// Character c's slots are 3c to 3c + 2 for tabs 0 to 2, so armour on
							// character 1 goes to slot 1 + 3 = 4; the replaced item goes back into
							// itemCounts.
							int slot = 3 * subIndex;
							itemCounts[equipSlots[slot]]++;
							equipSlots[slot] = selectedItem;
						}
					} else {
						int slot = Menu.selected + 3 * subIndex;
						itemCounts[equipSlots[slot]]++;
						equipSlots[slot] = selectedItem;
					}
					itemCounts[selectedItem]--;
					if (itemCounts[selectedItem] == 0) {
						openEquipMenu(Menu.selected);
					}
					break;
				case -7:
					subState = 4;
					break;
				case UP:
					subIndex = 0;
					break;
				case DOWN:
					if (partySize == 2) {
						subIndex = 1;
					}
					break;
			}
			return;
		} else if (subState == 6) {
			// Skills screen: LEFT and RIGHT switch characters and rebuild skillList. Only heal
			// skills 10 to 13 can be cast outside battle, and only when the shown character has
			// the MP.
			switch (key) {
				case -7:
					subState = 1;
					menuIndex = 2;
					return;
				case UP:
					if (listIndex > 0) {
						listIndex--;
						selectedItem = skillList[listIndex];
					}
					return;
				case LEFT:
					if (menuIndex > 0) {
						menuIndex = 0;
						buildSkillList();
					}
					return;
				case RIGHT:
					if (partySize == 2 && menuIndex == 0) {
						menuIndex = 1;
						buildSkillList();
					}
					return;
				case DOWN:
					if (listIndex < skillList.length - 1) {
						listIndex++;
						selectedItem = skillList[listIndex];
					}
					return;
				case FIRE:
					if (selectedItem >= 10 && selectedItem <= 13 && skillCosts[selectedItem] <= playerStats[4 + menuIndex * 10]) {
						subState = 7;
						subChoice = 0;
					}
					return;
			}
			return;
		} else if (subState == 7) {
			switch (key) {
				case -7: {
					subState = 6;
					return;
				}
				case UP: {
					subChoice = 0;
					return;
				}
				case DOWN: {
					subChoice = 1;
					return;
				}
				case FIRE: {
					// The heal is max HP × healPct / 20: skill 10 restores 20%, 11 80%, 12 35% and
					// 13 60%. With max 100 and current 30, skill 10 gives 30 + 100 × 4 / 20 = 50,
					// capped at max HP. Skills 10 and 11 heal the chosen character; 12 and 13 heal
					// both.
					int healPct = 0;
					if (selectedItem == 10) {
						healPct = 4;
					}
					if (selectedItem == 11) {
						healPct = 16;
					}
					if (selectedItem == 12) {
						healPct = 7;
					}
					if (selectedItem == 13) {
						healPct = 12;
					}
					int healA = (short) (playerStats[2] + playerStats[1] * healPct / 20);
					int healB = (short) (playerStats[12] + playerStats[11] * healPct / 20);
					if (healA > playerStats[1]) {
						healA = playerStats[1];
					}
					if (healB > playerStats[11]) {
						healB = playerStats[11];
					}
					if (selectedItem <= 11) {
						if (subChoice == 0) {
							playerStats[2] = healA;
						} else {
							playerStats[12] = healB;
						}
					} else {
						playerStats[2] = healA;
						playerStats[12] = healB;
					}
					// Heal skills appear only in character 1's list, so the cost comes from
					// character 1's MP at index 14.
					playerStats[14] -= skillCosts[selectedItem];
					subState = 6;
					return;
				}
			}
			return;
		} else if (subState == 8) {
			// Quest screen: confirm or back returns to the system menu on its quest row.
			switch (key) {
				case FIRE:
				case -7:
					subState = 1;
					menuIndex = 3;
					return;
			}
			return;
		} else if (subState == 9) {
			// Shop: the right soft key closes it and resumes the paused script step. displayList
			// here is the list built by the last paintItemShop call.
			switch (key) {
				case -7:
					subState = 0;
					runEvent(currentLevel, true);
					return;
				case FIRE:
				case -6:
					if (displayList.length == 0) {
						break;
					}
					selectedItem = displayList[listIndex];
					if (menuIndex == 4) {
						// Selling pays half the price, capped at 9999 coins.
						money += itemPrices[selectedItem] / 2;
						if (money > 9999) {
							money = 9999;
						}
						itemCounts[selectedItem]--;
						// Selling out a row shortens the list, so the selection goes back to the top.
						if (itemCounts[selectedItem] == 0) {
							listIndex = 0;
						}
					} else if (itemPrices[selectedItem] <= money && itemCounts[selectedItem] < 99) {
						money -= itemPrices[selectedItem];
						itemCounts[selectedItem]++;
					}
					return;
				case UP:
					if (listIndex > 0) {
						listIndex--;
						return;
					}
					return;
				case RIGHT:
					// RIGHT opens the information screen for the highlighted item, with shopMode 1
					// so closing returns here.
					if (displayList.length > 0) {
						subState = 10;
						shopMode = 1;
						detailItem = displayList[listIndex];
					}
					return;
				case DOWN:
					if (listIndex < displayList.length - 1) {
						listIndex++;
						return;
					}
					return;
			}
			return;
		} else if (subState == 10) {
			// Any confirm or back key closes item information: to the shop when shopMode is 1,
			// otherwise back to the battle screen it was opened from.
			switch (key) {
				case -7:
				case -6:
				case FIRE:
					if (shopMode == 1) {
						subState = 9;
						return;
					}
					screenState = 7;
					subState = 0;
					return;
			}
			return;
		} else if (subState == 12) {
			// Any key dismisses the equip refusal and returns to the character choice.
			subState = 5;
			return;
		}
	}

	/**
	 * Lists learned skill ids in ascending order, 1 to 6 for character 0 or 7 to 13 for character
	 * 1, by counting first and then filling. Reading skillList[0] needs at least one learned skill
	 * in the range; resetGameData learns 1, 7 and 10.
	 */
	private void buildSkillList() {
		byte count = 0;
		if (menuIndex == 0) {
			for (byte i = 1; i <= 6; i++) {
				if (learnedSkills[i] == 1) {
					count++;
				}
			}
			skillList = new byte[count];
			byte n = 0;
			for (byte i = 1; i <= 6; i++) {
				if (learnedSkills[i] == 1) {
					skillList[n++] = i;
				}
			}
		} else {
			for (byte i = 7; i <= 13; i++) {
				if (learnedSkills[i] == 1) {
					count++;
				}
			}
			skillList = new byte[count];
			byte n = 0;
			for (byte i = 7; i <= 13; i++) {
				if (learnedSkills[i] == 1) {
					skillList[n++] = i;
				}
			}
		}
		listIndex = 0;
		selectedItem = skillList[listIndex];
	}

	/**
	 * Opens the inventory on the given tab; the four tab icons are uiSprite frames 22 to 25, and
	 * the list holds only items with a count above 0.
	 */
	private void openEquipMenu(int category) {
		subState = 4;
		listIndex = 0;
		Menu.open(1, new String[]{"武器", "衣甲", "护符", "草药"}, new int[]{22, 23, 24, 25});
		Menu.selected = category;
		displayList = buildIndexArray(
			rangeStart[Menu.selected], rangeEnd[Menu.selected], false
		);
	}

	/**
	 * Raises one character a level, up to 16, from base stats only, as equipment is not read here.
	 * Max HP and max MP grow first from the larger of the paired stats, HP and MP are refilled,
	 * then attack and defence grow from the new max HP, magic stats from the new max MP divided by
	 * the level, and agility by the level.
	 */
	private static void levelUp(byte who) {
		if (playerStats[who * 10] >= 16) {
			return;
		}
		playerStats[who * 10]++;
		if (who == 0) {
			// Character 0 going from level 1 to 2 with attack 25 and defence 20: max HP gains 1 ×
			// 25 × 13 / (2 × 2 × 10) = 8, to 38; with magic stats 15 and 10, max MP gains 1 × 15 ×
			// 3 / (2 × 2 × 2) = 5, to 25.
			playerStats[who * 10 + 1] += fibonacci[playerStats[who * 10] - 1]
					* Math.max(playerStats[who * 10 + 5], playerStats[who * 10 + 6]) * 13
					/ (fibonacci[playerStats[who * 10]] * playerStats[who * 10] * 10);
			playerStats[who * 10 + 3] += fibonacci[playerStats[who * 10] - 1]
					* Math.max(playerStats[who * 10 + 7], playerStats[who * 10 + 8]) * 3
					/ (fibonacci[playerStats[who * 10]] * playerStats[who * 10] * 2);
		} else {
			playerStats[who * 10 + 1] += fibonacci[playerStats[who * 10] - 1]
					* Math.max(playerStats[who * 10 + 5], playerStats[who * 10 + 6]) * 3
					/ (fibonacci[playerStats[who * 10]] * playerStats[who * 10] * 2);
			playerStats[who * 10 + 3] += fibonacci[playerStats[who * 10] - 1]
					* Math.max(playerStats[who * 10 + 7], playerStats[who * 10 + 8]) * 6
					/ (fibonacci[playerStats[who * 10]] * playerStats[who * 10] * 5);
		}
		playerStats[who * 10 + 2] = playerStats[who * 10 + 1];
		playerStats[who * 10 + 4] = playerStats[who * 10 + 3];
		// Continuing that example, attack and defence each gain 38 × 1 × 4 / (2 × 2 × 3) = 12,
		// magic attack and magic defence each gain 25 / 2 = 12, and agility gains 2.
		playerStats[who * 10 + 5] += playerStats[who * 10 + 1]
				* fibonacci[playerStats[who * 10] - 1] * 4
				/ (fibonacci[playerStats[who * 10]] * playerStats[who * 10] * 3);
		playerStats[who * 10 + 6] += playerStats[who * 10 + 1]
				* fibonacci[playerStats[who * 10] - 1] * 4
				/ (fibonacci[playerStats[who * 10]] * playerStats[who * 10] * 3);
		playerStats[who * 10 + 7] += playerStats[who * 10 + 3]
				/ playerStats[who * 10];
		playerStats[who * 10 + 8] += playerStats[who * 10 + 3]
				/ playerStats[who * 10];
		playerStats[who * 10 + 9] += playerStats[who * 10];
	}

	/**
	 * Returns item ids from..to inclusive: all of them when all is true, otherwise only those with
	 * a count above 0, ascending. With counts 2 and 1 at ids 20 and 22, a call for 20 to 29 gives
	 * {20, 22}.
	 */
	private static byte[] buildIndexArray(int from, int to, boolean all) {
		byte[] result;
		if (all) {
			result = new byte[to - from + 1];
			for (int i = result.length - 1; i >= 0; i--) {
				result[i] = (byte) (i + from);
			}
		} else {
			byte count = 0;
			for (int i = from; i <= to; i++) {
				if (itemCounts[i] > 0) {
					count++;
				}
			}
			result = new byte[count];
			byte n = 0;
			for (int i = from; i <= to; i++) {
				if (itemCounts[i] > 0) {
					result[n] = (byte) i;
					n++;
				}
			}
		}
		return result;
	}

	/**
	 * Reads one bonus of an item from itemBonuses. kind is the stat index within a character block;
	 * getStatTotal passes index % 10. Bits 4-7 hold HP and bits 0-3 MP, both in steps of 10. Bits
	 * 26-31 hold attack, 20-25 defence, and 16-19, 12-15 and 8-11 kinds 7 to 9. Kind 0 and unknown
	 * kinds give 0.
	 */
	private static int getItemBonus(byte item, int kind) {
		int value = 0;
		switch (kind) {
			case 1:
			case 2: {
				value = (itemBonuses[item] >>> 4 & 0x0F) * 10;
				// A nibble of 15 stands for 300, so results are 0 to 140 in steps of 10, or 300; a
				// nibble of 5 gives 50.
				if (value == 150) {
					value = 300;
				}
				break;
			}

			case 3:
			case 4: {
				value = (itemBonuses[item] & 0x0F) * 10;
				if (value == 150) {
					value = 300;
				}
				break;
			}
			case 5: {
				// Attack and defence fields are six bits wide, so each bonus is at most 63.
				value = itemBonuses[item] >>> 0x1A & 63;
				break;
			}
			case 6: {
				value = itemBonuses[item] >>> 0x14 & 0x3F;
				break;
			}
			case 7: {
				value = itemBonuses[item] >>> 0x10 & 0x0F;
				break;
			}
			case 8: {
				value = itemBonuses[item] >>> 12 & 0x0F;
				break;
			}

			case 9: {
				value = itemBonuses[item] >>> 8 & 0x0F;
				break;
			}

		}
		return value;
	}

	/**
	 * Adds the three equipped items' bonuses of the same kind to a base stat. Indices 0 to 9 use
	 * slots 0 to 2 and 10 to 19 use slots 3 to 5, while enemy indices above 19 come back as
	 * stored. For index 15, character 1's attack, the result is playerStats[15] plus the kind 5
	 * bonuses of slots 3, 4 and 5.
	 */
	private int getStatTotal(int index) {
		if (index > 19) {
			return playerStats[index];
		}
		return (short) (playerStats[index]
				+ getItemBonus(equipSlots[0 + (index >= 10 ? 3 : 0)], index % 10)
				+ getItemBonus(equipSlots[1 + (index >= 10 ? 3 : 0)], index % 10) + getItemBonus(
					equipSlots[2 + (index >= 10 ? 3 : 0)], index % 10
					));
	}

	/**
	 * Paints the map-mode sub-screen for subState, then the two soft-key labels unless the player
	 * is walking.
	 */
	private void paintScreen(Graphics g) {
		switch (subState) {
			case 0:
				stageArray[currentLevel].draw(g, playerFacing, playerX, playerY);
				if (saveNotice == 1) {
					drawCenteredText(g, "自动存盘中...");
				}
				break;
			case 1: {
				stageArray[currentLevel].draw(g, playerFacing, playerX, playerY);
				if (menuIndex == -1) {
					drawCenteredText(g, "存盘中请稍候");
				} else if (menuIndex == -2) {
					drawCenteredText(g, "存盘完毕");
				} else {
					drawMenu(
						g, new String[]{
							"人物属性", "查看物品", "使用法术",
							"当前任务", "保存进度", "返回主菜单"
						},
						menuIndex, screenWidth >> 1, screenHeight >> 1, true
					);
					// The money string is drawn four times offset by one pixel in a dark colour,
					// then once in white on top, giving an outline.
					String moneyText = Integer.toString(money);
					int moneyX = screenWidth - font.stringWidth(moneyText) - 4;
					uiSprite.drawFrame(g, 21, moneyX - 16, 3);
					g.setColor(0xC0C000);
					g.drawString(moneyText, moneyX - 1, 3, Graphics.TOP | Graphics.LEFT);
					g.drawString(moneyText, moneyX + 1, 3, Graphics.TOP | Graphics.LEFT);
					g.drawString(moneyText, moneyX, 2, Graphics.TOP | Graphics.LEFT);
					g.drawString(moneyText, moneyX, 4, Graphics.TOP | Graphics.LEFT);
					g.setColor(0xFFFFFF);
					g.drawString(moneyText, moneyX, 3, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			case 3: {
				paintCharacter(g, menuIndex);
				break;
			}
			case 4: {
				paintItemShop(g, -1);
				break;
			}
			case 5: {
				paintItemDetail(g, true, selectedItem, Menu.selected);
				break;
			}
			case 6: {
				paintSkills(g);
				break;
			}
			case 7: {
				paintSpellTarget(g);
				break;
			}
			case 8: {
				drawCenteredText(g, questText);
				break;
			}
			case 9: {
				paintItemShop(g, menuIndex);
				break;
			}
			case 10: {
				paintItemDetail(g, false, detailItem, shopMode == 1 ? -1 : 3);
				break;
			}
			case 12: {
				drawCenteredText(g, equipError);
				break;
			}
		}
		// Sub-screen painters leave a translation on g; undoing it puts the soft-key labels at
		// screen coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		if (subState != 0) {
			g.setColor(0x993300);
			g.drawString("确定", 0, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("确定", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("确定", 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("确定", 1, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("取消", screenWidth - 1, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString("取消", screenWidth - 3, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString("取消", screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString("取消", screenWidth - 2, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(0xFFFFCC);
			g.drawString("确定", 1, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("取消", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Gives each character at most one level per call, once its experience reaches
	 * levelExpTable[level + 1], and learns skills by level thresholds. Returns 1 if character 0
	 * levelled, 2 for character 1 and 3 for both; endBattle tests the odd bit and a value of 2 or
	 * more.
	 */
	private byte checkLevelUps() {
		byte result = 0;
		// Character 0 at level 3 with 60 experience reaches levelExpTable[4] = 0x3C = 60, so it
		// becomes level 4 and learns skill 1.
		if (playerStats[0] < 16 && playerStats[30] >= levelExpTable[playerStats[0] + 1]) {
			levelUp((byte) 0);
			result = 1;
			if (playerStats[0] >= 4) {
				learnedSkills[1] = 1;
			}
			if (playerStats[0] >= 11) {
				learnedSkills[2] = 1;
			}
		}
		if (playerStats[10] < 16 && playerStats[31] >= levelExpTable[playerStats[10] + 1]) {
			levelUp((byte) 1);
			result += 2;
			if (playerStats[10] >= 8) {
				learnedSkills[8] = 1;
			}
			if (playerStats[10] >= 15) {
				learnedSkills[9] = 1;
			}
			if (playerStats[10] >= 16) {
				learnedSkills[13] = 1;
			}
		}
		return result;
	}

	/**
	 * Darkens the screen in four 100 ms mask steps, loads the enemy's stats into playerStats 20 to
	 * 29 and opens the battle menu with character 0 to act.
	 */
	private void startBattle(byte enemy, byte frame) {
		maskStep = 1;
		while (maskStep <= 4) {
			waitFrame(100);
			maskStep++;
		}
		maskStep = 0;
		maxPartyIndex = (byte) (partySize - 1);
		enemyId = enemy;
		enemyFrame = frame;
		// Enemy stats come one byte each from two packed words. enemyStatsA gives level, max HP
		// (doubled, so a byte of 100 means 200), max MP and attack. enemyStatsB gives the next four
		// slots. Current HP and MP start full. Only enemy ids 0-15 exist in these tables.
		playerStats[20] = enemyStatsA[enemy] >> 24 & 0xFF;
		playerStats[21] = (enemyStatsA[enemy] >> 16 & 0xFF) << 1;
		playerStats[22] = playerStats[21];
		playerStats[23] = enemyStatsA[enemy] >> 8 & 0xFF;
		playerStats[24] = playerStats[23];
		playerStats[25] = enemyStatsA[enemy] & 0xFF;
		playerStats[26] = enemyStatsB[enemy] >> 24 & 0xFF;
		playerStats[27] = enemyStatsB[enemy] >> 16 & 0xFF;
		playerStats[28] = enemyStatsB[enemy] >> 8 & 0xFF;
		playerStats[29] = enemyStatsB[enemy] & 0xFF;
		cacheIndex = -1;
		screenState = 7;
		battleState = 0;
		battleMenuIndex = 0;
		effectIndex = 0;
		actorIndex = 0;
		targetIndex = 0;
	}

	/**
	 * Draws back to front: backdrop, the enemy behind the characters unless it is acting,
	 * character 1 if present, character 0, then an acting enemy on top and any spell effect. After
	 * that it draws the result panel, the action overlays, or the menu and open list, depending on
	 * battleState.
	 */
	private void paintBattle(Graphics g) {
		int x = 30;
		int y = 30;
		if (battleSlide == 1) {
			x += 48;
			y -= 18;
		}
		int effect = enemyFrame;
		if (battleState < 0) {
			effect += battleEffect[2];
		}
		battleSprite.drawFrame(g, stageArray[currentLevel].battleBackground, 0, 0, Graphics.TOP | Graphics.LEFT, false);
		// The enemy sprite is no longer drawn once its HP reaches 0.
		if (playerStats[22] > 0 && battleEffect[2] == 0) {
			battleSprite.drawFrame(g, effect, x, y);
		}
		if (maxPartyIndex == 1) {
			uiSprite.drawFrame(g, (battleState >= 0 ? 0 : battleEffect[1]) + 12, 135, 65);
		}
		uiSprite.drawFrame(g, (battleState >= 0 ? 0 : battleEffect[0]) + 9, 87, 83);
		if (playerStats[22] > 0 && battleEffect[2] > 0) {
			battleSprite.drawFrame(g, effect, x, y);
		}
		if (effectIndex > 0) {
			// A spell effect is drawn over the characters at a fixed anchor when the enemy casts,
			// and over the enemy otherwise.
			if (battleEffect[2] == 2) {
				uiSprite.drawFrame(g, effectIndex, 111, 74, Graphics.TOP | Graphics.LEFT, false);
			} else {
				uiSprite.drawFrame(g, effectIndex, 30, 30);
			}
		}
		// State 4 shows the result bar and, on a win, a 128-pixel panel of battleLines centred on
		// the screen.
		if (battleState == 4) {
			g.setColor(0xFFFFCC);
			g.fillRect(0, screenHeight - fontHeight - 6, screenWidth, fontHeight + 6);
			g.setColor(0x993300);
			g.drawLine(0, screenHeight - fontHeight - 6, screenWidth - 1, screenHeight - fontHeight - 6);
			g.drawLine(screenWidth - 1, screenHeight - 1, screenWidth - 1, screenHeight - fontHeight - 6);
			g.drawLine(0, screenHeight - fontHeight - 6, 0, 127);
			g.drawLine(0, screenHeight - 1, screenWidth - 1, screenHeight - 1);
			g.setColor(0xCC0000);
			g.drawString(
				battleResult == 0 ? "战斗胜利" : (battleResult == 1 ? "战斗失败" : "脱离战斗"),
				screenWidth >> 1, screenHeight - fontHeight - 3, Graphics.TOP | Graphics.HCENTER
			);
			if (battleResult == 0) {
				int longest = 0;
				for (byte i = 0; i < battleLineCount; i++) {
					if (battleLines[i].length() > longest) {
						longest = battleLines[i].length();
					}
				}
				drawPanel(
					g, (screenWidth - 128) >> 1, (screenHeight >> 1) - ((fontHeight + 2) * battleLineCount) / 2 - 10,
					((screenWidth - 128) >> 1) + 128, (screenHeight >> 1) + ((fontHeight + 2) * battleLineCount) / 2 + 10, true
				);
				g.setColor(0x000000);
				for (byte i = 0; i < battleLineCount; i++) {
					g.drawString(
						battleLines[i], screenWidth >> 1,
						(screenHeight >> 1) - ((fontHeight + 2) * battleLineCount) / 2 - 10 + i * (fontHeight + 2) + 13,
						Graphics.TOP | Graphics.HCENTER
					);
				}
			}
			return;
		}
		// A negative battleState means an action is playing: no menu, the cast skill's name in a
		// box sized by its length, and a damage or gain number.
		if (battleState < 0) {
			paintStatusPanel(g, -1);
			if (castSkill > 0) {
				drawPanel(
					g, (screenWidth >> 1) - 6 - skillNames[castSkill].length() * (font.charWidth('中') >> 1), 4,
					(screenWidth >> 1) + 6 + skillNames[castSkill].length() * (font.charWidth('中') >> 1), 4 + fontHeight + 6, true
				);
				g.setColor(0x000000);
				g.drawString(skillNames[castSkill], screenWidth >> 1, 7, Graphics.TOP | Graphics.HCENTER);
			}
			if (damageSlot >= 0) {
				int px, py;
				// Slots 0 to 2 sit over character 0, 3 to 5 over character 1 and 6 to 8 over the
				// enemy.
				if (damageSlot < 3) {
					px = 101;
					py = 78;
				} else if (damageSlot < 6) {
					px = 149;
					py = 60;
				} else {
					px = 44;
					py = 25;
				}
				g.setColor(0xFF, 0xFF, 0xFF);
				String shown;
				// A damage-kind slot showing 0 is a miss.
				if (lastDamage == 0 && damageSlot % 3 == 0) {
					shown = "失误";
				} else {
					shown = Integer.toString(lastDamage);
				}
				g.drawString(shown, px - 1, py, Graphics.TOP | Graphics.HCENTER);
				g.drawString(shown, px, py - 1, Graphics.TOP | Graphics.HCENTER);
				g.drawString(shown, px + 1, py, Graphics.TOP | Graphics.HCENTER);
				g.drawString(shown, px, py + 1, Graphics.TOP | Graphics.HCENTER);
				g.setColor(damageColors[damageSlot % 3]);
				g.drawString(shown, px, py, Graphics.TOP | Graphics.HCENTER);
				return;
			}
		} else {
			if (targetIndex == 0) {
				uiSprite.drawFrame(g, 26, 94, 75);
			} else if (targetIndex == 1) {
				uiSprite.drawFrame(g, 26, 142, 57);
			} else {
				uiSprite.drawFrame(g, 26, 37, 22);
			}
			paintStatusPanel(g, battleMenuIndex);
			// The skill or item list is rebuilt on every paint, and the highlighted row here sets
			// battleAction, negated for items; handleBattleKey acts on that value, so it relies on
			// this paint having run.
			if (battleState == 1 || battleState == 2) {
				byte count = 0;
				byte[] ids;
				byte total;
				String[] names;
				byte[] values;
				if (battleState == 1) {
					if (actorIndex == 0) {
						for (byte i = 1; i <= 6; i++) {
							if (learnedSkills[i] == 1) {
								count++;
							}
						}
						ids = new byte[count];
						total = 0;
						for (byte i = 1; i <= 6; i++) {
							if (learnedSkills[i] == 1) {
								ids[total] = i;
								total++;
							}
						}
					} else {
						for (byte i = 7; i <= 13; i++) {
							if (learnedSkills[i] == 1) {
								count++;
							}
						}
						ids = new byte[count];
						total = 0;
						for (byte i = 7; i <= 13; i++) {
							if (learnedSkills[i] == 1) {
								ids[total] = i;
								total++;
							}
						}
					}
					names = new String[total];
					values = new byte[total];
					for (byte i = 0; i < total; i++) {
						names[i] = skillNames[ids[i]];
						values[i] = skillCosts[ids[i]];
					}
				} else {
					ids = buildIndexArray(20, 29, false);
					total = (byte) ids.length;
					names = new String[total];
					values = new byte[total];
					for (byte i = 0; i < total; i++) {
						names[i] = itemNames[ids[i]];
						values[i] = itemCounts[ids[i]];
					}
				}
				drawPanel(
					g, screenWidth - panelWidth >> 1, screenHeight - panelHeight >> 1,
					(screenWidth - panelWidth >> 1) + panelWidth, (screenHeight - panelHeight >> 1) + panelHeight, true
				);
				if (total == 0) {
					g.setColor(0x000000);
					g.drawString(
						"无", (screenWidth - panelWidth >> 1) + (panelWidth >> 1),
						(screenHeight - panelHeight >> 1) + (panelHeight >> 1), Graphics.TOP | Graphics.HCENTER
					);
					return;
				}
				if (selectedSkill < 0) {
					selectedSkill = 0;
				}
				if (selectedSkill >= total) {
					selectedSkill = (byte) (total - 1);
				}
				battleAction = ids[selectedSkill];
				if (battleState == 2) {
					battleAction = (byte) -battleAction;
				}
				// With panelHeight 150 and fontHeight 14 this gives 142 / 16 = 8 rows; top keeps
				// one row above the selection where the list allows.
				int rows = (panelHeight - 8) / (fontHeight + 2);
				byte top = (byte) (selectedSkill - 1);
				if (top > total - rows) {
					top = (byte) (total - rows);
				}
				if (top < 0) {
					top = 0;
				}
				fillHighlight(
					g, (screenWidth - panelWidth >> 1) + 5,
					(selectedSkill - top) * (fontHeight + 2) + (screenHeight - panelHeight >> 1) + 6,
					(screenWidth - panelWidth >> 1) + panelWidth - 5,
					(selectedSkill - top) * (fontHeight + 2) + (screenHeight - panelHeight >> 1) + 4 + fontHeight
				);
				for (byte row = 0; row < rows && top + row < total; row++) {
					g.setColor(
						top + row == selectedSkill ? 0xCC0000 : 0x000000
					);
					// Skills the actor cannot pay for are drawn grey, and handleBattleKey refuses
					// them.
					if (battleState == 1 && skillCosts[ids[top + row]] > playerStats[4 + actorIndex * 10]) {
						g.setColor(0x999999);
					}
					g.drawString(
						names[top + row],
						(screenWidth - panelWidth >> 1) + 9, row * (fontHeight + 2) + (screenHeight - panelHeight >> 1) + 7,
						Graphics.TOP | Graphics.LEFT
					);
					g.drawString(
						Integer.toString(values[top + row]),
						(screenWidth - panelWidth >> 1) + panelWidth - 22,
						row * (fontHeight + 2) + (screenHeight - panelHeight >> 1) + 7, Graphics.TOP | Graphics.RIGHT
					);
					if (battleState == 2 && top + row == selectedSkill) {
						int ax = (screenWidth - panelWidth >> 1) + panelWidth - 18;
						int ay = row * (fontHeight + 2) + (screenHeight - panelHeight >> 1) + (fontHeight >> 1);
						g.drawLine(ax, ay + 2, ax, ay + 8);
						g.drawLine(ax + 1, ay + 3, ax + 1, ay + 7);
						g.drawLine(ax + 2, ay + 4, ax + 2, ay + 6);
						g.drawLine(ax + 3, ay + 5, ax + 3, ay + 5);
					}
				}
				if (total > rows) {
					drawScrollBar(
						g, (screenWidth - panelWidth >> 1) + panelWidth - 10, 34, 3,
						(fontHeight + 2) * rows, top, total - top - rows, rows
					);
				}
			}
		}
	}

	/**
	 * State 0 is the action menu, where UP, DOWN, LEFT and RIGHT pick attack, magic, item and
	 * flee; 1 is the skill list, 2 the item list, 3 target choice for heals and items, and 4 the
	 * result screen.
	 */
	private void handleBattleKey(int key) {
		switch (battleState) {
			case 0:
				switch (key) {
					case FIRE:
					case -6:
						switch (battleMenuIndex) {
							case 0:
								// Plain attack, action 0, on the enemy at index 2.
								performAction(actorIndex, (byte) 2, (byte) 0);
								break;
							case 1:
								battleState = 1;
								selectedSkill = 0;
								break;
							case 2:
								battleState = 2;
								selectedSkill = 0;
								break;
							case 3:
								endBattle(2);
								break;
						}
						break;
					case UP:
						battleMenuIndex = 0;
						break;
					case LEFT:
						battleMenuIndex = 2;
						break;
					case RIGHT:
						battleMenuIndex = 3;
						break;
					case DOWN:
						battleMenuIndex = 1;
						break;
				}
				break;
			case 1:
				switch (key) {
					case -7:
						battleState = 0;
						break;
					case FIRE:
					case -6:
						// battleAction is whatever paintBattle last highlighted.
						if (skillCosts[battleAction] > playerStats[4 + actorIndex * 10]) {
							break;
						} else if (battleAction >= 10 && battleAction <= 13) {
							battleState = 3;
							targetIndex = 0;
							break;
						} else {
							performAction(actorIndex, (byte) 2, battleAction);
						}
						break;
					case UP:
						selectedSkill--;
						break;
					case DOWN:
						selectedSkill++;
						break;
				}
				break;
			case 2:
				switch (key) {
					case -7:
						battleState = 0;
						break;
					case FIRE:
					case -6:
						// With one character an item is used on them at once; with two, a target
						// is picked first. An empty list has no battleAction to use.
						if (buildIndexArray(20, 29, false).length == 0) {
							break;
						} else if (maxPartyIndex == 1) {
							battleState = 3;
							targetIndex = 0;
						} else {
							performAction(actorIndex, (byte) 0, battleAction);
						}
						break;
					case UP:
						selectedSkill--;
						break;
					// Shows the highlighted item's information in map mode with shopMode 0, which
					// returns here when closed.
					case RIGHT:
						if (buildIndexArray(20, 29, false).length > 0) {
							screenState = 6;
							subState = 10;
							shopMode = 0;
							detailItem = (byte) -battleAction;
						}
						break;
					case DOWN:
						selectedSkill++;
						break;
				}
				break;
			case 3:
				switch (key) {
					case -7:
						// Back goes to the list the action came from: positive ids are skills,
						// negative ones items.
						if (battleAction > 0) {
							battleState = 1;
						} else {
							battleState = 2;
						}
						break;
					case FIRE:
					case -6:
						performAction(actorIndex, targetIndex, battleAction);
						break;
					case UP:
					case RIGHT:
						// Target 1 can be chosen only with two characters.
						if (maxPartyIndex == 1) {
							targetIndex = 1;
						}
						break;
					case LEFT:
					case DOWN:
						targetIndex = 0;
						break;
				}
				break;
			case 4:
				// Back to the map; lastEnemyId lets kind 5 triggers react to this enemy, then
				// checkTriggers runs once.
				if (key == FIRE || key == -6) {
					screenState = 6;
					lastEnemyId = enemyId;
					checkTriggers();
					waitFrame(200);
				}
				break;
		}
	}

	// 执行一名角色的行动，所有角色行动后轮到敌人
	private void performAction(byte attacker, byte target, byte action) {
		// Plays one character's action and ends the battle on the enemy's death; otherwise the
		// turn passes on. After the last character the enemy acts straight away, HP of 0 or below
		// at playerStats 2 or 12 ends the battle as a loss, and the menu then returns for
		// character 0.
		battleState = -1;
		resolveAction(attacker, target, action);
		battleMenuIndex = 0;
		if (playerStats[22] <= 0) {
			endBattle(0);
			return;
		}
		actorIndex++;
		if (actorIndex > maxPartyIndex) {
			// 2 marks the enemy's turn.
			actorIndex = 2;
		} else {
			targetIndex = actorIndex;
		}
		if (actorIndex == 2) {
			// The enemy hits a random party member. Half its turns use enemySpells[enemyId] as the
			// action, and an entry of 0 is a plain attack.
			resolveAction(2, randomInt(maxPartyIndex + 1), randomInt(2) == 0 ? enemySpells[enemyId] : 0);
			if (playerStats[12] <= 0 || playerStats[2] <= 0) {
				endBattle(1);
				return;
			}
			actorIndex = 0;
			targetIndex = 0;
		}
		battleState = 0;
	}

	// action为负数时使用物品，0-3为普通攻击，10-13为治疗法术，其余为攻击法术
	private void resolveAction(int actor, int target, int action) {
		// Plays and applies one action by actor on target: negative values use item -action, 0 to
		// 3 are physical attacks, 10 to 13 heals and the rest damaging spells. Each branch sets
		// the animation fields and waits 500 ms per stage so paint shows them, and the fields are
		// reset at the end.
		castSkill = (byte) action;
		battleSlide = 0;
		damageSlot = -1;
		if (action >= 0) {
			// Item uses skip the cost, and a plain attack costs 0.
			playerStats[4 + actor * 10] -= skillCosts[action];
		}
		if (action < 0) {
			battleEffect[actor] = 0;
			itemCounts[-action]--;
			int oldHp = playerStats[2 + target * 10];
			int oldMp = playerStats[4 + target * 10];
			playerStats[2 + 10 * target] += getItemBonus((byte) -action, 1);
			playerStats[4 + 10 * target] += getItemBonus((byte) -action, 3);
			if (playerStats[2 + 10 * target] > playerStats[1 + 10 * target]) {
				playerStats[2 + 10 * target] = playerStats[1 + 10 * target];
			}
			if (playerStats[4 + 10 * target] > playerStats[3 + 10 * target]) {
				playerStats[4 + 10 * target] = playerStats[3 + 10 * target];
			}
			// Gains are measured after capping, so an item used on a character at full HP and MP
			// shows no number.
			short hpGain = (short) (playerStats[2 + 10 * target] - oldHp);
			short mpGain = (short) (playerStats[4 + 10 * target] - oldMp);
			if (hpGain > 0) {
				lastDamage = hpGain;
				damageSlot = (byte) (1 + target * 3);
				waitFrame(500);
			}
			if (mpGain > 0) {
				lastDamage = mpGain;
				damageSlot = (byte) (2 + target * 3);
				waitFrame(500);
			}
		} else if (action <= 3) {
			if (target == 0) {
				battleSlide = -1;
			}
			if (target == 1) {
				battleSlide = 1;
			}
			battleEffect[actor] = 1;
			waitFrame(500);
			damageSlot = (byte) (target * 3);
			int damage;
			// Hit roll: the attack misses when randomInt(attacker agility × (attacker level + 1) /
			// target level) is below target agility / (attacker level + 1). With agility 25 at
			// level 3 against level 2 and agility 20, randomInt(50) < 5 misses 10% of the time.
			if (randomInt(getStatTotal(9 + actor * 10) * (playerStats[actor * 10] + 1) / playerStats[target * 10])
					< getStatTotal(9 + target * 10) / (playerStats[actor * 10] + 1)) {
				damage = 0;
			} else {
				// Small margins use attack² / (3 × defence): attack 25 against defence 20 gives
				// 625 / 60 = 10, plus randomInt(2 × level). Larger margins scale the difference by
				// (attacker level + 2) / (target level + 2).
				if (getStatTotal(5 + actor * 10) - getStatTotal(6 + target * 10) < 10) {
					damage = getStatTotal(5 + actor * 10) * getStatTotal(5 + actor * 10) / (getStatTotal(6 + target * 10) * 3)
							+ randomInt(playerStats[actor * 10] * 2);
				} else {
					damage = (playerStats[actor * 10] + 2) * (getStatTotal(5 + actor * 10) - getStatTotal(6 + target * 10))
							/ (playerStats[target * 10] + 2) + randomInt(playerStats[actor * 10] * 2);
				}
				// Skills 1 to 3 multiply by 4/3, 8/5 and 23/10; only the plain attack can double,
				// with a chance of agility in 999.
				if (action == 1) {
					damage = damage * 4 / 3;
				}
				if (action == 2) {
					damage = damage * 8 / 5;
				}
				if (action == 3) {
					damage = damage * 23 / 10;
				}
				if (action == 0 && randomInt(999) < getStatTotal(9 + actor * 10)) {
					damage *= 2;
				}
				// A hit does at least 1, and exactly 1 against a total defence above 250.
				if (damage < 1) {
					damage = 1;
				}
				if (getStatTotal(6 + target * 10) > 250) {
					damage = 1;
				}
			}
			lastDamage = (short) damage;
			waitFrame(500);
			playerStats[2 + 10 * target] -= lastDamage;
			if (playerStats[2 + 10 * target] < 0) {
				playerStats[2 + 10 * target] = 0;
			}
		} else if (action > 9 && action <= 13) {
			battleEffect[actor] = 2;
			waitFrame(500);
			int oldA = playerStats[2];
			int oldB = playerStats[12];
			// Skills 10 and 11 heal the target by 1/5 and 5/5 of max HP; 12 and 13 heal both
			// characters by 7/20 and 12/20. Gains are measured on both characters and shown in
			// slots 1 and 4.
			if (action <= 11) {
				playerStats[2 + 10 * target] += playerStats[1 + 10 * target] * (1 + (action - 10) * 4) / 5;
			} else {
				playerStats[2] += playerStats[1] * (7 + (action - 12) * 5) / 20;
				playerStats[12] += playerStats[11] * (7 + (action - 12) * 5) / 20;
			}
			if (playerStats[2] > playerStats[1]) {
				playerStats[2] = playerStats[1];
			}
			if (playerStats[12] > playerStats[11]) {
				playerStats[12] = playerStats[11];
			}
			short gainA = (short) (playerStats[2] - oldA);
			short gainB = (short) (playerStats[12] - oldB);
			if (gainA > 0) {
				lastDamage = gainA;
				damageSlot = 1;
				waitFrame(500);
			}
			if (gainB > 0) {
				lastDamage = gainB;
				damageSlot = 4;
				waitFrame(500);
			}
		} else {
			// Spells are mapped to effect frames 15 to 19 by id.
			if (action > 13) {
				battleSlide = 0;
				if (action == 14 || action == 15 || action == 18 || action == 27) {
					effectIndex = 17;
				} else if (action == 19 || action == 20 || action == 25) {
					effectIndex = 15;
				} else if (action == 16 || action == 23 || action == 28) {
					effectIndex = 16;
				} else if (action == 17 || action == 21 || action == 26) {
					effectIndex = 18;
				} else {
					effectIndex = 19;
				}
			}
			if (action <= 13) {
				switch (action) {
					case 4:
						effectIndex = 15;
						break;
					case 5:
						effectIndex = 16;
						break;
					case 6:
					case 7:
						effectIndex = 17;
						break;
					case 8:
						effectIndex = 18;
						break;
					case 9:
						effectIndex = 19;
						break;
				}
			}
			battleEffect[actor] = 2;
			waitFrame(500);
			effectIndex = 0;
			int damage;
			// Same shape as the physical formula, with magic attack × multiplier against magic
			// defence; magic attack 30, multiplier 1 and magic defence 10 give 30 × 20 × 2 / 50 =
			// 24, plus randomInt(2 × level).
			if (getStatTotal(7 + actor * 10) * damageMultipliers[action] - getStatTotal(8 + target * 10) < 10) {
				damage = getStatTotal(7 + actor * 10) * damageMultipliers[action] * getStatTotal(7 + actor * 10)
						/ (getStatTotal(8 + target * 10) * 3) + randomInt(playerStats[actor * 10] * 2);
			} else {
				damage = getStatTotal(7 + actor * 10) * (getStatTotal(7 + actor * 10) * damageMultipliers[action] - getStatTotal(8 + target * 10)) * 2
						/ (getStatTotal(8 + target * 10) * 5) + randomInt(playerStats[actor * 10] * 2);
			}
			lastDamage = (short) damage;
			damageSlot = (byte) (target * 3);
			waitFrame(500);
			playerStats[2 + 10 * target] -= lastDamage;
			if (playerStats[2 + 10 * target] < 0) {
				playerStats[2 + 10 * target] = 0;
			}
			// 高阶法术同时波及另一名角色
			if (action > 22 && maxPartyIndex == 1) {
				// Player skill lists stop at 13, so only enemy spells exceed 22. The enemy always
				// targets 0 or 1, so 1 - target is the other character, when there are two.
				damageSlot = (byte) ((1 - target) * 3);
				// The splash repeats the spell formula against the other character's magic
				// defence.
				int splash;
				if (getStatTotal(7 + actor * 10) * damageMultipliers[action] - getStatTotal(8 + (1 - target) * 10) < 10) {
					splash = getStatTotal(7 + actor * 10) * damageMultipliers[action] * getStatTotal(7 + actor * 10)
							/ (getStatTotal(8 + (1 - target) * 10) * 3) + randomInt(playerStats[actor * 10] * 2);
				} else {
					splash = getStatTotal(7 + actor * 10) * (getStatTotal(7 + actor * 10) * damageMultipliers[action] - getStatTotal(8 + (1 - target) * 10)) * 2
							/ (getStatTotal(8 + (1 - target) * 10) * 5) + randomInt(playerStats[actor * 10] * 2);
				}
				lastDamage = (short) splash;
				waitFrame(500);
				playerStats[2 + 10 * (1 - target)] -= lastDamage;
				if (playerStats[2 + 10 * (1 - target)] < 0) {
					playerStats[2 + 10 * (1 - target)] = 0;
				}
			}
		}
		// Clears the animation state and waits once more so the last number disappears before the
		// menu returns.
		battleEffect[actor] = 0;
		battleSlide = 0;
		damageSlot = -1;
		castSkill = 0;
		waitFrame(500);
	}

	/**
	 * Shows the result. A loss or escape returns to the map after 500 ms and raises a character at
	 * 0 HP to 1; a win adds experience, levels and loot, fills battleLines for the result panel
	 * and waits for the player to confirm.
	 */
	private void endBattle(int result) {
		battleResult = (byte) result;
		battleState = 4;
		if (result > 0) {
			waitFrame(500);
			screenState = 6;
			if (playerStats[2] == 0) {
				playerStats[2] = 1;
			}
			if (playerStats[12] == 0) {
				playerStats[12] = 1;
			}
			waitFrame(200);
		} else {
			actorIndex = 0;
			targetIndex = 0;
			battleLines = new String[10];
			battleLineCount = 0;
			battleLines[0] = new StringBuffer().append("获得").append(
				expGain[enemyId]
				)
				.append("点经验值").toString();
			// Experience is capped at 10482 for each character.
			playerStats[30] += expGain[enemyId];
			if (playerStats[30] > 10482) {
				playerStats[30] = 10482;
			}
			if (maxPartyIndex == 1) {
				playerStats[31] += expGain[enemyId];
				if (playerStats[31] > 10482) {
					playerStats[31] = 10482;
				}
			}
			byte levelUps = checkLevelUps();
			if (levelUps % 2 == 1) {
				battleLineCount++;
				battleLines[battleLineCount] = "胡天行升级";
			}
			if (levelUps >= 2) {
				battleLineCount++;
				battleLines[battleLineCount] = "杨凤儿升级";
			}
			// Coins are enemyLoot / 320 and the dropped item id is enemyLoot % 32, so 1000 gives 3
			// coins and item 8. A remainder of 0 means no drop. Otherwise the item drops for enemy
			// ids above 18, or with a 40% chance.
			money += enemyLoot[enemyId] / 320;
			if (money > 9999) {
				money = 9999;
			}
			battleLineCount++;
			battleLines[battleLineCount] = new StringBuffer().append("获得").append(
				enemyLoot[enemyId] / 320
				)
				.append("文钱").toString();
			// The remainder is taken by 32, the length of itemCounts, and the count is capped at
			// 99.
			int itemId = enemyLoot[enemyId] % itemCounts.length;
			if (itemId > 0 && (enemyId > 18 || randomInt(10) < 4)) {
				itemCounts[itemId]++;
				if (itemCounts[itemId] > 99) {
					itemCounts[itemId] = 99;
				}
				battleLineCount++;
				battleLines[battleLineCount] = new StringBuffer().append("获得").append(
					itemNames[itemId]
					)
					.toString();
			}
			battleLineCount++;
		}
	}

	/**
	 * above is the number of rows above the view and below the number below. The thumb is h ×
	 * visible / all rows tall, at offset (h - thumb) × above / (above + below). With h 100, 10
	 * rows, 4 shown and 3 above, that is a 40-pixel thumb at 30. above + below must be positive.
	 */
	private static void drawScrollBar(Graphics g, int x, int y, int w, int h, int above, int below, int visible) {
		int thumbH = (h * visible) / (above + below + visible);
		g.setColor(0xFF9933);
		// The track is a one-pixel line down the middle of the w-pixel width, and the thumb is
		// filled over it.
		g.drawLine(x + (w >> 1), y, x + (w >> 1), y + h);
		int thumbY = ((h - thumbH) * above) / (above + below);
		g.setColor(0x993300);
		g.fillRect(x, y + thumbY, w, thumbH);
	}

	/**
	 * Fills the box from (x1, y1) to (x2, y2) and outlines it, with an optional shadow outline
	 * offset one pixel down and right; drawRect's width of x2 - x1 makes the border include x2.
	 */
	public static void drawPanel(Graphics g, int x1, int y1, int x2, int y2, boolean shadow) {
		g.setColor(0xFFFFCC);
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
		if (shadow) {
			g.setColor(0x663300);
			g.drawRect(x1 + 1, y1 + 1, x2 - x1, y2 - y1);
		}
		g.setColor(0x993300);
		g.drawRect(x1, y1, x2 - x1, y2 - y1);
	}

	// 高亮条渲染
	private static void fillHighlight(Graphics g, int x1, int y1, int x2, int y2) {
		g.setColor(0xFFCC66);
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
	}

	// 通用菜单面板渲染
	private static void drawMenu(Graphics g, String[] items, int selected, int cx, int cy, boolean frame) {
		// Centres a list at (cx, cy), sized by the longest label times the width of one CJK
		// character, with the selected row highlighted and drawn one pixel up and left in red.
		int lineH = fontHeight + 4;
		int maxLen = 0;
		for (byte i = 0; i < items.length; i++) {
			if (items[i].length() > maxLen) {
				maxLen = items[i].length();
			}
		}
		int boxW = maxLen * font.charWidth('勇');
		if (frame) { // 外框+投影
			drawPanel(
				g, (cx - (boxW >> 1)) - 11, (cy - ((lineH * items.length) >> 1)) - 10,
				(cx + (boxW >> 1)) + 10, (cy + ((lineH * items.length) >> 1)) + 10, true
			);
		}
		// The -10 and +10 cancel, so the highlight starts at the box's inner top plus selected ×
		// lineH.
		int curY = ((cy - ((lineH * items.length) >> 1)) - 10) + selected * lineH + 10;
		fillHighlight(g, cx - (boxW >> 1) - 6, curY, cx + (boxW >> 1) + 5, curY + lineH + 1);
		for (byte i = 0; i < items.length; i++) {
			int ty = ((cy - ((lineH * items.length) >> 1)) - 10) + i * lineH + 13;
			if (i == selected) {
				g.setColor(0xCC0000);
				g.drawString(items[i], cx - 1, ty - 1, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.setColor(0x000000);
				g.drawString(items[i], cx, ty, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Draws the skills screen in panel coordinates: portraits, the shown character's MP and name,
	 * and a scrolling list in which skills costing more than the current MP are grey.
	 */
	private void paintSkills(Graphics g) {
		g.translate(screenWidth - panelWidth >> 1, screenHeight - panelHeight >> 1);
		drawPanel(g, 0, 0, panelWidth - 1, panelHeight - 1, true);
		uiSprite.drawFrame(g, 20, 5, 7);
		if (partySize == 2) {
			uiSprite.drawFrame(g, 8, 37, 7);
		}
		g.setColor(0x000000);
		g.drawString(
			new StringBuffer().append("灵:").append(playerStats[menuIndex * 10 + 4]).append(
				'/'
				).append(
				playerStats[menuIndex * 10 + 3]
				).toString(),
			70, 26, Graphics.TOP | Graphics.LEFT
		);
		g.setColor(0xCC0000);
		g.drawRect(5 + menuIndex * 32, 7, 30, 30);
		g.drawString(
			menuIndex == 0 ? "胡天行" : "杨凤儿", 70, 6,
			Graphics.TOP | Graphics.LEFT
		);
		int length = skillList.length;
		int top = listIndex - 1;
		int listH = panelHeight - 60;
		// listH is 90 pixels; with fontHeight 15 it divides exactly, so rows drops from 6 to 5 and
		// each row is 18 pixels.
		int rows = listH / fontHeight;
		if (listH % fontHeight == 0) {
			rows--;
		}
		int rowH = listH / rows;
		if (top > length - rows) {
			top = length - rows;
		}
		if (top < 0) {
			top = 0;
		}
		int cursorY = (listIndex - top) * rowH + 53;
		fillHighlight(g, 10, cursorY, panelWidth - 14, cursorY + rowH + 1);
		for (byte row = 0; row < rows && top + row < length; row++) {
			if (skillCosts[skillList[top + row]] > playerStats[4 + menuIndex * 10]) {
				g.setColor(0x999999);
			} else if (top + row == listIndex) {
				g.setColor(0xCC0000);
			} else {
				g.setColor(0x000000);
			}
			g.drawString(
				skillNames[skillList[top + row]], 14, row * rowH + 56,
				Graphics.TOP | Graphics.LEFT
			);
			g.drawString(
				Integer.toString(skillCosts[skillList[top + row]]), panelWidth - 20,
				row * rowH + 56, Graphics.TOP | Graphics.RIGHT
			);
		}
		if (length > rows) {
			drawScrollBar(g, panelWidth - 10, 54, 3, listH, listIndex, length - top - rows, rows);
		}
	}

	/**
	 * Shows each fighter's HP and MP in a bottom panel, one column per character at half the
	 * screen width. When who is 0 or more it also draws the four directional menu cursors and the
	 * label of action who.
	 */
	private void paintStatusPanel(Graphics g, int who) {
		int y = screenHeight - fontHeight * 3 - 10;
		drawPanel(g, 0, y, screenWidth - 2, screenHeight - 2, true);
		for (int i = maxPartyIndex; i >= 0; i--) {
			int x = (screenWidth >> 1) * i + 3;
			g.setColor(0xFF9933);
			g.drawString(
				i == 0 ? "胡天行" : "杨凤儿", x, y + 3, Graphics.TOP | Graphics.LEFT
			);
			int y2 = y + 3 + fontHeight + 1;
			int y3 = y2 + (fontHeight + 1);
			g.setColor(0xCC0000);
			g.drawString("命:", x, y2, Graphics.TOP | Graphics.LEFT);
			g.drawString("气:", x, y3, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x663300);
			int valueX = x + font.stringWidth("命:");
			g.drawString(
				new StringBuffer().append(playerStats[i * 10 + 2]).append("/")
					.append(playerStats[i * 10 + 1]).toString(),
				valueX, y2, Graphics.TOP | Graphics.LEFT
			);
			g.drawString(
				new StringBuffer().append(playerStats[i * 10 + 4]).append("/")
					.append(playerStats[i * 10 + 3]).toString(),
				valueX, y3, Graphics.TOP | Graphics.LEFT
			);
		}
		if (who >= 0) {
			for (int i = 3; i >= 0; i--) {
				drawCursor(g, i, false);
			}
			String[] actions = {"攻击", "魔法", "物品", "逃跑"};
			drawPanel(g, 46, 112, 88, 134, true);
			g.setColor(0x000000);
			g.drawString(
				actions[who], 67, 124 - (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER
			);
		}
	}

	/**
	 * Draws battle cursor index at its packed position; a blinking draw alternates between frame
	 * 27 + index and 31 + index.
	 */
	private void drawCursor(Graphics g, int index, boolean blink) {
		int frame = 27 + index;
		if (blink) {
			if (blinkToggle) {
				frame += 4;
			}
			blinkToggle = !blinkToggle;
		}
		uiSprite.drawFrame(
			g, frame, cursorPositions[index] >> 16, cursorPositions[index] & 0xFFFF, Graphics.HCENTER | Graphics.VCENTER, false
		);
	}

	// 治疗法术的目标选择与效果预览
	private static void paintSpellTarget(Graphics g) {
		// Previews an outside-battle heal with the same healPct table and cap as handleGameKey's
		// subState 7, so the two must stay in step. Skills up to 11 show one selectable row per
		// character; 12 and 13 highlight both rows.
		g.translate(screenWidth - panelWidth >> 1, screenHeight - panelHeight >> 1);
		drawPanel(g, -7, 30, panelWidth + 7, panelHeight - 30, true);
		g.setColor(0x000000);
		g.drawString("法术", 15, 40, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xCC0000);
		g.drawString(skillNames[selectedItem], 60, 40, Graphics.TOP | Graphics.LEFT);
		int healPct = 0;
		if (selectedItem == 10) {
			healPct = 4;
		}
		if (selectedItem == 11) {
			healPct = 16;
		}
		if (selectedItem == 12) {
			healPct = 7;
		}
		if (selectedItem == 13) {
			healPct = 12;
		}
		int healA = (short) (playerStats[2] + playerStats[1] * healPct / 20);
		int healB = (short) (playerStats[12] + playerStats[11] * healPct / 20);
		if (healA > playerStats[1]) {
			healA = playerStats[1];
		}
		if (healB > playerStats[11]) {
			healB = playerStats[11];
		}
		int lineH = fontHeight + 4;
		if (selectedItem <= 11) {
			int cursorY = 57 + subChoice * lineH;
			fillHighlight(g, -2, cursorY, panelWidth + 2, cursorY + fontHeight + 5);
			g.setColor(subChoice == 0 ? 0xCC0000 : 0x000000);
			g.drawString(
				new StringBuffer().append("胡天行 命: ").append(playerStats[2]).append("->")
					.append(healA).toString(),
				2, 60, Graphics.TOP | Graphics.LEFT
			);
			g.setColor(subChoice == 1 ? 0xCC0000 : 0x000000);
			g.drawString(
				new StringBuffer().append("杨凤儿 命: ").append(playerStats[12]).append("->")
					.append(healB).toString(),
				2, 60 + lineH, Graphics.TOP | Graphics.LEFT
			);
			return;
		}
		fillHighlight(g, -2, 57, panelWidth + 2, 72 + lineH);
		g.setColor(0xCC0000);
		g.drawString(
			new StringBuffer().append("胡天行 命:").append(playerStats[2]).append("->")
				.append(healA).toString(),
			2, 60, Graphics.TOP | Graphics.LEFT
		);
		g.drawString(
			new StringBuffer().append("杨凤儿 命:").append(playerStats[12]).append("->")
				.append(healB).toString(),
			2, 60 + lineH, Graphics.TOP | Graphics.LEFT
		);
	}

	/**
	 * Full-screen error panel with the wrapped network message and a back label for the right soft
	 * key.
	 */
	private void paintError(Graphics g) {
		drawPanel(g, 0, 0, screenWidth - 2, screenHeight - 2, true);
		g.setColor(0x000000);
		g.drawString("出错了", screenWidth >> 1, 9, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < errorLines.length; i++) {
			g.drawString(errorLines[i], 9, 26 + i * fontHeight, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0xCC0000);
		g.drawString("返回", screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Transition mask: each 8-pixel band gets 2 × maskStep black lines. Values 1 to 4 cover 2,
	 * 4, 6 and 8 rows, so 4 blacks out the screen.
	 */
	private static void paintScanlines(Graphics g) {
		g.setColor(0x000000);
		// Bands cover screenHeight / 8 + 1 rows of 8 pixels, so the partial band at the bottom is
		// masked too.
		for (byte row = 0; row < (screenHeight >> 3) + 1; row++) {
			for (byte k = 0; k <= (maskStep << 1) - 1; k++) {
				int y = (row << 3) + k;
				g.drawLine(0, y, screenWidth, y);
			}
		}
	}

	/**
	 * Loading screen with the level number and a bar inside a 94-pixel frame; loadProgress 360
	 * fills 90 pixels.
	 */
	private void paintLoading(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.drawString(
			new StringBuffer().append("正在读取第").append(chapter + 1).append("关")
				.toString(),
			screenWidth >> 1, screenHeight - 30, Graphics.BOTTOM | Graphics.HCENTER
		);
		g.drawRect((screenWidth >> 1) - 47, screenHeight - 22, 94, 12);
		g.fillRect((screenWidth >> 1) - 45, screenHeight - 20, loadProgress >> 2, 8);
	}

	/**
	 * Draws text in a panel centred on the screen. The shift binds looser than the subtraction, so
	 * the left edge is (screenWidth - textWidth - 12) / 2.
	 */
	public static void drawCenteredText(Graphics g, String text) {
		drawPanel(
			g, screenWidth - font.stringWidth(text) - 12 >> 1,
			screenHeight - fontHeight - 10 >> 1, screenWidth + font.stringWidth(
				text
				) + 12 >> 1,
			screenHeight + fontHeight + 10 >> 1, true
		);
		g.setColor(0x000000);
		g.drawString(text, screenWidth >> 1, screenHeight - fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Translates to the panel, draws it with the chosen character's portrait, and lists the
	 * characters' names and levels with the chosen one in red.
	 */
	private static void paintCharacterHeader(Graphics g, int who) {
		g.translate(screenWidth - panelWidth >> 1, screenHeight - panelHeight >> 1);
		drawPanel(g, 0, 0, panelWidth, panelHeight, true);
		uiSprite.drawFrame(g, who == 0 ? 20 : 8, 5, 8, Graphics.TOP | Graphics.LEFT, false);
		g.setColor(who == 0 ? 0xCC0000 : 0x000000);
		g.drawString("胡天行", 50, 5, Graphics.TOP | Graphics.LEFT);
		g.drawString(
			new StringBuffer().append(playerStats[0]).append("级").toString(),
			panelWidth - 12, 5, Graphics.TOP | Graphics.RIGHT
		);
		if (partySize == 2) {
			g.setColor(who == 1 ? 0xCC0000 : 0x000000);
			g.drawString("杨凤儿", 50, 5 + fontHeight + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(
				new StringBuffer().append(playerStats[10]).append("级").toString(),
				panelWidth - 12, 5 + fontHeight + 1, Graphics.TOP | Graphics.RIGHT
			);
		}
		// translate is relative, so this call leaves the panel offset in place, which
		// paintCharacter's coordinates rely on.
		g.translate(0, 0);
	}

	/**
	 * Stats screen for one character: experience against the next threshold (index capped at 16),
	 * HP, MP, equipment-inclusive attack, defence and agility, and the three equipped items.
	 */
	private void paintCharacter(Graphics g, int who) {
		paintCharacterHeader(g, who);
		g.setColor(0x000000);
		StringBuffer buffer = new StringBuffer();
		g.drawString(
			buffer.append("经验: ").append(playerStats[30 + who]).append('/')
				.append(levelExpTable[Math.min(playerStats[10 * who] + 1, 16)]).toString(),
			7, 44, Graphics.TOP | Graphics.LEFT
		);
		buffer.setLength(0);
		g.drawString(
			buffer.append("命: ").append(playerStats[who * 10 + 2]).append('/').append(playerStats[who * 10 + 1])
				.toString(),
			7, 63, Graphics.TOP | Graphics.LEFT
		);
		buffer.setLength(0);
		g.drawString(
			buffer.append("灵: ").append(playerStats[who * 10 + 4]).append('/').append(playerStats[who * 10 + 3])
				.toString(),
			82, 63, Graphics.TOP | Graphics.LEFT
		);
		buffer.setLength(0);
		g.drawString(buffer.append("攻击: ").append(getStatTotal(who * 10 + 5)).toString(), 7, 82, Graphics.TOP | Graphics.LEFT);
		buffer.setLength(0);
		g.drawString(buffer.append("防御: ").append(getStatTotal(who * 10 + 6)).toString(), 7, 101, Graphics.TOP | Graphics.LEFT);
		buffer.setLength(0);
		g.drawString(buffer.append("敏捷: ").append(getStatTotal(who * 10 + 9)).toString(), 7, 120, Graphics.TOP | Graphics.LEFT);
		uiSprite.drawFrame(g, 22, 82, 82);
		uiSprite.drawFrame(g, 23, 82, 101);
		uiSprite.drawFrame(g, 24, 82, 120);
		g.setColor(0xCC0000);
		g.drawString(itemNames[equipSlots[who * 3]], 98, 82, Graphics.TOP | Graphics.LEFT);
		g.drawString(itemNames[equipSlots[1 + who * 3]], 98, 101, Graphics.TOP | Graphics.LEFT);
		g.drawString(itemNames[equipSlots[2 + who * 3]], 98, 120, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Detail panel for one item. A category of -1 is derived from the id ranges, and menu true
	 * adds the use or equip box with the character choice. The category icon is drawn only when a
	 * CJK character is narrower than 14 pixels, with the name then moved right.
	 */
	private static void paintItemDetail(Graphics g, boolean menu, byte item, int category) {
		g.translate(screenWidth - panelWidth >> 1, screenHeight - panelHeight >> 1);
		if (category == -1) {
			if (item < 9) {
				category = 0;
			} else if (item < 15) {
				category = 1;
			} else if (item < 20) {
				category = 2;
			} else {
				category = 3;
			}
		}
		drawPanel(g, 0, 0, panelWidth, panelHeight, true);
		int lineH = fontHeight + 1;
		int charWidth = font.charWidth('勇');
		// The choice box is three characters wide plus padding, placed 40 pixels from the screen
		// width in panel coordinates.
		int boxW = charWidth * 3 + 10;
		int boxX = screenWidth - boxW - 40;
		if (menu) {
			if (partySize == 1) {
				g.setColor(0x993300);
				g.drawRect(boxX, 4, boxW, (fontHeight << 1) + 7);
				g.drawRect(boxX, 4, boxW, fontHeight + 3);
				g.drawString(category == 3 ? "使 用" : "装 备", boxX + (boxW >> 1), 8, Graphics.TOP | Graphics.HCENTER);
				int y1 = 4 + fontHeight + 5;
				fillHighlight(g, boxX + 2, y1, boxX + boxW - 2, y1 + fontHeight);
				g.setColor(0xCC0000);
				g.drawString("胡天行", boxX + (boxW >> 1), y1, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.setColor(0x993300);
				g.drawRect(boxX, 4, boxW, fontHeight * 3 + 7);
				g.drawRect(boxX, 4, boxW, fontHeight + 3);
				g.drawString(category == 3 ? "使 用" : "装 备", boxX + (boxW >> 1), 8, Graphics.TOP | Graphics.HCENTER);
				int y1 = 4 + fontHeight + 3 + subIndex * (fontHeight + 2);
				fillHighlight(g, boxX + 2, y1, boxX + boxW - 3, y1 + fontHeight + 1);
				g.setColor(subIndex == 0 ? 0xCC0000 : 0x000000);
				g.drawString("胡天行", boxX + (boxW >> 1), 4 + fontHeight + 5, Graphics.TOP | Graphics.HCENTER);
				g.setColor(subIndex == 1 ? 0xCC0000 : 0x000000);
				g.drawString("杨凤儿", boxX + (boxW >> 1), 4 + (fontHeight << 1) + 6, Graphics.TOP | Graphics.HCENTER);
			}
		}
		g.setColor(0xCC0000);
		if (charWidth < 14) {
			uiSprite.drawFrame(g, category + 1 + 21, 5, 5);
			g.drawString(itemNames[item], 20, 5, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString(itemNames[item], 5, 5, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0x000000);
		g.drawString(
			new StringBuffer().append(menu ? "数量:" : "拥有数量:").append(
				String.valueOf(itemCounts[item])
				).toString(),
			5, 5 + lineH, Graphics.TOP | Graphics.LEFT
		);
		g.drawString(
			new StringBuffer().append(menu ? "价格:" : "购买价格:").append(
				String.valueOf(itemPrices[item])
				).toString(),
			5, 5 + (lineH << 1), Graphics.TOP | Graphics.LEFT
		);
		String[] lines = wrapText(
			itemDescriptions[item], panelWidth - 8,
			font, '\n'
		);
		int textY = fontHeight * 3 + 12;
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 4, i * fontHeight + textY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the help tabs and the wrapped text from listIndex, clamped so the last page fills the
	 * view, with a scroll bar when the text does not fit.
	 */
	private void paintHelp(Graphics g) {
		Menu.draw(g, screenWidth, screenHeight);
		int lineH = fontHeight + 4;
		byte rows = (byte) ((screenHeight - 43) / lineH);
		int top = listIndex;
		if (top + rows > helpLines.length) {
			top = helpLines.length - rows;
		}
		if (top < 0) {
			top = 0;
		}
		for (int i = 0; i <= rows && top + i < helpLines.length; i++) {
			g.setColor(0x000000);
			g.drawString(helpLines[top + i], 8, 30 + i * lineH, Graphics.TOP | Graphics.LEFT);
		}
		if (helpLines.length > rows) {
			drawScrollBar(
				g, screenWidth - 16, 32, 5, screenHeight - 43,
				top, helpLines.length - top - rows,
				rows
			);
		}
	}

	// category为负数时显示背包，否则显示商店
	private void paintItemShop(Graphics g, int category) {
		// Shop categories 0 to 3 list every id in range whatever the count, and category 4 lists
		// owned items for sale. The list is rebuilt into displayList on each paint, and
		// handleGameKey reads it from there.
		g.translate(screenWidth - panelWidth >> 1, screenHeight - panelHeight >> 1);
		if (category < 0) {
			Menu.draw(g, panelWidth, panelHeight);
		} else {
			displayList = buildIndexArray(
				rangeStart[category], rangeEnd[category] - 1, category < 4
			);
			drawPanel(g, 0, 0, panelWidth - 1, panelWidth - 1, true);
			g.setColor(0x993300);
			g.drawLine(1, fontHeight + 8, panelWidth - 1, fontHeight + 8);
			g.setColor(0x000000);
			g.drawString(shopCategories[category], 1, 6, Graphics.TOP | Graphics.LEFT);
			String moneyText = Integer.toString(money);
			int moneyX = panelWidth - font.stringWidth(moneyText) - 6;
			uiSprite.drawFrame(g, 21, moneyX - 16, 6, Graphics.TOP | Graphics.LEFT, false);
			g.drawString(moneyText, moneyX, 6, Graphics.TOP | Graphics.LEFT);
		}
		int listH = panelHeight - 38;
		int rows = listH / fontHeight;
		if (listH % fontHeight == 0) {
			rows--;
		}
		int rowH = listH / rows;
		if (displayList.length == 0) {
			g.setColor(0x000000);
			g.drawString("空", panelWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		int top = 0;
		// The view scrolls only once the selection passes the last row: with 7 rows and listIndex
		// 9, top is 3.
		if (listIndex >= rows) {
			top = (listIndex - rows + 1);
		}
		for (int row = 0; row < rows; row++) {
			int ry = 32 + row * rowH;
			if (top + row >= displayList.length) {
				break;
			}
			if (top + row == listIndex) {
				fillHighlight(g, 7, 29 + row * rowH, panelWidth - 13, 29 + row * rowH + fontHeight + 5);
			}
			g.setColor(top + row == listIndex ? 0xCC0000 : 0x000000);
			int cx = panelWidth - 18;
			if (top + row == listIndex && category >= 0) {
				g.drawLine(cx, ry + 3, cx, ry + 9);
				g.drawLine(cx + 1, ry + 4, cx + 1, ry + 8);
				g.drawLine(cx + 2, ry + 5, cx + 2, ry + 7);
				g.drawLine(cx + 3, ry + 6, cx + 3, ry + 6);
			}
			// Items the player cannot afford are grey in the buying categories.
			if (category >= 0 && category < 4 && itemPrices[displayList[top + row]] > money) {
				g.setColor(0x999999);
			}
			if (category < 0) {
				g.drawString(itemNames[displayList[top + row]], 8, ry, Graphics.TOP | Graphics.LEFT);
				g.drawString(
					Integer.toString(itemCounts[displayList[top + row]]), panelWidth - 22, ry,
					Graphics.TOP | Graphics.RIGHT
				);
			} else {
				g.drawString(
					new StringBuffer().append(itemNames[displayList[top + row]])
						.append(" (")
						.append(itemCounts[displayList[top + row]])
						.append(")")
						.toString(),
					8, ry, Graphics.TOP | Graphics.LEFT
				);
				g.drawString(
					Integer.toString(
						category == 4 ? itemPrices[displayList[top + row]] >> 1 : itemPrices[displayList[top + row]]
						),
					panelWidth - 22, ry, Graphics.TOP | Graphics.RIGHT
				);
			}
		}
		if (displayList.length > rows) {
			drawScrollBar(
				g, panelWidth - 7, 32, 3, listH, top, displayList.length - top - rows, rows
			);
		}
	}

	/**
	 * Scans the scene's enabled events (eventFlags 0 or more) in order and runs each one whose
	 * triggers match. Probe and enemy inputs are cleared on each match, so they start at most one
	 * event. Scanning stops when runEvent pauses, and a finished event lets later ones be tested.
	 */
	private void checkTriggers() {
		if (pendingEvent >= 0) {
			return;
		}
		byte level = currentLevel;
		byte count = stageArray[level].eventCount;
		for (byte i = 0; i < count; i++) {
			if (stageArray[level].eventFlags[i] >= 0 && matchTrigger(level, i)) {
				pendingEvent = i;
				eventStep = 0;
				probeX = -1;
				probeY = -1;
				lastEnemyId = -1;
				if (!runEvent(level, false)) {
					return;
				}
			}
		}
	}

	private static boolean matchTrigger(int level, byte index) {
		// Nothing triggers while a step is still animating.
		if (lastPlayerX != playerX || lastPlayerY != playerY) {
			return false;
		}
		// Every referenced condition must hold; an event with no conditions matches whenever the
		// player stands still.
		for (byte j = 0; j < stageArray[level].triggerRefs[index].length; j++) {
			byte t = stageArray[level].triggerRefs[index][j];
			switch (stageArray[level].triggerKinds[t]) {
				case 1:
					if (!firstStep) {
						return false;
					}
					break;
				case 2:
					// Kind 2 is an inclusive rectangle of tiles.
					if (!(playerX <= stageArray[level].maxX[t] && playerX >= stageArray[level].minX[t]
							&& playerY <= stageArray[level].maxY[t] && playerY >= stageArray[level].minY[t])) {
						return false;
					}
					break;
				case 3:
					if (probeX != stageArray[level].minX[t]) {
						return false;
					}
					if (probeY != stageArray[level].minY[t]) {
						return false;
					}
					break;
				case 4:
					// Kind 4 compares a flag with minY > 0.
					if (flags[stageArray[level].minX[t]] != (stageArray[level].minY[t] > 0)) {
						return false;
					}
					break;
				case 5:
					if (lastEnemyId != stageArray[level].minX[t]) {
						return false;
					}
					break;
			}
		}
		return true;
	}

	// 执行事件脚本，需要等待玩家时返回false
	private boolean runEvent(int level, boolean advance) {
		// Runs the pending event's steps from eventStep until one waits for the player, changes
		// scene or level, or the script ends. Returns false when paused and true when done; a
		// finished event whose flag was 0 gets -1 and is skipped by checkTriggers from then on,
		// while other flag values leave it repeatable.
		if (advance) {
			eventStep++;
		}
		while (eventStep < stageArray[level].eventSlots[pendingEvent].length) {
			byte slot = stageArray[level].eventSlots[pendingEvent][eventStep];
			subIndex = 0;
			switch (stageArray[level].opcodes[slot]) {
				case 1:
					// Chapter 6 ends the game by returning to the title.
					if (chapter == 6) {
						showTitle();
						return false;
					}
					moveCounter = -5;
					saveNotice = 1;
					waitFrame(300);
					// Autosaves with slot chapter + 101, which is 100 or more, so no scene record
					// is written and loadGame reloads level (chapter + 101) % 100 = chapter + 1,
					// the level loaded next.
					saveGame((byte) (chapter + 101));
					saveNotice = 0;
					// Fades to black in four 100 ms steps, then counts the mask back down while
					// the loading screen shows.
					maskStep = 1;
					while (maskStep <= 4) {
						waitFrame(100);
						maskStep++;
					}
					maskStep = 0;
					screenState = 3;
					Stage.mapSprite = null;
					maskStep = 4;
					while (maskStep >= 0) {
						waitFrame(100);
						maskStep--;
					}
					try {
						loadLevel((byte) (chapter + 1));
					} catch (IOException e) {
						screenState = 5;
					}
					repaint();
					return false;
				case 2:
					flags[stageArray[level].argA[slot]] = stageArray[level].argB[slot] != 0;
					break;
				case 3: {
					moveCounter = -5;
					byte prevLevel = currentLevel;
					// Scene change: argA is the scene, argB and argC the position, argD the
					// facing. The new scene's triggers run once with firstStep true, and the
					// script ends here.
					currentLevel = stageArray[prevLevel].argA[slot];
					playerX = stageArray[prevLevel].argB[slot];
					playerY = stageArray[prevLevel].argC[slot];
					lastPlayerX = playerX;
					lastPlayerY = playerY;
					playerFacing = stageArray[prevLevel].argD[slot];
					firstStep = true;
					loadSceneTiles(currentLevel);
					stageArray[currentLevel].posX = playerX;
					stageArray[currentLevel].posY = playerY;
					pendingEvent = -1;
					if (prevLevel != currentLevel) {
						checkTriggers();
					}
					waitFrame(200);
					firstStep = false;
					return false;
				}
				case 4: {
					byte targetX = stageArray[level].argA[slot];
					byte targetY = stageArray[level].argB[slot];
					waitFrame(200);
					// Walks the player one tile per 400 ms, x first and then y; dividing the
					// distance by its absolute value gives the step sign, so going from x 3 to x 6
					// takes three steps right.
					while (playerX != targetX) {
						playerFacing = (byte) (playerX > targetX ? 1 : 5);
						playerX += (targetX - playerX) / Math.abs(targetX - playerX);
						stageArray[level].posX = playerX;
						stageArray[level].posY = playerY;
						waitFrame(200);
						playerFacing = (byte) (playerFacing == 1 ? 0 : 4);
						lastPlayerX = playerX;
						waitFrame(200);
					}
					while (playerY != targetY) {
						playerFacing = (byte) (playerY > targetY ? 3 : 7);
						playerY += (targetY - playerY) / Math.abs(targetY - playerY);
						stageArray[level].posX = playerX;
						stageArray[level].posY = playerY;
						waitFrame(200);
						playerFacing = (byte) (playerFacing == 3 ? 2 : 6);
						lastPlayerY = playerY;
						waitFrame(200);
					}
					break;
				}
				case 5: {
					byte targetX = stageArray[level].argA[slot];
					byte targetY = stageArray[level].argB[slot];
					// A target of (-1, -1) is the player's tile and (-1, k) the stage's stored
					// target k; the stage position then moves one tile per 200 ms, x before y.
					if (targetX == -1) {
						if (targetY != -1) {
							targetX = stageArray[level].targetX[targetY];
							targetY = stageArray[level].targetY[targetY];
						} else {
							targetX = playerX;
							targetY = playerY;
						}
					}
					while (stageArray[level].posX > targetX) {
						stageArray[level].posX--;
						waitFrame(200);
					}
					while (stageArray[level].posX < targetX) {
						stageArray[level].posX++;
						waitFrame(200);
					}
					while (stageArray[level].posY > targetY) {
						stageArray[level].posY--;
						waitFrame(200);
					}
					while (stageArray[level].posY < targetY) {
						stageArray[level].posY++;
						waitFrame(200);
					}
					break;
				}
				case 6:
					// Opcodes 6 to 8 pause here; handleGameKey shows them and calls runEvent with
					// advance true to continue.
					subIndex = 0;
					waitFrame(200);
					return false;
				case 7:
					subIndex = 0;
					waitFrame(200);
					return false;
				case 8:
					subIndex = 0;
					waitFrame(200);
					return false;
				case 9:
					stageArray[level].tiles[stageArray[level].argA[slot]][stageArray[level].argB[slot]] = stageArray[level].argC[slot];
					waitFrame(200);
					break;
				case 10:
					stageArray[level].objectTiles[stageArray[level].argA[slot]] = stageArray[level].argB[slot];
					// The new frame may not be decoded yet.
					loadSceneTiles(level);
					cacheIndex = -1;
					waitFrame(200);
					break;
				case 11:
					stageArray[level].stateBytes[stageArray[level].argA[slot]] = stageArray[level].argB[slot];
					cacheIndex = -1;
					waitFrame(200);
					break;
				case 12:
					// Ids of 40 or more grant (id - 40) × 10 coins, so 45 gives 50; smaller values
					// add one of that item, up to 99.
					if (stageArray[level].argA[slot] >= 40) {
						money += (stageArray[level].argA[slot] - 40) * 10;
						break;
					}
					if (itemCounts[stageArray[level].argA[slot]] < 99) {
						itemCounts[stageArray[level].argA[slot]]++;
					}
					break;
				case 13:
					// startBattle only switches to the battle screen and returns, so the script
					// goes on with its next step at once.
					startBattle(
						stageArray[level].argA[slot],
						stageArray[level].argB[slot]
						);
					break;
				case 14:
					// Opens shop category argA; the shop's back key resumes the script.
					subState = 9;
					menuIndex = stageArray[level].argA[slot];
					listIndex = 0;
					return false;
				case 15:
					return false;
				case 17:
					// Value 99 raises character 1 to character 0's level and sets its experience
					// to that level's threshold; otherwise argB is added to playerStats[argA].
					if (stageArray[level].argA[slot] == 99) {
						while (playerStats[10] < playerStats[0]) {
							levelUp((byte) 1);
						}
						playerStats[31] = levelExpTable[playerStats[10]];
						break;
					}
					playerStats[stageArray[level].argA[slot]] += stageArray[level].argB[slot];
					break;
				case 18:
					playerFacing = stageArray[level].argA[slot];
					break;
				case 19:
					questText = stageArray[level].textData
					.substring(
						stageArray[level].textStart[stageArray[level].argA[slot]], stageArray[level].textEnd[stageArray[level].argA[slot]] + 1
							);
					break;
				case 20:
					learnedSkills[stageArray[level].argA[slot]] = 1;
					break;
				case 21:
					partySize = stageArray[level].argA[slot];
					break;
			}
			eventStep++;
		}
		if (stageArray[level].eventFlags[pendingEvent] == 0) {
			stageArray[level].eventFlags[pendingEvent] = -1;
		}
		pendingEvent = -1;
		return true;
	}

	/**
	 * Deletes the store first, so the three records get ids 1, 2 and 3 in a fresh record store,
	 * which are the ids loadGame reads. Record 1 is the 168-byte header and record 2 the quest
	 * text. Record 3, the state of every scene, is written only when slot is below 100. Returns
	 * false when saving failed.
	 */
	private static boolean saveGame(byte slot) {
		try {
			RecordStore.deleteRecordStore("save");
		} catch (RecordStoreException e) {
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("save", true);
			byte[] header = new byte[168];
			header[0] = slot;
			header[1] = currentLevel;
			header[2] = playerX;
			header[3] = playerY;
			header[4] = partySize;
			header[5] = (byte) questText.getBytes().length;
			// Numbers are stored as base-100 digit pairs, so money 1234 becomes 12 and 34; the
			// 9999 and 10482 caps keep the high byte below 128.
			header[6] = (byte) (money / 100);
			header[7] = (byte) (money % 100);
			for (int i = 0; i < 20; i++) {
				header[8 + i * 2] = (byte) (playerStats[i] / 100);
				header[8 + i * 2 + 1] = (byte) (playerStats[i] % 100);
			}
			header[48] = (byte) (playerStats[30] / 100);
			header[49] = (byte) (playerStats[30] % 100);
			header[50] = (byte) (playerStats[31] / 100);
			header[51] = (byte) (playerStats[31] % 100);
			for (int i = 0; i < 32; i++) {
				header[52 + i] = itemCounts[i];
			}
			for (int i = 0; i < 6; i++) {
				header[84 + i] = equipSlots[i];
			}
			for (int i = 0; i < 14; i++) {
				header[90 + i] = learnedSkills[i];
			}
			for (int i = 0; i < 64; i++) {
				header[104 + i] = (byte) (flags[i] ? 1 : 0);
			}
			store.addRecord(header, 0, header.length);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(buffer);
			data.writeUTF(questText);
			byte[] textRecord = buffer.toByteArray();
			store.addRecord(textRecord, 0, textRecord.length);
			if (slot < 100) {
				buffer.reset();
				// Record 3 per scene: tiles row by row, then object frames, state bytes and event
				// flags; loadGame reads them back in the same order with the sizes of the freshly
				// loaded level.
				for (int i = 0; i < levelCount; i++) {
					for (byte row = 0; row < stageArray[i].rows; row++) {
						for (byte col = 0; col < stageArray[i].cols; col++) {
							data.writeByte(stageArray[i].tiles[row][col]);
						}
					}
					data.write(stageArray[i].objectTiles);
					data.write(stageArray[i].stateBytes);
					data.write(stageArray[i].eventFlags);
				}
				byte[] stageRecord = buffer.toByteArray();
				store.addRecord(stageRecord, 0, stageRecord.length);
			}
			return true;
		} catch (RecordStoreException e) {
		} catch (IOException e) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}
		return false;
	}

	/**
	 * Reloads the saved level first, so stageArray exists, then restores the header. A manual save
	 * (slot below 100) also restores the scene, position, all flags and the scene record, while an
	 * autosave keeps loadLevel's start. An IOException shows the error screen.
	 */
	private void loadGame() {
		if (hasSave("save")) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("save", false);
				byte[] record = store.getRecord(1);
				// Slot 103 reloads level 3, and a manual save made on level 3 has slot 3.
				loadLevel((byte) (record[0] % 100));
				if (record[0] < 100) {
					currentLevel = record[1];
					playerX = record[2];
					playerY = record[3];
					for (int i = 0; i < 64; i++) {
						flags[i] = record[104 + i] == 1;
					}
				} else {
					// An autosave restores only flags 0-9. The scene and position in the header
					// are ignored in favour of the start position loadLevel read.
					for (int i = 0; i < 10; i++) {
						flags[i] = record[104 + i] == 1;
					}
				}
				partySize = record[4];
				// Decodes the base-100 pairs, turning 12 and 34 back into 1234.
				money = (short) (record[6] * 100 + record[7]);
				for (int i = 0; i < 20; i++) {
					playerStats[i] = (short) (record[8 + i * 2] * 100 + record[8 + i * 2 + 1]);
				}
				playerStats[30] = (short) (record[48] * 100 + record[49]);
				playerStats[31] = (short) (record[50] * 100 + record[51]);
				for (int i = 0; i < 32; i++) {
					itemCounts[i] = record[52 + i];
				}
				for (int i = 0; i < 6; i++) {
					equipSlots[i] = record[84 + i];
				}
				for (int i = 0; i < 14; i++) {
					learnedSkills[i] = record[90 + i];
				}
				byte[] textRecord = store.getRecord(2);
				questText = new DataInputStream(
					new ByteArrayInputStream(textRecord)
					).readUTF();
				if (record[0] < 100) {
					byte[] stageRecord = store.getRecord(3);
					DataInputStream data = new DataInputStream(
						new ByteArrayInputStream(stageRecord)
						);
					for (int i = 0; i < levelCount; i++) {
						for (byte row = 0; row < stageArray[i].rows; row++) {
							for (byte col = 0; col < stageArray[i].cols; col++) {
								stageArray[i].tiles[row][col] = data.readByte();
							}
						}
						data.read(stageArray[i].objectTiles);
						data.read(stageArray[i].stateBytes);
						data.read(stageArray[i].eventFlags);
					}
				}
				// Syncing the previous position lets triggers match at once, and loadSceneTiles
				// decodes the restored scene's frames.
				lastPlayerX = playerX;
				lastPlayerY = playerY;
				playerFacing = 4;
				stageArray[currentLevel].posX = playerX;
				stageArray[currentLevel].posY = playerY;
				loadSceneTiles(currentLevel);
			} catch (IOException e) {
				screenState = 5;
				repaint();
				clearHeldKey();
			} catch (RecordStoreException e) {
			} finally {
				if (store != null) {
					try {
						store.closeRecordStore();
					} catch (RecordStoreException e) {
					}
				}
			}
			return;
		}
	}

	// 从网络取数据
	private static InputStream openHttpStream(String path) throws IOException {
		// Opens a path under a fixed HTTP base and returns its input stream, closing the
		// connection object right away. Any IOException or SecurityException, or a missing stream,
		// becomes a plain IOException for loadLevel's callers.
		HttpConnection connection = null;
		InputStream stream = null;
		try {
			connection = (HttpConnection) Connector.open(
				new StringBuffer()
					.append("http://wap.studio.example/java/dragonwolf/")
					.append(path)
					.toString()
			);
			stream = connection.openInputStream();
		} catch (IOException | SecurityException e) {
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
		}
		if (stream == null) {
			throw new IOException();
		}
		return stream;
	}

	/**
	 * Paints the screen for screenState, then the transition mask on top when maskStep is above 0.
	 */
	public final void paint(Graphics g) {
		g.setFont(font);
		switch (screenState) {
			case 0:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 1:
				g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawMenu(
					g, mainMenuItems, titleIndex, screenWidth >> 2,
					(screenHeight / 3) << 1, true
				);
				break;
			case 2: {
				paintHelp(g);
				break;
			}
			case 3: {
				paintLoading(g);
				break;
			}
			case 4: {
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xFFFFFF);
				// Intro lines start below the screen and rise one pixel per loadProgress tick.
				int startY = (screenHeight - loadProgress) - 10;
				for (int i = 0; i < introLines.length; i++) {
					g.drawString(introLines[i], 2, startY + i * (fontHeight + 1), Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			case 5: {
				paintError(g);
				break;
			}
			case 6: {
				paintScreen(g);
				break;
			}
			case 7: {
				if (redrawFull) {
					paintBattle(g);
					break;
				}
				// Idle battle redraw: only the blinking cursor is drawn over the previous frame.
				drawCursor(g, battleMenuIndex, true);
				break;
			}
		}
		if (maskStep > 0) {
			paintScanlines(g);
		}
	}

	/**
	 * keyRepeated and keyPressed only record the code; the game thread picks it up on its next
	 * pass.
	 */
	public final synchronized void keyRepeated(int key) {
		pendingKey = key;
		keyHeld = false;
	}

	public final synchronized void keyPressed(int key) {
		pendingKey = key;
		keyHeld = false;
	}

	/**
	 * Marks the key as released, so clearHeldKey drops it after its current handling.
	 */
	public final void keyReleased(int key) {
		keyHeld = true;
	}

	/**
	 * Handles one polled key and returns false when there is none, except on a fresh scene, where
	 * a no-key pass runs triggers. Soft keys and the no-key code pass through, other codes go
	 * through getGameAction, and 1, 3, 7 and 9 also map to left, up, down and right. After
	 * dispatch it waits 200 ms, which paces repeated movement, then clears the key if released.
	 */
	private boolean handleKey(int key) {
		if (screenState != 6 || subState != 0 || pendingEvent >= 0) {
			keyHeld = true;
		}
		if (key == -1000 && !firstStep) {
			return false;
		}
		redrawFull = true;
		int gameAction;
		if (key == -1000 || key == -6 || key == -7) {
			gameAction = key;
		} else {
			gameAction = getGameAction(key);
			// 数字键1/3/7/9也作为方向键
			if (key == KEY_NUM3) {
				gameAction = UP;
			} else if (key == KEY_NUM1) {
				gameAction = LEFT;
			} else if (key == KEY_NUM9) {
				gameAction = RIGHT;
			} else if (key == KEY_NUM7) {
				gameAction = DOWN;
			}
		}
		switch (screenState) {
			case 0:
				showTitle();
				break;
			case 1:
				switch (gameAction) {
					case -6:
					case FIRE:
						switch (titleIndex) {
							case 0:
								splashImage = null;
								screenState = 4;
								loadProgress = 0;
								introLines = wrapText(introTexts[0], screenWidth - 4, font, '\n');
								break;

							case 1:
								splashImage = null;
								loadGame();
								break;

							case 2:
								screenState = 2;
								Menu.open(0, helpMenuItems, null);
								helpLines = wrapText(introTexts[0], 155, font, '\n');
								break;
							case 3:
								quitRequested = true;
								break;
						}
						break;

					case UP:
						if (titleIndex > 0) {
							titleIndex--;
						}
						// Row 1 is skipped while no save store exists, in both directions.
						if (titleIndex == 1 && !hasSave("save")) {
							titleIndex--;
						}
						break;

					case DOWN:
						if (titleIndex < mainMenuItems.length - 1) {
							titleIndex++;
						}
						if (titleIndex == 1 && !hasSave("save")) {
							titleIndex++;
						}
						break;

				}
				break;

			case 2: {
				byte rows = (byte) ((screenHeight - 43) / (fontHeight + 6));
				switch (gameAction) {
					case -7:
						screenState = 1;
						helpLines = null;
						break;

					case UP:
						if (listIndex > 0) {
							listIndex--;
						}
						break;
					case DOWN:
						if (listIndex < helpLines.length - rows) {
							listIndex++;
						}
						break;
					default:
						if (Menu.handleKey(gameAction)) {
							listIndex = 0;
							helpLines = wrapText(introTexts[Menu.selected], 155, font, '\n');
						}
						break;

				}
				break;
			}
			case 4: {
				// Any key ends the intro and starts a new game.
				introLines = null;
				startNewGame();
				break;
			}
			case 5: {
				if (gameAction == -7) {
					showTitle();
				}
				break;
			}
			case 6: {
				handleGameKey(gameAction);
				break;
			}
			case 7: {
				handleBattleKey(gameAction);
				break;
			}
		}
		waitFrame(200);
		clearHeldKey();
		return true;
	}

	// Locked with the key callbacks, so a key pressed here is not cleared unhandled.
	private synchronized void clearHeldKey() {
		if (keyHeld) {
			pendingKey = -1000;
		}
	}

	/**
	 * Loads the title art and resets the title menu to its first row.
	 */
	private void showTitle() {
		splashImage = loadImage("/m.png");
		screenState = 1;
		titleIndex = 0;
	}

	/**
	 * Resets progress and loads level 0; a loading failure shows error state 5.
	 */
	private void startNewGame() {
		resetGameData();
		try {
			loadLevel((byte) 0);
		} catch (IOException e) {
			screenState = 5;
			repaint();
		}
	}

	/**
	 * Loads the UI sheet, runs the splash for up to about four seconds, then loops handling keys
	 * until quitRequested is set.
	 */
	public final void run() {
		try {
			loadUi();
			// Ticks every 100 ms until a key arrives; from tick 20 the l1 image replaces l0, and
			// tick 30 posts a KEY_NUM5 so the first pass of the main loop goes to the title after
			// about three seconds.
			while (pendingKey == -1000 && loadProgress < 40) {
				loadProgress++;
				if (loadProgress > 19) {
					splashImage = loadImage("/l1.png");
					repaint();
				}
				Thread.sleep(100L);
				if (loadProgress == 30) {
					pendingKey = KEY_NUM5;
				}
			}
			while (!quitRequested) {
				if (!handleKey(pendingKey)) {
					// With no key, the idle battle menu redraws only the blinking cursor every 300
					// ms, the intro scrolls one pixel per 100 ms until loadProgress reaches
					// screenHeight - 22, and other screens sleep 100 ms.
					if (screenState == 7 && battleState == 0) {
						waitFrame(300);
						redrawFull = false;
					} else if (screenState == 4) {
						if (loadProgress < screenHeight - 22) {
							waitFrame(100);
							loadProgress++;
						}
					} else {
						Thread.sleep(100L);
					}
				}
			}
			MainMidlet.midlet.destroyApp(true);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Forces a repaint, waits for it to finish, then sleeps the rest of ms: a 30 ms paint with ms
	 * 200 sleeps 170 ms. Game logic calls it after each visible change so that state stays on
	 * screen for that long.
	 */
	private void waitFrame(int ms) {
		long start = System.currentTimeMillis();
		repaint();
		serviceRepaints();
		long elapsed = System.currentTimeMillis() - start;
		if (elapsed < ms) {
			try {
				Thread.sleep(ms - elapsed);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * The unsigned shift clears the sign bit, so the result lies in 0 to bound - 1; bound must be
	 * positive.
	 */
	private static int randomInt(int bound) {
		return (random.nextInt() >>> 1) % bound;
	}

	// 记录存在检查
	private static boolean hasSave(String name) {
		// listRecordStores returns null when the MIDlet has no record stores, hence the check.
		String[] stores = RecordStore.listRecordStores();
		if (stores != null) {
			for (byte i = 0; i < stores.length; i++) {
				if (stores[i].equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null when the resource cannot be read.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A read failure leaves uiSprite unset.
	 */
	private void loadUi() {
		try {
			uiSprite = new Sprite(
				1, getClass().getResourceAsStream("/ui.png"), screenWidth,
				screenHeight
			);
		} catch (IOException e) {
		}
	}

	// 文本自动换行
	private static String[] wrapText(String src, int maxWidth, Font fnt, char breakChar) {
		// Splits src into lines no wider than maxWidth in fnt, also breaking at each breakChar,
		// which is dropped. A line grows one character at a time until the next character is a
		// break or would overflow, and the rest of the text becomes the last line. "ab\ncd" gives
		// "ab" and "cd", and two breaks in a row give an empty line.
		Vector vector = new Vector();
		int pos = 0;
		int length = src.length();
		while (pos < length) {
			if (src.charAt(pos) == breakChar) {
				vector.addElement("");
				pos++;
			} else {
				boolean broke = false;
				for (int n = 1; pos + n < length; n++) {
					if (src.charAt(pos + n) == breakChar) {
						vector.addElement(src.substring(pos, pos + n));
						pos = pos + n + 1;
						broke = true;
						break;
					} else if (fnt.charsWidth(src.toCharArray(), pos, n + 1) > maxWidth) {
						vector.addElement(src.substring(pos, pos + n));
						pos += n;
						broke = true;
						break;
					}
				}
				if (!broke) {
					vector.addElement(src.substring(pos));
					break;
				}
			}
		}
		String[] lines = new String[vector.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = (String) vector.elementAt(i);
		}
		return lines;
	}

	/**
	 * Repaints when the canvas becomes visible again, such as after an interruption.
	 */
	public final void showNotify() {
		repaint();
	}

}
