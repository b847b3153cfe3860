/*
 * Draws a 240x320 messaging screen: a header with a clock, three tab pages, and a footer with soft
 * key labels and status icons. It also turns key presses, commands and pointer events into
 * navigation across those pages. Key events only record the key and request a repaint; paint then
 * replays the held key through dispatchKey before drawing, so input is handled on the paint path.
 * Page 0 holds two collapsible contact groups. Their focused and expanded flags, and those of
 * MMIDlet.friendPage and MMIDlet.strangerPage, are kept in step by moveUp, moveDown, select and
 * the pointer handlers. A thread started by the constructor sleeps while flags is zero; once
 * addFlags sets a bit, it repaints every frameDelay milliseconds so the loading animation and
 * auto-scroll advance.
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
 *
 * Prinofen message client canvas class.
 *
 */
final class MainCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Flag: loading animation is running.
     */
    static final int FLAG_LOADING = 1;

    /**
     * Flag: the current page keeps scrolling down.
     */
    static final int FLAG_ITEM_DOWN = 2;

    /**
     * Flag: the current page keeps scrolling up.
     */
    static final int FLAG_ITEM_UP = 4;

    /**
     * Tab bar image.
     */
    public static Image tabBarImage;

    /**
     * Tab header image, one strip per page.
     */
    public static Image headerImage;

    /**
     * Icon image.
     */
    public static Image iconImage;

    /**
     * Footer image.
     */
    public static Image footerImage;

    /**
     * Background image.
     */
    public static Image backgroundImage;

    /**
     * Soft key labels image, five parts.
     */
    public static Image sliderImage;

    /**
     * Logo image
     */
    public Image logoImage;

    /**
     * Loading animation sprite.
     */
    Sprite blinkSprite;

    /**
     * Canvas flags for updating.
     */
    public int flags = 0;

    /**
     * The x coordinate of a point.
     */
    public int touchX;

    /**
     * The y coordinate of a point.
     */
    public int touchY;

    /**
     * Set by keyPressed and keyRepeated; paint calls dispatchKey(lastKey) while this is true and
     * clears it at the end of the frame.
     */
    boolean keyHeld = false;

    /**
     * True between a press or drag and the release; while true, drawTabs and drawBottomBar outline
     * the touched hit area in red.
     */
    boolean pointerDown = false;

    private int lastKey;

    /**
     * Tab index, held in 0..2 by moveLeft and moveRight; paint uses it to choose currentPage and
     * which header strip to draw.
     */
    private int pageIndex = 0;

    /**
     * Page that receives scrolling, key forwarding and selection; on page 0 it is either the
     * friend or the stranger list.
     */
    Page currentPage;

    /**
     * Rewritten by every drawBottomBar call: 1 when a selectable contact row is highlighted, else
     * 3; onSoftKeyLeft reads it to pick the contact menu or the options screen.
     */
    byte menuMode = 0;

    /**
     * The shared calendar, date and buffer are reused by every drawHeader call instead of being
     * created per frame.
     */
    static Calendar calendar = Calendar.getInstance();

    static Date today = new Date();

    static StringBuffer timeText = new StringBuffer(5);

    private MMIDlet midlet;

    /**
     * The two commands are added only for certain platform identifiers in layout.
     */
    private Command menuCommand = new Command("主菜单", Command.OK, 0);

    private Command exitCommand = new Command("退出", Command.EXIT, 0);

    /**
     * When true, the right soft key label always uses strip 4 of sliderImage, whatever the
     * selection.
     */
    private boolean compactMenu = false;

    /**
     * Set when loadImages throws; drawStatusBar then shows a failure text instead of the logo and
     * progress bar.
     */
    private boolean imageError = false;

    /**
     * False from a key press until the next paint finishes, so a key released before any frame has
     * run is still dispatched once by paint.
     */
    private boolean keyConsumed = false;

    ContactGroup friendGroup;

    ContactGroup strangerGroup;

    /**
     * Read only by paintError and only when hasError is true; this class never assigns these three
     * fields.
     */
    String errorText = null;

    Exception error = null;

    boolean hasError = false;

    /**
     * Saved by moveRight when leaving page 0 and restored by paint on return, so the friend or
     * stranger list that was current survives a trip through the other tabs.
     */
    Page pendingPage;

    /**
     * True until layout runs; meanwhile keys are ignored, paint draws only the status screen,
     * drags are ignored and a pointer release becomes a KEY_NUM5 press.
     */
    boolean loading = true;

    /**
     * Milliseconds the run loop waits between repaints, less the last frameTime; armAutoScroll
     * raises it to 1000.
     */
    int frameDelay = 100;

    long frameStart = 0;

    /**
     * Duration of the last full paint in milliseconds, measured from frameStart.
     */
    long frameTime = 0;

    public MainCanvas(MMIDlet m) {

        // Full screen mode gives the 240x320 area the drawing code assumes.
        setFullScreenMode(true);
        midlet = m;
        try {
            // Most images are static, but the logo and sprite belong to each canvas, so a canvas
            // without them loads again. On
            // IOException, imageError makes the loading screen show a failure message instead.
            if (tabBarImage == null || blinkSprite == null)
                loadImages();
        } catch (IOException ex) {
            imageError = true;
        }

        // Both group headers are created before the thread starts, because paint and the input
        // handlers dereference them.
        friendGroup = new ContactGroup("好友");
        strangerGroup = new ContactGroup("陌生人");
        // The thread runs run(), which blocks until some flag is set.
        new Thread(this).start();

    }

    /**
     * Resets the page layout; adds commands on some devices.
     *
     */
    public final void layout() {
        pageIndex = 0;
        currentPage = MMIDlet.friendPage;
        pendingPage = null;
        // The header bar is 20 px and the tab strip is one third of headerImage. With a 60 px
        // headerImage, yGroupStart is 40, so friendGroup.y is 40, the friend list top and
        // strangerGroup.y are 61, and the stranger list top is 82.
        int yGroupStart = 20 + headerImage.getHeight() / 3;
        MMIDlet.friendPage.setTop(yGroupStart + 21);
        MMIDlet.strangerPage.setTop(yGroupStart + 1 + 41);
        MMIDlet.conversationPage.setTop(yGroupStart);
        MMIDlet.accountPage.setTop(yGroupStart);

        // Both groups start collapsed with the friend header focused, which matches the positions
        // set above. select and moveLeft shift the stranger items relative to these values.
        MMIDlet.friendPage.expanded = false;
        MMIDlet.friendPage.focused = false;
        MMIDlet.strangerPage.expanded = false;
        MMIDlet.strangerPage.focused = false;
        friendGroup.expanded = false;
        strangerGroup.expanded = false;
        friendGroup.focused = true;
        strangerGroup.focused = false;
        friendGroup.y = yGroupStart;
        strangerGroup.y = yGroupStart + 21;
        String str = MMIDlet.platform;
        // On a fixed set of platform identifiers, the canvas registers itself as command listener
        // and adds Menu and Exit commands. compactMenu is set for all of them except two, which
        // also show the menu straight from commandAction.
        if (-1 != str.indexOf("NEC_N850") || -1 != str.indexOf("NEC_NQ")
                || -1 != str.indexOf("NEC_AG") || -1 != str.indexOf("NEC_NK")
                || -1 != str.indexOf("SAM_I858") || -1 != str.indexOf("PAN_VS6")) {
            setCommandListener(this);
            addCommand(menuCommand);
            addCommand(exitCommand);
            if (-1 == str.indexOf("SAM_I858") && -1 == str.indexOf("PAN_VS6"))
                compactMenu = true;
        }
        // The logo is drawn only while loading, so it is released once layout ends loading.
        logoImage = null;
        loading = false;
        keyHeld = false;

    }

    private void loadImages() throws IOException {

        // Opens the bundled resource that packs the images read below.
        InputStream i = this.getClass().getResourceAsStream("/res/i.png");
        Image animStrip = null;
        // The whole resource is read until end of stream. The file layout is one
        // count byte followed by entries, each a 2-byte big-endian length and then that many bytes
        // of PNG data. For example, 0x01 0x2C gives 300 bytes.
        byte[] dat;
        try {
            dat = MMIDlet.readStreamBytes(i, 0, (byte) 2);
        } finally {
            i.close();
        }

        // The count is a signed byte, so the loop runs at most 127 times; a value above 127 reads
        // as negative and skips the loop.
        byte imgCount = dat[0];
        int offset = 1;

        for (int n = 0; n < imgCount; n++) {
            // Masking each byte with 0xff prevents sign extension when the two length bytes are
            // combined.
            int imageLength = ((dat[offset] & 0xff) << 8) | (dat[offset + 1] & 0xff);
            offset += 2;

            // Images are assigned by their position in the pack. Entries past index 7 are stepped
            // over without being kept, but offset still advances past them.
            if (0 == n)
                iconImage = Image.createImage(dat, offset, imageLength);
            else if (1 == n)
                tabBarImage = Image.createImage(dat, offset, imageLength);
            else if (2 == n)
                footerImage = Image.createImage(dat, offset, imageLength);
            else if (3 == n)
                headerImage = Image.createImage(dat, offset, imageLength);
            else if (4 == n)
                animStrip = Image.createImage(dat, offset, imageLength);
            else if (5 == n)
                logoImage = Image.createImage(dat, offset, imageLength);
            else if (6 == n)
                backgroundImage = Image.createImage(dat, offset, imageLength);
            else if (7 == n)
                sliderImage = Image.createImage(dat, offset, imageLength);

            offset += imageLength;
        }

        // The strip at index 4 holds two frames side by side, so each frame is half its width; a
        // pack with fewer than five entries leaves animStrip null here.
        blinkSprite = new Sprite(animStrip, animStrip.getWidth() / 2, animStrip.getHeight());
        blinkSprite.setFrameSequence(new int[] { 0, 1 });
        // Fixed screen position of the loading animation on the status screen.
        blinkSprite.setPosition(60, 30);

    }

    /**
     * Maps a raw key code to an action: soft keys and digit keys are matched by code, and anything
     * else is translated through getGameAction into navigation.
     */
    private void dispatchKey(int key) {
        // Keys are ignored until layout has cleared loading.
        if (loading)
            return;
        String str;
        switch (key) {
        // Key code -7 is also sent by pointerReleased for a tap on the right end of the footer.
        case -7:
            onSoftKeyLeft();
            return;
        // Digit, star and pound keys reach the page only when a list row, not a group header, has
        // focus.
        case Canvas.KEY_NUM2:
            if (null != currentPage && currentPage.focused)
                currentPage.onKey2();
            break;
        case Canvas.KEY_NUM5:
            // Binds the current account to MMIDlet.owner and resolves the first conversation
            // participant in contacts, then in otherContacts. If neither has it, currentContact is
            // left unchanged. pointerReleased repeats this lookup for its footer zone.
            Account a = MMIDlet.currentAccount();
            if (null != a) {
                a.bind(MMIDlet.owner);
                String sipUri = (String) midlet.conversation.participants.elementAt(0);
                Contact c = (Contact) MMIDlet.contacts.get(sipUri);
                if (null == c)
                    c = (Contact) MMIDlet.otherContacts.get(sipUri);
                if (null == c)
                    return;
                midlet.currentContact = c;
            }
            break;
        case Canvas.KEY_NUM8:
            if (null != currentPage && currentPage.focused)
                currentPage.onKey8();
            break;
        case Canvas.KEY_POUND:
            if (null != currentPage && currentPage.focused)
                currentPage.onPoundKey();
            break;
        case Canvas.KEY_STAR:
            if (null != currentPage && currentPage.focused)
                currentPage.onStarKey();
            break;
        // Two platform identifiers skip this; commandAction opens their menu instead.
        case -6: //menu
            str = MMIDlet.platform;
            if (-1 == str.indexOf("SAM_I858") && -1 == str.indexOf("PAN_VS6"))
                midlet.showMenu();
            return;
        default:
            int gameAction = getGameAction(key);
            switch (gameAction) {
            case Canvas.UP:
                moveUp();
                break;
            case Canvas.DOWN:
                moveDown();
                break;
            case Canvas.LEFT:
                moveLeft();
                break;
            case Canvas.RIGHT:
                moveRight();
                break;
            case Canvas.FIRE:
                select();
                break;
            }
        }
    }

    private void paintError(Graphics g) throws Exception {

        if (this.hasError) {
            g.setColor(150, 0, 0);
            g.drawString(this.errorText, 5, 0, Graphics.LEFT | Graphics.TOP);
            for (int n = 0, y = 10; n < this.error.toString().length(); n++, y += 10) {
                String str = new StringBuffer().append("").append(this.error.toString().charAt(n)).toString();
                g.drawString(str, 5, y, Graphics.LEFT | Graphics.TOP);
            }
        }

    }

    /**
     * Off page 0 this steps one tab back. On page 0 it collapses whichever expanded group is not
     * blocked by the other header's focus, and returns focus to that header.
     */
    private void moveLeft() {
        if (pageIndex > 0)
            pageIndex--;
        else if (pageIndex == 0) {
            if (strangerGroup.expanded && !friendGroup.focused) {
                strangerGroup.expanded = false;
                MMIDlet.strangerPage.expanded = false;
                currentPage = MMIDlet.strangerPage;
                strangerGroup.focused = true;
            } else if ((friendGroup.expanded && !strangerGroup.focused)) {
                friendGroup.expanded = false;
                currentPage = MMIDlet.friendPage;
                MMIDlet.friendPage.expanded = false;
                // Undoes the 161 px shift that select applies when the friend group expands; both
                // offsets must stay equal or the stranger header drifts.
                strangerGroup.y -= 161;
                MMIDlet.strangerPage.setTop(MMIDlet.strangerPage.getTop() - 161);
                friendGroup.focused = true;
            }
        }
    }

    /**
     * Stops at tab 2. Leaving page 0 records the list that was current so paint can restore it
     * later.
     */
    private void moveRight() {
        if (pageIndex < 2) {
            if (pageIndex == 0)
                pendingPage = currentPage;
            pageIndex++;
        }
    }

    /**
     * On page 0, focus moves down through friend header, friend list (only if expanded and
     * non-empty), stranger header, then stranger list (same condition). On other tabs it scrolls
     * the current page.
     */
    private void moveDown() {

        if (pageIndex == 0) {
            if (friendGroup.focused) {
                friendGroup.focused = false;
                if (friendGroup.expanded) {
                    if (MMIDlet.friendPage.getCount() > 0) {
                        currentPage = MMIDlet.friendPage;
                        MMIDlet.friendPage.focused = true;
                    } else
                        strangerGroup.focused = true;
                } else
                    strangerGroup.focused = true;
            } else if (strangerGroup.focused) {
                if (strangerGroup.expanded) {
                    if (MMIDlet.strangerPage.getCount() > 0) {
                        strangerGroup.focused = false;
                        MMIDlet.strangerPage.focused = true;
                    }
                }
            } else if (currentPage == MMIDlet.strangerPage)
                MMIDlet.strangerPage.scrollDown();
            else if (currentPage == MMIDlet.friendPage) {
                // At the bottom of the friend list, focus passes to the stranger header instead of
                // scrolling.
                if (currentPage.isAtBottom()) {
                    strangerGroup.focused = true;
                    MMIDlet.friendPage.focused = false;
                } else
                    MMIDlet.friendPage.scrollDown();
            }
        } else if (currentPage != null)
            currentPage.scrollDown();

    }

    /**
     * Reverse of moveDown on page 0: focus climbs from the stranger list to its header, then into
     * the friend list (if expanded and non-empty) or the friend header. Nothing happens once the
     * friend header has focus.
     */
    private void moveUp() {
        if (pageIndex == 0) {
            if (friendGroup.focused)
                return;
            else if (strangerGroup.focused) {
                strangerGroup.focused = false;
                if (friendGroup.expanded && MMIDlet.friendPage.getCount() > 0) {
                    currentPage = MMIDlet.friendPage;
                    MMIDlet.friendPage.focused = true;
                } else
                    friendGroup.focused = true;
            } else if (currentPage == MMIDlet.strangerPage) {
                // At the top of either list, focus returns to that list's group header.
                if (currentPage.isAtTop()) {
                    strangerGroup.focused = true;
                    MMIDlet.strangerPage.focused = false;
                } else
                    MMIDlet.strangerPage.scrollUp();
            } else if (currentPage == MMIDlet.friendPage) {
                if (currentPage.isAtTop()) {
                    friendGroup.focused = true;
                    MMIDlet.friendPage.focused = false;
                } else
                    MMIDlet.friendPage.scrollUp();
            }
        } else if (currentPage != null)
            currentPage.scrollUp();

    }

    /**
     * On page 0, a focused group header toggles its group; any other focus, and every other tab,
     * opens the selected item.
     */
    private void select() {
        if (pageIndex == 0) {
            if (friendGroup.focused) {
                friendGroup.expanded = !friendGroup.expanded;
                MMIDlet.friendPage.expanded = friendGroup.expanded;
                // Expanding friends collapses strangers and pushes the stranger header and list
                // down by 161 px; collapsing pulls them back. For example, strangerGroup.y moves
                // from 61 to 222 and back to 61.
                if (friendGroup.expanded) {
                    if (MMIDlet.friendPage.getCount() > 0) {
                        friendGroup.focused = false;
                        MMIDlet.friendPage.focused = true;
                    } else
                        MMIDlet.friendPage.focused = false;
                    currentPage = MMIDlet.friendPage;
                    strangerGroup.expanded = false;
                    MMIDlet.strangerPage.expanded = false;
                    strangerGroup.y += 161;
                    MMIDlet.strangerPage.setTop(MMIDlet.strangerPage.getTop() + 161);
                } else {
                    strangerGroup.y -= 161;
                    MMIDlet.strangerPage.setTop(MMIDlet.strangerPage.getTop() - 161);
                }
            } else if (strangerGroup.focused) {
                strangerGroup.expanded = !strangerGroup.expanded;
                MMIDlet.strangerPage.expanded = strangerGroup.expanded;
                if (strangerGroup.expanded) {
                    currentPage = MMIDlet.strangerPage;
                    // Expanding strangers while friends are open collapses friends and removes
                    // their 161 px shift first.
                    if (friendGroup.expanded) {
                        friendGroup.expanded = false;
                        MMIDlet.friendPage.expanded = false;
                        strangerGroup.y -= 161;
                        MMIDlet.strangerPage.setTop(MMIDlet.strangerPage.getTop() - 161);
                    }
                }
                // Toggling the stranger group leaves focus on its header, not in the list.
                currentPage.focused = false;
            } else
                activateItem();
        } else
            activateItem();
    }

    /**
     * Stores the selected item in MMIDlet.selectedItem. Contacts open through openContact and
     * entries through openEntry; other kinds, or no selection, do nothing.
     */
    private void activateItem() {
        if (currentPage != null) {
            MMIDlet.selectedItem = currentPage.getSelectedItem();

            if (null != MMIDlet.selectedItem) {
                if (MMIDlet.selectedItem.kind == PageKind.CONTACT)
                    midlet.openContact(MMIDlet.selectedItem.contact);
                else if (MMIDlet.selectedItem.kind == PageKind.ENTRY)
                    midlet.openEntry(MMIDlet.selectedItem.entry);
            }
        }
    }

    /**
     * Fills the 20 px header bar, draws the first 19x19 icon tile at x = 1, and draws the time as
     * hours (not zero-padded), a colon and a two-digit minute, e.g. 9:05.
     */
    private static void drawHeader(Graphics g) {

        g.setColor(0x487ae9);

        final int headerHeight = 20;
        g.fillRect(0, 0, 240, headerHeight);
        if (iconImage != null)
            drawClipped(iconImage, 0, 0, 19, 19, 1, 0, g);

        g.setColor(0xFFFFFF);
        g.drawString("Prinofen", 21, 0, Graphics.TOP | Graphics.LEFT);
        today.setTime(System.currentTimeMillis());
        calendar.setTime(today);

        timeText.delete(0, timeText.length());
        timeText.append(calendar.get(Calendar.HOUR_OF_DAY)).append(':');
        int nCurrentMinute = calendar.get(Calendar.MINUTE);
        if (nCurrentMinute < 10)
            timeText.append('0');
        timeText.append(nCurrentMinute);

        // When the right of the header is reserved or covered, the clock moves 25 px left, or 50
        // px on one platform identifier.
        if (MMIDlet.headerRightReserved || MMIDlet.headerRightCovered) {
            final String str = MMIDlet.platform;
            if (-1 != str.indexOf("SE_M608C"))
                g.drawString(timeText.toString(), 240 - 50, 0, Graphics.RIGHT | Graphics.TOP);
            else
                g.drawString(timeText.toString(), 240 - 25, 0, Graphics.RIGHT | Graphics.TOP);
        } else
            g.drawString(timeText.toString(), 240 - 1, 0, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Draws only a sub-rectangle of img. The clip is set to the destination, and the image is
     * offset so that (clipStartX, clipStartY) lands on (atX, atY); anchor 20 is TOP|LEFT. For
     * example, drawClipped(iconImage, 57, 0, 19, 19, 100, 300, g) shows icon pixels 57..75 at x
     * 100..118.
     */
    public static void drawClipped(Image img, int clipStartX, int clipStartY, int imgWidth, int imgHeight,
            int atX, int atY, Graphics g) {
        g.setClip(atX, atY, imgWidth, imgHeight);
        g.drawImage(img, atX - clipStartX, atY - clipStartY, 20);
        // The clip is reset to the whole screen, so callers never inherit a narrowed clip.
        g.setClip(0, 0, 240, 320);
    }

    protected final void paint(Graphics g) {
        frameStart = System.currentTimeMillis();
        // The held key is applied before drawing, so its effect appears in this frame.
        if (keyHeld)
            dispatchKey(lastKey);
        g.setColor(231, 235, 255);
        g.fillRect(0, 0, 240, 320);
        if (backgroundImage != null)
            g.drawImage(backgroundImage, 0, 160, Graphics.VCENTER | Graphics.LEFT);
        drawHeader(g);
        // While loading, only the background, header, status screen and any error text are drawn.
        if (loading) {
            drawStatusBar(g);
            try {
                this.paintError(g);
            } catch (Exception x) {
            }
            return;
        }
        // The current page is chosen here every frame from pageIndex, which overrides anything
        // input handlers set for tabs 1 and 2.
        switch (pageIndex) {
        case 0:
            if (pendingPage != null) {
                currentPage = pendingPage;
                pendingPage = null;
            }
            drawGroups(g);
            break;

        case 1:
            currentPage = MMIDlet.conversationPage;
            break;

        case 2:
            currentPage = MMIDlet.accountPage;
            break;
        default:
            break;
        }
        drawPage(g);
        drawTabs(g);
        drawBottomBar(g);
        // Marks the pending key as handled so a later keyReleased can clear keyHeld.
        keyHeld = false;
        keyConsumed = true;
        // The run loop subtracts this from frameDelay to pace the next repaint.
        frameTime = System.currentTimeMillis() - frameStart;
        try {
            this.paintError(g);
        } catch (Exception x) {
        }
    }

    private void drawGroups(Graphics g) {
        friendGroup.draw(g);
        strangerGroup.draw(g);
    }

    /**
     * Status screen shown during loading: a failure text if images did not load, otherwise the
     * logo, version, animation and, while FLAG_LOADING is set, a progress label and bar.
     */
    private void drawStatusBar(Graphics g) {
        if (imageError) {
            g.setColor(255, 0, 0);
            g.drawString("加载图片失败", 1, 1, Graphics.TOP | Graphics.LEFT);
        } else {
            int yBase = 0;
            try {
                // If logoImage is null the exception is swallowed and the bar sits at yBase 0.
                yBase = 160 + logoImage.getHeight() + Layout.fontHeight + 1;
            } catch (Exception x) {
            }
            int signalbar = 0;

            if (isFlagSet(FLAG_LOADING)) {
                blinkSprite.nextFrame();
                g.setColor(0x487ae9);
                int yText = 0;
                // Label index by progress: 0 to 3 gives 0, 4 to 7 gives 1, 8 gives 2, 9 and above
                // gives 3.
                if (midlet.loadProgress < 4)
                    yText = 0;
                else if (midlet.loadProgress < 8)
                    yText = 1;
                else if (midlet.loadProgress < 9)
                    yText = 2;
                else
                    yText = 3;

                g.drawString(SignalLabels.texts[yText], 240 - 240 + 3, yBase
                        - Layout.fontHeight - 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x487ae9);
                // Each progress step is 11 px against a 110 px outline, so 10 steps fill it; for
                // example, progress 6 draws 66 px under label 1.
                g.fillRoundRect(10, yBase, midlet.loadProgress * 11, 10, 4, 4);
                g.drawRoundRect(10, yBase, 110, 10, 4, 4);
                g.setColor(0x5b86bb);
                g.drawRoundRect(10 + 1, yBase + 1, 110 - 2, 10 - 2, 3, 3);
            }
            blinkSprite.paint(g);

            g.drawImage(logoImage, 10, 160, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x487ae9);
            g.drawString("版本号:" + MMIDlet.version, 3, 22, Graphics.TOP
                    | Graphics.LEFT);
        }
    }

    /**
     * Draws the footer at y 300, then the two soft key labels, presence and alert icons, and the
     * account count. While a pointer is down, it outlines the touched footer zone.
     */
    private void drawBottomBar(Graphics g) {
        final int yClipTabs = 300;
        drawClipped(footerImage, 0, 0, 240, footerImage.getHeight(), 0, yClipTabs, g);
        // sliderImage holds five equal horizontal strips of soft key labels; strip 0 is always the
        // left label.
        final int yClipSlidersParts = sliderImage.getHeight() / 5;

        int yClipLeftContextMenuItem = 3;
        menuMode = 3;
        // The right label switches to strip 1 only when page 0 has a list row selected whose
        // contact is neither blocked nor pending; menuMode records this for onSoftKeyLeft.
        if (pageIndex == 0 && !friendGroup.focused &&
                !strangerGroup.focused && null != currentPage) {
            MMIDlet.selectedItem = currentPage.getSelectedItem();
            if (null != MMIDlet.selectedItem && MMIDlet.selectedItem.kind == PageKind.CONTACT &&
                    (!MMIDlet.selectedItem.contact.isBlocked() && !MMIDlet.selectedItem.contact.isPending())) {
                yClipLeftContextMenuItem = 1;
                menuMode = 1;
            }
        }
        final int yClipRightContextMenuItem = compactMenu ? 4 : yClipLeftContextMenuItem;
        // swapSoftKeys mirrors the two labels. (20 - stripHeight) / 2 centres each strip in the 20
        // px bar; for example, a 16 px strip is drawn at y 302.
        if (MMIDlet.swapSoftKeys) {
            drawClipped(sliderImage, 0, yClipRightContextMenuItem * yClipSlidersParts,
                    sliderImage.getWidth(), // src rect
                    yClipSlidersParts, 5, yClipTabs + (20 - yClipSlidersParts) / 2, g);
            drawClipped(sliderImage, 0, 0, sliderImage.getWidth(), // src rect
                    yClipSlidersParts, 240 - (5 + sliderImage.getWidth()), yClipTabs
                      + (20 - yClipSlidersParts) / 2, g);
        } else {
            drawClipped(sliderImage, 0, 0, sliderImage.getWidth(), // src rect
                    yClipSlidersParts, 5, yClipTabs + (20 - yClipSlidersParts) / 2, g);
            drawClipped(sliderImage, 0, yClipRightContextMenuItem * yClipSlidersParts,
                    sliderImage.getWidth(), // src rect
                    yClipSlidersParts, 240
                      - (5 + sliderImage.getWidth()),
                    yClipTabs + (20 - yClipSlidersParts) / 2, g);
        }

        // When online, the base presence tile is drawn, with an overlay tile when not available (a
        // different one when away); when offline, a separate tile is drawn instead.
        if (MMIDlet.presence.isOnline()) {
            drawClipped(iconImage, 0, 0, 19, 19, 70, 300, g);
            if (!MMIDlet.presence.isAvailable()) {
                if (MMIDlet.presence.isAway())
                    drawClipped(iconImage, 209, 0, 19, 19, 70, 300, g);
                else
                    drawClipped(iconImage, 228, 0, 19, 19, 70, 300, g);
            }
        } else {
            drawClipped(iconImage, 190, 0, 19, 19, 70, 300, g);
        }

        // The alert icon at x 100 depends on alertModes: one tile for mode 0, another for mode 1,
        // otherwise the mode 0 tile with an overlay tile on top.
        if (midlet.alertModes[0])
            drawClipped(iconImage, 57, 0, 19, 19, 100, 300, g);
        else if (midlet.alertModes[1])
            drawClipped(iconImage, 38, 0, 19, 19, 100, 300, g);
        else {
            drawClipped(iconImage, 57, 0, 19, 19, 100, 300, g);
            drawClipped(iconImage, 133, 0, 19, 19, 100, 300, g);
        }
        drawClipped(iconImage, 114, 0, 19, 19, 140, 300, g);

        g.setColor(0);
        // Account.count is right-aligned 60 px from the screen edge.
        g.drawString(String.valueOf(Account.count), 240 - 60, 300, Graphics.TOP |
                Graphics.RIGHT);

        if (this.pointerDown) {
            if (this.touchY < 319 && this.touchY > 300) {
                if (this.touchX < 5 + sliderImage.getWidth() && this.touchX > 5) {
                    g.setColor(255, 0, 0);
                    g.drawRect(5, 300, sliderImage.getWidth(), 19);
                } else if (this.touchX < 235 && this.touchX > 240
                  - (5 + sliderImage.getWidth())) {
                    g.setColor(255, 0, 0);
                    g.drawRect(240 - (5 + sliderImage.getWidth()), 300, sliderImage.getWidth(), 19);
                } else if (this.touchX < 70 + 19 && this.touchX > 70) {
                    g.setColor(255, 0, 0);
                    g.drawRect(70, 300, 19, 19);
                } else if (this.touchX < 100 + 19 && this.touchX > 100) {
                    g.setColor(255, 0, 0);
                    g.drawRect(100, 300, 19, 19);
                } else if (this.touchX < 140 + 44 && this.touchX > 140) {
                    g.setColor(255, 0, 0);
                    g.drawRect(140, 300, 44, 19);
                }
            }
        }
    }

    /**
     * headerImage stacks three tab strips, one per page; the strip for pageIndex is drawn under
     * the header. With a pointer down, the touched tab hit box is outlined, and the boxes differ
     * per page.
     */
    private void drawTabs(Graphics g) {
        final int headerHeight = headerImage.getHeight() / 3;
        drawClipped(headerImage, 0, headerHeight * pageIndex, 240, headerHeight, 0, 20, g);
        if (this.pointerDown) {
            if (pageIndex == 0) {
                if (this.touchX < 140 && this.touchX > 40 && this.touchY < 45 && this.touchY > 24) {
                    g.setColor(255, 0, 0);

                    g.drawRect(40, 24, 100, 21);
                } else if (this.touchX < 202 && this.touchX > 180 && this.touchY < 45 && this.touchY > 24) {
                    g.setColor(255, 0, 0);
                    g.drawRect(180, 24, 22, 21);
                } else if (this.touchX < 235 && this.touchX > 212 && this.touchY < 45 && this.touchY > 24) {
                    g.setColor(255, 0, 0);
                    g.drawRect(212, 24, 23, 21);
                }

            } else if (pageIndex == 1) {
                if (this.touchX < 27 && this.touchX > 5 && this.touchY < 45 && this.touchY > 24) {
                    g.setColor(255, 0, 0);
                    g.drawRect(5, 24, 22, 21);
                } else if (this.touchX < 180 && this.touchX > 60 && this.touchY < 45 && this.touchY > 24) {
                    g.setColor(255, 0, 0);
                    g.drawRect(60, 24, 120, 21);
                } else if (this.touchX < 235 && this.touchX > 212 && this.touchY < 45 && this.touchY > 24) {
                    g.setColor(255, 0, 0);
                    g.drawRect(212, 24, 23, 21);
                }

            } else if (pageIndex == 2) {
                if (this.touchX < 27 && this.touchX > 5 && this.touchY < 45 && this.touchY > 24) {
                    g.setColor(255, 0, 0);
                    g.drawRect(5, 24, 22, 21);
                } else if (this.touchX < 62 && this.touchX > 39 && this.touchY < 45 && this.touchY > 24) {
                    g.setColor(255, 0, 0);
                    g.drawRect(39, 24, 23, 21);
                } else if (this.touchX < 203 && this.touchX > 103 && this.touchY < 45 && this.touchY > 24) {
                    g.setColor(255, 0, 0);
                    g.drawRect(103, 24, 100, 21);
                }
            }
        }
    }

    /**
     * True only when every bit of f is set in flags.
     */
    private boolean isFlagSet(int f) {
        if ((flags & f) == f)
            return true;
        return false;
    }

    private void drawPage(Graphics g) {
        if (null != currentPage) {
            // While an auto-scroll flag is set, each frame moves the page one step and clears the
            // flag once the end is reached.
            if (isFlagSet(FLAG_ITEM_DOWN)) {
                currentPage.scrollDown();
                if (currentPage.isAtBottom()) {
                    clearFlags(FLAG_ITEM_DOWN);

                }
            } else if (isFlagSet(FLAG_ITEM_UP)) {
                currentPage.scrollUp();
                if (currentPage.isAtTop()) {
                    clearFlags(FLAG_ITEM_UP);
                }
            }
            currentPage.draw(g);
        }
        // Border lines frame the list area from below the tabs down to the footer.
        final int yTabs = 20 + headerImage.getHeight() / 3;
        g.setColor(0x5b86bb);
        g.drawLine(0, yTabs, 0, 300);
        g.drawLine(240 - 1, yTabs, 240 - 1, 300);
        g.drawLine(0, 300 - 1, 240 - 1, 300 - 1);
    }

    /**
     * Clears held input and stops auto-scroll so nothing replays when the canvas becomes visible
     * again.
     */
    protected final void hideNotify() {
        keyHeld = false;
        pointerDown = false;
        clearFlags(FLAG_ITEM_DOWN | FLAG_ITEM_UP);

    }

    /**
     * Only records the key and requests a repaint; dispatchKey runs later inside paint.
     */
    protected final void keyPressed(int keyCode) {
        keyHeld = true;
        lastKey = keyCode;
        keyConsumed = false;
        repaint();
    }

    /**
     * keyHeld is cleared only after paint has consumed the key; otherwise paint clears it itself
     * after dispatching.
     */
    protected final void keyReleased(int keyCode) {
        if (keyConsumed)
            keyHeld = false;

    }

    protected final void keyRepeated(int keyCode) {
        keyHeld = true;
        lastKey = keyCode;
        keyConsumed = false;
        repaint();
    }

    /**
     * Hit-tests a touch against the visible layout, moving focus and row selection to match. Rows
     * are 23 px (21 px item plus 2 px gap) and at most 7 are visible, with the count taken from
     * currentPage.
     */
    protected final void pointerDragged(int x, int y) {
        if (loading)
            return;
        touchX = x;
        touchY = y;

        pointerDown = true;
        boolean bRequestServerData = false;
        int yGroupStart = 20 + headerImage.getHeight() / 3;
        int max = currentPage.getCount();
        if (max > 7)
            max = 7;
        int yGroupEnd = yGroupStart + (1 + max) * 23;

        if (pageIndex == 0) {
            if (!friendGroup.expanded && !strangerGroup.expanded) {
                if (this.touchY > yGroupStart && this.touchY < yGroupStart + 25) {
                    friendGroup.focused = true;
                    strangerGroup.focused = false;
                    MMIDlet.friendPage.focused = false;
                } else if (this.touchY > yGroupStart + 25 && this.touchY < yGroupStart + 50) {
                    friendGroup.focused = false;
                    strangerGroup.focused = true;
                    MMIDlet.friendPage.focused = false;
                }
            } else if (friendGroup.expanded && !strangerGroup.expanded) {
                if (this.touchY > yGroupStart && this.touchY < yGroupStart + 25) {
                    strangerGroup.focused = false;
                    friendGroup.focused = true;
                    MMIDlet.friendPage.focused = false;
                } else if (this.touchY > yGroupStart + 25 && this.touchY < yGroupEnd) {
                    if (MMIDlet.friendPage.getCount() > 0) {
                        strangerGroup.focused = false;
                        friendGroup.focused = false;
                        MMIDlet.friendPage.focused = true;
                        currentPage = MMIDlet.friendPage;
                        // With friends expanded, rows start 25 px below yGroupStart. For example,
                        // with yGroupStart 40 and a touch at y 120, row = (120 - 40 - 25) / 23 =
                        // 2, and selected = 2 + offset.
                        currentPage.row = (touchY - yGroupStart - 25) / (21 + 2);
                        currentPage.selected = currentPage.row + currentPage.offset;
                        // Touching the first or last visible row can start auto-scroll; when it
                        // does, the run loop handles repainting.
                        bRequestServerData = this.armAutoScroll();
                    }
                } else if (this.touchY > yGroupStart + 184 && this.touchY < yGroupStart + 184 + 25) {
                    friendGroup.focused = false;
                    strangerGroup.focused = true;
                    MMIDlet.friendPage.focused = false;
                }

            } else if (strangerGroup.expanded && !friendGroup.expanded) {
                if (this.touchY > yGroupStart && this.touchY < yGroupStart + 25) {
                    strangerGroup.focused = false;
                    friendGroup.focused = true;
                    MMIDlet.strangerPage.focused = false;
                } else if (this.touchY > yGroupStart + 25 && this.touchY < yGroupStart + 50) {
                    strangerGroup.focused = true;
                    friendGroup.focused = false;
                    MMIDlet.strangerPage.focused = false;
                } else if (this.touchY > yGroupStart + 50 && this.touchY < yGroupStart + 50 + max * 23) {
                    if (MMIDlet.strangerPage.getCount() > 0) {
                        strangerGroup.focused = false;
                        friendGroup.focused = false;
                        MMIDlet.strangerPage.focused = true;
                        currentPage = MMIDlet.strangerPage;
                        currentPage.row = (touchY - yGroupStart - 50) / (21 + 2);
                        currentPage.selected = currentPage.row + currentPage.offset;
                        armAutoScroll();
                        return;
                    }
                }
            }
        } else if (pageIndex == 1) {
            if (this.touchY > yGroupStart && this.touchY < yGroupStart + max * 23) {
                currentPage = MMIDlet.conversationPage;
                currentPage.row = (this.touchY - yGroupStart) / (21 + 2);
                currentPage.selected = currentPage.row + currentPage.offset;
                bRequestServerData = this.armAutoScroll();
            }
        } else if (pageIndex == 2) {
            if (this.touchY > yGroupStart && this.touchY < yGroupStart + max * 23) {
                currentPage = MMIDlet.accountPage;
                currentPage.row = (this.touchY - yGroupStart) / (21 + 2);
                currentPage.selected = currentPage.row + currentPage.offset;

                bRequestServerData = this.armAutoScroll();
            }
        }
        // Without auto-scroll this touch repaints at once and cancels any scrolling started
        // earlier.
        if (!bRequestServerData) {
            repaint();
            clearFlags(FLAG_ITEM_DOWN | FLAG_ITEM_UP);
        }

    }

    /**
     * Row 0 arms upward and row 6 downward auto-scroll, slowing frames to 1000 ms. It returns true
     * only when it newly sets a flag, e.g. row 6 with FLAG_ITEM_DOWN clear sets bit 2 and wakes
     * the run loop.
     */
    private boolean armAutoScroll() {
        if (currentPage.row == 0 && !isFlagSet(FLAG_ITEM_UP)) {
            frameDelay = 1000;
            addFlags(FLAG_ITEM_UP);
            return true;
        } else if (currentPage.row == 6 && !isFlagSet(FLAG_ITEM_DOWN)) {
            frameDelay = 1000;
            addFlags(FLAG_ITEM_DOWN);
            return true;
        }
        return false;

    }

    /**
     * A press is handled as a drag, so focus and selection are updated before pointerReleased
     * calls select.
     */
    protected final void pointerPressed(int x, int y) {
        pointerDragged(x, y);

    }

    /**
     * Handles a completed tap. Footer zones map to menu, the -7 soft key, presence, alert mode and
     * the contact lookup. The tab row changes tabs through moveLeft and moveRight. Taps in the
     * list area call select on the focus that pointerPressed set.
     */
    protected final void pointerReleased(int x, int y) {
        // While loading, any tap is converted into a KEY_NUM5 press.
        if (loading) {
            keyPressed(Canvas.KEY_NUM5);
            return;
        }

        // Releasing stops auto-scroll; if both directions are set, only the downward flag is
        // cleared.
        if (isFlagSet(FLAG_ITEM_DOWN))
            clearFlags(FLAG_ITEM_DOWN);
        else if (isFlagSet(FLAG_ITEM_UP))
            clearFlags(FLAG_ITEM_UP);
        touchX = x;
        touchY = y;
        pointerDown = false;
        int yGroupTop = 20 + headerImage.getHeight() / 3;
        int maxRecord = currentPage.getCount();
        if (maxRecord > 7)
            maxRecord = 7;
        int yGroupBottom = yGroupTop + (1 + maxRecord) * 23;

        if (this.touchY < 320 && this.touchY > 300) {
            if (this.touchX < 50 && this.touchX > 0)
                midlet.showMenu();
            else if (this.touchX < 240 && this.touchX > 240 - 50) {
                dispatchKey(-7);
            } else if (this.touchX < 80 + 20 && this.touchX > 80)
                midlet.changePresence();
            else if (this.touchX < 100 + 20 && this.touchX > 100)
                midlet.changeAlertMode();
            else if (this.touchX < 190 && this.touchX > 145) {
                Account a = MMIDlet.currentAccount();
                if (null != a) {
                    a.bind(MMIDlet.owner);
                    String sipUri = (String) midlet.conversation.participants.elementAt(0);
                    Contact c = (Contact) MMIDlet.contacts.get(sipUri);
                    if (null == c)
                        c = (Contact) MMIDlet.otherContacts.get(sipUri);
                    if (null == c)
                        return;
                    midlet.currentContact = c;
                }
            }
        } else {
            if (pageIndex == 0) {
                if (this.touchY > 20 && this.touchY < yGroupTop) {
                    // Tapping the second or third tab area from page 0 moves right once or twice.
                    if (touchX < 202 && touchX > 180) {
                        moveRight();
                    } else if (touchX < 235 && touchX > 212) {
                        moveRight();
                        moveRight();
                    }
                } else if (!friendGroup.expanded && !strangerGroup.expanded) {
                    if (this.touchY > yGroupTop && this.touchY < yGroupTop + 50)
                        select();
                } else if (friendGroup.expanded && !strangerGroup.expanded) {
                    if (this.touchY > yGroupTop && this.touchY < yGroupBottom)
                        select();
                    else if (this.touchY > yGroupTop + 184 && this.touchY < yGroupTop + 184 + 25)
                        select();
                } else if (strangerGroup.expanded && !friendGroup.expanded) {
                    if (this.touchY > yGroupTop && this.touchY < yGroupTop + 50 + maxRecord * 23)
                        select();
                }
            } else if (pageIndex == 1) {
                if (this.touchY > 20 && this.touchY < yGroupTop) {
                    if (touchX < 27 && touchX > 5)
                        moveLeft();
                    else if (touchX < 235 && touchX > 212)
                        moveRight();
                } else if (this.touchY > yGroupTop
                        && this.touchY < yGroupTop + maxRecord * 23)
                    select();
            } else if (pageIndex == 2) {
                if (this.touchY > 20 && this.touchY < yGroupTop) {
                    // From page 2, the first tab area moves left twice and the second once.
                    if (touchX < 27 && touchX > 5) {
                        moveLeft();
                        moveLeft();
                    } else if (touchX < 62 && touchX > 39) {
                        moveLeft();
                    }
                } else if (this.touchY > yGroupTop
                        && this.touchY < yGroupTop + maxRecord * 23)
                    select();
            }
        }

        // Every completed tap after loading ends with a repaint.
        repaint();
    }

    /**
     * With menuMode 1, opens the contact menu for the selected row of whichever group list has
     * focus; in any other mode it shows the options screen.
     */
    private void onSoftKeyLeft() {
        if (1 == menuMode) {
            if (MMIDlet.friendPage.focused)
                currentPage = MMIDlet.friendPage;
            else if (MMIDlet.strangerPage.focused)
                currentPage = MMIDlet.strangerPage;
            if (null != currentPage) {
                MMIDlet.selectedItem = currentPage.getSelectedItem();
                midlet.currentContact = MMIDlet.selectedItem.contact;
                midlet.showContactMenu();
            }
        } else
            midlet.showOptions();

    }

    /**
     * Frame loop: blocks while no flag is set, then repaints and sleeps for frameDelay minus
     * frameTime. With the default 100 ms and frameTime 0, that is about ten frames a second.
     */
    public final void run() {
        while (true) {
            // wait for an update request
            synchronized (this) {
                // wait releases the monitor so addFlags and clearFlags can change flags and call
                // notify; re-checking in a loop also covers interrupts.
                while (0 == flags)
                    try {
                        this.wait();
                    } catch (InterruptedException x) {
                    }
            }
            frameTime = 0;
            repaint();

            if (frameTime < frameDelay) {
                try {
                    Thread.sleep(frameDelay - frameTime);
                } catch (Exception x) {
                }
            }
        }
    }

    /**
     * Synchronized so the change is seen by the waiting run loop, which notify wakes.
     */
    public final synchronized void addFlags(int mask) {
        flags |= mask;
        this.notify();
    }

    public final synchronized void clearFlags(int mask) {
        flags &= ~mask;
        // Clearing FLAG_LOADING also releases the loading sprite.
        if ((mask & FLAG_LOADING) == FLAG_LOADING) {
            blinkSprite = null;
        }
        this.notify();
    }

    /**
     * The Menu command is fed through keyPressed as soft key -6 and handled on the next paint. On
     * two platform identifiers, where dispatchKey skips -6, the menu is shown directly. Exit is
     * forwarded to the midlet as Layout.exitCommand.
     */
    public final void commandAction(Command c, Displayable d) {
        String str = MMIDlet.platform;
        if (c == menuCommand) {
            keyPressed(-6); //menu soft key
            if (-1 != str.indexOf("SAM_I858") || -1 != str.indexOf("PAN_VS6")) {
                midlet.showMenu();
                return;
            }

        } else if (c == exitCommand) {
            midlet.commandAction(Layout.exitCommand, this);
        }
    }
    /**
     * If the stranger group is expanded, focus moves from its list back to its header.
     */
    public final void showStrangers(){
        if(strangerGroup.expanded){
            strangerGroup.focused = true;
            MMIDlet.strangerPage.focused = false;
        }
    }
    /**
     * If the friend group is expanded, focus moves from its list back to its header.
     */
    public final void showFriends(){
        if(friendGroup.expanded){
            friendGroup.focused = true;
            MMIDlet.friendPage.focused = false;
        }
    }
}
