/*
 * Holds static settings: fonts and heights derived from the plain font, key codes, item type tags,
 * emoticon spellings and server URLs. The key-code fields call MainCanvas.instance during static
 * initialization, so this class must not be loaded before that canvas instance exists, or
 * initialization throws. Each emoticon row groups equivalent text spellings of one code.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * 一些程序配置信息和功能的配置参数方法
 */
public final class Config {
	public static boolean debugEnabled = false; 
	public static boolean logEnabled = false;   

	public static boolean busy = false;
	
	// 普通字体
	public static final Font plainFont = Font.getFont(0, 0, 8);
	// 下划线字体
	public static final Font underlinedFont = Font.getFont(0, 4, 8);
	// 加粗字体
	public static final Font boldFont = Font.getFont(32, 1, 8);
	
	// 行高
	public static final int lineHeight = plainFont.getHeight() + 4;
	
	// 按键码
	public static int keySoftLeft = -6;
	/**
	 * The soft-key and fire codes are fixed negative values, not looked up; they stay non-final so
	 * they can be reassigned at run time.
	 */
	public static int keySoftRight = -7;
	public static int keyFire = -5;
	/**
	 * getKeyCode maps a Canvas game action to this device's key code; it runs once, when the class
	 * loads.
	 */
	public static int keyCodeUp = MainCanvas.instance.getKeyCode(Canvas.UP);
	public static int keyCodeDown = MainCanvas.instance.getKeyCode(Canvas.DOWN);
	public static int keyCodeLeft = MainCanvas.instance.getKeyCode(Canvas.LEFT);
	public static int keyCodeRight = MainCanvas.instance.getKeyCode(Canvas.RIGHT);
	public static int keyOk = -8;
	
	/**
	 * RadioItem.getValue returns this value, and RadioItem.setChecked uses it to recognise sibling
	 * radio items.
	 */
	public static int typeCheckbox = 1;
	
	/**
	 * These byte tags are a separate series from typeCheckbox, even though typeText has the same
	 * value 1.
	 */
	public static byte typeText = 1;
	public static byte typeButton = 2;
	public static byte typeSwitch = 3;
	public static byte typeLink = 4;
	
	/**
	 * The row is at least 20 px high: a 16 px font gives max(20, 18) = 20, and a 22 px font gives
	 * 24.
	 */
	public static final int minItemHeight = Math.max(20, 
												(plainFont.getHeight() + 2));
	public static final int rowHeight = Math.max(20, 
												(plainFont.getHeight() + 2));
	
	public static int scrollOffset = 0;
	
	/**
	 * Header and footer heights are one plain-font height plus 2 px.
	 */
	public static final int headerHeight = plainFont.getHeight() + 2;
	public static final int footerHeight = plainFont.getHeight() + 2;
	
	/**
	 * Two spellings of the guest name.
	 */
	public static String[] guestNames = { "游客", "GUEST" };
	
	// Emoticon
	public static final String[][] emoticonCodes = {
		// :)
		{ ":)", ":-)" }, 
		// ;)
		{ ";)", ";-)" }, 
		// :-|
		{ ":-|", ":|" }, 
		// :P
		{ ":P", ":-P" }, 
		// :O
		{ ":O", ":-O", ":0", ":-0" }, 
		// :D
		{ ":D", ":-D" }, 
		// :@
		{ ":@", ":-@" }, 
		// |O
		{ "|-O", "|O", "|-)" }, 
		// :,(
		{ ":,(", ":'-(", ":'(", ":,-(", ":’(" }, 
		// :(
		{ ":(", ":-(", ":<", ":-<" }, 
		// :-#
		{ ":-#", ":#", ":-X", ":X" }, 
		// :&
		{ ":&", ":-&", "+O(" }, 
		// :$
		{ ":$", ":-$", ":\">" }, 
		// ^o)
		{ "^o)", "^o(" }, 
		// 8-)
		{ "8-)" }, 
		// (F)
		{ "(F)" }, 
		// (W)
		{ "(W)" }, 
		// (C)
		{ "(C)" }, 
		// (K)
		{ "(K)" }, 
		// (L)
		{ "(L)" }, 
		// (U)
		{ "(U)" }, 
		// (R)
		{ "(R)" }, 
		// (S)
		{ "(S)" }, 
		// (I)
		{ "(I)" }, 
		// (D)
		{ "(D)" }, 
		// (&)
		{ "(&)" }, 
		// (@)
		{ "(@)" }, 
		// (CO)
		{ "(CO)" }, 
		// (G)
		{ "(G)" }, 
		// (H)
		{ "(H)" }, 
		// (^)
		{ "(^)" }, 
		// (O)
		{ "(O)", "(0)" }, 
		// (MP)
		{ "(MP)" },
		// (Y)
		{ "(Y)" }, 
		// (#)
		{ "(#)" }, 
		// (SN)
		{ "(SN)" }, 
		// (ST)
		{ "(ST)" }, 
		// (*)
		{ "(*)" }, 
		// 8O|
		{ "8O|" }, 
		// -8
		{ "-8", "(8)" }, 
		{ "({)" }, 
		{ "(})" }, 
		{ "(UM)" }, 
		{ ":-/", ":-\\", ":/", ":\\" }, 
		{ ">:)", ">:-)" }, 
		{ ":-B", ":B" }, 
		{ ":-S", ":S" }, 
		{ "*-:)", "*:)", "X:)", "X:-)" }, 
		{ ")-|" }, 
		{ "O:)", "O:-)", "0:)", "0:-)" }, 
		{ ":-?", ":?" }, 
		{ "b)", "(B)" } 
	};

	/**
	 * Left null by this class until code elsewhere assigns an array.
	 */
	public static long[] timestamps;

	/**
	 * The first two entries are identical strings.
	 */
	public static final String[] serverUrls = new String[] {
		"http://nav.im.example/", 
 		"http://nav.im.example/", 
 		"http://203.0.113.201/" };
	
	static {
		// 未使用的转义表和备用地址
		String[][] entities = { { "&lt;", "<" }, { "&gt;", ">" }, { "&amp;", "&" }, { "&quot;", "\"" } };
		String[] fallbackUrls = {
			"http://203.0.113.236/nav/getsystemconfig.aspx", 
			"http://webim.portal.example/", 
			"http://webim.portal.example/" 
		};
	}
}
