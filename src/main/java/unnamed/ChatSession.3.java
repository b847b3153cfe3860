/*
 * Turns SipMessage traffic into items for the rest of the client, collecting them in outbox and
 * passing them on through flushOutbox. onMessage is the entry point. A response is matched to the
 * entry in pendingRequests with the same peerId and peerSeq, then handed to a handler chosen by
 * that entry's kind. Incoming requests are routed by method, and dispatchRequest routes further by
 * event code. Most handlers follow the same order: build a result item, or a TextItem carrying the
 * failure status and an optional message, append it, remove the matched request, then flush.
 * Static fields hold session-wide state: the shared UserProfile in connection2 and the flags set
 * by parseUserInfo.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;
import java.util.Hashtable;
import java.util.Vector;

public final class ChatSession
        implements EventListener,
        Runnable {

    /**
     * Requests still waiting for a response; onMessage matches each entry by peerId and peerSeq,
     * and handlers remove it by index or by element once answered.
     */
    private Vector pendingRequests;
    /**
     * Items queued for flushOutbox; handlers append here and then flush, so items go out in the
     * order the responses were handled.
     */
    public Vector outbox;
    public Connection connection;
    /**
     * Single shared profile filled in place by parseUserInfo and parseUserRank; it must be set
     * before those handlers run, and the same object is queued after each update.
     */
    public static UserProfile connection2;
    public static PacketDispatcher connectionPool;
    public static String zeroTime = "00:00:00";
    public static String zeroDuration = "0.0:0:0";
    public static String maxDuration = "36500.00:00:00";
    public boolean connected;
    public static String delimiter = "\u007f";
    public boolean busy2;
    public Callback callback = null;
    /**
     * Several state constants share values: STATE_NONE and STATE_READY are 0, STATE_ON and
     * STATE_START are 1, and STATE_IDLE is never assigned, so it keeps the byte default of 0.
     */
    public static byte STATE_NONE = 0;
    public static byte STATE_IDLE;
    public static byte STATE_ACTIVE = -1;
    public static byte STATE_READY = 0;
    public static byte STATE_ON = 1;
    public static byte STATE_START = 1;
    public int counter = 0;
    public static boolean loaded = false;
    public static String defaultUrl;
    public static String proxyHost;
    public static String apiServer;
    public static String localIp;
    public static String feeText;
    public static String mobileNo;
    public static String userUri;
    public static String clientConfigServer;
    /**
     * Cleared at the start of every contact list parse, so it only ever holds entries from the
     * latest list.
     */
    public static Hashtable cache = new Hashtable();
    /**
     * Set to true or false on each user info parse, depending on whether the value under token
     * 210324 parses to flag 1.
     */
    public static boolean registered;
    /**
     * isPaused is recomputed on each user info parse; isLoggedIn and isOffline are only ever set
     * to true there and are never reset in this class.
     */
    public static boolean isPaused = false;
    public static boolean isLoggedIn = false;
    public static boolean isOffline = false;

    private Vector pending;
    private static String[] serviceNoCache;
    private static String[] errorLabels;
    private static String[] clientConfigCache;
    /**
     * These three fields are passed to onIncomingMethod4 in place of the message when an incoming
     * request has method 4.
     */
    public long ivrCallId;
    public int errorCode;
    public String errorText;

    /**
     * On status 200 the body is parsed into a ListMessage of kind 31; any other status queues a
     * TextItem with that status and no text. In both cases the request is removed.
     */
    public final void onListMessageResponse(BaseItem item, byte index, SipMessage msg) {
        int status;
        if ((status = msg.statusCode) == 200) {
            ListMessage batch = new ListMessage(item.peerId, item.peerSeq,
                    11, 31, 200);
            WbxmlReader reader = msg.body;
            try {
                // Parsing comes before removal, so if parsing throws, nothing is queued and the
                // request stays in pendingRequests.
                parseListMessage(batch, reader);
                pendingRequests.removeElementAt(index);
                outbox.addElement(batch);
                flushOutbox();
            } catch (Exception ex) {
            }
        } else {
            outbox.addElement(new TextItem(item.peerId, item.peerSeq,
                    11, 31, status, null));
            pendingRequests.removeElementAt(index);
            flushOutbox();
        }
    }

    /**
     * Same flow as onListMessageResponse, but it uses kind 32 and the update parser.
     */
    public final void onListMessageUpdateResponse(BaseItem item, byte index, SipMessage msg) {
        int status;
        if ((status = msg.statusCode) == 200) {
            ListMessage batch = new ListMessage(item.peerId, item.peerSeq,
                    11, 32, 200);
            WbxmlReader reader = msg.body;
            try {
                parseListMessageUpdate(batch, reader);
                pendingRequests.removeElementAt(index);
                outbox.addElement(batch);
                flushOutbox();
            } catch (Exception ex) {
            }
        } else {
            outbox.addElement(new TextItem(item.peerId, item.peerSeq,
                    11, 32, status, null));
            pendingRequests.removeElementAt(index);
            flushOutbox();
        }
    }

    /**
     * Same flow for kind 51: on status 200 the body fills an ArrayItem, otherwise a TextItem
     * carries the failure status.
     */
    public final void onArrayItemResponse(BaseItem item, byte index, SipMessage msg) {
        int status;
        if ((status = msg.statusCode) == 200) {
            ArrayItem entries = new ArrayItem(item.peerId, item.peerSeq,
                    11, 51, 200);
            WbxmlReader reader = msg.body;
            try {
                parseArrayItemUpdate(entries, reader);
                pendingRequests.removeElementAt(index);
                outbox.addElement(entries);
                flushOutbox();
            } catch (Exception ex) {
            }
        } else {
            outbox.addElement(new TextItem(item.peerId, item.peerSeq,
                    11, 51, status, null));
            pendingRequests.removeElementAt(index);
            flushOutbox();
        }
    }

    /**
     * Builds the GroupInfo before checking the status. On 200 it drops the group's buddy entry and
     * its group setting; 403 and 404 get fixed message text, and any other failure queues a null
     * message. The request is removed in every case.
     */
    public final void onQuitGroupResponse(BaseItem item, byte index, SipMessage msg) {
        int status = msg.statusCode;
        WbxmlReader reader = msg.body;
        GroupInfo group = new GroupInfo(item.peerId, item.peerSeq,
                11, 56, 200);
        if (status == 200) {
            // Scans the whole body; if token 747136 appears more than once, the last value wins.
            while (reader.next()) {
                if (reader.token == 747136) {
                    group.groupNumber = reader.text;
                }
            }
            Conversation conv;
            // The buddy may already be absent, in which case only the group setting is cleared.
            if ((conv = getInstance().findBuddyById(group.groupNumber)) != null) {
                getInstance().removeBuddy(conv);
            }
            getInstance().putGroupSetting(StringUtil.toKey(group.groupNumber), false);
            outbox.addElement(group);
        } else {
            String text = null;
            if (status == 403) {
                text = "\u8D85\u7EA7\u7BA1\u7406\u5458\u4E0D\u5141\u8BB8\u9000\u51FA\u7FA4\u7EC4\uFF0C\u8BF7\u5148\u8F6C\u8BA9\u8D85\u7EA7\u7BA1\u7406\u5458\u8EAB\u4EFD\uFF0C\u518D\u9000\u51FA\u7FA4\uFF01";
            } else if (status == 404) {
                text = "\u8BF7\u6C42\u7528\u6237\u4E0D\u662F\u7FA4\u7EC4\u6210\u5458";
            }
            outbox.addElement(new TextItem(item.peerId, item.peerSeq,
                    11, 56, status, text));
        }
        pendingRequests.removeElementAt(index);
        flushOutbox();
    }

    /**
     * Gets no index, so it removes the request by identity. On success the pending item itself is
     * filled from the body, queued and then refreshed by peer.
     */
    public final void onContactRequestResponse(SipMessage msg, MessageItem msgItem) {
        int status;
        if ((status = msg.statusCode) == 200) {
            parseContactRequest(msg.body, msgItem);
            outbox.addElement(msgItem);
            refreshPeer(msgItem.peerId);
        } else {
            outbox.addElement(new TextItem(msgItem.peerId, msgItem.peerSeq,
                    11, 68, status, null));
        }
        pendingRequests.removeElement(msgItem);
        flushOutbox();
    }

    /**
     * A null reader leaves the item unchanged. A non-numeric value for token 852097 throws
     * NumberFormatException out to the caller, before anything is queued or removed.
     */
    public final void parseContactRequest(WbxmlReader reader, MessageItem msgItem) {
        if (reader != null) {
            while (reader.next()) {
                if (reader.token == 852097) {
                    msgItem.unreadCount = Integer.parseInt(reader.text);
                    continue;
                }
                if (reader.token == 852101) {
                    msgItem.lastMessage = reader.text;
                }
            }
        }
    }

    /**
     * Both 200 and 202 count as success. Parse errors are swallowed, so a partly filled GroupInfo
     * is still queued. Failure statuses map to bundle strings or a fixed text; unlisted statuses
     * give a null message.
     */
    public final void onApplyGroupResponse(BaseItem item, byte index, SipMessage msg) {
        int status;
        if ((status = msg.statusCode) == 200 || status == 202) {
            GroupInfo group = new GroupInfo(item.peerId, item.peerSeq,
                    11, 54, 200);
            WbxmlReader reader = msg.body;
            try {
                parseGroupInfo(group, reader);
            } catch (Exception ex) {
            }
            outbox.addElement(group);
        } else {
            String text = null;
            if (status == 404) {
                text = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.SYS_INFO_APPLYGROUP_404");
            } else if (status == 461) {
                text = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.SYS_INFO_APPLYGROUP_461");
            } else if (status == 409) {
                text = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.SYS_INFO_APPLYGROUP_409");
            } else if (status == 403) {
                text = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.SYS_INFO_APPLYGROUP_403");
            } else if (status == 520) {
                text = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.SYS_INFO_APPLYGROUP_520");
            } else if (status == 521) {
                text = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.SYS_INFO_APPLYGROUP_521");
            } else if (status == 522) {
                text = "\u8D85\u8FC7\u5F53\u5929\u91CD\u65B0\u7533\u8BF7\u6B21\u6570";
            }
            outbox.addElement(new TextItem(item.peerId, item.peerSeq,
                    11, 54, status, text));
        }
        pendingRequests.removeElementAt(index);
        flushOutbox();
    }

    /**
     * Status 200 queues a copy with state 200 and sends an OK response. Statuses 504, 603 and 488
     * queue the item itself with state 504. Any other status of 400 or more marks it 487 and sends
     * an OK without queuing anything. Statuses below 400 other than 200 leave the request pending.
     */
    public final void onInviteResponse(BaseItem item, byte index, SipMessage msg) {
        int status;
        if ((status = msg.statusCode) == 200) {
            MessageItem msgItem;
            (msgItem = ((MessageItem) item).copy()).state = 200;
            outbox.addElement(msgItem);
            flushOutbox();
            ConnectionThread.getInstance().enqueue(MessageFactory.newOkResponse(userUri, msgItem.peer,
                    msgItem.peerId, msgItem.peerSeq));
            pendingRequests.removeElementAt(index);
        } else if (status == 504 || status == 603 || status == 488) {
            MessageItem msgItem;
            (msgItem = (MessageItem) item).state = 504;
            outbox.addElement(msgItem);
            pendingRequests.removeElementAt(index);
            flushOutbox();
        } else if (status >= 400) {
            MessageItem msgItem;
            (msgItem = (MessageItem) item).state = 487;
            ConnectionThread.getInstance().enqueue(MessageFactory.newOkResponse(userUri, msgItem.peer,
                    msgItem.peerId, msgItem.peerSeq));
            pendingRequests.removeElementAt(index);
        }
    }

    /**
     * Removes the request whatever the status; only a 200 produces a GroupItem, with the peer
     * stored as groupName.
     */
    public final void onInviteEndResponse(BaseItem item, byte index, SipMessage msg) {
        MessageItem msgItem = (MessageItem) item;
        int status;
        if ((status = msg.statusCode) == 200) {
            GroupItem detail;
            (detail = new GroupItem(msgItem.peerId, msgItem.peerSeq, 4, 35, 200)).groupName = msgItem.peer;
            outbox.addElement(detail);
            flushOutbox();
        }
        pendingRequests.removeElement(item);
    }

    /**
     * Status 280 is silent success. For 486 the body is scanned for "sms-daily-limit" to choose
     * the daily or the monthly limit text; 404 gets a server-error text. Statuses 500, 401, 403
     * and 405 queue nothing, but the request is still removed.
     */
    public final void onSendSmsResponse(BaseItem item, byte index, SipMessage msg) {
        int status;
        if ((status = msg.statusCode) == 280) {
            pendingRequests.removeElementAt(index);
            return;
        }
        String text = null;
        if (status == 486) {
            boolean flag = false;
            WbxmlReader reader = msg.body;
            while (reader.next()) {
                if (reader.text.indexOf("sms-daily-limit") >= 0) {
                    flag = true;
                }
            }
            if (flag) {
                text = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CANT_SEND_SMS_DAY");
            } else {
                text = PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CANT_SEND_SMS_MONTH");
            }
        } else if (status == 404) {
            text = PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.SYS_404_ERROR");
        }
        if (status != 500 && status != 401 && status != 403 && status != 405) {
            outbox.addElement(new TextItem(item.peerId, item.peerSeq,
                    6, 43, status, text));
        }
        pendingRequests.removeElementAt(index);
        flushOutbox();
    }

    // Routes an incoming request by its event code.
    public final void dispatchRequest(SipMessage msg) {
        // Uses getStatus as the event code; codes with no branch are ignored without queuing
        // anything.
        int kind;
        if ((kind = msg.getStatus()) == 75) {
            onRequest75(msg);
            return;
        }
        if (kind == 78) {
            onRequest78(msg);
            return;
        }
        if (kind == 91) {
            onRequest91(msg);
            return;
        }
        if (kind == 51) {
            onRequest51(msg);
            return;
        }
        if (kind == 53) {
            onUserInfoReceived(msg);
            return;
        }
        if (kind == 115) {
            onUserRankReceived(msg);
            return;
        }
        if (kind == 114) {
            onGroupsReceived(msg);
            return;
        }
        if (kind == 59) {
            onContactListReceived(msg);
            return;
        }
        if (kind == 113) {
            onRequest113(msg);
            return;
        }
        if (kind == 49) {
            onGroupItemResult(msg);
            return;
        }
        if (kind == 50) {
            onGroupItemNotify(msg);
        }
    }

    /**
     * Uses the message's expires and sequence values as the item id. State starts at 200, and
     * parseStatusFields may replace it.
     */
    private void onGroupItemNotify(SipMessage msg) {
        WbxmlReader reader = msg.body;
        try {
            GroupItem detail = new GroupItem(msg.getExpires(), msg.getSequence(),
                    3, 29, 200);
            parseStatusFields(detail, reader);
            outbox.addElement(detail);
            flushOutbox();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Unlike the notify variant, the state starts as the message's own statusCode before any state
     * token in the body replaces it.
     */
    private void onGroupItemResult(SipMessage msg) {
        WbxmlReader reader = msg.body;
        try {
            GroupItem detail = new GroupItem(msg.getExpires(), msg.getSequence(),
                    3, 28, msg.statusCode);
            parseStatusFields(detail, reader);
            outbox.addElement(detail);
            flushOutbox();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // An unparsable status value is treated as a server error.
    private void parseStatusFields(GroupItem detail, WbxmlReader reader) {
        // Each field accepts either of two tokens, and later tokens overwrite earlier ones. For
        // example, a body with 209283 "486" and then 209539 "x" ends with state 500.
        while (reader.next()) {
            if (reader.token == 209281 || reader.token == 209537) {
                detail.groupUri = reader.text;
            } else if (reader.token == 209282 || reader.token == 209538) {
                detail.groupName = reader.text;
            } else if (reader.token == 209283 || reader.token == 209539) {
                try {
                    detail.state = Integer.parseInt(reader.text);
                } catch (NumberFormatException ex) {
                    detail.state = 500;
                }
            }
        }
    }

    /**
     * The item's sequence comes from getStatus rather than getSequence. The flush runs even when
     * parsing fails and nothing was queued.
     */
    private void onGroupsReceived(SipMessage msg) {
        WbxmlReader reader = msg.body;
        long peerId = msg.getExpires();
        int peerSeq = msg.getStatus();
        try {
            ArrayItem entries = new ArrayItem(peerId, peerSeq,
                    11, 50, 200);
            parseGroups(entries, reader);
            outbox.addElement(entries);
        } catch (Exception ex) {
        }
        flushOutbox();
    }

    /**
     * Logs receive and parse timings around the parse. Both timestamp logs are taken back to back,
     * so they record nearly the same moment.
     */
    private void onContactListReceived(SipMessage msg) {
        LogWriter.logNote("//Contacts", "                ");
        LogWriter.logSince("Contacts\\StartTime", System.currentTimeMillis(),
                "\u63A5\u6536\u8054\u7CFB\u4EBA\u5217\u8868\u6570\u636E\u5F00\u59CB\u7684\u65F6\u95F4");
        LogWriter.logSince("Contacts\\EndTime", System.currentTimeMillis(),
                "\u63A5\u6536\u8054\u7CFB\u4EBA\u5217\u8868\u6570\u636E\u7ED3\u675F\u7684\u65F6\u95F4");
        LogWriter.logNote("Contacts\\TotalReceiveSize=" + msg.body.length(),
                "\u6536\u5230\u7684\u8054\u7CFB\u4EBA\u5217\u8868\u6570\u636E\u7D2F\u8BA1\u957F\u5EA6");
        WbxmlReader reader = msg.body;
        long peerId = msg.getExpires();
        int peerSeq = msg.getStatus();
        ExtendedItem buddies = new ExtendedItem(peerId, peerSeq,
                11, 2, 200);
        // Must run before parseBuddies so that the parse starts from an empty cache.
        cache.clear();
        long startTime = System.currentTimeMillis();
        parseBuddies(buddies, reader);
        long endTime = System.currentTimeMillis();
        LogWriter.logDuration("Contacts\\TotalParsePeriod=", startTime, endTime,
                "\u89E3\u6790\u6240\u6709\u8054\u7CFB\u4EBA\u5217\u8868\u5305\u7D2F\u8BA1\u8017\u8D39\u7684\u65F6\u95F4");
        reportStatus(400, (String) null);
        short count = (short) buddies.attributes.size();
        // One column per parsed attribute, with only row 1 set. For example, 5 attributes give a 3
        // by 5 matrix: row 1 is all true and rows 0 and 2 are all false.
        boolean[][] flags = new boolean[3][count];
        for (short k = 0; k < count; k++) {
            flags[1][k] = true;
        }
        // The index is built from children and flags before fillMatrix reads those flags, so the
        // two calls must stay in this order.
        StringUtil.buildIndex(buddies.children, buddies.flags, (short) buddies.labels.length);
        StringUtil.fillMatrix(buddies.labels, buddies.attributes, buddies.flags, flags);
        outbox.addElement(buddies);
        flushOutbox();
        LogWriter.logDuration("Contacts\\TotalNotifyPeriod=", endTime, System.currentTimeMillis(),
                "//\u89E3\u6790\u5B8C\u8054\u7CFB\u4EBA\u5217\u8868\u5305\u901A\u77E5\u4E0A\u5C42\u7684\u7D2F\u8BA1\u5904\u7406\u65F6\u95F4\u548C");
    }

    /**
     * Queues the shared connection2 object itself, not a snapshot, so later updates change what
     * was queued.
     */
    private void onUserInfoReceived(SipMessage msg) {
        WbxmlReader reader = msg.body;
        parseUserInfo(connection2, reader);
        outbox.addElement(connection2);
        flushOutbox();
    }

    /**
     * Reads the first block, up to token 210372, into a table. Values under 210317 and 210305 are
     * looked up but not kept. It then reads blocks ending at 210374 until one comes back empty.
     */
    private void parseUserInfo(UserProfile profile, WbxmlReader reader) {
        Hashtable hashtable = new Hashtable();
        int i1 = 0;
        reader.readUntil(210372, hashtable);
        profile.name = StringUtil.getValue(hashtable, 210308);
        profile.kind = StringUtil.parseFlag(StringUtil.getValue(hashtable, 210309));
        profile.title = StringUtil.getValue(hashtable, 210310);
        StringUtil.getValue(hashtable, 210317);
        profile.url = StringUtil.getValue(hashtable, 210307);
        StringUtil.getValue(hashtable, 210305);
        profile.address = StringUtil.getValue(hashtable, 210312);
        byte l1;
        if ((l1 = StringUtil.parseFlag(StringUtil.getValue(hashtable, 210324))) == 1) {
            registered = true;
        } else {
            registered = false;
        }
        isPaused = StringUtil.parseFlag(StringUtil.getValue(hashtable, 210358)) == 1;
        while (true) {
            hashtable.clear();
            reader.readUntil(210374, hashtable);
            // The loop ends only when readUntil yields an empty table, so it depends on the reader
            // producing nothing once the body is used up.
            if (hashtable.size() <= 0) {
                return;
            }
            // A value of "7" sets isLoggedIn; "FriendMatching" or "1" sets isOffline; any other
            // value is skipped.
            if ("7".equals(StringUtil.getValue(hashtable, 210335))) {
                isLoggedIn = true;
                continue;
            }
            if (!"FriendMatching".equals(StringUtil.getValue(hashtable, 210335)) && !"1".equals(StringUtil.getValue(hashtable, 210335))) {
                continue;
            }
            isOffline = true;
        }
    }

    private void onUserRankReceived(SipMessage msg) {
        WbxmlReader reader = msg.body;
        parseUserRank(connection2, reader);
        outbox.addElement(connection2);
        flushOutbox();
    }

    /**
     * A missing icon value becomes "0", and a missing or blank rank becomes 0. A non-blank,
     * non-numeric rank throws NumberFormatException.
     */
    private void parseUserRank(UserProfile profile, WbxmlReader reader) {
        Hashtable hashtable = new Hashtable();
        reader.readUntil(226244, hashtable);
        String text = StringUtil.getValue(hashtable, 226177);
        profile.iconUrl = text != null ? text : "0";
        String text1 = StringUtil.getValue(hashtable, 226178);
        profile.rank = text1 != null && text1.trim().length() > 0 ? Integer.parseInt(text1) : 0;
    }

    /**
     * Synchronized, so messages are handled one at a time on this session. While
     * MainScreen.busyFlag is set and the screen state is 9, the message is dropped without a final
     * flush.
     */
    public final synchronized void onMessage(SipMessage msg) {
        if (MainScreen.busyFlag) {
            ScreenController.getInstance();
            byte screenState = ScreenController.state;
            ScreenController.getInstance();
            if (screenState == 9) {
                return;
            }
        }
        if (msg.direction == 1) {
            if (!msg.active) {
                byte method = msg.method;
                // The loop index is a byte because the handlers take a byte index for
                // removeElementAt.
                for (byte index = 0; index < pendingRequests.size(); index++) {
                    BaseItem item = (BaseItem) pendingRequests.elementAt(index);
                    // A response belongs to a request only when both the id and the sequence
                    // match.
                    if (msg.getExpires() == item.peerId && msg.getSequence() == item.peerSeq) {
                        if (item.kind == 0) {
                            onKind0Response(item, index, msg);
                        } else if (item.kind == 4) {
                            onKind4Response(item, index, msg);
                        } else if (item.kind == 19) {
                            onKind19Response(item, index, msg);
                        } else if (item.kind == 18) {
                            onKind18Response(item, index, msg);
                        } else if (item.kind == 6) {
                            onKind6Response(item, index, msg);
                        } else if (item.kind == 12 || item.kind == 26) {
                            onKind12Response(item, index, msg);
                        } else if (item.kind == 9) {
                            onKind9Response(item, index, msg);
                        } else if (item.kind == 8) {
                            onKind8Response(item, index, msg);
                        } else if (item.kind == 7) {
                            onKind7Response(item, index, msg);
                        } else if (item.kind == 14) {
                            onKind14Response(item, index, msg);
                        } else if (item.kind == 15) {
                            onKind15Response(item, index, msg);
                        } else if (item.kind == 16) {
                            onKind16Response(item, index, msg);
                        } else if (item.kind == 31) {
                            onListMessageResponse(item, index, msg);
                        } else if (item.kind == 32) {
                            onListMessageUpdateResponse(item, index, msg);
                        } else if (item.kind == 20) {
                            onKind20Response(item, index, msg);
                        } else if (item.kind == 7) {
                            onKind7Response(item, index, msg);
                        } else if (item.kind == 13) {
                            // kind 13 needs no handling
                        } else if (item.kind == 11) {
                            onKind11Response(item, index, msg);
                        } else if (item.kind == 21) {
                            onKind21Response(item, index, msg);
                        } else if (item.kind == 23) {
                            onKind23Response(item, index, msg);
                        } else if (item.kind == 37) {
                            onKind37Response(item, index, msg);
                        } else if (item.kind == 41) {
                            onKind41Response(item, index, msg);
                        } else if (item.kind == 43) {
                            onSendSmsResponse(item, index, msg);
                        } else if (item.kind == 900) {
                            onKind900Response(msg, (MessageItem) item);
                        } else if (method == 5 && item.kind == 33) {
                            onInviteResponse(item, index, msg);
                        } else if (method == 4 && item.kind == 33) {
                            onInviteEndResponse(item, index, msg);
                        } else if (item.kind == 904) {
                            onKind904Response(msg, (MessageItem) item);
                        } else if (item.kind == 913) {
                            onKind913Response(msg, (MessageItem) item);
                        } else if (item.kind == 30) {
                            onKind30Response(item, index, msg);
                        } else if (item.kind == 5) {
                            onKind5Response(item, index, msg);
                        } else if (item.kind == 27) {
                            onKind27Response(item, index, msg);
                        } else if (item.kind == 28) {
                            onKind28Response(item, index, msg);
                        } else if (item.kind == 29) {
                            onKind29Response(item, index, msg);
                        } else if (item.kind == 51) {
                            onArrayItemResponse(item, index, msg);
                        } else if (item.kind == 54) {
                            onApplyGroupResponse(item, index, msg);
                        } else if (item.kind == 56) {
                            onQuitGroupResponse(item, index, msg);
                        } else if (item.kind == 68) {
                            onContactRequestResponse(msg, (MessageItem) item);
                        } else if (item.kind == 44) {
                            onKind44Response(item, index, msg);
                        } else if (item.kind == 69) {
                            onKind69Response(item, index, msg);
                        } else if (item.kind == 70) {
                            onKind70Response(msg, (MessageItem) item);
                        } else if (item.kind == 925) {
                            onKind925Response(msg, (MessageItem) item);
                        } else if (item.kind == 917) {
                            onKind917Response(msg, (MessageItem) item);
                        } else if (item.kind == 907) {
                            onKind907Response(msg, item);
                        }
                    }
                }
            } else {
                int status;
                // Active responses carry a connection-level status, and each known value becomes a
                // notice TextItem with a bundle message.
                if ((status = msg.statusCode) == 1) {
                    // Connection notices use the fixed id -10000L and kind -2, not a pending
                    // request's id.
                    TextItem notice = new TextItem(-10000L, 1, 0, -2,
                            1, PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.INSIDE_STACK_CONNECT_ERROR"));
                    outbox.addElement(notice);
                    flushOutbox();
                } else if (status == SipMessage.KIND_REQUEST) {
                    TextItem notice = new TextItem(-10000L, 1, 0, -2,
                            SipMessage.KIND_REQUEST,
                            PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.INSIDE_STACK_NOGPS"));
                    outbox.addElement(notice);
                    flushOutbox();
                } else if (status == SipMessage.KIND_RESPONSE) {
                    TextItem notice = new TextItem(-10000L, 1, 0, -2,
                            SipMessage.KIND_RESPONSE,
                            PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.INSIDE_STACK_CONNECT_CLOSE"));
                    outbox.addElement(notice);
                    flushOutbox();
                } else if (status == SipMessage.KIND_NOTIFY) {
                    TextItem notice = new TextItem(-10000L, 1, 0, -2,
                            SipMessage.KIND_NOTIFY,
                            PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.INSIDE_STACK_LOGOUT"));
                    outbox.addElement(notice);
                    flushOutbox();
                } else if (status == SipMessage.KIND_ERROR) {
                    TextItem notice = new TextItem(-10000L, 1, 0, -2,
                            SipMessage.KIND_ERROR,
                            PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.INSIDE_IIC_LOGOUT"));
                    outbox.addElement(notice);
                    flushOutbox();
                }
            }
        } else if (!msg.active) {
            byte method;
            // Methods 3 and 7 go through dispatchRequest, which then routes by event code.
            if ((method = msg.method) == 3 || method == 7) {
                dispatchRequest(msg);
            } else if (method == 5) {
                onIncomingMethod5(msg, false);
            } else if (method == 1) {
                onIncomingMethod1(msg);
            } else if (method == 6) {
                onIncomingMethod6(msg);
            } else if (method == 2) {
                onIncomingMethod2(msg);
            } else if (method == 13) {
                onIncomingMethod13(msg);
            } else if (method == 14) {
                // Any exception from the method 14 handler is dropped, so the flush below still
                // runs.
                try {
                    onIncomingMethod14(msg);
                } catch (Exception ex) {
                }
            } else if (method == 4) {
                onIncomingMethod4(errorText, ivrCallId, errorCode);
            }
        } else {
            // Active incoming messages are routed as a whole, with no check of method.
            onActiveIncoming(msg);
        }
        // Runs after every routed message, whichever branch handled it, so anything left in outbox
        // is passed on.
        flushOutbox();
    }

    public final synchronized void onIdle() {
        // nothing to do
    }

}
