package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Conversation implements ContactListener {
    public Vector pendingNotices;
    public Vector lineItems;
    public int scrollCursor;
    public int focusIndex;
    public String[] lines;
    public Vector lineStyles;
    public boolean loaded;
    public int highlightIndex;
    public String contactId;
    public String selfKey;
    public long timestamp;
    public int kind;
    public byte state;
    public boolean muted;
    public byte maxLines;
    public byte type;
    public String draft;
    public Hashtable members;
    public int newCount;
    public static int totalNewCount = 0;
    public static int maxLineChars = 32;
    public static byte pollMode;
    public boolean visible;
    public boolean cancelled;
    public static boolean soundEnabled = true;
    public static boolean vibrateEnabled = false;
    public String groupName;
    public int selectedRow;
    public String caption;
    public byte ivrLevel;
    public Object[][] ivrSlots;

    public Conversation(long timestamp, String contactId, String caption) {
        lineItems = new Vector(3, 3);
        scrollCursor = -1;
        focusIndex = -1;
        lines = new String[100];
        lineStyles = new Vector(3, 3);
        loaded = false;
        highlightIndex = -1;
        selfKey = ChatSession.currentUri;
        kind = 1;
        state = 0;
        muted = false;
        maxLines = 10;
        draft = "";
        newCount = 0;
        visible = true;
        cancelled = false;
        groupName = null;
        selectedRow = -2;

        this.timestamp = timestamp;
        this.contactId = contactId;
        this.caption = caption;
        this.type = 5;
    }

    public Conversation(long timestamp, int kind, String contactId, String caption, byte type) {
        lineItems = new Vector(3, 3);
        scrollCursor = -1;
        focusIndex = -1;
        lines = new String[100];
        lineStyles = new Vector(3, 3);
        loaded = false;
        highlightIndex = -1;
        selfKey = ChatSession.currentUri;
        this.kind = 1;
        state = 0;
        muted = false;
        maxLines = 10;
        draft = "";
        newCount = 0;
        visible = true;
        cancelled = false;
        groupName = null;
        selectedRow = -2;

        this.timestamp = timestamp;
        this.kind = kind;
        this.contactId = contactId;
        this.type = type;
    }

    public final void initMembers() {
        if (members == null) {
            members = new Hashtable();
        }

        if (type == 1) {
            if (ChatSession.selfProfile.name != null) {
                members.put(ChatSession.currentUri, ChatSession.selfProfile.name);
            }

            String displayName = BuddyList.getInstance().getDisplayName(contactId);

            if (displayName != null && !displayName.equals(StringUtil.uriToNumber(contactId))) {
                members.put(contactId, displayName);
            } else if (type != 7) {
                members.put(contactId, StringUtil.uriToNumber(contactId));
            }
        } else if (type == 2 || type == 5) {
            members.put(ChatSession.currentUri, ChatSession.getInstance().selfProfile.name);
        }
    }

    public final void updateMember(boolean flag, String uri, String defaultName) {
        if (members == null) {
            members = new Hashtable();
        }

        if (flag) {
            String displayName = BuddyList.getInstance().getDisplayName(uri);
            String memberName = defaultName;

            if (displayName != null) {
                memberName = displayName;

                if (type == 2 || (type == 1 && members.size() >= 2)) {
                    if (!members.containsKey(uri)) {
                        appendNotice(null, memberName + PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_JINRUHUIHUA"), true);
                    }
                }
            } else {
                ChatSession.getInstance().sendGetContactsInfo(uri, "nickname", null, null);
                MessageHandler.getInstance().registerHandler(uri, this);
            }

            if (type == 4) {
                for (int i = 0; ivrSlots != null && i < ivrSlots.length; i++) {
                    String key = uri;

                    if (key.equals(ivrSlots[i][0])) {
                        ivrSlots[i][3] = memberName;
                        break;
                    }
                }
            } else {
                members.put(uri, memberName);
            }
        } else {
            members.remove(uri);
        }
    }

    // Stores the text in the last free slot of the ring buffer and frees the slot before it,
    // dropping the layout items that belonged to the freed line.
    private static int findGap(String[] lines, String text, Vector lineItems, Vector lineStyles) {
        int i = lines.length - 1;

        while (i >= 0) {
            if (lines[i] != null) {
                i--;
                continue;
            }

            lines[i] = text;
            int j = (i == 0 ? lines.length - 1 : i - 1);

            if (lines[j] != null) {
                lines[j] = null;
                int removed = 0;
                boolean removedRef = true;

                for (int k = lineItems.size() - 1; k >= 0; k--) {
                    int[] item = (int[])lineItems.elementAt(k);

                    if (item[3] == j) {
                        lineItems.removeElementAt(k);
                        removed--;

                        if ((item[0] & 15) == 2 && removedRef) {
                            for (int m = lineStyles.size() - 1; m >= 0; m--) {
                                Counter counter = (Counter)lineStyles.elementAt(m);

                                if (counter.value == k) {
                                    lineStyles.removeElementAt(m);

                                    if (m != 0 || lineStyles.size() <= 0 || ConversationList.getInstance().getCurrent(false).scrollCursor != 0) {
                                        ConversationList.getInstance().getCurrent(false).scrollCursor--;
                                    }

                                    removedRef = false;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (removed < 0) {
                    for (int m = lineStyles.size() - 1; m >= 0; m--) {
                        Counter counter = (Counter)lineStyles.elementAt(m);
                        counter.add(removed);
                    }
                }
            }

            break;
        }

        return i;
    }

    public final void parseProtocolFields(int index, String text) {
        int[] item = (int[])lineItems.elementAt(index);
        String existing = lines[item[3]];
        lines[item[3]] = existing.substring(0, item[4])
                + text
                + existing.substring(existing.indexOf(1, item[5]));
        MainCanvas.instance.repaint();
    }

    private String buildNotice(String sender, String content) {
        try {
            ResourceManager.loadEmotionGroup();
        } catch (Exception e) {
            ResourceManager.emotionLoaded = false;
        }

        String displayPrefix;

        if (sender == null || type == 7) {
            displayPrefix = StringUtil.concat(new String[] {
                (type == 7 ? PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XTXX_TIT") + "：" : PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XTXX")),
                "\n",
                (type == 7 ? StringUtil.formatSystemText(content) : content)
            });
        } else {
            ContactInfo info = null;

            if (sender.equals(ChatSession.currentUri)) {
                String selfName = ChatSession.selfProfile.name;

                if (Config.plainFont.stringWidth(selfName) > 80) {
                    selfName = StringUtil.truncate(selfName, "", 80, Config.plainFont);
                }

                displayPrefix = StringUtil.concat(new String[] {
                    selfName,
                    "\u0002[" + ChatSession.getInstance().formatTimestamp(null, null, ":"),
                    "]\uff1a\n",
                    content
                });
            } else {
                if (soundEnabled) {
                    try {
                        byte[] sound = ResourceManager.readResource("newMessageNotify.amr");
                        ResourceManager.playSound(sound, "audio/amr", null, 100, false);
                    } catch (Exception e) {
                    }
                }

                info = (ContactInfo)BuddyList.getInstance().buddyMap.get(sender);

                String displayName;
                if (info != null) {
                    displayName = info.getDisplayName();
                } else {
                    displayName = (String)members.get(sender);
                }

                if (displayName == null) {
                    displayName = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_GUEST");
                }

                if (Config.plainFont.stringWidth(displayName) > 80) {
                    displayName = StringUtil.truncate(displayName, "", 80, Config.plainFont);
                }

                displayPrefix = StringUtil.concat(new String[] {
                    displayName,
                    "\u0002[" + ChatSession.getInstance().formatTimestamp(null, null, ":"),
                    "]\uff1a\n",
                    content
                });
            }
        }

        if (!(MainCanvas.getMainScreen() instanceof ChatBottomBar) ||
            ConversationList.getInstance().getCurrent(false) != this) {
            newCount++;
            totalNewCount++;
            MainCanvas.instance.removeItemAt(0);
            MainCanvas.instance.addItem(StringUtil.concat(new String[] {
                "收到",
                String.valueOf(totalNewCount),
                "条新消息"
            }), -1);
        }

        return displayPrefix.replace('\t', ' ');
    }

    public final synchronized void appendNotice(String sender, String content, boolean scrollToEnd) {
        String displayPrefix;

        if ((displayPrefix = buildNotice(sender, content)) == null) {
            return;
        }

        int color = 1997511;

        if (sender == null || type == 7) {
            color = 16729670;
        } else if (sender.equals(ChatSession.currentUri)) {
            color = 5329233;
        }

        int insertIndex = findGap(lines, displayPrefix, lineItems, lineStyles);

        if (ResourceManager.emotionLoaded) {
            ChatView.layoutText(displayPrefix, insertIndex, 0, 0, MainCanvas.screenWidth - 4,
                                0, Config.plainFont, ResourceManager.emotionGroup.frameWidth,
                                ResourceManager.emotionGroup.frameHeight, lineItems, lineStyles,
                                null, null, false, this, null, true, color);
        } else {
            ChatView.layoutText(displayPrefix, insertIndex, 0, 0, MainCanvas.screenWidth - 4,
                                0, Config.plainFont, 0, 0, lineItems, lineStyles,
                                null, null, false, this, null, true, color);
        }

        Panel mainScreen = MainCanvas.getMainScreen();

        if (mainScreen instanceof ChatBottomBar) {
            ChatBottomBar chatBar = (ChatBottomBar)mainScreen;

            if (chatBar.getCurrentConversation() == this) {
                chatBar.getInputPanel().scrollToEnd(this, scrollToEnd);
            }
        }

        if (scrollToEnd) {
            MainCanvas.instance.repaint();
        }
    }

    public final synchronized void appendMediaNotice(String sender, String content, String mediaUrl,
                                                     byte[] thumbnailData, int imageWidth, boolean scrollToEnd,
                                                     boolean loaded, String mediaLoc) {
        String displayPrefix;

        if ((displayPrefix = buildNotice(sender, content)) == null) {
            return;
        }

        int color = 1997511;

        if (sender == null || type == 7) {
            color = 16729670;
        } else if (sender.equals(ChatSession.currentUri)) {
            color = 5329233;
        }

        int insertIndex = findGap(lines, displayPrefix, lineItems, lineStyles);

        if (ResourceManager.emotionLoaded) {
            ChatView.layoutText(displayPrefix, insertIndex, 0, 0, MainCanvas.screenWidth - 4,
                                imageWidth, Config.plainFont, ResourceManager.emotionGroup.frameWidth,
                                ResourceManager.emotionGroup.frameHeight, lineItems, lineStyles,
                                mediaUrl, thumbnailData, loaded, this, mediaLoc, true, color);
        } else {
            ChatView.layoutText(displayPrefix, insertIndex, 0, 0, MainCanvas.screenWidth - 4,
                                imageWidth, Config.plainFont, 0, 0, lineItems, lineStyles,
                                mediaUrl, thumbnailData, loaded, this, mediaLoc, true, color);
        }

        Panel mainScreen = MainCanvas.getMainScreen();

        if (mainScreen instanceof ChatBottomBar) {
            ChatBottomBar chatBar = (ChatBottomBar)mainScreen;

            if (chatBar.getCurrentConversation() == this) {
                chatBar.getInputPanel().scrollToEnd(this, scrollToEnd);
            }
        }

        if (scrollToEnd) {
            MainCanvas.instance.repaint();
        }
    }

    public final void recordAttachment(String caption, boolean flag) {
        if (type == 4) {
            return;
        }

        // The invite's reply is handled under the session's lock (ChatSession.onEvent) and finds this
        // conversation by its timestamp, then sends the pending notices: both are set before it runs.
        synchronized (ChatSession.getInstance()) {
            timestamp = ChatSession.getInstance().sendChatMessage(contactId, false, flag);

            if (pendingNotices == null) {
                pendingNotices = new Vector();
            }

            if (caption != null) {
                pendingNotices.addElement(caption);
            }
        }
    }

    public final String getTitleText() {
        String title = null;

        if (type == 4) {
            title = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SJYL");
        } else if (type == 5) {
            title = caption;
        } else if (type == 7) {
            title = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XTXX_TIT");
        } else if (members != null) {
            Enumeration keys = members.keys();

            if (members.size() == 2) {
                while (keys.hasMoreElements()) {
                    String uri = (String)keys.nextElement();

                    if (!uri.equals(ChatSession.currentUri)) {
                        title = (String)members.get(uri);
                        break;
                    }
                }
            } else {
                while (keys.hasMoreElements()) {
                    String uri = (String)keys.nextElement();

                    if (!uri.equals(ChatSession.currentUri)) {
                        if (title == null) {
                            title = (String)members.get(uri);
                        } else {
                            title = StringUtil.concat(new String[] {
                                title,
                                ", ",
                                (String)members.get(uri)
                            });
                        }
                    }
                }
            }
        }

        return title;
    }

    public final void onResultReceived(BaseItem result) {
    }

    public final void onContactUpdated(ContactInfo contact) {
        String uri = contact.uri;
        String displayName = contact.getDisplayName();

        if (type == 4) {
            for (int i = 0; ivrSlots != null && i < ivrSlots.length; i++) {
                String key = uri;

                if (key.equals(ivrSlots[i][0])) {
                    ivrSlots[i][3] = displayName;
                    break;
                }
            }
        } else {
            if (type == 2) {
                appendNotice(null, displayName + PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_JINRUHUIHUA"), true);
            }

            if (members.containsKey(uri)) {
                if (displayName != null) {
                    members.put(uri, displayName);
                }

                if (type == 1 &&  ChatBottomBar.instance != null) {
                    ChatBottomBar.instance.refreshTitle(this);
                }
            }
        }
    }

    // IVR invitation session
    public Conversation(byte ivrSessionId) {
        lineItems = new Vector(3, 3);
        scrollCursor = -1;
        focusIndex = -1;
        lines = new String[100];
        lineStyles = new Vector(3, 3);
        loaded = false;
        highlightIndex = -1;
        selfKey = ChatSession.currentUri;
        kind = 1;
        state = 0;
        muted = false;
        maxLines = 10;
        draft = "";
        newCount = 0;
        visible = true;
        cancelled = false;
        groupName = null;
        selectedRow = -2;

        type = 4;
        ivrLevel = ivrSessionId;
        visible = false;
    }

    // Handles an invitee's reply to the IVR invitation
    public final synchronized void onIvrResponse(String publicUri, byte responseCode, long readTimestamp) {
        if (ivrLevel == 2 || ivrLevel == 3) {
            return;
        }

        int slot = 0;

        while (ivrSlots != null && slot < ivrSlots.length) {
            if (ivrSlots[slot][0].equals(publicUri)) {
                ivrSlots[slot][1] = new Long(readTimestamp);
                ivrSlots[slot][2] = responseCode + "";

                if (responseCode == 1) {
                    appendNotice(null, ivrSlots[slot][3] + PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.UI_IVR_JSYQ"), true);
                    clearIvrPrompt();
                } else if (responseCode == 2) {
                    appendNotice(null, ivrSlots[slot][3] + PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.UI_IVR_JJYQ"), true);
                } else if (responseCode == 3) {
                    appendNotice(null, PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.UI_IVR_XIANG") + ivrSlots[slot][3] + PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.UI_IVR_YQCH"), true);
                    ChatSession.getInstance().cancelPending((String)ivrSlots[slot][0]);
                }

                ChatSession.getInstance().currentCall.unregisterCallback((Long)ivrSlots[slot][4]);
                break;
            }

            slot++;
        }

        finishIvrIfDone();
    }

    private void clearIvrPrompt() {
        Panel mainScreen = MainCanvas.getMainScreen();

        if (mainScreen instanceof ChatBottomBar) {
            ChatBottomBar chatBar = (ChatBottomBar)mainScreen;

            if (chatBar.key == 79 && chatBar.getCurrentConversation() == this) {
                chatBar.setMenuType((byte)0);
            }
        }

        MainCanvas.instance.repaint();
    }

    private void finishIvrIfDone() {
        boolean hasAnyAccepted = false;

        if (ivrSlots == null) {
            return;
        }

        for (int slot = 0; ivrSlots != null && slot < ivrSlots.length; slot++) {
            String response = (String)ivrSlots[slot][2];

            if (response == null || Byte.parseByte(response) == 0) {
                return;
            }

            if (Byte.parseByte(response) == 1) {
                hasAnyAccepted = true;
            }
        }

        if (hasAnyAccepted) {
            startIvr();
            Panel mainScreen = MainCanvas.getMainScreen();

            if (mainScreen instanceof ChatBottomBar) {
                ChatBottomBar chatBar = (ChatBottomBar)mainScreen;

                if (chatBar.key == 79 && chatBar.getCurrentConversation() == this) {
                    chatBar.setMenuType((byte)0);
                }
            }

            MainCanvas.instance.repaint();
            ConversationList.getInstance().autoSelect = false;
        } else {
            ivrLevel = 3;
            Panel mainScreen = MainCanvas.getMainScreen();

            if (mainScreen instanceof ChatBottomBar) {
                ChatBottomBar chatBar = (ChatBottomBar)mainScreen;

                if (chatBar.key == 79 && chatBar.getCurrentConversation() == this) {
                    chatBar.setMenuType((byte)0);
                }
            }

            appendNotice(null, PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.UI_IVR_YQJS"), true);
            MainCanvas.instance.repaint();
            ConversationList.getInstance().autoSelect = false;
        }
    }

    public final void cancelIvr() {
        if (!cancelled) {
            cancelled = true;

            for (int slot = 0; ivrSlots != null && slot < ivrSlots.length; slot++) {
                String response = (String)ivrSlots[slot][2];

                if (response == null || Byte.parseByte(response) == 0) {
                    ChatSession.getInstance().cancelPending((String)ivrSlots[slot][0]);
                    ChatSession.getInstance().currentCall.unregisterCallback((Long)ivrSlots[slot][4]);
                }
            }

            appendNotice(null, PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.UI_IVR_CGQX"), true);
        }
    }

    public final void startIvr() {
        ivrLevel = 2;
        appendNotice(null, PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.UI_IVR_KSIVR")
            + ChatSession.portalUrl + ChatSession.userUri
            + PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.UI_IVR_DLD"), false);

        String currentTime = ChatSession.getInstance().formatTimestamp("-", " ", ":");
        Vector acceptedUris = new Vector(8);

        for (int slot = 0; ivrSlots != null && slot < ivrSlots.length; slot++) {
            if (ivrSlots[slot][2] == null || Byte.parseByte((String)ivrSlots[slot][2]) == 0) {
                ChatSession.getInstance().cancelPending((String)ivrSlots[slot][0]);
                ChatSession.getInstance().currentCall.unregisterCallback((Long)ivrSlots[slot][4]);
            } else if (Byte.parseByte((String)ivrSlots[slot][2]) == 1) {
                acceptedUris.addElement(ivrSlots[slot][0]);
                ChatSession.getInstance().currentCall.unregisterCallback((Long)ivrSlots[slot][4]);
            }
        }

        ChatSession.getInstance().sendStartVoiceChat(acceptedUris, currentTime);
    }

    public final void setVisible(boolean value) {
        visible = value;

        if (ChatBottomBar.instance != null) {
            ChatBottomBar.instance.updateMenuState(this);
            ChatBottomBar.instance.updateSendLimit(this);
        }
    }
}
