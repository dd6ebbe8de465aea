/*
 * Holds fixed lookup tables as public static final arrays: 24-bit RGB colours, Chinese display
 * strings for games, menus, alerts, help and login text, and short or byte arrays of small codes
 * grouped per menu list or popup. The class is final and has no methods or state beyond these
 * arrays, and the array elements can still be written, so any write is seen by every reader.
 * gameSkinSceneNames follows gameNames entry for entry. helpTexts follows the game order of
 * gameMenuNames instead. Each URL pair is a prefix and a second fragment starting with "&" that
 * continues the same query string.
 */
package unnamed;

/**
 * 游戏常量类
 * 统一管理所有游戏配置常量
 */
public final class GameConstants {

	// 颜色配置
	public static final int[] colorPalette = {
		0xb10000, 0x000000, 0xffffff, 0xff0000, 0x109cd0,
		0xffea00, 0xfff79e, 0xff6600, 0xff9508, 0xb9ff00,
		0xf8fe00, 0x329f23, 0xff98d5, 0xff0096, 0x0c570f,
		0xbaedb6, 0x1eff00, 0xfffca8, 0xff6600, 0xff9000
	};

	// 游戏名称
	public static final String[] gameNames = {
		"俄罗斯方块",
		"对对碰",
		"连连看",
		"泡泡龙"
	};

	// 皮肤场景名称
	public static final String[] gameSkinSceneNames = {
		"俄罗斯方块皮肤场景",
		"对对碰皮肤场景",
		"连连看皮肤场景",
		"泡泡龙皮肤场景"
	};

	// 游戏菜单名称
	public static final String[] gameMenuNames = {
		"泡泡龙",
		"连连看",
		"俄罗斯方块",
		"对对碰",
		"皮肤场景说明"
	};

	// 特殊字符
	public static final char[] whitespaceChars = {
		'\n', '\r', '\t'
	};

	// 菜单标签
	public static final String[] menuLabels = {
		"闯关模式",
		"竞技模式",
		"休闲模式",
		"新游戏",
		"继续游戏",
		"最高记录",
		"排行榜",
		"游戏帮助",
		"主界面",
		"模式说明",
		"最好成绩"
	};

	// 索引数组
	public static final short[] competeSetupItems = {3, 10, 7, 8};
	/**
	 * Same entries as competeSetupItems without the 10.
	 */
	public static final short[] setupItems = {3, 7, 8};
	/**
	 * setupItems with a leading 4, in the same order.
	 */
	public static final short[] setupItemsWithSave = {4, 3, 7, 8};
	/**
	 * Same entries as setupItemsWithSave with 10 inserted after 3.
	 */
	public static final short[] competeSetupItemsWithSave = {4, 3, 10, 7, 8};
	public static final short[] modeItems = {0, 1, 2, 9};

	// 字节代码数组
	public static final byte[] skinMenuPopup = {24, 25};
	public static final byte[] relaxOverPopup = {11};
	public static final byte[] competeOverPopup = {29};
	/**
	 * Same content as competeOverPopup, but a separate array, so changing one does not change the
	 * other.
	 */
	public static final byte[] uploadDonePopup = {29};
	/**
	 * relaxOverPopup, stageLostPopup and stageClearedPopup hold the same value in three separate
	 * arrays.
	 */
	public static final byte[] stageLostPopup = {11};
	/**
	 * The only array here holding 12, so it differs from stageLostPopup and stageClearedPopup,
	 * which both hold 11.
	 */
	public static final byte[] stageWonPopup = {12};
	public static final byte[] stageClearedPopup = {11};
	/**
	 * Shares 28 with personalSpacePopup.
	 */
	public static final byte[] uploadPromptPopup = {16, 28};
	public static final byte[] downloadItemPopup = {21, 22, 23};
	/**
	 * Ends with 9, like sceneListPopup, and shares 25 with skinMenuPopup.
	 */
	public static final byte[] skinListPopup = {26, 25, 9};
	/**
	 * Shares 24 with skinMenuPopup, and its last entry 9 matches skinListPopup.
	 */
	public static final byte[] sceneListPopup = {6, 24, 9};
	public static final byte[] personalSpacePopup = {14, 15, 28, 30};

	// 社交菜单名称
	public static final String[] socialMenuNames = {
		"个人空间",
		"最新公告",
		"排行榜",
		"精彩推荐",
		"玩家交流"
	};

	/**
	 * For each of the first four gameMenuNames positions, this holds the gameNames index of the
	 * same name. Position 0 is 泡泡龙, at gameNames[3], so entry 0 is 3. Position 2 is 俄罗斯方块, at
	 * gameNames[0], so entry 2 is 0. The fifth menu name has no entry.
	 */
	public static final byte[] gameMenuIds = {3, 2, 0, 1};

	// 好友标签
	public static final String[] friendLabels = {
		"推荐好友",
		"好友手机号：",
		"发送内容："
	};

	// 帮助菜单名称
	public static final String[] helpMenuNames = {
		"帮助",
		"关于"
	};

	// 提示消息
	public static final String[] alertMessages = {
		"信息提示",
		"找不到地图，可能已被删除，请选择新游戏",
		"找不到皮肤，可能已被删除，请选择新游戏",
		"内存不足，请稍后重试",
		"数据记录不存在,请尝试新游戏"
	};

	// 帮助文本（游戏玩法说明）
	public static final String[] helpTexts = {
		"[左|右]键[4|6]键控制发射方向，中间键[5]键发射，将3个或是3个以上相同颜色的泡泡射在一起，泡泡就会消除。",
		"方向键（数字2、4、6、8键）移动选择框，[5]键确定键确定和取消所选。\n选择形状相同的两个连线即可消除，但连线不能穿过其他的方块，且连线最多有两折。\n1键：重排；\n3键：提示。",
		"加号方块：每次按确定键每列加一个方块；\n减号方块：每次按确定键每列减一个方块；\n下压方块：压实所在列所有空格空间；\n两个闪电方块：横|纵向消掉所在一行|列；\n太阳方块：穿透所在列,落在最低可放位置；\n冰冻方块：消掉一次变成融化方块，再消一次即消失。\n#键:开关声音，*键：开关震动。",
		"确定键选中图案，按方向键选择移动方向，当三个或三个以上的图案连成一线时消除，否则退回原位。\n道具：当四个连成一线出现炸弹块，炸弹块再相消时产生爆炸；当五个连成一线出现奇异的魔鬼块，魔鬼块与某种图案相交换时，屏幕上所有该图案全部消失。\n3键：提示"
	};

	// 组队页面URL
	public static final String[] gameTeamUrls = {
		"http://203.0.113.39/gameteam/GameTeam.aspx?GGID=",
		"&TeamID="
	};

	// 用户排行URL
	public static final String[] userRankUrls = {
		"http://203.0.113.39/gameteam/UserPaiming.aspx?GGID=",
		"&TeamID="
	};

	// 索引标题
	public static final String[] indexLabels = {
		"[1]", "[2]", "[3]", "[4]", "[5]",
		"[6]", "[7]", "[8]", "[9]", "[10]"
	};

	// 登录提示
	public static final String[] loginMessages = {
		"登录成功！\n登录后您就可以在竞技模式下上传积分参与排名夺奖啦！还能组队夺取更大奖品呢！",
		"恭喜您：\n成功申请了GG号:",
		"，密码是:",
		"。\n确定后自动保存在个人信息，就可以在竞技模式下上传积分参与排名夺奖啦！还能组队夺取更大奖品呢！"
	};
}
