/*
 * Tracks the client's requests to the server and turns each server reply into an event for the UI
 * layer. Outgoing calls such as sendSms take the next number from hasMore, register an BaseItem in
 * pendingRequests and queue the message on ConnectionThread. Each handleXxx method later receives
 * the matched BaseItem, its position in pendingRequests (the byte argument) and the parsed Event.
 * It reads the status code and body, appends a result object, or a TextItem carrying the status
 * and an optional bundle message, to outbox, calls flushOutbox and drops the request from
 * pendingRequests. Pushed messages go through handleIncoming and are either posted at once or held
 * in contacts until connected is set. The logon handler also drives retries through the static
 * mode counter and sets the keep-alive interval on the shared TimeoutScheduler.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;
import java.util.Vector;

/**
 * 会话管理器，单例模式。
 * 负责登录、消息收发和联系人管理。
 *
 * 主要功能：
 * - 处理服务器对各类请求的回复并分发给 UI 层
 * - 注册，登录（失败时自动重试）
 * - 联系人和群组的添加/删除
 * - 消息的发送（短信、IM等）
 */
public final class ChatSession implements EventListener, Runnable {
    // 聊天会话的单例实例
    private static ChatSession instance;

    // pendingRequests — 已发出但尚未收到服务器回复的请求；
    // outbox          — 收到回复后准备发给 UI 层的事件队列。
    private Vector pendingRequests;
    public Vector outbox;

    // contacts — 尚未连接完成时暂存的推送消息
    public Vector contacts;

    // 注册失败后已重试的次数，成功或放弃时归零
    public static byte mode = 0, mode2;

    /**
     * STATE_READY and STATE_ACTIVE hold the same value 1, so a comparison against one also matches
     * the other.
     */
    public static byte STATE_NONE = -1, STATE_IDLE = 0, STATE_ACTIVE = 1, STATE_READY = 1;

    // 自增请求序号，每次发送请求时 +1，用于关联请求与响应。
    public long hasMore;

    public static boolean reloading = false;

    public static String defaultUrl;

    public ContactListener connection;

    public static PacketDispatcher connectionPool;

    /** 当前用户的个人资料 */
    public static UserProfile connection2;

    // 定时任务调度器 — 驱动保活和续约。
    public TimeoutScheduler action = null;

    public int appState = 0;

    // 为真时收到的推送消息直接交给 UI 层，否则暂存
    public boolean connected;

    public boolean ready;

    public static String separator = "\u007f";

    // 待添加的好友
    private Vector pending;

    public static String maxDuration = "36500.00:00:00";

    // 零时间
    public static String zeroTime2 = "0.0:0:0", zeroTime = "00:00:00";

    /** 收到的推送消息计数 */
    public int counter = 0;

    /** 断线重连中，为真时不能发送消息 */
    public static boolean onError = false;

    /**
     * Used by sendSms as the sender address of every outgoing message. handleStatusResponse
     * declares a local variable with the same name, which hides this field inside that method.
     */
    public static String userUri;

    /**
     * Set to null before a logon retry in handleLogonResponse.
     */
    public static String sessionUri;

    private static String[] stringTable;

    private static String[] extraStrings;

    /**
     * The sequence number is bumped first, so the BaseItem and the outgoing message carry the same
     * id: if hasMore was 41, both use 42. The BaseItem is added to pendingRequests before the
     * message is queued, so the entry already exists by the time any reply is matched against it.
     * The 6 and 43 given here are the same pair that handleSmsLimit puts on its daily or monthly
     * limit TextItem.
     */
    public final void sendSms(String recipient, String body) {
        hasMore += 1L;
        BaseItem item = new BaseItem(hasMore, 1, 6, 43);
        pendingRequests.addElement(item);
        ConnectionThread
                .getInstance().enqueue(
                        MessageFactory.newHistoryMessage(userUri, recipient, hasMore,
                                item.version, body));
    }

    /**
     * Does nothing when text is null or empty and onError is false. While onError is true it shows
     * an alert instead of sending, even for empty text. The draft is cleared before the send is
     * chosen, so it is lost even when the chosen send path does not complete.
     */
    public final void sendText(String text) {

        if ((text != null) && (text.length() != 0) && !onError) {
            Conversation session = ConversationList
                    .getInstance().getCurrent(false);
            session.draft = "";
            // The prefix test upper-cases the id first, so "tel:123" and "TEL:123" both go out
            // through sendSms.
            if ((session.contactId != null)
                    && session.contactId.toUpperCase().startsWith("TEL:")) {

                ChatSession.getInstance()
                        .sendSms(session.contactId, text);

                return;

            } else if (session.muted) {
                ChatSession.getInstance()
                        .sendGroupLeave(session.contactId, text);

                return;

            } else if (!session.muted) {
                if (session.state == 1) {
                    ChatSession.getInstance()
                            .sendCallText(session.timestamp, text);
                } else {
                    session.recordAttachment(text, false);
                }
            }

        } else if (onError) {
            ScreenController.showAlert("\u65ad\u7ebf\u91cd\u8fde\u4e2d\uff0c\u65e0\u6cd5\u53d1\u9001\u6d88\u606f",
                    (byte) 1);
            return;
        }

    }

    /**
     * The Vector is created lazily with room for 3 on the first deferred item. Nothing in this
     * method limits how many items are kept.
     */
    public final void addDeferred(Object obj) {
        if (contacts == null) {
            contacts = new Vector(3);
        }
        contacts.addElement(obj);
    }

    /**
     * Only the first call, while pending is still null, sends the buddy request with the fixed
     * name. Later calls just queue the entry, so one request covers every buddy added before the
     * list exists.
     */
    public final void addPendingBuddy(PendingBuddy entry) {
        if (pending == null) {
            pending = new Vector(3);
            sendBuddyRequest("我的好友");
        }
        pending.addElement(entry);
    }

    /**
     * Copies every pending entry into outbox in order and flushes once. The pending list is not
     * cleared here, so each call copies the full list again. A null or empty list posts nothing.
     */
    public final void flushPending() {
        if ((pending != null) && (pending.size() > 0)) {
            for (int i = 0; i < pending.size(); ++i) {
                outbox.addElement(pending.elementAt(i));
            }
            flushOutbox();
        }
    }

    /**
     * Version 1 of the envelope marks the first logon stage. Replies to any later stage only
     * refresh the keep-alive interval and reset mode on a 2xx status. Any other status at a later
     * stage is ignored here and leaves pendingRequests unchanged.
     */
    public final void handleLogonResponse(BaseItem envelope, byte type,
                                          SipMessage event) {
        int status = event.statusCode;
        if (envelope.version == 1) {
            NaviConnectionHandler.busy = true;
            if (status == 200) { // succeed
                LogWriter.logSince("Reg1\\EndTime", System.currentTimeMillis(),
                        "\u5ba2\u6237\u7aef\u6536\u5230RG1\u6570\u636e\u7684\u65f6\u95f4(\u6beb\u79d2\u6570)");
                LogWriter.logNote("Reg1\\Result=Succeed", "Succeed");
                LogWriter.logNote("Reg1\\ReceiveSize="
                        + event.body.toString().getBytes().length,
                        "\u6536\u5230\u7684REG1XML\u957f\u5ea6");
                // The success event uses category 9 and key 0, unlike the category 11 used by the
                // other handlers.
                TextItem e = new TextItem(envelope.id, envelope.version,
                        9, 0, 200, "OK");
                outbox.addElement(e);
                flushOutbox();
                // Raising the version to 2 and writing the envelope back at the same index keeps
                // the request pending for the next stage. It also routes that stage's reply past
                // the version-1 branch.
                envelope.version += 1;
                pendingRequests.setElementAt(envelope, type);

                // The keep-alive interval is two thirds of the server's expiry, converted to
                // milliseconds. An expiry of 300 s gives 1000*300*2/3 = 200000 ms. The product is
                // int arithmetic, so expiries above about 1,073,741 s overflow.
                action.maxIdleMs = 1000 * event.getSessionExpires() * 2 / 3;
                resetTimers();

                mode = 0;// 注册成功
            } else { // failed
                LogWriter.logNote("Reg1\\Result=Failed", "Failed"); // 登录失败
                if (status == 409) {
                    ScreenController.state = 74;
                    ScreenController.getInstance().showState();

                } else if (((status == 401) || // unauthorized
                        (status == 410) || (status == 404))
                        && (mode < 2)) {

                    // Blocks the calling thread for 20 seconds, then clears onError and
                    // sessionUri, deletes the stored system config and restarts. Any exception
                    // during these steps is swallowed and the method still returns.
                    try {
                        Thread.sleep(20000L);
                        mode++;
                        onError = false;
                        sessionUri = null;

                        getInstance().deleteSystemConfig();
                        AppConfig.restart();
                    } catch (Exception ignoreMe) {
                    }
                    return;
                } else {
                    // Only 403 gets its own bundle message; every other status in this branch gets
                    // the generic logon failure text. The failure is posted with the real status
                    // code, mode is reset so a later logon starts a fresh retry count, and screen
                    // state 4 is shown.
                    String failReason = null;
                    if (status == 403) {
                        failReason = PrinofenMIDlet.instance.bundle
                                .getString("SERVER_TEXT.SYS_INFO_WAPIP_NOTINWHITELIST");
                    } else {
                        failReason = PrinofenMIDlet.instance.bundle
                                .getString("SERVER_TEXT.SYS_INFO_LOGON_FAIL");
                    }
                    outbox
                            .addElement(new TextItem(envelope.id,
                                    envelope.version, 9,
                                    0, status, failReason));
                    flushOutbox();

                    mode = 0;
                    StringUtil.logPair((Object) "error", (Object) String
                            .valueOf(status));

                    ScreenController.state = 4;
                    ScreenController.getInstance().showState();
                }
            } // 登录失败
            return;
        }

        if ((status >= 200) && (status < 300)) {
            action.maxIdleMs = 1000 * event.getSessionExpires() * 2 / 3;
            mode = 0;
        }
    }

    /**
     * On 200 the body goes to readContacts and nothing is posted here; a parse exception is
     * swallowed. Any other status posts a category-11 TextItem with key 37. The request is removed
     * at its index in both cases. Because removeElementAt shifts later entries down, the index
     * must be current when this runs.
     */
    public final void handleDataResponse(BaseItem envelope, byte type,
                                         SipMessage response) {
        int statusCode = response.statusCode;
        int key = 37;
        if (statusCode == 200) {
            TokenReader st = response.body;
            try {
                readContacts(st);
            } catch (Exception error) {
            }
        } else {
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    key, statusCode, null));
            flushOutbox();
        }
        pendingRequests.removeElementAt(type);
    }

    /**
     * 处理续约回复：成功时按服务器给出的有效期登记下一次续约时间。
     */
    public final void handleRetryAck(SipMessage event, MessageItem queueEntry) {
        int statusCode = event.statusCode;
        if (statusCode == 200) {
            // Two thirds of the server's expiry, in seconds, computed with a shift: 300 gives 600
            // / 3 = 200.
            int timeout = (event.getSessionExpires() << 1) / 3;
            // If findBuddyById finds a conversation for event.getExpires(), the next callback is
            // due after timeout seconds. Otherwise it is due after a fixed 90 s. A status other
            // than 200 registers no callback, and the entry is still removed from pendingRequests.
            if (findBuddyById(event.getExpires()) != null) {
                action.registerCallback(new Long(
                        System.currentTimeMillis() + timeout * 1000),
                        queueEntry);
            } else {
                action.registerCallback(new Long(
                        System.currentTimeMillis() + 90000L),
                        queueEntry);
            }
        }
        pendingRequests.removeElement(queueEntry);
    }

    /**
     * 处理状态更新回复。
     */
    public final void handleStatusResponse(SipMessage response, BaseItem envelope) {
        // Returns without touching pendingRequests when no conversation matches envelope.id, so
        // the request stays listed. When one is found, version and kind are overwritten for every
        // status. Only 200 goes on to reset the conversation and post the envelope.
        Conversation session = getInstance()
                .findBuddyById(envelope.id);
        if (session == null) {
            return;
        }

        envelope.version = response.getSequence();
        int statusCode = response.statusCode;
        envelope.kind = 907;
        if (statusCode == 200) {
            envelope.result = 200;
            String userUri = null;
            session.state = 0;
            session.type = 1;
            session.timestamp = 0L;
            // The group's number is formatted only when the group lookup finds an entry. Otherwise
            // userUri stays null and putGroupSetting below receives null.
            GroupInfo sessionInfo = GroupListLoader.getInstance()
                    .getGroupAt(
                            GroupListLoader
                                    .getInstance().indexOfGroup(
                                            session.contactId));
            if (sessionInfo != null) {
                userUri = StringUtil.formatName(sessionInfo.groupNumber);
            }
            ConversationList sessionList = ConversationList
                    .getInstance();
            // The conversation leaves the visible list only when that list contains it and the
            // main menu is not on tab 0. removeBuddy runs in every 200 case.
            if ((sessionList.items2 != null)
                    && sessionList.items2.contains(session) && (MainMenuPage.currentTab != 0)) {
                sessionList.removeItem(session);
            }

            getInstance().removeBuddy(session);
            getInstance().putGroupSetting(userUri, true);
            // The envelope itself, now carrying kind 907 and result 200, is the event handed to
            // the UI. It is then removed from pendingRequests by identity, not by index.
            outbox.addElement(envelope);
            flushOutbox();

            pendingRequests.removeElement(envelope);
        }
    }

    /**
     * 记录消息发送结果并交给 UI 层。
     */
    public final void handleMessageReply(SipMessage event, MessageItem sink) {
        // The reply status is stored on the MessageItem, and the same MessageItem object goes to the UI. It is
        // posted before being removed from pendingRequests.
        sink.result = event.statusCode;
        outbox.addElement(sink);
        flushOutbox();
        pendingRequests.removeElement(sink);
    }

    /**
     * Handled like handleDataResponse, but a 200 body goes to readSubscriptions and failures use
     * key 69.
     */
    public final void handleContactResponse(BaseItem envelope, byte type,
                                            SipMessage response) {
        int statusCode = response.statusCode;
        int key = 69;
        if (statusCode == 200) {
            try {
                readSubscriptions(response.body);
            } catch (Exception error) {
            }
        } else {
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    key, statusCode, null));
            flushOutbox();
        }
        pendingRequests.removeElementAt(type);
    }

    /**
     * 处理服务器推送的消息：解析后交给 UI 层，尚未连接完成时暂存。
     */
    public final void handleIncoming(SipMessage event) {
        // Both counters and the byte total grow before parsing, so a message whose parse throws is
        // still counted but never posted. The exception is swallowed.
        counter++;
        LogWriter.receivedCount += 1L;

        if (counter == 1) {
            System.currentTimeMillis();
        }
        LogWriter.totalBytes += event.body.length();

        // The expiry and status from the pushed event become the first two fields of the ItemList,
        // with 3 and 17 after them.
        long key = event.getExpires();
        int code = event.getStatus();
        TokenReader st = event.body;
        try {
            ItemList summary =
                    new ItemList(key, code, 3, 17);

            // read
            long start22 = System.currentTimeMillis();
            readIncoming(summary, st);
            long end22 = System.currentTimeMillis();
            LogWriter.elapsedTime += end22 - start22;

            if (counter == 1) {
                System.currentTimeMillis();
            }

            if (connected) {
                outbox.addElement(summary);
                flushOutbox();
            } else {
                addDeferred(summary);
            }
        } catch (Exception error) {
        }
    }

    /**
     * The result is posted only when parsing leaves pair.index at 0 or above, but the request is
     * removed either way. If applySettingResponse throws, the request stays in pendingRequests and
     * nothing is flushed.
     */
    public final void handleGroupResponse(BaseItem envelope, byte type,
                                          SipMessage response) {
        int statusCode = response.statusCode;
        int key = 19;
        if (statusCode == 200) {
            Detail pair = new Detail(envelope.id,
                    envelope.version, 11, key, 200);
            TokenReader st = response.body;
            try {
                applySettingResponse(pair, st);
                if (pair.index >= 0) {
                    outbox.addElement(pair);
                }
                pendingRequests.removeElementAt(type);
                flushOutbox();
            } catch (Exception error) {
            }
        } else {
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    key, statusCode, null));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }

    /**
     * A null body on 200 is accepted and skipped. Success posts nothing here. The request is
     * removed on every status, even when readContacts throws.
     */
    public final void handleSettingsResponse(BaseItem envelope, byte type,
                                             SipMessage response) {
        int statusCode = response.statusCode;
        int key = 4;
        if (statusCode == 200) {
            try {
                if (response.body != null) {
                    readContacts(response.body);
                }
            } catch (Exception ignoreMe) {
            }
            pendingRequests.removeElementAt(type);
        } else {
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    key, statusCode, null));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }

    /**
     * Config.logEnabled works as a one-shot flag. If it is true on the first success, screen 101
     * is skipped and the flag is cleared, so every later success shows screen 101. If
     * readSubscriptions throws, neither step runs. The request is still removed, because the
     * removal sits outside the try.
     */
    public final void handleProfileResponse(BaseItem envelope, byte type,
                                            SipMessage response) {
        int statusCode = response.statusCode;
        int event = 44;
        if (statusCode == 200) {
            try {
                readSubscriptions(response.body);

                if (!Config.logEnabled) {
                    ScreenController.state = 101;

                    ScreenController
                            .getInstance().showState();
                }

                Config.logEnabled = false;
            } catch (Exception error) {
            }
            pendingRequests.removeElementAt(type);
        } else {
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    event, statusCode, null));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }

    /**
     * Success posts nothing and only removes the request; any other status posts a TextItem with
     * key 5.
     */
    public final void handleCheckResponse(BaseItem envelope, byte type,
                                          SipMessage response) {
        int statusCode = response.statusCode;
        int key = 5;
        if (statusCode != 200) {
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    key, statusCode, null));
            flushOutbox();
        }
        pendingRequests.removeElementAt(type);
    }

    public final void handleListResponse(BaseItem envelope, byte type,
                                         SipMessage response) {
        int statusCode = response.statusCode;
        int key = 6;
        if (statusCode == 200) {
            // The Batch always carries version 1, not envelope.version. Removal, posting and
            // flushing all sit after the parse, so an exception from readResponses leaves the
            // request pending and posts nothing.
            Batch event = new Batch(envelope.id, 1, 11,
                    key, 200);
            TokenReader st = response.body;
            try {
                readResponses(event, st, 736707);
                pendingRequests.removeElementAt(type);
                outbox.addElement(event);
                flushOutbox();
            } catch (Exception error) {
            }
        } else {
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    key, statusCode, null));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }

    /**
     * A 200 body is parsed into a Summary with version 1 and key 7. On failure only status 520
     * gets a bundle message; other statuses post a null reason.
     */
    public final void handleGroupCreate(BaseItem envelope, byte type,
                                        SipMessage response) {
        int statusCode = response.statusCode;
        int key = 7;
        if (statusCode == 200) {
            Summary summary = new Summary(envelope.id,
                    1, 11, key, 200);
            TokenReader st = response.body;
            try {
                readSummary(summary, st);
                pendingRequests.removeElementAt(type);
                outbox.addElement(summary);
                flushOutbox();
            } catch (Exception error) {
            }
        } else {
            String failReason = null;
            if (statusCode == 520) {
                failReason = PrinofenMIDlet.instance.bundle
                        .getString("SERVER_TEXT.SYS_INFO_MAX_GRP");
            }
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    key, statusCode, failReason));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }

    /**
     * Same flow as handleGroupCreate with key 8, except that the failure message is attached only
     * for status 404.
     */
    public final void handleGroupInfo(BaseItem envelope, byte type,
                                      SipMessage response) {
        int statusCode = response.statusCode;
        int key = 8;
        if (statusCode == 200) {
            Summary summary = new Summary(envelope.id,
                    1, 11, key, 200);
            TokenReader st = response.body;
            try {
                readSummary(summary, st);
                pendingRequests.removeElementAt(type);
                outbox.addElement(summary);
                flushOutbox();
            } catch (Exception error) {
            }
        } else {
            String errorMsg = null;
            if (statusCode == 404) {
                errorMsg = PrinofenMIDlet.instance.bundle
                        .getString("SERVER_TEXT.SYS_INFO_GRP_NOT_FOUND");
            }
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    key, statusCode, errorMsg));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }

    /**
     * Same flow with key 9; statuses 461 and 404 each get their own bundle message on failure.
     */
    public final void handleGroupDelete(BaseItem envelope, byte type,
                                        SipMessage response) {
        int statusCode = response.statusCode;
        int key = 9;
        if (statusCode == 200) {
            Summary sinoGroupInfo = new Summary(envelope.id,
                    1, 11, key, 200);
            TokenReader st = response.body;
            try {
                readSummary(sinoGroupInfo, st);
                pendingRequests.removeElementAt(type);
                outbox.addElement(sinoGroupInfo);
                flushOutbox();
            } catch (Exception error) {
            }
        } else {
            String failReason = null;
            if (statusCode == 461) {
                failReason = PrinofenMIDlet.instance.bundle
                        .getString("SERVER_TEXT.SYS_INFO_GRP_NOT_EMPTY");
            } else if (statusCode == 404) {
                failReason = PrinofenMIDlet.instance.bundle
                        .getString("SERVER_TEXT.SYS_INFO_GRP_NOT_FOUND");
            }
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    key, statusCode, failReason));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }

    public final void handleBuddyAdd(BaseItem envelope, byte type,
                                     SipMessage response) {
        int statusCode = response.statusCode;
        int event = 11;
        if (statusCode == 200) {
            Detail pair = new Detail(envelope.id,
                    envelope.version, 11, event, 200);
            TokenReader st = response.body;
            try {
                applyBuddyResponse(pair, st);
                // The request is completed only when parsing sets pair.count to exactly 1. Any
                // other count leaves it in pendingRequests and posts nothing, so a later reply can
                // still complete it.
                if (pair.count == 1) {
                    pendingRequests.removeElementAt(type);
                    outbox.addElement(pair);
                    flushOutbox();
                }
            } catch (Exception error) {
            }
        } else {
            String failReason = null;
            if (statusCode == 520) {
                failReason = PrinofenMIDlet.instance.bundle
                        .getString("SERVER_TEXT.SYS_INFO_MAX_BUDDY");
            } else if (statusCode == 522) {
                failReason = PrinofenMIDlet.instance.bundle
                        .getString("SERVER_TEXT.SYS_INFO_NO_IIC");
            }
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    event, statusCode, failReason));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }

    public final void handleBuddyUpdate(BaseItem envelope, byte type,
                                        SipMessage response) {
        int statusCode = response.statusCode;
        int event = 12;
        // The cast runs before the status check, so every envelope routed here must be a
        // ShortMessage whatever the status. Its extra value is copied to the posted Detail's tag.
        ShortMessage outgoing = (ShortMessage) envelope;
        if (statusCode == 200) {
            Detail pair = new Detail(envelope.id,
                    envelope.version, 11, event, 200);
            pair.tag = outgoing.extra;
            TokenReader st = response.body;
            try {
                applyBuddyUpdate(pair, st);
                pendingRequests.removeElementAt(type);
                outbox.addElement(pair);
                flushOutbox();
            } catch (Exception error) {
            }
        } else {
            // Statuses 486, 520, 521 and 522 each get their own text, mixing SERVER_TEXT and
            // ALERT_TEXT keys. Any other failure status posts a null reason.
            String failReason = null;
            if (statusCode == 486) {
                failReason = PrinofenMIDlet.instance.bundle
                        .getString("SERVER_TEXT.SYS_INFO_TOO_FREQUENT_REQ");
            } else if (statusCode == 520) {
                failReason = PrinofenMIDlet.instance.bundle
                        .getString("ALERT_TEXT.UI_MAX_BUDDY");
            } else if (statusCode == 521) {
                failReason = PrinofenMIDlet.instance.bundle
                        .getString("ALERT_TEXT.UI_BUDDY_EXIST");
            } else if (statusCode == 522) {
                failReason = PrinofenMIDlet.instance.bundle
                        .getString("SERVER_TEXT.SYS_INFO_NO_IIC");
            }
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    event, statusCode, failReason));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }

    /**
     * The 200 body is parsed by applyGroupResponse into a Detail with key 14. Failures post a
     * TextItem with no message.
     */
    public final void handleBuddyRemove(BaseItem envelope, byte type,
                                        SipMessage response) {
        int statusCode = response.statusCode;
        int event = 14;
        if (statusCode == 200) {
            Detail pair = new Detail(envelope.id,
                    envelope.version, 11, event, 200);
            TokenReader st = response.body;
            try {
                applyGroupResponse(pair, st);
                pendingRequests.removeElementAt(type);
                outbox.addElement(pair);
                flushOutbox();
            } catch (Exception error) {
            }
        } else {
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    event, statusCode, null));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }

    /**
     * Same shape as handleBuddyRemove, with key 15 and applyBuddyQuery as the parser.
     */
    public final void handleBuddyQuery(BaseItem envelope, byte type,
                                       SipMessage response) {
        int statusCode = response.statusCode;
        int event = 15;
        if (statusCode == 200) {
            Detail pair = new Detail(envelope.id,
                    envelope.version, 11, event, 200);
            TokenReader st = response.body;
            try {
                applyBuddyQuery(pair, st);
                pendingRequests.removeElementAt(type);
                outbox.addElement(pair);
                flushOutbox();
            } catch (Exception error) {
            }
        } else {
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    event, statusCode, null));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }

    /**
     * Only 200 and 404 are handled. Any other status neither posts an event nor removes the
     * request.
     */
    public final void handleBuddyLookup(BaseItem envelope, byte type,
                                        SipMessage response) {
        int statusCode = response.statusCode;
        int event = 16;
        if (statusCode == 200) {
            Detail pair = new Detail(envelope.id,
                    envelope.version, 11, event, 200);
            TokenReader st = response.body;
            try {
                applyBlockResponse(pair, st);
                pendingRequests.removeElementAt(type);
                outbox.addElement(pair);
                flushOutbox();
            } catch (Exception error) {
            }
        } else if (statusCode == 404) {
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    event, statusCode, null));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }

    /**
     * Parses the body straight into the shared static profile connection2. The envelope itself,
     * with result 200, is then posted. A parse exception can leave the profile partly updated
     * while the request stays pending.
     */
    public final void handleSelfInfo(BaseItem envelope, byte type,
                                     SipMessage response) {
        int statusCode = response.statusCode;
        int event = 18;
        if (statusCode == 200) {
            envelope.result = 200;
            TokenReader st = response.body;
            try {
                readProfile(connection2, st);
                pendingRequests.removeElementAt(type);
                outbox.addElement(envelope);
                flushOutbox();
            } catch (Exception error) {
            }
        } else {
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    event, statusCode, null));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }

    /**
     * A 200 body fills a Link with key 20. As in the other handlers, a parse exception leaves the
     * request pending.
     */
    public final void handleCardResponse(BaseItem envelope, byte type,
                                         SipMessage response) {
        int statusCode = response.statusCode;
        int event = 20;
        if (statusCode == 200) {
            Link event2 = new Link(envelope.id,
                    envelope.version, 11,
                    event, 200);
            TokenReader st = response.body;
            try {
                readLink(event2, st);
                pendingRequests.removeElementAt(type);
                outbox.addElement(event2);
                flushOutbox();
            } catch (Exception error) {
            }
        } else {
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    event, statusCode, null));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }

    /**
     * The 200 body is parsed with applyUnblockResponse, as in handleUnblockResponse, but the event
     * carries key 21. Status 520 gets a limit message.
     */
    public final void handleBlacklistResponse(BaseItem envelope, byte type,
                                              SipMessage response) {
        int statusCode = response.statusCode;
        int event = 21;
        if (statusCode == 200) {
            Detail pair = new Detail(envelope.id,
                    envelope.version, 11, event, 200);
            TokenReader st = response.body;
            try {
                applyUnblockResponse(pair, st);
                pendingRequests.removeElementAt(type);
                outbox.addElement(pair);
                flushOutbox();
            } catch (Exception error) {
            }
        } else {
            String failReason = null;
            if (statusCode == 520) {
                failReason = PrinofenMIDlet.instance.bundle
                        .getString("ALERT_TEXT.UI_MAX_BLACKLIST");
            }
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    event, statusCode, failReason));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }

    /**
     * Key 23; failures post a TextItem with no message.
     */
    public final void handleUnblockResponse(BaseItem envelope, byte type,
                                            SipMessage response) {
        int statusCode = response.statusCode;
        int event = 23;
        if (statusCode == 200) {
            Detail pair = new Detail(envelope.id,
                    envelope.version, 11, event, 200);
            TokenReader st = response.body;
            try {
                applyUnblockResponse(pair, st);
                pendingRequests.removeElementAt(type);
                outbox.addElement(pair);
                flushOutbox();
            } catch (Exception error) {
            }
        } else {
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    event, statusCode, null));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }

    public final void handleUnsubscribe(BaseItem envelope, byte type,
                                        SipMessage response) {
        int statusCode = response.statusCode;
        int event = 27;
        // Success sets the global Event.trace flag and posts a fixed bundle message. The response
        // body is not read.
        if (statusCode == 200) {
            SipMessage.trace = true;
            TextItem e = new TextItem(envelope.id, envelope.version,
                    11, event, 200,
                    PrinofenMIDlet.instance.bundle
                            .getString("SERVER_TEXT.SYS_UNSUBCRIBEIIC"));
            pendingRequests.removeElementAt(type);
            outbox.addElement(e);
            flushOutbox();
        } else {
            outbox.addElement(new TextItem(envelope.id, envelope.version, 11,
                    event, statusCode, null));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }

    /**
     * Runs the same steps for every status. The Detail takes the reply status, the body is always
     * parsed, and the event is always posted. Only an exception from applyProfileResponse stops
     * it, leaving the request pending.
     */
    public final void handleOnlineNotify(BaseItem envelope, byte type,
                                         SipMessage response) {
        int statusCode = response.statusCode;
        int key = 28;
        Detail event = new Detail(envelope.id,
                envelope.version, 11, key, statusCode);
        try {
            applyProfileResponse(event, response.body);
            pendingRequests.removeElementAt(type);
            outbox.addElement(event);
            flushOutbox();
        } catch (Exception error) {
        }
    }

    /**
     * Identical to handleOnlineNotify except that the event key is 29.
     */
    public final void handleOfflineNotify(BaseItem envelope, byte type,
                                          SipMessage response) {
        int statusCode = response.statusCode;
        int event = 29;
        Detail pair = new Detail(envelope.id,
                envelope.version, 11, event, statusCode);
        try {
            applyProfileResponse(pair, response.body);
            pendingRequests.removeElementAt(type);
            outbox.addElement(pair);
            flushOutbox();
        } catch (Exception error) {
        }
    }

    public final void handleSmsLimit(BaseItem envelope, byte type,
                                     SipMessage response) {
        int statusCode = response.statusCode;
        // Statuses 200, 201 and 280 all count as success: nothing is posted, and the request is
        // removed at the end. Failure statuses other than 404, 520 and 486 are also removed
        // without any event.
        if ((statusCode != 200) && (statusCode != 280)
                && (statusCode != 201)) {
            if ((statusCode == 404) || (statusCode == 520)
                || (statusCode == 486)) {
                // The MessageItem takes the envelope's id, version and category with kind 906. The reason
                // text goes in its avatarUrl field, and the recipient comes from the reply's To
                // value. The envelope is marked 906 as well.
                MessageItem sink = new MessageItem(envelope.id,
                        envelope.version, envelope.category,
                        906, false);
                sink.localId = MessageItem.TYPE_PRIVATE;
                sink.phoneNumber = response.getTo();
                envelope.kind = 906;

                if (statusCode == 404) {
                    sink.avatarUrl = PrinofenMIDlet.instance.bundle
                            .getString("SERVER_TEXT.SYS_404_ERROR");
                    outbox.addElement(sink);
                } else if (statusCode == 520) {
                    sink.avatarUrl = PrinofenMIDlet.instance.bundle
                            .getString("SERVER_TEXT.SYS_OFFLINE_MESSAGE_REACH_lIMIT");
                    outbox.addElement(sink);

                } else if (statusCode == 486) {
                    String msg2 = null;
                    TokenReader st = response.body;
                    boolean dayMode = false;

                    // Every body token is scanned, and one containing "sms-daily-limit" anywhere
                    // selects the daily message; otherwise the monthly one is used. Status 486
                    // posts this TextItem, not the MessageItem.
                    while (st.next()) {
                        String nodeName = st.text;
                        if (nodeName.indexOf("sms-daily-limit") >= 0) {
                            dayMode = true;
                        }
                    }

                    if (dayMode) {
                        msg2 = PrinofenMIDlet.instance.bundle
                                .getString("ALERT_TEXT.UI_CANT_SEND_SMS_DAY");
                    } else {
                        msg2 = PrinofenMIDlet.instance.bundle
                                .getString("ALERT_TEXT.UI_CANT_SEND_SMS_MONTH");
                    }

                    outbox.addElement(new TextItem(envelope.id, envelope.version,
                            6, 43, 486, msg2));
                }
                // One flush covers all three handled statuses.
                flushOutbox();
            }
        }

        pendingRequests.removeElementAt(type);
    }

    /**
     * Unlike handleListResponse, the RosterBatch keeps envelope.version. On failure only 403 gets
     * a fixed reason string; every other status posts a null reason.
     */
    public final void handleMatchResponse(BaseItem envelope, byte type,
                                          SipMessage response) {
        int statusCode = response.statusCode;
        int key = 30;
        if (statusCode == 200) {
            RosterBatch event = new RosterBatch(
                    envelope.id, envelope.version,
                    11, key, 200);
            TokenReader st = response.body;
            try {
                readMatches(event, st);
                pendingRequests.removeElementAt(type);
                outbox.addElement(event);
                flushOutbox();
            } catch (Exception error) {
            }
        } else {
            String event = null;
            if (statusCode == 403) {
                event = "\u901f\u914d\u4ea4\u53cb\u670d\u52a1\u5df2\u6682\u505c";
            }
            outbox.addElement(new TextItem(envelope.id, envelope.version,
                    11, key, statusCode, event));
            pendingRequests.removeElementAt(type);
            flushOutbox();
        }
    }


}
