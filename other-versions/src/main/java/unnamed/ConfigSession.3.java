/*
 * Turns incoming network messages into records for the rest of the client. onResult is the
 * callback entry point. A response is matched to an outstanding request in pendingRequests by call
 * id and sequence number, then passed to a handler chosen by the request's kind. Each handler
 * usually removes the request and queues a result or TextRecord in pendingEvents. Server requests
 * and internal stack notices are routed by method or code instead. run() is a separate loop that
 * hands queued records to the listener. flushResponses() lets that loop continue after new records
 * are queued.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The network side calls onResult and onComplete through MessageCallback. Runnable lets run() act
 * as the event delivery loop on its own thread.
 */
public final class ConfigSession implements MessageCallback, Runnable {

    /**
     * Holds the outstanding requests as BaseRecord objects. onResult matches a response to an
     * entry by callId and seqNo. Handlers drop their entry either by the index onResult found or
     * by the object itself.
     */
    private Vector pendingRequests;
    /**
     * Records waiting for run() to pass to the listener. Handlers fill it on the callback thread
     * and run() drains it from the front.
     */
    private Vector pendingEvents;
    /**
     * Filled lazily by run() from MessageDispatcher.getInstance() on each pass while it is still
     * null.
     */
    public ComponentListener listener;
    public long sequence;
    public static GroupRecord personalInfo;
    public static String zeroTime = "00:00:00";
    public static String ZERO_DURATION = "0.0:0:0";
    public static String maxDuration = "36500.00:00:00";
    /**
     * run() keeps looping until this becomes true.
     */
    private static boolean closing;
    /**
     * Set to true once a contact-list notification has been parsed and queued in onContactList.
     */
    public boolean connected;
    public static String separator = "\u007f";
    public static String nullSeparator = new String(new char[] { '\24' });
    public boolean connected2;
    public boolean active;
    public HeartbeatThread session = null;
    public static byte defaultLevel = 0;
    public static byte loginState;
    public static String lastError = null;
    public static byte ivrLevel = -1;
    public static byte defaultKind = 0;
    public static byte stateActive = 1;
    public static byte stateReady = 1;
    public static boolean reconnecting = false;
    public static boolean logged = false;
    public static String sessionId;
    public static String registerUrl;
    public static String loginUrl;
    public static String myNumber;
    public static String serverUri;
    public static String agreementUrl;
    public static String mobileNo;
    public static String userId;
    public static String localUser;
    private StringBuffer amrParams = null;
    /**
     * Cleared at the start of every contact-list notification, before the new list is parsed.
     */
    public static Hashtable buddyIndex = new Hashtable();
    /**
     * Set by readUserInfo. It is true only when attribute 210324 parses to the byte 1.
     */
    public static boolean isPrivateMode;
    /**
     * onContactList appends any events held here to pendingEvents, after its own record, and then
     * sets the field to null. That block is skipped until the field is assigned again.
     */
    private Vector deferredEvents;
    private static String[] cachedNames;
    /**
     * callId, callType and callUri are passed unchanged to cancelIvrInvite when a server request
     * with method 4 arrives.
     */
    public long callId;
    public int callType;
    public String callUri;

    /**
     * Handles the response to a kind 30 request. On 200 the request is removed and the list queued
     * once parsing ends; if parsing throws, the list is still queued with whatever fields were read
     * before it. Any other status becomes a TextRecord carrying that status, with a fixed text only
     * for 403.
     */
    private void onMatchFriends(BaseRecord baserecord, byte byte0,
            SipMessage sipmessage) {
        int i;
        // sequenceNumber is read as the response status here. It is compared with 200 and 403.
        if ((i = sipmessage.sequenceNumber) == 200) {
            // The record reuses the request's callId and seqNo so the receiver can pair it with
            // what it sent. Kind 30 matches the request kind that routed here.
            ItemList2 itemlist2 = new ItemList2(baserecord.callId,
                    baserecord.seqNo, 11, 30, 200);
            XmlDecoder xmldecoder = sipmessage.body;
            try {
                parseContactList(itemlist2, xmldecoder);
            } catch (Exception exception) {
                (new StringBuffer()).append(
                        "eventActionSVC_MatchFriends exception = ").append(
                        exception.toString()).toString();
            }
            // byte0 is the position onResult found for this request. The removal by index depends
            // on pendingRequests not changing between that lookup and this line.
            pendingRequests.removeElementAt(byte0);
            pendingEvents.addElement(itemlist2);
            flushResponses();
        } else {
            Object obj = null;
            // Only 403 gets a fixed text. Any other failure status, for example 500, produces a
            // TextRecord whose text is null.
            if (i == 403)
                obj = "\u901F\u914D\u4EA4\u53CB\u670D\u52A1\u5DF2\u6682\u505C";
            pendingEvents.addElement(new TextRecord(baserecord.callId,
                    baserecord.seqNo, 11, 30, i, ((String) (obj))));
            pendingRequests.removeElementAt(byte0);
            flushResponses();
            return;
        }
    }

    /**
     * Handles responses to kind 31 requests in the same way as onMatchFriends, but body parsing
     * goes through parseItem. A parse exception is swallowed, and the record is still queued with
     * whatever was read before it.
     */
    private void onSetBuddyInfo(BaseRecord baserecord, byte byte0,
            SipMessage sipmessage) {
        int i;
        if ((i = sipmessage.sequenceNumber) == 200) {
            ItemListData itemlistdata = new ItemListData(baserecord.callId,
                    baserecord.seqNo, 11, 31, 200);
            XmlDecoder xmldecoder = sipmessage.body;
            try {
                parseItem(itemlistdata, xmldecoder);
            } catch (Exception exception) {
                (new StringBuffer()).append(
                        "eventActionSVC_SetBuddyInfo exception = ").append(
                        exception.toString()).toString();
            }
            pendingRequests.removeElementAt(byte0);
            pendingEvents.addElement(itemlistdata);
            flushResponses();
        } else {
            pendingEvents.addElement(new TextRecord(baserecord.callId,
                    baserecord.seqNo, 11, 31, i, null));
            pendingRequests.removeElementAt(byte0);
            flushResponses();
            return;
        }
    }

    /**
     * Same pattern for kind 32 requests, with the body read by parseAnnouncement. A failure status
     * gives a TextRecord with null text.
     */
    private void onSetMobileBuddyInfo(BaseRecord baserecord, byte byte0,
            SipMessage sipmessage) {
        int i;
        if ((i = sipmessage.sequenceNumber) == 200) {
            ItemListData itemlistdata = new ItemListData(baserecord.callId,
                    baserecord.seqNo, 11, 32, 200);
            XmlDecoder xmldecoder = sipmessage.body;
            try {
                parseAnnouncement(itemlistdata, xmldecoder);
            } catch (Exception exception) {
                (new StringBuffer()).append(
                        "eventActionSVC_SetMobileBuddyInfo exception = ")
                        .append(exception.toString()).toString();
            }
            pendingRequests.removeElementAt(byte0);
            pendingEvents.addElement(itemlistdata);
            flushResponses();
        } else {
            pendingEvents.addElement(new TextRecord(baserecord.callId,
                    baserecord.seqNo, 11, 32, i, null));
            pendingRequests.removeElementAt(byte0);
            flushResponses();
            return;
        }
    }

    /**
     * Same pattern for kind 51 requests. The 200 body fills a GroupListResponse through
     * parseRecords. A parse exception still lets the partly filled list be queued.
     */
    private void onPGSearchGroup(BaseRecord baserecord, byte byte0,
            SipMessage sipmessage) {
        int i;
        if ((i = sipmessage.sequenceNumber) == 200) {
            GroupListResponse grouplistresponse = new GroupListResponse(
                    baserecord.callId, baserecord.seqNo, 11, 51, 200);
            XmlDecoder xmldecoder = sipmessage.body;
            try {
                parseRecords(grouplistresponse, xmldecoder);
            } catch (Exception exception) {
                (new StringBuffer()).append(
                        "eventActionSVC_PGSearchGroup exception = ").append(
                        exception.toString()).toString();
            }
            pendingRequests.removeElementAt(byte0);
            pendingEvents.addElement(grouplistresponse);
            flushResponses();
        } else {
            pendingEvents.addElement(new TextRecord(baserecord.callId,
                    baserecord.seqNo, 11, 51, i, null));
            pendingRequests.removeElementAt(byte0);
            flushResponses();
            return;
        }
    }

    /**
     * Like the handlers above, the request is removed whatever the status. On 200 the body is
     * read to the end, so the last 747136 tag sets groupNumber. 403 and 404 get fixed texts; other
     * failures carry null text.
     */
    private void onGroupQuit(BaseRecord basecord, byte byte0, SipMessage sipmsg) {
        int j = sipmsg.sequenceNumber;
        XmlDecoder xmldecoder = sipmsg.body;
        // The GroupInfo is built before the status is checked, but it is queued only on 200. On
        // failure it is simply dropped.
        GroupInfo groupinfo = new GroupInfo(basecord.callId, basecord.seqNo,
                11, 56, 200);
        if (j == 200) {
            while (xmldecoder.next())
                if (xmldecoder.tagId == 747136)
                    groupinfo.groupNumber = xmldecoder.text;
            pendingEvents.addElement(groupinfo);
        } else {
            String s = null;
            if (j == 403)
                s = "\u8d85\u7ea7\u7ba1\u7406\u5458\u4e0d\u5141\u8bb8\u9000\u51fa\u7fa4\u7ec4\uff0c\u8bf7\u5148\u8f6c\u8ba9\u8d85\u7ea7\u7ba1\u7406\u5458\u8eab\u4efd\uff0c\u518d\u9000\u51fa\u7fa4\uff01";
            else if (j == 404)
                s = "\u8bf7\u6c42\u7528\u6237\u4e0d\u662f\u7fa4\u7ec4\u6210\u5458";
            pendingEvents.addElement(new TextRecord(basecord.callId,
                    basecord.seqNo, 11, 56, j, s));
        }
        // Runs for every status, so a group-quit request never stays pending after its first
        // response.
        pendingRequests.removeElementAt(byte0);
        flushResponses();
    }

    /**
     * Handles responses to kind 68 requests. The pending entry itself is the Message, so it is
     * removed by object rather than by index. On 200 the same Message is filled, queued and
     * followed by sendCancel for its callId.
     */
    private void onGroupInfo(SipMessage sipmessage, Message message) {
        int i;
        if ((i = sipmessage.sequenceNumber) == 200) {
            parseGroupInfo(sipmessage.body, message);
            pendingEvents.addElement(message);
            sendCancel(message.callId);
        } else {
            pendingEvents.addElement(new TextRecord(message.callId,
                    message.seqNo, 11, 68, i, null));
        }
        pendingRequests.removeElement(message);
        flushResponses();
    }

    /**
     * Copies tag 852097 into status and tag 852101 into path, and ignores other tags. A null
     * decoder leaves the message unchanged. A non-numeric status text makes Integer.parseInt
     * throw, and nothing here catches that.
     */
    private static void parseGroupInfo(XmlDecoder xmldecoder, Message message) {
        if (xmldecoder != null)
            while (xmldecoder.next()) {
                if (xmldecoder.tagId == 852097) {
                    message.status = Integer.parseInt(xmldecoder.text);
                    continue;
                }
                if (xmldecoder.tagId == 852101)
                    message.path = xmldecoder.text;
            }
    }

    private void onPGApplyGroup(BaseRecord basecord, byte byte0,
            SipMessage sipmessage) {
        int i;
        // 202 counts as success just like 200. The queued GroupInfo always carries 200, so a 202
        // reply reaches the listener as 200.
        if ((i = sipmessage.sequenceNumber) == 200 || i == 202) {
            GroupInfo groupinfo = new GroupInfo(basecord.callId,
                    basecord.seqNo, 11, 54, 200);
            XmlDecoder xmldecoder = sipmessage.body;
            try {
                parseSchedule(groupinfo, xmldecoder);
            } catch (Exception exception) {
                (new StringBuffer()).append(
                        "eventActionSVC_PGApplyGroup exception = ").append(
                        exception.toString()).toString();
            }
            pendingEvents.addElement(groupinfo);
        } else {
            // Each known failure status looks up its own key in the screen string table, and 522
            // uses a fixed text. Any status not listed, such as 500, leaves s null.
            String s = null;
            if (i == 404)
                s = PrinofenMIDlet.instance.screen
                        .getString("ALERT_TEXT.SYS_INFO_APPLYGROUP_404");
            else if (i == 461)
                s = PrinofenMIDlet.instance.screen
                        .getString("ALERT_TEXT.SYS_INFO_APPLYGROUP_461");
            else if (i == 409)
                s = PrinofenMIDlet.instance.screen
                        .getString("ALERT_TEXT.SYS_INFO_APPLYGROUP_409");
            else if (i == 403)
                s = PrinofenMIDlet.instance.screen
                        .getString("ALERT_TEXT.SYS_INFO_APPLYGROUP_403");
            else if (i == 520)
                s = PrinofenMIDlet.instance.screen
                        .getString("ALERT_TEXT.SYS_INFO_APPLYGROUP_520");
            else if (i == 521)
                s = PrinofenMIDlet.instance.screen
                        .getString("ALERT_TEXT.SYS_INFO_APPLYGROUP_521");
            else if (i == 522)
                s = "\u8D85\u8FC7\u5F53\u5929\u91CD\u65B0\u7533\u8BF7\u6B21\u6570";
            pendingEvents.addElement(new TextRecord(basecord.callId,
                    basecord.seqNo, 11, 54, i, s));
        }
        pendingRequests.removeElementAt(byte0);
        flushResponses();
    }

    /**
     * Handles kind 33 responses when the method is 5. On 200, a copy of the request with
     * resultCode 200 is queued. Control then falls through to the send and removal below. On 504
     * or 603, the original request is marked 504, queued and removed, and nothing is sent.
     */
    private void onSendFailed(BaseRecord baserecord, byte byte0,
            SipMessage sipmessage) {
        int i;
        Message message;
        if ((i = sipmessage.sequenceNumber) == 200) {
            message = ((Message) baserecord).copy();
            message.resultCode = 200;
            pendingEvents.addElement(message);
            flushResponses();
        } else {
            if (i == 504 || i == 603) {
                message = (Message) baserecord;
                message.resultCode = 504;
                pendingEvents.addElement(message);
                pendingRequests.removeElementAt(byte0);
                flushResponses();
                return;
            }
            // Statuses below 400 other than 200, for example 180, return here and leave the
            // request pending. A later final response can then still match it.
            if (i < 400)
                return;
            // For the remaining statuses of 400 or more, the original request gets resultCode 487.
            // It is not queued, and it is then removed after the send below.
            message = (Message) baserecord;
            message.resultCode = 487;
        }
        // Reached on 200 and on failures of 400 or more other than 504 and 603. It sends a request
        // built from our userId, the original sender, and the same callId and seqNo.
        McpConnectionThread.getInstance().sendMessage(
                MessageFactory.buildRequest1Plain(userId, message.sender,
                        message.callId, message.seqNo));
        pendingRequests.removeElementAt(byte0);
    }

    /**
     * Handles kind 33 responses when the method is 4. Only a 200 produces an event: a kind 35
     * ItemRecord2 whose text is the sender. The request is removed by object for every status.
     */
    private void onMessageAck(BaseRecord baserecord, SipMessage sipmessage) {
        Message message = (Message) baserecord;
        ItemRecord2 itemrecord2;
        int i;
        if ((i = sipmessage.sequenceNumber) == 200) {
            itemrecord2 = new ItemRecord2(message.callId, message.seqNo, 4, 35,
                    200);
            itemrecord2.text = message.sender;
            pendingEvents.addElement(itemrecord2);
            flushResponses();
        }
        pendingRequests.removeElement(baserecord);
    }

    /**
     * Handles kind 43 responses. A 280 drops the request without any event. A 486 is split into a
     * daily or monthly limit text, and a 404 gets its own text.
     */
    private void onSmsError(BaseRecord baserecord, byte byte0,
            SipMessage sipmessage) {
        int i;
        if ((i = sipmessage.sequenceNumber) == 280) {
            pendingRequests.removeElementAt(byte0);
            return;
        }
        String s = null;
        if (i == 486) {
            XmlDecoder xmldecoder = sipmessage.body;
            boolean flag = false;
            // Every tag's text is scanned, and one tag containing "sms-daily-limit" is enough to
            // pick the daily text. This loop needs a non-null body and tag texts.
            while (xmldecoder.next())
                if (xmldecoder.text.indexOf("sms-daily-limit") >= 0)
                    flag = true;

            if (flag)
                s = PrinofenMIDlet.instance.screen
                        .getString("ALERT_TEXT.UI_CANT_SEND_SMS_DAY");
            else
                s = PrinofenMIDlet.instance.screen
                        .getString("ALERT_TEXT.UI_CANT_SEND_SMS_MONTH");
        } else if (i == 404)
            s = PrinofenMIDlet.instance.screen
                    .getString("SERVER_TEXT.SYS_404_ERROR");
        // Statuses 500, 401, 403 and 405 produce no event but still remove the request. Example: a
        // 486 without the marker queues a category 6, kind 43 TextRecord with the monthly text.
        if (i != 500 && i != 401 && i != 403 && i != 405)
            pendingEvents.addElement(new TextRecord(baserecord.callId,
                    baserecord.seqNo, 6, 43, i, s));
        pendingRequests.removeElementAt(byte0);
        flushResponses();
    }

    private void dispatchNotify(SipMessage sipmessage) {
        // Notifications are routed by getStatus(). A value not listed here is ignored without any
        // event.
        int i = sipmessage.getStatus();
        if (i == 75)
            dispatchServerEvent(sipmessage);
        else if (i == 78)
            handlePresenceNotification(sipmessage);
        else if (i == 91)
            handleStatusUpdate(sipmessage);
        else if (i == 51)
            handleServerClose(sipmessage);
        else if (i == 53)
            onUserInfo(sipmessage);
        else if (i == 114)
            onPGGroupList(sipmessage);
        else if (i == 59)
            onContactList(sipmessage);
        else if (i == 113)
            handlePresence(sipmessage);
    }

    private void onPGGroupList(SipMessage sipmessage) {
        XmlDecoder xmldecoder = sipmessage.body;
        // The message's timestamp and status fill the two fields that request handlers fill with
        // callId and seqNo.
        long l = sipmessage.getTimestamp();
        int i = sipmessage.getStatus();
        try {
            GroupListResponse grouplistresponse = new GroupListResponse(l, i,
                    11, 50, 200);
            parseGroups(grouplistresponse, xmldecoder);
            pendingEvents.addElement(grouplistresponse);
        } catch (Exception exception) {
            new StringBuffer().append("NTF_PGGroupList exception = ").append(
                    exception.toString()).toString();
        }
        flushResponses();
    }

    private void onContactList(SipMessage sipmessage) {
        XmlDecoder xmldecoder = sipmessage.body;
        long l = sipmessage.getTimestamp();
        int i = sipmessage.getStatus();
        ConfigData configdata = new ConfigData(l, i, 11, 2, 200);
        // The index is emptied first, so parseContacts starts from an empty buddyIndex.
        buddyIndex.clear();
        parseContacts(configdata, xmldecoder);
        sendTypedMessage(400, (String) null);
        short word0 = (short) configdata.cache.size();
        // A 3-row flag table with one column per cached entry. Only row 1 is set to true. Example:
        // with a cache of 5 entries, aflag[1][0..4] are true and rows 0 and 2 stay false.
        boolean aflag[][] = new boolean[3][word0];
        short word1 = 0;
        for (; word1 < word0; word1++)
            aflag[1][word1] = true;

        StringUtil.initFlags(configdata.items, configdata.flags,
                (short) configdata.labels.length);
        StringUtil.fillLabels(configdata.labels, configdata.cache,
                configdata.flags, aflag);
        // The contact data is queued before the deferred events, so the listener receives the list
        // first.
        pendingEvents.addElement(configdata);
        flushResponses();
        connected = true;
        // events that arrived before the contact list are delivered now
        if (deferredEvents != null) {
            byte byte0 = 0;
            // The deferred events are appended in their stored order, after the contact data.
            for (; byte0 < deferredEvents.size(); byte0++)
                pendingEvents.addElement(deferredEvents.elementAt(byte0));

            deferredEvents.removeAllElements();
            deferredEvents = null;
        }
    }

    private void onUserInfo(SipMessage sipmessage) {
        XmlDecoder xmldecoder = sipmessage.body;
        // personalInfo is static and is filled in place, so it must already be non-null. The same
        // object is then queued and also passed to addPendingObject.
        readUserInfo(personalInfo, xmldecoder);
        pendingEvents.addElement(personalInfo);
        addPendingObject(personalInfo);
        flushResponses();
    }

    private void readUserInfo(GroupRecord grouprecord, XmlDecoder xmldecoder) {
        Hashtable hashtable = new Hashtable();
        byte byte0 = 0;
        // The attributes of element 210372 are collected into the table. Each field below copies
        // one attribute by its id.
        xmldecoder.readAttrs(210372, hashtable);
        grouprecord.phone = StringUtil.getAttr(hashtable, 210308);
        grouprecord.type = StringUtil.parseByte(StringUtil.getAttr(hashtable,
                210309));
        grouprecord.signature = StringUtil.getAttr(hashtable, 210310);
        grouprecord.link = StringUtil.getAttr(hashtable, 210317);
        grouprecord.status = StringUtil.getAttr(hashtable, 210307);
        grouprecord.name = StringUtil.getAttr(hashtable, 210305);
        grouprecord.photo = StringUtil.getAttr(hashtable, 210312);
        isPrivateMode = (byte0 = StringUtil.parseByte(StringUtil.getAttr(
                hashtable, 210324))) == 1;
    }

    /**
     * Entry point for every message from the network side. It is synchronized, so only one message
     * is handled at a time. While ContactCommandScreen.busy is set, the message is dropped without
     * flushing. Format 1 marks responses, where the flagged ones are internal stack notices. Other
     * formats are server requests or, when flagged, internal messages.
     */
    public final synchronized void onResult(SipMessage sipmessage) {
        if (sipmessage.flagged)
            (new StringBuffer()).append("LOGIC\u6536\u5230\u5185\u90E8\u6D88\u606F=")
                    .append(sipmessage.toString()).toString();
        else
            (new StringBuffer()).append("^^^^^LOGIC\u6536\u5230\u6D88\u606F:CAllID = ")
                    .append(sipmessage.getTimestamp()).append("  CSEQID = ")
                    .append(sipmessage.getSequence()).toString();
        if (ContactCommandScreen.busy)
            return;
        if (sipmessage.format == 1) {
            if (!sipmessage.flagged) {
                // response: route it to the handler of the matching pending request
                byte byte0 = sipmessage.method;
                for (byte byte2 = 0; byte2 < pendingRequests.size(); byte2++) {
                    BaseRecord baserecord = (BaseRecord) pendingRequests
                            .elementAt(byte2);
                    // Both the call id and the sequence number must match. A response that matches
                    // no entry produces nothing.
                    if (sipmessage.getTimestamp() != baserecord.callId
                            || sipmessage.getSequence() != baserecord.seqNo)
                        continue;
                    // The first matching kind in this chain wins. A kind with no branch, or kind
                    // 13, leaves its request in pendingRequests.
                    if (baserecord.kind == 0)
                        handleLogonResponse(baserecord, byte2, sipmessage);
                    else if (baserecord.kind == 4)
                        handleGetGlobalPermissionResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 19)
                        handleSetPresenceResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 18)
                        handleSetPersonalInfoResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 6)
                        handleGetContactsResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 12
                            || baserecord.kind == 26)
                        handleAddBuddyResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 9)
                        handleDeleteBuddyResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 8)
                        handleDeleteChatFriendResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 7)
                        handleDeleteMobileBuddyResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 14)
                        handleDeleteBuddyListResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 15)
                        handleSetBuddyListResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 16)
                        handleCreateBuddyListResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 31)
                        onSetBuddyInfo(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 32)
                        onSetMobileBuddyInfo(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 20)
                        handleSetBuddyListsResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 7)
                        handleDeleteMobileBuddyResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 13)
                        ;
                    else if (baserecord.kind == 11)
                        handleContactRequestResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 21)
                        handleAddToBlacklistResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 23)
                        handleRemoveFromBlacklistResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 37)
                        handleSetGlobalPermissionResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 41)
                        handleSmsErrorResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 43)
                        onSmsError(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 900)
                        handleVoiceClip(sipmessage, (Message) baserecord);
                    else if (byte0 == 5
                            && baserecord.kind == 33)
                        onSendFailed(baserecord, byte2,
                                sipmessage);
                    else if (byte0 == 4
                            && baserecord.kind == 33)
                        onMessageAck(baserecord,
                                sipmessage);
                    else if (baserecord.kind == 904)
                        handleStatusAck(sipmessage, (Message) baserecord);
                    else if (baserecord.kind == 911)
                        handleCancelAck(sipmessage, (Message) baserecord);
                    else if (baserecord.kind == 913)
                        handleJoinResult(sipmessage, (Message) baserecord);
                    else if (baserecord.kind == 30)
                        onMatchFriends(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 5)
                        handleGenericResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 27)
                        handleUnsubscribeIicResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 28)
                        handleSubscribeServiceResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 29)
                        handleUnsubscribeServiceResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 51)
                        onPGSearchGroup(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 54)
                        onPGApplyGroup(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 56)
                        onGroupQuit(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 68)
                        onGroupInfo(sipmessage, (Message) baserecord);
                    else if (baserecord.kind == 44)
                        handleGetPersonalInfoResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 69)
                        handleSetPermissionResponse(baserecord, byte2,
                                sipmessage);
                    else if (baserecord.kind == 70)
                        handleKeepAliveResponse(sipmessage, (Message) baserecord);
                    else if (baserecord.kind == 925)
                        handleSmsSentResponse(sipmessage, (Message) baserecord);
                    else if (baserecord.kind == 917)
                        handleInviteResult(sipmessage, (Message) baserecord);
                }

                // One flush covers every handler in the loop, including those that do not flush
                // themselves.
                flushResponses();
                return;
            }
            int i;
            // For flagged responses, sequenceNumber carries an internal stack code. Code 1 and the
            // SipMessage code constants each become one TextRecord. Any other code is ignored.
            if ((i = sipmessage.sequenceNumber) == 1) {
                // These records belong to no pending request. They use call id -10000, seqNo 1,
                // category 0 and kind -2, and carry the code as their status.
                pendingEvents
                        .addElement(new TextRecord(
                                -10000L,
                                1,
                                0,
                                -2,
                                1,
                                PrinofenMIDlet.instance.screen
                                        .getString("SERVER_TEXT.INSIDE_STACK_CONNECT_ERROR")));
                flushResponses();
            } else if (i == SipMessage.typeRequestCode) {
                (new StringBuffer())
                        .append("========= 收到连接关闭信息，原因： ")
                        .append(
                                PrinofenMIDlet.instance.screen
                                        .getString("SERVER_TEXT.INSIDE_STACK_NOGPS"))
                        .append(" ==========").toString();
                pendingEvents
                        .addElement(new TextRecord(
                                -10000L,
                                1,
                                0,
                                -2,
                                SipMessage.typeRequestCode,
                                PrinofenMIDlet.instance.screen
                                        .getString("SERVER_TEXT.INSIDE_STACK_NOGPS")));
                flushResponses();
            } else if (i == SipMessage.typeResponseCode) {
                pendingEvents
                        .addElement(new TextRecord(
                                -10000L,
                                1,
                                0,
                                -2,
                                SipMessage.typeResponseCode,
                                PrinofenMIDlet.instance.screen
                                        .getString("SERVER_TEXT.INSIDE_STACK_CONNECT_CLOSE")));
                flushResponses();
            } else if (i == SipMessage.typeNotifyCode) {
                pendingEvents
                        .addElement(new TextRecord(
                                -10000L,
                                1,
                                0,
                                -2,
                                SipMessage.typeNotifyCode,
                                PrinofenMIDlet.instance.screen
                                        .getString("SERVER_TEXT.INSIDE_STACK_LOGOUT")));
                flushResponses();
            } else if (i == SipMessage.typeErrorCode) {
                pendingEvents
                        .addElement(new TextRecord(
                                -10000L,
                                1,
                                0,
                                -2,
                                SipMessage.typeErrorCode,
                                PrinofenMIDlet.instance.screen
                                        .getString("SERVER_TEXT.INSIDE_IIC_LOGOUT")));
                flushResponses();
            }
        } else if (!sipmessage.flagged) {
            // request from the server: dispatch by its method
            byte byte1;
            // Methods 3 and 7 both go to dispatchNotify, which splits them further by status.
            if ((byte1 = sipmessage.method) == 3 || byte1 == 7)
                dispatchNotify(sipmessage);
            else if (byte1 == 5) {
                // When Chat.amrSupported is set, isAmrParameter(null) runs before the message
                // notification is handled.
                if (Chat.amrSupported)
                    isAmrParameter((String) null);
                handleMessageNotification(sipmessage);
            } else if (byte1 == 1)
                handleResponse(sipmessage);
            else if (byte1 == 6)
                sendChatMessage(sipmessage);
            else if (byte1 == 2)
                handleSessionUpdate(sipmessage);
            else if (byte1 == 13)
                handleAttachments(sipmessage);
            else if (byte1 == 14) {
                // Any exception from handleUserSubscribe is swallowed, so the flush at the end
                // still runs.
                try {
                    handleUserSubscribe(sipmessage);
                } catch (Exception exception) {
                }
            } else if (byte1 == 4)
                cancelIvrInvite(callUri, callId, callType);
        } else {
            handleInternalMessage(sipmessage);
        }
        // Reached after request and internal-message handling. The response branches have already
        // flushed and returned above.
        flushResponses();
    }

    /**
     * No work is done when the network side reports completion.
     */
    public final synchronized void onComplete() {
    }

    /**
     * Delivery loop. It reads pendingEvents without the lock that onResult holds, and relies on
     * Vector's own per-call synchronization. Any Throwable ends the loop, and with it the thread.
     */
    public final void run() {
        try {
            while (!closing) {
                if (listener == null)
                    listener = MessageDispatcher.getInstance();
                if (pendingEvents.size() > 0) {
                    // Starts at the current size, so with no listener exactly the events seen now
                    // are removed.
                    int delivered = pendingEvents.size();
                    if (listener != null) {
                        // The bound is re-read on each pass, so events added during delivery are
                        // delivered in the same pass. The count then equals the number removed
                        // from the front.
                        for (delivered = 0; delivered < pendingEvents.size(); delivered++)
                            listener
                                    .onEvent((BaseRecord) pendingEvents.elementAt(delivered));

                    }
                    // Delivered events are removed; with no listener, the events present at the
                    // check are removed, so events queued while it is null are discarded.
                    for (; delivered > 0; delivered--)
                        pendingEvents.removeElementAt(0);
                } else {
                    // nothing queued: sleep until flushResponses() wakes this thread
                    synchronized (this) {
                        try {
                            // The size is checked again under the lock, so an event queued after
                            // the outer check does not leave the thread waiting.
                            if (pendingEvents.size() == 0)
                                wait();
                        } catch (InterruptedException interruptedexception) {
                            // An interrupt is only printed, and the loop goes on.
                            interruptedexception.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            (new StringBuffer()).append("Manager run ").append(throwable)
                    .toString();
        }
    }


}
