/*
 * Runs the full-screen main contact screen. It loads a packed image resource, then paints a header
 * clock, a three-tab menu bar, collapsible friend and stranger panels with their lists, and a
 * bottom bar of soft-key labels and status icons. Key events only record the key and request a
 * repaint, and paint then runs dispatchKey, so key handling and drawing share the paint thread.
 * screenState picks the tab, and currentPage is the list that receives navigation and selection. A
 * thread started in the constructor waits while flags is zero and otherwise repaints every
 * frameDelay ms, which drives the loading animation (bit 1) and pointer auto-scroll (bits 2 and
 * 4). initLayout must run before normal painting because it clears loading and positions the
 * lists.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas for the main screen, and also the Runnable behind its repaint thread and the listener for
 * its soft-key commands on some platforms.
 */
final class GameCanvas extends Canvas
    implements Runnable, CommandListener {

    /**
     * Static images filled by loadImages and shared by every instance; the constructor loads them
     * only while tabImage is still null.
     */
    public static Image tabImage;
    public static Image headerImage;
    public static Image iconSheet;
    public static Image footerImage;
    public static Image backgroundImage;
    public static Image buttonSheet;

    /**
     * Pack entry 5, drawn on the loading screen; initLayout sets it to null once loading ends.
     */
    public Image previewImage;
    /**
     * Two-frame animation built from pack entry 4; clearFlag(1) sets it to null, and every use
     * checks for null first.
     */
    Sprite animSprite;

    /**
     * Bit 1 runs the loading animation, bit 2 auto-scrolls down and bit 4 auto-scrolls up; run()
     * blocks while this is zero.
     */
    public int flags = 0;
    public int pointerX;
    public int pointerY;

    /**
     * Set by keyPressed and keyRepeated, then consumed at the start of the next paint.
     */
    boolean keyPending = false;
    boolean pointerHeld = false;
    private int lastKeyCode;

    /**
     * Active tab, 0 to 2: 0 shows the friend and stranger panels, and 1 and 2 show secondTabList
     * and thirdTabList.
     */
    private int screenState = 0;
    MessageList currentPage;
    /**
     * Set on every bottom-bar paint: 1 when the selected row is an actionable contact, otherwise
     * 3. handleMenuKey reads it so the right soft key matches the label on screen.
     */
    byte menuMode = 0;

    /**
     * Reused on every header paint instead of being allocated each frame.
     */
    static Calendar calendar = Calendar.getInstance();
    static Date now = new Date();
    static StringBuffer timeText = new StringBuffer(5);

    private MMIDlet midlet;
    private Command menuCommand = new Command("主菜单", Command.OK, 0);
    private Command exitCommand = new Command("退出", Command.EXIT, 0);
    /**
     * True only on platforms that also get soft-key commands; it makes the bottom bar draw label
     * row 4.
     */
    private boolean useCommandKeys = false;
    /**
     * Set when the image pack cannot be read; paint then shows only a text message.
     */
    private boolean imageLoadFailed = false;
    /**
     * Tells keyReleased whether the last press has already been painted.
     */
    private boolean keyHandled = false;

    MenuItem friendPanel;
    MenuItem strangerPanel;

    /**
     * Read by paintError, which draws them only while showError is true.
     */
    String errorMessage = null;
    Exception lastException = null;
    boolean showError = false;
    /**
     * Holds the tab-0 list while another tab is shown, so paint can restore it on return to tab 0.
     */
    MessageList pendingPage;
    boolean loading = true;
    /**
     * Milliseconds between repaint-thread frames; checkEdgeScroll raises it to 1000 for
     * auto-scroll.
     */
    int frameDelay = 100;
    long frameStartTime = 0L;
    long frameTime = 0L;

    /**
     * Builds the screen, but loading stays true until initLayout runs, so keys are ignored and the
     * loading status is painted.
     */
    public GameCanvas(MMIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        try {
            // Images are static, so a later instance skips the load and reuses them.
            if (tabImage == null) {
                loadImages();
            }
        } catch (IOException e) {
            // The failure is only recorded; paint checks it and shows the error text instead of
            // the screen.
            imageLoadFailed = true;
        }
        friendPanel = new MenuItem("好友");
        strangerPanel = new MenuItem("陌生人");
        // The thread starts immediately but blocks in run() until some flag is set.
        new Thread(this).start();
    }

    /**
     * Resets to tab 0 with both panels collapsed and focus on the friend header, then positions
     * every list.
     */
    public final void initLayout() {
        screenState = 0;
        currentPage = MMIDlet.friendList;
        pendingPage = null;
        // The first panel row starts below the header band plus one third of headerImage, because
        // that image stacks three tab strips.
        int top = Ui.itemHeight + headerImage.getHeight() / 3;
        // The friend list sits one row below the friend header. The stranger list sits two rows
        // below, under the stranger header.
        MMIDlet.friendList.setY(Ui.rowHeight + top);
        MMIDlet.strangerList.setY(Ui.rowHeight * 2 + top);
        // The other two tabs have no panel header, so their lists start right at the top of the
        // content area.
        MMIDlet.secondTabList.setY(top);
        MMIDlet.thirdTabList.setY(top);
        MMIDlet.friendList.visible = false;
        MMIDlet.friendList.highlight = false;
        MMIDlet.strangerList.visible = false;
        MMIDlet.strangerList.highlight = false;
        MenuItem friend = friendPanel;
        strangerPanel.checked = false;
        friend.checked = false;
        friendPanel.highlighted = true;
        strangerPanel.highlighted = false;
        friendPanel.y = top;
        strangerPanel.y = Ui.rowHeight + top;
        // these handsets get real soft-key commands instead of drawn labels
        if (-1 != MMIDlet.platform.indexOf("NEC_N850") ||
            -1 != MMIDlet.platform.indexOf("NEC_NQ") ||
            -1 != MMIDlet.platform.indexOf("NEC_AG") ||
            -1 != MMIDlet.platform.indexOf("NEC_NK") ||
            -1 != MMIDlet.platform.indexOf("SAM_I858") ||
            -1 != MMIDlet.platform.indexOf("PAN_VS6")) {
            // On the listed platforms the soft keys are real commands handled by commandAction.
            setCommandListener(this);
            addCommand(menuCommand);
            addCommand(exitCommand);
            // Two of the listed platforms get commands but keep the drawn labels; only the others
            // switch to label row 4.
            if (-1 == MMIDlet.platform.indexOf("SAM_I858") &&
                -1 == MMIDlet.platform.indexOf("PAN_VS6")) {
                useCommandKeys = true;
            }
        }
        previewImage = null;
        // Clearing loading enables dispatchKey and switches paint from the status screen to the
        // tabs.
        loading = false;
        keyPending = false;
    }

    // the resource packs several images, each prefixed by a 16-bit length
    private void loadImages() throws IOException {
        // The pack starts with an entry count byte, followed by entries that each begin with a
        // 16-bit big-endian length and then the image bytes.
        InputStream in = getClass().getResourceAsStream("/res/i.png");
        Image spriteSheet = null;
        byte[] data;
        try {
            data = MMIDlet.readStreamBytes(in, 0, (byte) 2);
        } finally {
            // The stream is closed even when the read throws.
            in.close();
        }
        // The count is read as a signed byte, so a value above 127 is negative and the loop then
        // loads nothing.
        byte count = data[0];
        int offset = 0;
        int pos = 1;
        for (int i = 0; i < count; i++) {
            // The two bytes combine high byte first; for example 0x01 and 0x2C give 256 + 44 = 300
            // bytes.
            int len = (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF;
            pos += 2;
            // An entry's position in the pack fixes which field it fills. Entries past index 7 are
            // skipped, but their lengths still advance pos.
            if (0 == i) {
                iconSheet = Image.createImage(data, pos, len);
            } else if (1 == i) {
                tabImage = Image.createImage(data, pos, len);
            } else if (2 == i) {
                footerImage = Image.createImage(data, pos, len);
            } else if (3 == i) {
                headerImage = Image.createImage(data, pos, len);
            } else if (4 == i) {
                spriteSheet = Image.createImage(data, pos, len);
            } else if (5 == i) {
                previewImage = Image.createImage(data, pos, len);
            } else if (6 == i) {
                backgroundImage = Image.createImage(data, pos, len);
            } else if (7 == i) {
                buttonSheet = Image.createImage(data, pos, len);
            }
            // Moves past the image bytes to the next entry's length prefix.
            pos += len;
        }
        // The sprite sheet holds two frames side by side, so each frame is half the sheet width
        // and the full height.
        animSprite = new Sprite(spriteSheet, spriteSheet.getWidth() / 2,
            spriteSheet.getHeight());
        animSprite.setFrameSequence(new int[]{0, 1});
        animSprite.setPosition(55, 14);
    }

    /**
     * Runs inside paint for the key saved by keyPressed. It does nothing while loading.
     */
    private void dispatchKey(int keyCode) {
        if (loading) {
            return;
        }
        int gameAction = 0;
        // Raw key codes are tested before game actions, so 2, 8, # and * page or jump through the
        // focused list even if the device maps them to a game action.
        switch (keyCode) {
            case Canvas.KEY_NUM2: // '2'
                // Paging applies only while the list itself has focus, not its panel header.
                if (currentPage != null && currentPage.highlight) {
                    currentPage.pageUp();
                }
                return;

            case Canvas.KEY_NUM8: // '8'
                if (currentPage != null && currentPage.highlight) {
                    currentPage.pageDown();
                }
                return;

            case Canvas.KEY_POUND: // '#'
                if (currentPage != null && currentPage.highlight) {
                    currentPage.selectLast();
                }
                return;

            case Canvas.KEY_NUM5: // '5'
                ChatSession session;
                // Key 5 opens the next unread session: it syncs the session, then looks up the
                // first queued sender in contacts and, failing that, in strangers.
                if ((session = MMIDlet.nextUnreadSession()) != null) {
                    session.sync(MMIDlet.currentUser);
                    String name = (String) midlet.messageQueue.senders.elementAt(0);
                    Contact contact;
                    if ((contact = (Contact) MMIDlet.contacts.get(name)) == null) {
                        contact = (Contact) MMIDlet.strangers.get(name);
                    }
                    // An unknown sender leaves currentContact unchanged.
                    if (contact == null) {
                        return;
                    }
                    midlet.currentContact = contact;
                }
                return;

            case Canvas.KEY_STAR: // '*'
                if (currentPage != null && currentPage.highlight) {
                    currentPage.reset();
                }
                return;

            // commandAction injects this code for the menu command. On the two platforms that open
            // the main menu directly there, it is ignored here so the menu does not open twice.
            case -6:
                if (-1 != MMIDlet.platform.indexOf("SAM_I858") ||
                    -1 != MMIDlet.platform.indexOf("PAN_VS6")) {
                    return;
                }
                midlet.showMainMenu();
                return;

            // handleMenuKey picks the contact menu or the options menu from menuMode.
            case -7:
                handleMenuKey();
                return;

            default:
                // Any other key is mapped to a game action and handled by the second switch.
                gameAction = getGameAction(keyCode);
                // fall through
        }
        switch (gameAction) {
            case Canvas.FIRE:
                toggleSelection();
                return;

            case Canvas.UP:
                activateUp();
                return;

            case Canvas.DOWN:
                activateDown();
                return;

            case Canvas.RIGHT:
                moveNext();
                return;

            case Canvas.LEFT:
                movePrevious();
                return;

            default:
                return;
        }
    }

    /**
     * Draws the message at the top, then the exception text one character per line, 10 px apart,
     * down the left edge. Any exception thrown while drawing goes back to paint, which stops the
     * frame.
     */
    private void paintError(Graphics g) throws Exception {
        if (showError) {
            g.setColor(150, 0, 0);
            g.drawString(errorMessage, 5, 0, Graphics.LEFT | Graphics.TOP);
            int y = 10;
            for (int i = 0; i < lastException.toString().length(); i++) {
                g.drawString("" + lastException.toString().charAt(i), 5, y, Graphics.LEFT | Graphics.TOP);
                y += 10;
            }
        }
    }

    /**
     * In tabs 1 and 2 this steps back one tab. In tab 0 it collapses whichever panel has focus
     * inside its list and returns focus to that panel's header.
     */
    private void movePrevious() {
        if (screenState > 0) {
            screenState--;
        } else if (screenState == 0) {
            // Focus is inside the expanded stranger list, because neither header is highlighted.
            if (strangerPanel.checked && !friendPanel.highlighted) {
                strangerPanel.checked = false;
                MMIDlet.strangerList.visible = false;
                currentPage = MMIDlet.strangerList;
                MMIDlet.strangerList.highlight = false;
                strangerPanel.highlighted = true;
            } else if (friendPanel.checked && !strangerPanel.highlighted) {
                friendPanel.checked = false;
                currentPage = MMIDlet.friendList;
                MMIDlet.friendList.visible = false;
                MMIDlet.friendList.highlight = false;
                // The friend list area is visibleRows rows of rowHeight + 1 px. For example, 5
                // rows of 14 px is 75 px, and the stranger header and list move back up by that
                // much.
                int offset = Ui.visibleRows * (Ui.rowHeight + 1);
                strangerPanel.y -= offset;
                MMIDlet.strangerList.setY(MMIDlet.strangerList.getY() - offset);
                friendPanel.highlighted = true;
            }
        }
    }

    /**
     * Advances at most to tab 2.
     */
    private void moveNext() {
        if (screenState < 2) {
            if (screenState == 0) {
                // Only the tab-0 list is remembered; tabs 1 and 2 are restored from MMIDlet in
                // paint.
                pendingPage = currentPage;
            }
            screenState++;
        }
    }

    /**
     * In tab 0, focus moves down in this order: friend header, friend list (only if expanded and
     * not empty), stranger header, stranger list. In other tabs it just moves the current list
     * down.
     */
    private void activateDown() {
        MessageList list;
        if (screenState == 0) {
            if (friendPanel.highlighted) {
                friendPanel.highlighted = false;
                // A collapsed or empty friend panel passes focus straight to the stranger header.
                if (friendPanel.checked) {
                    if (MMIDlet.friendList.size() > 0) {
                        list = MMIDlet.friendList;
                        currentPage = list;
                        list.highlight = true;
                    } else {
                        strangerPanel.highlighted = true;
                    }
                } else {
                    strangerPanel.highlighted = true;
                }
                return;
            }
            if (strangerPanel.highlighted) {
                // The stranger header passes focus down only into a non-empty expanded list;
                // otherwise focus stays put.
                if (strangerPanel.checked &&
                    MMIDlet.strangerList.size() > 0) {
                    strangerPanel.highlighted = false;
                    MMIDlet.strangerList.highlight = true;
                }
                return;
            }
            // Focus is inside a list here, because neither header is highlighted.
            if (currentPage == MMIDlet.strangerList) {
                list = MMIDlet.strangerList;
            } else {
                if (currentPage != MMIDlet.friendList) {
                    return;
                }
                // At the last friend row, focus leaves the list for the stranger header instead of
                // moving.
                if (currentPage.isAtEnd()) {
                    strangerPanel.highlighted = true;
                    MMIDlet.friendList.highlight = false;
                    return;
                }
                list = MMIDlet.friendList;
            }
        } else {
            if (currentPage == null) {
                return;
            }
            list = currentPage;
        }
        // Reached for the stranger list, the friend list before its end, and the current list of
        // tabs 1 and 2.
        list.moveDown();
    }

    /**
     * Mirrors activateDown. The friend header is the top stop, and the top row of each list passes
     * focus back to its own header.
     */
    private void activateUp() {
        MessageList list;
        if (screenState == 0) {
            if (friendPanel.highlighted) {
                return;
            }
            // From the stranger header, focus enters the friend list at its current selection if
            // that list is expanded and not empty; otherwise it goes to the friend header.
            if (strangerPanel.highlighted) {
                strangerPanel.highlighted = false;
                if (friendPanel.checked &&
                    MMIDlet.friendList.size() > 0) {
                    list = MMIDlet.friendList;
                    currentPage = list;
                    list.highlight = true;
                } else {
                    friendPanel.highlighted = true;
                }
                return;
            }
            if (currentPage == MMIDlet.strangerList) {
                // At the first stranger row, focus returns to the stranger header.
                if (currentPage.isAtStart()) {
                    strangerPanel.highlighted = true;
                    MMIDlet.strangerList.highlight = false;
                    return;
                }
                list = MMIDlet.strangerList;
            } else {
                if (currentPage != MMIDlet.friendList) {
                    return;
                }
                if (currentPage.isAtStart()) {
                    friendPanel.highlighted = true;
                    MMIDlet.friendList.highlight = false;
                    return;
                }
                list = MMIDlet.friendList;
            }
        } else {
            if (currentPage == null) {
                return;
            }
            list = currentPage;
        }
        list.moveUp();
    }

    /**
     * In tab 0, fire on a highlighted header expands or collapses that panel. Fire inside a list,
     * or in any other tab, opens the selected item.
     */
    private void toggleSelection() {
        GameCanvas self;
        if (screenState == 0) {
            if (friendPanel.highlighted) {
                friendPanel.checked = !friendPanel.checked;
                MMIDlet.friendList.visible = friendPanel.checked;
                if (friendPanel.checked) {
                    // An empty friend list is still expanded, but focus stays on its header.
                    if (MMIDlet.friendList.size() > 0) {
                        friendPanel.highlighted = false;
                        MMIDlet.friendList.highlight = true;
                    } else {
                        MMIDlet.friendList.highlight = false;
                    }
                    currentPage = MMIDlet.friendList;
                    // Only one panel is open at a time, so expanding friends collapses strangers
                    // and pushes the stranger header and list down by the friend list height.
                    strangerPanel.checked = false;
                    MMIDlet.strangerList.visible = false;
                    int offset = Ui.visibleRows * (Ui.rowHeight + 1);
                    strangerPanel.y += offset;
                    MMIDlet.strangerList.setY(offset + MMIDlet.strangerList.getY());
                } else {
                    // Collapsing friends pulls the stranger header and list back up by the same
                    // height.
                    int offset = Ui.visibleRows * (Ui.rowHeight + 1);
                    strangerPanel.y -= offset;
                    MMIDlet.strangerList.setY(MMIDlet.strangerList.getY() - offset);
                }
                return;
            }
            if (strangerPanel.highlighted) {
                strangerPanel.checked = !strangerPanel.checked;
                MMIDlet.strangerList.visible = strangerPanel.checked;
                if (strangerPanel.checked) {
                    currentPage = MMIDlet.strangerList;
                    // Opening strangers while friends are open collapses friends and pulls the
                    // stranger section back up first.
                    if (friendPanel.checked) {
                        friendPanel.checked = false;
                        MMIDlet.friendList.visible = false;
                        int offset = Ui.visibleRows * (Ui.rowHeight + 1);
                        strangerPanel.y -= offset;
                        MMIDlet.strangerList.setY(MMIDlet.strangerList.getY() - offset);
                    }
                }
                // Focus stays on the stranger header after a toggle, so the current list loses its
                // highlight.
                currentPage.highlight = false;
                return;
            }
            self = this;
        } else {
            self = this;
        }
        self.openCurrentItem();
    }

    /**
     * Stores the selection in MMIDlet.selectedItem, then opens a contact or a session by item
     * type; other types and a null selection do nothing.
     */
    private void openCurrentItem() {
        if (currentPage != null) {
            MMIDlet.selectedItem = currentPage.getSelected();
            if (MMIDlet.selectedItem != null) {
                if (MMIDlet.selectedItem.type == ListItem.TYPE_CONTACT) {
                    midlet.openContact(MMIDlet.selectedItem.contact);
                } else if (MMIDlet.selectedItem.type == ListItem.TYPE_SESSION) {
                    midlet.openSession(MMIDlet.selectedItem.session);
                }
            }
        }
    }

    /**
     * Fills the 128 px title band, then draws the first icon, the title and an H:MM clock.
     */
    private static void paintHeader(Graphics g) {
        g.setColor(4750057);
        g.fillRect(0, 0, 128, Ui.itemHeight);
        drawRegion(iconSheet, 0, 0, Ui.iconSize, Ui.iconSize, 11, 0, g);
        g.setColor(0xffffff);
        g.drawString("Prinofen", Ui.iconSize + 12, 0,
            Graphics.LEFT | Graphics.TOP);
        now.setTime(System.currentTimeMillis());
        calendar.setTime(now);
        timeText.delete(0, timeText.length());
        // The hour is not padded but the minute is: 9:05 gives "9:05" and 14:30 gives "14:30".
        timeText.append(calendar.get(Calendar.HOUR_OF_DAY)).append(':');
        int minute;
        if ((minute = calendar.get(Calendar.MINUTE)) < 10) {
            timeText.append('0');
        }
        timeText.append(minute);
        // While a new message or invite indicator is shown, the clock moves left to make room, by
        // a different amount on one platform.
        if (MMIDlet.newMessageIndicator || MMIDlet.newInviteIndicator) {
            if (-1 != MMIDlet.platform.indexOf("SE_M608C")) {
                g.drawString(timeText.toString(), 78, 0, Graphics.RIGHT | Graphics.TOP);
            } else {
                g.drawString(timeText.toString(), 103, 0, Graphics.RIGHT | Graphics.TOP);
            }
        } else {
            g.drawString(timeText.toString(), 127, 0, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Draws a sub-rectangle of image by clipping to the destination box and offsetting the whole
     * image. For example, with srcX = 20 the image is drawn at dstX - 20, so its columns 20 and up
     * appear at dstX.
     */
    public static void drawRegion(Image image, int srcX, int srcY, int width,
        int height, int dstX, int dstY, Graphics g) {
        g.setClip(dstX, dstY, width, height);
        g.drawImage(image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
        // Resets the clip to the full screen area. Every later draw relies on this, because the
        // clip is not saved and restored.
        g.setClip(0, 0, 128, Ui.screenWidth);
    }

    protected final void paint(Graphics g) {
        frameStartTime = System.currentTimeMillis();
        // The pending key is applied before drawing, so this frame already shows its effect.
        if (keyPending) {
            dispatchKey(lastKeyCode);
        }
        g.setColor(15199231);
        g.fillRect(0, 0, 128, Ui.screenWidth);
        // Without images nothing else can be drawn, so only the failure text appears.
        if (imageLoadFailed) {
            paintStatus(g);
            return;
        }
        g.drawImage(backgroundImage, 0, Ui.screenWidth / 2,
            Graphics.LEFT | Graphics.VCENTER);
        paintHeader(g);
        // During loading only the status screen and any error text are drawn.
        if (loading) {
            paintStatus(g);
            try {
                paintError(g);
            } catch (Exception e) {
                return;
            }
        } else {
            GameCanvas self;
            MessageList page;
            switch (screenState) {
                case 0:
                    // Returning to tab 0 restores the list that was current when tab 0 was left.
                    if (pendingPage != null) {
                        currentPage = pendingPage;
                        pendingPage = null;
                    }
                    paintPanels(g);
                    break;

                // Tabs 1 and 2 reset currentPage to their own list on every frame.
                case 2:
                    self = this;
                    page = MMIDlet.thirdTabList;
                    self.currentPage = page;
                    break;

                case 1:
                    self = this;
                    page = MMIDlet.secondTabList;
                    self.currentPage = page;
                    break;
            }
            // The list is drawn first, then the tab strip and the bottom bar over it.
            paintList(g);
            paintMenuBar(g);
            paintBottomBar(g);
            // The key is consumed. keyHandled lets keyReleased know the press has been painted.
            keyPending = false;
            keyHandled = true;
            frameTime = System.currentTimeMillis() - frameStartTime;
            try {
                paintError(g);
            } catch (Exception e) {
                return;
            }
        }
    }

    private void paintPanels(Graphics g) {
        friendPanel.paint(g);
        strangerPanel.paint(g);
    }

    /**
     * Shows either the image-load error or the loading screen: the preview image, the version
     * line, the animation and, while bit 1 is set, a progress bar with a stage label.
     */
    private void paintStatus(Graphics g) {
        if (imageLoadFailed) {
            g.setColor(0xFF0000);
            g.drawString("加载图片失败", 1, 1, Graphics.LEFT | Graphics.TOP);
            return;
        }
        int top = 0;
        try {
            // The bar sits below the preview image and one text line. If previewImage is null the
            // exception is swallowed and top stays 0.
            top = Ui.popupHeight + previewImage.getHeight() + Ui.fontHeight + 1;
        } catch (Exception e) {
        }
        int barHeight = 10;
        // Screens up to 128 px tall get a thinner 6 px bar.
        if (Ui.screenWidth <= 128) {
            barHeight = 6;
        }
        if (hasFlag(1)) {
            if (animSprite != null) {
                animSprite.nextFrame();
            }
            g.setColor(4750057);
            // The stage label comes from loadStep: 0 to 3 gives 0, 4 to 7 gives 1, 8 gives 2, and
            // 9 or more gives 3.
            int level = midlet.loadStep < 4 ? 0 : (midlet.loadStep < 8 ? 1 : (midlet.loadStep < 9 ? 2 : 3));
            g.drawString(Labels.loadingText[level], 3, top - Ui.fontHeight - 1, Graphics.LEFT | Graphics.TOP);
            g.setColor(4750057);
            // Each load step fills 11 px of the 110 px outline, so step 5 fills 55 px, half the
            // bar, and step 10 fills all of it.
            g.fillRoundRect(10, top, midlet.loadStep * 11, barHeight, 4, 4);
            g.drawRoundRect(10, top, 110, barHeight, 4, 4);
            g.setColor(5998267);
            g.drawRoundRect(11, top + 1, 108, barHeight - 2, 3, 3);
        }
        if (animSprite != null) {
            animSprite.paint(g);
        }
        if (previewImage != null) {
            g.drawImage(previewImage, 10, Ui.popupHeight, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(4750057);
        g.drawString("版本号:" + MMIDlet.version, 3, Ui.itemHeight + 2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the 15 px bottom bar: two soft-key labels from a five-row button sheet, connection and
     * presence icons, and the unread count, plus a red outline around any bottom-bar hit area
     * under a held pointer.
     */
    private void paintBottomBar(Graphics g) {
        int barY = Ui.screenWidth - 15;
        drawRegion(footerImage, 0, 0, 128, footerImage.getHeight(), 0, barY, g);
        int itemH = buttonSheet.getHeight() / 5;
        // Row 0 is always one label. The other label is row 3 by default, row 1 for an actionable
        // contact, and row 4 with command keys.
        int row = 3;
        // menuMode is set here so the right soft key in handleMenuKey acts on what is drawn.
        menuMode = 3;
        if (screenState == 0 &&
            !friendPanel.highlighted &&
            !strangerPanel.highlighted &&
            currentPage != null) {
            // Also refreshes MMIDlet.selectedItem from the focused row on every frame.
            MMIDlet.selectedItem = currentPage.getSelected();
            if (MMIDlet.selectedItem != null &&
                MMIDlet.selectedItem.type == ListItem.TYPE_CONTACT &&
                !MMIDlet.selectedItem.contact.isBlocked() &&
                !MMIDlet.selectedItem.contact.isPending()) {
                row = 1;
                menuMode = 1;
            }
        }
        if (useCommandKeys) {
            row = 4;
        }
        // swapSoftKeys puts the variable label on the left and the fixed label on the right.
        if (MMIDlet.swapSoftKeys) {
            drawRegion(buttonSheet, 0, row * itemH, buttonSheet.getWidth(), itemH, 5,
                barY + (15 - itemH) / 2, g);
            drawRegion(buttonSheet, 0, 0, buttonSheet.getWidth(), itemH, 128 - (5 + buttonSheet.getWidth()),
                barY + (15 - itemH) / 2, g);
        } else {
            drawRegion(buttonSheet, 0, 0, buttonSheet.getWidth(), itemH, 5,
                barY + (15 - itemH) / 2, g);
            drawRegion(buttonSheet, 0, row * itemH, buttonSheet.getWidth(), itemH, 128 - (5 + buttonSheet.getWidth()),
                barY + (15 - itemH) / 2, g);
        }
        Image icons;
        int iconCol;
        // Connected shows the base icon, overlaid by column 11 while sending or column 12 for
        // other activity. Disconnected shows column 10.
        if (MMIDlet.connection.isConnected()) {
            drawRegion(iconSheet, 0, 0, Ui.iconSize, Ui.iconSize, 31, barY, g);
            if (!MMIDlet.connection.isIdle()) {
                if (MMIDlet.connection.isSending()) {
                    icons = iconSheet;
                    iconCol = 11;
                } else {
                    icons = iconSheet;
                    iconCol = 12;
                }
                drawRegion(icons, iconCol * Ui.iconSize, 0, Ui.iconSize, Ui.iconSize, 31, barY, g);
            }
        } else {
            icons = iconSheet;
            iconCol = 10;
            drawRegion(icons, iconCol * Ui.iconSize, 0, Ui.iconSize, Ui.iconSize, 31, barY, g);
        }
        // Presence icon: column 3 if the first presence flag is set, column 2 if the second is,
        // otherwise column 3 overlaid by column 7.
        if (midlet.presence[0]) {
            drawRegion(iconSheet, Ui.iconSize * 3, 0, Ui.iconSize, Ui.iconSize, Ui.headerHeight, barY, g);
        } else if (midlet.presence[1]) {
            drawRegion(iconSheet, Ui.iconSize * 2, 0, Ui.iconSize, Ui.iconSize, Ui.headerHeight, barY, g);
        } else {
            drawRegion(iconSheet, Ui.iconSize * 3, 0, Ui.iconSize, Ui.iconSize, Ui.headerHeight, barY, g);
            drawRegion(iconSheet, Ui.iconSize * 7, 0, Ui.iconSize, Ui.iconSize, Ui.headerHeight, barY, g);
        }
        drawRegion(iconSheet, Ui.iconSize * 6, 0, Ui.iconSize, Ui.iconSize, 72, barY, g);
        g.setColor(0);
        g.drawString(String.valueOf(ChatSession.totalUnread), 100, barY,
            Graphics.RIGHT | Graphics.TOP);
        // The hit areas are tested left soft key, right soft key, connection icon, presence icon,
        // then the 44 px area at x 72; a pointer outside all of them draws nothing.
        if (pointerHeld && pointerY < barY + Ui.iconSize && pointerY > barY) {
            Graphics outline;
            int outlineX;
            int outlineY;
            int outlineW;
            if (pointerX < 5 + buttonSheet.getWidth() && pointerX > 5) {
                g.setColor(0xFF, 0x00, 0x00);
                outline = g;
                outlineX = 5;
                outlineY = barY;
                outlineW = buttonSheet.getWidth();
            } else if (pointerX < 128 - 5 && pointerX > 128 - (5 + buttonSheet.getWidth())) {
                g.setColor(0xFF, 0x00, 0x00);
                outline = g;
                outlineX = 128 - (5 + buttonSheet.getWidth());
                outlineY = barY;
                outlineW = buttonSheet.getWidth();
            } else if (pointerX < 31 + Ui.iconSize && pointerX > 31) {
                g.setColor(0xFF, 0, 0);
                outline = g;
                outlineX = 31;
                outlineY = barY;
                outlineW = Ui.iconSize;
            } else if (pointerX < Ui.headerHeight + Ui.iconSize && pointerX > Ui.headerHeight) {
                g.setColor(0xFF, 0, 0);
                outline = g;
                outlineX = Ui.headerHeight;
                outlineY = barY;
                outlineW = Ui.iconSize;
            } else {
                if (pointerX >= 72 + 44 || pointerX <= 72) {
                    return;
                }
                g.setColor(0xFF, 0, 0);
                outline = g;
                outlineX = 72;
                outlineY = barY;
                outlineW = 44;
            }
            outline.drawRect(outlineX, outlineY, outlineW, Ui.iconSize);
        }
    }

    /**
     * headerImage stacks one strip per tab, and the strip for screenState is drawn. For example, a
     * 63 px image gives 21 px strips, and tab 2 is read from y = 42.
     */
    private void paintMenuBar(Graphics g) {
        int barTop = Ui.itemHeight;
        drawRegion(headerImage, 0, headerImage.getHeight() / 3 * screenState, 128,
            headerImage.getHeight() / 3, 0, barTop, g);
        // Outlines the tab-strip hotspot under a held pointer. The small boxes use the same
        // coordinates that pointerReleased tests for tab changes, and the wide box marks the
        // current tab label.
        if (pointerHeld) {
            Graphics outline;
            int outlineX;
            int outlineY;
            int outlineW;
            if (screenState == 0) {
                if (pointerX < 140 && pointerX > 40 && pointerY < 45 && pointerY > 24) {
                    g.setColor(0xFF, 0, 0);
                    outline = g;
                    outlineX = 40;
                    outlineY = 24;
                    outlineW = 100;
                } else if (pointerX < 202 && pointerX > 180 && pointerY < 45 && pointerY > 24) {
                    g.setColor(0xFF, 0, 0);
                    outline = g;
                    outlineX = 180;
                    outlineY = 24;
                    outlineW = 22;
                } else {
                    if (pointerX >= 235 || pointerX <= 212 || pointerY >= 45 || pointerY <= 24) {
                        return;
                    }
                    g.setColor(0xFF, 0, 0);
                    outline = g;
                    outlineX = 212;
                    outlineY = 24;
                    outlineW = 23;
                }
            } else if (screenState == 1) {
                if (pointerX < 27 && pointerX > 5 && pointerY < 45 && pointerY > 24) {
                    g.setColor(0xFF, 0, 0);
                    outline = g;
                    outlineX = 5;
                    outlineY = 24;
                    outlineW = 22;
                } else if (pointerX < 180 && pointerX > 60 && pointerY < 45 && pointerY > 24) {
                    g.setColor(0xFF, 0, 0);
                    outline = g;
                    outlineX = 60;
                    outlineY = 24;
                    outlineW = 120;
                } else {
                    if (pointerX >= 235 || pointerX <= 212 || pointerY >= 45 || pointerY <= 24) {
                        return;
                    }
                    g.setColor(0xFF, 0, 0);
                    outline = g;
                    outlineX = 212;
                    outlineY = 24;
                    outlineW = 23;
                }
            } else {
                if (screenState != 2) {
                    return;
                }
                if (pointerX < 27 && pointerX > 5 && pointerY < 45 && pointerY > 24) {
                    g.setColor(0xFF, 0, 0);
                    outline = g;
                    outlineX = 5;
                    outlineY = 24;
                    outlineW = 22;
                } else if (pointerX < 62 && pointerX > 39 && pointerY < 45 && pointerY > 24) {
                    g.setColor(0xFF, 0, 0);
                    outline = g;
                    outlineX = 39;
                    outlineY = 24;
                    outlineW = 23;
                } else {
                    if (pointerX >= 203 || pointerX <= 103 || pointerY >= 45 || pointerY <= 24) {
                        return;
                    }
                    g.setColor(0xFF, 0, 0);
                    outline = g;
                    outlineX = 103;
                    outlineY = 24;
                    outlineW = 100;
                }
            }
            outline.drawRect(outlineX, outlineY, outlineW, 21);
        }
    }

    /**
     * True only if every bit of mask is set, so hasFlag(6) needs both scroll bits.
     */
    private boolean hasFlag(int mask) {
        if ((flags & mask) == mask) {
            return true;
        }
        return false;
    }

    /**
     * While a scroll bit is set, each frame moves the list one row, and the bit is cleared at the
     * list's end or start. With the repaint thread this gives one row per frameDelay.
     */
    private void paintList(Graphics g) {
        if (currentPage != null) {
            GameCanvas self;
            int flag;
            if (hasFlag(2)) {
                currentPage.moveDown();
                if (currentPage.isAtEnd()) {
                    self = this;
                    flag = 2;
                    self.clearFlag(flag);
                }
            } else if (hasFlag(4)) {
                currentPage.moveUp();
                if (currentPage.isAtStart()) {
                    self = this;
                    flag = 4;
                    self.clearFlag(flag);
                }
            }
            currentPage.paint(g);
        }
        // Side borders run from the tab strip down to the bottom bar, and a line is drawn just
        // above the bar.
        int headerBottom = Ui.itemHeight + headerImage.getHeight() / 3;
        g.setColor(5998267);
        g.drawLine(0, headerBottom, 0, Ui.screenWidth - 15);
        g.drawLine(127, headerBottom, 127, Ui.screenWidth - 15);
        g.drawLine(0, Ui.screenWidth - 15 - 1, 127, Ui.screenWidth - 15 - 1);
    }

    /**
     * When the canvas is hidden, held input is dropped and both scroll bits (6 = 2 | 4) are
     * cleared; bit 1 is kept.
     */
    protected final void hideNotify() {
        keyPending = false;
        pointerHeld = false;
        clearFlag(6);
    }

    /**
     * Only records the key; dispatchKey applies it during the repaint.
     */
    protected final void keyPressed(int keyCode) {
        keyPending = true;
        lastKeyCode = keyCode;
        keyHandled = false;
        repaint();
    }

    /**
     * Clears the pending flag only if paint has already handled the press.
     */
    protected final void keyReleased(int i) {
        if (keyHandled) {
            keyPending = false;
        }
    }

    /**
     * Same as keyPressed, so a held key keeps moving through the list.
     */
    protected final void keyRepeated(int keyCode) {
        keyPending = true;
        lastKeyCode = keyCode;
        keyHandled = false;
        repaint();
    }

    /**
     * Moves focus and selection to whatever is under the pointer, and can start edge auto-scroll.
     * It needs currentPage set, which initLayout does.
     */
    protected final void pointerDragged(int x, int y) {
        if (loading) {
            return;
        }
        pointerX = x;
        pointerY = y;
        pointerHeld = true;
        boolean moved = false;
        int headerBottom = Ui.itemHeight + headerImage.getHeight() / 3;
        int visibleCount;
        // Only visibleRows rows are ever on screen, so hit areas use at most that many rows.
        if ((visibleCount = currentPage.size()) > Ui.visibleRows) {
            visibleCount = Ui.visibleRows;
        }
        // Friend header row plus the visible rows. For example, 3 items with 14 px rows give
        // headerBottom + 4 * 15 = headerBottom + 60.
        int listBottom = headerBottom + (1 + visibleCount) * (Ui.rowHeight + 1);
        l1:
        {
            int rowY;
            int offset;
            if (screenState == 0) {
                // With both panels collapsed there are just two header rows, each highlightHeight
                // tall.
                if (!friendPanel.checked && !strangerPanel.checked) {
                    if (pointerY > headerBottom && pointerY < headerBottom + Ui.highlightHeight) {
                        friendPanel.highlighted = true;
                        strangerPanel.highlighted = false;
                        MMIDlet.friendList.highlight = false;
                    } else if (pointerY > headerBottom + Ui.highlightHeight && pointerY < headerBottom + Ui.highlightHeight * 2) {
                        friendPanel.highlighted = false;
                        strangerPanel.highlighted = true;
                        MMIDlet.friendList.highlight = false;
                    }
                } else if (friendPanel.checked && !strangerPanel.checked) {
                    if (pointerY > headerBottom && pointerY < headerBottom + Ui.highlightHeight) {
                        strangerPanel.highlighted = false;
                        friendPanel.highlighted = true;
                        MMIDlet.friendList.highlight = false;
                    } else if (pointerY > headerBottom + Ui.highlightHeight && pointerY < listBottom) {
                        if (MMIDlet.friendList.size() > 0) {
                            strangerPanel.highlighted = false;
                            friendPanel.highlighted = false;
                            MMIDlet.friendList.highlight = true;
                            currentPage = MMIDlet.friendList;
                            MessageList list1 = currentPage;
                            rowY = pointerY - headerBottom;
                            offset = Ui.highlightHeight;
                            list1.row = (rowY - offset) / (Ui.rowHeight + 1);
                            currentPage.selected = currentPage.row + currentPage.top;
                            moved = checkEdgeScroll();
                        }
                    } else if (pointerY > headerBottom + (1 + Ui.visibleRows) * (Ui.rowHeight + 1) && pointerY < headerBottom + (1 + Ui.visibleRows) * (Ui.rowHeight + 1) + Ui.highlightHeight) {
                        friendPanel.highlighted = false;
                        strangerPanel.highlighted = true;
                        MMIDlet.friendList.highlight = false;
                    }
                } else if (strangerPanel.checked && !friendPanel.checked) {
                    if (pointerY > headerBottom && pointerY < headerBottom + Ui.highlightHeight) {
                        strangerPanel.highlighted = false;
                        friendPanel.highlighted = true;
                        MMIDlet.strangerList.highlight = false;
                    } else if (pointerY > headerBottom + Ui.highlightHeight && pointerY < headerBottom + Ui.highlightHeight * 2) {
                        strangerPanel.highlighted = true;
                        friendPanel.highlighted = false;
                        MMIDlet.strangerList.highlight = false;
                    } else if (pointerY > headerBottom + Ui.highlightHeight * 2 && pointerY < headerBottom + Ui.highlightHeight * 2 + visibleCount * (Ui.rowHeight + 1) && MMIDlet.strangerList.size() > 0) {
                        strangerPanel.highlighted = false;
                        friendPanel.highlighted = false;
                        MMIDlet.strangerList.highlight = true;
                        currentPage = MMIDlet.strangerList;
                        currentPage.row = (pointerY - headerBottom - Ui.highlightHeight * 2) / (Ui.rowHeight + 1);
                        currentPage.selected = currentPage.row + currentPage.top;
                        checkEdgeScroll();
                        // Returns directly, skipping the repaint and scroll clearing below.
                        return;
                    }
                }
            } else {
                GameCanvas self;
                MessageList page;
                if (screenState == 1) {
                    // Lists in tabs 1 and 2 start right at headerBottom, with no header row.
                    if (pointerY <= headerBottom || pointerY >= headerBottom + visibleCount * (Ui.rowHeight + 1)) {
                        break l1;
                    }
                    self = this;
                    page = MMIDlet.secondTabList;
                } else {
                    if (screenState != 2 || pointerY <= headerBottom || pointerY >= headerBottom + visibleCount * (Ui.rowHeight + 1)) {
                        break l1;
                    }
                    self = this;
                    page = MMIDlet.thirdTabList;
                }
                self.currentPage = page;
                MessageList list2 = currentPage;
                rowY = pointerY;
                offset = headerBottom;
                list2.row = (rowY - offset) / (Ui.rowHeight + 1);
                currentPage.selected = currentPage.row + currentPage.top;
                moved = checkEdgeScroll();
            }
        }
        // If no auto-scroll started, repaint at once and stop any scroll; a running scroll is
        // repainted by the thread instead.
        if (!moved) {
            repaint();
            clearFlag(6);
        }
    }

    // starts auto-scrolling when the pointer rests on the first or last visible row
    private boolean checkEdgeScroll() {
        // A 1000 ms delay gives one row per second. If the matching bit is already set this
        // returns false, so pointerDragged's clearFlag(6) stops the scroll on the next drag over
        // that row.
        if (currentPage.row == 0 && !hasFlag(4)) {
            frameDelay = 1000;
            setFlag(4);
            return true;
        }
        if (currentPage.row == Ui.visibleRows - 1 && !hasFlag(2)) {
            frameDelay = 1000;
            setFlag(2);
            return true;
        }
        return false;
    }

    /**
     * A press is handled as a drag, so a tap first moves focus, and pointerReleased then acts on
     * it.
     */
    protected final void pointerPressed(int x, int y) {
        pointerDragged(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        // During loading, any tap is queued as a key 5 press.
        if (loading) {
            keyPressed(Canvas.KEY_NUM5);
            return;
        }
        GameCanvas self;
        int flag;
        // Lifting the pointer always stops auto-scroll.
        if (hasFlag(2)) {
            self = this;
            flag = 2;
            self.clearFlag(flag);
        }
        if (hasFlag(4)) {
            self = this;
            flag = 4;
            self.clearFlag(flag);
        }
        pointerX = x;
        pointerY = y;
        pointerHeld = false;
        int headerBottom = Ui.itemHeight + headerImage.getHeight() / 3;
        int visibleCount;
        if ((visibleCount = currentPage.size()) > Ui.visibleRows) {
            visibleCount = Ui.visibleRows;
        }
        int listBottom = headerBottom + (1 + visibleCount) * (Ui.rowHeight + 1);
        // In the bottom bar: x 0 to 50 opens the main menu, 190 to 240 acts as the right soft key,
        // 80 to 100 goes to the previous message, 100 to 120 to the next, and 145 to 190 opens the
        // next unread sender.
        if (pointerY < Ui.screenWidth && pointerY > Ui.screenWidth - 15) {
            if (pointerX < 50 && pointerX > 0) {
                midlet.showMainMenu();
            } else if (pointerX < 240 && pointerX > 190) {
                dispatchKey(-7);
            } else if (pointerX < 100 && pointerX > 80) {
                midlet.previousMessage();
            } else if (pointerX < 120 && pointerX > 100) {
                midlet.nextMessage();
            } else {
                ChatSession session;
                if (pointerX < 190 && pointerX > 145 && (session = MMIDlet.nextUnreadSession()) != null) {
                    session.sync(MMIDlet.currentUser);
                    String name = (String) midlet.messageQueue.senders.elementAt(0);
                    Contact contact;
                    if ((contact = (Contact) MMIDlet.contacts.get(name)) == null) {
                        contact = (Contact) MMIDlet.strangers.get(name);
                    }
                    if (contact == null) {
                        return;
                    }
                    midlet.currentContact = contact;
                }
            }
        } else if (screenState == 0) {
            // On the tab strip, the small boxes move one or two tabs to the right.
            if (pointerY > Ui.itemHeight && pointerY < headerBottom) {
                if (pointerX < 202 && pointerX > 180) {
                    moveNext();
                } else if (pointerX < 235 && pointerX > 212) {
                    moveNext();
                    moveNext();
                }
            } else if (!friendPanel.checked && !strangerPanel.checked
                ? pointerY > headerBottom && pointerY < headerBottom + Ui.highlightHeight * 2
                : friendPanel.checked && !strangerPanel.checked
                ? pointerY > headerBottom && pointerY < listBottom
                    || pointerY > headerBottom + (1 + Ui.visibleRows) * (Ui.rowHeight + 1)
                    && pointerY < headerBottom + (1 + Ui.visibleRows) * (Ui.rowHeight + 1) + Ui.highlightHeight
                : strangerPanel.checked && !friendPanel.checked && pointerY > headerBottom
                    && pointerY < headerBottom + Ui.highlightHeight * 2 + visibleCount * (Ui.rowHeight + 1)) {
                toggleSelection();
            }
        } else if (screenState == 1) {
            // In tab 1 the left box goes back and the right box goes forward.
            if (pointerY > Ui.itemHeight && pointerY < headerBottom) {
                if (pointerX < 27 && pointerX > 5) {
                    movePrevious();
                } else if (pointerX < 235 && pointerX > 212) {
                    moveNext();
                }
            } else if (pointerY > headerBottom && pointerY < headerBottom + visibleCount * (Ui.rowHeight + 1)) {
                toggleSelection();
            }
        } else if (screenState == 2) {
            if (pointerY > Ui.itemHeight && pointerY < headerBottom) {
                // In tab 2 the first box goes back two tabs and the second box goes back one.
                if (pointerX < 27 && pointerX > 5) {
                    movePrevious();
                    movePrevious();
                } else if (pointerX < 62 && pointerX > 39) {
                    movePrevious();
                }
            } else if (pointerY > headerBottom && pointerY < headerBottom + visibleCount * (Ui.rowHeight + 1)) {
                toggleSelection();
            }
        }
        repaint();
    }

    /**
     * With menuMode 1, opens the contact menu for the selection in whichever tab-0 list has focus;
     * otherwise opens the options menu.
     */
    private void handleMenuKey() {
        if (1 == menuMode) {
            GameCanvas self;
            MessageList page;
            if (MMIDlet.friendList.highlight) {
                self = this;
                page = MMIDlet.friendList;
                self.currentPage = page;
            } else if (MMIDlet.strangerList.highlight) {
                self = this;
                page = MMIDlet.strangerList;
                self.currentPage = page;
            }
            if (currentPage != null) {
                MMIDlet.selectedItem = currentPage.getSelected();
                // menuMode is 1 only when the last paint found a contact selected, so selectedItem
                // is expected to be present here.
                midlet.currentContact = MMIDlet.selectedItem.contact;
                midlet.showContactMenu();
            }
        } else {
            midlet.showOptionsMenu();
        }
    }

    /**
     * Waits on this object's monitor while no flag is set; setFlag and clearFlag notify it.
     * Otherwise it repaints and sleeps the rest of frameDelay.
     */
    public final void run() {
        while (true) {
            synchronized (this) {
                while (flags == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            frameTime = 0L;
            repaint();
            // For example, frameDelay 100 and frameTime 30 give a 70 ms sleep.
            if (frameTime < frameDelay) {
                try {
                    Thread.sleep(frameDelay - frameTime);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Synchronized so the bit change and notify pair with the wait in run().
     */
    public final synchronized void setFlag(int mask) {
        flags |= mask;
        notify();
    }

    /**
     * Clearing bit 1 also drops the sprite, which ends the loading animation.
     */
    public final synchronized void clearFlag(int mask) {
        flags &= ~mask;
        if ((mask & 1) == 1) {
            animSprite = null;
        }
        notify();
    }

    /**
     * The menu command goes through the normal key path as code -6. On the two platforms where
     * dispatchKey ignores -6, the main menu is opened here instead.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == menuCommand) {
            keyPressed(-6);
            if (-1 != MMIDlet.platform.indexOf("SAM_I858") ||
                -1 != MMIDlet.platform.indexOf("PAN_VS6")) {
                midlet.showMainMenu();
            }
        } else if (cmd == exitCommand) {
            // Exit is forwarded to the midlet as its exit command.
            midlet.commandAction(Ui.CMD_EXIT, this);
        }
    }

    /**
     * Moves focus from the expanded stranger list back to its header.
     */
    public final void dismissStranger() {
        if (strangerPanel.checked) {
            strangerPanel.highlighted = true;
            MMIDlet.strangerList.highlight = false;
        }
    }

    /**
     * Moves focus from the expanded friend list back to its header.
     */
    public final void dismissFriend() {
        if (friendPanel.checked) {
            friendPanel.highlighted = true;
            MMIDlet.friendList.highlight = false;
        }
    }
}
