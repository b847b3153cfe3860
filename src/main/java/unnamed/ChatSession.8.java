/*
 * Turns server signalling messages with WBXML bodies into item objects, and builds outgoing
 * requests and acknowledgements that are queued on the connection thread. A request that expects a
 * reply is first recorded in pendingRequests, so a later result or failure can be matched to it by
 * id and sequence number, then updated and removed. Incoming events become items: when connected
 * they are appended to outbox and passed to flushOutbox at once, and otherwise they go to
 * addDeferred. The session also keeps a lazily created list of Conversation objects, looked up by
 * contactId or by timestamp, plus helpers for formatting the current time and parsing the amr515
 * entries of the "parameters" setting.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The static instance field backs the static helpers hasAmrMode and flushEvents, so it must be set
 * before either is called.
 */
public final class ChatSession implements EventListener, Runnable
{
    /**
     * Created only on the first addBuddy, so every lookup and removal checks for null first;
     * searches are linear and the first match wins.
     */
    private Vector buddies;

    /**
     * Items waiting for a server reply; result handlers remove their item, and handleDisconnect
     * matches entries by both id and seq.
     */
    private Vector pendingRequests;

    /**
     * Every addition in this class is followed at once by flushOutbox, unless the item goes to
     * addDeferred because the session is not connected.
     */
    public Vector outbox;

    public SessionListener listener;

    /** 计数器 */
    public long requestCounter;

    public static SessionContext context;

    /**
     * hasAmrMode dereferences this without a null check.
     */
    private static ChatSession instance;

    public static String zeroTime = "00:00:00";
    public static String zeroDuration = "0.0:0:0";

    public boolean connected;

    public ChatView view = null;

    public static byte state = 0;
    public static byte pendingState;
    public static byte myState = -1;
    public static byte callMode = 0;
    public static byte displayMode = 1;
    public static byte alertMode = 1;

    public static String userUri;

    /**
     * Both buffers stay null until parseAmrParameters runs; a null pair is the "not parsed yet"
     * marker, so parsing happens at most once.
     */
    private StringBuffer amrModes = null;
    private StringBuffer amrSuffixes = null;

    private Vector itemCache;

    private static String[] configKeys;
    private static String[] configValues;

    /**
     * handleMemberStatus compares incoming ids against ivrCallId and echoes errorText and
     * errorCode in its acknowledgement.
     */
    public long ivrCallId;
    public int errorCode;
    public String errorText;

    /**
     * Acknowledges a received item by echoing its phone number, id and seq with type 6; nothing is
     * added to pendingRequests because no reply is expected.
     */
    public final void sendRequest(MessageItem msgItem)
    {
        ConnectionThread.getInstance().enqueue(MessageFactory.newOkAck(
                (msgItem).phoneNumber,
                (msgItem).id,
                (msgItem).seq,
                (byte)6));
    }

    private void handleMemberStatus(SipMessage sipMsg)
    {
        // The value returned by getExpires is used here as the call or conversation id, not as a
        // time.
        long gid = sipMsg.getExpires();
        // A message for the IVR call gets only an acknowledgement and returns early, so no
        // conversation is touched.
        if (gid == ivrCallId)
        {
            ConnectionThread.getInstance().enqueue(
                    MessageFactory.newOkAck(
                            errorText,
                            ivrCallId,
                            errorCode,
                            (byte)2)
            );
            return;
        }

        Conversation conv = ConversationList.getInstance().findById(gid);

        // Only conversations of type 1 are reset, to state 0 and kind 1; other types and unknown
        // ids are ignored without a reply.
        if (conv != null && conv.type == 1)
        {
            conv.state = 0;
            conv.kind = 1;
        }
    }

    public final void sendInvitation(Vector list)
    {
        // The pre-increment gives each request a fresh id: with requestCounter at 4 the item gets
        // id 5 and the counter stays at 5.
        MessageItem msgItem = new MessageItem(++requestCounter, 1, 5, 913, false);
        // The item is recorded before the request is queued, so a reply that arrives quickly can
        // still be matched.
        pendingRequests.addElement(msgItem);
        ConnectionThread.getInstance().enqueue(MessageFactory.newListRequest(userUri, msgItem.id, msgItem.seq, list));
    }

    public final void sendInvitationTo(long id, Vector list)
    {
        Conversation conv;
        // An existing conversation is reused: its kind and type are overwritten, and the request
        // carries the conversation's timestamp and kind rather than the new item's id and seq.
        if ((conv = ConversationList.getInstance().findById(id)) != null)
        {
            conv.kind = 1;
            conv.type = 2;
            MessageItem msgItem = new MessageItem(id, 1, 5, 913, false);
            pendingRequests.addElement(msgItem);
            ConnectionThread.getInstance().enqueue(MessageFactory.newListRequest(userUri, conv.timestamp, conv.kind, list));
            return;
        }
        // With no conversation for the id, a fresh invitation is sent, and then ConversationList's
        // selected3 is given type 2, so selected3 must not be null on this path.
        sendInvitation(list);
        ConversationList.getInstance().selected3.type = 2;
    }

    /**
     * Handles a reply to an invitation; seq is taken from the reply so later matching uses the
     * server's number.
     */
    private void handleInviteResult(SipMessage sipMsg, MessageItem msgItem)
    {
        (msgItem).seq = sipMsg.getSequence();
        int code = sipMsg.statusCode;
        (msgItem).kind = 914;
        // Success only marks the item with state 200. Any other code produces a TextItem carrying
        // the code, with a readable message only for 520. In both cases the item then leaves
        // pendingRequests.
        if (code == 200)
        {
            (msgItem).state = 200;
        }
        else
        {
            String err = null;
            if (code == 520)
                err = "参与者人数过多或发起的多人会话数过多";
            outbox.addElement(new TextItem((msgItem).id, (msgItem).seq, 5, 914, code, err));
            flushOutbox();
        }
        pendingRequests.removeElement(msgItem);
    }

    /**
     * Follows the same path as handleInviteResult but marks the item with kind 918; failures are
     * reported through the same TextItem form.
     */
    private void handleAddMemberResult(SipMessage sipMsg, MessageItem msgItem)
    {
        (msgItem).seq = sipMsg.getSequence();
        int code = sipMsg.statusCode;
        (msgItem).kind = 918;
        if (code == 200)
        {
            msgItem.state = 200;
        }
        else
        {
            String err = null;
            if (code == 520)
                err = "参与者人数过多或发起的多人会话数过多";
            outbox.addElement(new TextItem((msgItem).id, (msgItem).seq, 5, 914, code, err));
            flushOutbox();
        }
        pendingRequests.removeElement(msgItem);
    }

    private void handleOutgoingMessage(SipMessage sipMsg)
    {
        // The item id comes from the message's expires value and its seq from the message, so it
        // can be related to the original exchange.
        MessageItem rep = new MessageItem(sipMsg.getExpires(), sipMsg.getSequence(), 6, 904, false);
        (rep).kind = 915;
        readMessageDetails(rep, sipMsg.body);
        // When connected, a copy goes into outbox and the members of rep are then cleared; when
        // offline, a copy is passed to addDeferred and rep keeps its members.
        if (connected)
        {
            outbox.addElement(rep.copy());
            rep.clearMembers();
            flushOutbox();
            return;
        }
        addDeferred((Object)rep.copy());
    }

    private void handleNotification(SipMessage sipMsg)
    {
        long gid = sipMsg.getExpires();
        int method = sipMsg.getStatus();
        WbxmlReader reader = sipMsg.body;
        // Any exception raised while parsing the event, for example a non-numeric field reaching
        // Byte.parseByte or Integer.parseInt, is swallowed and the event is dropped without a
        // reply.
        try
        {
            handleServerEvent(gid, method, reader);
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * The first loop moves the reader forward to the event name; the reader is not rewound, so
     * each branch below reads only the tokens after that name, up to the end of the body.
     */
    private void handleServerEvent(long callID, int method, WbxmlReader reader)
    {
        String event = null;
        while (reader.next())
        {
            if (reader.lastTag == 225731 && reader.token == 225664)
            {
                event = reader.text;
                break;
            }
        }
        // Dispatch is by exact event name; a name that matches no branch produces no item.
        if (event.equals("ApproveResult"))
        {
            GroupInfo group = new GroupInfo(callID, method, 3, 60);
            while (reader.next())
            {
                if (reader.token == 225668)
                {
                    group.groupNumber = reader.text;
                }
                else if (reader.token == 225669)
                {
                    // Maps the role onto memberStatus: role 1 gives 3, role 2 gives 5 and role 3
                    // gives 4; any other role leaves the value set by the GroupInfo constructor.
                    byte role = Byte.parseByte(reader.text);
                    group.role = role;
                    if (role == 1)
                    {
                        group.memberStatus = 3;
                    }
                    else if (role == 2)
                    {
                        group.memberStatus = 5;
                    }
                    else if (role == 3)
                    {
                        group.memberStatus = 4;
                    }
                }
                else if (reader.token == 225674)
                {

                }
            }
            // Every branch ends this way: the item is queued and flushed while connected, and
            // handed to addDeferred otherwise.
            if (connected)
            {
                outbox.addElement(group);
                flushOutbox();
            }
            else
                addDeferred((Object)group);
        }
        else if (event.equals("GroupDeleted"))
        {
            GroupInfo group = new GroupInfo(callID, method, 3, 58);
            group.kind = 61;
            while (reader.next())
            {
                if (reader.token == 225665)
                {
                    group.groupNumber = reader.text;
                }
            }
            // The event carries only the group number, so the name is looked up locally from
            // GroupListLoader.
            group.groupName = GroupListLoader.getInstance().getGroupName(
                    group.groupNumber);
            if (connected)
            {
                outbox.addElement(group);
                flushOutbox();
            }
            else
                addDeferred((Object)group);
        }
        else if (event.equals("MemberDestroyed"))
        {
            GroupInfo group = new GroupInfo(callID, method, 3, 58);
            group.kind = 65;
            while (reader.next())
            {
                if (reader.token == 225665)
                {
                    group.groupNumber = reader.text;
                }
                else if (reader.token == 225681)
                {
                    group.memberStatus = Byte.parseByte(reader.text);
                }
                else if (reader.token == 225682)
                {

                }
                else if (reader.token == 225683)
                {
                    group.lastMessage = reader.text;
                }
                else if (reader.token == 225684)
                {
                    group.flag = Byte.parseByte(reader.text);
                }
            }
            if (connected)
            {
                outbox.addElement(group);
                flushOutbox();
            }
            else
                addDeferred((Object)group);
        }
        else if (event.equals("PresenceChanged"))
        {
            // The body holds many group records. An opening element (kind 1) starts a new
            // GroupInfo, the field tokens that follow fill in that current object, and the
            // matching closing element (kind 2) appends it to v.
            ArrayItem gList = new ArrayItem();
            (gList).kind = 66;
            Vector v = new Vector();
            GroupInfo groupInfo = null;
            while (reader.next())
            {
                if (reader.token == 225732
                        && reader.kind == 1)
                {
                    groupInfo = new GroupInfo();
                }
                else if (reader.token == 225665
                        && reader.lastTag == 225732)
                {
                    groupInfo.groupNumber = reader.text;
                }
                else if (reader.token == 225685)
                {

                }
                else if (reader.token == 225686)
                {
                    groupInfo.groupName = reader.text;
                }
                else if (reader.token == 225687)
                {
                    groupInfo.category = Integer.parseInt(reader.text);
                }
                else if (reader.token == 225688)
                {
                    groupInfo.description = reader.text;
                }
                else if (reader.token == 225689)
                {
                    groupInfo.remark = reader.text;
                }
                else if (reader.token == 225690)
                {

                }
                else if (reader.token == 225691)
                {
                    groupInfo.status = Byte.parseByte(reader.text);
                }
                else if (reader.token == 225692)
                {
                    groupInfo.verifyMode = Byte.parseByte(reader.text);
                }
                else if (reader.token == 225696)
                {
                    groupInfo.onlineCount = Integer.parseInt(reader.text);
                }
                else if (reader.token == 225695)
                {
                    groupInfo.memberCount = Integer.parseInt(reader.text);
                }
                else if (reader.token == 225732
                        && reader.kind == 2)
                {
                    v.addElement(groupInfo);
                }
            }
            (gList).entries = new GroupInfo[v.size()];
            Enumeration elements = v.elements();
            int index = 0;
            while (elements.hasMoreElements())
            {
                (gList).entries[index] = (GroupInfo)elements.nextElement();

                Conversation get = findBuddyById((gList).entries[index].groupNumber);

                String groupid = StringUtil.toGroupId(gList.entries[index].groupNumber);

                // an unknown group that is still active gets its own conversation
                if (get == null && (gList).entries[index].memberStatus != 4 && (gList).entries[index].memberStatus != 5
                        && !isGroupSet(groupid))
                {
                    // The new conversation is registered, and then its timestamp is set to the
                    // value returned by sendChatMessage, which is the key findBuddyByKey later
                    // matches on.
                    Conversation buddy = MessageHandler.getInstance().createSessionWithKey(0L, (gList).entries[index].groupNumber, (gList).entries[index].groupName);
                    getInstance().addBuddy(buddy);
                    long kind = getInstance().sendChatMessage((gList).entries[index].groupNumber, false, false);
                    buddy.timestamp = kind;
                }
                // Looks the group up again so that a conversation created just above also receives
                // its caption.
                if ((get = findBuddyById(gList.entries[index].groupNumber)) != null)
                {
                    // The caption is replaced only by a name that is non-empty and not the generic
                    // "群组" label, so a real caption is never overwritten by that placeholder.
                    if (gList.entries[index].groupName != null
                            && gList.entries[index].groupName.length() > 0
                            && !gList.entries[index].groupName.equals("群组"))
                    {
                        get.caption = gList.entries[index].groupName;
                    }
                }
                // Conversations whose state is zero or negative get recordAttachment(null, false),
                // including ones that already existed.
                if (get != null && (get).state <= 0)
                {
                    get.recordAttachment(null, false);
                }
                index++;
            }
            if (connected)
            {
                outbox.addElement(gList);
                flushOutbox();
            }
            else
                addDeferred((Object)gList);
        }
        else if (event.equals("DeleteMember"))
        {
            GroupInfo group = new GroupInfo(callID, method, 3, 58);
            group.kind = 62;
            while (reader.next())
            {
                // In this event the group number comes from token 225668 and token 225665 fills
                // owner, which is the reverse of how GroupDeleted reads token 225665.
                if (reader.token == 225668)
                {
                    group.groupNumber = reader.text;
                }
                else if (reader.token == 225665)
                {
                    group.owner = reader.text;
                }
            }
            group.groupName = GroupListLoader.getInstance().getGroupName(group.groupNumber);
            if (connected)
            {
                outbox.addElement(group);
                flushOutbox();
            }
            else
                addDeferred((Object)group);
        }
    }

    /**
     * Reads member records from the body into the members vector of the MessageItem, which is
     * created if it is missing. Existing entries are kept and new ones are appended.
     */
    private void readMemberList(BaseItem msgItem, WbxmlReader reader)
    {
        MessageItem itemMsg = (MessageItem)msgItem;
        if ((itemMsg).members == null)
        {
            (itemMsg).members = new Vector();
        }
        Hashtable h = new Hashtable();
        String statusCode = null;
        while (true)
        {
            // Clearing the table before each readUntil stops a field from one record leaking into
            // the next; the loop ends when readUntil reports no further record.
            h.clear();
            boolean next = reader.readUntil(220099, h);
            if (!next)
            {
                break;
            }
            // Each record becomes a pair: [0] holds the ENABLED or DEBUG marker for "UserEntered"
            // or "UserLeft", or stays null for any other status or a missing one, and [1] holds
            // the field read from tag 220034.
            String[] s = new String[2];
            statusCode = StringUtil.getValue(h, 220032);
            if (statusCode != null)
            {
                if (statusCode.equals("UserEntered"))
                {
                    s[0] = String.valueOf(MessageItem.ENABLED);
                }
                else
                {
                    if (statusCode.equals("UserLeft"))
                    {
                        s[0] = String.valueOf(MessageItem.DEBUG);
                    }
                }
            }
            s[1] = StringUtil.getValue(h, 220034);
            (itemMsg).members.addElement(s);
        }
    }

    /**
     * Sends one directory request per string in the vector and increments the conversation's kind
     * before each, so each request carries a distinct value: a kind of 3 with two strings sends 4
     * and then 5.
     */
    public final void sendMessagesToBuddy(Conversation buddy, Vector vector)
    {
        Enumeration elements = vector.elements();
        while (elements.hasMoreElements())
        {
            buddy.kind++;
            // Every item in this loop uses the current requestCounter, which is not incremented
            // here.
            MessageItem msgItem = new MessageItem(requestCounter, 1, 5, 917, false);
            pendingRequests.addElement(msgItem);
            ConnectionThread.getInstance().enqueue(MessageFactory.newDirectoryRequest(userUri, (buddy).contactId, (buddy).timestamp, (buddy).kind, (String)elements.nextElement()));
        }
    }

    /**
     * Sends a single subscribe-list request after bumping the conversation's kind, so the value
     * sent is always one more than before the call.
     */
    public final void sendBuddyList(Conversation conv, Vector vector)
    {
        (conv).kind++;
        ConnectionThread.getInstance().enqueue(MessageFactory.newSubscribeListRequest(userUri, conv.selfKey, conv.timestamp, conv.kind, vector));
    }

    public final void handleIncomingMessage(SipMessage sipMsg) throws Exception
    {
        MessageItem msgItem = null;
        long id = sipMsg.getExpires();
        int seq = sipMsg.getSequence();
        String from = sipMsg.getFrom();
        msgItem = new MessageItem(id, seq, 14, 927, false);
        (msgItem).phoneNumber = from;
        // The acknowledgement is queued before the body is read, so the sender is answered even if
        // parsing throws.
        ConnectionThread.getInstance().enqueue(MessageFactory.newOkAck(from, id, seq, (byte)14));
        // Senders whose address starts with "sip:TG" are acknowledged, but their body is never
        // read.
        if (!from.startsWith("sip:TG"))
            readMessageDetails(msgItem, sipMsg.body);
    }

    private void handleUpdateResult(BaseItem msgItem, WbxmlReader reader)
    {
        int notice = -1;

        // The last matching start tag sets the outcome: 917705 leads to notice 0, 917698 to notice
        // 1, and neither leaves -1, so nothing happens.
        while (reader.next())
        {
            if (reader.kind == 1)
            {
                if (reader.token == 917705)
                {
                    notice = 0;
                }
                else if (reader.token == 917698)
                {
                    notice = 1;
                }
            }
        }

        if (notice == 0)
        {
            // Starts from the member keys of the selected conversation and appends each 917639
            // value not already present, so the invitation never lists the same number twice.
            Vector numbers = new Vector();

            Enumeration contacts = (ConversationList.getInstance().selected3).members.keys();

            while (contacts.hasMoreElements())
                numbers.addElement(contacts.nextElement().toString());

            while (reader.next())
                if (reader.token == 917639)
                {
                    String cell = reader.text;
                    if (!numbers.contains(cell))
                        numbers.addElement(cell);
                }

            sendInvitationTo(msgItem.id, numbers);
        }
        else
        {
            if (notice == 1)
            {
                MessageItem gMessage = (MessageItem)msgItem;
                // The item is turned into a displayable record: its nickname is taken from its
                // phone number, it is marked selected, and its kind is set to 926 before it is
                // queued.
                gMessage.nickname = gMessage.phoneNumber;
                gMessage.selected = true;
                gMessage.kind = 926;
                while (reader.next())
                {
                    if (reader.token == 917635)
                    {
                        gMessage.extra1 = reader.text;
                    }
                    else if (reader.token == 917636)
                    {
                        Integer.parseInt(reader.text);
                    }
                    else if (reader.token == 917637)
                    {
                        gMessage.extra2 = reader.text;
                    }
                }
                outbox.addElement(gMessage);
                flushOutbox();
            }
        }
    }

    private void handleDeregister(SipMessage sipMsg)
    {
        long id = sipMsg.getExpires();
        int seq = sipMsg.getSequence();
        // A request with method 7 is answered with OK before the body is inspected.
        if ((sipMsg).method == 7)
        {
            ConnectionThread.getInstance().enqueue(MessageFactory.newOkReply(id, seq, (sipMsg).method));
        }
        boolean isDeregister = false;
        WbxmlReader reader = (sipMsg).body;
        while (reader.next())
        {
            // The match is case-insensitive, so "Deregistered" and "DEREGISTERED" both count.
            if (reader.token == 209792 && reader.text != null
                    && ((reader.text).toLowerCase()).equals("deregistered"))
            {
                isDeregister = true;
            }
        }
        if (isDeregister)
        {
            TextItem evt = new TextItem(id, seq, 3, 923, 200, "OK");
            outbox.addElement(evt);
            flushOutbox();
        }
        else
        {
            // A body without the deregistered marker ends the application.
            PrinofenMIDlet.exitApp();
        }
    }

    private void handleDisconnect(SipMessage sipMsg)
    {
        // While not connected, no pending request is matched; one connection-closed notice is
        // reported instead, with id -10000 and text from the resource bundle.
        if (!connected)
        {
            TextItem evt = new TextItem(-10000L, 1, 0, -2, SipMessage.KIND_RESPONSE, PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.INSIDE_STACK_CONNECT_CLOSE"));
            outbox.addElement(evt);
            flushOutbox();
            return;
        }
        long requestID = sipMsg.getExpires();
        int seq = sipMsg.getSequence();
        byte index = 0;
        // Every pending item with the same id and seq is marked with state -1 and is then reported
        // in one of three ways.
        while (index < pendingRequests.size())
        {
            BaseItem req = (BaseItem)pendingRequests.elementAt(index);

            if (requestID == req.id && seq == req.seq)
            {
                req.state = -1;
                if (req instanceof MessageItem)
                {
                    MessageItem msgItem = (MessageItem)req;
                    // For method 6 the item is given kind 906 and the body text is stored in
                    // avatarUrl before a copy is reported.
                    if ((sipMsg).method == 6)
                    {
                        (msgItem).kind = 906;
                        msgItem.avatarUrl = (sipMsg).body.readText();
                    }
                    outbox.addElement(msgItem.copy());
                    flushOutbox();
                    pendingRequests.removeElementAt(index);
                }
                else if (req.kind == 19)
                {
                    pendingRequests.removeElementAt(index);
                    reportStatus(400, (String)null);
                }
                else
                {
                    // Any other item is queued itself, not a copy, and it stays in
                    // pendingRequests.
                    outbox.addElement(req);
                    flushOutbox();
                }
            }
            index++;
        }
    }

    /**
     * Lets other code register its own request so that handleDisconnect can match and report it.
     */
    public final void addPending(BaseItem msgItem)
    {
        pendingRequests.addElement(msgItem);
    }

    private void handleStatusReply(SipMessage sipMsg)
    {
        long id = sipMsg.getExpires();
        String from = sipMsg.getFrom();
        int seq = sipMsg.getSequence();
        // The capability names come from getVias; recognised content types are copied to
        // contentTypes, and the booleans record VoiceClip (b3), ShareContent or text/html-fragment
        // (b1) and KeepAlive (b2).
        Vector capabilities = sipMsg.getVias();
        Vector contentTypes = null;
        boolean b3 = false;
        boolean b1 = false;
        boolean b2 = false;
        if (capabilities != null)
        {
            contentTypes = new Vector(capabilities.size());
            Enumeration e = capabilities.elements();
            while (e.hasMoreElements())
            {
                String cap = (String)e.nextElement();
                if (cap.equals("SaveHistory"))
                {
                    contentTypes.addElement("SaveHistory");
                }
                else if (cap.equals("text/plain"))
                {
                    contentTypes.addElement("text/plain");
                }
                else if (cap.equals("TempGroup"))
                {
                    contentTypes.addElement("TempGroup");
                }
                else if (cap.equals("VoiceClip"))
                {
                    contentTypes.addElement("VoiceClip");
                    b3 = true;
                }
                else if (cap.equals("ShareContent"))
                {
                    b1 = true;
                }
                else if (cap.equals("text/html-fragment"))
                {
                    b1 = true;
                }
                else if (cap.equals("KeepAlive"))
                {
                    b2 = true;
                }
            }
        }
        // KeepAlive takes priority over every other capability. Otherwise, a list holding only
        // ["text/html-fragment"] gets status 420 with an empty type list, and a list such as
        // ["text/plain", "VoiceClip"] gets status 200 with both types and the voice flag set. When
        // capabilities is null, b1 is false, so its size is never read.
        if (b2)
        {
            ConnectionThread.getInstance().enqueue(MessageFactory.newKeepAliveResponse(userUri, id, seq, sipMsg.getFrom()));
        }
        else if (b1 && capabilities.size() == 1)
        {
            ConnectionThread.getInstance().enqueue(MessageFactory.newVoiceResponse(from, id, seq, 420, contentTypes, false));
        }
        else
        {
            ConnectionThread.getInstance().enqueue(MessageFactory.newVoiceResponse(from, id, seq, 200, contentTypes, b3));
            if (b3)
            {
                MessageItem msgItem = new MessageItem();
                msgItem.id = id;
                parseContactRequest((sipMsg).body, msgItem);
                // For a voice clip, the parsed contact details are stored under "voice_clip" in
                // MainScreen.sessionParams for later use.
                MainScreen.sessionParams.put("voice_clip", msgItem);
            }
        }
    }

    /**
     * Whether the string is blank or one of the reserved names.
     */
    public final boolean isBlankOrReserved(String string)
    {
        // A null string returns false. A string of only whitespace returns true. Any other string
        // is upper-cased before comparison, so only upper-case entries in Config.guestNames can
        // ever match.
        if (string != null)
        {
            if (string.trim().length() == 0)
            {
                return true;
            }
            else if (string.trim().length() > 0)
            {
                for (int i = 0; i < Config.guestNames.length; i++)
                {
                    if (string.toUpperCase().equals(Config.guestNames[i]))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取当前系统时间
     */
    public final String formatTimestamp(String dateSplit, String dateTimeSplit, String timeSplit)
    {
        // Returned as is when timeSplit is null or when an exception is caught, though a non-null
        // dateSplit still places the date in front of it.
        String createTime = "00:00";
        try
        {
            // The clock is always read in the GMT+8 zone, whatever the device's own zone is.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            int hours = c.get(Calendar.HOUR_OF_DAY) % 24;
            int min = c.get(Calendar.MINUTE) % 60;
            int sec = c.get(Calendar.SECOND);

            String date = "";

            if (dateSplit != null)
            {
                date = padTwoDigits(year) + dateSplit + padTwoDigits(month) + dateSplit + padTwoDigits(day);
            }
            if (timeSplit != null)
            {
                createTime = padTwoDigits(hours) + timeSplit + padTwoDigits(min) + timeSplit + padTwoDigits(sec);
            }
            if (dateTimeSplit == null)
            {
                dateTimeSplit = "";
            }
            // The date, separator and time are joined in that order: with dateSplit null,
            // dateTimeSplit null and timeSplit ":" at 9:05:03, the result is "09:05:03".
            createTime = date + dateTimeSplit + createTime;
        }
        catch (Exception e) {}
        return createTime;
    }

    /**
     * 不足2位数则补零
     */
    private final String padTwoDigits(int value)
    {
        // Values below 10 get a leading zero, so 7 gives "07" and 12 stays "12"; a four-digit year
        // is left unchanged.
        return (value < 10 ? "0" : "") + value;
    }

    /**
     * Splits the "parameters" setting into its amr515 entries, once.
     */
    private void parseAmrParameters()
    {
        if (amrModes == null && amrSuffixes == null)
        {
            amrModes = new StringBuffer();
            amrSuffixes = new StringBuffer();
            // The setting is lower-cased, and a trailing ';' is added if missing, so every entry
            // ends with ';' and the loop below sees each one.
            String str = getConfigValue("parameters", (byte)13).toLowerCase();

            if (!str.endsWith(";"))
                str = str + ";";

            int offset = str.indexOf(';', 0);

            int beginIndex = 0;

            while (offset != -1)
            {
                // Each segment keeps its closing ';'. For "amr515:1,2;amr515" the first segment
                // adds "amr515" and then "1,2", giving "amr5151,2", and the second segment appends
                // "amr515", giving "amr5151,2amr515".
                String str2 = str.substring(beginIndex, offset + 1);
                beginIndex = offset + 1;
                if (str2.startsWith("amr515"))
                {
                    char chr = str2.charAt("amr515".length());
                    if (chr == ':')
                    {
                        if (amrModes.length() == 0)
                        {
                            amrModes.append("amr515");
                        }
                        amrModes.append(str2.substring("amr515".length() + 1, str2.length() - 1));
                    }
                    else if (chr == ';')
                    {
                        amrModes.append("amr515");
                    }
                    else
                        throw new SecurityException("invalid list");
                }
                else if (str2.endsWith("amr515"))
                {
                    amrSuffixes.append(str2.substring(0, str2.indexOf(':')));
                }
                offset = str.indexOf(';', beginIndex);
            }
        }
    }

    public final static boolean hasAmrMode(String namespace)
    {
        // The setting is parsed on first use. Only a null namespace can return true, and then only
        // when at least one amr515 entry was found.
        instance.parseAmrParameters();
        if (namespace == null)
            return (instance.amrModes.length() > 0);
        return false;
    }

    public final void addBuddy(Conversation conversation)
    {
        if (buddies == null)
        {
            buddies = new Vector();
        }
        // No duplicate check is made, so the same conversation can be added twice.
        buddies.addElement(conversation);
    }

    public final Conversation findBuddyById(String id)
    {
        if (buddies == null) return null;
        for (int i = 0; i < buddies.size(); i++)
        {
            Conversation conversation;

            // Compares the stored contactId with the given id, so a null id never matches.
            if ((conversation = (Conversation)buddies.elementAt(i)).contactId.equals(id))
                return conversation;
        }
        return null;
    }

    public final Conversation findBuddyByKey(long key)
    {
        if (buddies == null)
            return null;
        for (int i = 0; i < buddies.size(); i++)
        {
            Conversation conversation;
            // The key is the timestamp assigned when a conversation is created, for example from
            // sendChatMessage in handleServerEvent.
            if ((conversation = (Conversation)buddies.elementAt(i)).timestamp == key)
            {
                return conversation;
            }
        }
        return null;
    }

    public final void removeBuddy(Conversation conversation)
    {
        if (buddies == null)
            return;
        // Removes only the first entry equal to the argument; a missing entry is ignored.
        buddies.removeElement(conversation);
    }

    public static final void flushEvents(ChatSession chatSession)
    {
        // A static entry point for flushing queued items of the given session.
        chatSession.flushOutbox();
    }
}
