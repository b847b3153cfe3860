/*
 * Keeps the joined-group list and the server's two-level group category tree in one lazily created
 * shared instance, and builds the list view for MainPage's tabs[2]. buildView decides from stored
 * settings whether the category tree must be fetched, starts that download on a new thread with
 * this object as the listener, and fills a Container with one TextLabel per group. onResponse
 * later parses the returned XML into categoryNames and categoryIds, whose rows share indexes.
 * setGroups, updateGroup and addOrRemoveGroup change the groups array and patch the tab's children
 * by the same index, so the array and the view must stay in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

/**
 * Reached through getInstance; it is also the DownloadListener for the category download, so the
 * callbacks at the end write straight into its fields.
 */
public final class GroupCategoryList
implements DownloadListener {

    // 群列表项的图标
    private Image icon;
    public boolean needsRefresh = true; // 是否需要从服务器更新群分类
    public String version = "0";        // 群分类的版本
    // 群分类：每行首位是一级分类，其后是其子分类
    public String[][] categoryNames;
    /**
     * Parallel to categoryNames: row i holds the top-level id at index 0 and its subcategory ids
     * from index 1, in the order they appeared in the server XML.
     */
    public int[][] categoryIds;
    /**
     * May be longer than groupCount when filled by addOrRemoveGroup, which grows it in steps of 5
     * and leaves trailing slots null; the remove path dereferences every entry below groupCount.
     */
    public GroupInfo[] groups;
    /**
     * Number of used slots in groups; setGroups sets it to the full array length, addOrRemoveGroup
     * moves it by one.
     */
    public int groupCount = 0;
    /**
     * Nesting depth of category tags while onResponse parses; 0 means the next category start tag
     * is a top-level one. Being a field, its value carries over from one response to the next.
     */
    private int parseDepth = 0;

    /**
     * A positive subIndex selects that subcategory id, otherwise a positive topIndex selects the
     * top-level id in slot 0, and (0, 0) yields null. With ids {{10,11},{20,21,22}}, (1, 2) gives
     * "22" and (1, 0) gives "20". Indexes are not range-checked.
     */
    public final String getIdString(int topIndex, int subIndex) {
        String ret = null;
        if (subIndex > 0) { int[] list = this.categoryIds[topIndex]; ret = String.valueOf(list[subIndex]); }
        else if (topIndex > 0) { int[] list = this.categoryIds[topIndex]; ret = String.valueOf(list[0]); }
        return ret;
    }
    // 取得id对应的显示label
    public final String getLabelForId(int id) {
        // Until a category download has finished there is nothing to look up, so every id maps to
        // the empty string.
        if (this.categoryIds == null) { return ""; }
        int topLen = this.categoryIds.length;
        for (int i = 0; i < topLen; i++) {
            int childLen = this.categoryIds[i].length;
            for (int j = 0; j < childLen; j++) {
                if (id == this.categoryIds[i][j]) {
                    // The label is the top-level name, a dash and the matched entry's name, e.g.
                    // "A — B"; the first match wins, and an id equal to a top-level id (j = 0)
                    // shows that name on both sides.
                    return StringUtil.join(new String[] { this.categoryNames[i][0], " — ", this.categoryNames[i][j] });
                }
            }
        }
        return "";
    }

    // 创建群列表的显示视图
    public final Container buildView() {
        // The icon is loaded once and shared by every group item; if loading fails it stays null,
        // items are built without it, and the next call tries again.
        if (icon == null) {
            try { icon = Image.createImage("/head_apple.png"); } catch (Exception ex) { new StringBuffer().append("ex = ").append(ex).toString(); }
        }
        // 只对参数发生更改时候才去取群分类的更新列表
        String prevVersion = ConfigSession.getInstance().getSetting("parameters", (byte) 14);
        String currVersion = ConfigSession.getInstance().getVersion();
        // The download is skipped only when the stored parameter with key 14 equals the current
        // version and ConfigSession reports the same category for this instance; a successful
        // onResponse also clears needsRefresh.
        if (prevVersion != null && currVersion != null && currVersion.equals(prevVersion) && ConfigSession.getInstance().isSameCategory(instance)) {
            this.needsRefresh = false;
        }
        ///////////////////////////////////////////////////////////////////////////////////////
        // 从服务器下载最新的群分类数据
        if (this.needsRefresh) {
            // Sends the version of the tree already held ("0" until a response sets it), e.g.
            // loginUrl + "?version=0".
            String url = StringUtil.join(new String[] { ConfigSession.loginUrl, "?version=", this.version });
            // The GET runs on its own thread with request id 113, so buildView returns at once and
            // the category arrays are filled later through onResponse.
            new Thread(new HttpTask(113, url, this, ConfigSession.mobileNo, "GET", true, 2)).start();
        }
        ///////////////////////////////////////////////////////////////////////////////////////
        Container menu = new Container((byte) 5, "群组");
        // 菜单的显示区域为分页的Rect
        menu.setBounds(MainPage.tabBounds[0], MainPage.tabBounds[1], MainPage.tabBounds[2], MainPage.tabBounds[3]);
        // Each non-null group becomes an item whose action id is its index in groups; null slots
        // are skipped, so child positions match group indexes only while no slot before them is
        // null.
        if (this.groups != null && this.groups.length > 0) {
            for (int i = 0; i < this.groups.length; i++) {
                if (this.groups[i] == null) { continue; }
                String itemLabel = this.groups[i].buildLabel();
                TextLabel childItem = new TextLabel(icon, itemLabel, i);
                childItem.suffixLength = this.groups[i].textLength;
                childItem.actionId = i;
                childItem.alignment2 = 1;
                childItem.truncate = true;
                childItem.width = menu.width;
                childItem.enabled = true;
                menu.addChild(childItem, false);
            }
            menu.layoutStacked();
            menu.setSelectedIndex(0, false);
        } else {
            // With no groups the tab shows one disabled, non-truncated help text; addOrRemoveGroup
            // builds the same placeholder and removes it when the first group is added.
            TextLabel childItem = new TextLabel(null, "您还没有加入任何群！\n飞信JAVA客户端可以完成搜索群组，加入群组，可以向群组发消息，接收群消息的操作。\n请在菜单中点击“搜索群组”来搜索您喜爱的群。", 0);
            childItem.alignment2 = 1;
            childItem.truncate = false;
            childItem.width = menu.width;
            childItem.enabled = false;
            menu.addChild(childItem, false);
            menu.layoutStacked();
        }
        return menu;
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static GroupCategoryList instance;
    /**
     * Lazily creates the shared instance on first call; buildView passes this same static instance
     * to ConfigSession.
     */
    public static GroupCategoryList getInstance() {
        if (instance == null) { instance = new GroupCategoryList(); }
        return instance;
    }
    public final void setGroups(GroupInfo[] groups0) {
        this.groups = groups0;
        // groupCount counts slots, not non-null entries, and is 0 for a null array.
        this.groupCount = (groups0 == null) ? 0 : (groups0.length);
        // 群列表页已创建时重建其内容
        MainPage mainPage = MainPage.scrollUp();
        // When the main page or its group tab does not exist yet, only the data is replaced; the
        // view is built from groups later.
        if (mainPage == null) { return; }
        Container menu = mainPage.tabs[2];
        if (menu == null) { return; }
        menu.removeAll(false);
        MainPage.scrollUp().setTab(buildView(), false);
        MainPage.scrollUp().handleExit(2);
    }
    // 群将被删除时，在该群的聊天中记录通知
    public static void notifyAdminRemoved(GroupInfo groupInfo) {
        // Only a group whose memberStatus is 1 gets the notice, and only if a chat keyed by its
        // group number already exists; the text goes into the first such chat.
        if (groupInfo.memberStatus != 1) { return; }
        Vector chats = ChatView.getInstance().findByKey(groupInfo.groupNumber, false);
        if (chats == null || chats.size() <= 0) { return; }
        // 构造提示信息,存入聊天历史
        StringBuffer builder = new StringBuffer();
        builder.append("超级管理员已经");
        // deleteReason 1 selects one wording and any other value the other; ownerName is placed in
        // the sentence between the fixed phrases.
        if (groupInfo.deleteReason == 1) { builder.append("关闭飞信服务"); }
        else { builder.append("注销手机号"); }
        builder.append("，该群将于");
        builder.append(groupInfo.ownerName);
        builder.append("被删除，特此通知！");
        Chat chat = (Chat)chats.elementAt(0);
        chat.addMessage(null, builder.toString(), true);
    }
    // 按群号查找群在列表中的下标
    public final int indexOfGroup(String groupId) {
        // Linear scan over the whole array, skipping null slots, returning the first matching
        // index or -1; groupId must be non-null since equals is called on it.
        if (this.groups == null) { return -1; }
        int len = this.groups.length;
        for (int i = 0; i < len; i++) {
            if (this.groups[i] != null && groupId.equals(this.groups[i].groupNumber)) { return i; }
        }
        return -1;
    }
    // 按群号取得群名
    public final String nameOfGroup(String groupId) {
        if (this.groups == null) { return null; }
        int len = this.groups.length;
        for (int i = 0; i < len; i++) {
            if (this.groups[i] != null && groupId.equals(this.groups[i].groupNumber)) { return this.groups[i].groupName; }
        }
        return null;
    }
    // 用服务器返回的列表更新已有的群
    public final void updateFromList(GroupListResponse response) {
        // Only groups already in the list are updated; groups unknown locally are ignored, not
        // added. response.groups must be non-null.
        GroupInfo[] list = response.groups;
        for (int i = 0, len = list.length; i < len; i++) {
            int idx = this.indexOfGroup(list[i].groupNumber);
            if (idx != -1) {
                // Copying the local memberStatus into the incoming record means updateGroup sees
                // no status change, so a list refresh never alters membership state.
                list[i].memberStatus = this.groups[idx].memberStatus;
                this.updateGroup(list[i]);
            }
        }
    }
    // 更新单个群的信息
    public final void updateGroup(GroupInfo info) {
        int index = -1;
        boolean modified = false;
        // Each field below is copied only when the incoming value counts as present (non-empty
        // string, non-negative number, or positive verifyType and memberStatus), so a partial
        // record leaves the other fields untouched.
        if ((index = this.indexOfGroup(info.groupNumber)) != -1) {
            // The placeholder name "群组" counts as no name. A name change also retitles the group's
            // existing chat and, if the message screen is open, its title bar.
            if (info.groupName != null && info.groupName.length() > 0 && !info.groupName.equals("群组")) {
                this.groups[index].groupName = info.groupName;
                modified = true;
                // 更新"群聊"(如已存在时的标题)
                Vector v = ChatView.getInstance().findByKey(info.groupNumber, false);
                if (v != null && v.size() > 0) {
                    Chat chat = (Chat)(v.elementAt(0));
                    chat.title = info.groupName;
                    if (SendMessageScreen.instance != null) {
                        SendMessageScreen.instance.refreshTitle(chat);
                    }
                }
            }
            if (info.category >= 0) { this.groups[index].category = info.category; }
            if (info.question != null && info.question.length() > 0) { this.groups[index].question = info.question; }
            if (info.answer != null && info.answer.length() > 0) { this.groups[index].answer = info.answer; }
            if (info.verifyType > 0) { this.groups[index].verifyType = info.verifyType; }
            if (info.joinStatus >= 0) { this.groups[index].joinStatus = info.joinStatus; }
            // Only name, memberStatus, memberCount and memberLimit changes set modified; category,
            // question, answer, verifyType and joinStatus are stored without redrawing the list.
            if (info.memberStatus > 0 && info.memberStatus != this.groups[index].memberStatus) { modified = true; this.groups[index].memberStatus = info.memberStatus; }
            if (info.memberCount >= 0 && this.groups[index].memberCount != info.memberCount) { modified = true; this.groups[index].memberCount = info.memberCount; }
            if (info.memberLimit >= 0 && this.groups[index].memberLimit != info.memberLimit) { modified = true; this.groups[index].memberLimit = info.memberLimit; }
        }
        // 只刷新群列表的显示
        if (modified && MainPage.scrollUp() != null && MainPage.scrollUp().tabs[2] != null) {
            // index is valid here because modified is only set in the found branch; the tab child
            // at that same index is taken to be this group's item.
            String styledLabel = this.groups[index].buildLabel();
            TextLabel item = (TextLabel)(MainPage.scrollUp().tabs[2].children[index]);
            if (item != null) {
                item.suffixLength = this.groups[index].textLength;
                item.setText(styledLabel);
                item.requestLayout();
            }
        }
    }

    /**
     * Appends a status tag for memberStatus 5 or 4 and nothing otherwise; e.g. name "A" with
     * status 4 gives "A[等待加入]".
     */
    public static String formatGroupLabel(GroupInfo groupInfo) {
        String status = "";
        switch (groupInfo.memberStatus) {
            case 5:
                status = "[拒绝]";
                break;
            case 4:
                status = "[等待加入]";
                break;
            default: break;
        }
        StringBuffer builder = new StringBuffer();
        builder.append(groupInfo.groupName);
        builder.append(status);
        return builder.toString();
    }

    // 按下标取得群信息
    public final GroupInfo getGroup(int selectIndex) {
        // A null list or an index outside 0..length-1 gives null instead of an exception.
        if (this.groups != null && selectIndex < this.groups.length && selectIndex >= 0) {
            return this.groups[selectIndex];
        } else {
            return null;
        }
    }
    // 从群列表中移除，或添加（当前只处理一个群）
    public final void addOrRemoveGroup(GroupInfo info, boolean add) {
        // MainPage.scrollUp() must return a page here; without a built group tab nothing changes,
        // not even the groups array.
        Container contactGroupMenu = MainPage.scrollUp().tabs[2];
        if (contactGroupMenu == null) { return; }
        if (!add) { // 移除
            int index = -1;
            // Only the first groupCount slots are searched, and only the first match is removed.
            for (int i = 0; i < this.groupCount; i++) {
                if (this.groups[i].groupNumber.equals(info.groupNumber)) {   
                    index = i;
                    // Shifts later entries left by one: with groupCount 3 and a match at 1,
                    // groups[2] moves to 1, slot 2 is nulled and groupCount becomes 2, keeping
                    // used slots contiguous.
                    System.arraycopy(this.groups, i + 1, this.groups, i, this.groupCount - i - 1);
                    this.groups[this.groupCount - 1] = null;
                    this.groupCount--;
                    break;
                }
            }
            // The view child at the same index is dropped, relying on children and groups sharing
            // order.
            if (index >= 0) { contactGroupMenu.removeChild(contactGroupMenu.children[index], true); }
            // 如果列表已为空，则显示提示信息
            if (this.groupCount == 0) {
                // Nulling the array lets the add path below recognise the empty state and remove
                // this placeholder.
                this.groups = null;
                TextLabel item = new TextLabel(null, "您还没有加入任何群！\n飞信JAVA客户端可以完成搜索群组，加入群组，可以向群组发消息，接收群消息的操作。\n请在菜单中点击“搜索群组”来搜索您喜爱的群。", 0);
                item.alignment2 = 1;
                item.truncate = false;
                item.width = contactGroupMenu.width;
                item.enabled = false;
                contactGroupMenu.addChild(item, false);
                contactGroupMenu.layoutStacked();
            }
        } else {    // 添加
            // 以格式化的群号作为标签
            TextLabel child = new TextLabel(this.icon, StringUtil.formatGroupId(info.groupNumber), this.groupCount);
            // add tree item
            child.alignment2 = 1;
            // New items show the formatted group number rather than the name and take groupCount
            // as their index, which is the slot the group is stored in below.
            child.truncate = true;
            child.width = contactGroupMenu.width;
            child.enabled = true;
            // 1,在排好序的菜单内加入群项目
            if (contactGroupMenu.childCount > 0 && this.groups == null) {
                // A null groups array with a child present means that child is the empty-list
                // placeholder, so it goes before the first real item is added.
                contactGroupMenu.removeChild(contactGroupMenu.children[0], false);
            }
            contactGroupMenu.addChild(child, true);
            // 2,存入群内存列表,以供搜索
            if (this.groups == null) { this.groups = new GroupInfo[5]; } 
            else { if (this.groupCount == this.groups.length) {
                // Capacity grows by 5 only when full; e.g. 5 used of 5 gives a new array of 10
                // holding the old entries.
                GroupInfo[] newGroups = new GroupInfo[this.groupCount + 5];
                System.arraycopy(this.groups, 0, newGroups, 0, this.groupCount);
                this.groups = newGroups;
            }}
            this.groups[this.groupCount++] = info;
            // 3,如为从搜索结果加入的群，提示欢迎信息
            GroupInfo[] searchList = null;
            // The welcome alert needs memberStatus 3, role 1 and a stored search result; the name
            // shown comes from the search result at ContactCommandScreen.searchIndex, not from
            // info.
            if (info != null && (info.memberStatus == 3)
                    && (info.role == 1)
                    && (searchList = (GroupInfo[])(ContactCommandScreen.paramMap.get("searchResult"))) != null) {
                ScreenFlowController.showAlert("欢迎加入群:" + searchList[ContactCommandScreen.searchIndex].groupName + '(' + StringUtil.formatGroupId(info.groupNumber) + ")！", (byte) 1);
                // 已有该群的聊天时，记录再次加入
                Vector chats0 = ChatView.getInstance().findByKey(info.groupNumber, false);
                if (chats0 != null && chats0.size() > 0) {
                    Chat chat = (Chat)(chats0.elementAt(0));
                    // An existing chat for the group gets a rejoin note and is made visible again.
                    if (chat.key.equals(info.groupNumber)) {
                        chat.addMessage(null, "再次加入群", true);
                        chat.setVisible(true);
                    }
                }
            }
        }
        MainPage.scrollUp().setMenuMode((byte) 5);
    }

    public final void onStarted(int id) {}
    /**
     * The category request is a GET with no body, so only a zero Content-Length is set on the HTTP
     * connection.
     */
    public final void onRequest(int id, int len, StreamConnection conn, DataOutputStream out) throws java.lang.Throwable {
        HttpConnection http = ((HttpConnection)conn);
        http.setRequestProperty("Content-Length", "0");  
    }
    public final void onResponse(int id, int len, StreamConnection conn, DataInputStream input) throws java.lang.Throwable {
        // The whole body is read before parsing; a null or empty body returns early with
        // needsRefresh still set, so the next buildView asks again.
        byte[] content = MediaManager.readAll(input);
        String response = StringUtil.bytesToString(content);
        if (response == null || response.length() <= 0) { return; }
        XmlTokenizer parser = new XmlTokenizer(response);
        //////////////////////////////////////////////////////////////////////////////////////////////
        Vector topNameList = new Vector(), topIdList = new Vector();
        Vector childNameList = new Vector(), childIdList = new Vector();
        String topLevelName = null, topLevelId = null;
        while (parser.next()) {
            // The root tag's version attribute is kept and sent with the next request.
            if (parser.kind == 0 && parser.tagName.equals("group-category")) {
                this.version = parser.getAttribute("version");
            } else if (parser.kind == 0 && parser.tagName.equals("category")) {
                // At depth 0 a category starts a new top-level entry and clears the child lists; a
                // category at any deeper level is flattened into the current entry's children.
                if (this.parseDepth == 0) {
                    topLevelName = parser.getAttribute("value");
                    topLevelId = parser.getAttribute("id");
                    childNameList.removeAllElements();
                    childIdList.removeAllElements();
                } else {
                    childIdList.addElement(parser.getAttribute("id"));
                    childNameList.addElement(parser.getAttribute("value"));
                }
                // Depth rises for every category start tag, self-closing ones too, because the
                // tokenizer also reports those with an end token.
                this.parseDepth++;
            } else if (parser.kind == 1 && parser.tagName.equals("category")) {
                this.parseDepth--;
                // Closing back to depth 0 completes a top-level entry; e.g. <category id="1"
                // value="A"><category id="11" value="B"/></category> gives names {"A","B"} and ids
                // {1,11}.
                if (this.parseDepth == 0) {
                    Enumeration names = childNameList.elements();
                    Enumeration ids = childIdList.elements();
                    // 节点的下一个子节点
                    String[] nodeNames = new String[childNameList.size() + 1];
                    // Slot 0 is reserved for the top-level entry, so both arrays are one longer
                    // than the child count.
                    int[] nodeIds = new int[childIdList.size() + 1];
                    try {
                        for (int j = 1; names.hasMoreElements(); j++) {
                            nodeNames[j] = (String)(names.nextElement()); 
                            nodeIds[j] = Integer.parseInt((String)(ids.nextElement()));
                        }
                        // 首位是本节点的名称
                        nodeIds[0] = Integer.parseInt(topLevelId);
                    } catch (NumberFormatException nfe) {
                        // A non-numeric id in the entry or its children drops that whole top-level
                        // entry, and parsing goes on with the next token.
                        continue;
                    }
                    nodeNames[0] = topLevelName;
                    // 缓存结果
                    topNameList.addElement(nodeNames);
                    topIdList.addElement(nodeIds);
                }
            }
        }
        //////////////////////////////////////////////////////////////////////////////////////////////
        this.categoryNames = new String[topNameList.size()][];
        // The previous tree is replaced as a whole; a response with no categories leaves two empty
        // arrays.
        this.categoryIds = new int[topIdList.size()][];
        // 拷贝结果
        Enumeration names = topNameList.elements();
        Enumeration ids = topIdList.elements();
        for (int i = 0; names.hasMoreElements(); i++) {
            this.categoryNames[i] = (String[])(names.nextElement());
            this.categoryIds[i] = (int[])(ids.nextElement());
        }
        //////////////////////////////////////////////////////////////////////////////////////////////
        this.needsRefresh = false;
    }
    
    /**
     * Progress and errors are not acted on; after an HTTP or I/O error needsRefresh stays true.
     */
    public final void onProgress(int id, int current, int total) throws java.lang.Throwable {}
    public final void onHttpError(int id, int len, StreamConnection conn, int responseCode) throws java.lang.Throwable {
        new StringBuffer().append("responseCode = ").append(responseCode).toString();
    }
    public final void onError(int id, int len, StreamConnection conn, java.lang.Throwable throwable) throws java.lang.Throwable {
        new StringBuffer().append("throwable = ").append(throwable).toString();
    }
}
