/*
 * Keeps the user's group list and the two-level group category tables, and builds the group tab of
 * the main menu from them. buildGroupListView either accepts cached data through
 * ChatSession.loadGroupData or starts a background GET for the category document, passing the
 * stored version. The reply arrives in onInput, which parses it into categoryNames and categoryIds
 * and clears needsRefresh. The groups array and the tab-2 panel items are kept index-aligned:
 * setGroups rebuilds the panel, updateGroupList adds or removes one group in both, and updateGroup
 * and refreshGroupAvatars rewrite the item at a group's index. getInstance creates the single
 * shared instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 群组列表与群分类管理
 */
public final class GroupListLoader implements ConnectionCallback
{
    /**
     * There is one row per top-level category: column 0 holds the parent's name and later columns
     * hold its sub-categories, with rows lining up with categoryIds. Both tables stay null until
     * onInput has parsed a reply.
     */
    public String[][] categoryNames;
    public int[][] categoryIds;
    /**
     * After updateGroupList grows or shrinks the array, it may carry null slots past groupCount,
     * so lookups skip nulls.
     */
    public GroupInfo[] groups;
    /**
     * Counts the filled leading slots of groups; updateGroupList treats 0 together with a
     * non-empty panel as the empty-tip state.
     */
    public int groupCount = 0;
    /**
     * Cleared when cached data loads or a category reply is parsed; while it is true, each
     * buildGroupListView sends a new request.
     */
    public boolean needsRefresh = true;
    /**
     * Sent as the version query parameter and replaced by the version attribute of each parsed
     * reply.
     */
    public String version = "0";
    private static GroupListLoader instance;
    /**
     * Tracks the depth of open category elements during onInput; 1 means inside a top-level
     * category.
     */
    private int nestingDepth = 0;
    private Image defaultAvatar;

    /**
     * 取分类ID的字符串形式
     * @param categoryIndex 分类索引
     * @param subIndex 子索引
     * @return 子索引>0时返回子分类ID,否则返回父分类ID
     */
    public final String getCategoryIdAsString(int categoryIndex, int subIndex) {
        // A subIndex above 0 takes the sub-category ID without checking categoryIndex. Otherwise a
        // categoryIndex of 0 or more gives the parent ID, and -1 with subIndex 0 gives null. With
        // row {5, 51, 52}, (0, 2) gives "52" and (0, 0) gives "5".
        String result = null;
        if (subIndex > 0) {
            result = String.valueOf(this.categoryIds[categoryIndex][subIndex]);
        }
        else if (categoryIndex > -1) {
            result = String.valueOf(this.categoryIds[categoryIndex][0]);
        }
        return result;
    }

    /**
     * 取分类ID对应的分类名称
     * @param categoryId 分类ID
     * @return 分类级联名称("" 未找到，"X — Y" 找到)
     */
    public final String getCategoryLabel(int categoryId) {
        if (this.categoryIds == null) {
            return "";
        }
        // Scans every row and column in turn; a match in column 0 repeats the parent name. For
        // example, ID 5 in row {5, 51} named {A, B} gives "A — A", and 51 gives "A — B".
        int categoryLength = this.categoryIds.length;
        for (int row = 0; row < categoryLength; row++) {
            int rowLength = this.categoryIds[row].length;
            for (int column = 0; column < rowLength; column++) {
                if (categoryId == this.categoryIds[row][column]) {
                    return StringUtil.concat(new String[] {
                        this.categoryNames[row][0], " — ", this.categoryNames[row][column]
                    });
                }
            }
        }
        return "";
    }

    /**
     * 群名称列表面板
     * @return 组列表面板
     */
    public final ItemPanel buildGroupListView() {
        // The avatar is looked up once and kept; if the lookup throws, the field stays null and is
        // tried again on the next call.
        if (this.defaultAvatar == null) {
            try {
                this.defaultAvatar = ResourceManager.iconGroup[14].image;
            }
            catch (Exception e) { }
        }
        ChatSession.getInstance();
        String configValue = ChatSession.getConfigValue("parameters", (byte) 14);
        String currentGroupName = ChatSession.getInstance().getGroupName();
        // Cached group data is accepted only when the configured value matches the session's
        // current group name and loadGroupData succeeds, and that suppresses the network request.
        if (configValue != null && currentGroupName != null && currentGroupName.equals(configValue) && ChatSession.getInstance().loadGroupData(instance)) {
            this.needsRefresh = false;
        }
        if (this.needsRefresh) {
            // The request runs on its own thread. The panel below is built from the groups already
            // held, and the reply only updates the category tables in onInput.
            String url = StringUtil.concat(new String[] { ChatSession.clientConfigServer, "?version=", this.version });
            new Thread(new HttpRequestTask(113,
                    url, this, ChatSession.mobileNo, "GET", HttpRequestTask.useUpCallingLineId, 2)).start();
        }

        ItemPanel panel = new ItemPanel((byte) 5, "群组");
        panel.setBounds(MainMenuPage.tabBounds[0], MainMenuPage.tabBounds[1],
                MainMenuPage.tabBounds[2], MainMenuPage.tabBounds[3]);
        if (this.groups != null && this.groups.length > 0) {
            ChatSession chatSession = ChatSession.getInstance();
            for (int i = 0; i < this.groups.length; i++) {
                String displayText = this.groups[i].getDisplayText();
                Image icon;
                // Marked groups get a mutable copy of the default avatar with /block.png drawn at
                // offset 22,22. If the overlay fails to load, the plain
                // copy is used.
                if (chatSession.isGroupSet(StringUtil.uriToNumber(this.groups[i].groupNumber))) {
                    // 在默认头像上叠加 /block.png 标记
                    icon = Image.createImage(this.defaultAvatar.getWidth(), this.defaultAvatar.getHeight());
                    Graphics graphics = icon.getGraphics();
                    graphics.drawImage(this.defaultAvatar, 0, 0, Graphics.TOP | Graphics.LEFT);
                    try {
                        graphics.drawImage(Image.createImage("/block.png"), 22, 22, Graphics.TOP | Graphics.LEFT);
                    }
                    catch (IOException e) { }
                }
                else {
                    icon = this.defaultAvatar;
                }
                // Items are created in array order with index i as both their ID and actionCode,
                // which keeps panel items and groups index-aligned.
                TextIconItem textIconItem = new TextIconItem(icon, displayText, i);
                textIconItem.tailLength = this.groups[i].textWidth;
                textIconItem.actionCode = i;
                textIconItem.alignment = 1;
                textIconItem.wrapText = true;
                textIconItem.width = panel.width;
                textIconItem.enabled = true;
                panel.addItem(textIconItem, false);
            }
            panel.layoutVertical();
            panel.setSelectedIndex(0, false);
        }
        else {
            // With no groups a single disabled tip item is shown; updateGroupList replaces it when
            // the first group is added.
            TextIconItem emptyTip = new TextIconItem(null,
                    "您还没有加入任何群！\n飞信JAVA客户端可以完成搜索群组，加入群组，可以向群组发消息，接收群消息的操作。\n请在菜单中点击“搜索群组”来搜索您喜爱的群。", 0);
            emptyTip.alignment = 1;
            emptyTip.wrapText = false;
            emptyTip.width = panel.width;
            emptyTip.enabled = false;
            panel.addItem(emptyTip, false);
            panel.layoutVertical();
        }
        return panel;
    }

    public static final GroupListLoader getInstance() {
        // Created on the first call; buildGroupListView passes this same static field to
        // loadGroupData.
        if (instance == null) {
            instance = new GroupListLoader();
        }
        return instance;
    }

    /**
     * 设置群组数组并刷新群组面板
     * @param groups 群组数组(可能为null)
     */
    public final void setGroups(GroupInfo[] groups) {
        this.groups = groups;
        // A null array gives a count of 0, which makes buildGroupListView show the empty tip.
        this.groupCount = groups == null ? 0 : groups.length;
        MainMenuPage mainMenu = MainMenuPage.getInstance();
        if (mainMenu != null) {
            // Tab 2 holds the group panel; it is cleared and rebuilt, which may also start a
            // category request, and then it is shown.
            ItemPanel groupTab = mainMenu.tabs[2];
            if (groupTab != null) {
                groupTab.removeAll(false);
                MainMenuPage.getInstance().setTab(buildGroupListView(), false);
                MainMenuPage.getInstance().switchTab(2);
            }
        }
    }

    /**
     * 刷新群头像图标
     */
    public final void refreshGroupAvatars() {
        MainMenuPage mainMenu = MainMenuPage.getInstance();
        if (mainMenu != null) {
            ItemPanel groupTab = mainMenu.tabs[2];
            // Relies on the panel's first count items matching groups by index; only the icons are
            // replaced and the text stays as it is.
            if (groupTab != null && this.groupCount > 0) {
                int count = groupTab.count;
                ChatSession chatSession = ChatSession.getInstance();
                for (int i = 0; i < count; i++) {
                    Image icon;
                    if (chatSession.isGroupSet(StringUtil.uriToNumber(this.groups[i].groupNumber))) {
                        icon = Image.createImage(this.defaultAvatar.getWidth(), this.defaultAvatar.getHeight());
                        Graphics graphics = icon.getGraphics();
                        graphics.drawImage(this.defaultAvatar, 0, 0, Graphics.TOP | Graphics.LEFT);
                        try {
                            graphics.drawImage(Image.createImage("/block.png"), 22, 22, Graphics.TOP | Graphics.LEFT);
                        }
                        catch (Exception e) { }
                    }
                    else {
                        icon = this.defaultAvatar;
                    }
                    ((TextIconItem) groupTab.items[i]).setIcon(icon);
                }
            }
        }
    }

    /**
     * 群将被删除时向群会话发送通知
     * @param group 群组信息
     */
    public final void notifyGroupDeleted(GroupInfo group) {
        // Only groups with member status 1 get the notice, and only the first matching
        // conversation receives it. A deleteReason of 1 selects the service-closed wording and any
        // other value the number-cancelled wording, with lastMessage inserted as the deletion
        // time.
        if (group.memberStatus == 1) {
            Vector matchedConversations = ConversationList.getInstance().findMatches(group.groupNumber, false);
            if (matchedConversations != null && matchedConversations.size() > 0) {
                StringBuffer message = new StringBuffer();
                message.append("超级管理员已经");
                if (group.deleteReason == 1) {
                    message.append("关闭飞信服务");
                }
                else {
                    message.append("注销手机号");
                }
                message.append("，该群将于");
                message.append(group.lastMessage);
                message.append("被删除，特此通知！");
                ((Conversation) matchedConversations.elementAt(0)).appendNotice(null, message.toString(), true);
            }
        }
    }

    /**
     * 取群号码对应的群索引
     * @param groupNumber 群号码字符串
     * @return 组索引(-1表示不存在)
     */
    public final int indexOfGroup(String groupNumber) {
        if (this.groups == null) {
            return -1;
        }
        int groupCount = this.groups.length;
        for (int i = 0; i < groupCount; i++) {
            // Null slots are skipped, but the argument itself is dereferenced, so a null
            // groupNumber throws.
            if (this.groups[i] != null && groupNumber.equals(this.groups[i].groupNumber)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 取群号码对应的群名称
     * @param groupNumber 群号码字符串
     * @return 群名称或者null(未找到)
     */
    public final String getGroupName(String groupNumber) {
        if (this.groups == null) {
            return null;
        }
        int groupCount = this.groups.length;
        for (int i = 0; i < groupCount; i++) {
            // Uses the same scan as indexOfGroup and returns the first match's name, which may
            // itself be null.
            if (this.groups[i] != null && groupNumber.equals(this.groups[i].groupNumber)) {
                return this.groups[i].groupName;
            }
        }
        return null;
    }

    /**
     * 用已有群的成员状态补充结果中的群信息，并据此更新群列表
     * @param searchResult 结果
     */
    public final void mergeGroups(ArrayItem searchResult) {
        GroupInfo[] groupManages = searchResult.entries;
        int length = groupManages.length;
        for (int i = 0; i < length; i++) {
            int index;
            // Known groups get the locally held memberStatus before merging, so updateGroup sees
            // no status change from this path; unknown groups are ignored.
            if ((index = this.indexOfGroup(groupManages[i].groupNumber)) != -1) {
                groupManages[i].memberStatus = this.groups[index].memberStatus;
                this.updateGroup(groupManages[i]);
            }
        }
    }

    /**
     * 更新组数组和标题
     * @param groupInfo 群信息
     */
    public final void updateGroup(GroupInfo groupInfo) {
        // Each incoming field overwrites the stored one only when it carries a value: non-empty
        // strings, category and status at 0 or more, verifyMode and memberStatus above 0, and
        // counts at 0 or more. A name equal to the panel title "群组" is ignored.
        int groupIndex = 0;
        boolean changed = false;
        if ((groupIndex = this.indexOfGroup(groupInfo.groupNumber)) != -1) {
            if (groupInfo.groupName != null && groupInfo.groupName.length() > 0 && !groupInfo.groupName.equals("群组")) {
                this.groups[groupIndex].groupName = groupInfo.groupName;
                changed = true;
                // A renamed group also renames the caption of the first matching conversation and
                // refreshes the chat title bar if one exists.
                Vector matchedConv = ConversationList.getInstance().findMatches(groupInfo.groupNumber, false);
                if (matchedConv != null && matchedConv.size() > 0) {
                    Conversation conv = (Conversation) matchedConv.elementAt(0);
                    conv.caption = groupInfo.groupName;
                    if (ChatBottomBar.instance != null) {
                        ChatBottomBar.instance.refreshTitle(conv);
                    }
                }
            }
            if (groupInfo.category >= 0) {
                this.groups[groupIndex].category = groupInfo.category;
            }
            if (groupInfo.description != null && groupInfo.description.length() > 0) {
                this.groups[groupIndex].description = groupInfo.description;
            }
            if (groupInfo.remark != null && groupInfo.remark.length() > 0) {
                this.groups[groupIndex].remark = groupInfo.remark;
            }
            if (groupInfo.verifyMode > 0) {
                this.groups[groupIndex].verifyMode = groupInfo.verifyMode;
            }
            if (groupInfo.status >= 0) {
                this.groups[groupIndex].status = groupInfo.status;
            }
            if (groupInfo.memberStatus > 0 && groupInfo.memberStatus != this.groups[groupIndex].memberStatus) {
                changed = true;
                this.groups[groupIndex].memberStatus = groupInfo.memberStatus;
            }
            if (groupInfo.memberCount >= 0 && this.groups[groupIndex].memberCount != groupInfo.memberCount) {
                changed = true;
                this.groups[groupIndex].memberCount = groupInfo.memberCount;
            }
            if (groupInfo.onlineCount >= 0 && this.groups[groupIndex].onlineCount != groupInfo.onlineCount) {
                changed = true;
                this.groups[groupIndex].onlineCount = groupInfo.onlineCount;
            }
            // A group still at member status 4 moves to 3 once a positive member count arrives;
            // for example, a stored 4 with an incoming count of 12 becomes 3.
            if (groupInfo.memberCount > 0 && this.groups[groupIndex].memberStatus == 4) {
                changed = true;
                this.groups[groupIndex].memberStatus = 3;
            }
        }
        // Only name, member status and count changes mark the item for redraw. An unknown group
        // leaves changed false, so the -1 index is never used here.
        if (MainMenuPage.getInstance().tabs[2] != null && changed) {
            String displayText = this.groups[groupIndex].getDisplayText();
            TextIconItem item = (TextIconItem) (MainMenuPage.getInstance().tabs[2]).items[groupIndex];
            if (item != null) {
                item.tailLength = this.groups[groupIndex].textWidth;
                item.setText(displayText);
                item.notifyParent();
            }
        }
    }

    /**
     * 返回群标题 (附加等待加入/拒绝状态)
     * @param groupInfo 群信息
     * @return 群标题
     */
    public final String formatGroupTitle(GroupInfo groupInfo) {
        String status = "";
        // Member status 4 appends the waiting-to-join tag, 5 appends the rejected tag and any
        // other value appends nothing.
        switch (groupInfo.memberStatus) {
        case 4:
            status = "[等待加入]";
            break;
        case 5:
            status = "[拒绝]";
            break;
        }
        return groupInfo.groupName + status;
    }

    /**
     * 取指定位置的组对象
     * @param index 位置索引
     * @return 群信息或者null
     */
    public final GroupInfo getGroupAt(int index) {
        // Bounds are checked against the array length rather than groupCount, so indexes in the
        // unused tail return null.
        if (this.groups != null && index < this.groups.length && index >= 0) {
            return this.groups[index];
        }
        return null;
    }

    /**
     * 向群组列表添加或从中移除群
     * @param groupInfo 群信息
     * @param isCreated true添加, false移除
     */
    public final void updateGroupList(GroupInfo groupInfo, boolean isCreated) {
        ItemPanel groupTab = MainMenuPage.getInstance().tabs[2];
        if (groupTab == null) {
            return;
        }
        if (!isCreated) {
            int removeIndex = -1;
            int idx = 0;
            // Removal shifts later groups left and nulls the freed last slot. With a count of 3
            // and a match at 1, group 2 moves to 1, slot 2 becomes null and the count becomes 2.
            // The panel item at the same index is then removed so indices stay aligned.
            while (idx < this.groupCount) {
                if (this.groups[idx].groupNumber.equals(groupInfo.groupNumber)) {
                    removeIndex = idx;
                    System.arraycopy(this.groups, idx + 1, this.groups, idx, this.groupCount - idx - 1);
                    int lastIndex = this.groupCount - 1;
                    this.groups[lastIndex] = null;
                    this.groupCount--;
                    break;
                }
                ++idx;
            }
            if (removeIndex >= 0) {
                groupTab.removeItem(groupTab.items[removeIndex], true);
            }
            if (this.groupCount == 0) {
                // A zero group count after removing the last group is how the add branch
                // recognises the tip item.
                this.groups = null;
                TextIconItem emptyTip = new TextIconItem(null,
                        "您还没有加入任何群！\n飞信JAVA客户端可以完成搜索群组，加入群组，可以向群组发消息，接收群消息的操作。\n请在菜单中点击“搜索群组”来搜索您喜爱的群。", 0);
                emptyTip.alignment = 1;
                emptyTip.wrapText = false;
                emptyTip.width = groupTab.width;
                emptyTip.enabled = false;
                groupTab.addItem(emptyTip, false);
                groupTab.layoutVertical();
            }
        }
        else {
            // A new item shows the group number rather than a name, and it takes groupCount as its
            // index, matching the slot the group is stored in below.
            TextIconItem item = new TextIconItem(this.defaultAvatar, StringUtil.uriToNumber(groupInfo.groupNumber),
                    this.groupCount);
            item.alignment = 1;
            item.wrapText = true;
            item.width = groupTab.width;
            item.enabled = true;
            // When the panel has items but no groups are counted, the only item is the empty tip,
            // which is replaced.
            if (groupTab.count > 0 && this.groupCount == 0) {
                groupTab.removeItem(groupTab.items[0], false);
                groupTab.addItem(item, true);
            }
            else {
                groupTab.addItem(item, true);
            }
            if (this.groups != null) {
                // The array grows by five slots when full: a full array of 5 is copied into one of
                // 10, and a null array starts at 5.
                if (this.groupCount == this.groups.length) {
                    GroupInfo[] tempGroups = new GroupInfo[this.groupCount + 5];
                    System.arraycopy(this.groups, 0, tempGroups, 0, this.groupCount);
                    this.groups = tempGroups;
                }
            }
            else {
                this.groups = new GroupInfo[5];
            }
            this.groups[this.groupCount++] = groupInfo;
            // Joining with member status 3 and role 1 shows a welcome alert naming the search
            // result at MainScreen.groupResultIndex. A matching conversation with the same contact
            // ID is then reopened with a rejoined notice.
            if (groupInfo != null && groupInfo.memberStatus == 3 && groupInfo.role == 1) {
                GroupInfo[] searchResult = (GroupInfo[]) MainScreen.sessionParams.get("searchResult");
                if (searchResult != null) {
                    ScreenController.showAlert(new StringBuffer().append("欢迎加入群:").append(searchResult[MainScreen.groupResultIndex].groupName).append('(').append(StringUtil.uriToNumber(groupInfo.groupNumber)).append(")！").toString(), (byte) 1);
                    Vector matchedConv = ConversationList.getInstance().findMatches(groupInfo.groupNumber, false);
                    if (matchedConv != null && matchedConv.size() > 0) {
                        Conversation conv = (Conversation) matchedConv.elementAt(0);
                        if (conv.contactId.equals(groupInfo.groupNumber)) {
                            conv.appendNotice(null, "再次加入群", true);
                            conv.setVisible(true);
                        }
                    }
                }
            }
        }
        // The menu is reset to mode 5 after any change to the panel, including a removal that
        // found no match.
        MainMenuPage.getInstance().setMenu((byte) 5);
    }

    public final void onStatus(int status) { }

    /**
     * The GET carries no body, so the request declares a Content-Length of zero.
     */
    public final void onOutput(int status, int result, StreamConnection conn, DataOutputStream dos) throws Throwable { 
        ((HttpConnection) conn).setRequestProperty("Content-Length", "0");
    }

    /**
     * 群分类信息解析
     */
    public final void onInput(int callid, int status, StreamConnection conn, DataInputStream input) throws Throwable {
        // The whole reply is read before parsing, and its byte count is added to
        // LogWriter.parseTime. An empty body leaves the tables and needsRefresh unchanged, so the
        // next list build requests again.
        byte[] data = ResourceManager.readAll(input);
        String body = StringUtil.bytesToString(data);
        LogWriter.parseTime += (long) data.length;
        if (body != null && body.length() > 0) {
            XmlParser parser = new XmlParser(body);
            Vector categoryGroups = new Vector();
            Vector categoryIdGroups = new Vector();
            Vector subCategoryNames = new Vector();
            Vector subCategoryIds = new Vector();
            String categoryName = null;
            String categoryId = null;
            // Reset here because the depth lives in a field and would otherwise carry over from an
            // earlier parse.
            nestingDepth = 0;
            while (parser.next()) {
                // Token kind 0 is handled as an opening tag and kind 1 as a closing one; a
                // group-category element's version attribute is stored for the next request.
                if (parser.tokenKind == 0 && (parser.currentTag).equals("group-category")) {
                    this.version = parser.getAttribute("version");
                }
                else if (parser.tokenKind == 0 && (parser.currentTag).equals("category")) {
                    // At depth 0 a category opens a new top-level row and clears the child lists;
                    // deeper categories only add their ID and name as children.
                    if (nestingDepth == 0) {
                        categoryName = parser.getAttribute("value");
                        categoryId = parser.getAttribute("id");
                        subCategoryNames.removeAllElements();
                        subCategoryIds.removeAllElements();
                    }
                    else {
                        subCategoryIds.addElement(parser.getAttribute("id"));
                        subCategoryNames.addElement(parser.getAttribute("value"));
                    }
                    ++nestingDepth;
                }
                else if (parser.tokenKind == 1 && (parser.currentTag).equals("category")) {
                    --nestingDepth;
                    // Returning to depth 0 closes a row, with the parent at index 0 and the
                    // children after it. For <category id="1" value="A"><category id="2"
                    // value="B"></category></category> the row is names {A, B} and ids {1, 2}.
                    if (nestingDepth == 0) {
                        Enumeration namesEnum = subCategoryNames.elements();
                        Enumeration idsEnum = subCategoryIds.elements();
                        String[] names = new String[subCategoryNames.size() + 1];
                        int[] ids = new int[subCategoryIds.size() + 1];
                        int i = 1;
                        while (namesEnum.hasMoreElements()) {
                            names[i] = (String) namesEnum.nextElement();
                            // IDs go through Integer.parseInt, so a non-numeric id throws out of
                            // onInput before the fields below are replaced, leaving the old tables
                            // in place.
                            ids[i] = Integer.parseInt((String) idsEnum.nextElement());
                            ++i;
                        }
                        ids[0] = Integer.parseInt(categoryId);
                        names[0] = categoryName;
                        categoryGroups.addElement(names);
                        categoryIdGroups.addElement(ids);
                    }
                }
            }
            String[][] newNames = new String[categoryGroups.size()][];
            int[][] newIds = new int[categoryIdGroups.size()][];
            Enumeration groupsEnum = categoryGroups.elements();
            Enumeration idGroupsEnum = categoryIdGroups.elements();
            int i = 0;
            while (groupsEnum.hasMoreElements()) {
                newNames[i] = (String[]) groupsEnum.nextElement();
                newIds[i] = (int[]) idGroupsEnum.nextElement();
                ++i;
            }
            // Both tables are assigned only after the whole document has been parsed.
            this.categoryNames = newNames;
            this.categoryIds = newIds;
            this.needsRefresh = false;
        }
    }

    public final void onCode(int callid, int status, StreamConnection conn, int code) throws Throwable { }

    /**
     * A failed request leaves needsRefresh true, so unless cached data is accepted, the next
     * buildGroupListView sends it again.
     */
    public final void onFailure(int callid, int status, StreamConnection conn, Throwable t) throws Throwable { }

    public final void onProgress(int callid, int status, int progress) throws Throwable { }
}
