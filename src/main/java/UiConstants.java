/*
 * Holds the shared soft-key Commands and the row metrics used by the list painters. The static
 * block picks the font and gives fontHeight, textOffset and rowHeight the same height, with
 * ITEM_HEIGHT two pixels more.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

final class UiConstants {
	public static final Command selectCommand = new Command("选择", Command.SCREEN, 1);
	public static final Command okCommand = new Command("确定", Command.SCREEN, 1);
	public static final Command cancelCommand = new Command("取消", Command.BACK, 1);
	public static final Command backCommand = new Command("返回", Command.BACK, 1);
	public static final Command exitCommand = new Command("退出", Command.EXIT, 1);
	public static final Command closeCommand = new Command("关闭", Command.EXIT, 1);
	public static final Command messageCommand = new Command("消息", Command.SCREEN, 1);
	public static final Command confirmCommand = new Command("确定", Command.SCREEN, 1);

	public static final int iconSize = MainScreen.canvasHeight;
	public static final int itemWidth = MainScreen.canvasWidth;
	public static final int fontHeight;
	public static final int textOffset;
	public static final int rowHeight;
	public static final int ITEM_HEIGHT;

	public static Font font;

	static {
		Font f = MMIDlet.defaultFont;
		// The default font is kept only when taller than 15 pixels; a 16-pixel font gives
		// textOffset and rowHeight 16 and ITEM_HEIGHT 18.
		if (f.getHeight() <= 15) {
			f = MainScreen.menuFont;
		}
		font = f;
		fontHeight = font.getHeight();
		textOffset = fontHeight;
		rowHeight = textOffset;
		ITEM_HEIGHT = textOffset + 2;
	}
}
