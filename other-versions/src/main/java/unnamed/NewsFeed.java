/*
 * Runs a paged news browser in the fourth tab of the main page. It builds request URLs, fetches
 * XML over HTTP on background threads, parses the XML into a flat item list, and draws the items
 * as labels. User commands enter through runCommand, which saves return state, clears the tab and
 * starts a request. Replies reach handleData through onResponse, and handleData redraws the tab as
 * a page of at most pageSize list rows or as one unpaged article. onProgress chains the follow-up
 * downloads one at a time: list icons first, then article images, with a credential renewal first
 * whenever the credential has aged past its lifetime. The static requestId drops replies from
 * superseded requests, and the readerIdle and responseIdle flags stop a command and a reply
 * handler from running together.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

/**
 * Single shared instance, reached through getInstance. It keeps the parse results, the paging
 * state and the request bookkeeping that the callbacks and commands all use.
 */
public final class NewsFeed implements DataHandler {
    /**
     * Created lazily by getInstance. resolveUrl reads instance.currentUrl, so getInstance must run
     * before any parse.
     */
    private static NewsFeed instance;
    /**
     * Home-page XML address, set on the first getInstance call. isHomePage tests currentUrl
     * against it, and open, back and reload fall back to it.
     */
    public static String baseUrl;
    
    /**
     * Flat output of the last parse, in document order: "title(timestamp)" strings for item tags,
     * plain text for text-like tags (empty when a tag has none), and "<img>"-prefixed URLs for img
     * tags.
     */
    public Vector items = new Vector();
    /**
     * Maps an item's display string to its type attribute, which becomes listMode when that item
     * is opened. clearData leaves this map untouched.
     */
    public Hashtable itemTypes = new Hashtable();
    /**
     * Maps an item's display string to its resolved URL. Items with equal titles and timestamps
     * share one key, so the later item's URL wins.
     */
    public Hashtable itemUrls = new Hashtable();
    /**
     * Maps a node id to the first URL it was loaded from. Back uses it to find the parent page,
     * and it lasts across loads because clearData does not clear it.
     */
    public Hashtable nodeUrls = new Hashtable();
    /**
     * "0" draws the page as a paged list and "1" as an article. Both parseXml and runCommand's
     * cancel path set it.
     */
    public String nodeType = "";
    public String nodeId = "";
    public String parentId = "";
    /**
     * Distinct icon URLs for the current list. After an icon finishes downloading or fails, its
     * slot is replaced by an Image, so the vector holds Strings and Images mixed.
     */
    public Vector imageUrls = new Vector();
    /**
     * One entry per item tag: the item's index into imageUrls, or -1 when the item has no icon.
     */
    public Vector imageIndexes = new Vector(3, 3);
    /**
     * Index in imageUrls of the next icon to download. Icons are fetched strictly in this order,
     * and each success or failure advances it by one.
     */
    public int imageCount = 0;
    /**
     * Set while an icon download waits on a credential renewal. The onProgress 102 branch then
     * resumes the icon instead of the list or an article image.
     */
    public boolean imageRequestPending = false;
    /**
     * URL of the page being shown or requested. It also serves as the pageStates key and as the
     * base for resolveUrl.
     */
    public String currentUrl = "";
    /**
     * Type of the last opened item. "0" gives the paging menus; any other value gives only a back
     * key.
     */
    public String listMode = "";
    /**
     * Node type and URL before the last open or back. Cancel uses them to restore the previous
     * page.
     */
    private String savedNodeType = "";
    private String savedUrl = "";
    /**
     * Id of the most recently started request, written by onStarted. Callbacks carrying any other
     * id are ignored.
     */
    public static int requestId = 0;
    private static int pageSize = 10;
    /**
     * Items pageStart (inclusive) to pageEnd (exclusive) form the visible list page. For example,
     * with 23 items the last page is 20 to 23.
     */
    private int pageStart = 0;
    private int pageEnd = 0;
    /**
     * Row within the page that is drawn untruncated and selected.
     */
    private int selectedIndex = 0;
    /**
     * Filled from the third value of a saved page state, which is a scroll offset. It is applied
     * only when goingBack is set.
     */
    private int savedSelection = 0;
    /**
     * True while a page request is outstanding. getMenuLabels then offers only cancel.
     */
    public boolean busy = false;
    /**
     * Set after a cancel or a failed load. handleData ignores all input while it is set, and open,
     * back and reload clear it.
     */
    private boolean offline = false;
    private boolean goingBack;
    /**
     * True when a credential renewal was started on behalf of an article image, so the 102 branch
     * of onProgress resumes the image queue.
     */
    public boolean imageMode;
    /**
     * Chooses the cancel message over the server-failure message in handleData's failure branch,
     * which also clears it.
     */
    private boolean cancelled;
    private boolean readerIdle = true;
    private boolean responseIdle = true;

    /**
     * Each row pairs index for index with the same row of menuCommands. Row 3 is used while busy,
     * 4 for the home page after a failure with no items, 0 for the home page, 2 for non-list
     * pages, and 7, 5, 6 and 1 for the list paging cases.
     */
    public static final String[][] menuLabels = {
        { "打开", "" },
        { "打开", "上一页", "下一页", "返回" },
        { "返回" },
        { "取消" },
        { "重新下载", "" },
        { "打开", "下一页", "返回" },
        { "打开", "上一页", "返回" },
        { "打开", "返回" }
    };
    /**
     * Same shape as menuLabels, so a soft key's label and command share a position.
     */
    public static final int[][] menuCommands = {
        { 0x10000, 0xFFFF },
        { 0x10000, 2, 3, 0x10001 },
        { 0x10001 },
        { 4 },
        { 0x10005, 0xFFFF },
        { 0x10000, 3, 0x10001 },
        { 0x10000, 2, 0x10001 },
        { 0x10000, 0x10001 }
    };
    /**
     * Set by onProgress for the latest request and cleared when a list reply is parsed. Open, back
     * and reload proceed only while it or offline is true.
     */
    public boolean loading = false;
    /**
     * Maps a page URL to {pageStart, selected row, scroll offset}, so back can return to the same
     * spot.
     */
    private Hashtable pageStates = new Hashtable();
    /**
     * Article image URLs, stripped of their "<img>" prefix, waiting to download. The head is
     * removed once its request thread starts.
     */
    public Vector imageQueue;
    /**
     * Parallel to items on an article page. True marks a placeholder row still waiting for its
     * image, and each image reply fills the first true row.
     */
    public boolean[] imageDone;
    
    /**
     * Chooses the menu row from the page state. With 23 list items, pageStart 0 gives row 5 (no
     * previous), pageStart 10 with pageEnd 20 gives row 1, pageEnd 23 gives row 6 (no next), and
     * 10 or fewer items give row 7.
     */
    public final String[] getMenuLabels() {
        if (this.busy) {
            return menuLabels[3];
        } else if (this.isHomePage()) {
            return this.offline && this.items.size() == 0 ? menuLabels[4] : menuLabels[0];
        } else {
            return "0".equals(this.listMode) ? (this.items.size() <= pageSize ? menuLabels[7] : (this.pageStart == 0 ? menuLabels[5] : (this.pageEnd == this.items.size() ? menuLabels[6] : menuLabels[1]))) : menuLabels[2];
        }
    }

    /**
     * Mirrors getMenuLabels branch for branch so labels and commands pick the same row. A change
     * to one method needs the same change in the other.
     */
    public final int[] getMenuCommands() {
        if (this.busy) {
            return menuCommands[3];
        } else if (this.isHomePage()) {
            return this.offline && this.items.size() == 0 ? menuCommands[4] : menuCommands[0];
        } else {
            return "0".equals(this.listMode) ? (this.items.size() <= pageSize ? menuCommands[7] : (this.pageStart == 0 ? menuCommands[5] : (this.pageEnd == this.items.size() ? menuCommands[6] : menuCommands[1]))) : menuCommands[2];
        }
    }

    /**
     * True before any page is loaded, or when the URL begins with baseUrl, which includes the home
     * URL with its query appended.
     */
    private boolean isHomePage() {
        return this.currentUrl.equals("") || this.currentUrl.startsWith(baseUrl);
    }

    /**
     * Builds the instance on first use and reads baseUrl from configuration. Any exception during
     * that read falls back to the built-in address.
     */
    public static NewsFeed getInstance() {
        if (instance == null) {
            instance = new NewsFeed();
            try {
                baseUrl = ConfigSession.getConfigValue("applications", (byte)0);
            } catch (Exception ex) {
                baseUrl = "http://203.0.113.10/News/index.xml";
            }
        }

        return instance;
    }

    /**
     * Resets parse output before a new parse. itemTypes, nodeUrls, pageStates and the paging
     * fields survive, and the empty imageDone makes a late article-image reply fill no row.
     */
    private void clearData() {
        this.items.removeAllElements();
        this.itemUrls.clear();
        this.nodeType = "";
        this.nodeId = "";
        this.parentId = "";
        this.imageUrls.removeAllElements();
        this.imageIndexes.removeAllElements();
        this.imageCount = 0;
        if (this.imageQueue != null) {
            this.imageQueue.removeAllElements();
        }
        this.imageDone = new boolean[0];
    }

    /**
     * Returns the existing tab if there is one. Otherwise it starts the home request and returns a
     * new container showing a loading label, which handleData replaces by looking the tab up again
     * through MainPage.
     */
    public final Container openNewsList() {
        Container news = MainPage.scrollUp().tabs[3];
        if (news == null) {
            this.currentUrl = baseUrl;
            // Every page request carries the phone number, client type, screen size and the
            // encoded session id as query parameters.
            this.currentUrl = this.currentUrl + "?mobileno=" + ConfigSession.mobileNo + "&clienttype=" + "J2ME" + "&screenWidth=" + GameCanvas.width + "&screenHeight=" + GameCanvas.height + "&c=" + StringUtil.encodeParam(ConfigSession.sessionId);
            Thread requestThread;
            // An expired credential is renewed first; the list is requested once it arrives
            if (System.currentTimeMillis() - ConfigSession.lastSendTime > ConfigSession.lastRecvTime) {
                // Both flags are cleared so that, when the renewal reply comes in, onProgress
                // takes its list branch and requests currentUrl.
                this.imageMode = false;
                this.imageRequestPending = false;
                requestThread = new Thread(new HttpTask(102, ConfigSession.myNumber, this, ConfigSession.mobileNo, "POST", true, 3));
            } else {
                requestThread = new Thread(new HttpTask(107, this.currentUrl, this, ConfigSession.mobileNo, "GET", true, 1));
            }

            requestThread.start();
            news = new Container((byte)6, "资讯");
            news.wrapAround = false;
            news.setBounds(MainPage.tabBounds[0], MainPage.tabBounds[1], MainPage.tabBounds[2], MainPage.tabBounds[3]);
            // busy switches the menu to cancel, and loading lets later open and back commands
            // through.
            this.busy = true;
            this.loading = true;
            this.clearData();
            TextLabel status = new TextLabel(null, "下载中...", 0);
            status.alignment2 = 1;
            status.truncate = true;
            status.width = news.width;
            status.enabled = true;
            news.addChild(status, false);
            news.layoutStacked();
            return news;
        }
        else return news;
    }

    /**
     * Stacks children top to bottom at full container width, each at its own height, so rows added
     * with icons or new text take their measured size.
     */
    private static synchronized void layoutItems(Container container) {
        int yPos = 0;

        for(int i = 0; i < container.childCount; ++i) {
            int itemHeight = container.children[i].getHeight2();
            container.children[i].left = 0;
            container.children[i].top = yPos;
            container.children[i].width = container.width;
            container.children[i].height = itemHeight;
            yPos += itemHeight;
        }
    }

    /**
     * Keeps one entry per URL. The current pageStart is stored together with the selected row and
     * scroll offset, and the remove before put has the same effect as a plain put.
     */
    private void savePageState(int selectedIndex, int scrollOffset) {
        if (this.currentUrl != null) {
            if (this.pageStates.get(this.currentUrl) == null) {
                this.pageStates.put(this.currentUrl, new int[] { this.pageStart, selectedIndex, scrollOffset });
            } else {
                this.pageStates.remove(this.currentUrl);
                this.pageStates.put(this.currentUrl, new int[] { this.pageStart, selectedIndex, scrollOffset });
            }
        }
    }

    /**
     * Leaves pageStart, selectedIndex and savedSelection unchanged when no state exists for the
     * URL.
     */
    private void restorePageState() {
        if (this.currentUrl != null) {
            int[] state = (int[])this.pageStates.get(this.currentUrl);
            if (state != null) {
                this.pageStart = state[0];
                this.selectedIndex = state[1];
                this.savedSelection = state[2];
            }
        }
    }

    /**
     * Actions: 0 opens the selected item, 1 goes back, 2 and 3 page backward and forward, 4
     * cancels, 5 reloads home. It does nothing while a reply is being handled, and clearing
     * readerIdle makes onResponse wait until the command finishes.
     */
    public final void runCommand(int action) {
        if (!this.responseIdle) {
            return;
        }

        if (this.readerIdle) {
            this.readerIdle = false;
            Container container = MainPage.scrollUp().tabs[3];
            if (action == 0) {
                // Open, back and reload need loading or offline to be set. Otherwise a
                // too-frequent alert is shown.
                if (this.loading || this.offline) {
                    this.goingBack = false;
                    boolean targetFound = false;
                    int activeIndex = 0;

                    // The active child is the highlighted row. With no active row, the command
                    // ends and readerIdle is released.
                    for(int i = 0; i < container.childCount; ++i) {
                        if (container.children[i].active) {
                            targetFound = true;
                            activeIndex = i;
                            break;
                        }
                    }

                    if (!targetFound) {
                        this.readerIdle = true;
                        return;
                    }

                    // State must be saved before the children are removed, because the selected
                    // row and the scroll offset come from the container.
                    this.savePageState(activeIndex, container.scrollOffset);
                    this.selectedIndex = 0;
                    this.busy = true;
                    this.offline = false;
                    // Kept so cancel can put back the page being left.
                    this.savedNodeType = this.nodeType;
                    this.savedUrl = this.currentUrl;
                    refreshMenu();
                    // The label text is the "title(timestamp)" key that parseXml used for the URL
                    // and type maps.
                    String selectedTitle = ((TextLabel)container.children[activeIndex]).text;
                    String targetUrl = (String)this.itemUrls.get(selectedTitle);
                    this.listMode = (String)this.itemTypes.get(selectedTitle);
                    if (container != null) {
                        container.removeAll(false);
                        this.pageStart = 0;
                    }

                    // An item without a resolvable URL opens the home page.
                    if (targetUrl == null) {
                        targetUrl = baseUrl;
                    }

                    this.currentUrl = targetUrl;
                    this.currentUrl = this.currentUrl + "?mobileno=" + ConfigSession.mobileNo + "&clienttype=" + "J2ME" + "&screenWidth=" + GameCanvas.width + "&screenHeight=" + GameCanvas.height + "&c=" + StringUtil.encodeParam(ConfigSession.sessionId);
                    Thread requestThread;
                    if (System.currentTimeMillis() - ConfigSession.lastSendTime > ConfigSession.lastRecvTime) {
                        this.imageMode = false;
                        this.imageRequestPending = false;
                        requestThread = new Thread(new HttpTask(102, ConfigSession.myNumber, this, ConfigSession.mobileNo, "POST", true, 3));
                    } else {
                        requestThread = new Thread(new HttpTask(107, this.currentUrl, this, ConfigSession.mobileNo, "GET", true, 1));
                    }

                    requestThread.start();
                    TextLabel status = new TextLabel(null, "下载中...", 0);
                    status.alignment2 = 1;
                    status.truncate = true;
                    status.width = container.width;
                    status.enabled = true;
                    container.addChild(status, false);
                    container.scrollOffset = 0;
                    container.layoutStacked();
                } else {
                    ScreenFlowController.showAlert("操作过于频繁，请稍候再试", (byte)1);
                }
            } else if (action == 1) {
                if (this.loading || this.offline) {
                    // goingBack makes handleData restore the saved scroll offset instead of
                    // starting at the top.
                    this.goingBack = true;
                    // Only list pages save state. Article rows are inactive, so no row could be
                    // found.
                    if (this.nodeType.equals("0")) {
                        boolean stateFound = false;
                        int stateIndex = 0;

                        for(int req = 0; req < container.childCount; ++req) {
                            if (container.children[req].active) {
                                stateFound = true;
                                stateIndex = req;
                                break;
                            }
                        }

                        if (!stateFound) {
                            this.readerIdle = true;
                            return;
                        }

                        this.savePageState(stateIndex, container.scrollOffset);
                    }

                    if (container != null) {
                        container.removeAll(false);
                        this.pageStart = 0;
                    }

                    this.savedNodeType = this.nodeType;
                    this.savedUrl = this.currentUrl;
                    // The URL stored for the parent node already carries its query, so none is
                    // appended here. An unknown parent leads to baseUrl.
                    String url = (String)this.nodeUrls.get(this.parentId);
                    if (url == null) {
                        url = baseUrl;
                    }

                    this.currentUrl = url;
                    // Runs after pageStart was reset to 0, so a parent with no saved state opens
                    // on its first page.
                    this.restorePageState();
                    this.listMode = "0";
                    this.busy = true;
                    this.offline = false;
                    refreshMenu();
                    Thread backThread;
                    if (System.currentTimeMillis() - ConfigSession.lastSendTime > ConfigSession.lastRecvTime) {
                        this.imageMode = false;
                        this.imageRequestPending = false;
                        backThread = new Thread(new HttpTask(102, ConfigSession.myNumber, this, ConfigSession.mobileNo, "POST", true, 3));
                    } else {
                        backThread = new Thread(new HttpTask(107, this.currentUrl, this, ConfigSession.mobileNo, "GET", true, 1));
                    }

                    backThread.start();
                    TextLabel status = new TextLabel(null, "下载中...", 0);
                    status.alignment2 = 1;
                    status.truncate = true;
                    status.width = container.width;
                    status.enabled = true;
                    container.addChild(status, false);
                    container.scrollOffset = 0;
                    container.layoutStacked();
                } else {
                    ScreenFlowController.showAlert("操作过于频繁，请稍候再试", (byte)1);
                }
            } else if (action == 4) {
                // Redraws from the items still in memory. With null data both status values stay
                // 0, so a non-empty list is drawn again at the current pageStart, and with no
                // items on the home page the cancel message appears.
                this.cancelled = true;
                this.goingBack = false;
                if (this.busy && !this.offline) {
                    if (container != null) {
                        container.removeAll(false);
                    }

                    this.handleData(107, null);
                    if (!this.savedNodeType.equals("0")) {
                        this.restorePageState();
                    }

                    this.currentUrl = this.savedUrl;
                    this.nodeType = this.savedNodeType;
                    this.listMode = this.nodeType;
                    // From here on, handleData and onResponse ignore the reply still in flight.
                    this.offline = true;
                    refreshMenu();
                }
            } else if (action == 5) {
                if (!this.loading && !this.offline) {
                    ScreenFlowController.showAlert("操作过于频繁，请稍候再试", (byte)1);
                } else {
                    this.goingBack = false;
                    if (container != null) {
                        container.removeAll(false);
                    }

                    TextLabel status = new TextLabel(null, "重新下载...", 0);
                    status.alignment2 = 1;
                    status.truncate = true;
                    status.width = container.width;
                    status.enabled = true;
                    container.addChild(status, false);
                    container.scrollOffset = 0;
                    container.layoutStacked();
                    // Reload always targets the home list and discards the current page.
                    this.currentUrl = baseUrl;
                    this.currentUrl = this.currentUrl + "?mobileno=" + ConfigSession.mobileNo + "&clienttype=" + "J2ME" + "&screenWidth=" + GameCanvas.width + "&screenHeight=" + GameCanvas.height + "&c=" + StringUtil.encodeParam(ConfigSession.sessionId);
                    Thread homeThread;
                    if (System.currentTimeMillis() - ConfigSession.lastSendTime > ConfigSession.lastRecvTime) {
                        this.imageMode = false;
                        this.imageRequestPending = false;
                        homeThread = new Thread(new HttpTask(102, ConfigSession.myNumber, this, ConfigSession.mobileNo, "POST", true, 3));
                    } else {
                        homeThread = new Thread(new HttpTask(107, this.currentUrl, this, ConfigSession.mobileNo, "GET", true, 1));
                    }

                    homeThread.start();
                    this.busy = true;
                    this.offline = false;
                    refreshMenu();
                }
            } else if (action == 2) {
                this.goingBack = false;
                // Allowed only when a previous page exists. For example, pageStart 20 becomes 10
                // and pageEnd becomes min(20, size).
                if (this.pageStart >= pageSize) {
                    if (container != null) {
                        container.removeAll(false);
                    }

                    this.pageStart -= pageSize;
                    this.pageEnd = pageSize + this.pageStart < this.items.size() ? pageSize + this.pageStart : this.items.size();
                    this.selectedIndex = 0;
                    // Redraws from the items in memory without a network request. While offline is
                    // set, handleData draws nothing.
                    this.handleData(107, null);
                    refreshMenu();
                }
            } else if (action == 3) {
                this.goingBack = false;
                // Allowed only while items remain past this page. With 23 items and pageEnd 20,
                // the next page runs from 20 to 23.
                if (this.pageEnd < this.items.size()) {
                    this.pageStart = this.pageEnd;
                    if (container != null) {
                        container.removeAll(false);
                    }

                    this.pageEnd = pageSize + this.pageStart < this.items.size() ? pageSize + this.pageStart : this.items.size();
                    this.selectedIndex = 0;
                    this.handleData(107, null);
                    refreshMenu();
                }
            }

        }
        // Runs on every path that reaches the end, so the next command is not blocked.
        this.readerIdle = true;
    }

    /**
     * Walks the tokens, skipping those of type 6. A node tag sets nodeType, nodeId and parentId.
     * An item tag adds a display string, its URL and type entries, and an icon index. Text-like
     * tags add their text, and img tags add an "<img>" entry. The return value comes from the
     * tokenizer's static state.
     */
    private boolean parseXml(String content) {
        XmlTokenizer xml = new XmlTokenizer(content);

        while(xml.next()) {
            if (xml.tokenType == 6) {
                continue;
            }

            if (xml.tagName.equals("node")) {
                this.nodeType = xml.getAttribute("type");
                this.nodeId = xml.getAttribute("id");
                // The first URL for a node id is kept, so back leads to the page where the node
                // was first seen.
                if (this.nodeUrls.get(this.nodeId) == null) {
                    this.nodeUrls.put(this.nodeId, this.currentUrl);
                }

                this.parentId = xml.getAttribute("pid");
                xml.getAttribute("title");
                xml.getAttribute("iconurl");
                continue;
            }

            if (xml.tagName.equals("item")) {
                // The display string doubles as the key for itemUrls and itemTypes.
                String nextTitle = xml.getAttribute("title") + "(" + xml.getAttribute("timestamp") + ")";
                this.items.addElement(nextTitle);
                String url = null;

                // Any exception during resolution leaves url null, so no itemUrls entry is made
                // and opening the item falls back to baseUrl.
                try {
                    xml.getAttribute("url");
                    url = resolveUrl(xml.getAttribute("url"));
                    if (url == null) {
                        url = baseUrl;
                    }
                }
                catch (Exception ex) {
                    String debugMsg = "readXmlforNews中getUrl出错" + ex.toString();
                }

                String type = xml.getAttribute("type");
                String icon;
                if (url != null) {
                    this.itemUrls.put(nextTitle, url);
                }

                if (type != null) {
                    this.itemTypes.put(nextTitle, type);
                }

                // An item with no icon records -1, which handleData draws with the default icon.
                if ((icon = xml.getAttribute("iconurl")) == null) {
                    this.imageIndexes.addElement(new Integer(-1));
                    continue;
                }
                icon = resolveUrl(icon);
                int index = -1;
                boolean found = false;

                // Matching URLs share one imageUrls slot, so each distinct icon is downloaded once
                // and used by all items that name it.
                for(int k = this.imageUrls.size() - 1; k >= 0; --k) {
                    if (this.imageUrls.elementAt(k) instanceof String) {
                        String existingUrl = (String)this.imageUrls.elementAt(k);
                        if (existingUrl.equals(icon)) {
                            index = k;
                            found = true;
                            break;
                        }
                    }
                }

                if (found) {
                    this.imageIndexes.addElement(new Integer(index));
                } else {
                    this.imageUrls.addElement(icon);
                    this.imageIndexes.addElement(new Integer(this.imageUrls.size() - 1));
                }
                continue;
            }

            // The text of these four tags becomes an item, and an img tag becomes an
            // "<img>"-prefixed resolved URL. Any other tag adds nothing.
            if (!xml.tagName.equals("text") && !xml.tagName.equals("source") && !xml.tagName.equals("keywords") && !xml.tagName.equals("author")) {
                if (xml.tagName.equals("img")) {
                    this.items.addElement("<img>" + resolveUrl(xml.getAttribute("url")));
                }
                continue;
            }

            String text = xml.text;
            if (text != null) {
                this.items.addElement(text);
            } else {
                this.items.addElement("");
            }
        }

        return XmlTokenizer.isFinished();
    }

    private static String resolveUrl(String iconUrl) {
        String base = instance.currentUrl;
        boolean parentRelative = false;
        String relativePart;
        if (iconUrl.startsWith("..")) {
            relativePart = iconUrl.substring(2, iconUrl.length());
            parentRelative = true;
        } else {
            relativePart = "/" + iconUrl;
        }

        // Index 0 is never checked. When no separator is found the base stays whole, and the
        // relative part is still appended.
        for(int k = base.length() - 1; k > 0; --k) {
            if (base.charAt(k) == '/' || base.charAt(k) == '\\') {
                if (!parentRelative) {
                    base = base.substring(0, k);
                    break;
                }

                parentRelative = false;
            }
        }

        String resolved = base + relativePart;
        return resolved;
    }

    /**
     * Moves the highlight one row up or down, clamped to the first and last rows. The new row is
     * shown in full and the old row truncated. Article pages and containers with fewer than two
     * children ignore the key.
     */
    public final void moveSelection(int keyCode) {
        Container container = MainPage.scrollUp().tabs[3];
        if (container.childCount >= 2) {
            int currentIndex = 0;

            int i;
            Widget child;
            // Scans the whole children array and skips null slots, so it does not depend on
            // childCount.
            for(i = 0; i < container.children.length; ++i) {
                if ((child = container.children[i]) != null && child.active) {
                    currentIndex = i;
                    break;
                }
            }

            int nextIndex = 0;
            boolean single = false;
            if (this.nodeType.equals("1")) {
                return;
            }

            if (GameCanvas.instance.getGameAction(keyCode) == 1) {
                i = currentIndex - 1;
                if ((nextIndex = i) < 0) {
                    nextIndex = 0;
                }

                single = true;
            } else if (GameCanvas.instance.getGameAction(keyCode) == 6) {
                i = currentIndex + 1;
                if ((nextIndex = i) == container.childCount) {
                    nextIndex = container.childCount - 1;
                }
            }

            // Nothing changes when the move is clamped at either end.
            if (nextIndex != currentIndex) {
                ((TextLabel)container.children[nextIndex]).truncate = false;
                ((TextLabel)container.children[currentIndex]).truncate = true;
                container.relayoutWithSpacing(currentIndex, single);
            }
        }
    }

    /**
     * Updates the soft keys only while tab 3 is shown. Otherwise the page keeps its current keys
     * until this is called again.
     */
    public static void refreshMenu() {
        MainPage page = MainPage.scrollUp();
        NewsFeed instance = getInstance();
        if (MainPage.tabIndex == 3) {
            page.softKeyLabels = instance.getMenuLabels();
            page.softKeyCommands = instance.getMenuCommands();
        }

    }

    /**
     * Nothing is written to the request body.
     */
    public final void onRequest(int requestType, int requestId, StreamConnection connection, DataOutputStream dataOut) throws Throwable {
    }

    /**
     * Synchronized test-and-set. A reply that arrives while another is being handled gets false
     * and is dropped unread.
     */
    private synchronized boolean acquireResponse() {
        if (!this.responseIdle) {
            return false;
        }
        this.responseIdle = false;
        return true;
    }

    /**
     * Waits in 100 ms steps while a command runs, then reads the whole stream into memory in
     * 128-byte chunks. Replies that are stale or arrive while offline are skipped. A null stream
     * reaches handleData as null data, which only redraws.
     */
    public final void onResponse(int requestType, int requestId, StreamConnection connection, DataInputStream dataIn) throws Throwable {
        while(!this.readerIdle) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
        }

        if (this.acquireResponse()) {
            if (NewsFeed.requestId == requestId && !this.offline) {
                byte[] responseData = null;
                if (dataIn != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    byte[] buffer = new byte[128];

                    int bytesRead;
                    while((bytesRead = dataIn.read(buffer)) != -1) {
                        dos.write(buffer, 0, bytesRead);
                    }

                    responseData = baos.toByteArray();
                }

                this.handleData(requestType, responseData);
            }

            // Released even when the reply was skipped.
            this.responseIdle = true;
        }
    }

    /**
     * Branches on request type: 107 is a page, 102 a credential, 108 an article image, 109 a list
     * icon. Nothing happens while offline is set.
     */
    private void handleData(int requestType, byte[] responseData) {
        if (!this.offline) {
            if (requestType == 107) {
                int resultStatus = 0;
                int dataStatus = 0;
                // dataStatus records that data arrived and resultStatus that parsing raised no
                // exception. They match after a good parse and when there is no data at all, and a
                // parse exception makes them differ, which forces the failure screen.
                if (responseData != null) {
                    String responseText = StringUtil.fromBytes(responseData, 0, responseData.length);
                    this.loading = false;

                    try {                        
                        this.clearData();
                        this.parseXml(responseText);
                        resultStatus = 1;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        resultStatus = 0;
                    }
                    dataStatus = 1;
                }

                if (this.items.size() > 0 && dataStatus == resultStatus) {
                    this.busy = false;
                    refreshMenu();
                    Container container = MainPage.scrollUp().tabs[3];
                    if (container != null) {
                        container.removeAll(false);
                    }

                    // List pages draw items pageStart up to pageEnd. With pageStart 10 and 23
                    // items, items 10 to 19 become rows 0 to 9, and row is compared against
                    // selectedIndex.
                    if (this.nodeType.equals("0")) {
                        this.pageEnd = pageSize + this.pageStart < this.items.size() ? pageSize + this.pageStart : this.items.size();
                        int i = this.pageStart;

                        for(int row = 0; i < this.pageEnd; ++i) {
                            String itemText = (String)this.items.elementAt(i);
                            TextLabel label = new TextLabel(null, itemText, i);
                            label.alignment2 = 1;
                            label.width = MainPage.scrollUp().tabs[3].width;
                            label.truncate = row == this.selectedIndex ? false : true;
                            label.enabled = true;
                            int imageIndex;
                            // An icon is set only once its slot holds an Image. A slot still
                            // holding a String gets its icon later from the 109 reply, and -1 gets
                            // the default icon.
                            if ((imageIndex = ((Integer)this.imageIndexes.elementAt(i)).intValue()) >= 0) {
                                if (this.imageUrls.elementAt(imageIndex) instanceof Image) {
                                    label.setIcon((Image)this.imageUrls.elementAt(imageIndex));
                                }
                            } else {
                                label.setIcon(MediaManager.iconImages[6].image);
                            }

                            container.addChild(label, false);
                            ++row;
                        }

                        container.setSelectedIndex(this.selectedIndex, false);
                        // The saved scroll offset is applied only when returning with back. Every
                        // other load starts at the top.
                        container.scrollOffset = this.goingBack ? this.savedSelection : 0;
                        layoutItems(container);
                    } else if (this.nodeType.equals("1")) {
                        this.imageDone = new boolean[this.items.size()];

                        for(int i = 0; i < this.items.size(); ++i) {
                            TextLabel item;
                            String itemText;
                            if ((itemText = (String)this.items.elementAt(i)).startsWith("<img>http://")) {
                                item = new TextLabel(null, "图片加载中...", i);
                                if (this.imageQueue == null) {
                                    this.imageQueue = new Vector();
                                }

                                this.imageDone[i] = true;
                                this.imageQueue.addElement(((String)this.items.elementAt(i)).substring(5));
                            } else {
                                item = new TextLabel(null, itemText, i);
                            }

                            item.alignment2 = 1;
                            item.width = container.width;
                            item.truncate = false;
                            item.enabled = false;
                            item.active = false;
                            container.addChild(item, false);
                        }

                        container.scrollOffset = 0;
                        layoutItems(container);
                    }
                } else if (this.isHomePage() || dataStatus != resultStatus) {
                    Container container = MainPage.scrollUp().tabs[3];
                    if (container != null) {
                        container.removeAll(false);
                    }

                    container.title = "资讯";
                    TextLabel status;
                    if (this.cancelled) {
                        this.cancelled = false;
                        status = new TextLabel(null, "您取消了资讯下载...", 0);
                    } else {
                        this.offline = true;
                        status = new TextLabel(null, "服务器返回数据失败...", 0);
                    }

                    status.alignment2 = 1;
                    status.truncate = true;
                    status.width = container.width;
                    status.enabled = true;
                    container.addChild(status, false);
                    container.layoutStacked();
                    this.busy = false;
                    refreshMenu();
                }

                MainPage.scrollUp().repaint();
            } else if (requestType != 108 && requestType != 109) {
                // Stores the credential text as the session id and stamps the send time. For
                // example, a lifetime of 600 gives lastRecvTime 500,000 ms, so requests started
                // after 500 seconds renew the credential first.
                if (requestType == 102) {
                    String responseText = StringUtil.fromBytes(responseData, 0, responseData.length);
                    XmlTokenizer xml = new XmlTokenizer(responseText);

                    while(xml.next()) {
                        if (xml.tokenType != 6 && xml.tagName.equals("credential")) {
                            ConfigSession.sessionId = xml.text;
                            ConfigSession.lastSendTime = System.currentTimeMillis();
                            ConfigSession.lastRecvTime = (CredentialUtil.getLifetime(ConfigSession.sessionId) - 100) * 1000;
                        }
                    }
                }
            } else {
                System.out.print("test!!");
                Image img = null;

                // If the reply cannot be decoded, a bundled image resource is used. If that also
                // fails, img stays null.
                try {
                    img = Image.createImage(responseData, 0, responseData.length);
                } catch (Exception ex) {
                    try {
                        byte[] data = MediaManager.readResource("fail.png");
                        img = Image.createImage(data, 0, data.length);
                    } catch (Exception ex2) {
                    }
                }

                Container container;
                int startIndex;
                // Article images arrive in queue order, one request at a time, so the first row
                // still marked is the one this image belongs to. Row index equals item index
                // because the article added one child per item.
                if (requestType != 109) {
                    container = MainPage.scrollUp().tabs[3];

                    for(startIndex = 0; startIndex < this.imageDone.length; ++startIndex) {
                        if (this.imageDone[startIndex]) {
                            if (img != null) {
                                ((TextLabel)container.children[startIndex]).setIcon(img);
                                ((TextLabel)container.children[startIndex]).setText("");
                                layoutItems(container);
                            } else {
                                ((TextLabel)container.children[startIndex]).setText("图片下载失败！");
                            }

                            this.imageDone[startIndex] = false;
                            break;
                        }
                    }
                } else {
                    container = MainPage.scrollUp().tabs[3];

                    // imageCount is the slot just downloaded. Every item on the visible page that
                    // uses it gets the icon, at child index item minus pageStart. For example,
                    // with pageStart 10, item 13 is child 3.
                    for(startIndex = Math.min(this.imageIndexes.size(), this.pageEnd) - 1; startIndex >= Math.max(0, this.pageStart); --startIndex) {
                        Integer index;
                        if ((index = (Integer)this.imageIndexes.elementAt(startIndex)).intValue() == this.imageCount) {
                            ((TextLabel)container.children[startIndex - this.pageStart]).setIcon(img);
                            layoutItems(container);
                        }
                    }

                    // Storing the Image in its slot lets later redraws of any page show the icon
                    // without fetching it again.
                    this.imageUrls.setElementAt(img, this.imageCount);
                    ++this.imageCount;
                }

                MainPage.scrollUp().repaint();
            }

        }
    }

    /**
     * For list icons, an HTTP error sets the default icon and advances imageCount, so the chain
     * goes on to the next icon. Other request types are left as they are.
     */
    public final void onHttpError(int requestType, int requestId, StreamConnection connection, int statusCode) throws Throwable {
        String errorMsg = "responseCode = " + statusCode;
        if (requestType == 109) {
            Container container = MainPage.scrollUp().tabs[3];

            for(int i = Math.min(this.imageIndexes.size(), this.pageEnd) - 1; i >= Math.max(0, this.pageStart); --i) {
                Integer index;
                if ((index = (Integer)this.imageIndexes.elementAt(i)).intValue() == this.imageCount) {
                    ((TextLabel)container.children[i - this.pageStart]).setIcon(MediaManager.iconImages[6].image);
                    layoutItems(container);
                }
            }

            this.imageUrls.setElementAt(MediaManager.iconImages[6].image, this.imageCount);
            ++this.imageCount;
        }

    }

    /**
     * Same handling as onHttpError, applied when a request throws.
     */
    public final void onError(int requestType, int requestId, StreamConnection connection, Throwable error) throws Throwable {
        String errorMsg = "throwable = " + error;
        if (requestType == 109) {
            Container container = MainPage.scrollUp().tabs[3];

            for(int i = Math.min(this.imageIndexes.size(), this.pageEnd) - 1; i >= Math.max(0, this.pageStart); --i) {
                Integer index;
                if ((index = (Integer)this.imageIndexes.elementAt(i)).intValue() == this.imageCount) {
                    ((TextLabel)container.children[i - this.pageStart]).setIcon(MediaManager.iconImages[6].image);
                    layoutItems(container);
                }
            }

            this.imageUrls.setElementAt(MediaManager.iconImages[6].image, this.imageCount);
            ++this.imageCount;
        }

    }

    /**
     * Starts the next chained request, but only for the latest request. After a 102 credential
     * reply it resumes a pending icon, the list request or the next article image. After 107, 108
     * or 109 it fetches the next icon first and then article images, renewing the credential first
     * when it has expired.
     */
    public final void onProgress(int requestType, int requestId, int bytesReceived) throws Throwable {
        if (NewsFeed.requestId == requestId) {
            this.loading = true;
            Thread node;
            if (requestType == 102) {
                // A fresh credential arrived: resume whatever request was waiting for it
                if (this.imageRequestPending) {
                    this.imageRequestPending = false;
                    if (this.imageUrls != null && this.imageUrls.size() > 0 && this.imageCount < this.imageUrls.size()) {
                        String imgUrl = (String)this.imageUrls.elementAt(this.imageCount) + "?mobileno=" + ConfigSession.mobileNo + "&clienttype=" + "J2ME" + "&screenWidth=" + GameCanvas.width + "&screenHeight=" + GameCanvas.height + "&c=" + StringUtil.encodeParam(ConfigSession.sessionId);
                        node = new Thread(new HttpTask(109, imgUrl, this, ConfigSession.mobileNo, "GET", true, 0));
                        node.start();
                    }
                    return;
                }

                // Without imageMode, the renewal was made for a page load, so currentUrl is
                // requested again.
                if (!this.imageMode) {
                    node = new Thread(new HttpTask(107, this.currentUrl, this, ConfigSession.mobileNo, "GET", true, 1));
                    node.start();
                    return;
                }

                String nodeUrl = (String)this.imageQueue.elementAt(0) + "?mobileno=" + ConfigSession.mobileNo + "&clienttype=" + "J2ME" + "&screenWidth=" + GameCanvas.width + "&screenHeight=" + GameCanvas.height + "&c=" + StringUtil.encodeParam(ConfigSession.sessionId);
                node = new Thread(new HttpTask(108, nodeUrl, this, ConfigSession.mobileNo, "GET", true, 0));
            } else {
                if (requestType != 107 && requestType != 108 && requestType != 109) {
                    return;
                }

                // Undownloaded icons come before article images. While imageCount is below
                // imageUrls.size, no article image is started.
                if (this.imageUrls != null && this.imageUrls.size() > 0 && this.imageCount < this.imageUrls.size()) {
                    if (System.currentTimeMillis() - ConfigSession.lastSendTime > ConfigSession.lastRecvTime) {
                        this.imageRequestPending = true;
                        Thread keepAliveThread = new Thread(new HttpTask(102, ConfigSession.myNumber, this, ConfigSession.mobileNo, "POST", true, 3));
                        keepAliveThread.start();
                        return;
                    }

                    String imgUrl = (String)this.imageUrls.elementAt(this.imageCount) + "?mobileno=" + ConfigSession.mobileNo + "&clienttype=" + "J2ME" + "&screenWidth=" + GameCanvas.width + "&screenHeight=" + GameCanvas.height + "&c=" + StringUtil.encodeParam(ConfigSession.sessionId);
                    Thread imgThread = new Thread(new HttpTask(109, imgUrl, this, ConfigSession.mobileNo, "GET", true, 0));
                    imgThread.start();
                    return;
                }

                if (this.imageQueue == null || this.imageQueue.size() <= 0) {
                    return;
                }

                // imageMode records that this renewal is for an article image, so the 102 reply
                // resumes the queue head.
                if (System.currentTimeMillis() - ConfigSession.lastSendTime > ConfigSession.lastRecvTime) {
                    this.imageMode = true;
                    Thread keepAliveThread = new Thread(new HttpTask(102, ConfigSession.myNumber, this, ConfigSession.mobileNo, "POST", true, 3));
                    keepAliveThread.start();
                    return;
                }

                String nodeUrl = (String)this.imageQueue.elementAt(0) + "?mobileno=" + ConfigSession.mobileNo + "&clienttype=" + "J2ME" + "&screenWidth=" + GameCanvas.width + "&screenHeight=" + GameCanvas.height + "&c=" + StringUtil.encodeParam(ConfigSession.sessionId);
                node = new Thread(new HttpTask(108, nodeUrl, this, ConfigSession.mobileNo, "GET", true, 0));
            }

            // Both article-image paths reach this point, and the queue head is removed only after
            // its request has started.
            node.start();
            this.imageQueue.removeElementAt(0);
        }
    }

    /**
     * Each started request replaces the recorded id, so replies and progress from earlier requests
     * are ignored.
     */
    public final void onStarted(int requestId) {
        NewsFeed.requestId = requestId;
    }
}
