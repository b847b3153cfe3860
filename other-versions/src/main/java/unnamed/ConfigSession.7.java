/*
 * Receives server notifications and call-control replies, turns them into event objects, and sends
 * chat requests for the client side of the session. onEvent reads an XML body token by token and
 * builds one record per contact-change kind. Each record goes onto pendingEvents, and
 * flushResponses then wakes any thread waiting on this instance; when not connected, the record
 * goes to addPendingObject instead. Outgoing requests are registered in pendingRequests and sent
 * through Mcp.instance(); the reply handlers set command and resultCode, queue the request where
 * needed, and remove it. Teardown runs shutdown, then releaseResources, then resetState, which
 * clears the queues and the static instance.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ConfigSession implements MessageCallback, Runnable {

    /**
     * Outgoing Message and RequestRecord objects waiting for a reply; each reply handler below
     * removes its message after processing, whatever the status code.
     */
    private Vector pendingRequests;
    /**
     * Parsed records for the consumer; every direct addition in this class is followed by
     * flushResponses so that a thread blocked on this instance's monitor wakes and drains it.
     */
    private Vector pendingEvents;

    public EventSink listener;
    /**
     * Incremented before use by sendMessage and sendInvite, so the first request after a zero
     * value carries 1, and each later request carries the next number.
     */
    public long sequence;
    public static ProtocolReceiver connectionState;
    private static ConfigSession instance;
    public static String zeroClock = "00:00:00";
    public static String zeroDuration = "0.0:0:0";
    public static String maxDuration = "36500.00:00:00";
    /**
     * Set only through markClosing, which shutdown calls before anything else.
     */
    private static boolean closing;
    public boolean connected;
    public static String fieldSeparator = "\u007f";
    /**
     * Serves as the loop flag of the IVR ringing thread: that thread sets it to true on start and
     * clears it on timeout, and clearing it elsewhere ends the ringing early.
     */
    public boolean didFail;
    /**
     * Cleared each time an IVR ringing thread starts.
     */
    public boolean active;
    public Session session = null;
    public static byte loginState = 0;
    public static byte presenceState;
    public static byte selectedIndex = -1;
    public static byte displayMode = 0;
    public static byte pageIndex = 1;
    public static byte pageCount = 1;
    public static String localUser;
    public static String userId;
    private StringBuffer textBuffer = null;

    public static Hashtable buddies = new Hashtable();
    public static String clientId;

    /**
     * May be null; resetState empties it when present and then drops the reference.
     */
    private Vector deferredEvents;
    /**
     * callId, callType and callUri describe the latest IVR invite; the ringing thread copies them
     * at creation, so a later invite that overwrites them does not change which call is rung.
     * callId goes back to 0 on timeout.
     */
    public long callId;
    public int callType;
    public String callUri;

    // 已有 IVR 邀请时又收到新邀请后置位
    public boolean hasPending;
    // 置位后 IVR 等待超时不再上报事件
    public boolean cancelled;

    // 解析服务器推送的联系人变更通知
    private void onEvent(SipMessage response) {
        // The timestamp and status of the response are copied into every record built below. Each
        // branch reads tokens until its own closing token, queues or defers one record, and then
        // breaks back to the outer scan.
        long seq = response.getTimestamp();
        int code = response.getStatus();
        XmlDecoder decoder = response.body;

        // The token with tagId 215936 selects the branch by its text; if no closing token arrives
        // before the decoder runs out, the half-built record is never queued.
        while (decoder.next()) {
            // Within a record, tokenType 3 tokens supply fields by tagId, and a tokenType 2 token
            // with tagId 216003 closes the record.
            if (decoder.tagId == 215936 && decoder.text.equals("AddChatFriend")) {
                ItemRecord2 entry = new ItemRecord2(seq, code, 11, 25, 200);
                while (decoder.next()) {
                    if (decoder.tokenType == 3) {
                        if (decoder.tagId == 215937) {
                            entry.title = decoder.text;
                        } else if (decoder.tagId == 215938) {
                            entry.text = decoder.text;
                        }
                    } else if (decoder.tokenType == 2 && decoder.tagId == 216003) {
                        // When connected, the record goes straight to the live queue and waiters
                        // are woken; otherwise it is held through addPendingObject.
                        if (connected) {
                            pendingEvents.addElement(entry);
                            flushResponses();
                        } else {
                            addPendingObject(entry);
                        }
                        break;
                    }
                }
            } else if (decoder.tagId == 215936 && decoder.text.equals("AddBuddy")) {
                ItemRecord2 entry = new ItemRecord2(seq, code, 11, 12, 200);
                while (decoder.next()) {
                    if (decoder.tokenType == 3) {
                        if (decoder.tagId == 215937) {
                            entry.title = decoder.text;
                        } else if (decoder.tagId == 215938) {
                            entry.text = decoder.text;
                        } else if (decoder.tagId == 215940) {
                            // Blank or missing text leaves entry.state at the value set by the
                            // constructor rather than passing empty text to parseValue.
                            if (decoder.text != null && decoder.text.trim().length() > 0) {
                                entry.state = StringUtil.parseValue(decoder.text);
                            }
                        } else if (decoder.tagId == 215941) {
                            // Byte.parseByte throws NumberFormatException on non-numeric text or
                            // on values outside -128..127, for example "200", and nothing here
                            // catches it, so the exception leaves onEvent.
                            entry.count = Byte.parseByte(decoder.text);
                        } else if (decoder.tagId == 215943) {
                            String u = decoder.text;
                            if (u != null && u.length() > 0) {
                                // A non-empty value switches the record type to 48 and stores the
                                // value as its url; an empty one keeps the constructor's type.
                                entry.type = 48;
                                entry.url = u;
                            }
                        }
                    } else if (decoder.tokenType == 2 && decoder.tagId == 216003) {
                        if (connected) {
                            pendingEvents.addElement(entry);
                            flushResponses();
                        } else {
                            addPendingObject(entry);
                        }
                        break;
                    }
                }
            } else if (decoder.tagId == 215936 && decoder.text.equals("UpdateBuddy")) {
                // Produces a one-row ItemList. Slot 0 holds the row marker -2, slots 1 to 5 come
                // from the fields, and slot 6 records membership in buddies; a field that never
                // arrives leaves its slot null.
                ItemList buddyList = new ItemList(seq, code, 7, 10);
                Object[] data = new Object[7];
                data[0] = new Byte((byte) -2);
                while (decoder.next()) {
                    if (decoder.tokenType == 3) {
                        if (decoder.tagId == 215937) {
                            data[1] = decoder.text;
                        } else if (decoder.tagId == 215938) {
                            data[2] = decoder.text;
                        } else if (decoder.tagId == 215940) {
                            data[3] = new Byte(Byte.parseByte(decoder.text));
                        } else if (decoder.tagId == 215941) {
                            data[4] = new Byte(Byte.parseByte(decoder.text));
                        } else if (decoder.tagId == 215942) {
                            // Only the exact text "0" gives false; any other value, including an
                            // empty string, gives true.
                            if (decoder.text.equals("0")) {
                                data[5] = new Boolean(false);
                            } else {
                                data[5] = new Boolean(true);
                            }
                        }
                    } else if (decoder.tokenType == 2 && decoder.tagId == 216003) {
                        // 是否已在 buddies 中
                        if (buddies.containsKey(data[2])) {
                            data[6] = new Boolean(true);
                        } else {
                            data[6] = new Boolean(false);
                        }
                        buddyList.items.addElement(data);
                        if (connected) {
                            pendingEvents.addElement(buddyList);
                            flushResponses();
                        } else {
                            addPendingObject((Object) buddyList);
                        }
                        break;
                    }
                }
            } else if (decoder.tagId == 215936 && decoder.text.equals("DeleteBuddy")) {
                // A non-empty 215944 value read before the closing token drops the whole record:
                // the break below leaves without queueing it.
                ItemRecord2 entry = new ItemRecord2(seq, code, 3, 14, 200);
                String tmp = null;
                while (decoder.next()) {
                    if (decoder.tokenType == 3) {
                        if (decoder.tagId == 215937) {
                            entry.title = decoder.text;
                        } else if (decoder.tagId == 215938) {
                            entry.text = decoder.text;
                        } else if (decoder.tagId == 215944) {
                            tmp = decoder.text;
                        }
                    } else if (decoder.tokenType == 2 && decoder.tagId == 216003) {
                        if (tmp != null && tmp.length() > 0) {
                            break;
                        }
                        if (connected) {
                            pendingEvents.addElement(entry);
                            flushResponses();
                        } else {
                            addPendingObject(entry);
                        }
                        break;
                    }
                }
            } else if (decoder.tagId == 215936 && decoder.text.equals("AddMobileBuddy")) {
                // Mirrors AddBuddy with the targets swapped: 215938 fills url and a non-empty
                // 215943 fills text with type 49.
                ItemRecord2 entry = new ItemRecord2(seq, code, 11, 26, 200);
                while (decoder.next()) {
                    if (decoder.tokenType == 3) {
                        if (decoder.tagId == 215937) {
                            entry.title = decoder.text;
                        } else if (decoder.tagId == 215938) {
                            entry.url = decoder.text;
                        } else if (decoder.tagId == 215940) {
                            if (decoder.text != null && decoder.text.trim().length() > 0) {
                                entry.state = StringUtil.parseValue(decoder.text);
                            }
                        } else if (decoder.tagId == 215941) {
                            entry.count = Byte.parseByte(decoder.text);
                        } else if (decoder.tagId == 215943) {
                            String u = decoder.text;
                            if (u != null && u.length() > 0) {
                                entry.type = 49;
                                entry.text = u;
                            }
                        }
                    } else if (decoder.tokenType == 2 && decoder.tagId == 216003) {
                        if (connected) {
                            pendingEvents.addElement(entry);
                            flushResponses();
                        } else {
                            addPendingObject(entry);
                        }
                        break;
                    }
                }
            } else if (decoder.tagId == 215936 && decoder.text.equals("UpdateMobileBuddy")) {
                // Produces a four-slot row marked -5, holding two strings and a byte count, in its
                // own one-row ItemList.
                ItemList mobileBuddyList = new ItemList(seq, code, 7, 10);
                Object[] data = new Object[4];
                data[0] = new Byte((byte) -5);
                while (decoder.next()) {
                    if (decoder.tokenType == 3) {
                        if (decoder.tagId == 215937) {
                            data[1] = decoder.text;
                        } else if (decoder.tagId == 215938) {
                            data[2] = decoder.text;
                        } else if (decoder.tagId == 215941) {
                            data[3] = new Byte(Byte.parseByte(decoder.text));
                        }
                    } else if (decoder.tokenType == 2 && decoder.tagId == 216003) {
                        mobileBuddyList.items.addElement(data);
                        if (connected) {
                            pendingEvents.addElement(mobileBuddyList);
                            flushResponses();
                        } else {
                            addPendingObject((Object) mobileBuddyList);
                        }
                        break;
                    }
                }
            } else if (decoder.tagId == 215936 && decoder.text.equals("DeleteMobileBuddy")) {
                // Same drop rule as DeleteBuddy, but here 215938 fills url instead of text and the
                // record type is 11 rather than 3.
                ItemRecord2 entry = new ItemRecord2(seq, code, 11, 16, 200);
                String tmp = null;
                while (decoder.next()) {
                    if (decoder.tokenType == 3) {
                        if (decoder.tagId == 215937) {
                            entry.title = decoder.text;
                        } else if (decoder.tagId == 215938) {
                            entry.url = decoder.text;
                        } else if (decoder.tagId == 215944) {
                            tmp = decoder.text;
                        }
                    } else if (decoder.tokenType == 2 && decoder.tagId == 216003) {
                        if (tmp != null && tmp.length() > 0) {
                            break;
                        }
                        if (connected) {
                            pendingEvents.addElement(entry);
                            flushResponses();
                        } else {
                            addPendingObject(entry);
                        }
                        break;
                    }
                }
            } else if (decoder.tagId == 215936 && decoder.text.equals("DeleteChatFriend")) {
                // Produces a three-slot row marked -7 that holds only the two identifying strings.
                ItemList entry = new ItemList(seq, code, 7, 10);
                Object[] data = new Object[3];
                data[0] = new Byte((byte) -7);
                while (decoder.next()) {
                    if (decoder.tokenType == 3) {
                        if (decoder.tagId == 215937) {
                            data[1] = decoder.text;
                        } else if (decoder.tagId == 215938) {
                            data[2] = decoder.text;
                        }
                    } else if (decoder.tokenType == 2 && decoder.tagId == 216003) {
                        entry.items.addElement(data);
                        if (connected) {
                            pendingEvents.addElement(entry);
                            flushResponses();
                        } else {
                            addPendingObject((Object) entry);
                        }
                        break;
                    }
                }
            } else if (decoder.tagId == 215936 && decoder.text.equals("AddBuddyApplication")) {
                // Closes on tagId 216013 rather than 216003. Inside this record, tagId 215936
                // carries a numeric flag: 0 gives false, any other byte value gives true.
                ItemList entry = new ItemList(seq, code, 7, 10);
                Object[] data = new Object[4];
                data[0] = new Byte((byte) -11);
                while (decoder.next()) {
                    if (decoder.tokenType == 3) {
                        if (decoder.tagId == 215938) {
                            data[1] = decoder.text;
                        } else if (decoder.tagId == 215945) {
                            data[2] = decoder.text;
                        } else if (decoder.tagId == 215936) {
                            byte verified = Byte.parseByte(decoder.text);
                            if (verified == 0) {
                                data[3] = new Boolean(false);
                            } else {
                                data[3] = new Boolean(true);
                            }
                        }
                    } else if (decoder.tokenType == 2 && decoder.tagId == 216013) {
                        entry.items.addElement(data);
                        if (connected) {
                            // Even when connected, the result of MainPage.scrollDown() decides
                            // between the live queue and addPendingList.
                            if (MainPage.scrollDown()) {
                                pendingEvents.addElement(entry);
                                flushResponses();
                            } else {
                                addPendingList(entry);
                            }
                        } else {
                            addPendingObject((Object) entry);
                        }
                        break;
                    }
                }
            } else if (decoder.tagId == 215936 && decoder.text.equals("SmsInviteSucceeded")) {
                // Row marked -12 with two fields, closed by tagId 216014.
                ItemList entry = new ItemList(seq, code, 7, 10);
                Object[] data = new Object[3];
                data[0] = new Byte((byte) -12);
                while (decoder.next()) {
                    if (decoder.tokenType == 3) {
                        if (decoder.tagId == 215947) {
                            data[1] = decoder.text;
                        } else if (decoder.tagId == 215948) {
                            data[2] = decoder.text;
                        }
                    } else if (decoder.tokenType == 2 && decoder.tagId == 216014) {
                        entry.items.addElement(data);
                        if (connected) {
                            pendingEvents.addElement(entry);
                            flushResponses();
                        } else {
                            addPendingObject((Object) entry);
                        }
                        break;
                    }
                }
            } else if (decoder.tagId == 215936 && decoder.text.equals("ServiceResult")) {
                // Parsing is handed to parseResponses with 216014 as the end tag. The result is
                // queued whether or not connected, and an exception skips the queueing while the
                // outer scan continues.
                ItemListData itemListData = new ItemListData(seq, code, 3, 6, 200);
                try {
                    parseResponses(itemListData, decoder, 216014);
                    pendingEvents.addElement(itemListData);
                    flushResponses();
                } catch (Exception e) {
                    new StringBuffer().append("GetContactsInfo 异步消息 exception = ").append(e.toString()).toString();
                }
            }
        }
    }

    // 只要有一个代码出现在 vector 中就返回全部代码，否则返回 null
    private static byte[] parseCodes(String s, Vector vector) {
        String[] parts;
        // Each ';'-separated part is parsed as an int and narrowed to a byte, so "3;300" gives 3
        // and 44 (300 - 256); a non-numeric part leaves 0 in its slot.
        byte[] bytes = new byte[(parts = StringUtil.split(s, ";")).length];
        for (byte b = 0; b < parts.length; b++) {
            try {
                bytes[b] = (byte) Integer.parseInt(parts[b]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Returns the whole array on the first code equal to the kind of any Contact2 in the
        // vector; an empty vector therefore always gives null.
        for (int i = 0; i < bytes.length; i++) {
            for (int n = 0; n < vector.size(); n++) {
                if (((Contact2) vector.elementAt(n)).kind == bytes[i]) {
                    return bytes;
                }
            }
        }
        return null;
    }

    /**
     * Must be synchronized: notifyAll without holding this instance's monitor throws
     * IllegalMonitorStateException.
     */
    private synchronized void flushResponses() {
        notifyAll();
    }

    private static void markClosing() {
        closing = true;
    }

    /**
     * Drops both queues, any deferred events, the listener and the static instance;
     * PrinofenMIDlet.ready is cleared only when removeConnection is true.
     */
    private void resetState(boolean removeConnection) {
        // Clears the IVR flag first so that a new IVR invite arriving after teardown is not
        // rejected as a duplicate.
        ChatView.getInstance().ivrActive = false;

        if (GameCanvas.getOverlay() != null) {
            GameCanvas.clearOverlay();
        }

        connected = false;
        pendingRequests.removeAllElements();
        pendingEvents.removeAllElements();
        if (deferredEvents != null) {
            deferredEvents.removeAllElements();
        }
        deferredEvents = null;
        listener = null;
        if (removeConnection) {
            PrinofenMIDlet.ready = false;
        }
        instance = null;
    }

    /**
     * Order matters here. cancelled and the closing flag are set before any connection is stopped,
     * and the receiver is reset before the session is stopped. Because connectionState is already
     * null when releaseResources runs on this path, that method's close() branch does not fire.
     */
    public final void shutdown(boolean removeConnection) {

        // A ringing thread that times out after this sees the flag, posts no event, and clears it.
        cancelled = true;
        markClosing();

        if (!Mcp.isClosed()) {
            Mcp.instance().requestStop();
        }

        if (connectionState != null) {
            connectionState = null;
            ProtocolReceiver.reset();
        }

        if (session != null) {
            session.stop();
        }

        releaseResources(removeConnection);
    }

    private void releaseResources(boolean removeConnection) {
        // Waiters are woken after the session reference is dropped but before resetState empties
        // the queues.
        session = null;
        flushResponses();

        if (!Mcp.isClosed()) {
            Mcp.instance().closeConnection();
        }

        if (connectionState != null) {
            connectionState.close();
            connectionState = null;
        }
        resetState(removeConnection);
    }

    public final long sendMessage(String to, boolean secure, boolean qrCode) {
        // The new sequence value becomes the message id, is passed to the payload builder together
        // with the local media address, port and secure flag, and is returned to the caller.
        sequence = sequence + 1L;
        Message message = new Message(sequence, 1, 5, 900, qrCode);
        message.mode = Message.MODE_IDLE;
        message.command = 900;
        message.sender = localUser;
        message.peer = to;
        // Registered before sending so that the reply handler can match it even if the reply
        // arrives immediately.
        pendingRequests.addElement(message);
        String payload = MessageFactory.buildVoiceClipSdpMessage(
                userId, clientId, to, message.id, message.sequence,
                Mcp.localAddress, Mcp.localPort, secure);
        Mcp.instance().sendMessage(payload);
        return sequence;
    }

    private void handleVoiceClip(SipMessage sipMessage, Message message) {
        // The reply status is read from sequenceNumber: 200 runs the accept path, and any other
        // code, for example 486, becomes resultCode and is queued with command 901.
        int sequence = sipMessage.sequenceNumber;
        if (sequence == 200) {
            long messageId = sipMessage.getTimestamp();
            String to = sipMessage.getTo();
            int state_ = sipMessage.getSequence();
            Chat chat;
            // On 200 with no matching chat, nothing is queued, but the message is still removed
            // from pendingRequests at the end.
            if ((chat = ChatView.getInstance().findByMessageId(messageId)) != null) {
                Mcp.instance().sendMessage(
                        MessageFactory.buildAckRequest(userId, to, messageId, state_));
                Vector vias = sipMessage.getVias();
                // Only a non-empty Via list on a chat whose kind is not 5 starts clip transfer; in
                // every other case a cancel is sent for the message id.
                if (vias != null && vias.size() > 0 && chat.kind != 5) {
                    Enumeration e = vias.elements();
                    while (e.hasMoreElements()) {
                        String s = (String) e.nextElement();
                        if (s.equals("VoliceClip") && chat != null) {
                            chat.dirty = true;
                            // Each match bumps chat.count under this instance's lock, the same
                            // lock the synchronized senders use. The count numbers a copy that is
                            // re-registered with command 68 while the original is queued as 901.
                            synchronized (this) {
                                chat.count = chat.count + 1;
                                Message entry2 = message.copy();
                                entry2.sequence = chat.count;
                                if (UI.activeScreen != null) {
                                    UI.activeScreen.refresh(chat);
                                }
                                entry2.command = 68;
                                Mcp.instance().sendMessage(MessageFactory.buildVoiceClipRequest(userId, messageId, chat.count, to));
                                pendingRequests.addElement(entry2);
                            }
                        }
                    }
                } else {
                    sendCancel(message.id);
                }
                message.command = 901;
                pendingEvents.addElement(message);
                flushResponses();
            }
        } else {
            message.resultCode = sequence;
            message.command = 901;
            pendingEvents.addElement(message);
            flushResponses();
        }
        pendingRequests.removeElement(message);
    }

    /**
     * Synchronized so that the count increment and the send cannot interleave with the other
     * senders on the same chat. The new count serves as both the message sequence and the count in
     * the share payload, and nothing is sent if no chat matches.
     */
    public final synchronized void sendNotification(long messageId, String share, String title, int flag, String text, int kind) {
        Chat chat;
        if ((chat = ChatView.getInstance().findByMessageId(messageId)) != null) {
            chat.count = chat.count + 1;
            Message message = new Message(messageId, chat.count, 14, 925, false);
            message.title = title;
            message.text = text;
            message.kind = kind;
            String payload = MessageFactory.buildShareRequest(userId, chat.timestamp, chat.count, share, title, flag, text);
            Mcp.instance().sendMessage(payload);
            pendingRequests.addElement(message);
        }
    }

    /**
     * Same pattern as sendNotification; the payload comes from buildKeepAliveRequest using the
     * chat's timestamp, new count and key.
     */
    public final synchronized void sendCancel(long messageId) {
        Chat chat;
        if ((chat = ChatView.getInstance().findByMessageId(messageId)) != null) {
            chat.count = chat.count + 1;
            Message message = new Message(messageId, chat.count, 13, 70, false);
            String payload = MessageFactory.buildKeepAliveRequest(userId, chat.timestamp, chat.count, chat.key);
            Mcp.instance().sendMessage(payload);
            pendingRequests.addElement(message);
        }
    }

    /**
     * Unlike the other senders, this one registers the request before building and sending the
     * payload.
     */
    public final synchronized void sendReply(long messageId, String title) {
        Chat chat;
        if ((chat = ChatView.getInstance().findByMessageId(messageId)) != null) {
            chat.count = chat.count + 1;
            Message entry = new Message(messageId, chat.count, 6, 904, false);
            entry.replyText = title;
            pendingRequests.addElement(entry);
            String q = MessageFactory.buildSaveHistoryRequest(userId, chat.key, chat.timestamp, chat.count, title);
            Mcp.instance().sendMessage(q);
        }
    }

    private void handleStatusAck(SipMessage sipMessage, Message message) {
        // A 200 reply only records the result; any other status is also queued as an event with
        // command 905.
        message.command = 905;
        if (sipMessage.sequenceNumber == 200) {
            message.resultCode = 200;
        } else {
            message.resultCode = sipMessage.sequenceNumber;
            pendingEvents.addElement(message);
            flushResponses();
        }
        pendingRequests.removeElement(message);
    }

    public final void sendInvite(String name) {
        sequence = sequence + 1L;
        // Tracked like the other requests, but the invite payload always carries call sequence 1
        // alongside the new session sequence.
        RequestRecord token = new RequestRecord(sequence, 1, 11, 56, 200);
        pendingRequests.addElement(token);
        String q = MessageFactory.buildInviteRequest(userId, sequence, 1, name);
        Mcp.instance().sendMessage(q);
    }

    /**
     * The body locks the current instance (the class only when there is none), so it excludes the
     * instance methods that also bump chat.count.
     */
    public static void endSession(long messageId, String to) {
        ConfigSession owner = instance;
        synchronized (owner != null ? (Object) owner : ConfigSession.class) {
            Chat chat;
            if ((chat = ChatView.getInstance().findByMessageId(messageId)) != null) {
                // After sending the end request, the chat is reset to state 0, count 1 and
                // timestamp 0; handleMessageNotification attaches new sessions only to chats whose
                // timestamp is 0.
                chat.count = chat.count + 1;
                String payload = MessageFactory.buildEndSessionRequest(userId, to, chat.timestamp, chat.count);
                Mcp.instance().sendMessage(payload);
                chat.state = 0;
                chat.count = 1;
                chat.timestamp = 0L;
            }
        }
    }

    private void handleCancelAck(SipMessage sipMessage, Message message) {
        message.command = 908;
        int sequenceNumber = sipMessage.sequenceNumber;
        // Status 200, 481 and 408 all count as a completed cancel with resultCode 200; other codes
        // just remove the request.
        if (sequenceNumber != 200 && sequenceNumber != 481 && sequenceNumber != 408) {
            pendingRequests.removeElement(message);
            return;
        }
        message.resultCode = 200;
        pendingRequests.removeElement(message);
    }

    private void handleMessageNotification(SipMessage sipMessage) {
        // Any Via entry equal to "VoliceClip" marks the session as a clip session; the body is
        // then checked for "m=message" first and "m=ivr" second.
        String body = sipMessage.body.getContent();
        boolean clip = false;
        Vector vias = sipMessage.getVias();
        if (vias != null && vias.size() > 0) {
            Enumeration enumeration = vias.elements();
            while (enumeration.hasMoreElements()) {
                String nextElement = (String) enumeration.nextElement();
                if (nextElement.equals("VoliceClip")) {
                    clip = true;
                }
            }
        }
        if (body.indexOf("m=message") >= 0) {
            long timestamp = sipMessage.getTimestamp();
            int sequence = sipMessage.getSequence();
            String from = sipMessage.getFrom();
            String substring = StringUtil.extractId(from);
            int status = sipMessage.getStatus();
            Message message = new Message(timestamp, sequence, sipMessage.method, 902, false);
            message.command = 902;
            message.sequence = sequence;
            message.peer = from;
            // Ids starting with "TG" take the loading mode and use the session id as sender. For
            // other ids, the first chat with timestamp 0 adopts this message id as its timestamp
            // and gets state 1.
            if (substring.startsWith("TG")) {
                message.mode = Message.MODE_LOADING;
                message.sender = sipMessage.getSessionId();
            } else {
                Vector chats = ChatView.getInstance().findByKey(message.peer, false);
                for (int i = 0; chats != null && i < chats.size(); i++) {
                    Chat chat;
                    if ((chat = (Chat) chats.elementAt(i)).timestamp == 0L) {
                        chat.timestamp = message.id;
                        chat.state = 1;
                        chat.dirty = clip;
                        break;
                    }
                }
                message.mode = Message.MODE_IDLE;
                message.sender = from;
                message.voiceClip = clip;
                // A status of 0 keeps whatever status the Message constructor set.
                if (status != 0) {
                    message.status = status;
                }
            }
            pendingRequests.addElement(message);
            Mcp.instance().sendMessage(MessageFactory.buildTryingResponse(from, timestamp, sequence));
            // The AMR flag in the answer is true only when Chat.amrSupported and
            // isAmrParameter(null) are both true; a trying response always goes out before the
            // answer.
            Mcp.instance().sendMessage(MessageFactory.buildOkSdpMessage(from, timestamp, sequence, clip, Mcp.localAddress, Mcp.localPort, Chat.amrSupported && isAmrParameter((String) null)));
            return;
        }
        if (body.indexOf("m=ivr") >= 0) {
            // Only one IVR call is rung at a time; the flag is cleared by the ringing thread on
            // timeout and by resetState.
            if (!ChatView.getInstance().ivrActive) {
                ChatView.getInstance().ivrActive = true;
                callId = sipMessage.getTimestamp();
                callType = sipMessage.getSequence();
                callUri = sipMessage.getFrom();
                Message message = new Message(callId, callType, 5, 38, false);
                message.sender = callUri;
                pendingEvents.addElement(message);
                flushResponses();
                new Thread() {
                    private final long ringId = callId;
                    private final int ringType = callType;
                    private final String ringUri = callUri;

                    // 每10秒发送一次振铃响应，超过5次后发送超时响应并结束
                    public final void run() {
                        // Trace: ringing, 10 s sleep, attempts becomes 1, and so on; after the
                        // sixth ringing and sleep, attempts is 6, which is above 5. So about 60 s
                        // and six ringing responses pass before the timeout response, unless
                        // didFail is cleared sooner.
                        int attempts = 0;
                        ConfigSession.this.active = false;
                        ConfigSession.this.didFail = true;

                        while (ConfigSession.this.didFail) {
                            Mcp.instance().sendMessage(MessageFactory.buildRingingResponse(ringUri, ringId, ringType));
                            try {
                                Thread.sleep(10000L);
                            } catch (InterruptedException e) {
                            }
                            if (++attempts > 5) {
                                Mcp.instance().sendMessage(MessageFactory.buildServerTimeoutResponse(ringUri, ringId, ringType));
                                if (!ConfigSession.this.cancelled) {
                                    // Posts to the instance returned by getInstance rather than to
                                    // the outer object captured by this thread, and wakes that
                                    // instance's waiters. The message text is passed through
                                    // unchanged.
                                    ConfigSession.getInstance().pendingEvents.addElement(new ResponseMessage(ringId, ringType, 4, 46, 200,
                                            "\u9080\u8bf7\u65b9\u5df2\u53d6\u6d88\u4e86IVR\u4f1a\u8bdd\u9080\u8bf7"));
                                    ConfigSession.getInstance().flushResponses();
                                } else {
                                    ConfigSession.this.cancelled = false;
                                }
                                ConfigSession.this.callId = 0L;
                                ChatView.getInstance().ivrActive = false;
                                ConfigSession.this.didFail = false;
                            }
                        }
                    }
                }.start();
                return;
            }
            // A second invite while one is ringing is answered at once with a timeout response;
            // the fields are overwritten, but the running thread keeps its own copies.
            callId = sipMessage.getTimestamp();
            callType = sipMessage.getSequence();
            callUri = sipMessage.getFrom();
            Mcp.instance().sendMessage(MessageFactory.buildServerTimeoutResponse(callUri, callId, callType));
            hasPending = true;
        }
    }
}
