/*
 * Builds and queues the outgoing requests of a signed-in chat client and keeps its session state
 * in one lazily created singleton. The first getInstance call runs the constructor. The
 * constructor makes the queues, registers the instance as listener of the Preferences instance and
 * starts a thread on itself. Almost every send method follows one order: increment requestCounter,
 * wrap it in an BaseItem (or a subclass) with a type code, append that record to pendingRequests,
 * then hand the bytes built by MessageFactory to the ConnectionThread queue. The setup steps
 * (system config, service text, registration) instead start HttpRequest threads that report to a
 * Packet bound to the current screen. Static fields hold account, server and display settings
 * shared with the rest of the program.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;
import java.util.Hashtable;
import java.util.Vector;

public final class ChatSession implements Callback, Runnable {
	/**
	 * 收到消息的队列 *
	 */
	private Vector queuedMessages;
	/**
	 * 发送请求的队列 *
	 */
	private Vector pendingRequests;
	/**
	 * Items waiting to be shown; onInvitationCancelled appends a TextItem and flushes right away.
	 */
	public Vector outbox;
	/**
	 * 连接线程 *
	 */
	public Connection connection;
	/**
	 * Running request id. Each sender increments it before building its BaseItem. The constructor,
	 * logon and onConnectionChanged reset it to 1, so ids restart at 2 after a reset.
	 */
	public long requestCounter;
	/**
	 * Shared Profile. The constructor sets its baseSeq 100 below requestCounter, which gives -99
	 * for the starting value of 1. Its name goes into every sendChatInvite request, and
	 * onConnectionChanged(false) zeroes its score.
	 */
	public static Profile connection2;
	/**
	 * 连接管理器 *
	 */
	public static Preferences connectionPool;
	private static ChatSession instance;
	public static String zeroTime;
	public static String zeroDuration;
	public static String maxDuration;
	/**
	 * While true, the next getInstance call fetches the Preferences instance again, re-registers
	 * the listener and starts another thread on the existing instance, then clears the flag.
	 */
	private static boolean needsInit;
	public boolean connected;
	public static String delimiter;
	public static String fieldSeparator;
	public boolean ivrActive;
	public boolean busy2;
	public Session currentCall = null;
	public static byte initialState = 0;
	public static byte currentState;
	public static String pendingText = null;
	public static byte flagUnset = -1;
	public static byte flagOff = 0;
	public static byte flagOn = 1;
	public static byte flagDefault = 1;
	public int attemptCount = 0;
	/**
	 * When true, fetchSystemConfig waits five seconds first, and onConnectionChanged(false) clears
	 * the flag and removes the reconnect item instead of sending a ping.
	 */
	public static boolean reconnecting = false;
	/**
	 * Once true, logon returns without sending anything; onConnectionChanged(false) sets it.
	 */
	public static boolean loaded = false;
	public static String accountId;
	public static String sessionToken;
	public static String defaultUrl;
	public static String apiServer;
	public static String portalUrl;
	public static String mobileNo;
	public static String currentUri;
	public static String userUri;
	public static String nickName;
	public static String impresa;
	private StringBuffer receiveBuffer = null;
	private StringBuffer sendBuffer = null;
	public static boolean upgrade;
	/**
	 * Tier written by findBuddyGroups: 0 for a zero time, 1 for at most two days or an hours-only
	 * value, 2, 3 and 4 for more than two, three and seven days.
	 */
	public byte mode2;
	public static Hashtable cache = new Hashtable<>();
	public static String sipDomain;
	public static String callbackId;
	public static boolean autoLogin;
	public static boolean savePassword = false;
	public static boolean hideLogin = false;
	public static boolean soundOn = false;
	public String clientVersion = null;
	public static long loginTime;
	public static long lastActiveTime;
	public String[] contactNames = new String[2];
	public Vector contactQueue;
	private Vector groupQueue;
	public int selectedIndex = 0;
	public String[] presenceLevels = {"0", "1", "1", "2", "2", "1"};
	private static String[] statusNames;
	private static String[] statusCodes;
	private static String[] groupNames;
	private static String[] groupIds;
	private static String[] menuLabels;
	private static String[] menuKeys;
	private static String[] smsLabels;
	private static String[] smsKeys;
	private static String[] tipTexts;
	/**
	 * Id of the active IVR call. onInvitationCancelled reacts only to this id, and closeSession
	 * resets it to 0 when it sends a timeout response.
	 */
	public long ivrCallId;
	public int ivrSeq;
	public String ivrCaller;
	public boolean ivrAccepted;
	public boolean ivrRejected;

	/**
	 * Synchronized so two threads cannot both build the singleton. Later calls only repeat the
	 * listener and thread wiring, and only while needsInit is set.
	 */
	public static final synchronized ChatSession getInstance() {
		if (instance == null) {
			instance = new ChatSession();
		} else if (needsInit) {
			connectionPool = Preferences.getInstance();
			needsInit = false;
			connectionPool.listener = instance;
			new Thread(instance).start();
		}
		return instance;
	}

	/**
	 * Queues are created with capacity 5 and the counter starts at 1. The Profile is either
	 * created or has baseSeq, mode and limit reset. Registration as listener and the thread start
	 * come last, after the fields they rely on are set.
	 */
	private ChatSession() {
		if (pendingRequests == null) {
			pendingRequests = new Vector(5);
		}
		if (outbox == null) {
			outbox = new Vector(5);
		}
		connectionPool = Preferences.getInstance();
		needsInit = false;
		this.requestCounter = 1L;
		if (connection2 == null) {
			connection2 = new Profile(requestCounter - 100L, 1, 11, 1, 200);
		} else {
			connection2.baseSeq = requestCounter - 100L;
			connection2.mode = 1;
			connection2.limit = 200;
		}
		connectionPool.listener = this;
		new Thread(this).start();
	}

	/**
	 * Turns a remaining-time string of the form days.hours:... into {display text, Byte tier}. The
	 * part before the first colon is split on dots. For example "3.5:00:00" gives days 3 and hours
	 * 5, so the tier is 2 and the text is the left-time label, ":", "3", the day label, "5" and
	 * the hour label. A string equal to zeroTime or zeroDuration gives tier 0 and the receive-SMS
	 * text. If a number fails to parse, the text stays null.
	 */
	public final Object[] findBuddyGroups(String param) {
		Object[] result = new Object[2];
		int sub1Days = 0;
		int sub1Hours = 0;
		if (!param.equals(zeroTime) && !param.equals(zeroDuration)) {
			String timePart = StringUtil.split(param, ":")[0];
			String[] timeParts = StringUtil.split(timePart, ".");
			try {
				if (timeParts.length > 1) {
					sub1Days = Integer.parseInt(timeParts[0]);
					sub1Hours = Integer.parseInt(timeParts[1]);
					if (sub1Days > 7) {
						mode2 = 4;
					} else if (sub1Days > 3) {
						mode2 = 3;
					} else if (sub1Days > 2) {
						mode2 = 2;
					} else {
						mode2 = 1;
					}
					if (sub1Days > 7) { // 不可用
						result[0] = PrinofenMIDlet.instance.resources.getString("COMPONENT_TEXT.NEVER_RECEIVE_SMS");
					} else if (sub1Days == 0 || sub1Hours == 0) {
						if (sub1Days != 0 && sub1Hours == 0) {
							result[0] = StringUtil.join(new String[]{PrinofenMIDlet.instance.resources.getString("COMPONENT_TEXT.UI_SMS_LEFT_TIME"), ":", timeParts[0], PrinofenMIDlet.instance.resources.getString("COMPONENT_TEXT.UI_DAY")});
						}
					} else {
						result[0] = StringUtil.join(new String[]{PrinofenMIDlet.instance.resources.getString("COMPONENT_TEXT.UI_SMS_LEFT_TIME"), ":", timeParts[0], PrinofenMIDlet.instance.resources.getString("COMPONENT_TEXT.UI_DAY"), timeParts[1], PrinofenMIDlet.instance.resources.getString("COMPONENT_TEXT.UI_HOUR")});
					}
				} else {
					// Without a dot the single number is read as hours and the tier is 1.
					// "5:00:00" appends 5 and the hour label straight after the label with no
					// colon; "0:00:00" gives the less-than-an-hour text.
					mode2 = 1;
					if (Integer.parseInt(timeParts[0]) != 0) { // 0天1小时
						result[0] = new StringBuffer().append(PrinofenMIDlet.instance.resources.getString("COMPONENT_TEXT.UI_SMS_LEFT_TIME")).append(timeParts[0]).append(PrinofenMIDlet.instance.resources.getString("COMPONENT_TEXT.UI_HOUR")).toString();
					} else if (Byte.parseByte(timeParts[0]) == 0) { // 0天0小时
						result[0] = new StringBuffer().append(PrinofenMIDlet.instance.resources.getString("COMPONENT_TEXT.UI_SMS_LEFT_TIME")).append(PrinofenMIDlet.instance.resources.getString("COMPONENT_TEXT.UI_LESS_HOUR")).toString();
					}
				}

			} catch (NumberFormatException ex) {
			}

		} else {
			mode2 = 0;
			result[0] = PrinofenMIDlet.instance.resources.getString("COMPONENT_TEXT.RECEIVE_SMS");
		}
		// Boxed so the tier fits the Object array. If parsing failed before mode2 was written,
		// this carries the tier from the previous call.
		result[1] = new Byte(mode2);
		return result;
	}

	/**
	 * 版本检查，需要升级时返回false
	 */
	public final boolean checkVersion() {
		// Compares the stored clientVersion and the server's "client" config value against the
		// built-in "2.2.0". If either value is missing, or the client matches exactly, the check
		// passes. A server value above the built-in one sets upgrade true; a client value above it
		// sets upgrade false. Both of those cases show alert state 8 and return false.
		String clientVersion = this.clientVersion;
		String currentVersion = getConfigValue("client", (byte) 0);
		if (clientVersion == null || currentVersion == null) {
			return true;
		}
		String ver = "2.2.0";
		if (ver.equals(clientVersion)) {
			return true;
		}
		if (this.isSameBuddy(currentVersion, ver)) {
			upgrade = true;
			ScreenController.state = 8;
			ScreenController.getInstance().showState();
			return false;
		}
		if (isSameBuddy(clientVersion, ver)) {
			upgrade = false;
			ScreenController.state = 8;
			ScreenController.getInstance().showState();
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when oldVersion is greater than newVersion at the first dot-separated
	 * field that differs, and false when it is smaller or equal. Fields compare as integers, so
	 * "2.10.0" ranks above "2.9.0" and "2.3.0" against "2.2.0" is true at the second field.
	 */
	private boolean isSameBuddy(String oldVersion, String newVersion) {
		String[] oldVerArray = StringUtil.split(oldVersion, ".");
		String[] newVerArray = StringUtil.split(newVersion, ".");
		for (int i = 0; i < oldVerArray.length; i++) {
			if (Integer.parseInt(oldVerArray[i]) < Integer.parseInt(newVerArray[i])) {
				return false;
			} else if (Integer.parseInt(oldVerArray[i]) > Integer.parseInt(newVerArray[i])) {
				return true;
			}
		}
		return false;
	}

	public static final void fetchSystemConfig(int type) {
		// A Mobile-No property that is absent or not exactly 11 characters long is replaced by a
		// built-in 11-digit number, so later requests always carry some number.
		mobileNo = PrinofenMIDlet.instance.getAppProperty("Mobile-No");
		if (mobileNo == null || mobileNo != null && (mobileNo.length() != 11)) {
			mobileNo = "13000000001";
		}
		if (HttpRequest.version == 0) {
			TokenFlags.DEFAULT_PAGE = 1;
		} else {
			TokenFlags.DEFAULT_PAGE = 2;
		}
		// Blocks the calling thread for five seconds before a reconnect attempt; an interruption
		// is ignored and the request still goes out.
		if (reconnecting) {
			try {
				Thread.sleep(5000L);
			} catch (Exception e) {
			}
		}
		Packet packet2 = null;
		// The reply Packet is bound to the splash screen unless exitPending is set, in which case
		// the welcome screen is used. The screen is null when the main screen is of another type.
		if (!MainScreen.exitPending) {
			SplashScreen loginScreen = null;
			if (MainCanvas.getMainScreen() instanceof SplashScreen) {
				loginScreen = (SplashScreen) (SplashScreen) MainCanvas.getMainScreen();

			}
			packet2 = new Packet(loginScreen, null, type);
		} else {
			WelcomeScreen registerScreen = null;
			if (MainCanvas.getMainScreen() instanceof WelcomeScreen) {
				registerScreen = (WelcomeScreen) (WelcomeScreen) MainCanvas.getMainScreen();
			}
			packet2 = new Packet(registerScreen, null, type);
		}
		String upUrl = null;
		// Only version 0 uses type, as an index into Config.serverUrls; other versions ignore type
		// and use fixed hosts.
		if (HttpRequest.version == 0) {
			upUrl = StringUtil.join(new String[]{Config.serverUrls[type], "nav/getsystemconfig.aspx"});
		} else if (HttpRequest.version == 1) {
			upUrl = "http://203.0.113.107/nav/getsystemconfig.aspx";
		} else {
			upUrl = "http://203.0.113.110/nav/getsystemconfig.aspx";
		}
		HttpRequest httpRequest = new HttpRequest(101, upUrl, packet2, mobileNo, "POST", HttpRequest.useUpCallingLineId, 3);
		new Thread(httpRequest).start();
	}

	public final void applyLoginState(Packet packet2, int type, int state) {
		// type 1 or 2 selects the page name, request id 104 or 105 and the status text. state 1 to
		// 4 selects p1. The query sent is apiServer?T=<page>&p1=<value>&p2=L. For other values id
		// stays -1 and the names stay null.
		String psName = null;
		int id = -1;
		String cacheKey = null;
		if (type == 1) {
			psName = "SvcAgreement";
			id = 104;
			cacheKey = "\u83b7\u53d6\u670d\u52a1\u4fe1\u606f";
		} else if (type == 2) {
			psName = "FeeText";
			id = 105;
			cacheKey = "\u83b7\u53d6\u8d44\u8d39\u4fe1\u606f";
		}
		String loginX = null;
		if (state == 1) {
			loginX = "Imps";
		} else if (state == 2) {
			loginX = "FriendMatching";
		} else if (state == 3) {
			loginX = "VodafoneFederation";
		} else if (state == 4) {
			loginX = "AddressBook";
		}
		// 请求信息
		packet2.showStatus(cacheKey);
		HttpRequest httpRequest = new HttpRequest(id, StringUtil.join(new String[]{apiServer, "?T=", psName, "&p1=", loginX, "&p2=L"}), packet2, mobileNo, "POST", HttpRequest.useUpCallingLineId, 1);
		new Thread(httpRequest).start();
	}

	public final void startRegistration() {
		// Posts request 106 to defaultUrl on its own thread, with a progress status on a Packet
		// bound to the splash screen when that is the main screen.
		Packet packet2;
		SplashScreen loginScreen = null;
		if (MainCanvas.getMainScreen() instanceof SplashScreen) {
			loginScreen = (SplashScreen) (SplashScreen) MainCanvas.getMainScreen();
		}
		packet2 = new Packet(loginScreen, null, 0);
		packet2.showStatus("\u6b63\u5728\u6ce8\u518c\u98de\u4fe1");
		HttpRequest httpRequest = new HttpRequest(106, defaultUrl, packet2, mobileNo, "POST", HttpRequest.useUpCallingLineId, 0);
		new Thread(httpRequest).start();
	}

	public final synchronized void logon() throws Exception {
		// Runs only while loaded is false. It restarts ids at 1 and records an BaseItem of kind
		// 9/0. It logs the start time, queues the login bytes with the session token and the
		// built-in version, and opens currentCall keyed to that request id with 5000 ms.
		// Synchronized so the counter reset and the enqueue are not interleaved with another call.
		if (!loaded) {
			this.requestCounter = 1L;
			BaseItem envelope2 = new BaseItem(this.requestCounter, 1, 9, 0);
			this.pendingRequests.addElement(envelope2);
			TrafficStats.logNote("//REG1", "                                ");
			TrafficStats.logSince("Reg1\\StartTime", System.currentTimeMillis(), "\u53d1\u8d77RG1\u8bf7\u6c42\u7684\u65f6\u95f4( \u4ece\u7a0b\u5e8f\u542f\u52a8\u5230\u53d1\u8d77\u5bfc\u822a\u8bf7\u6c42\u7ecf\u5386\u8fc7\u7684\u6beb\u79d2\u6570 ");
			byte[] outRequest = MessageFactory.newWapLoginRequest(userUri, envelope2.id, envelope2.seq, sessionToken, "0", "2.2.0");
			ConnectionThread.getInstance().enqueue(outRequest);
			this.currentCall = new Session(userUri, callbackId, envelope2.id, Session.sequenceNo + 1, 5000L);
		}
	}

	public final void disconnect() {
		// Despite the method name, the bytes come from newLoginRequest, sent as type 27. Like
		// every sender here, it records the BaseItem before queuing the bytes.
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(this.requestCounter, 1, 11, 27);
		this.pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newLoginRequest(userUri, this.requestCounter, envelope.seq));
	}

	public final void sendNotice(String type) {
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(this.requestCounter, 1, 11, 28);
		this.pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newAuthRequest(userUri, this.requestCounter, envelope.seq, type));
	}

	public final void sendHeartbeat(String desc) {
		this.requestCounter += 1L;
		BaseItem envelope2 = new BaseItem(this.requestCounter, 1, 11, 29);
		this.pendingRequests.addElement(envelope2);
		ConnectionThread.getInstance().enqueue(MessageFactory.newLogoutRequest(userUri, this.requestCounter, envelope2.seq, desc));
	}

	/**
	 * 报告状态 *
	 */
	public final void reportStatus(int pid, String desc) {
		// Type 19; unlike most senders it passes the literal 1 rather than envelope.seq to the
		// factory.
		requestCounter += 1L;
		BaseItem envelope = new BaseItem(requestCounter, 1, 11, 19);
		pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newGroupRequest(userUri, requestCounter, 1, pid, desc));
	}

	public final void sendPresence(String type) {
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(this.requestCounter, 1, 11, 37);
		this.pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newFlagRequest(userUri, this.requestCounter, 1, type));
	}

	public final void resetTimers() {
		this.requestCounter += 1L;
		BaseItem envelope2 = new BaseItem(this.requestCounter, 1, 11, 4);
		this.pendingRequests.addElement(envelope2);
		ConnectionThread.getInstance().enqueue(MessageFactory.newAllRequest(StringUtil.normalize(currentUri), requestCounter, envelope2.seq));
	}

	public final void sendCardRequest(String phoneNo) {
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(this.requestCounter, 1, 11, 44);
		this.pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newInfoRequest(StringUtil.normalize(phoneNo), this.requestCounter, envelope.seq, phoneNo));
	}

	/**
	 * 添加好友 *
	 */
	public final void addBuddy(String nickName, String buddyType) {
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(requestCounter, 1, 11, 69);
		pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newNoticeRequest(userUri, nickName, requestCounter, 1, buddyType));
	}

	public final void onConnectionChanged(boolean ok) {
		// false means the link dropped. The token is cleared, loaded is set so logon stays idle,
		// and open conversations are closed. Without a reconnect in progress, ids restart at 1 and
		// a ping of kind 9/5 is queued; otherwise reconnecting is cleared and the reconnect notice
		// removed. true logs out and exits the application.
		if (!ok) {
			sessionToken = null;
			loaded = true;
			this.closeAllSessions();
			if (!reconnecting) {
				this.requestCounter = 1L;
				BaseItem envelope2 = null;
				envelope2 = new BaseItem(this.requestCounter, 1, 9, 5);
				this.pendingRequests.addElement(envelope2);
				ConnectionThread.getInstance().enqueue(MessageFactory.newPingRequest(userUri, envelope2.id, envelope2.seq));
			} else {
				reconnecting = false;
				MainCanvas.instance.removeItem2("\u65ad\u7ebf\u91cd\u8fde...");
			}
			// Reached through getInstance although connection2 is static; it zeroes the shared
			// profile's score before the handlers log out.
			getInstance().connection2.score = 0;
			MessageHandler.getInstance().logout(true);
		} else {
			sessionToken = null;
			this.requestCounter = 1L;
			this.closeAllSessions();
			MessageHandler.getInstance().logout(true);
			PrinofenMIDlet.exitApp();
		}
	}

	/**
	 * 关闭会话 *
	 */
	public final void closeAllSessions() {
		// Walks the conversation list. An ordinary entry that is unmuted and in state 1 gets a
		// leave request via sendChatInvite with its timestamp and contact id; it is then muted,
		// and a visible type-2 window gets a closing notice and is hidden. Type-4 entries carry
		// ivrSlots.
		Vector vector = ConversationList.getInstance().items2;
		for (int i = 0; vector != null && i < vector.size(); i++) {
			SoundSettings conversation;
			if ((conversation = (SoundSettings) vector.elementAt(i)).type != 4) {
				if (!conversation.muted && conversation.state == 1) {
					sendChatInvite(conversation.timestamp, conversation.contactId);
				}
				conversation.muted = true;
				// 如果当前会话窗口是开启状态
				if (conversation.type == 2 && conversation.visible) {
					conversation.appendNotice(null, PrinofenMIDlet.instance.resources.getString("ALERT_TEXT.UI_CHAT_IM_MULTI_CLOSE_WINDOWS3"), true);
					// 设置为关闭状态
					conversation.setVisible(false);
				}
			} else {
				// A slot with no state text or state 0 has its pending offer for the number in
				// slot[0] answered busy, and its callback keyed by slot[4] removed. The whole
				// entry is then removed from the list.
				for (int j = 0; conversation.ivrSlots != null && j < conversation.ivrSlots.length; j++) {
					String stateText;
					if ((stateText = (String) conversation.ivrSlots[j][2]) == null || Byte.parseByte(stateText) == 0) {
						ChatSession.getInstance().cancelPending((String) (String) conversation.ivrSlots[j][0]);
						ChatSession.getInstance().currentCall.unregisterCallback((Long) conversation.ivrSlots[j][4]);
					}
				}
				ConversationList.getInstance().removeItem(conversation);
			}
		}
	}

	public final void sendBroadcast(String array, String body, String content, String signature, String type, String date) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 18);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newContactUpdateRequest(userUri, env.id, env.seq, array, body, content, signature, type, date));
	}

	public final void sendSubscribe(String time, String type, String address_string, String body) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 6);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newPresenceRequest(userUri, env.id, env.seq, time, type, address_string, body));
	}

	public final void sendGroupRequest(String groupId) {
		// Same request as sendChatInvite with a null profile.
		this.sendChatInvite(groupId, null);
	}

	public final void sendChatInvite(String folder, String profile) {
		// Type 54. closeAllSessions also uses it to leave a conversation, passing the timestamp as
		// folder and the contact id as profile.
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(this.requestCounter, 1, 11, 54);
		this.pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newPrefsRequest(userUri, envelope.id, envelope.seq, folder, connection2.name, profile));
	}

	public final void sendBuddyRequest(String buddyId) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 7);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newStatusRequest(userUri, env.id, env.seq, buddyId));
	}

	public final void sendRoleUpdate(byte idx, String imgBase64Format) {
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(this.requestCounter, 1, 11, 8);
		this.pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newAvatarRequest(userUri, envelope.id, envelope.seq, idx, imgBase64Format));
	}

	public final void sendCapabilityFlag(byte flag) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 9);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newLevelRequest(userUri, env.id, env.seq, (int) flag));
	}

	public final void sendPhoneBind(String mobileNo, String mysubno) {
		this.requestCounter += 1L;
		BaseItem envelope2 = new BaseItem(this.requestCounter, 1, 11, 20);
		this.pendingRequests.addElement(envelope2);
		ConnectionThread.getInstance().enqueue(MessageFactory.newRouteRequest(userUri, this.requestCounter, 1, mobileNo, mysubno));
	}

	/**
	 * 发送添加联系人指令 *
	 */
	public final void sendContactAdd(String buddyId, byte version, String nickname, byte categoryId, boolean b) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 11);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newGreetingRequest(userUri, env.id, env.seq, buddyId, version, nickname, categoryId, b));
	}

	public final void sendCallRequest(String mobileNo, byte msgType, String profile, String myPhoneNo, boolean isFetioner) {
		this.requestCounter += 1L;
		String s = null;
		byte[] body = null;
		// 检查号码格式，看看是否包含tel:或sip:
		if (((mobileNo.indexOf("tel:") >= 0 ? 1 : 0) | (mobileNo.indexOf("sip:") >= 0 ? 1 : 0)) == 0) {
			if (isFetioner) {
				s = mobileNo;
				mobileNo = new StringBuffer().append("tel:").append(mobileNo).toString();
				Contact contact;
				if ((contact = BuddyList.getInstance().getBuddy(mobileNo)) != null) {
					// A known buddy with relationType 1 in category 0 or 2 has its presence reset
					// to 0 before the message goes out.
					if (contact.relationType == 1 && (contact.categoryId == 0 || contact.categoryId == 2)) {
						BuddyList.getInstance().updateBuddyPresence(contact, (byte) 0, false);
					}
				}
			} else {
				mobileNo = new StringBuffer().append("sip:").append(mobileNo).toString();
			}
		}
		String justMobileNo = mobileNo;
		ShortMessage msg = new ShortMessage(
				requestCounter,
				1,
				11,
				12,
				justMobileNo,
				profile,
				msgType,
				myPhoneNo
		);
		if (isFetioner) {
			msg.extra = s;
		}
		// The ShortMessage itself is the pending record, type 12. Its title, content, body and
		// sender fields are read back to build the request bytes.
		pendingRequests.addElement(msg);
		body = MessageFactory.newSubscribeRequest(userUri, msg.id, msg.seq, msg.title, msg.content, msg.body, msg.sender, isFetioner);
		// 发送
		ConnectionThread.getInstance().enqueue(body);
	}

	/**
	 * 删除好友 *
	 */
	public final void sendDeleteContact(String userId) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 14);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newNotifyRequest(userUri, env.id, env.seq, userId));
	}

	/**
	 * 修改状态文字 *
	 */
	public final void sendStatusText(String statusText) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 15);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newRosterRequest(userUri, env.id, env.seq, statusText));
	}

	/**
	 * 修改基本信息 *
	 */
	public final void sendPersonalInfo(String info) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 16);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newBlockRequest(userUri, env.id, env.seq, info));
	}

	public final void sendFeedback(String text) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 13);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newInviteRequest(userUri, env.id, env.seq, text, ""));
	}

	public final void sendMultiContacts(Vector buddyList) {
		// All contact uris go out in one type-21 request. contactNames is overwritten each pass,
		// so with three contacts it ends up holding the third one's uri and nickname.
		String[] friends = new String[buddyList.size()];
		for (int i = 0; buddyList != null && i < buddyList.size(); i++) {
			Contact contact = (Contact) buddyList.elementAt(i);
			// 用户uri
			friends[i] = contact.uri;
			this.contactNames[0] = contact.uri;
			this.contactNames[1] = contact.nickname;
		}
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(this.requestCounter, 1, 11, 21);
		this.pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newMultiRequest(userUri, envelope.id, envelope.seq, friends));
	}

	public final void sendVerifyCode(String mobileNo) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 23);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newTagRequest(userUri, env.id, env.seq, mobileNo));
	}

	/**
	 * 群发消息 *
	 */
	public final void sendGroupMessage(String userId, String currentChatText) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 31);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newProfileRequest(userUri, env.id, env.seq, userId, currentChatText));
	}

	/**
	 * 邀请加入群 *
	 */
	public final void sendGroupJoin(String name, String currentChatText) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 32);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newSearchRequest(userUri, env.id, env.seq, name, currentChatText));
	}

	public final void sendGroupLeave(String conversationId, String userList) {
		this.requestCounter += 1L;
		// Uses kind 6 in the BaseItem where the other senders use 11.
		BaseItem env = new BaseItem(this.requestCounter, 1, 6, 41);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newSaveHistoryMessage(userUri, conversationId, env.id, env.seq, userList));
	}

	public final void sendSmsInvite(String targetUri, String mobilePhoneNo, String displayName, int isVisible) {
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(this.requestCounter, 1, 11, 51);
		this.pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newSettingsRequest(userUri, this.requestCounter, envelope.seq, displayName, mobilePhoneNo, null, Integer.toString(isVisible), targetUri));
	}

	public final void sendExtendedUpdate(byte kind, String first, String second, String third, String fourth, boolean withStatus) {
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(this.requestCounter, 1, 11, 30);
		String status = null;
		// withStatus adds a status of "0"; otherwise null is passed. Here the BaseItem is recorded
		// after the bytes are queued.
		if (withStatus) {
			status = "0";
		}
		ConnectionThread.getInstance().enqueue(MessageFactory.newProfileUpdate(userUri, this.requestCounter, envelope.seq, kind, first, second, third, fourth, status));
		this.pendingRequests.addElement(envelope);
	}

	public final long sendBatchRequests(Vector mobileNoList) {
		// Creates one MessageItem (kind 5, type 33) per number, each with its own id, and sends each
		// number an offer that carries the whole list. Starting from counter 10, three numbers get
		// ids 11 to 13 and the method returns 13. An empty vector sends nothing and returns the
		// unchanged counter.
		for (int i = 0; i < mobileNoList.size(); ++i) {
			this.requestCounter += 1L;
			MessageItem sink = new MessageItem(this.requestCounter, 1, 5, 33, false);
			sink.phoneNumber = (String) mobileNoList.elementAt(i);
			this.pendingRequests.addElement(sink);
			ConnectionThread.getInstance().enqueue(MessageFactory.newConferenceOffer(userUri, callbackId, sink.phoneNumber, this.requestCounter, sink.seq, mobileNoList));
		}
		return this.requestCounter;
	}

	public final void sendListWithTag(Vector mobileNoList, String memo) {
		// Consumes an id but records no BaseItem, so no pendingRequests entry refers to this
		// request.
		this.requestCounter += 1L;
		ConnectionThread.getInstance().enqueue(MessageFactory.newGroupListRequest(userUri, this.requestCounter, 1, memo, mobileNoList));
	}

	public final void cancelPending(String phoneNumber) {
		// Scans for the first type-33 MessageItem whose phoneNumber equals the argument; the cast assumes
		// every queued element is an BaseItem.
		int i = 0;
		BaseItem envelope = null;
		while (i < this.pendingRequests.size() && ((envelope = (BaseItem) this.pendingRequests.elementAt(i)).type != 33 || !((MessageItem) envelope).phoneNumber.equals(phoneNumber))) {
			++i;
		}
		// Tests the match again because after a failed scan envelope still holds the last element
		// examined; an empty queue leaves it null. A match is answered busy and marked status 4
		// but stays in the queue.
		if (envelope != null && envelope.type == 33 && ((MessageItem) envelope).phoneNumber.equals(phoneNumber)) {
			ConnectionThread.getInstance().enqueue(MessageFactory.newBusyResponse(userUri, ((MessageItem) envelope).phoneNumber, envelope.id, envelope.seq));
			envelope.status = 4;
		}
	}

	public final void closeSession(long callId, int type, String peerUri, boolean isClosed) {
		// isClosed true sends a session offer with the connection's address and retry count. false
		// sends a timeout response and forgets ivrCallId. Both end IVR activity here and in the
		// conversation list and set busy2.
		if (isClosed) {
			ConnectionThread.getInstance().enqueue(MessageFactory.newSessionOffer(peerUri, callId, type, ConnectionThread.connectAddress, ConnectionThread.retryCount));
			ivrActive = false;
			ConversationList.getInstance().ivrBusy = false;
		} else {
			ConnectionThread.getInstance().enqueue(MessageFactory.newTimeoutResponse(peerUri, callId, type));
			ivrCallId = 0L;
			ivrActive = false;
			ConversationList.getInstance().ivrBusy = false;
		}
		busy2 = true;
	}

	public final void onInvitationCancelled(String id, long ivrCallId1, int ack) {
		// Ignored unless the id matches the active call. A match ends IVR state, posts a notice
		// through outbox and acknowledges with kind 4.
		if (ivrCallId == ivrCallId1) {
			ivrActive = false;
			ConversationList.getInstance().ivrBusy = false;
			String event = "\u9080\u8bf7\u65b9\u5df2\u53d6\u6d88\u4e86IVR\u4f1a\u8bdd\u9080\u8bf7";
			this.outbox.addElement(new TextItem(ivrCallId1, ack, 4, 45, 200, event));
			this.flushOutbox();
			ConnectionThread.getInstance().enqueue(MessageFactory.newOkAck(id, ivrCallId1, ack, (byte) 4));
		}
	}

	static {
		// zeroTime and zeroDuration are the two strings findBuddyGroups treats as no time left;
		// delimiter and fieldSeparator are single control characters, 0x7F and 0x14.
		zeroTime = "00:00:00";
		zeroDuration = "0.0:0:0";
		maxDuration = "36500.00:00:00";
		delimiter = "\u007f";
		fieldSeparator = new String(new char[]{'\u0014'});
	}
}
