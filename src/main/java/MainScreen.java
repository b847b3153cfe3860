/*
 * Shows the full-screen contact home screen, from the startup progress display through the tabbed
 * contact lists. The constructor unpacks all images from one bundled resource into static fields
 * and starts a background thread. Until initLayout is called, paint draws only the splash and
 * progress bar. After that, paint draws the status bar, the view for the current state (0 = two
 * expandable tabs, 1 = buddy list, 2 = offline list), the menu bar and the bottom bar. Key events
 * are stored and applied at the start of the next paint; pointer events change state directly.
 * While any wakeFlags bit is set, the thread keeps repainting, which drives the splash animation
 * and list auto-scrolling.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 主窗口画面
 */
final class MainScreen extends Canvas implements Runnable, CommandListener {

    /**
     * 表示当前主窗口没有任何事件。
     */
    public static final int EVENT_NONE = 0x0000;

    /**
     * 表示当前主窗口有动画画面的事件。
     */
    public static final int EVENT_ANIMATION = 0x0001;

    /**
     * 表示当前主窗口有向下滚动画面的事件。
     */
    public static final int EVENT_MOVEDOWN = 0x0002;

    /**
     * 表示当前主窗口有向上滚动画面的事件。
     */
    public static final int EVENT_MOVEUP = 0x0004;

    /** 联系人列表图片 */
    public static Image imageList;

    /** 界面切换时, 画面上的菜单的图片 */
    public static Image menuBar;

    /** 图标条图片 */
    public static Image imageStrips;

    /** 底部栏背景图片 */
    public static Image bottomBar;

    /** 背景图片 */
    public static Image backGround;

    /** 软键图标图片 */
    public static Image menuIcons;

    /**
     * 当前日历
     */
    static Calendar calendar = Calendar.getInstance();

    /**
     * 当前日期
     */
    static Date date = new Date();

    /** 时钟字符串 */
    static StringBuffer loadingStep = new StringBuffer(5);

    /**
     * 界面中文字体
     */
    public static Font menuFont = Font.getFont(
            MMIDlet.defaultFont.getFace(), MMIDlet.defaultFont.getStyle(), 16);

    /**
     * 画面最大宽度
     */
    public static int canvasWidth = 0;

    /**
     * 画面最大高度
     */
    public static int canvasHeight = 0;

    /** MIDlet实例 */
    private MMIDlet midlet = null;

    /** 主菜单命令 */
    private Command mainCommand = new Command("主菜单", Command.OK, 0);

    /** 退出命令 */
    private Command exitCommand = new Command("退出", Command.EXIT, 0);

    /** 是否用软键 */
    private boolean useSoftkey = false;

    /** 事件标记 */
    public int wakeFlags = EVENT_NONE;

    /** 是否有图像读取失败 */
    private boolean imageNotFound = false;

    /** 状态 */
    private int state = 0;

    /** 键事件是否处理中 */
    boolean keyActiveFlag = false;

    /** 当前显示的列表 */
    ItemList currentList;

    /** 上一个显示列表 */
    ItemList oldList;

    // 画面背景图片Y坐标位置
    private int bgY = 0;

    /** 好友在线列表 */
    ContactRow onlineTab;

    /** 陌生人可接受消息列表 */
    ContactRow strangerTab;

    /**
     * 错误信息
     */
    String errorStr = null;

    /**
     * 错误Exception对象
     */
    Exception errorException = null;

    /**
     * 错误消息标识
     */
    boolean errorFlag = false;

    /** 左软键菜单类型 */
    byte menuTab = 0;

    /** 是否处于启动加载画面 */
    boolean loadingImage = true;

    /** 画面显示间隔 */
    int timeOut = 100;

    /** 起始时间 */
    long timeBegin = 0;

    /** 画面显示耗时 */
    long timeEnd = 0;

    /** 最新一次按键代码 */
    private int lastKeyCode;

    // 启动画面图片
    public Image imageMain;

    // 动画精灵对象实例
    Sprite sprite;

    /** 构造函数 */
    public MainScreen(MMIDlet midlet) {
        // 屏幕为全屏
        this.setFullScreenMode(true);
        // Kept so later handlers can call back into the MIDlet, for example showMainList,
        // showContactMenu and loadStage for the progress bar.
        this.midlet = midlet;
        // The size is read after switching to full-screen mode, so the static canvas size includes
        // the area normally used for softkey labels.
        canvasWidth = this.getWidth();
        canvasHeight = this.getHeight();
        // Only an IOException is caught. It sets imageNotFound, and from then on paint shows only
        // the failure text. Any other exception escapes the constructor.
        try {
            // 如果图片尚未加载
            if (imageList == null || this.sprite == null) {
                // 现在就加载
                loadImages();
            }
        } catch (IOException e) {
            // 加载图片失败
            imageNotFound = true;
        }
        // 联系人好友页签
        this.onlineTab = new ContactRow("好友");
        // 联系人陌生人页签
        this.strangerTab = new ContactRow("陌生人");
        // 背景图片绘制位置
        if (menuBar != null) {
            // The background is drawn with a VCENTER anchor, so bgY is its vertical centre: half
            // of iconSize (the screen height here), plus half the header height, minus 10.
            // Example: iconSize 320 and menuBar height 90 give 160 + (20 + 30) / 2 - 10 = 175.
            bgY = UiConstants.iconSize / 2
                    + (20 + menuBar.getHeight() / 3) / 2
                    - 10;
        }

        // 启动事件等待线程
        new Thread(this).start();

    }

    /**
     * 初始化布局
     */
    public final void initLayout() {
        // 在线画面标示
        this.state = 0;
        // Resets the view to state 0 with the online list as the current list and nothing saved to
        // restore. This is the same starting point paint state 0 expects.
        this.currentList = MMIDlet.onlineList; // 当前选中的列表
        this.oldList = null; // 上一个列表

        // 内容区域在状态条和上方菜单条之下
        int h = 20 + menuBar.getHeight() / 3;

        // 列表显示区域，纵向偏移表示状态条的高度加菜单栏的高度
        // 第二行
        MMIDlet.onlineList.setOriginY(UiConstants.ITEM_HEIGHT + h);
        // 第三行
        MMIDlet.strangerList.setOriginY(UiConstants.ITEM_HEIGHT * 2 + h);
        // The buddy and offline lists fill the whole content area in states 1 and 2, so they start
        // right under the menu bar. The online and stranger lists start one and two tab rows
        // lower.
        MMIDlet.buddyList.setOriginY(h);
        MMIDlet.offlineList.setOriginY(h);

        // Both expandable lists start collapsed and unfocused. Focus begins on the friends tab,
        // which is the first row of state 0.
        MMIDlet.onlineList.visible = false;
        MMIDlet.onlineList.highlighted = false;
        MMIDlet.strangerList.visible = false;
        MMIDlet.strangerList.highlighted = false;

        // online on a tab means its list is expanded. The two tabs are never expanded together,
        // because fire and moveLeft collapse one when the other opens.
        this.onlineTab.online = false;
        this.strangerTab.online = false;
        this.onlineTab.highlighted = true;
        this.strangerTab.highlighted = false;
        // The friends tab takes the first row of the content area. The stranger tab sits one
        // ITEM_HEIGHT below it, until fire shifts it to make room for an expanded friends list.
        this.onlineTab.originY = h;
        // 第二行
        this.strangerTab.originY = UiConstants.ITEM_HEIGHT + h;

        // NEC_N850、NEC_NQ、NEC_AG、NEC_NK、SAM_I858和PAN_VS6需要增加命令
        if (-1 != MMIDlet.clientInfo.indexOf("NEC_N850")
                || -1 != MMIDlet.clientInfo.indexOf("NEC_NQ")
                || -1 != MMIDlet.clientInfo.indexOf("NEC_AG")
                || -1 != MMIDlet.clientInfo.indexOf("NEC_NK")
                || -1 != MMIDlet.clientInfo.indexOf("SAM_I858")
                || -1 != MMIDlet.clientInfo.indexOf("PAN_VS6")) {
            // Only clients whose clientInfo contains one of the listed substrings get the two
            // Commands and this listener. All other clients rely on raw key codes and taps.
            this.setCommandListener(this);
            this.addCommand(this.mainCommand);// 主菜单,打开消息列表
            this.addCommand(this.exitCommand);// 退出
            // 除去I858和PAN_VS6
            if (-1 == MMIDlet.clientInfo.indexOf("SAM_I858")
                    && -1 == MMIDlet.clientInfo.indexOf("PAN_VS6")) {
                // For four of the six matched clients, drawBottomBar shows icon row 4 on the right
                // softkey.
                useSoftkey = true;
            }
        }
        // 释放所用图片空间
        this.imageMain = null;
        // Clearing loadingImage ends the splash. paint then draws the state views, and
        // handleKeyEvent and pointerDragged stop ignoring input.
        this.loadingImage = false;// 加载完成
        // Drops any key press recorded during loading, so it is not applied to the freshly
        // laid-out lists.
        this.keyActiveFlag = false;// 现在无键事件
    }

    /**
     * 读加载指定图片文件
     * 读首字节图片数目<p>
     * 第一张图片是图标条,<br>
     * 第二张图片是联系人列表，<br>
     * 第三张图片是底部栏，<br>  
     * 第四张图片是菜单，<br>
     * 第五张图片是动画，<br>
     * 第六张图片是登录界面的图片<p>
     * 
     * @throws java.io.IOException
     */
    private void loadImages() throws java.io.IOException {
        // The resource is one byte holding the image count, then for each image a two-byte
        // big-endian length followed by that many bytes of encoded image data. The loop index
        // decides which field receives each image.
        InputStream in;
        Image im;

        // 读取图像文件
        in = this.getClass().getResourceAsStream("/res/i.png");
        // im receives the fifth image (index 4), which becomes the two-frame splash animation
        // strip.
        im = null;

        // 读文件
        byte[] data;
        // The finally block closes the stream even when reading throws. The IOException still
        // reaches the constructor.
        try {
            // The parsing below treats data as the whole resource, starting with the count byte at
            // index 0.
            data = MMIDlet.readStreamBytes(in, 0, (byte) 2);
        } finally {
            // Closing here runs before any image is decoded, so the stream is never left open
            // during the decoding work.
            in.close();
        }

        // 读文件首字节（图片数目）
        byte count = data[0];
        // 当前图片的大小
        int pos = 0;
        // 指向前面已经读到的文件的位置
        int offset = 1;  

        // 反复处理所有图片
        for (int i = 0; i < count; i++) {
            // 读图片大小（高位在前，低位在后）
            pos = ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
            // Skips the two length bytes so that offset points at the image data. Example: length
            // bytes 0x01 0x2C give pos = 256 + 44 = 300, and after decoding, offset moves a
            // further 300 bytes to the next header.
            offset += 2;

            // 创建图像
            if (0 == i) {
                // 创建图标条图片对象
            	MainScreen.imageStrips = Image.createImage(data, offset, pos);
            } else if (1 == i) {

                // 创建联系人列表对象
                MainScreen.imageList = Image.createImage(data, offset, pos);
            } else if (2 == i) {

                // 创建底部栏图片对象
                MainScreen.bottomBar = Image.createImage(data, offset, pos);
            } else if (3 == i) {

                // 创建上方菜单条图片对象
                MainScreen.menuBar = Image.createImage(data, offset, pos);
            } else if (4 == i) {

                // 创建动画对象
                im = Image.createImage(data, offset, pos);
            } else if (5 == i) {

                // 创建登录画面图片对象
                this.imageMain = Image.createImage(data, offset, pos);
            } else if (6 == i) {

                // 创建背景图片对象
            	MainScreen.backGround = Image.createImage(data, offset, pos);
            } else if (7 == i) {
                // 创建软键图标图片对象
                MainScreen.menuIcons = Image.createImage(data, offset, pos);
            }

            // 移动指针到下幅图片
            offset += pos;

        }
        // 生成动画精灵
        this.sprite = new Sprite(im, im.getWidth() / 2, im.getHeight());
        // Each frame is half the image width, so the strip holds two frames side by side. The
        // sequence alternates between them each time drawMainScreen calls nextFrame.
        this.sprite.setFrameSequence(new int[] { 0, 1 });
        // The animation sits at a fixed point near the top of the splash, independent of screen
        // size.
        this.sprite.setPosition(60, 30);

    }

    /*
     * （非 Javadoc）
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    protected final void paint(Graphics g) {
        // 设置字体
        g.setFont(UiConstants.font);
        // Every paint writes UiConstants.font back into the shared MMIDlet.defaultFont. menuFont
        // was computed once at class load from whatever defaultFont was at that time.
        MMIDlet.defaultFont = UiConstants.font;

        // 记录画面显示开始时间
        this.timeBegin = System.currentTimeMillis();

        // 处理按键消息
        if (this.keyActiveFlag) {
            // 操作画面
            this.handleKeyEvent(this.lastKeyCode);
        }

        // 清空背景
        g.setColor(0xe7ebff);
        // iconSize is used as the screen height here, as in the clip reset in drawImage, so this
        // clears the whole screen before anything else is drawn.
        g.fillRect(0, 0, UiConstants.itemWidth, UiConstants.iconSize);
        // 图片读取失败时只绘制失败信息
        if (this.imageNotFound) {
            // With missing images, every image field may be null, so only the text-only failure
            // message is drawn and all image drawing is skipped.
            this.drawMainScreen(g);
            return;
        }
        // backGround is drawn behind everything, centred vertically on bgY from the constructor.
        g.drawImage(MainScreen.backGround, 0, this.bgY, Graphics.VCENTER
                | Graphics.LEFT);
		// 绘制状态条
		drawStatusBar(g);
		
		// 启动阶段只绘制启动画面
		if (this.loadingImage) {

			// 绘制启动画面
			this.drawMainScreen(g);
			
			// 绘制错误信息
			try {
                // Exceptions from drawError are dropped so that a bad error message cannot stop
                // the splash from being painted.
                this.drawError(g);
            } catch (Exception e) {
            }
			// During loading, the state views, menu bar and bottom bar are skipped, because the
			// lists are only laid out by initLayout.
			return;

		}
		
        // state is changed by moveLeft and moveRight: 0 shows the two tabs, 1 the buddy list, 2
        // the offline list. Any other value keeps the current list unchanged.
        switch (this.state) {
        case 0:// 第一种状态，返回到上一个列表，并显示页签
            // oldList is saved by moveRight when leaving state 0. Restoring it here brings back
            // whichever tab list was focused before the user switched views.
            if (null != this.oldList) {
                this.currentList = this.oldList;
                this.oldList = null;
            }
            // Tabs are drawn before the list, so drawCurrent paints the list rows over the same
            // content area after them.
            this.drawTabs(g);
            break;

        case 1:// 第二种状态，显示组列表
            // States 1 and 2 replace currentList on every paint. A list chosen by pointer or key
            // input is overwritten here for the next frame.
            this.currentList = MMIDlet.buddyList;
            break;

        case 2:// 第三种状态，显示离线列表
            this.currentList = MMIDlet.offlineList;
            break;

        default:
            break;
        }

        // 绘制当前列表
        drawCurrent(g);

        // 绘制页签栏
        this.drawMenuBar(g);

        // 绘制底部栏
        this.drawBottomBar(g);
        // 已处理按键
        this.keyActiveFlag = false;
        // Marks the stored key as consumed. A keyReleased that arrives before this paint then
        // leaves keyActiveFlag set, so a quick tap is still handled.
        this.keyAlreadyUsed = true;
		
        // timeEnd becomes the duration of this paint. run subtracts it from timeOut to pace the
        // next frame.
        this.timeEnd = System.currentTimeMillis() - this.timeBegin;
        // 绘制错误信息
        try {
            // Error text is drawn last so it overlays the lists and bars.
            this.drawError(g);
        } catch (Exception e) {
        }

    }

    /**
     * 绘制错误信息
     * 
     * @param g
     *            图形上下文
     */
    private void drawError(Graphics g) throws Exception {
        // errorFlag gates all output. errorStr and errorException are only read once it is set.
        if (this.errorFlag) {
            g.setColor(150, 0, 0);
            // The summary line is drawn at the top left, over the status bar.
            g.drawString(this.errorStr, 5, 0, Graphics.TOP | Graphics.LEFT);
            // The exception text starts 10 pixels lower, below the summary line.
            int y = 10;
            // toString usually gives the exception class name and message, which is then laid out
            // character by character.
            String text = this.errorException.toString();
            // 逐字竖排显示异常信息
            for (int index = 0; index < text.length(); index++) {
                // One character per line keeps long text within a narrow screen. Example: "abc" is
                // drawn at y = 10, 20 and 30.
                g.drawString(String.valueOf(text.charAt(index)), 5, y,
                        Graphics.TOP | Graphics.LEFT);
                // A 10-pixel step per character, so text longer than about a screen height runs
                // off the bottom.
                y += 10;
            }
        }
    }

    /**
     * 绘制页签 
     * @param g
     */
    private void drawTabs(Graphics g) {
        // 绘制好友页签
    	this.onlineTab.paint(g);

        // 绘制陌生人页签
    	this.strangerTab.paint(g);

    }

    /**
     * 绘制启屏界面
     * 
     * @param g
     *            图形上下文
     */
    private void drawMainScreen(Graphics g) {
        // 进度条起始位置
        int progress = 0;

        // 如果图片读取失败
        if (this.imageNotFound) {

            // 绘制图片读取失败的信息
            g.setColor(0xff0000);
            // Drawn in red at the top left. The caller returns right after this, so nothing else
            // appears on the screen.
            g.drawString("加载图片失败", 1, 1, Graphics.TOP | Graphics.LEFT);
            // 方法返回
            return;

        }

        // The progress bar goes below the splash image, which is drawn at y = 160, with one font
        // line in between for the step text. Example: image height 100 and fontHeight 16 give 160
        // + 100 + 16 + 1 = 277.
        try {
            progress = 160 + this.imageMain.getHeight() + UiConstants.fontHeight + 1;
        } catch (Exception e) {
            // Once initLayout has set imageMain to null, getHeight throws and the bar position
            // falls back to the top of the screen.
            progress = 0;
		}
		
		// 进度条高度
		int minimumHeight = 10;
		// Screens 128 pixels tall or shorter get a 6-pixel bar instead of 10.
		if (UiConstants.iconSize <= 128) {
			minimumHeight = 6;
		}
    
        // 如果有动画事件
        if (this.hasEventSet(MainScreen.EVENT_ANIMATION)) {

            // 画动画
            this.sprite.nextFrame();

            // 画进度条
            g.setColor(4750057);
            // loadStage is mapped to one of four step texts: 0–3 → 0, 4–7 → 1, 8 → 2, 9 and above
            // → 3.
            byte step = 0;
            if (this.midlet.loadStage < 4) {
                step = 0;
            } else if (this.midlet.loadStage < 8) {
                step = 1;
            } else if (this.midlet.loadStage < 9) {
                step = 2;
            } else {
                step = 3;
            }
            // The step label sits one font height plus one pixel above the bar, in the gap left by
            // the progress calculation.
            g.drawString(TextResources.loadingSteps[step], 3,
            		progress - UiConstants.fontHeight - 1, Graphics.TOP
                            | Graphics.LEFT);

            // The colour is set again because drawString above may be followed by fill and outline
            // calls in either branch.
            g.setColor(4750057);
            // 屏幕宽度为240以上时绘制较宽的进度条
            if (UiConstants.itemWidth >= 240) {
            	
            	// On screens at least 240 wide, each stage adds 16.5 pixels. Stage 10 gives 10 *
            	// 33 / 2 = 165, exactly the 11 * 15 outline width, so the bar is full at stage 10.
            	g.fillRoundRect(10, progress, this.midlet.loadStage * 11 * 3 / 2, minimumHeight,
                        4, 4);
 
            	// The outline is fixed at 165 pixels wide, so the fill grows inside it as
            	// loadStage rises.
            	g.drawRoundRect(10, progress, 11 * 15 , minimumHeight,
                        4, 4);
            	
            	g.setColor(5998267);
            	// A second outline in another colour, inset by one pixel, gives the wide bar a
            	// double border.
            	g.drawRoundRect(10 + 1, progress + 1, 11 * 15 - 3,
            			minimumHeight - 2, 3, 3);
            } else {
            	// On narrower screens, each stage adds 11 pixels against a 110-pixel outline, so
            	// the bar is full at loadStage 10.
            	g.fillRoundRect(10, progress, this.midlet.loadStage * 11, minimumHeight, 4, 4);
            	g.drawRoundRect(10, progress, 11 * 10, minimumHeight, 4, 4);
            }
        }

        // 绘制动画
        this.sprite.paint(g);

        // 绘制画面图片
        g.drawImage(this.imageMain, 10, 160, Graphics.TOP | Graphics.LEFT);

        // 显示版本名字
        g.setColor(4750057);
        // The version line goes at y = 22, just below the 20-pixel-high area the status bar uses.
        g.drawString("版本号:" + MMIDlet.clientVersion, 3,
        		22, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘制底部菜单
     * 
     * @param g
     *            Graphics object to which to paint
     */
    private void drawBottomBar(Graphics g) {
        // 底部栏的y坐标
        int y = UiConstants.iconSize - 20;

        // 按键工具栏背景
        drawImage(MainScreen.bottomBar, 0, 0, UiConstants.itemWidth,
                MainScreen.bottomBar.getHeight(), 0, y, g);

        // 软键图标的高度
        int s = MainScreen.menuIcons.getHeight() / 5;

        // Logic for softkeys
        int softKey = 3;
        // menuTab records which right softkey icon was last drawn. handleSoftKey reads it, so the
        // action follows what the screen showed at the last paint.
        this.menuTab = 3;

        // 选中在线联系人时显示快速回复图标
        if (this.state == 0 && !this.onlineTab.highlighted
                && !this.strangerTab.highlighted && null != this.currentList) {
            // As a side effect of drawing, MMIDlet.currentChat is set to the focused item whenever
            // a list, not a tab, has focus in state 0.
            MMIDlet.currentChat = this.currentList.getSelected();
            if (null != MMIDlet.currentChat
                    && MMIDlet.currentChat.type == ListItem.TYPE_USER) {
                // The quick-reply icon (row 1) and menuTab 1 are used only for a user item that is
                // neither offline nor marked. Sessions and other items keep row 3.
                if (!MMIDlet.currentChat.user.isOffline()
                        && !MMIDlet.currentChat.user.isMarked()) {
                    // menuIcons has five rows of equal height s. Row 0 is the left key and row
                    // softKey is the right key, so this picks row 1.
                    softKey = 1;
                    this.menuTab = 1;
                }
            }
        }

        // Clients given Commands in initLayout always show row 4 on the right key, but menuTab is
        // left as computed above.
        if (this.useSoftkey) {
            softKey = 4;
        }

        // 绘制左右软键图标，Motorola的左右位置互换
        if (MMIDlet.isMotorola) {
            // When the platform flag tested here is set, the two icons swap sides. (20 - s) / 2
            // centres each icon in the 20-pixel bar, so s = 16 gives a 2-pixel offset.
            drawImage(MainScreen.menuIcons, 0, softKey * s, MainScreen.menuIcons.getWidth(), s,
            		5, y + (20 - s) / 2, g);
            // Row 0 goes at the right edge, 5 pixels in, after the icon width is subtracted.
            drawImage(MainScreen.menuIcons, 0, 0, MainScreen.menuIcons.getWidth(), s,
            		UiConstants.itemWidth - (5 + MainScreen.menuIcons.getWidth()),
                    y + (20 - s) / 2, g);
        } else {
            // Default layout: row 0 at x = 5 on the left.
            drawImage(MainScreen.menuIcons, 0, 0, MainScreen.menuIcons.getWidth(), s, 5,
                    y + (20 - s) / 2, g);
            // Default layout: the chosen row softKey on the right.
            drawImage(MainScreen.menuIcons, 0, softKey * s, MainScreen.menuIcons.getWidth(), s,
            		UiConstants.itemWidth - (5 + MainScreen.menuIcons.getWidth()),
                    y + (20 - s) / 2, g);
        }

        // 显示会员图标
        if (MMIDlet.userProfile.isPremium()) {
            // draw background
            drawImage(MainScreen.imageStrips, 0, 0, 19, 19, 70, y, g);

            // imageStrips is a strip of 19-pixel cells. Offsets 0, 190, 209 and 228 are cells 0,
            // 10, 11 and 12. Premium users get cell 0 as a backdrop and, unless silver, an overlay
            // of cell 11 or 12.
            if (!MMIDlet.userProfile.isSilver()) {
                if (MMIDlet.userProfile.isHighLevel()) {
                    // drawImage clips to the 19 × 19 target and shifts the whole strip left. Here
                    // it is drawn at x = 70 - 209 = -139, so that column 209 of the strip lands at
                    // x = 70.
                    drawImage(MainScreen.imageStrips, 209, 0, 19, 19, 70, y, g);
                } else {
                    drawImage(MainScreen.imageStrips, 228, 0, 19, 19, 70, y, g);
                }
            }
        } else {
            // Non-premium users get cell 10 alone at the same x = 70 slot.
            drawImage(MainScreen.imageStrips, 190, 0, 19, 19, 70, y, g);
        }

        // 新消息图标状态
        if (this.midlet.notifyFlags[0]) {
            // The notification slot at x = 100 shows cell 3 when notifyFlags[0] is set. That check
            // comes first, so it wins over flag 1.
            drawImage(MainScreen.imageStrips, 57, 0, 19, 19, 100, y, g);
        } else if (this.midlet.notifyFlags[1]) {
            // Cell 2 is shown when only notifyFlags[1] is set.
            drawImage(MainScreen.imageStrips, 38, 0, 19, 19, 100, y, g);
        } else {
            // With neither flag set, cell 3 is drawn and then cell 7 is drawn on top of it at the
            // same place.
            drawImage(MainScreen.imageStrips, 57, 0, 19, 19, 100, y, g);
            // 空信封图标
            drawImage(MainScreen.imageStrips, 133, 0, 19, 19, 100, y, g);
        }

        // 信封图标
        drawImage(MainScreen.imageStrips, 114, 0, 19, 19, 140, y, g);
        // 信封显示数目
        g.setColor(0);
        // The unread count is right-aligned at x = 180, so it grows leftwards toward the envelope
        // cell drawn at x = 140.
        g.drawString(String.valueOf(ChatSession.unreadTotal), 180, y,
                Graphics.TOP | Graphics.RIGHT);

        // 画红框
        if (this.pointerPressedOrDraged
                && this.pointerY < (y + 19) && this.pointerY > y) {

            // The red frame shows which bottom-bar target is under a pressed pointer. These x
            // ranges are a few pixels narrower than the ones pointerReleased acts on.
            if (this.pointerX < (5 + MainScreen.menuIcons.getWidth())
                    && this.pointerX > 5) {
                // Left softkey frame, from x = 5 across the icon width.
                g.setColor(0xff0000);
                g.drawRect(5, y, MainScreen.menuIcons.getWidth(), 19);
            } else if (this.pointerX < (UiConstants.itemWidth - 5)
                    && this.pointerX > (UiConstants.itemWidth - (5 + MainScreen.menuIcons
                            .getWidth()))) {
                // Right softkey frame, ending 5 pixels from the right edge.
                g.setColor(0xff0000);
                g.drawRect(UiConstants.itemWidth - (5 + MainScreen.menuIcons
                        .getWidth()), y, MainScreen.menuIcons.getWidth(),
                		19);
            } else if (this.pointerX < 89 && this.pointerX > 70) {
                // Frame for the membership icon slot at x = 70.
                g.setColor(0xff0000);
                g.drawRect(70, y, 19, 19);
            } else if (this.pointerX < 119 && this.pointerX > 100) {
                // Frame for the notification icon slot at x = 100.
                g.setColor(0xff0000);
                g.drawRect(100, y, 19, 19);
            } else if (this.pointerX < 184 && this.pointerX > 140) {
                // The envelope frame is 44 pixels wide, covering both the icon and the count.
                g.setColor(0xff0000);
                g.drawRect(140, y, 44, 19);
            }
        }
    }

    /**
     * 绘制页签栏
     * 
     * @param g
     *            Graphics object to which to paint
     */
    private void drawMenuBar(Graphics g) {

        // 切图
        drawImage(MainScreen.menuBar, 0, MainScreen.menuBar.getHeight() / 3
                * this.state, UiConstants.itemWidth, MainScreen.menuBar.getHeight() / 3, 0,
                20, g);

        // 画红框
        if (this.pointerPressedOrDraged
                && this.pointerY < (20 + MainScreen.menuBar
                        .getHeight() / 3)
                && this.pointerY > 20) {
            // 第一个画面的状态
            if (this.state == 0) {
                // State 0 targets: the wide title area from 40 to 140, and the two tab buttons at
                // 180–202 and 212–235. pointerReleased uses the same two button ranges to switch
                // to states 1 and 2.
                if (this.pointerX < 140 && this.pointerX > 40) {
                    // The frame is drawn from y = 24 with height 21 in all three states, inside
                    // the menu-bar row that starts at y = 20.
                    g.setColor(0xff0000);
                    g.drawRect(40, 24, 100, 21);
                } else if (this.pointerX < 202 && this.pointerX > 180) {
                    g.setColor(0xff0000);
                    // Frame for the button that leads to state 1.
                    g.drawRect(180, 24, 22, 21);
                } else if (this.pointerX < 235
                        && this.pointerX > 212) {
                    // Frame for the button that leads to state 2.
                    g.setColor(0xff0000);
                    g.drawRect(212, 24, 23, 21);
                }
            } else if (this.state == 1) {// 第二个画面的状态
                // State 1 targets: the back button at 5–27, the title at 60–180, and the forward
                // button at 212–235.
                if (this.pointerX < 27 && this.pointerX > 5) {
                    g.setColor(0xff0000);
                    // Frame for the button that leads back to state 0.
                    g.drawRect(5, 24, 22, 21);
                } else if (this.pointerX < 180 && this.pointerX > 60) {
                    g.setColor(0xff0000);
                    // Frame for the wide title area in state 1.
                    g.drawRect(60, 24, 120, 21);
                } else if (this.pointerX < 235
                        && this.pointerX > 212) {
                    g.setColor(0xff0000);
                    // Frame for the button that leads on to state 2.
                    g.drawRect(212, 24, 23, 21);
                }
            } else if (this.state == 2) {// 第三个画面的状态
                // State 2 targets: two back buttons at 5–27 and 39–62, and the title at 103–203.
                // They match the double and single moveLeft in pointerReleased.
                if (this.pointerX < 27 && this.pointerX > 5) {
                    g.setColor(0xff0000);
                    // Frame for the button that leads back to state 0.
                    g.drawRect(5, 24, 22, 21);
                } else if (this.pointerX < 62 && this.pointerX > 39) {
                    g.setColor(0xff0000);
                    // Frame for the button that leads back to state 1.
                    g.drawRect(39, 24, 23, 21);
                } else if (this.pointerX < 203 && this.pointerX > 103) {
                    g.setColor(0xff0000);
                    // Frame for the wide title area in state 2.
                    g.drawRect(103, 24, 100, 21);
                }
            }
        }

    }

    /**
     * 画图
     * 
     * @param src
     *            图片
     * @param src_x
     *            X of upper left of source image区域
     * @param src_y
     *            Y of upper left of source image 区域
     * @param src_width
     *            源区域的宽度
     * @param src_height
     *            源区域的高度
     * @param to_x
     *            客户区位置的X坐标
     * @param to_y
     *            客户区位置的Y坐标
     * @param g
     *            Graphics object to which to paint
     */
    public static void drawImage(Image src, int src_x, int src_y,
            int src_width, int src_height, int to_x, int to_y, Graphics g) {
        // 在客户区显示的setClip的参数是(目标x，目标y，源宽度，源高度)
        g.setClip(to_x, to_y, src_width, src_height);

        // 在客户区显示一个图片。绘制函数的参数是（图片，目标x-源x，目标y-源y）
        g.drawImage(src, to_x - src_x, to_y - src_y, Graphics.TOP
                | Graphics.LEFT);

        // 恢复整个画面的裁剪区域
        g.setClip(0, 0, UiConstants.itemWidth, UiConstants.iconSize);

    }

    /**
     * 检查是否有事件需要处理
     * 
     * @param flags
     *            事件标记
     * @return 是否有事件
     */
    private boolean hasEventSet(int flags) {
        // Every bit in flags must be set, not just one. Passing EVENT_MOVEUP | EVENT_MOVEDOWN
        // returns true only if both are set.
        if ((this.wakeFlags & flags) == flags) {
            return true;
        }

        // Also the result when flags is 0: (x & 0) == 0 would have returned true above.
        return false;
    }

    /**
     * 发送键盘事件数据
     * 
     * @param keyCode
     *            键编码。
     */
    protected final void keyPressed(int keyCode) {
        // 设定键事件的处理
        this.keyActiveFlag = true;

        // Only the most recent code is kept. Two presses before one paint leave only the second
        // one to be handled.
        this.lastKeyCode = keyCode;

        // 没有处理过这个键事件
        this.keyAlreadyUsed = false;

        // 触发画面显示
        this.repaint();

    }

    /**
     * 当按下的键被释放时调用。
     * 
     * @param keyCode
     *            键编码。
     */
    protected final void keyReleased(int keyCode) {
        // 如果这个键事件已被处理过
        if (this.keyAlreadyUsed) {
            // 取消键事件
            this.keyActiveFlag = false;
        }

    }

    /**
     * 如果同一键持续一定的时间后，再次调用。
     * 
     * @param keyCode
     *            键编码。
     */
    protected final void keyRepeated(int keyCode) {
        // 触发按键事件
        this.keyActiveFlag = true;
        // A held key is treated exactly like a fresh press, so list scrolling repeats once per
        // repaint.
        this.lastKeyCode = keyCode;

        // 没有处理过这个键事件
        this.keyAlreadyUsed = false;

        // 触发画面显示
        this.repaint();
    }

    /**
     * 处理按键
     * 
     * @param keyCode
     *            键编码
     */
    private void handleKeyEvent(int keyCode) {
        // 初始化阶段状态不会响应任何按键事件
        if (this.loadingImage) {
            // While the splash is up, keys are dropped.
            return;
        }

        // Raw key codes are matched before game actions, so these keys never reach the
        // getGameAction mapping in default.
        switch (keyCode) {
        // Also sent by pointerReleased when the right softkey icon is tapped.
        case -7:
            // handleSoftKey acts on the menuTab value chosen by the last paint.
            this.handleSoftKey();// 处理软键
            break;
        
        // Also sent by commandAction for the main-menu Command. For the two clients excluded here,
        // commandAction opens the list itself instead.
        case -6:
            // Same two-client exclusion as in initLayout and commandAction.
            if (-1 == MMIDlet.clientInfo.indexOf("SAM_I858")
                    && -1 == MMIDlet.clientInfo.indexOf("PAN_VS6")) {
                // 打开消息列表
                this.midlet.showMainList();
            }
            // Stops the switch here so -6 does not fall into the next key case.
            break;

        // The pound key acts only when a list, not a tab, has focus.
        case Canvas.KEY_POUND:
            if (null != currentList
                    && this.currentList.highlighted) {
                // Jumps focus to the last entry of the focused list.
                this.currentList.scrollToEnd();
            }
            // 方法返回
            break;
        // The star key acts only when a list, not a tab, has focus.
        case Canvas.KEY_STAR:
            if (null != this.currentList
                    && this.currentList.highlighted) {
                // Sends the focused list back to its starting position.
                this.currentList.reset();
            }
            break;
        // Key 2 pages up, and only inside a focused list.
        case Canvas.KEY_NUM2:
            if (null != this.currentList
                    && this.currentList.highlighted) {
                // Moves the focused list up by one page.
                this.currentList.pageUp();
            }
            // 方法返回
            break;

        // Key 5 opens the current chat session, whatever part of the screen has focus. The
        // bottom-bar envelope tap repeats the same steps.
        case Canvas.KEY_NUM5:
            // MMIDlet.currentChatSession() decides which session is opened.
            ChatSession cs = MMIDlet.currentChatSession();
            if (cs != null) {
                // Shows the session on the MIDlet's display before the contact lookup below.
                cs.show(MMIDlet.display);
                // The session's first member id is looked up in the contact table first and in the
                // stranger table second.
                String id = (String) this.midlet.currentChatSession.members
                        .elementAt(0);
                // Contacts are checked before strangers.
                Contact profile = (Contact) MMIDlet.contactTable
                        .get(id);
                // Falls back to the stranger table when the id is not a known contact.
                if (profile == null) {
                    // The result is cast to Contact, as with the contact table.
                    profile = (Contact) MMIDlet.strangerTable.get(id);
                }
                // If neither table holds the id, currentContact keeps its previous value.
                if (profile == null) {
                    // 方法返回
                    return;
                }
                // Only reached when a profile was found in one of the two tables.
                this.midlet.currentContact = profile;
            }
            // 方法返回
            return;

        // Key 8 pages down, and only inside a focused list.
        case Canvas.KEY_NUM8:
            if (null != this.currentList
                    && this.currentList.highlighted) {
                // Moves the focused list down by one page.
                this.currentList.pageDown();
            }
            // 方法返回
            return;

        // Any other code goes through getGameAction, so directional and fire keys work whatever
        // the device's raw codes are.
        default:// 如果是默认按键
            // 取得指定键码的游戏动作
            int gameKeyCode = this.getGameAction(keyCode);

            // Down is passed on to moveDown.
            if (Canvas.DOWN == gameKeyCode) {// 下
                this.moveDown();
            } else if (Canvas.UP == gameKeyCode) {// 上
                // Up is passed on to moveUp.
                this.moveUp();
            } else if (Canvas.FIRE == gameKeyCode) {// 选择
                // Fire is passed on to fire.
                this.fire();
            } else if (Canvas.LEFT == gameKeyCode) {
                // Left is passed on to moveLeft.
                this.moveLeft();
            } else if (Canvas.RIGHT == gameKeyCode) {
                // Right is passed on to moveRight.
                this.moveRight();
            }
            // Keys that map to no handled game action are ignored.
            break;
        }

    }

    /**
     * 左移动键光标
     */
    private void moveLeft() {
        // In states 1 and 2, left steps back one view. In state 0 it collapses whichever list is
        // open.
        if (this.state > 0) {// 第二个或第三个画面的状态
            // Goes back one view; paint then picks the matching list for the new state.
            this.state--;
        } else if (0 == this.state) {// 第一个画面的状态
            // Stranger list open and focus inside it: collapse it and move focus to the stranger
            // tab.
            if (this.strangerTab.online && (!this.onlineTab.highlighted)) {// 陌生人列表打开，好友页签没有被选中
                // 收起陌生人列表
                this.strangerTab.online = false;
                // The collapsed list is hidden and loses focus.
                MMIDlet.strangerList.visible = false;
                MMIDlet.strangerList.highlighted = false;

                // currentList stays on the stranger list, so paint keeps drawing it even though it
                // is now hidden.
                this.currentList = MMIDlet.strangerList;
                // Focus goes to the stranger tab.
                this.strangerTab.highlighted = true;
            
            } else if (this.onlineTab.online && (!this.strangerTab.highlighted)) {// 好友列表打开，陌生人页签没有被选中	
                // 收起好友列表
                this.onlineTab.online = false;
                // Friends list open and focus not on the stranger tab: collapse it and focus the
                // friends tab.
                this.currentList = MMIDlet.onlineList;
                // 在线列表隐藏
                MMIDlet.onlineList.visible = false;
                // The collapsed friends list loses focus.
                MMIDlet.onlineList.highlighted = false;
                // 陌生人页签上移
                int step = 7 * (UiConstants.textOffset + 2);
                // The stranger tab moves back up by one step.
                this.strangerTab.originY -= step;
                // The stranger list moves up with it, keeping it one row below its tab.
                MMIDlet.strangerList.setOriginY(MMIDlet.strangerList
                        .getOriginY()
                        - step);
                // 好友选中
                this.onlineTab.highlighted = true;
            }

        }

    }

    /**
     * 右移动键光标
     */
    private void moveRight() {

        // Only states 0 and 1 can move right. In state 2, right is ignored.
        if (this.state < 2) {// 第一个或第二个画面的状态
            // 如果是第一个画面的状态
            if (0 == this.state) {
                // 保存当前显示的列表
                this.oldList = this.currentList;
            }
            
            // Advances to the next view; paint switches currentList to match.
            this.state++;    

        } // 如果这就是最末的画面状态，什么都不执行

    }

    /**
     * 下移动键光标
     */
    private void moveDown() {

        // In state 0, focus moves from the friends tab, into the friends list, to the stranger
        // tab, then into the stranger list. Closed or empty lists are skipped.
        if (0 == this.state) {// 第一个画面的状态
            if (this.onlineTab.highlighted == true) {// 好友选中
                // The friends tab always gives up focus on down, going either into its list or to
                // the stranger tab.
                this.onlineTab.highlighted = false;
                
                // Down goes into the friends list only when it is expanded.
                if (this.onlineTab.online == true) {// 好友列表打开
                    // An empty list cannot take focus, so focus skips to the stranger tab.
                    if (MMIDlet.onlineList.size() > 0) {
                        // 选好友在线列表
                        this.currentList = MMIDlet.onlineList;
                        // Focus passes into the non-empty friends list.
                        MMIDlet.onlineList.highlighted = true;
                    } else {
                        // 切换选择陌生人页签
                        this.strangerTab.highlighted = true;
                    }
                } else {
                    // 切换选择陌生人页签
                    this.strangerTab.highlighted = true;
                }
            } else if (this.strangerTab.highlighted == true) {// 陌生人选中
                // From the stranger tab, focus enters the stranger list only if it is open and
                // non-empty. Otherwise down does nothing.
                if (this.strangerTab.online == true) {// 陌生人列表打开
                    // An empty stranger list cannot take focus.
                    if (MMIDlet.strangerList.size() > 0) {
                        // 切换选择陌生人列表
                        this.strangerTab.highlighted = false;
                        // Focus passes into the stranger list.
                        MMIDlet.strangerList.highlighted = true;
                    }
                }
            } else if (this.currentList == MMIDlet.strangerList) {// 陌生人列表
                // 向下滚动1
                MMIDlet.strangerList.moveDown();
                
            } else if (this.currentList == MMIDlet.onlineList) {// 在线列表
                // 如果已经处在末尾
                if (this.currentList.isAtLast()) {
                    // 切换选择陌生人页签
                    this.strangerTab.highlighted = true;
                    // At the last friend, focus leaves the list for the stranger tab below it.
                    MMIDlet.onlineList.highlighted = false;
                } else { // 如果不是末尾，就继续向下滚动
                    // Not at the end yet, so the friends list scrolls down one row.
                    MMIDlet.onlineList.moveDown();
                }
            }
        } else if (null != this.currentList) {// 第二个或第三个画面的状态
            // In states 1 and 2, down simply scrolls the shown list.
            this.currentList.moveDown();
        }

    }

    /**
     * 上移动键光标
     */
    private void moveUp() {

        // Up mirrors moveDown: from list to tab, stranger tab to friends list or tab. The friends
        // tab is the top and stays put.
        if (0 == this.state) {// 第一个画面的状态
            if (this.onlineTab.highlighted == true) {// 好友选中
                // 第一行，不做任何动作
                return;
            } else if (this.strangerTab.highlighted == true) {// 陌生人选中
                // The stranger tab always gives up focus on up.
                this.strangerTab.highlighted = false;
                // Up goes into the friends list only when it is expanded.
                if (this.onlineTab.online == true) {// 好友列表打开
                    // An empty friends list cannot take focus, so focus goes to the friends tab.
                    if (MMIDlet.onlineList.size() > 0) {
                        // 切换选择好友列表
                        this.currentList = MMIDlet.onlineList;
                        // Focus passes into the non-empty friends list.
                        MMIDlet.onlineList.highlighted = true;
                    } else {
                        // 切换选择好友页签
                        this.onlineTab.highlighted = true;
                    }
                } else {
                    // 切换选择好友页签
                    this.onlineTab.highlighted = true;
                }
            } else if (this.currentList == MMIDlet.strangerList) {// 陌生人列表
                // 如果已经处在最开始的位置
                if (this.currentList.isAtFirst()) {
                    // 切换选择陌生人页签
                    this.strangerTab.highlighted = true;
                    // At the first stranger entry, focus returns to the stranger tab above it.
                    MMIDlet.strangerList.highlighted = false;  
                } else {
                    // 向上滚动1
                    MMIDlet.strangerList.moveUp();
                }
            } else if (this.currentList == MMIDlet.onlineList) {// 在线列表
                // 如果已经处在最开始的位置
                if (this.currentList.isAtFirst()) {
                    // 切换选择好友页签
                    this.onlineTab.highlighted = true;
                    // At the first friend entry, focus returns to the friends tab.
                    MMIDlet.onlineList.highlighted = false;
                } else {// 向上滚动1
                    // Not at the top yet, so the friends list scrolls up one row.
                    this.currentList.moveUp();
                }
            }
        } else if (null != this.currentList) {// 第二个或第三个画面的状态
            // In states 1 and 2, up simply scrolls the shown list.
            this.currentList.moveUp();
        }

    }

    /**
     * 选择键处理
     */
    private void fire() {
        // 第一个画面的状态
        if (0 == this.state) {
            // 如果选择了好友头
            if (this.onlineTab.highlighted == true) {// 高亮状态
                // 展开或收起好友列表
                this.onlineTab.online = !this.onlineTab.online;

                // 在线列表可见性跟随其状态
                MMIDlet.onlineList.visible = this.onlineTab.online;

                // Expanding the friends list moves focus into it when it has entries, then
                // collapses the stranger list and pushes it down by seven rows.
                if (this.onlineTab.online) {// 好友列表展开
                    // With no entries, focus stays on the friends tab.
                    if (MMIDlet.onlineList.size() > 0) {// 在线列表有元素
                        // 选中好友列表
                        this.onlineTab.highlighted = false;
                        // Focus moves into the non-empty friends list.
                        MMIDlet.onlineList.highlighted = true;
                    } else {
                        // An empty friends list is left unfocused.
                        MMIDlet.onlineList.highlighted = false;
                    }
                    // The friends list becomes the list paint draws.
                    this.currentList = MMIDlet.onlineList;

                    // 同时收起陌生人列表
                    this.strangerTab.online = false;

                    // 陌生人列表隐藏
                    MMIDlet.strangerList.visible = false;

                    // 陌生人页签下移
                    int step = 7 * (UiConstants.textOffset + 2);
                    // Moves the stranger tab below the space the seven expanded friend rows take.
                    this.strangerTab.originY += step;
                    // The stranger list moves with its tab, keeping them one row apart.
                    MMIDlet.strangerList.setOriginY(MMIDlet.strangerList
                            .getOriginY()
                            + step);
                } else {

                    // 陌生人页签上移
                    int step = 7 * (UiConstants.textOffset + 2);
                    // Collapsing the friends list undoes the seven-row shift made on expand.
                    this.strangerTab.originY -= step;
                    // The stranger list moves back up with its tab.
                    MMIDlet.strangerList.setOriginY(MMIDlet.strangerList
                            .getOriginY()
                            - step);
                }
                // Returns so a tab press never falls through to openSelected.
                return;
            } else if (this.strangerTab.highlighted == true) {// 高亮状态
                // 展开或收起陌生人列表
                this.strangerTab.online = !this.strangerTab.online;

                // 陌生列表可见性跟随其状态
                MMIDlet.strangerList.visible = this.strangerTab.online;

                // Expanding the stranger list makes it current. If the friends list was open, it
                // is collapsed and the stranger tab moves back up by the same seven rows.
                if (this.strangerTab.online) {// 陌生人列表展开
                    // The stranger list becomes the list paint draws.
                    this.currentList = MMIDlet.strangerList;

                    // 如果好友列表展开
                    if (this.onlineTab.online) {
                        // 同时收起好友列表
                        this.onlineTab.online = false;

                        // 在线列表隐藏
                        MMIDlet.onlineList.visible = false;

                        // 陌生人页签上移
                        int step = 7 * (UiConstants.textOffset + 2);
                        // The stranger tab moves back up because the friends rows above it are
                        // gone.
                        this.strangerTab.originY -= step;
                        // The stranger list moves up with its tab.
                        MMIDlet.strangerList.setOriginY(MMIDlet.strangerList
                                .getOriginY()
                                - step);
                    }
                }

                // 当前列表取消选中
                this.currentList.highlighted = false;
                // Focus stays on the stranger tab whether the list opened or closed. Returns so
                // openSelected is skipped.
                return;
            }
        }

        // 处理选中的联系人
        this.openSelected();

    }

    /**
     * 处理被选中的联系人
     */
    private void openSelected() {
        // Opens whatever is focused in the current list: a user item opens the contact menu, and a
        // session item opens its session list. Other types and a null selection do nothing.
        if (null != this.currentList) {
        	// The focused item is also stored in the shared MMIDlet.currentChat.
        	MMIDlet.currentChat = this.currentList.getSelected();
            // Nothing happens when no item is focused.
            if (null != MMIDlet.currentChat) {
                // User items open the contact menu.
                if (MMIDlet.currentChat.type == ListItem.TYPE_USER) {
                    // 打开联系人菜单
                    this.midlet.showContactMenu(MMIDlet.currentChat.user);
                } else if (MMIDlet.currentChat.type == ListItem.TYPE_SESSION) {
                    // Session items open their session list.
                    midlet.showChatSessionList(MMIDlet.currentChat.session);
                }
            }
        }
    }

    /**
     * 画状态条
     * 
     * @param g
     *            Graphics object to which to paint
     */
    private static void drawStatusBar(Graphics g) {

        // 划出整个状态条
        g.setColor(4750057);
        // The status bar is a fixed 20 pixels high at the top. The list area, hit tests and
        // version text all start below it.
        g.fillRect(0, 0, UiConstants.itemWidth, 20);

        // 绘制图标
        drawImage(MainScreen.imageStrips, 0, 0, 19, 19, 1, 0, g);

        // 画左边的文字Fetion
        g.setColor(0xffffff);
        // A fixed label in white, placed 21 pixels from the left, just past the 19-pixel icon
        // cell.
        g.drawString("Prinofen", 21, 0, Graphics.TOP
                | Graphics.LEFT);
        
        // 取得当前时间
        date.setTime(System.currentTimeMillis());
        // The shared static Calendar is refreshed from the current time on every paint.
        calendar.setTime(date);

        // 清空字符串
        MainScreen.loadingStep.delete(0, MainScreen.loadingStep.length());
        // 写入小时数
        MainScreen.loadingStep.append(calendar.get(Calendar.HOUR_OF_DAY))
                .append((char) (':'));
        // 写入分钟数
        int minute = calendar.get(Calendar.MINUTE);
        // Only minutes are zero-padded. 9:05 becomes "9:05", and hours are never padded.
        if (minute < 10) {
            MainScreen.loadingStep.append((char) (('0')));
        }
        // loadingStep is one reused static buffer, cleared and rebuilt on each paint.
        MainScreen.loadingStep.append(minute);
        // 绘制
        if (MMIDlet.isSonyEricsson || MMIDlet.isSamsung) {
            // For the two platform flags tested above, the clock is right-aligned 25 pixels in
            // from the edge, or 50 for the one clientInfo match.
            if (-1 != MMIDlet.clientInfo.indexOf("SE_M608C")) {
                // The matching client's clock ends 50 pixels from the right edge.
                g.drawString(MainScreen.loadingStep.toString(),
                		UiConstants.itemWidth - 50, 0, Graphics.TOP
                                | Graphics.RIGHT);
            } else {
                // The other clients under those flags end their clock 25 pixels from the edge.
                g.drawString(MainScreen.loadingStep.toString(),
                        UiConstants.itemWidth - 25, 0, Graphics.TOP
                                | Graphics.RIGHT);
            }
        } else {
            // All other clients put the clock one pixel in from the right edge.
            g.drawString(MainScreen.loadingStep.toString(),
                    UiConstants.itemWidth - 1, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * 绘制当前列表和边框
     * 
     */
    private void drawCurrent(Graphics g) {
        // 绘画联系人
        if (null != this.currentList) {
            // 向下驱动动画事件
            if (hasEventSet(MainScreen.EVENT_MOVEDOWN)) {
                // Auto-scroll moves one row per paint. run repaints about every timeOut ms while
                // the flag is set, so a checkRepaintFlag setting of 1000 scrolls one row per
                // second.
                this.currentList.moveDown();

                // 如果滚动到了底部
                if (this.currentList.isAtLast()) {
                    // Scrolling stops at the end of the list, and clearing the flag lets run go
                    // back to waiting.
                    clearWakeFlag(MainScreen.EVENT_MOVEDOWN);
                }
            }
            // 向上驱动动画事件
            else if (hasEventSet(MainScreen.EVENT_MOVEUP)) {
                // Only one direction is applied per paint. If both flags are set, down wins.
                this.currentList.moveUp();

                // 如果滚动到了顶部
                if (this.currentList.isAtFirst()) {
                    // Scrolling up stops at the first row.
                    clearWakeFlag(MainScreen.EVENT_MOVEUP);
                }
            }
            // 绘制列表
            this.currentList.paint(g);
        }

		// 左右下框线
		int bottomY = UiConstants.iconSize - 20;
		// The frame spans from under the menu bar to the top of the 20-pixel bottom bar.
		int topY = 20 + MainScreen.menuBar.getHeight() / 3;
		// 线的颜色
		g.setColor(5998267);
		// 左线
		g.drawLine(0, topY, 0, bottomY);
		// 右线
		g.drawLine(UiConstants.itemWidth - 1, topY, UiConstants.itemWidth - 1, bottomY);
		// 底线
		g.drawLine(0, bottomY - 1, UiConstants.itemWidth - 1, bottomY - 1);        
    }

    /**
     * 该窗口隐藏时通知。
     */
    protected final void hideNotify() {
        // 设定键事件未被处理
        this.keyActiveFlag = false;

        // 没有任何的指针处理
        this.pointerPressedOrDraged = false;

        // 隐藏画面后停止滚动
        this.clearWakeFlag(MainScreen.EVENT_MOVEUP
                | MainScreen.EVENT_MOVEDOWN);

    }

    // 保存上次触摸事件的位置
    public int pointerX;

    /**
     * The last pointer position, kept in screen pixels for hit tests and the red frames drawn
     * during painting.
     */
    public int pointerY;

    /**
     * True between a press or drag and the matching release or hideNotify. While it is set, the
     * bar drawers show red hover frames.
     */
    boolean pointerPressedOrDraged = false;

    // 键盘事件已处理
    private boolean keyAlreadyUsed;

    /*
     * （非 Javadoc）
     * @see javax.microedition.lcdui.Canvas#pointerDragged(int, int)
     */
    protected final void pointerDragged(int x, int y) {
        // 初始化阶段状态不会响应任何按键事件
        if (this.loadingImage) {
            // During the splash, pointer moves are ignored. A release still counts as key 5 in
            // pointerReleased.
            return;
        }

        // 是否重画标识符
        boolean repaint_flag = false;

        // 保存触摸事件的位子
        this.pointerX = x;
        this.pointerY = y;

        // 当前有指针点下
        this.pointerPressedOrDraged = true;
        // 内容区域的起始高度
        int h = 20 + MainScreen.menuBar.getHeight() / 3;

        // At most seven rows are visible at once, so hit areas use min(size, 7).
        int itemCount = this.currentList.size();
        if (itemCount > 7) {
            // Caps the count at the seven visible rows.
            itemCount = 7;
        }
        // 好友列表区域的下边界
        int y_value = h + (1 + itemCount) * (UiConstants.textOffset + 2);

        // 如果在第一状态
        if (0 == this.state) {
            // 如果都没有打开
            if ((!this.onlineTab.online) && (!this.strangerTab.online)) {
                // 如果在第一行
                if (this.pointerY > h
                        && this.pointerY < h + UiConstants.ITEM_HEIGHT) {
                    // 指向好友
                    this.onlineTab.highlighted = true;
                    // The top row selects the friends tab when both lists are closed.
                    this.strangerTab.highlighted = false;
                    // Clearing friends-list focus stops the list from keeping a highlight under
                    // the tab.
                    MMIDlet.onlineList.highlighted = false;
                    // 在第二行
                } else if ((this.pointerY > h + UiConstants.ITEM_HEIGHT)
                        && (this.pointerY < h + UiConstants.ITEM_HEIGHT * 2)) {
                    // 指向陌生人
                    this.onlineTab.highlighted = false;
                    // The second row selects the stranger tab.
                    this.strangerTab.highlighted = true;
                    // The friends list is also unfocused when the stranger tab is picked.
                    MMIDlet.onlineList.highlighted = false;
                }
            } else if (this.onlineTab.online && (!this.strangerTab.online)) {
                // 如果好友列表打开，陌生人列表收起
                // 如果在第一行
                if (this.pointerY > h
                        && this.pointerY < h + UiConstants.ITEM_HEIGHT) {
                    // 指向好友
                    this.strangerTab.highlighted = false;
                    // With friends open, the top row still selects the friends tab.
                    this.onlineTab.highlighted = true;
                    // The friends list loses focus when its tab is picked.
                    MMIDlet.onlineList.highlighted = false;
                    // 如果在好友列表范围内
                } else if ((this.pointerY > UiConstants.ITEM_HEIGHT + h)
                        && (this.pointerY < y_value)) {
                    // 如果选中列表有记录
                    if (MMIDlet.onlineList.size() > 0) {
                        // A touch inside the visible friend rows moves focus into the list.
                        this.strangerTab.highlighted = false;
                        // Neither tab keeps focus while a row is touched.
                        this.onlineTab.highlighted = false;
                        // The friends list takes focus.
                        MMIDlet.onlineList.highlighted = true;
                        // The touched list becomes the one paint draws.
                        this.currentList = MMIDlet.onlineList;
                        // focusOffset is the visible row under the pointer. Example: y 95, h 50,
                        // ITEM_HEIGHT 20, textOffset 18 gives (95 - 50 - 20) / 20 = 1, so
                        // selectedIndex becomes topIndex + 1.
                        this.currentList.focusOffset = (this.pointerY - h - UiConstants.ITEM_HEIGHT)
                                / (UiConstants.textOffset + 2);
                        // 在列表范围内设置聚焦
                        this.currentList.selectedIndex = this.currentList.focusOffset
                                + this.currentList.topIndex;
                        
                        // 在第一行或者最后一行时开始滚动
                        repaint_flag = this.checkRepaintFlag();
                    }
                   
                } else if ((this.pointerY > h + 8
                        * (UiConstants.textOffset + 2))
                        && (this.pointerY < h
                                + 8
                                * (UiConstants.textOffset + 2)
                                + UiConstants.ITEM_HEIGHT)) {
                    // 指向陌生人
                    this.onlineTab.highlighted = false;
                    // With friends open, the stranger tab sits eight rows of textOffset + 2 below
                    // h, so this band selects it.
                    this.strangerTab.highlighted = true;
                    // The friends list loses focus when the stranger tab is picked.
                    MMIDlet.onlineList.highlighted = false;
                }
            } else if (this.strangerTab.online && (!this.onlineTab.online)) {
                // 如果陌生人列表打开，好友列表收起
                // 如果在第一行
                if (this.pointerY > h
                        && this.pointerY < h + UiConstants.ITEM_HEIGHT) {
                    // 指向好友
                    this.strangerTab.highlighted = false;
                    // With strangers open, the top row selects the friends tab.
                    this.onlineTab.highlighted = true;
                    // The stranger list loses focus when the friends tab is picked.
                    MMIDlet.strangerList.highlighted = false;
                    // 第二行
                } else if ((this.pointerY > h + UiConstants.ITEM_HEIGHT)
                        && (this.pointerY < h + UiConstants.ITEM_HEIGHT * 2)) {
                    // 指向陌生人
                    this.strangerTab.highlighted = true;
                    // The second row selects the stranger tab.
                    this.onlineTab.highlighted = false;
                    // The stranger list loses focus when its tab is picked.
                    MMIDlet.strangerList.highlighted = false;
                    // 陌生人列表范围内
                } else if ((this.pointerY > h + UiConstants.ITEM_HEIGHT * 2)
                        && (this.pointerY < h + UiConstants.ITEM_HEIGHT * 2
                                + itemCount
                                * (UiConstants.textOffset + 2))
                        && (MMIDlet.strangerList.size() > 0)) {
                    // Stranger rows start two tab rows below h. The same row arithmetic applies,
                    // offset by 2 * ITEM_HEIGHT.
                    this.strangerTab.highlighted = false;
                    // Neither tab keeps focus while a stranger row is touched.
                    this.onlineTab.highlighted = false;
                    // The stranger list takes focus.
                    MMIDlet.strangerList.highlighted = true;
                    // The touched stranger list becomes the one paint draws.
                    this.currentList = MMIDlet.strangerList;
                    // focusOffset is the visible stranger row under the pointer.
                    this.currentList.focusOffset = (this.pointerY - h - UiConstants.ITEM_HEIGHT * 2)
                            / (UiConstants.textOffset + 2);
                    // The chosen item is the window start plus that row.
                    this.currentList.selectedIndex = this.currentList.focusOffset
                            + this.currentList.topIndex;
                    
                    // Touching the top or bottom visible row may start auto-scroll.
                    repaint_flag = this.checkRepaintFlag();
                }
            }

        }
        // 在第二个界面
        else if (1 == this.state) {
            // 如果在列表的范围内
            if ((this.pointerY > h)
                    && (this.pointerY < h + itemCount
                            * (UiConstants.textOffset + 2))) {
                // 切换当前对象
                this.currentList = MMIDlet.buddyList;

                // 设置焦点范围
                this.currentList.focusOffset = (this.pointerY - h)
                / (UiConstants.textOffset + 2);

                // 在列表范围内设置聚焦
                this.currentList.selectedIndex = this.currentList.focusOffset
                        + this.currentList.topIndex;
              
                // States 1 and 2 have no tabs, so rows start right at h and focusOffset is (y - h)
                // / (textOffset + 2).
                repaint_flag = this.checkRepaintFlag();
            }
        }
        // 在第三个界面
        else if (2 == this.state) {
            // 如果在列表的范围内
            if ((this.pointerY > h)
                    && (this.pointerY < h + itemCount
                            * (UiConstants.textOffset + 2))) {
                // 切换当前对象
                this.currentList = MMIDlet.offlineList;

                // Same row calculation for the offline list in state 2.
                this.currentList.focusOffset = (this.pointerY - h)
                        / (UiConstants.textOffset + 2);
                // 在列表范围内设置聚焦
                this.currentList.selectedIndex = this.currentList.focusOffset
                        + this.currentList.topIndex;
                // Touching the top or bottom visible offline row may start auto-scroll.
                repaint_flag = this.checkRepaintFlag();
            }
        }

        // 没有开始滚动时直接重画
        if (!repaint_flag) {
            // 重绘
            this.repaint();
            // 停止滚动
            MainScreen.this.clearWakeFlag(MainScreen.EVENT_MOVEUP
                    | MainScreen.EVENT_MOVEDOWN);
        }
    }

    /**
     * 檢查光標是否在 列表的頭尾
     * 
     * @return 是否已开始滚动
     */
    private boolean checkRepaintFlag() {
        // Starts auto-scroll when the touched row is the first (0) or last (6) of the seven
        // visible rows, unless that direction is already running.
        boolean repaint_flag = false;
        // Row 0 scrolls upwards, unless up-scrolling is already active.
        if (0 == this.currentList.focusOffset && (!this.hasEventSet(MainScreen.EVENT_MOVEUP))) {
            // 设定滚动间隔
            this.timeOut = 1000;
            // 向上滚动
            this.setWakeFlag(MainScreen.EVENT_MOVEUP);
            // true tells the caller that the woken thread will repaint, so the caller skips its
            // own repaint and flag clearing.
            repaint_flag = true;
        } else if (6 == this.currentList.focusOffset
                && (!this.hasEventSet(MainScreen.EVENT_MOVEDOWN))) {
            // 设定滚动间隔
            this.timeOut = 1000;
            // 向下滚动
            this.setWakeFlag(MainScreen.EVENT_MOVEDOWN);
            // Row 6 scrolls downwards, unless down-scrolling is already active.
            repaint_flag = true;
        }
        // false means no scroll was started, and the caller repaints and stops any running scroll.
        return repaint_flag;
    }

    /*
     * （非 Javadoc）
     * @see javax.microedition.lcdui.Canvas#pointerPressed(int, int)
     */
    protected final void pointerPressed(int x, int y) {
        // A press goes through the same hit tests and focus changes as a drag, so a tap first
        // moves focus and then the release acts on it.
        this.pointerDragged(x, y);
    }

    /*
     * （非 Javadoc）
     * @see javax.microedition.lcdui.Canvas#pointerReleased(int, int)
     */
    protected final void pointerReleased(int x, int y) {
        // 初始化阶段按5键处理
        if (this.loadingImage) {
            // During the splash, a tap stands in for key 5.
            this.keyPressed(Canvas.KEY_NUM5);
            // Returns so no layout-dependent hit tests run during loading.
            return;
        }
        // Lifting the pointer stops any auto-scroll started by checkRepaintFlag.
        if (this.hasEventSet(MainScreen.EVENT_MOVEDOWN)) {
            // Ends downward auto-scroll.
            this.clearWakeFlag(MainScreen.EVENT_MOVEDOWN);
        }
        if (this.hasEventSet(MainScreen.EVENT_MOVEUP)) {
            // Ends upward auto-scroll.
            this.clearWakeFlag(MainScreen.EVENT_MOVEUP);
        }

        // 保存触摸事件的位子
        this.pointerX = x;
        // The release position replaces the last pressed position.
        this.pointerY = y;

        // 没有任何的指针处理
        this.pointerPressedOrDraged = false;

        // 内容区域的起始高度
        int h = 20 + MainScreen.menuBar.getHeight() / 3;

        // Same seven-row cap and list bounds as pointerDragged, so both methods agree on the hit
        // areas.
        int itemCount = this.currentList.size();
        if (itemCount > 7) {
            itemCount = 7;
        }
        // 好友列表区域的下边界
        int y_value = h + (1 + itemCount) * (UiConstants.textOffset + 2);

        // 底部栏区域
        if (this.pointerY < UiConstants.iconSize
                && this.pointerY > UiConstants.iconSize
                        - 20) {
            // 左软键
            if (this.pointerX < (MainScreen.menuIcons.getWidth() + 10)
                    && this.pointerX > 0) {
                // The left bottom icon opens the main list directly, whatever menuTab is and
                // whatever the client.
                this.midlet.showMainList();
                // 右软键
            } else if (this.pointerX < UiConstants.itemWidth
                    && this.pointerX > (UiConstants.itemWidth
                            - MainScreen.menuIcons.getWidth() - 5)) {
                // The right bottom icon goes through handleKeyEvent as code -7, so it follows the
                // same softkey logic.
                this.handleKeyEvent(-7);
            } else if (this.pointerX < 91 && this.pointerX > 68) {
                // The membership icon slot, roughly 68–91, opens the status screen.
                this.midlet.showMyStatus();
            } else if (this.pointerX < 121 && this.pointerX > 98) {

                // The notification icon slot, roughly 98–121, opens settings.
                this.midlet.showSettings();
                // 信封图标
            } else if (this.pointerX < 184 && this.pointerX > 138) {
                // The envelope area repeats the key 5 steps: show the current session and set
                // currentContact from its first member.
                ChatSession cs = MMIDlet.currentChatSession();
                // Nothing happens when there is no current session.
                if (cs != null) {
                    // Shows the session before looking up its first member.
                    cs.show(MMIDlet.display);
                    // The first member's id drives the contact lookup.
                    String id = (String) this.midlet.currentChatSession.members
                            .elementAt(0);
                    // Contacts are checked before strangers.
                    Contact profile = (Contact) MMIDlet.contactTable
                            .get(id);
                    // Falls back to the stranger table.
                    if (profile == null) {
                        // The result is cast to Contact, as with the contact table.
                        profile = (Contact) MMIDlet.strangerTable.get(id);

                    }
                    // With no profile found, currentContact keeps its previous value.
                    if (profile == null) {
                        // Returns early, skipping the repaint at the end of this method.
                        return;
                    }
                    // Stores the found profile as the current contact.
                    this.midlet.currentContact = profile;
                }
            }
        }
        // 第一个画面
        else if (this.state == 0) {
            // 页签栏区域
            if ((20 < this.pointerY) && (this.pointerY < h)) {

                // Menu-bar buttons switch views by calling moveRight. Reaching state 2 from state
                // 0 takes two calls, and the first one saves oldList.
                if ((180 < this.pointerX) && (this.pointerX < 202)) {
                    // One step right, to state 1.
                    this.moveRight();
                } else if ((212 < this.pointerX) && (this.pointerX < 235)) {
                    // Two steps right, to state 2.
                    this.moveRight();
                    this.moveRight();
                }
            } else if (!this.onlineTab.online && !this.strangerTab.online) {
                // With both lists closed, either tab row triggers fire on whichever tab the press
                // highlighted.
                if ((h < this.pointerY)
                        && (this.pointerY < h + UiConstants.ITEM_HEIGHT * 2)) {

                    // fire acts on the tab highlighted by the press.
                    this.fire();
                }
            } else if (this.onlineTab.online && (!this.strangerTab.online)) {

                // 好友列表和陌生人页签均可点击
                if ((h < this.pointerY)
                        && (this.pointerY < y_value)) {

                    // fire acts on the friends tab or row that the press focused. For a row, it
                    // opens that contact.
                    this.fire();
                } else if (((h + 8 * (UiConstants.textOffset + 2)) < this.pointerY)
                        && (this.pointerY < (h + 8
                                * (UiConstants.textOffset + 2) + UiConstants.ITEM_HEIGHT))) {

                    // The stranger tab band, eight rows below h.
                    this.fire();
                }
            } else if (this.strangerTab.online && (!this.onlineTab.online)) {

                // With strangers open, the whole area from the tabs through the visible stranger
                // rows triggers fire.
                if ((h < this.pointerY)
                        && (this.pointerY < (h + UiConstants.ITEM_HEIGHT * 2
                                + itemCount
                                * (UiConstants.textOffset + 2)))) {

                    // fire acts on whatever the press focused in this area.
                    this.fire();
                }
            }

        } else if (this.state == 1) {
            // 页签栏区域
            if ((20 < this.pointerY) && (this.pointerY < h)) {
                // State 1 back button, to state 0.
                if ((5 < this.pointerX) && (this.pointerX < 27)) {
                    // One step left, back to state 0.
                    this.moveLeft();
                } else if ((212 < this.pointerX) && (this.pointerX < 235)) {
                    // State 1 forward button, to state 2.
                    this.moveRight();
                }
            } else if ((h < this.pointerY)
                    && (this.pointerY < (h + itemCount
                            * (UiConstants.textOffset + 2)))) {
                // A tap on a visible row opens the item focused by the press.
                this.fire();
            }
        } else if (this.state == 2) {
            // 页签栏区域
            if ((20 < this.pointerY) && (this.pointerY < h)) {

                // State 2 has two back buttons: 5–27 returns to state 0 in two steps, and 39–62
                // returns to state 1.
                if ((5 < this.pointerX) && (this.pointerX < 27)) {
                    // First step left.
                    this.moveLeft();
                    // Second step left, reaching state 0.
                    this.moveLeft();
                } else if ((39 < this.pointerX) && (this.pointerX < 62)) {
                    // One step left, to state 1.
                    this.moveLeft();
                }
            } else if ((h < this.pointerY)
                    && (this.pointerY < (h + itemCount
                            * (UiConstants.textOffset + 2)))) {
                // A tap on a visible offline row opens the item the press focused.
                this.fire();
            }
        }

        // 触发画面显示
        this.repaint();
    }

    /**
     * 处理软键被按下的情况
     */
    private void handleSoftKey() {
        // menuTab was set by the last drawBottomBar: 1 means quick reply is offered, and any other
        // value means the system menu.
        switch (this.menuTab) {
        case 1: // 快速回复
            // The focused expandable list becomes current, so the reply goes to its focused item.
            if (MMIDlet.onlineList.highlighted) {
                // The friends list is checked first.
                this.currentList = MMIDlet.onlineList;
            } else if (MMIDlet.strangerList.highlighted) {
                // Falls back to the stranger list when it has focus.
                this.currentList = MMIDlet.strangerList;
            }
            // menuTab 1 was only set for a focused, online, unmarked user item, so
            // currentChat.user is set when this branch runs.
            if (null != this.currentList) {
                // The selection is read again here rather than reusing the one from drawing.
                MMIDlet.currentChat = this.currentList.getSelected();
                // The reply target becomes the MIDlet's current contact.
                this.midlet.currentContact = MMIDlet.currentChat.user;
                // Opens the message editor for that contact.
                this.midlet.showWriteMessage();
            }
            // Stops so quick reply does not also open the system menu.
            break;
        
        default: // 系统菜单
            // Any other menuTab opens the help/system menu.
            this.midlet.showHelpMenu();
            break;
        }
       
    }

    /**
     * 处理等待中的事件(如画面动画和列表滚动)
     */
    public final void run() {
        // Loops forever on the canvas monitor. It sleeps in wait while wakeFlags is EVENT_NONE,
        // and otherwise requests one repaint per cycle.
        while (true) {
            // 没有事件需要处理时线程等待
            synchronized (this) {
                // The flag check is in a loop so a notify that found no flags set, such as from
                // clearWakeFlag, goes straight back to waiting.
                while (this.wakeFlags == MainScreen.EVENT_NONE) {
                    try {
                        // wait releases the monitor, so setWakeFlag and clearWakeFlag can run and
                        // call notify.
                        this.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Reset before each requested repaint, so the sleep below uses whatever time paint
            // records.
            timeEnd = 0;
            // repaint only queues a paint, so the thread's timing does not depend on paint having
            // finished.
            repaint();
            // 画面刷新耗时小于timeOut时，线程暂停一段时间
            if (this.timeEnd < this.timeOut) {
                // Sleeps for the rest of the interval. Example: timeOut 100 and timeEnd 30 give a
                // 70 ms sleep.
                try {
                    // With timeOut at 1000 from checkRepaintFlag, auto-scroll advances about once
                    // per second.
                    Thread.sleep(this.timeOut - this.timeEnd);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 设定事件
     */
    public final synchronized void setWakeFlag(int flag) {
        // Flags are ORed in, so several events can be active at once.
        this.wakeFlags |= flag;
        // Wakes the waiting run thread so repainting starts at once.
        this.notify();
    }

    /**
     * 移除事件
     */
    public final synchronized void clearWakeFlag(int flag) {
        // 除去对象
        this.wakeFlags &= ~flag;

        // 如果有停止动画请求
        if ((flag & MainScreen.EVENT_ANIMATION) == MainScreen.EVENT_ANIMATION) {

            // 移除动画精灵，以减少内存开销
            this.sprite = null;

        }
        // Also wakes run, which finds wakeFlags empty and waits again, or keeps repainting for the
        // flags that remain.
        this.notify();
    }

    /*
     * （非 Javadoc）
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
     *      javax.microedition.lcdui.Displayable)
     */
    public final void commandAction(Command c, Displayable d) {
        // 主菜单命令
        if (c == this.mainCommand) {
            // Goes through keyPressed as -6, so the main list opens on the next paint by the same
            // path as the raw key.
            this.keyPressed(-6);

            // I858和PAN_VS6直接打开消息列表
            if ((-1 != MMIDlet.clientInfo.indexOf("SAM_I858"))
                    || (-1 != MMIDlet.clientInfo.indexOf("PAN_VS6"))) {
                // These two clients are skipped by the -6 case in handleKeyEvent, so the list is
                // opened directly here.
                this.midlet.showMainList();
            }
        }
        // 退出命令
        else if (c == this.exitCommand) {
            // Hands the exit on to the MIDlet's own handler, using the shared UiConstants command.
            this.midlet.commandAction(UiConstants.exitCommand, this);
        }
    }

    /**
     * 陌生人列表展开时，选中陌生人页签
     */
    public final void cancelStrangers() {
        // Only when the stranger list is expanded: focus goes back to its tab and the list loses
        // its highlight.
        if (this.strangerTab.online) {
            // The stranger tab takes focus.
            this.strangerTab.highlighted = true;
            // The stranger list loses its highlight.
            MMIDlet.strangerList.highlighted = false;
        }
    }

    /**
     * 好友列表展开时，选中好友页签
     */
    public final void cancelFriends() {
        // Only when the friends list is expanded: focus goes back to its tab and the list loses
        // its highlight.
        if (this.onlineTab.online) {
            // The friends tab takes focus.
            this.onlineTab.highlighted = true;
            // The friends list loses its highlight.
            MMIDlet.onlineList.highlighted = false;
        }
    }
}
