/*
 * Shared commands and layout sizes, chosen once when the class loads by whether the main canvas is
 * at least 160 pixels tall, so that canvas must exist before any field here is first read.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

final class Ui {
    public static final Command CMD_SELECT = new Command("选择",Command.SCREEN,1);
    public static final boolean isWide = MMIDlet.mainCanvas.getHeight() >= 160;
    public static final int screenWidth = isWide ? 160 : 128;
    public static final Command CMD_OK = new Command("确定",Command.SCREEN,1);
    public static final Command CMD_CANCEL = new Command("取消",Command.BACK,1);
    public static final Command CMD_BACK = new Command("返回",Command.BACK,1);
    public static final Command CMD_EXIT = new Command("退出",Command.EXIT,1);
    public static final Command CMD_CLOSE = new Command("关闭",Command.EXIT,1);
    public static final Command CMD_MESSAGE = new Command("消息","发送消息",Command.SCREEN,1);
    public static final Command CMD_CONFIRM = new Command("确定",Command.SCREEN,1);

    public static final int fontHeight = Font.getDefaultFont().getHeight();
    public static final int iconSize = isWide ? 14 : 14;
    public static final int rowHeight = isWide ? 14 : 13;
    public static final int visibleRows = isWide ? 5 : 4;
    /**
     * The highlight bar is two pixels taller than a row: 16 when wide, 15 otherwise.
     */
    public static final int highlightHeight = rowHeight + 2;
    public static final int itemHeight = isWide ? 14 : 13;
    public static final int popupHeight = isWide ? 80 : 70;
    /**
     * With 14-pixel icons this is 46 in both layouts.
     */
    public static final int headerHeight = 32 + Ui.iconSize;

}
