/*
 * Shared UI constants and lookup tables for the canvas: three small fonts, line, row and bar
 * heights derived from the small font, soft-key and action key codes, message tag values, guest
 * labels, emoticon spellings and server addresses. The static block fills every field not given a
 * value at its declaration once, when the class is first used. It calls Navigator.instance, so
 * that instance must already exist before any code touches KeyCodes.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 标记键码
 *
 */
public final class KeyCodes {

    public static final Font smallFont = Font.getFont(0, 0, 8);   //小字体

    public static final Font underlinedFont = Font.getFont(0, 4, 8);  // 下划线

    public static final Font boldFont = Font.getFont(32, 1, 8);      //粗体

    /**
     * Small font height plus 4 pixels of spacing, so a 12-pixel font gives 16.
     */
    public static final int lineHeight = smallFont.getHeight() + 4;  //行高度

    public static int leftSoftKey;  //左软键

    public static int rightSoftKey;   // 右软键

    public static int keyAction;    // 下方向键

    public static int keyBack;

    public static int tagText;

    public static byte tagImage;

    public static byte tagAudio;

    public static byte tagFile;

    public static byte tagLink;

    /**
     * Set in the static block to at least 20 pixels.
     */
    public static final int rowHeight;     //行高

    public static final int barHeight;

    public static int faceIndex;

    public static String[] guestLabels;

    public static final String[][] emotionCodes;

    public static long[] timestamps;

    public static final String[] serverUrls;

    static {
        leftSoftKey = -6;
        rightSoftKey = -7;
        Navigator.instance.getKeyCode(1);
        // The action key code comes from Navigator's mapping of game action 6 rather than from a
        // fixed value like the soft keys.
        keyAction = Navigator.instance.getKeyCode(6);
        Navigator.instance.getKeyCode(2);
        Navigator.instance.getKeyCode(5);
        keyBack = -8;
        tagText = 1;
        tagImage = 1;
        tagAudio = 2;
        tagFile = 3;
        tagLink = 4;
        // Never below 20: a 12-pixel font gives max(20, 14) = 20, while a 22-pixel font gives 24.
        rowHeight = Math.max(20, smallFont.getHeight() + 2);
        barHeight = Math.max(20, smallFont.getHeight() + 2);
        faceIndex = 0;
        String[][] emotions = { //HTML 转义
            {"&lt;", "<"}, {"&gt;", ">"}, {"&amp;", "&"}, {"&quot;", "\""}
        };
        guestLabels = new String[]{"游客", "GUEST"};
        // Each row groups alternative spellings of one emoticon, so row 0 holds ":)" and ":-)" and
        // some rows hold up to four forms.
        emotionCodes = new String[][]{ //表情符号
            {":)", ":-)"}, {";)", ";-)"}, {":-|", ":|"}, {":P", ":-P"}, {":O", ":-O", ":0", ":-0"}, {":D", ":-D"},
            {":@", ":-@"}, {"|-O", "|O", "|-)"}, {":'(", ":'-(", ":,(", ":,-("}, {":(", ":-(", ":<", ":-<"},
            {":-#", ":#", ":-X", ":X"}, {":&", ":-&", "+O("}, {":$", ":-$", ":\">"}, {"^O)", "^O("},
            {"8-)"}, {"(F)"}, {"(W)"}, {"(C)"}, {"(K)"}, {"(L)"}, {"(U)"}, {"(R)"}, {"(S)"}, {"(I)"}, {"(D)"}, {"(&)"},
            {"(@)"}, {"(CO)"}, {"(G)"}, {"(H)"}, {"(^)"}, {"(O)", "(0)"}, {"(MP)"}, {"(Y)"}, {"(#)"}, {"(SN)"},
            {"(ST)"}, {"(*)"}, {"8O|"}, {"-8", "(8)"}, {"({)"}, {"(})"}, {"(UM)"}, {":-/", ":-\\", ":/", ":\\"},
            {">:)", ">:-)"}, {":-B", ":B"}, {":-S", ":S"}, {"*-:)", "*:)", "X:)", "X:-)"}, {")-|"},
            {"O:)", "O:-)", "0:)", "0:-)"}, {":-?", ":?"}, {"(B)"}
        };
        // Three entries, two of which share a host.
        serverUrls = new String[]{"http://nav.example/", "http://nav.example/", "http://203.0.113.1/"};
        String[] webUrls;
        webUrls = new String[]{"http://webim.example/", "http://webim.example/", "http://webim.example/"};
    }
}
