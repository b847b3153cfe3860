/*
 * Drives a paged news browser in tab 3 of the main menu: it downloads an XML feed over HTTP,
 * flattens it into display strings, and draws either a paged list of titles with icons or an
 * article body with inline images. Each request is a HttpRequestTask that calls back into
 * onStatus, onInput, onProgress, onFailure and onCode, and onProgress chains the next download
 * (icons first, then article images) once the previous one reports. A session credential is
 * fetched first (opcode 102) whenever the elapsed time since ChatSession.startTime exceeds
 * ChatSession.lastTime, and the pending page or image request is reissued afterwards. User
 * commands in handleAction and response handling in onInput take turns through the inputReady and
 * requestReady flags.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

public final class ArticleBrowser
implements ConnectionCallback
{

    /**
     * Display strings from the last parsed feed, in document order: item titles with their
     * timestamp in brackets, text paragraphs, and image URLs prefixed with "<img>".
     */
    public Vector items;

    /**
     * Item type per item title, read from the item's type attribute; handleAction copies it into
     * listMode when the item is opened.
     */
    public Hashtable itemTypes;

    /**
     * Resolved link per item title; two items with the same title and timestamp share one key, so
     * the later one's URL wins.
     */
    public Hashtable itemUrls;

    /**
     * Node id to the URL on which that node was first seen; only the first URL is kept, and action
     * 1 uses it to reach the parent page.
     */
    public Hashtable nodeUrls;

    /**
     * Node type of the last parsed feed; handleData draws a paged list for "0" and an article body
     * for "1".
     */
    public String type;

    public String nodeId;

    public String parentId;

    // Holds icon URL strings until each icon is downloaded, then the loaded Image at the same index
    public Vector iconUrls;

    /**
     * One entry per parsed item: the index of its icon in iconUrls, or -1 when the item has no
     * icon and gets the default one.
     */
    public Vector iconIndexes;

    /**
     * How many iconUrls entries have been resolved; it is also the index of the next icon to
     * request, since icons are fetched strictly in order.
     */
    public int loadedImageCount;

    /**
     * Set when the icon chain starts a credential refresh, so that onProgress for opcode 102
     * resumes icon loading instead of reloading the page.
     */
    public boolean refreshing;

    /**
     * Full URL of the page being shown or loaded, usually including the query string; resolveUrl
     * and nodeUrls both depend on it.
     */
    public String currentUrl;

    /**
     * Type of the entry being shown; only "0" gets the paging buttons.
     */
    public String listMode;

    /**
     * Type and URL of the page that was on screen before the current load, restored if the load is
     * cancelled with action 4.
     */
    private String savedType;

    private String savedUrl;

    /**
     * Token of the most recent request as reported by onStatus; onInput and onProgress ignore
     * callbacks that carry any other token.
     */
    public static int requestToken = 0;
    /**
     * Number of list rows per page; set to 10 in the static initializer.
     */
    private static int pageSize;

    /**
     * Start of the half-open range [pageStart, pageEnd) of items shown on the current list page.
     */
    private int pageStart;

    private int pageEnd;

    /**
     * Row, relative to pageStart, that is selected and drawn unwrapped when the list is rebuilt.
     */
    private int selectedIndex;
    /**
     * Scroll offset restored from pageStates, applied only when restoreSelection is set.
     */
    private int savedSelection;

    public boolean loading;

    /**
     * Set when a load is cancelled or the server reply gives nothing to show; while set,
     * handleData returns at once and onInput drops responses.
     */
    private boolean loadFailed;

    /**
     * True only after action 1 (going back), so the restored scroll offset is used; the other
     * actions reset it to false.
     */
    private boolean restoreSelection;

    /**
     * Set when the image chain starts a credential refresh, so that onProgress for opcode 102
     * resumes image downloads.
     */
    public boolean fetchingImages;

    /**
     * Set by action 4 and cleared when handleData shows the cancelled message instead of the
     * failure message.
     */
    private boolean cancelled;

    /**
     * Cleared while handleAction runs; onInput waits in a loop until it is set again.
     */
    private boolean inputReady;

    /**
     * Cleared while onInput handles a response; handleAction returns at once when it is cleared.
     */
    private boolean requestReady;
    /**
     * Softkey label sets; each row pairs with the row at the same index in buttonActions and has
     * the same length.
     */
    public static final String buttonLabels[][] = {
        new String[] {
            "\u6253\u5f00", ""
        }, new String[] {
            "\u6253\u5f00", "\u4e0a\u4e00\u9875", "\u4e0b\u4e00\u9875", "\u8fd4\u56de"
        }, new String[] {
            "\u8fd4\u56de"
        }, new String[] {
            "\u53d6\u6d88"
        }, new String[] {
            "\u91cd\u65b0\u4e0b\u8f7d", ""
        }, new String[] {
            "\u6253\u5f00", "\u4e0b\u4e00\u9875", "\u8fd4\u56de"
        }, new String[] {
            "\u6253\u5f00", "\u4e0a\u4e00\u9875", "\u8fd4\u56de"
        }, new String[] {
            "\u6253\u5f00", "\u8fd4\u56de"
        }
    };

    /**
     * Command ids for the labels at the same position in buttonLabels; handleAction reads 2 as
     * previous page, 3 as next page and 4 as cancel.
     */
    public static final int buttonActions[][] = {
        new int[] {
            65536, 65535
        }, new int[] {
            65536, 2, 3, 65537
        }, new int[] {
            65537
        }, new int[] {
            4
        }, new int[] {
            65541, 65535
        }, new int[] {
            65536, 3, 65537
        }, new int[] {
            65536, 2, 65537
        }, new int[] {
            65536, 65537
        }
    };

    /**
     * Set by onStatus-matched onProgress calls and by openArticles, cleared when feed content
     * arrives; actions 0, 1 and 5 run only while it or loadFailed is set.
     */
    public boolean idle;

    // Maps a page URL to {pageStart, selectedIndex, scrollOffset}
    private Hashtable pageStates;

    /**
     * FIFO queue of inline image URLs for the article on screen; each entry is removed as its
     * download is started.
     */
    public Vector imageUrls;

    /**
     * One flag per item of the article; true while that item still waits for its inline image.
     */
    public boolean imageLoading[];

    /**
     * Chooses a label row by state, and must pick the same row index as getButtonActions so labels
     * and commands stay paired.
     */
    public final String[] getButtonLabels()
    {
        String labels[];
        if (loading)
            labels = buttonLabels[3];
        else
        if (isBaseUrl())
        {
            if (loadFailed && items.size() == 0)
                labels = buttonLabels[4];
            else
                labels = buttonLabels[0];
        } else
        if ("0".equals(listMode))
        {
            // With 25 items and pageSize 10: pageStart 0 gives row 5, range 10 to 20 gives row 1,
            // and range 20 to 25 gives row 6.
            if (items.size() <= pageSize)
                labels = buttonLabels[7];
            else
            if (pageStart == 0)
                labels = buttonLabels[5];
            else
            if (pageEnd == items.size())
                labels = buttonLabels[6];
            else
                labels = buttonLabels[1];
        } else
        {
            labels = buttonLabels[2];
        }
        return labels;
    }

    /**
     * Mirrors getButtonLabels branch for branch; any change to one must be made to the other.
     */
    public final int[] getButtonActions()
    {
        int buttons[];
        if (loading)
            buttons = buttonActions[3];
        else
        if (isBaseUrl())
        {
            if (loadFailed && items.size() == 0)
                buttons = buttonActions[4];
            else
                buttons = buttonActions[0];
        } else
        if ("0".equals(listMode))
        {
            if (items.size() <= pageSize)
                buttons = buttonActions[7];
            else
            if (pageStart == 0)
                buttons = buttonActions[5];
            else
            if (pageEnd == items.size())
                buttons = buttonActions[6];
            else
                buttons = buttonActions[1];
        } else
        {
            buttons = buttonActions[2];
        }
        return buttons;
    }

    /**
     * True while nothing has been loaded yet (empty URL) or the current URL lies under baseUrl.
     */
    private boolean isBaseUrl()
    {
        boolean base = true;
        if (!currentUrl.equals("") && !currentUrl.startsWith(baseUrl))
            base = false;
        return base;
    }

    /**
     * Lazily creates the shared instance and reads baseUrl from configuration once; a failure
     * there is ignored and baseUrl stays unset.
     */
    public static final ArticleBrowser getInstance()
    {
        if (instance == null)
        {
            instance = new ArticleBrowser();
            try
            {
                baseUrl = ChatSession.getConfigValue("applications", (byte)0);
            }
            catch(Exception exception) { }
        }
        return instance;
    }

    public ArticleBrowser()
    {
        items = new Vector();
        itemTypes = new Hashtable();
        itemUrls = new Hashtable();
        nodeUrls = new Hashtable();
        type = "";
        nodeId = "";
        parentId = "";
        iconUrls = new Vector();
        iconIndexes = new Vector(3, 3);
        loadedImageCount = 0;
        refreshing = false;
        currentUrl = "";
        listMode = "";
        savedType = "";
        savedUrl = "";
        pageStart = 0;
        pageEnd = 0;
        selectedIndex = 0;
        savedSelection = 0;
        loading = false;
        loadFailed = false;
        inputReady = true;
        requestReady = true;
        idle = false;
        pageStates = new Hashtable();
    }

    /**
     * Clears the parsed feed but keeps itemTypes and nodeUrls, so parent URLs recorded on earlier
     * pages survive for back navigation.
     */
    private void resetList()
    {
        items.removeAllElements();
        itemUrls.clear();
        type = "";
        nodeId = "";
        parentId = "";
        iconUrls.removeAllElements();
        iconIndexes.removeAllElements();
        loadedImageCount = 0;
    }

    /**
     * Builds the tab panel on first use and starts the first feed load; later calls return the
     * existing panel without reloading.
     */
    public final ItemPanel openArticles()
    {
        System.gc();
        if (MainMenuPage.getInstance().tabs[3] == null)
        {
            currentUrl = baseUrl;
            // The same query string (mobile number, client type, screen size, encoded session
            // token) is appended to every feed, icon and image URL.
            currentUrl = (new StringBuffer()).append(currentUrl).append("?mobileno=").append(ChatSession.mobileNo).append("&clienttype=").append("J2ME").append("&screenWidth=").append(MainCanvas.screenWidth).append("&screenHeight=").append(MainCanvas.screenHeight).append("&c=").append(StringUtil.encode(ChatSession.sessionToken)).toString();
            // When the credential has expired, a credential request is sent first; clearing
            // fetchingImages and refreshing makes onProgress reload the page afterwards.
            if (System.currentTimeMillis() - ChatSession.startTime > ChatSession.lastTime)
            {
                fetchingImages = false;
                refreshing = false;
                (new Thread(new HttpRequestTask(102, ChatSession.defaultUrl, this, ChatSession.mobileNo, "POST", HttpRequestTask.useUpCallingLineId, 3))).start();
            } else
            {
                (new Thread(new HttpRequestTask(107, currentUrl, this, ChatSession.mobileNo, "GET", HttpRequestTask.useUpCallingLineId, 1))).start();
            }
            ItemPanel panel = new ItemPanel((byte)6, "\u8D44\u8BAF");
            panel.wrapAround = false;
            panel.setBounds(MainMenuPage.tabBounds[0], MainMenuPage.tabBounds[1], MainMenuPage.tabBounds[2], MainMenuPage.tabBounds[3]);
            // A one-row loading message is shown until handleData replaces the panel contents.
            loading = true;
            idle = true;
            resetList();
            TextIconItem textIconItem;
            (textIconItem = new TextIconItem(null, "\u4E0B\u8F7D\u4E2D...", 0)).alignment = 1;
            textIconItem.wrapText = true;
            textIconItem.width = panel.width;
            textIconItem.enabled = true;
            panel.addItem(textIconItem, false);
            panel.layoutVertical();
            return panel;
        } else
        {
            return MainMenuPage.getInstance().tabs[3];
        }
    }

    /**
     * Stacks the panel's items top to bottom at full width; with heights 20 and 35 the items get y
     * 0 and 20.
     */
    public final synchronized void assignOffsets(ItemPanel panel)
    {
        int h = 0;
        for(int i = 0; i < panel.count; i++)
        {
            int height = panel.items[i].getHeight2();
            panel.items[i].x = 0;
            panel.items[i].y = h;
            panel.items[i].width = panel.width;
            panel.items[i].height = height;
            h += height;
        }

    }

    /**
     * Stores {pageStart, selected row, scroll offset} under the current URL, replacing any earlier
     * state for that URL.
     */
    private void savePageState(int selectedIndex, int scrollOffset)
    {
        if (currentUrl == null)
            return;
        if (pageStates.get(currentUrl) == null)
            pageStates.put(currentUrl, new int[] {
                pageStart, selectedIndex, scrollOffset
            });
        else
        {
            pageStates.remove(currentUrl);
            pageStates.put(currentUrl, new int[] {
                pageStart, selectedIndex, scrollOffset
            });
        }
    }

    /**
     * Restores pageStart, selectedIndex and the saved scroll offset for currentUrl, so it must run
     * after currentUrl is set to the page being returned to.
     */
    private void restorePageState()
    {
        if (currentUrl == null)
            return;
        int pageState[] = null;
        if ((pageState = (int[])(int[])pageStates.get(currentUrl)) != null)
        {
            pageStart = pageState[0];
            selectedIndex = pageState[1];
            savedSelection = pageState[2];
        }
    }

    /**
     * Runs a softkey command: 0 opens the selected item, 1 goes back to the parent node, 4 cancels
     * a load, 5 reloads from baseUrl, and 2 and 3 page through the list.
     */
    public final void handleAction(int action)
    {
        boolean ready;
        // Skips the command while a response is being handled, and claims inputReady so onInput
        // waits until this method ends.
        synchronized (this)
        {
            if (!requestReady)
                return;
            ready = inputReady;
            inputReady = false;
        }
        if (ready)
        {
            ItemPanel panel = MainMenuPage.getInstance().tabs[3];
            if (action == 0)
            {
                // Navigation is refused with an alert while a request is still running and has not
                // failed.
                if (idle || loadFailed)
                {
                    restoreSelection = false;
                    int selectedIndex = 0;
                    boolean selected = false;
                    for(int i = 0; i < panel.count; i++)
                    {
                        if (!panel.items[i].selected)
                            continue;
                        selectedIndex = i;
                        selected = true;
                        break;
                    }

                    // With no selected row there is nothing to open, so the input lock is released
                    // before returning early.
                    if (!selected)
                    {
                        inputReady = true;
                        return;
                    }
                    // Saves the position on the page being left, so going back to it can restore
                    // the same page, row and scroll.
                    savePageState(selectedIndex, panel.scrollOffset);
                    TextIconItem textIconItem = (TextIconItem)panel.items[selectedIndex];
                    this.selectedIndex = 0;
                    loading = true;
                    loadFailed = false;
                    savedType = type;
                    savedUrl = currentUrl;
                    refreshButtons();
                    // The URL and type are looked up by the row's text, which is the
                    // title-with-timestamp key written by parseFeed.
                    String url = (String)itemUrls.get(textIconItem.text);
                    listMode = (String)itemTypes.get(textIconItem.text);
                    if (panel != null)
                    {
                        panel.removeAll(false);
                        pageStart = 0;
                    }
                    // An item without a known URL falls back to the base feed.
                    if (url == null)
                        url = baseUrl;
                    currentUrl = url;
                    currentUrl = (new StringBuffer()).append(currentUrl).append("?mobileno=").append(ChatSession.mobileNo).append("&clienttype=").append("J2ME").append("&screenWidth=").append(MainCanvas.screenWidth).append("&screenHeight=").append(MainCanvas.screenHeight).append("&c=").append(StringUtil.encode(ChatSession.sessionToken)).toString();
                    if (System.currentTimeMillis() - ChatSession.startTime > ChatSession.lastTime)
                    {
                        fetchingImages = false;
                        refreshing = false;
                        (new Thread(new HttpRequestTask(102, ChatSession.defaultUrl, this, ChatSession.mobileNo, "POST", HttpRequestTask.useUpCallingLineId, 3))).start();
                    } else
                    {
                        (new Thread(new HttpRequestTask(107, currentUrl, this, ChatSession.mobileNo, "GET", HttpRequestTask.useUpCallingLineId, 1))).start();
                    }
                    TextIconItem newTextIconItem;
                    (newTextIconItem = new TextIconItem(null, "\u4E0B\u8F7D\u4E2D...", 0)).alignment = 1;
                    newTextIconItem.wrapText = true;
                    newTextIconItem.width = panel.width;
                    newTextIconItem.enabled = true;
                    panel.addItem(newTextIconItem, false);
                    panel.scrollOffset = 0;
                    panel.layoutVertical();
                } else
                {
                    ScreenController.showAlert("\u64CD\u4F5C\u8FC7\u4E8E\u9891\u7E41\uFF0C\u8BF7\u7A0D\u5019\u518D\u8BD5", (byte)1);
                }
            } else
            if (action == 1)
            {
                // Going back reuses the stored parent URL, which already carries a query string,
                // so it is requested as is.
                if (idle || loadFailed)
                {
                    restoreSelection = true;
                    // Only list pages have a selected row worth saving.
                    if (type.equals("0"))
                    {
                        int selectedIndex = 0;
                        boolean selected = false;
                        for(int i = 0; i < panel.count; i++)
                        {
                            if (!panel.items[i].selected)
                                continue;
                            selectedIndex = i;
                            selected = true;
                            break;
                        }

                        if (!selected)
                        {
                            inputReady = true;
                            return;
                        }
                        savePageState(selectedIndex, panel.scrollOffset);
                    }
                    if (panel != null)
                    {
                        panel.removeAll(false);
                        pageStart = 0;
                    }
                    savedType = type;
                    savedUrl = currentUrl;
                    String url;
                    // nodeUrls holds the URL on which the parent id was first seen; a missing
                    // entry leads back to baseUrl.
                    if ((url = (String)nodeUrls.get(parentId)) == null)
                        url = baseUrl;
                    currentUrl = url;
                    // Runs after currentUrl changes so the state saved for the parent page is
                    // restored; if none exists pageStart stays 0.
                    restorePageState();
                    listMode = "0";
                    loading = true;
                    loadFailed = false;
                    refreshButtons();
                    if (System.currentTimeMillis() - ChatSession.startTime > ChatSession.lastTime)
                    {
                        fetchingImages = false;
                        refreshing = false;
                        (new Thread(new HttpRequestTask(102, ChatSession.defaultUrl, this, ChatSession.mobileNo, "POST", HttpRequestTask.useUpCallingLineId, 3))).start();
                    } else
                    {
                        (new Thread(new HttpRequestTask(107, currentUrl, this, ChatSession.mobileNo, "GET", HttpRequestTask.useUpCallingLineId, 1))).start();
                    }
                    TextIconItem textIconItem;
                    (textIconItem = new TextIconItem(null, "\u4E0B\u8F7D\u4E2D...", 0)).alignment = 1;
                    textIconItem.wrapText = true;
                    textIconItem.width = panel.width;
                    textIconItem.enabled = true;
                    panel.addItem(textIconItem, false);
                    panel.scrollOffset = 0;
                    panel.layoutVertical();
                } else
                {
                    ScreenController.showAlert("\u64CD\u4F5C\u8FC7\u4E8E\u9891\u7E41\uFF0C\u8BF7\u7A0D\u5019\u518D\u8BD5", (byte)1);
                }
            } else
            if (action == 4)
            {
                // Cancelling restores the previous page from the items still held in memory, since
                // resetList runs only when new content arrives.
                cancelled = true;
                restoreSelection = false;
                if (loading && !loadFailed)
                {
                    if (panel != null)
                        panel.removeAll(false);
                    // Going back to the earlier URL before handleData keeps isBaseUrl and page
                    // state consistent with the page being redrawn.
                    currentUrl = savedUrl;
                    if (savedType.equals("0"))
                        restorePageState();
                    handleData(107, null);
                    type = savedType;
                    listMode = type;
                    // Setting loadFailed after the redraw makes onInput drop the response of the
                    // request still running.
                    loadFailed = true;
                    refreshButtons();
                }
            } else
            if (action == 5)
            {
                // Reload always restarts from baseUrl, discarding any navigation depth.
                if (idle || loadFailed)
                {
                    restoreSelection = false;
                    if (panel != null)
                        panel.removeAll(false);
                    TextIconItem textIconItem;
                    (textIconItem = new TextIconItem(null, "\u91CD\u65B0\u4E0B\u8F7D...", 0)).alignment = 1;
                    textIconItem.wrapText = true;
                    textIconItem.width = panel.width;
                    textIconItem.enabled = true;
                    panel.addItem(textIconItem, false);
                    panel.scrollOffset = 0;
                    panel.layoutVertical();
                    currentUrl = baseUrl;
                    currentUrl = (new StringBuffer()).append(currentUrl).append("?mobileno=").append(ChatSession.mobileNo).append("&clienttype=").append("J2ME").append("&screenWidth=").append(MainCanvas.screenWidth).append("&screenHeight=").append(MainCanvas.screenHeight).append("&c=").append(StringUtil.encode(ChatSession.sessionToken)).toString();
                    if (System.currentTimeMillis() - ChatSession.startTime > ChatSession.lastTime)
                    {
                        fetchingImages = false;
                        refreshing = false;
                        (new Thread(new HttpRequestTask(102, ChatSession.defaultUrl, this, ChatSession.mobileNo, "POST", HttpRequestTask.useUpCallingLineId, 3))).start();
                    } else
                    {
                        (new Thread(new HttpRequestTask(107, currentUrl, this, ChatSession.mobileNo, "GET", HttpRequestTask.useUpCallingLineId, 1))).start();
                    }
                    loading = true;
                    loadFailed = false;
                    refreshButtons();
                } else
                {
                    ScreenController.showAlert("\u64CD\u4F5C\u8FC7\u4E8E\u9891\u7E41\uFF0C\u8BF7\u7A0D\u5019\u518D\u8BD5", (byte)1);
                }
            } else
            if (action == 2)
            {
                restoreSelection = false;
                // Previous page: with 25 items and pageStart 20, pageStart becomes 10 and pageEnd
                // 20; nothing changes on the first page.
                if (pageStart >= pageSize)
                {
                    if (panel != null)
                        panel.removeAll(false);
                    pageStart -= pageSize;
                    if (pageSize + pageStart < items.size())
                        pageEnd = pageSize + pageStart;
                    else
                        pageEnd = items.size();
                    selectedIndex = 0;
                    handleData(107, null);
                    refreshButtons();
                }
            } else
            if (action == 3)
            {
                restoreSelection = false;
                // Next page: with 25 items and pageEnd 20, the range becomes 20 to 25; nothing
                // changes on the last page.
                if (pageEnd < items.size())
                {
                    pageStart = pageEnd;
                    if (panel != null)
                        panel.removeAll(false);
                    if (pageSize + pageStart < items.size())
                        pageEnd = pageSize + pageStart;
                    else
                        pageEnd = items.size();
                    selectedIndex = 0;
                    handleData(107, null);
                    refreshButtons();
                }
            }
        }
        // Releases the input lock on every path that reaches the end, so a waiting onInput can
        // proceed.
        inputReady = true;
    }

    /**
     * Flattens the feed into items and the lookup tables; the caller must run resetList first
     * because this method only appends.
     */
    private boolean parseFeed(String xml)
    {
        XmlParser xmlParser = new XmlParser(xml);
        while(xmlParser.next())
        {
            // Tokens of type 6 carry no tag to inspect and are skipped.
            if(xmlParser.tokenType == 6)
                continue;
            if(xmlParser.currentTag.equals("node"))
            {
                type = xmlParser.getAttribute("type");
                nodeId = xmlParser.getAttribute("id");
                // The first URL seen for a node id is kept, so later visits do not overwrite where
                // the node lives.
                if(nodeUrls.get(nodeId) == null)
                    nodeUrls.put(nodeId, currentUrl);
                parentId = xmlParser.getAttribute("pid");
                xmlParser.getAttribute("title");
                xmlParser.getAttribute("iconurl");
                continue;
            }
            if(xmlParser.currentTag.equals("item"))
            {
                String title;
                // The display text, for example title "News" with timestamp "12:00" becomes
                // "News(12:00)", and it is also the key for itemUrls and itemTypes.
                title = (new StringBuffer()).append(xmlParser.getAttribute("title")).append("(").append(xmlParser.getAttribute("timestamp")).append(")").toString();
                items.addElement(title);
                String itemUrl = null;
                try
                {
                    xmlParser.getAttribute("url");
                    if((itemUrl = resolveUrl(xmlParser.getAttribute("url"))) == null)
                        itemUrl = baseUrl;
                }
                catch(Exception exception) { }
                String itemType = xmlParser.getAttribute("type");
                if(itemUrl != null)
                    itemUrls.put(title, itemUrl);
                if(itemType != null)
                    itemTypes.put(title, itemType);
                String iconUrl;
                // Icon URLs are deduplicated: an item whose URL already sits in iconUrls reuses
                // that index, so each distinct icon is fetched once.
                if((iconUrl = xmlParser.getAttribute("iconurl")) != null)
                {
                    iconUrl = resolveUrl(iconUrl);
                    int i = iconUrls.size() - 1;
                    boolean containsIcon;
                    containsIcon = false;
                    for(; i >= 0; i--)
                    {
                        if((iconUrls.elementAt(i) instanceof String) && ((String)iconUrls.elementAt(i)).equals(iconUrl))
                        {
                            containsIcon = true;
                            break;
                        }
                    }
                    if(containsIcon)
                        iconIndexes.addElement(new Integer(i));
                    else
                    {
                        iconUrls.addElement(iconUrl);
                        iconIndexes.addElement(new Integer(iconUrls.size() - 1));
                    }
                } else
                {
                    // -1 marks an item without its own icon; handleData shows the default icon for
                    // it.
                    iconIndexes.addElement(new Integer(-1));
                }
                continue;
            }
            // Tags other than text, source, keywords, author and img add nothing to items.
            if(!xmlParser.currentTag.equals("text") && !xmlParser.currentTag.equals("source") && !xmlParser.currentTag.equals("keywords") && !xmlParser.currentTag.equals("author"))
            {
                if(xmlParser.currentTag.equals("img"))
                    items.addElement((new StringBuffer()).append("<img>").append(resolveUrl(xmlParser.getAttribute("url"))).toString());
                continue;
            }
            String text;
            // A text tag without text still adds an empty row, keeping the row count equal to the
            // tag count.
            if((text = xmlParser.text) == null)
                items.addElement("");
            else
                items.addElement(text);
        }
        // The result tells whether the parser reached the end of the input.
        return xmlParser.isDone();
    }

    private static String resolveUrl(String url)
    {
        String baseUrl = instance.currentUrl;
        String extraPath = null;
        boolean parent = false;
        // A leading ".." is dropped and one extra trailing path segment is removed from the base.
        if(url.startsWith(".."))
        {
            extraPath = url.substring(2, url.length());
            parent = true;
        } else
        {
            extraPath = (new StringBuffer()).append("/").append(url).toString();
        }
        // Scans back for the last slash or backslash, skipping one more when going up a level;
        // index 0 is never checked.
        for(int i = baseUrl.length() - 1; i > 0; i--)
            if(baseUrl.charAt(i) == '/' || baseUrl.charAt(i) == '\\')
            {
                if(!parent)
                {
                    baseUrl = baseUrl.substring(0, i);
                    break;
                }
                parent = false;
            }

        return (new StringBuffer()).append(baseUrl).append(extraPath).toString();
    }

    /**
     * Moves the list selection one row up or down for the Canvas UP (1) and DOWN (6) game actions,
     * clamped to the first and last row.
     */
    public final void moveSelection(int keyCode)
    {
        ItemPanel panel = MainMenuPage.getInstance().tabs[3];
        // Article pages and lists with fewer than two rows have nothing to move between.
        if (panel.count < 2 || type.equals("1"))
            return;
        int selectedIndex = 0;
        int newSelectedIndex = 0;
        for(int i = 0; i < panel.items.length; i++)
        {
            Component item;
            if ((item = panel.items[i]) != null && item.selected)
            {
                selectedIndex = i;
                break;
            }
        }

        boolean direction = false;
        if (MainCanvas.instance.getGameAction(keyCode) == 1)
        {
            newSelectedIndex = selectedIndex - 1;
            if (newSelectedIndex < 0)
                newSelectedIndex = 0;
            direction = true;
        } else
        if (MainCanvas.instance.getGameAction(keyCode) == 6)
        {
            newSelectedIndex = selectedIndex + 1;
            if (newSelectedIndex == panel.count)
                newSelectedIndex = panel.count - 1;
        }
        // The newly selected row is drawn unwrapped and the old one wrapped, matching how
        // handleData marks the selected row.
        if (newSelectedIndex != selectedIndex)
        {
            ((TextIconItem)panel.items[newSelectedIndex]).wrapText = false;
            ((TextIconItem)panel.items[selectedIndex]).wrapText = true;
            // Receives the previous row index and a flag that is true for upward moves.
            panel.layoutWithFocus(selectedIndex, direction);
        }
    }

    /**
     * Updates the softkeys only while tab 3 is visible, so a background load does not change
     * another tab's commands.
     */
    public static final void refreshButtons()
    {
        MainMenuPage mainActivity = MainMenuPage.getInstance();
        ArticleBrowser articles = getInstance();
        if (MainMenuPage.currentTab == 3)
        {
            mainActivity.labels = articles.getButtonLabels();
            mainActivity.commandIds = articles.getButtonActions();
        }
    }

    /**
     * Writes nothing into the request body for any opcode.
     */
    public final void onOutput(int opCode, int tokenId, StreamConnection connection, DataOutputStream outputStream)
        throws Throwable
    {
    }

    /**
     * Reads a response body only for the latest token and only while no load has failed or been
     * cancelled.
     */
    public final void onInput(int opCode, int tokenId, StreamConnection connection, DataInputStream inputStream)
        throws Throwable
    {
        boolean ready;
        // Polls every 100 ms until no command is running, then claims requestReady; a claim that
        // finds it already cleared skips handling.
        for(;;)
        {
            synchronized(this)
            {
                if(inputReady)
                {
                    ready = requestReady;
                    requestReady = false;
                    break;
                }
            }
            try
            {
                Thread.sleep(100L);
            }
            catch(InterruptedException ieX)
            {
                ;
            }
        }

        if(ready)
        {
            if(requestToken == tokenId && !loadFailed)
            {
                byte content[] = null;
                if(inputStream != null)
                {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(buffer);
                    byte bytes[] = new byte[128];
                    int size;
                    // Copies the whole stream into memory in 128-byte chunks before any parsing.
                    while((size = inputStream.read(bytes)) != -1)
                        dos.write(bytes, 0, size);
                    content = buffer.toByteArray();
                    // Adds the byte count of each response to LogWriter.parseTime.
                    LogWriter.parseTime = LogWriter.parseTime + (long)content.length;
                }
                handleData(opCode, content);
            }
        }
        requestReady = true;
    }

    /**
     * Applies a response: 107 is a feed (content null redraws from memory), 108 an article image,
     * 109 a list icon and 102 a new session credential.
     */
    public final void handleData(int opCode, byte content[])
    {
        if(loadFailed)
        {
            return;
        }
        if (opCode == 107)
        {
            boolean xmlOk = false;
            boolean dataFlag = false;
            // With content null (paging and cancel) the existing items are redrawn without
            // parsing.
            if (content != null)
            {
                String xml = StringUtil.bytesToString(content, 0, content.length);
                idle = false;
                try
                {
                    resetList();
                    parseFeed(xml);
                    dataFlag = true;
                }
                catch(Exception exception) { }
                xmlOk = true;
            }
            // Failure means no items, or parsing threw (dataFlag false while xmlOk true). A
            // message is drawn at the base URL, and whenever parsing threw. Otherwise the panel is
            // left as it is.
            if (items.size() == 0 || dataFlag != xmlOk)
            {
                if (isBaseUrl() || dataFlag != xmlOk)
                {
                    ItemPanel panel = MainMenuPage.getInstance().tabs[3];
                    if (panel != null)
                        panel.removeAll(false);
                    panel.title = "\u8D44\u8BAF";
                    TextIconItem item;
                    // A cancel shows its own message and leaves loadFailed unchanged; any other
                    // failure sets loadFailed so later responses are dropped.
                    if (cancelled)
                    {
                        cancelled = false;
                        item = new TextIconItem(null, "\u60A8\u53D6\u6D88\u4E86\u8D44\u8BAF\u4E0B\u8F7D...", 0);
                    } else
                    {
                        loadFailed = true;
                        item = new TextIconItem(null, "\u670D\u52A1\u5668\u8FD4\u56DE\u6570\u636E\u5931\u8D25...", 0);
                    }
                    item.alignment = 1;
                    item.wrapText = true;
                    item.width = panel.width;
                    item.enabled = true;
                    panel.addItem(item, false);
                    panel.layoutVertical();
                    loading = false;
                    refreshButtons();
                }
            } else
            {
                loading = false;
                refreshButtons();
                ItemPanel panel;
                if ((panel = MainMenuPage.getInstance().tabs[3]) != null)
                    panel.removeAll(false);
                // List mode draws only the current page; items[i] and iconIndexes[i] describe the
                // same item, which holds when the list is made of item tags.
                if (type.equals("0"))
                {
                    if (pageSize + pageStart < items.size())
                        pageEnd = pageSize + pageStart;
                    else
                        pageEnd = items.size();
                    int index = 0;
                    for(int i = pageStart; i < pageEnd; i++)
                    {
                        String title = (String)items.elementAt(i);
                        TextIconItem newTextItem = new TextIconItem(null, title, i);
                        newTextItem.alignment = 1;
                        newTextItem.width = MainMenuPage.getInstance().tabs[3].width;
                        if (index == selectedIndex)
                            newTextItem.wrapText = false;
                        else
                            newTextItem.wrapText = true;
                        newTextItem.enabled = true;
                        int iconUrlIndex;
                        // An icon index whose entry is still a URL string means the icon has not
                        // arrived yet, so the row is drawn without one until opcode 109 fills it
                        // in.
                        if ((iconUrlIndex = ((Integer)(Integer)iconIndexes.elementAt(i)).intValue()) >= 0)
                        {
                            if (iconUrls.elementAt(iconUrlIndex) instanceof Image)
                                newTextItem.setIcon((Image)(Image)iconUrls.elementAt(iconUrlIndex));
                        } else
                        {
                            // Items without their own icon get the shared default icon.
                            newTextItem.setIcon(ResourceManager.iconGroup[6].image);
                        }
                        panel.addItem(newTextItem, false);
                        index++;
                    }

                    // Selection and scroll are applied before assignOffsets computes the row
                    // positions.
                    panel.setSelectedIndex(selectedIndex, false);
                    if (restoreSelection)
                        panel.scrollOffset = savedSelection;
                    else
                        panel.scrollOffset = 0;
                    assignOffsets(panel);
                } else
                if (type.equals("1"))
                {
                    // Article mode shows every item at once; rows are disabled and unselected so
                    // they are read, not opened.
                    imageLoading = new boolean[items.size()];
                    if (imageUrls != null)
                        imageUrls.removeAllElements();
                    for(int index = 0; index < items.size(); index++)
                    {
                        String title = (String)items.elementAt(index);
                        TextIconItem newTextItem = null;
                        if (title.startsWith("<img>http://"))
                        {
                            newTextItem = new TextIconItem(null, "\u56FE\u7247\u52A0\u8F7D\u4E2D...", index);
                            // imageUrls is created once; entries queued by earlier pages are
                            // cleared before this loop.
                            if (imageUrls == null)
                            {
                                imageUrls = new Vector();
                            }
                            imageLoading[index] = true;
                            // Image rows queue their URL without the five-character "<img>"
                            // prefix, in ascending row order.
                            imageUrls.addElement(((String)items.elementAt(index)).substring(5));
                        } else
                        {
                            newTextItem = new TextIconItem(null, title, index);
                        }
                        newTextItem.alignment = 1;
                        newTextItem.width = panel.width;
                        newTextItem.wrapText = false;
                        newTextItem.enabled = false;
                        newTextItem.selected = false;
                        panel.addItem(newTextItem, false);
                    }

                    panel.scrollOffset = 0;
                    assignOffsets(panel);
                }
            }
            MainMenuPage.getInstance().notifyParent();
        } else
        if (opCode == 108 || opCode == 109)
        {
            // A decode failure falls back to the bundled "fail.png"; if that fails too, image
            // stays null.
            Image image = null;
            try
            {
                image = Image.createImage(content, 0, content.length);
            }
            catch(Exception exception)
            {
                try
                {
                    image = Image.createImage(content = ResourceManager.readResource("fail.png"), 0, content.length);
                }
                catch(Exception e) { }
            }
            // Article images arrive in the order imageUrls was queued, which is ascending row
            // order, so the first row still waiting is the one this image belongs to.
            if (opCode != 109)
            {
                ItemPanel panel = MainMenuPage.getInstance().tabs[3];
                for(int i = 0; i < imageLoading.length; i++)
                {
                    if (!imageLoading[i])
                    {
                        continue;
                    }
                    if (image != null)
                    {
                        ((TextIconItem)panel.items[i]).setIcon(image);
                        ((TextIconItem)panel.items[i]).setText("");
                        assignOffsets(panel);
                    } else
                    {
                        ((TextIconItem)panel.items[i]).setText("\u56FE\u7247\u4E0B\u8F7D\u5931\u8D25\uFF01");
                    }
                    imageLoading[i] = false;
                    break;
                }

            } else
            {
                ItemPanel panel = MainMenuPage.getInstance().tabs[3];
                // Every row on the current page whose icon index equals loadedImageCount shares
                // this icon; the panel row is the item index minus pageStart.
                for(int i = Math.min(iconIndexes.size(), pageEnd) - 1; i >= Math.max(0, pageStart); i--)
                {
                    int index;
                    if ((index = ((Integer)(Integer)iconIndexes.elementAt(i)).intValue()) == loadedImageCount)
                    {
                        ((TextIconItem)panel.items[i - pageStart]).setIcon(image);
                        assignOffsets(panel);
                    }
                }

                // Replacing the URL with the Image lets later page redraws find the icon through
                // the instanceof check.
                iconUrls.setElementAt(image, loadedImageCount);
                loadedImageCount++;
            }
            MainMenuPage.getInstance().notifyParent();
        } else
        if (opCode == 102)
        {
            // The credential's lifetime, less 100, is multiplied by 1000 to compare with elapsed
            // milliseconds; a value of 3600 triggers the next refresh after 3500 seconds.
            String xml = StringUtil.bytesToString(content, 0, content.length);
            XmlParser xmlParser = new XmlParser(xml);
            while(xmlParser.next())
                if(xmlParser.tokenType != 6 && xmlParser.currentTag.equals("credential"))
                {
                    ChatSession.sessionToken = xmlParser.text;
                    ChatSession.startTime = System.currentTimeMillis();
                    ChatSession.lastTime = (NaviConnectionHandler.parseCredentialTime(ChatSession.sessionToken) - 100) * 1000;
                }
        }
    }

    /**
     * A failed icon download still advances loadedImageCount, using the default icon, so the icon
     * chain can go on to the next one.
     */
    public final void onFailure(int opCode, int tokenId, StreamConnection connection, Throwable throwableX)
        throws Throwable
    {
        if (opCode == 109)
        {
            ItemPanel panel = MainMenuPage.getInstance().tabs[3];
            for(int i = Math.min(iconIndexes.size(), pageEnd) - 1; i >= Math.max(0, pageStart); i--)
            {
                int imageIndex;
                if ((imageIndex = ((Integer)(Integer)iconIndexes.elementAt(i)).intValue()) == loadedImageCount)
                {
                    ((TextIconItem)panel.items[i - pageStart]).setIcon(ResourceManager.iconGroup[6].image);
                    assignOffsets(panel);
                }
            }

            // Stores the default icon in place of the URL so redraws treat this icon as resolved.
            iconUrls.setElementAt(ResourceManager.iconGroup[6].image, loadedImageCount);
            loadedImageCount++;
        }
    }

    /**
     * Whenever this is called for an icon request it handles it the same way as a failure: default
     * icon, then the counter moves on.
     */
    public final void onCode(int opCode, int tokenId, StreamConnection connection, int responseCode)
        throws Throwable
    {
        if (opCode == 109)
        {
            ItemPanel panel = MainMenuPage.getInstance().tabs[3];
            for(int i = Math.min(iconIndexes.size(), pageEnd) - 1; i >= Math.max(0, pageStart); i--)
            {
                int imageIndex;
                if ((imageIndex = ((Integer)(Integer)iconIndexes.elementAt(i)).intValue()) == loadedImageCount)
                {
                    ((TextIconItem)panel.items[i - pageStart]).setIcon(ResourceManager.iconGroup[6].image);
                    assignOffsets(panel);
                }
            }

            iconUrls.setElementAt(ResourceManager.iconGroup[6].image, loadedImageCount);
            loadedImageCount++;
        }
    }

    /**
     * Chains the next request when the current one reports progress; callbacks for any other token
     * are ignored.
     */
    public final void onProgress(int opCode, int tokenId, int progress)
        throws Throwable
    {
        // Only the latest request may start the next step, so a replaced request cannot start a
        // second chain.
        if (requestToken != tokenId)
            return;
        idle = true;
        if (opCode == 102)
        {
            // After a credential refresh, the flags set before it decide what to resume: an icon,
            // an article image or the page itself.
            if (!refreshing)
            {
                if (fetchingImages)
                {
                    String url = (String)imageUrls.elementAt(0);
                    url = (new StringBuffer()).append(url).append("?mobileno=").append(ChatSession.mobileNo).append("&clienttype=").append("J2ME").append("&screenWidth=").append(MainCanvas.screenWidth).append("&screenHeight=").append(MainCanvas.screenHeight).append("&c=").append(StringUtil.encode(ChatSession.sessionToken)).toString();
                    (new Thread(new HttpRequestTask(108, url, this, ChatSession.mobileNo, "GET", HttpRequestTask.useUpCallingLineId, 0))).start();
                    imageUrls.removeElementAt(0);
                } else
                {
                    // The query string is built again so the refreshed session token is sent.
                    String url = currentUrl;
                    int query = url.indexOf("?mobileno=");
                    if (query >= 0)
                        url = url.substring(0, query);
                    url = (new StringBuffer()).append(url).append("?mobileno=").append(ChatSession.mobileNo).append("&clienttype=").append("J2ME").append("&screenWidth=").append(MainCanvas.screenWidth).append("&screenHeight=").append(MainCanvas.screenHeight).append("&c=").append(StringUtil.encode(ChatSession.sessionToken)).toString();
                    (new Thread(new HttpRequestTask(107, url, this, ChatSession.mobileNo, "GET", HttpRequestTask.useUpCallingLineId, 1))).start();
                }
            } else
            if (iconUrls != null && iconUrls.size() > 0 && loadedImageCount < iconUrls.size())
            {
                String url = (String)iconUrls.elementAt(loadedImageCount);
                url = (new StringBuffer()).append(url).append("?mobileno=").append(ChatSession.mobileNo).append("&clienttype=").append("J2ME").append("&screenWidth=").append(MainCanvas.screenWidth).append("&screenHeight=").append(MainCanvas.screenHeight).append("&c=").append(StringUtil.encode(ChatSession.sessionToken)).toString();
                (new Thread(new HttpRequestTask(109, url, this, ChatSession.mobileNo, "GET", HttpRequestTask.useUpCallingLineId, 0))).start();
            }
        } else
        if (opCode == 107 || opCode == 108 || opCode == 109)
            if (iconUrls != null && iconUrls.size() > 0 && loadedImageCount < iconUrls.size())
            {
                // Icons are fetched before article images; an expired credential is refreshed
                // first and the chain resumes from onProgress for opcode 102.
                if (System.currentTimeMillis() - ChatSession.startTime > ChatSession.lastTime)
                {
                    refreshing = true;
                    (new Thread(new HttpRequestTask(102, ChatSession.defaultUrl, this, ChatSession.mobileNo, "POST", HttpRequestTask.useUpCallingLineId, 3))).start();
                    return;
                }
                String url = (String)iconUrls.elementAt(loadedImageCount);
                url = (new StringBuffer()).append(url).append("?mobileno=").append(ChatSession.mobileNo).append("&clienttype=").append("J2ME").append("&screenWidth=").append(MainCanvas.screenWidth).append("&screenHeight=").append(MainCanvas.screenHeight).append("&c=").append(StringUtil.encode(ChatSession.sessionToken)).toString();
                (new Thread(new HttpRequestTask(109, url, this, ChatSession.mobileNo, "GET", HttpRequestTask.useUpCallingLineId, 0))).start();
            } else
            if (imageUrls != null && imageUrls.size() > 0)
            {
                // Article images follow once every icon is resolved, one download at a time from
                // the head of the queue.
                if (System.currentTimeMillis() - ChatSession.startTime > ChatSession.lastTime)
                {
                    fetchingImages = true;
                    (new Thread(new HttpRequestTask(102, ChatSession.defaultUrl, this, ChatSession.mobileNo, "POST", HttpRequestTask.useUpCallingLineId, 3))).start();
                    return;
                }
                String url = (String)imageUrls.elementAt(0);
                url = (new StringBuffer()).append(url).append("?mobileno=").append(ChatSession.mobileNo).append("&clienttype=").append("J2ME").append("&screenWidth=").append(MainCanvas.screenWidth).append("&screenHeight=").append(MainCanvas.screenHeight).append("&c=").append(StringUtil.encode(ChatSession.sessionToken)).toString();
                (new Thread(new HttpRequestTask(108, url, this, ChatSession.mobileNo, "GET", HttpRequestTask.useUpCallingLineId, 0))).start();
                imageUrls.removeElementAt(0);
            }
    }

    /**
     * Records the token of the request that was started most recently; older requests then fail
     * the token checks.
     */
    public final void onStatus(int tokenId)
    {
        requestToken = tokenId;
    }

    /**
     * Shared instance returned by getInstance; resolveUrl also reads its currentUrl.
     */
    private static ArticleBrowser instance;

    /**
     * Root feed URL read from configuration; isBaseUrl and every fallback navigation use it.
     */
    public static String baseUrl;

    static 
    {
        pageSize = 10;
    }
}
