/*
 * Turns incoming protocol messages into chat, group and presence events, and sends the outgoing
 * invitations and acknowledgements that go with them. Each handler reads ids, sequence numbers and
 * body tags from a SipMessage and builds a ChatMessage, GroupNotice, PresenceEvent or ResultEvent.
 * When `connected` is set, the handler appends the event to `pendingEvents` and calls
 * flushResponses; otherwise it passes the event to dispatchEvent. Outgoing requests wait in
 * `pendingRequests` until a reply with the same id, and usually the same sequence, is matched and
 * removed. Replies and acknowledgements go out through the MessageSender singleton, built by
 * RequestBuilder.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public final class ConfigSession implements ProgressListener2, Runnable {
    /**
     * Requests that have been sent and are waiting for a result. Handlers find entries by
     * comparing the message timestamp with the entry id, and sometimes the sequence with the entry
     * seq, and remove an entry once its outcome has been reported.
     */
    private Vector pendingRequests;
    /**
     * Events built by the handlers and waiting to be flushed. Each handler appends to it and then
     * calls flushResponses. eventsOf returns this same Vector to outside callers.
     */
    private Vector pendingEvents;
    public Transport transport;
    /**
     * Counter for new invitations. It is incremented before use, so each invitation gets a fresh
     * id that is also written into the session's timestamp.
     */
    public long sequence;
    /**
     * isCodecSupported calls through this field without a null check, so it must refer to a live
     * session before that call.
     */
    private static ConfigSession instance;
    public static String zeroDuration = "00:00:00";
    public static String maxDuration = "36500.00:00:00";
    /**
     * Chooses how events leave a handler: when true they are queued and flushed, when false they
     * go to dispatchEvent.
     */
    public boolean connected;
    public static String deleteChar = "\u007f";
    public static String controlChar = new String(new char[]{'\u0014'});
    public boolean ready;
    public boolean busy;
    public EventSink listener = null;
    public static byte defaultLevel = 0;
    public static byte loginState;
    public static String lastError = null;
    public static byte ivrLevel = -1;
    public static byte defaultKind = 0;
    public static byte stateActive = 1;
    public static byte stateReady = 1;
    public static String userId;
    /**
     * Filled lazily by loadCodecList. While both buffers are still null, the codec list has not
     * been parsed yet.
     */
    private StringBuffer codecModes = null;
    private StringBuffer codecAliases = null;
    private static String[] stringTable;
    /**
     * callId, callType and callUri describe the current call. handleMessageAck and
     * handleSessionUpdate compare the incoming timestamp against callId to tell call traffic apart
     * from chat traffic.
     */
    public long callId;
    public int callType;
    public String callUri;
    /**
     * When set, the next acknowledgement that matches callId is swallowed without a reply, and the
     * flag is cleared.
     */
    public boolean hasPending;

    /**
     * Reads every 220099 group from the reader and adds one two-element array per group to the
     * message's userEvents, creating that Vector if needed. Slot 0 holds the entered or left flag
     * as a string, or null for any other event name. Slot 1 holds the 220034 value. The loop ends
     * when findValue reports no further group. The event must be a ChatMessage, or the cast
     * throws.
     */
    private static void parseUserEvents(SessionEvent event, MessageReader messageReader) {
        ChatMessage chatMessage = (ChatMessage)event;
        if (chatMessage.userEvents == null) {
            chatMessage.userEvents = new Vector();
        }
        final Hashtable hashtable = new Hashtable();
        while (true) {
            // Cleared on every pass so that values from the previous group cannot leak into the
            // next array.
            hashtable.clear();
            if (!messageReader.findValue(220099, hashtable)) {
                return;
            }
            final String[] array = new String[2];
            final String eventName;
            if ((eventName = TextUtil.findValue(hashtable, 220032)) != null) {
                if (eventName.equals("UserEntered")) {
                    array[0] = String.valueOf(ChatMessage.enteredFlag);
                }
                else if (eventName.equals("UserLeft")) {
                    array[0] = String.valueOf(ChatMessage.leftFlag);
                }
            }
            array[1] = TextUtil.findValue(hashtable, 220034);
            chatMessage.userEvents.addElement(array);
        }
    }

    /**
     * Returns false for null. It returns true for an empty or all-whitespace string, and also when
     * the upper-cased string exactly equals one of KeyCodes.guestLabels. Trimming is used only for
     * the blank check, so " abc" is compared with its leading space and cannot match "ABC".
     */
    public static boolean isReservedName(String s) {
        if (s != null) {
            if (s.trim().length() == 0) {
                return true;
            }
            if (s.trim().length() > 0) {
                for (int i = 0; i < KeyCodes.guestLabels.length; ++i) {
                    if (s.toUpperCase().equals(KeyCodes.guestLabels[i])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Formats the current time in the GMT+8 zone. s separates year, month and day; s3 separates
     * hour, minute and second; s2 goes between the date part and the time part. A null s or s3
     * leaves out that whole part, and a null s2 joins the two parts with nothing. With "-", " "
     * and ":", month 3, day 5 and hour 9 give something shaped like yyyy-03-05 09:07:02.
     */
    public final String formatTimestamp(String s, String s2, String s3) {
        final Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        // The Calendar field numbers are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and
        // SECOND. MONTH counts from zero, which is why one is added to it.
        final int value = instance.get(1);
        final int n = instance.get(2) + 1;
        final int value2 = instance.get(5);
        final int value3 = instance.get(11);
        final int value4 = instance.get(12);
        final int value5 = instance.get(13);
        String s4;
        if (s != null) {
            s4 = String.valueOf(new StringBuffer().append(ConfigSession.twoDigits(value)).append(s).append(ConfigSession.twoDigits(n)).append(s).append(ConfigSession.twoDigits(value2)));
        }
        else {
            s4 = "";
        }
        String s5;
        if (s3 != null) {
            s5 = String.valueOf(new StringBuffer().append(ConfigSession.twoDigits(value3)).append(s3).append(ConfigSession.twoDigits(value4)).append(s3).append(ConfigSession.twoDigits(value5)));
        }
        else {
            s5 = "";
        }
        String s6;
        if (s2 != null) {
            s6 = String.valueOf(new StringBuffer().append(s4).append(s2).append(s5));
        }
        else {
            s6 = String.valueOf(new StringBuffer().append(s4).append("").append(s5));
        }
        return s6;
    }

    /**
     * Adds a leading zero only below 10, so 7 becomes "07", while 12 and a four-digit year pass
     * through unchanged.
     */
    private static String twoDigits(final int n) {
        return String.valueOf(new StringBuffer().append((n < 10) ? "0" : "").append(n));
    }

    /**
     * Handles an acknowledgement in one of two ways. If it carries the call id, it acts only while
     * ChatManager is awaiting a reply: with hasPending clear, it queues a 200 ReplyEvent aimed at
     * the sender and ends the wait; with hasPending set, it just clears the flag and leaves
     * awaitingReply set. Any other acknowledgement marks the matching pending ChatMessage as
     * delivered and removes it from pendingRequests.
     */
    private void handleMessageAck(final SipMessage message) {
        if (message.getTimestamp() == this.callId) {
            if (ChatManager.getInstance().awaitingReply) {
                if (!this.hasPending) {
                    final ReplyEvent reply;
                    (reply = new ReplyEvent(this.callId, 1, 1, 42, 200)).target = message.getFrom();
                    this.pendingEvents.addElement(reply);
                    this.flushResponses();
                    ChatManager.getInstance().awaitingReply = false;
                    return;
                }
                this.hasPending = false;
            }
            return;
        }
        // The user part of the sender decides below whether the delivery report is queued.
        final String user = TextUtil.uriUser(message.getFrom());
        byte index = 0;
        while (index < this.pendingRequests.size()) {
            final SessionEvent event = (SessionEvent)this.pendingRequests.elementAt(index);
            // Only the id is compared here. The cast below assumes that any request matched by id
            // is a ChatMessage.
            if (message.getTimestamp() == event.id) {
                final ChatMessage chatMessage;
                (chatMessage = (ChatMessage)event).seq = message.getSequence();
                chatMessage.deliveryState = 1;
                chatMessage.type = 903;
                // Only senders whose user part starts with "TG" get a queued delivery event.
                // flushResponses still runs in either case.
                if (user.startsWith("TG")) {
                    this.pendingEvents.addElement(chatMessage);
                }
                this.flushResponses();
                this.pendingRequests.removeElement(chatMessage);
            }
            index = (byte)(index + 1);
        }
    }

    /**
     * Handles an incoming message. It acknowledges the sender at once with kind 6, then builds a
     * ChatMessage of type 906. A session id, when present, takes priority and is stored as content
     * with the session type. Failing that, header 22 is turned into bytes and back and stored in
     * extra with the encoded type. Otherwise the plain type set first remains. A null body text
     * becomes an empty voiceUrl.
     */
    private void sendChatMessage(final SipMessage message) {
        final long timestamp = message.getTimestamp();
        final int sequence = message.getSequence();
        final String from = message.getFrom();
        String voiceUrl;
        if ((voiceUrl = message.body.readText()) == null) {
            voiceUrl = "";
        }
        final String s = (String)message.getHeader(22);
        final ChatMessage chatMessage = new ChatMessage(timestamp, sequence, 6, 906, false);
        // The acknowledgement is sent before any content is examined, so the sender receives it
        // whichever branch follows.
        MessageSender.getInstance().sendMessage(RequestBuilder.ack(from, timestamp, sequence, (byte)6));
        chatMessage.kind = message.getStatus();
        chatMessage.contentType = ChatMessage.plainType;
        chatMessage.sender = from;
        final String sessionId;
        if ((sessionId = message.getSessionId()) != null) {
            chatMessage.contentType = ChatMessage.sessionType;
            chatMessage.content = sessionId;
        }
        else if (s != null) {
            final byte[] b = TextUtil.toBytes(s);
            chatMessage.contentType = ChatMessage.encodedType;
            chatMessage.extra = TextUtil.fromBytes(b, 0, b.length);
        }
        chatMessage.voiceUrl = voiceUrl;
        // When connected, notifyMessageSent sends a further kind 6 acknowledgement built from the
        // new message before the event is queued.
        if (ConfigSession.this.connected) {
            notifyMessageSent(chatMessage);
            ConfigSession.this.pendingEvents.addElement(chatMessage);
            ConfigSession.this.flushResponses();
        }
        else {
            this.dispatchEvent((Object)chatMessage);
        }
    }

    /**
     * Builds the acknowledgement from the message's own sender, id and seq, so the message must
     * already have those set.
     */
    private static void notifyMessageSent(final ChatMessage chatMessage) {
        MessageSender.getInstance().sendMessage(RequestBuilder.ack(chatMessage.sender, chatMessage.id, chatMessage.seq, (byte)6));
    }

    /**
     * If the timestamp equals callId, acknowledges the call to callUri, passing callType in the
     * sequence slot with kind 2, and stops there. Otherwise, a session found by that message id
     * that has kind 1 is reset to state 0 with count 1. Sessions of any other kind, or no session
     * at all, are left untouched.
     */
    private void handleSessionUpdate(final SipMessage message) {
        final long timestamp;
        if ((timestamp = message.getTimestamp()) == this.callId) {
            MessageSender.getInstance().sendMessage(RequestBuilder.ack(this.callUri, this.callId, this.callType, (byte)2));
            return;
        }
        final ChatSession findByMessageId;
        if ((findByMessageId = ChatManager.getInstance().findByMessageId(timestamp)) != null && findByMessageId.kind == 1) {
            findByMessageId.state = 0;
            findByMessageId.count = 1;
        }
    }

    public final void sendInvitation(final Vector vector) {
        // Incremented first, so two invitations never share an id. The request is registered
        // before the send so that a quick reply can still be matched.
        this.sequence += 1L;
        final ChatMessage chatMessage = new ChatMessage(this.sequence, 1, 5, 913, false);
        this.pendingRequests.addElement(chatMessage);
        MessageSender.getInstance().sendMessage(RequestBuilder.invite(ConfigSession.userId, chatMessage.id, chatMessage.seq, vector));
    }

    /**
     * Re-invites within an existing session when one is found under id n. The session gets the new
     * sequence as its timestamp, a count of 1 and kind 2, so the invite's timestamp and count
     * equal the id and seq of the registered request. If no session is found, it falls back to
     * sendInvitation and tags ChatManager.current the same way, which requires current to be
     * non-null.
     */
    public final void sendInvitationTo(final long n, final Vector vector) {
        final ChatSession findByMessageId;
        if ((findByMessageId = ChatManager.getInstance().findByMessageId(n)) != null) {
            this.sequence += 1L;
            findByMessageId.timestamp = this.sequence;
            findByMessageId.count = 1;
            findByMessageId.kind = 2;
            final ChatMessage chatMessage = new ChatMessage(this.sequence, 1, 5, 913, false);
            this.pendingRequests.addElement(chatMessage);
            MessageSender.getInstance().sendMessage(RequestBuilder.invite(ConfigSession.userId, findByMessageId.timestamp, findByMessageId.count, vector));
        }
        else {
            this.sendInvitation(vector);
            ChatManager.getInstance().current.timestamp = this.sequence;
            ChatManager.getInstance().current.kind = 2;
        }
    }

    /**
     * Completes a pending join request. The reply status comes from message.sequenceNumber. A
     * status of 200 only records the result, and nothing is queued. Any other status queues a type
     * 914 ResultEvent that carries the status, plus a fixed text when the status is 520 and null
     * text otherwise. The request is removed from pendingRequests in both cases.
     */
    private void handleJoinResult(final SipMessage message, final ChatMessage chatMessage) {
        chatMessage.seq = message.getSequence();
        final int sequenceNumber;
        chatMessage.type = 914;
        if ((sequenceNumber = message.sequenceNumber) == 200) {
            chatMessage.result = 200;
        }
        else {
            String text = null;
            if (sequenceNumber == 520) {
                text = "\u53c2\u4e0e\u8005\u4eba\u6570\u8fc7\u591a\u6216\u53d1\u8d77\u7684\u591a\u4eba\u4f1a\u8bdd\u6570\u8fc7\u591a";
            }
            ConfigSession.this.pendingEvents.addElement(new ResultEvent(chatMessage.id, chatMessage.seq, 5, 914, sequenceNumber, text));
            ConfigSession.this.flushResponses();
        }
        ConfigSession.this.pendingRequests.removeElement(chatMessage);
    }

    /**
     * Follows the same steps as handleJoinResult, except that the request is marked 918. The
     * failure ResultEvent it queues also uses 914.
     */
    private void handleInviteResult(final SipMessage message, final ChatMessage chatMessage) {
        chatMessage.seq = message.getSequence();
        final int sequenceNumber;
        chatMessage.type = 918;
        if ((sequenceNumber = message.sequenceNumber) == 200) {
            chatMessage.result = 200;
        }
        else {
            String text = null;
            if (sequenceNumber == 520) {
                text = "\u53c2\u4e0e\u8005\u4eba\u6570\u8fc7\u591a\u6216\u53d1\u8d77\u7684\u591a\u4eba\u4f1a\u8bdd\u6570\u8fc7\u591a";
            }
            ConfigSession.this.pendingEvents.addElement(new ResultEvent(chatMessage.id, chatMessage.seq, 5, 914, sequenceNumber, text));
            ConfigSession.this.flushResponses();
        }
        ConfigSession.this.pendingRequests.removeElement(chatMessage);
    }

    /**
     * Builds a ChatMessage from the message id and sequence, retypes it to 915, and fills it from
     * the body through readMessageFields.
     */
    private void handleStatusUpdate(final SipMessage message) {
        final ChatMessage chatMessage;
        (chatMessage = new ChatMessage(message.getTimestamp(), message.getSequence(), 6, 904, false)).type = 915;
        readMessageFields(chatMessage, message.body);
        if (ConfigSession.this.connected) {
            // The queued event is the result of copy(). The original's items are cleared right
            // after, before the flush.
            ConfigSession.this.pendingEvents.addElement(chatMessage.copy());
            chatMessage.clearItems();
            ConfigSession.this.flushResponses();
        }
        else {
            this.dispatchEvent((Object)chatMessage.copy());
        }
    }

    /**
     * Any Exception raised while parsing, such as a NumberFormatException from a numeric tag, ends
     * processing of this notification. It only builds a string that is then discarded and is not
     * passed on.
     */
    private void handlePresence(final SipMessage message) {
        final long timestamp = message.getTimestamp();
        final int status = message.getStatus();
        final MessageReader body = message.body;
        try {
            parseNotification(timestamp, status, body);
        }
        catch (Exception ex) {
            new StringBuffer().append("NTF_Presense exception = ").append(ex.toString()).toString();
        }
    }

    /**
     * First scans for a 225664 tag directly under 225731; its text names the notification. The
     * later loops continue from the reader's current position, so each branch sees only the tags
     * after the name. Recognised names build a GroupNotice typed 60, 61, 65 or 62, or a
     * PresenceEvent typed 66. Unknown names return with no event. A built event is queued and
     * flushed when connected, and otherwise reaches dispatchEvent at the end.
     */
    private void parseNotification(final long n, final int n2, final MessageReader messageReader) {
        String s = null;
        while (messageReader.next()) {
            if (messageReader.lastTagId == 225731 && messageReader.tagId == 225664) {
                s = messageReader.text;
                break;
            }
        }
        final SessionEvent event;
        if (s.equals("ApproveResult")) {
            final GroupNotice notice = new GroupNotice(n, n2, 3, 60);
            event = notice;
            while (messageReader.next()) {
                if (messageReader.tagId == 225668) {
                    notice.uri = messageReader.text;
                }
                else if (messageReader.tagId == 225669) {
                    final byte result = Byte.parseByte(messageReader.text);
                    notice.resultCode = result;
                    // Maps result codes to notice states as 1 to 3, 2 to 5 and 3 to 4. Any other
                    // code is kept only in resultCode, and the state is left as constructed.
                    if (result == 1) {
                        notice.state = 3;
                    }
                    else if (result == 2) {
                        notice.state = 5;
                    }
                    else if (result == 3) {
                        notice.state = 4;
                    }
                }
                else if (messageReader.tagId == 225674) {
                    // value ignored
                }
            }
            if (ConfigSession.this.connected) {
                ConfigSession.this.pendingEvents.addElement(notice);
                ConfigSession.this.flushResponses();
                return;
            }
        }
        else if (s.equals("GroupDeleted")) {
            final GroupNotice notice = new GroupNotice(n, n2, 3, 58);
            event = notice;
            notice.type = 61;
            while (messageReader.next()) {
                if (messageReader.tagId == 225665) {
                    notice.uri = messageReader.text;
                }
            }
            // The group name is looked up after the loop, so it follows the last 225665 value that
            // was read.
            notice.displayName = ContactManager.getInstance().nameOfGroup(notice.uri);
            if (ConfigSession.this.connected) {
                ConfigSession.this.pendingEvents.addElement(notice);
                ConfigSession.this.flushResponses();
                return;
            }
        }
        else if (s.equals("MemberDestroyed")) {
            final GroupNotice notice = new GroupNotice(n, n2, 3, 58);
            event = notice;
            notice.type = 65;
            while (messageReader.next()) {
                if (messageReader.tagId == 225665) {
                    notice.uri = messageReader.text;
                }
                else if (messageReader.tagId == 225681) {
                    notice.state = Byte.parseByte(messageReader.text);
                }
                else if (messageReader.tagId == 225682) {
                    // value ignored
                }
                else if (messageReader.tagId == 225683) {
                    notice.reason = messageReader.text;
                }
                else if (messageReader.tagId == 225684) {
                    notice.reasonType = Byte.parseByte(messageReader.text);
                }
            }
            if (ConfigSession.this.connected) {
                ConfigSession.this.pendingEvents.addElement(notice);
                ConfigSession.this.flushResponses();
                return;
            }
        }
        else if (s.equals("PresenceChanged")) {
            // Collects one GroupNotice per 225732 element. An opening tag, token type 1, starts a
            // new notice, and the field tags fill in the current one. The uri is taken only when
            // 225665 directly follows 225732, so other 225665 tags inside the entry do not
            // overwrite it.
            final PresenceEvent presenceEvent = new PresenceEvent();
            event = presenceEvent;
            presenceEvent.type = 66;
            final Vector vector = new Vector();
            GroupNotice notice = null;
            while (messageReader.next()) {
                // an opening 225732 tag starts a new entry, a closing one ends it
                if (messageReader.tagId == 225732 && messageReader.tokenType == 1) {
                    notice = new GroupNotice();
                }
                else if (messageReader.tagId == 225665 && messageReader.lastTagId == 225732) {
                    notice.uri = messageReader.text;
                }
                else if (messageReader.tagId == 225685) {
                    // value ignored
                }
                else if (messageReader.tagId == 225686) {
                    notice.displayName = messageReader.text;
                }
                else if (messageReader.tagId == 225687) {
                    notice.statusCode = Integer.parseInt(messageReader.text);
                }
                else if (messageReader.tagId == 225688) {
                    notice.nickname = messageReader.text;
                }
                else if (messageReader.tagId == 225689) {
                    notice.note = messageReader.text;
                }
                else if (messageReader.tagId == 225690) {
                    // value ignored
                }
                else if (messageReader.tagId == 225691) {
                    notice.level = Byte.parseByte(messageReader.text);
                }
                else if (messageReader.tagId == 225692) {
                    notice.relation = Byte.parseByte(messageReader.text);
                }
                else if (messageReader.tagId == 225696) {
                    notice.flags = Integer.parseInt(messageReader.text);
                }
                else if (messageReader.tagId == 225695) {
                    notice.score = Integer.parseInt(messageReader.text);
                }
                else if (messageReader.tagId == 225732 && messageReader.tokenType == 2) {
                    // Only the closing tag, token type 2, adds the entry, so an entry that is
                    // never closed is not included.
                    vector.addElement(notice);
                }
            }
            // Copies the entries into an array of exactly the collected size, keeping the order
            // they arrived in.
            presenceEvent.entries = new GroupNotice[vector.size()];
            final Enumeration elements = vector.elements();
            int n6 = 0;
            while (elements.hasMoreElements()) {
                presenceEvent.entries[n6] = (GroupNotice)elements.nextElement();
                ++n6;
            }
            if (ConfigSession.this.connected) {
                ConfigSession.this.pendingEvents.addElement(presenceEvent);
                ConfigSession.this.flushResponses();
                return;
            }
        }
        else {
            if (!s.equals("DeleteMember")) {
                return;
            }
            // For this notice, 225668 carries the group uri, used for the name lookup, and 225665
            // carries the affected member.
            final GroupNotice notice = new GroupNotice(n, n2, 3, 58);
            event = notice;
            notice.type = 62;
            while (messageReader.next()) {
                if (messageReader.tagId == 225668) {
                    notice.uri = messageReader.text;
                }
                else if (messageReader.tagId == 225665) {
                    notice.memberUri = messageReader.text;
                }
            }
            notice.displayName = ContactManager.getInstance().nameOfGroup(notice.uri);
            if (ConfigSession.this.connected) {
                ConfigSession.this.pendingEvents.addElement(notice);
                ConfigSession.this.flushResponses();
                return;
            }
        }
        // Reached only when not connected. event is whichever notice the branch above built.
        this.dispatchEvent(event);
    }

    /**
     * Sends one addMember request for each uri in the Vector, incrementing session.count before
     * each send. Each request also registers a type 917 ChatMessage whose id is the current
     * sequence, which is not incremented here. For example, count 3 with two uris sends counts 4
     * and 5 and leaves count at 5. An empty Vector sends nothing and leaves count unchanged.
     */
    public final void sendMembersAdded(final ChatSession session, final Vector vector) {
        final Enumeration elements;
        int hasMoreElements = (elements = vector.elements()).hasMoreElements() ? 1 : 0;
        while (hasMoreElements != 0) {
            ++session.count;
            final ChatMessage chatMessage = new ChatMessage(this.sequence, 1, 5, 917, false);
            ConfigSession.this.pendingRequests.addElement(chatMessage);
            MessageSender.getInstance().sendMessage(RequestBuilder.addMember(ConfigSession.userId, session.key, session.timestamp, session.count, (String)elements.nextElement()));
            hasMoreElements = (elements.hasMoreElements() ? 1 : 0);
        }
    }

    /**
     * Sends a single request for the whole Vector and bumps count once. It uses selfKey rather
     * than key and registers nothing in pendingRequests.
     */
    public final void sendMembersUpdate(final ChatSession session, final Vector vector) {
        ++session.count;
        MessageSender.getInstance().sendMessage(RequestBuilder.updateMembers(ConfigSession.userId, session.selfKey, session.timestamp, session.count, vector));
    }

    /**
     * Acknowledges the sender with kind 14 in every case. The body is read into a type 927
     * ChatMessage only when the sender does not start with "sip:TG".
     */
    private void handleUserSubscribe(final SipMessage message) throws Exception {
        final long timestamp = message.getTimestamp();
        final int sequence = message.getSequence();
        final String from = message.getFrom();
        final ChatMessage chatMessage = new ChatMessage(timestamp, sequence, 14, 927, false);
        chatMessage.sender = from;
        MessageSender.getInstance().sendMessage(RequestBuilder.ack(from, timestamp, sequence, (byte)14));
        if (!from.startsWith("sip:TG")) {
            readMessageFields(chatMessage, message.body);
        }
    }

    /**
     * The first loop reads the member uris (917639), the time (917635), the summary (917637) and
     * the mode. The mode is chosen by an opening 917705 tag (0) or 917698 tag (1), with the last
     * one read winning. Mode 0 rebuilds the invite list and re-invites. Mode 1 turns the event
     * into a type 926 read record and queues it. If neither tag appears, the mode stays -1 and
     * nothing happens.
     */
    private void parseGroupUpdate(final SessionEvent event, final MessageReader messageReader) {
        int n = -1;
        final Vector uris = new Vector();
        String time = null;
        String summary = null;
        while (messageReader.next()) {
            if (messageReader.tagId == 917639) {
                uris.addElement(messageReader.text);
            }
            else if (messageReader.tagId == 917635) {
                time = messageReader.text;
            }
            else if (messageReader.tagId == 917637) {
                summary = messageReader.text;
            }
            if (messageReader.tokenType == 1) {
                if (messageReader.tagId == 917705) {
                    n = 0;
                }
                else if (messageReader.tagId == 917698) {
                    n = 1;
                }
            }
        }
        if (n == 0) {
            // The invite list starts from the member keys of the current session. Any further
            // 917639 values the reader yields are added next, and then the uris gathered earlier.
            // Vector.contains uses equals, so each uri appears only once.
            final Vector<String> vector = new Vector<String>();
            final Enumeration elements = ChatManager.getInstance().current.members.keys();
            while (elements.hasMoreElements()) {
                vector.addElement(elements.nextElement().toString());
            }
            while (messageReader.next()) {
                if (messageReader.tagId == 917639) {
                    final String text = messageReader.text;
                    if (!vector.contains(text)) {
                        vector.addElement(text);
                    }
                }
            }
            for (int i = 0; i < uris.size(); ++i) {
                final String text = (String)uris.elementAt(i);
                if (!vector.contains(text)) {
                    vector.addElement(text);
                }
            }
            // Re-invites within the session found by the event's id, or opens a new one through
            // sendInvitationTo's fallback.
            this.sendInvitationTo(event.id, vector);
            return;
        }
        if (n == 1) {
            final ChatMessage chatMessage = (ChatMessage)event;
            chatMessage.number = chatMessage.sender;
            chatMessage.read = true;
            chatMessage.type = 926;
            while (messageReader.next()) {
                if (messageReader.tagId == 917635) {
                    chatMessage.time = messageReader.text;
                }
                else if (messageReader.tagId == 917636) {
                    // The parsed number is discarded, but text that is not numeric still throws
                    // NumberFormatException here.
                    Integer.parseInt(messageReader.text);
                }
                else if (messageReader.tagId == 917637) {
                    chatMessage.summary = messageReader.text;
                }
            }
            // Values found in the first loop take priority over those set by the second loop.
            if (time != null) {
                chatMessage.time = time;
            }
            if (summary != null) {
                chatMessage.summary = summary;
            }
            this.pendingEvents.addElement(chatMessage);
            this.flushResponses();
        }
    }

    /**
     * Method 7 gets an immediate reply. The body is then checked for a 209792 tag whose
     * lower-cased text is "deregistered". If one is found, a type 923 ResultEvent with 200 "OK" is
     * queued whatever the value of connected. Otherwise the whole application is shut down.
     */
    private void handleServerClose(final SipMessage message) {
        final long timestamp = message.getTimestamp();
        final int sequence = message.getSequence();
        if (message.method == 7) {
            MessageSender.getInstance().sendMessage(RequestBuilder.reply(timestamp, sequence, message.method));
        }
        boolean b = false;
        final MessageReader body = message.body;
        while (body.next()) {
            if (body.tagId == 209792 && body.text != null && body.text.toLowerCase().equals("deregistered")) {
                b = true;
            }
        }
        if (b) {
            ConfigSession.this.pendingEvents.addElement(new ResultEvent(timestamp, sequence, 3, 923, 200, "OK"));
            ConfigSession.this.flushResponses();
        }
        else {
            PrinofenMIDlet.shutdown();
        }
    }

    /**
     * When not connected, it queues a fixed ResultEvent with id -10000, type -2, the closed status
     * and a localized text, and the incoming message is not examined. When connected, it fails
     * each pending request whose id and seq both match by setting its result to -1. A ChatMessage
     * is reported through a copy and removed. A type 19 request is removed and answered by
     * sendTypedMessage(400). Any other request is queued as it is but stays pending.
     */
    private void handleConnectionClose(final SipMessage message) {
        if (!ConfigSession.this.connected) {
            ConfigSession.this.pendingEvents.addElement(new ResultEvent(-10000L, 1, 0, -2, SipMessage.closedStatus, PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.INSIDE_STACK_CONNECT_CLOSE")));
            ConfigSession.this.flushResponses();
        }
        else {
            final long timestamp = message.getTimestamp();
            final int sequence = message.getSequence();
            byte i = 0;
            while (i < ConfigSession.this.pendingRequests.size()) {
                final SessionEvent event = (SessionEvent)ConfigSession.this.pendingRequests.elementAt(i);
                if (timestamp == event.id && sequence == event.seq) {
                    event.result = -1;
                    if (event instanceof ChatMessage) {
                        final ChatMessage chatMessage = (ChatMessage)event;
                        // For method 6, the failed request is reported as a type 906 message
                        // carrying the body text as voiceUrl.
                        if (message.method == 6) {
                            chatMessage.type = 906;
                            chatMessage.voiceUrl = message.body.readText();
                        }
                        ConfigSession.this.pendingEvents.addElement(chatMessage.copy());
                        ConfigSession.this.flushResponses();
                        ConfigSession.this.pendingRequests.removeElementAt(i);
                    }
                    else if (event.type == 19) {
                        ConfigSession.this.pendingRequests.removeElementAt(i);
                        ConfigSession.this.sendTypedMessage(400, (String)null);
                    }
                    else {
                        ConfigSession.this.pendingEvents.addElement(event);
                        ConfigSession.this.flushResponses();
                    }
                }
                i = (byte)(i + 1);
            }
        }
    }

    /**
     * Reads the capability tags and echoes SaveHistory, text/plain, TempGroup and VoliceClip back
     * in the reply list. ShareContent and text/html-fragment only set a flag and are not echoed.
     * KeepAlive takes priority and gets a keep-alive reply. Otherwise, a share tag as the only
     * entry gets a 420. Every other case gets a 200 with the echoed list. For example,
     * ShareContent with text/plain gives a 200 listing only text/plain.
     */
    private void handleAttachments(final SipMessage message) {
        final long timestamp = message.getTimestamp();
        final String from = message.getFrom();
        final int sequence = message.getSequence();
        final Vector vias = message.getVias();
        Vector vector = null;
        boolean voiceClip = false;
        boolean shareContent = false;
        boolean keepAlive = false;
        if (vias != null) {
            vector = new Vector(vias.size());
            final Enumeration elements = vias.elements();
            while (elements.hasMoreElements()) {
                final String s = (String)elements.nextElement();
                if (s.equals("SaveHistory")) {
                    vector.addElement("SaveHistory");
                }
                else if (s.equals("text/plain")) {
                    vector.addElement("text/plain");
                }
                else if (s.equals("TempGroup")) {
                    vector.addElement("TempGroup");
                }
                else if (s.equals("VoliceClip")) {
                    vector.addElement("VoliceClip");
                    voiceClip = true;
                }
                else if (s.equals("ShareContent")) {
                    shareContent = true;
                }
                else if (s.equals("text/html-fragment")) {
                    shareContent = true;
                }
                else if (s.equals("KeepAlive")) {
                    keepAlive = true;
                }
            }
        }
        if (keepAlive) {
            MessageSender.getInstance().sendMessage(RequestBuilder.keepAlive(timestamp, sequence, message.getFrom()));
        }
        else if (shareContent && vias.size() == 1) {
            MessageSender.getInstance().sendMessage(RequestBuilder.response(from, timestamp, sequence, 420, vector, false));
        }
        else {
            MessageSender.getInstance().sendMessage(RequestBuilder.response(from, timestamp, sequence, 200, vector, voiceClip));
            // A voice clip body is read into a ChatMessage keyed by the message id and stored
            // under "voice_clip", replacing any earlier clip stored there.
            if (voiceClip) {
                final ChatMessage paramValue2;
                (paramValue2 = new ChatMessage()).id = timestamp;
                readAttachment(message.body, paramValue2);
                ContactCommandScreen.paramMap.put("voice_clip", paramValue2);
            }
        }
    }

    // reads the semicolon-separated codec parameters once
    private void loadCodecList() {
        // Both buffers are null only before the first run, so later calls return at once. The
        // lower-cased "parameters" value is given a trailing ';' so that the last entry is also
        // found, and each entry keeps its own ';'. For example, "amr515:12;foo:amr515;" sets
        // codecModes to "amr51512" and codecAliases to "foo".
        if (this.codecModes == null && this.codecAliases == null) {
            this.codecModes = new StringBuffer();
            this.codecAliases = new StringBuffer();
            String parameters;
            if (!(parameters = this.getConfigValue("parameters", (byte)13).toLowerCase()).endsWith(";")) {
                parameters = new StringBuffer().append(parameters).append(";").toString();
            }
            int start = 0;
            int end;
            // 59 and 58 are the character codes for ';' and ':'.
            while ((end = parameters.indexOf(59, start)) != -1) {
                end++;
                final String entry = parameters.substring(start, end);
                start = end;
                if (entry.startsWith("amr515")) {
                    final char next;
                    // "amr515" followed by ':' appends the options after the name once the name is
                    // present. "amr515" followed directly by ';' appends the bare name. Any other
                    // following character throws SecurityException and ends the parse.
                    if ((next = entry.charAt("amr515".length())) == ':') {
                        if (this.codecModes.length() == 0) {
                            this.codecModes.append("amr515");
                        }
                        this.codecModes.append(entry.substring("amr515".length() + 1, entry.length() - 1));
                    }
                    else {
                        if (next != ';') {
                            throw new SecurityException("invalid list");
                        }
                        this.codecModes.append("amr515");
                    }
                }
                else if (entry.endsWith("amr515;")) {
                    this.codecAliases.append(entry.substring(0, entry.indexOf(58)));
                }
                else {
                    new StringBuffer().append("subList = ").append(entry).toString();
                }
            }
        }
    }

    /**
     * Loads the codec list on first use. A null argument asks whether any mode was recorded at
     * all. Otherwise, the answer can only be true when ChatSession.supportsAudio is set. The
     * argument is split on ';', and it returns true as soon as any piece appears anywhere inside
     * the concatenated modes text. For example, with modes "amr51512", the argument "12" matches.
     */
    public static boolean isCodecSupported(String s) {
        instance.loadCodecList();
        if (s == null) {
            if (instance.codecModes.length() > 0) {
                return true;
            }
            return false;
        }
        if (ChatSession.supportsAudio) {
            if (!s.endsWith(";")) {
                s = new StringBuffer().append(s).append(";").toString();
            }
            int start = 0;
            int end = s.indexOf(59, 0);
            final String modes = new String(instance.codecModes);
            while (end != -1) {
                final String entry = s.substring(start, end++);
                start = end;
                if (modes.indexOf(entry) != -1) {
                    return true;
                }
                end = s.indexOf(59, end);
            }
        }
        return false;
    }

    /**
     * Returns the live queue rather than a copy, so any change a caller makes is seen by the next
     * flush.
     */
    public static Vector eventsOf(ConfigSession session) {
        return session.pendingEvents;
    }

    /**
     * Gives code outside this class a way to trigger flushResponses on a given session.
     */
    public static void flush(ConfigSession session) {
        session.flushResponses();
    }
}
