package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Chat implements ComponentListener {
    public Vector cachedInputs;
    public Vector segments = new Vector(3, 3);
    public int cursor = -1;
    public int anchor = -1;
    public String[] texts = new String[100];
    public static final boolean amrSupported = System.getProperty("audio.encodings") != null && System
            .getProperty("audio.encodings").toLowerCase().indexOf("amr") >= 0;
    public static final boolean captureSupported = System.getProperty(
            "supports.audio.capture") != null && System
            .getProperty("supports.audio.capture").toLowerCase().equals("true");
    public Vector items = new Vector(3, 3);
    public boolean dirty = false;
    public int lastIndex = -1;
    public String key;
    public String selfKey = ConfigSession.localUser;
    public long timestamp;
    public int count = 1;
    public byte state = 0;
    public boolean flag = false;
    public byte maxLines = 10;
    public byte kind;
    public String text = "";
    public Hashtable values;
    public int unread = 0;
    public static int totalUnread = 0;
    public static int maxLength = 32;
    public static byte tag;
    public boolean visible = true;
    public boolean cancelled = false;
    public static boolean playSound = true;
    public static boolean vibrate = true;
    public String audioPath = null;
    public int index = -2;
    public String title;
    public byte ivrState;
    public Object[][] ivrItems;

    public Chat(long timeStamp, String key, String title) {
        this.timestamp = timeStamp;
        this.key = key;
        this.title = title;
        this.kind = 5;
    }

    public Chat(long timeStamp, int chatId, String key, String title, byte type) {
        this.timestamp = timeStamp;
        this.count = chatId;
        this.key = key;
        this.kind = type;
    }

    public Chat(byte status) {
        this.kind = 4;
        this.ivrState = status;
        this.visible = false;
    }

    public final void refresh() {
        if (this.values == null) {
            this.values = new Hashtable();
        }

        if (this.kind == 1) {
            if (ConfigSession.personalInfo.nickname != null) {
                this.values.put(ConfigSession.localUser, ConfigSession.personalInfo.nickname);
            }

            String userName;
            if ((userName = BuddyTree.getInstance().getDisplayName(this.key)) != null && !userName
                    .equals(StringUtil.getDefaultName(this.key))) {
                this.values.put(this.key, userName);
                return;
            }

            if (this.kind != 7) {
                this.values.put(this.key, StringUtil.getDefaultName(this.key));
                return;
            }
        } else if (this.kind == 2 || this.kind == 5) {
            String localUser = ConfigSession.localUser;
            ConfigSession.getInstance();
            this.values.put(localUser, ConfigSession.personalInfo.nickname);
        }
    }

    public final void updateEntry(boolean isAdd, String key, String value) {
        if (this.values == null) {
            this.values = new Hashtable();
        }

        if (isAdd) {
            String userName;
            if ((userName = BuddyTree.getInstance().getDisplayName(key)) != null) {
                value = userName;
                if (this.kind == 2 && !this.values.containsKey(key)) {
                    this.addMessage((String) null, value + PrinofenMIDlet.instance.screen
                            .getString("COMPONENT_TEXT.UI_JINRUHUIHUA"), true);
                }
            } else {
                ConfigSession.getInstance().sendGroupMessage(key, "nickname", null);
                MessageDispatcher.getInstance().registerHandler(key, this);
            }

            if (this.kind != 4) {
                this.values.put(key, value);
                return;
            }

            for (int i = 0; this.ivrItems != null && i < this.ivrItems.length; ++i) {
                if (key.equals(this.ivrItems[i][0])) {
                    this.ivrItems[i][3] = value;
                    return;
                }
            }
        } else {
            this.values.remove(key);
        }

    }

    // Puts the text into the last free slot of the buffer; if the slot before it is taken,
    // that line is dropped together with the segments and voice clips that pointed to it.
    private static final int insertLine(String[] buffer, String text, Vector rawSegments,
            Vector segments) {
        int freeIndex = buffer.length - 1;

        while (freeIndex >= 0) {
            if (buffer[freeIndex] != null) {
                --freeIndex;
                continue;
            }

            buffer[freeIndex] = text;
            int previousIndex = (freeIndex == 0 ? buffer.length : freeIndex) - 1;
            if (buffer[previousIndex] != null) {
                buffer[previousIndex] = null;
                boolean canSkipVoiceClip = true;
                int removedCount = 0;

                for (int i = rawSegments.size() - 1; i >= 0; --i) {
                    int[] segment;
                    if ((segment = (int[]) rawSegments.elementAt(i))[3] == previousIndex) {
                        rawSegments.removeElementAt(i);
                        --removedCount;
                        if ((segment[0] & 15) == 2 && canSkipVoiceClip) {
                            for (int j = segments.size() - 1; j >= 0; --j) {
                                VoiceClip voiceClip;
                                if ((voiceClip = (VoiceClip) segments.elementAt(j))
                                        .position == i) {
                                    segments.removeElementAt(j);
                                    if (j == 0 && segments.size() > 0 && ChatView
                                            .getInstance().getCurrent(false).cursor == 0) {
                                        canSkipVoiceClip = false;
                                        break;
                                    }

                                    --ChatView.getInstance().getCurrent(false).cursor;
                                    canSkipVoiceClip = false;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (removedCount < 0) {
                    for (int i = segments.size() - 1; i >= 0; --i) {
                        VoiceClip voiceClip;
                        (voiceClip = (VoiceClip) segments.elementAt(i))
                                .advance(removedCount);
                    }
                }
            }
            break;
        }

        return freeIndex;
    }

    public final void replaceSegment(int index, String newText) {
        int[] segment = (int[]) this.segments.elementAt(index);
        String oldText = this.texts[segment[3]];
        this.texts[segment[3]] = oldText.substring(0, segment[4]) + newText + oldText
                .substring(oldText.indexOf(1, segment[5]));
        GameCanvas.instance.repaint();
    }

    private final String buildMessage(String userId, String content) {
        try {
            MediaManager.loadEmotion();
        } catch (Exception e) {
            Exception ex = e;
            ex.printStackTrace();
            MediaManager.emotionLoaded = false;
        }

        String message;
        if (userId != null && this.kind != 7) {
            Object image = null;

            if (userId.equals(ConfigSession.localUser)) {
                String displayName = ConfigSession.personalInfo.nickname;
                if (UiConstants.smallFont.stringWidth(displayName) > 80) {
                    displayName = StringUtil.truncate(displayName, "", 80,
                            UiConstants.smallFont);
                }

                message = StringUtil.concat(new String[]{displayName, "\u0002["
                        + ConfigSession.getInstance().formatTimestamp(null, null, ":"), "]\uff1a\n", content});
            } else {
                if (playSound) {
                    try {
                        MediaManager.playAudio(MediaManager.readResource("newMessageNotify.amr"),
                                "audio/amr", null, 100, false);
                    } catch (IOException e) {
                        IOException ex = e;
                        ex.printStackTrace();
                    }
                }

                Contact2 contact;
                String displayName;
                if ((displayName = (contact = (Contact2) BuddyTree
                        .getInstance().buddyMap.get(userId))
                        != null ? contact.getDisplayName() : (String) this.values.get(userId)) == null) {
                    displayName = PrinofenMIDlet.instance.screen
                            .getString("COMPONENT_TEXT.UI_GUEST");
                }

                if (UiConstants.smallFont.stringWidth(displayName) > 80) {
                    displayName = StringUtil.truncate(displayName, "", 80,
                            UiConstants.smallFont);
                }

                message = StringUtil.concat(new String[]{displayName, "\u0002["
                        + ConfigSession.getInstance().formatTimestamp(null, null, ":"), "]\uff1a\n", content});
            }
        } else {
            String systemTitle;
            if (this.kind == 7) {
                systemTitle =
                        PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_XTXX_TIT") + "\uff1a";
            } else {
                systemTitle =
                        PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_XTXX");
            }

            message = StringUtil.concat(new String[]{systemTitle, "\n", this.kind == 7 ? StringUtil
                    .formatSystemText(content) : content});
        }

        StringUtil.concat(new String[]{"msg = ", message});
        if (!(GameCanvas.getCurrent() instanceof SendMessageScreen) || ChatView.getInstance()
                .getCurrent(false) != this) {
            ++this.unread;
            ++totalUnread;
            GameCanvas.instance.removeLineAt(0);
            GameCanvas.instance.addLine(StringUtil.concat(new String[]{"\u6536\u5230",
                    String.valueOf(totalUnread), "\u6761\u65b0\u6d88\u606f"}), -1);
        }

        return message.replace('\t', ' ');
    }

    public final synchronized void addMessage(String userId, String content, boolean isHistory) {
        String message;
        if ((message = this.buildMessage(userId, content)) == null) {
            return;
        }

        // text colour: own messages, other senders, system messages
        int font;
        if (userId != null && this.kind != 7) {
            font = userId.equals(ConfigSession.localUser) ? 5329233 : 1997511;
        } else {
            font = 16729670;
        }

        int lineIndex;
        if (MediaManager.emotionLoaded) {
            lineIndex = insertLine(this.texts, message, this.segments, this.items);
            Screen.layoutText(message, lineIndex, 0, 0, GameCanvas.width - 4, 0,
                    UiConstants.smallFont, MediaManager.emotionRes.iconWidth, MediaManager.emotionRes
                            .iconHeight, this.segments, this.items, null, null, false, this, null, true, font);
        } else {
            lineIndex = insertLine(this.texts, message, this.segments, this.items);
            Screen.layoutText(message, lineIndex, 0, 0, GameCanvas.width - 4, 0,
                    UiConstants.smallFont, (short) 0, (short) 0, this.segments, this.items, null, null, false, this, null, true, font);
        }

        Object current;
        if ((current = GameCanvas.getCurrent()) instanceof SendMessageScreen) {
            SendMessageScreen chatScreen = (SendMessageScreen) current;
            if (SendMessageScreen.getActiveChat() == this) {
                chatScreen.scrollUp().onMessageAdded(this, isHistory);
            }
        }

        if (isHistory) {
            GameCanvas.instance.repaint();
        }

    }

    public final synchronized void addMediaMessage(String userId, String content, String filePath,
            byte[] audioData, int frameOffset, boolean isHistory, boolean isVoiceClip,
            String labelText) {
        String message;
        if ((message = this.buildMessage(userId, content)) == null) {
            return;
        }

        int font;
        if (userId != null && this.kind != 7) {
            font = userId.equals(ConfigSession.localUser) ? 5329233 : 1997511;
        } else {
            font = 16729670;
        }

        int lineIndex;
        if (MediaManager.emotionLoaded) {
            lineIndex = insertLine(this.texts, message, this.segments, this.items);
            Screen.layoutText(message, lineIndex, 0, 0, GameCanvas.width - 4, frameOffset,
                    UiConstants.smallFont, MediaManager.emotionRes.iconWidth, MediaManager.emotionRes
                            .iconHeight, this.segments, this.items, filePath, audioData, isVoiceClip, this, labelText, true, font);
        } else {
            lineIndex = insertLine(this.texts, message, this.segments, this.items);
            Screen.layoutText(message, lineIndex, 0, 0, GameCanvas.width - 4, frameOffset,
                    UiConstants.smallFont, (short) 0, (short) 0, this.segments, this.items, filePath, audioData, isVoiceClip, this, labelText, true, font);
        }

        Object current;
        if ((current = GameCanvas.getCurrent()) instanceof SendMessageScreen) {
            SendMessageScreen chatScreen = (SendMessageScreen) current;
            if (SendMessageScreen.getActiveChat() == this) {
                chatScreen.scrollUp().onMessageAdded(this, isHistory);
            }
        }

        if (isHistory) {
            GameCanvas.instance.repaint();
        }

    }

    public final void cacheInput(String content, boolean addToQueue) {
        if (this.kind != 4) {
            this.timestamp = ConfigSession.getInstance().sendMessage(this.key,
                    this.kind == 1 && amrSupported && ConfigSession
                            .isAmrParameter(this.audioPath), addToQueue);
            if (this.cachedInputs == null) {
                this.cachedInputs = new Vector();
            }

            if (content != null) {
                StringUtil.concat(new String[]{"\u7f13\u5b58\u7528\u6237\u8f93\u5165\u7684\u4fe1\u606f[",
                        content, "]"});
                this.cachedInputs.addElement(content);
            }

        }
    }

    public final String getTitle() {
        String title = null;
        if (this.kind == 4) {
            title = PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SJYL");
        } else if (this.kind == 5) {
            title = this.title;
        } else if (this.kind == 7) {
            title = PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_XTXX_TIT");
        } else {
            Object bestUrl = null;
            if (this.values != null) {
                Enumeration members = this.values.keys();
                if (this.values.size() == 2) {
                    String memberId;
                    do {
                        if (!members.hasMoreElements()) {
                            return title;
                        }
                    } while ((memberId =
                            (String) members.nextElement()).equals(ConfigSession.localUser));

                    return (String) this.values.get(memberId);
                }

                while (members.hasMoreElements()) {
                    String memberId;
                    if (!(memberId = (String) members.nextElement())
                            .equals(ConfigSession.localUser)) {
                        if (title == null) {
                            title = (String) this.values.get(memberId);
                        } else {
                            title = StringUtil.concat(new String[]{title, ", ",
                                    (String) this.values.get(memberId)});
                        }
                    }
                }
            }
        }

        return title;
    }

    public final void onEvent(BaseRecord event) {
    }

    public final void updateContact(Contact2 contact) {
        String contactURI = contact.sipUri;
        String displayName = contact.getDisplayName();
        int i;
        if (this.kind == 4) {
            for (i = 0; this.ivrItems != null && i < this.ivrItems.length; ++i) {
                if (contactURI.equals(this.ivrItems[i][0])) {
                    this.ivrItems[i][3] = displayName;
                    return;
                }
            }
        } else {
            if (this.kind == 2) {
                this.addMessage((String) null, displayName + PrinofenMIDlet.instance.screen
                        .getString("COMPONENT_TEXT.UI_JINRUHUIHUA"), true);
            }

            if (this.values.containsKey(contactURI)) {
                if (displayName != null) {
                    this.values.put(contactURI, displayName);
                }

                if (this.kind == 1 && SendMessageScreen.instance != null) {
                    SendMessageScreen.instance.refreshTitle(this);
                }

            }
        }
    }

    public final synchronized void updateIvrStatus(String userId, byte status, long callMid) {
        if (this.ivrState != 2 && this.ivrState != 3) {
            int i;
            for (i = 0; this.ivrItems != null && i < this.ivrItems.length; ++i) {
                if (this.ivrItems[i][0].equals(userId)) {
                    this.ivrItems[i][1] = new Long(callMid);
                    this.ivrItems[i][2] = status + "";
                    if (status == 1) {
                        this.addMessage((String) null, this.ivrItems[i][3]
                                + PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.UI_IVR_JSYQ"), true);
                        this.refreshScreen();
                    } else if (status == 2) {
                        this.addMessage((String) null, this.ivrItems[i][3]
                                + PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.UI_IVR_JJYQ"), true);
                    } else if (status == 3) {
                        this.addMessage((String) null,
                                PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.UI_IVR_XIANG")
                                        + this.ivrItems[i][3]
                                        + PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.UI_IVR_YQCH"),
                                true);
                        ConfigSession.getInstance().cancelPendingMessage(
                                (String) this.ivrItems[i][0]);
                    }

                    ConfigSession.getInstance();
                    HeartbeatThread.removeCallback((Long) this.ivrItems[i][4]);
                    break;
                }
            }

            this.checkIvrDone();
        }
    }

    private void refreshScreen() {
        Object current;
        if ((current = GameCanvas.getCurrent()) instanceof SendMessageScreen) {
            SendMessageScreen chatScreen = (SendMessageScreen) current;
            if (chatScreen.menuMode == 79 && SendMessageScreen.getActiveChat() == this) {
                chatScreen.setMenuMode((byte) 0);
            }
        }

        GameCanvas.instance.repaint();
    }

    private void checkIvrDone() {
        boolean doneFlag = false;
        if (this.ivrItems != null) {
            for (int i = 0; this.ivrItems != null && i < this.ivrItems.length; ++i) {
                String status;
                if ((status = (String) this.ivrItems[i][2]) == null || Byte.parseByte(status)
                        == 0) {
                    return;
                }

                if (Byte.parseByte(status) == 1) {
                    doneFlag = true;
                }
            }

            Object current;
            if (doneFlag) {
                this.startIvr();
                if ((current = GameCanvas.getCurrent()) instanceof SendMessageScreen) {
                    SendMessageScreen chatScreen = (SendMessageScreen) current;
                    if (chatScreen.menuMode == 79 && SendMessageScreen.getActiveChat() == this) {
                        chatScreen.setMenuMode((byte) 0);
                    }
                }

                GameCanvas.instance.repaint();
            } else {
                this.ivrState = 3;
                if ((current = GameCanvas.getCurrent()) instanceof SendMessageScreen) {
                    SendMessageScreen chatScreen = (SendMessageScreen) current;
                    if (chatScreen.menuMode == 79 && SendMessageScreen.getActiveChat() == this) {
                        chatScreen.setMenuMode((byte) 0);
                    }
                }

                this.addMessage((String) null,
                        PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.UI_IVR_YQJS"), true);
                GameCanvas.instance.repaint();
            }

            ChatView.getInstance().dirty = false;
        }
    }

    public final void cancelIvr() {
        if (!this.cancelled) {
            this.cancelled = true;

            for (int i = 0; this.ivrItems != null && i < this.ivrItems.length; ++i) {
                String status;
                if ((status = (String) this.ivrItems[i][2]) == null || Byte.parseByte(status)
                        == 0) {
                    ConfigSession.getInstance().cancelPendingMessage(
                            (String) this.ivrItems[i][0]);
                    ConfigSession.getInstance();
                    HeartbeatThread.removeCallback((Long) this.ivrItems[i][4]);
                }
            }

            this.addMessage((String) null,
                    PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.UI_IVR_CGQX"), true);
        }
    }

    public final void startIvr() {
        this.ivrState = 2;
        this.addMessage((String) null, PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.UI_IVR_KSIVR")
                + ConfigSession.pushUrl + ConfigSession.userId + PrinofenMIDlet.instance.screen
                .getString("SERVER_TEXT.UI_IVR_DLD"), false);
        String formattedStartTime = ConfigSession.getInstance().formatTimestamp("-", " ", ":");
        StringUtil.concat(
                new String[]{"IVR START TIME is [", formattedStartTime, "]"});
        Vector recipientIds = new Vector(8);

        for (int i = 0; this.ivrItems != null && i < this.ivrItems.length; ++i) {
            if (this.ivrItems[i][2] != null && Byte.parseByte((String) this.ivrItems[i][2])
                    != 0) {
                if (Byte.parseByte((String) this.ivrItems[i][2]) != 1) {
                    continue;
                }
                recipientIds.addElement(this.ivrItems[i][0]);
                ConfigSession.getInstance();
            } else {
                ConfigSession.getInstance().cancelPendingMessage(
                        (String) this.ivrItems[i][0]);
                ConfigSession.getInstance();
            }

            HeartbeatThread.removeCallback((Long) this.ivrItems[i][4]);
        }

        ConfigSession.getInstance().sendVectorMessage(recipientIds,
                formattedStartTime);
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        if (SendMessageScreen.instance != null) {
            SendMessageScreen.instance.onItemChanged(this);
            SendMessageScreen.instance.updateSendDelay(this);
        }

    }
}
