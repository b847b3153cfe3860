/*
 * Builds and queues the outgoing requests of a signed-in chat client and keeps its session state
 * in one lazily created singleton. The first getInstance call runs the constructor. The
 * constructor makes the queues, registers the instance as listener of the PacketDispatcher instance and
 * starts a thread on itself. Almost every send method follows one order: increment requestCounter,
 * wrap it in an BaseItem (or a subclass) with a type code, append that record to pendingRequests,
 * then hand the bytes built by MessageFactory to the ConnectionThread queue. The setup steps
 * (system config, service text, registration) instead start HttpRequestTask threads that report to a
 * NaviConnectionHandler bound to the current screen. Static fields hold account, server and display settings
 * shared with the rest of the program.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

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
	public ContactListener connection;
	/**
	 * Running request id. Each sender increments it before building its BaseItem. The constructor,
	 * logon and onConnectionChanged reset it to 1, so ids restart at 2 after a reset.
	 */
	public long requestCounter;
	/**
	 * Shared UserProfile. The constructor sets its id 100 below requestCounter, which gives -99
	 * for the starting value of 1. Its name goes into every sendChatInvite request, and
	 * onConnectionChanged(false) zeroes its score.
	 */
	public static UserProfile selfProfile;
	/**
	 * 连接管理器 *
	 */
	public static PacketDispatcher connectionPool;
	private static ChatSession instance;
	public static String zeroTime;
	public static String zeroDuration;
	public static String maxDuration;
	/**
	 * While true, the next getInstance call fetches the PacketDispatcher instance again, re-registers
	 * the listener and starts another thread on the existing instance, then clears the flag.
	 */
	private static boolean needsInit;
	public boolean connected;
	public static String delimiter;
	public static String fieldSeparator;
	public boolean ivrActive;
	public boolean busy2;
	public TimeoutScheduler currentCall = null;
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
	public static long startTime;
	public static long lastTime;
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
			connectionPool = PacketDispatcher.getInstance();
			needsInit = false;
			connectionPool.listener = instance;
			new Thread(instance).start();
		}
		return instance;
	}

	/**
	 * Queues are created with capacity 5 and the counter starts at 1. The UserProfile is either
	 * created or has id, version and statusCode reset. Registration as listener and the thread start
	 * come last, after the fields they rely on are set.
	 */
	private ChatSession() {
		if (pendingRequests == null) {
			pendingRequests = new Vector(5);
		}
		if (outbox == null) {
			outbox = new Vector(5);
		}
		connectionPool = PacketDispatcher.getInstance();
		needsInit = false;
		this.requestCounter = 1L;
		if (selfProfile == null) {
			selfProfile = new UserProfile(requestCounter - 100L, 1, 11, 1, 200);
		} else {
			selfProfile.id = requestCounter - 100L;
			selfProfile.version = 1;
			selfProfile.statusCode = 200;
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
						result[0] = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.NEVER_RECEIVE_SMS");
					} else if (sub1Days == 0 || sub1Hours == 0) {
						if (sub1Days != 0 && sub1Hours == 0) {
							result[0] = StringUtil.concat(new String[]{PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SMS_LEFT_TIME"), ":", timeParts[0], PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DAY")});
						} else if (sub1Hours != 0) {
							result[0] = StringUtil.concat(new String[]{PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SMS_LEFT_TIME"), ":", timeParts[1], PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HOUR")});
						}
					} else {
						result[0] = StringUtil.concat(new String[]{PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SMS_LEFT_TIME"), ":", timeParts[0], PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DAY"), timeParts[1], PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HOUR")});
					}
				} else {
					// Without a dot the single number is read as hours and the tier is 1.
					// "5:00:00" appends 5 and the hour label straight after the label with no
					// colon; "0:00:00" gives the less-than-an-hour text.
					mode2 = 1;
					if (Integer.parseInt(timeParts[0]) != 0) { // 0天1小时
						result[0] = new StringBuffer().append(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SMS_LEFT_TIME")).append(timeParts[0]).append(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HOUR")).toString();
					} else if (Byte.parseByte(timeParts[0]) == 0) { // 0天0小时
						result[0] = new StringBuffer().append(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SMS_LEFT_TIME")).append(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_LESS_HOUR")).toString();
					}
				}

			} catch (NumberFormatException ex) {
			}

		} else {
			mode2 = 0;
			result[0] = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.RECEIVE_SMS");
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
		for (int i = 0; i < oldVerArray.length && i < newVerArray.length; i++) {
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
		if (HttpRequestTask.version == 0) {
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
		NaviConnectionHandler packet2 = null;
		// The reply NaviConnectionHandler is bound to the splash screen unless exitPending is set, in which case
		// the welcome screen is used. The screen is null when the main screen is of another type.
		if (!MainScreen.exitPending) {
			SplashScreen loginScreen = null;
			if (MainCanvas.getMainScreen() instanceof SplashScreen) {
				loginScreen = (SplashScreen) (SplashScreen) MainCanvas.getMainScreen();

			}
			packet2 = new NaviConnectionHandler(loginScreen, null, type);
		} else {
			WelcomeScreen registerScreen = null;
			if (MainCanvas.getMainScreen() instanceof WelcomeScreen) {
				registerScreen = (WelcomeScreen) (WelcomeScreen) MainCanvas.getMainScreen();
			}
			packet2 = new NaviConnectionHandler(registerScreen, null, type);
		}
		String upUrl = null;
		// Only version 0 uses type, as an index into Config.serverUrls; other versions ignore type
		// and use fixed hosts.
		if (HttpRequestTask.version == 0) {
			upUrl = StringUtil.concat(new String[]{Config.serverUrls[type], "nav/getsystemconfig.aspx"});
		} else if (HttpRequestTask.version == 1) {
			upUrl = "http://203.0.113.107/nav/getsystemconfig.aspx";
		} else {
			upUrl = "http://203.0.113.110/nav/getsystemconfig.aspx";
		}
		// The JAD property Navi-Address, when set, replaces the navigation host of every version.
		String naviAddress = PrinofenMIDlet.instance.getAppProperty("Navi-Address");
		if (naviAddress != null) upUrl = StringUtil.concat(new String[]{naviAddress, "nav/getsystemconfig.aspx"});
		HttpRequestTask httpRequest = new HttpRequestTask(101, upUrl, packet2, mobileNo, "POST", HttpRequestTask.useUpCallingLineId, 3);
		new Thread(httpRequest).start();
	}

	public final void applyLoginState(NaviConnectionHandler packet2, int type, int state) {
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
		HttpRequestTask httpRequest = new HttpRequestTask(id, StringUtil.concat(new String[]{apiServer, "?T=", psName, "&p1=", loginX, "&p2=L"}), packet2, mobileNo, "POST", HttpRequestTask.useUpCallingLineId, 1);
		new Thread(httpRequest).start();
	}

	public final void startRegistration() {
		// Posts request 106 to defaultUrl on its own thread, with a progress status on a NaviConnectionHandler
		// bound to the splash screen when that is the main screen.
		NaviConnectionHandler packet2;
		SplashScreen loginScreen = null;
		if (MainCanvas.getMainScreen() instanceof SplashScreen) {
			loginScreen = (SplashScreen) (SplashScreen) MainCanvas.getMainScreen();
		}
		packet2 = new NaviConnectionHandler(loginScreen, null, 0);
		packet2.showStatus("\u6b63\u5728\u6ce8\u518c\u98de\u4fe1");
		HttpRequestTask httpRequest = new HttpRequestTask(106, defaultUrl, packet2, mobileNo, "POST", HttpRequestTask.useUpCallingLineId, 0);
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
			LogWriter.logNote("//REG1", "                                ");
			LogWriter.logSince("Reg1\\StartTime", System.currentTimeMillis(), "\u53d1\u8d77RG1\u8bf7\u6c42\u7684\u65f6\u95f4( \u4ece\u7a0b\u5e8f\u542f\u52a8\u5230\u53d1\u8d77\u5bfc\u822a\u8bf7\u6c42\u7ecf\u5386\u8fc7\u7684\u6beb\u79d2\u6570 ");
			SipMessage outRequest = MessageFactory.newWapLoginRequest(userUri, envelope2.id, envelope2.version, sessionToken, "0", "2.2.0");
			ConnectionThread.getInstance().enqueue(outRequest);
			this.currentCall = new TimeoutScheduler(userUri, callbackId, envelope2.id, TimeoutScheduler.sequenceNo + 1, 5000L);
		}
	}

	public final void sendUnsubscribeIIC() {
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(this.requestCounter, 1, 11, 27);
		this.pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newUnsubscribeIICRequest(userUri, this.requestCounter, envelope.version));
	}

	public final void sendSubscribeService(String type) {
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(this.requestCounter, 1, 11, 28);
		this.pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newSubscribeServiceRequest(userUri, this.requestCounter, envelope.version, type));
	}

	public final void sendUnsubscribeService(String desc) {
		this.requestCounter += 1L;
		BaseItem envelope2 = new BaseItem(this.requestCounter, 1, 11, 29);
		this.pendingRequests.addElement(envelope2);
		ConnectionThread.getInstance().enqueue(MessageFactory.newUnsubscribeServiceRequest(userUri, this.requestCounter, envelope2.version, desc));
	}

	/**
	 * 报告状态 *
	 */
	public final void sendSetPresence(int pid, String desc) {
		// Type 19; unlike most senders it passes the literal 1 rather than envelope.seq to the
		// factory.
		requestCounter += 1L;
		BaseItem envelope = new BaseItem(requestCounter, 1, 11, 19);
		pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newSetPresenceRequest(userUri, requestCounter, 1, pid, desc));
	}

	public final void sendSetGlobalPermission(String type) {
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(this.requestCounter, 1, 11, 37);
		this.pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newSetGlobalPermissionRequest(userUri, this.requestCounter, 1, type));
	}

	public final void sendGetGlobalPermission() {
		this.requestCounter += 1L;
		BaseItem envelope2 = new BaseItem(this.requestCounter, 1, 11, 4);
		this.pendingRequests.addElement(envelope2);
		ConnectionThread.getInstance().enqueue(MessageFactory.newGetGlobalPermissionRequest(StringUtil.uriToNumber(currentUri), requestCounter, envelope2.version));
	}

	public final void sendGetContactPermission(String phoneNo) {
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(this.requestCounter, 1, 11, 44);
		this.pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newGetContactPermissionRequest(StringUtil.uriToNumber(phoneNo), this.requestCounter, envelope.version, phoneNo));
	}

	public final void sendSetContactPermission(String uri, String permissions) {
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(requestCounter, 1, 11, 69);
		pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newSetContactPermissionRequest(userUri, uri, requestCounter, 1, permissions));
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
				ConnectionThread.getInstance().enqueue(MessageFactory.newPingRequest(userUri, envelope2.id, envelope2.version));
			} else {
				reconnecting = false;
				MainCanvas.instance.removeItem("\u65ad\u7ebf\u91cd\u8fde...");
			}
			// Reached through getInstance although selfProfile is static; it zeroes the shared
			// profile's score before the handlers log out.
			getInstance().selfProfile.score = 0;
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
		for (int i = (vector == null) ? -1 : vector.size() - 1; i >= 0; i--) {
			Conversation conversation;
			if ((conversation = (Conversation) vector.elementAt(i)).type != 4) {
				if (!conversation.muted && conversation.state == 1) {
					sendChatInvite(String.valueOf(conversation.timestamp), conversation.contactId);
				}
				conversation.muted = true;
				// 如果当前会话窗口是开启状态
				if (conversation.type == 2 && conversation.visible) {
					conversation.appendNotice(null, PrinofenMIDlet.instance.bundle.getString("ALERT_TEXT.UI_CHAT_IM_MULTI_CLOSE_WINDOWS3"), true);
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

	public final void sendSetPersonalInfo(String array, String body, String content, String signature, String type, String date) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 18);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newSetPersonalInfoRequest(userUri, env.id, env.version, array, body, content, signature, type, date));
	}

	public final void sendGetContactsInfo(String time, String type, String address_string, String body) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 6);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newGetContactsInfoRequest(userUri, env.id, env.version, time, type, address_string, body));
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
		ConnectionThread.getInstance().enqueue(MessageFactory.newProfileRequest(userUri, envelope.id, envelope.version, folder, selfProfile.name, profile));
	}

	public final void sendCreateBuddyList(String buddyId) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 7);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newCreateBuddyListRequest(userUri, env.id, env.version, buddyId));
	}

	public final void sendSetBuddyListInfo(byte groupId, String name) {
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(this.requestCounter, 1, 11, 8);
		this.pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newSetBuddyListInfoRequest(userUri, envelope.id, envelope.version, groupId, name));
	}

	public final void sendDeleteBuddyList(byte groupId) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 9);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newDeleteBuddyListRequest(userUri, env.id, env.version, (int) groupId));
	}

	public final void sendSetBuddyLists(String uri, String listIds) {
		this.requestCounter += 1L;
		BaseItem envelope2 = new BaseItem(this.requestCounter, 1, 11, 20);
		this.pendingRequests.addElement(envelope2);
		ConnectionThread.getInstance().enqueue(MessageFactory.newSetBuddyListsRequest(userUri, this.requestCounter, 1, uri, listIds));
	}

	/**
	 * 发送添加联系人指令 *
	 */
	public final void sendHandleContactRequest(String buddyId, byte version, String nickname, byte categoryId, boolean b) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 11);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newHandleContactRequest(userUri, env.id, env.version, buddyId, version, nickname, categoryId, b));
	}

	public final void sendAddBuddy(String mobileNo, byte msgType, String profile, String myPhoneNo, boolean isFetioner) {
		this.requestCounter += 1L;
		String s = null;
		SipMessage body = null;
		// 检查号码格式，看看是否包含tel:或sip:
		if (((mobileNo.indexOf("tel:") >= 0 ? 1 : 0) | (mobileNo.indexOf("sip:") >= 0 ? 1 : 0)) == 0) {
			if (isFetioner) {
				s = mobileNo;
				mobileNo = new StringBuffer().append("tel:").append(mobileNo).toString();
				ContactInfo contact;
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
		// The ShortMessage itself is the pending record, type 12. Its title, type, body and
		// sender fields are read back to build the request bytes.
		pendingRequests.addElement(msg);
		body = MessageFactory.newAddBuddyRequest(userUri, msg.id, msg.version, msg.title, msg.type, msg.body, msg.sender, isFetioner);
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
		ConnectionThread.getInstance().enqueue(MessageFactory.newContactDeleteRequest(userUri, env.id, env.version, userId));
	}

	/**
	 * 删除聊天好友 (DeleteChatFriend) *
	 */
	public final void sendDeleteChatFriend(String statusText) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 15);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newDeleteChatFriendRequest(userUri, env.id, env.version, statusText));
	}

	/**
	 * 删除手机好友 (DeleteMobileBuddy) *
	 */
	public final void sendDeleteMobileBuddy(String info) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 16);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newDeleteMobileBuddyRequest(userUri, env.id, env.version, info));
	}

	public final void sendInviteMobileUser(String text) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 13);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newInviteMobileUserRequest(userUri, env.id, env.version, text, ""));
	}

	public final void sendAddToBlacklist(Vector buddyList) {
		// All contact uris go out in one type-21 request. contactNames is overwritten each pass,
		// so with three contacts it ends up holding the third one's uri and nickname.
		String[] friends = new String[buddyList.size()];
		for (int i = 0; buddyList != null && i < buddyList.size(); i++) {
			ContactInfo contact = (ContactInfo) buddyList.elementAt(i);
			// 用户uri
			friends[i] = contact.uri;
			this.contactNames[0] = contact.uri;
			this.contactNames[1] = contact.nickname;
		}
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(this.requestCounter, 1, 11, 21);
		this.pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newAddToBlacklistRequest(userUri, envelope.id, envelope.version, friends));
	}

	public final void sendRemoveFromBlacklist(String mobileNo) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 23);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newRemoveFromBlacklistRequest(userUri, env.id, env.version, mobileNo));
	}

	/**
	 * 群发消息 *
	 */
	public final void sendSetBuddyInfo(String userId, String currentChatText) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 31);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newSetBuddyInfoRequest(userUri, env.id, env.version, userId, currentChatText));
	}

	/**
	 * 邀请加入群 *
	 */
	public final void sendSetMobileBuddyInfo(String name, String currentChatText) {
		this.requestCounter += 1L;
		BaseItem env = new BaseItem(this.requestCounter, 1, 11, 32);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newSetMobileBuddyInfoRequest(userUri, env.id, env.version, name, currentChatText));
	}

	public final void sendGroupLeave(String conversationId, String userList) {
		this.requestCounter += 1L;
		// Uses kind 6 in the BaseItem where the other senders use 11.
		BaseItem env = new BaseItem(this.requestCounter, 1, 6, 41);
		this.pendingRequests.addElement(env);
		ConnectionThread.getInstance().enqueue(MessageFactory.newSaveHistoryMessage(userUri, conversationId, env.id, env.version, userList));
	}

	public final void sendSmsInvite(String targetUri, String mobilePhoneNo, String displayName, int isVisible) {
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(this.requestCounter, 1, 11, 51);
		this.pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newSettingsRequest(userUri, this.requestCounter, envelope.version, displayName, mobilePhoneNo, null, Integer.toString(isVisible), targetUri));
	}

	public final void sendMatchFriends(byte kind, String first, String second, String third, String fourth, boolean withStatus) {
		this.requestCounter += 1L;
		BaseItem envelope = new BaseItem(this.requestCounter, 1, 11, 30);
		String status = null;
		// withStatus adds a status of "0"; otherwise null is passed. The BaseItem is recorded
		// before the bytes are queued.
		if (withStatus) {
			status = "0";
		}
		this.pendingRequests.addElement(envelope);
		ConnectionThread.getInstance().enqueue(MessageFactory.newMatchFriendsRequest(userUri, this.requestCounter, envelope.version, kind, first, second, third, fourth, status));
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
			ConnectionThread.getInstance().enqueue(MessageFactory.newConferenceOffer(userUri, callbackId, sink.phoneNumber, this.requestCounter, sink.version, mobileNoList));
		}
		return this.requestCounter;
	}

	public final void sendStartVoiceChat(Vector mobileNoList, String memo) {
		// Consumes an id but records no BaseItem, so no pendingRequests entry refers to this
		// request.
		this.requestCounter += 1L;
		ConnectionThread.getInstance().enqueue(MessageFactory.newStartVoiceChatRequest(userUri, this.requestCounter, 1, memo, mobileNoList));
	}

	public final void cancelPending(String phoneNumber) {
		// Scans for the first type-33 MessageItem whose phoneNumber equals the argument; the cast assumes
		// every queued element is an BaseItem.
		int i = 0;
		BaseItem envelope = null;
		while (i < this.pendingRequests.size() && ((envelope = (BaseItem) this.pendingRequests.elementAt(i)).kind != 33 || !((MessageItem) envelope).phoneNumber.equals(phoneNumber))) {
			++i;
		}
		// Tests the match again because after a failed scan envelope still holds the last element
		// examined; an empty queue leaves it null. A match is answered busy and marked status 4
		// but stays in the queue.
		if (envelope != null && envelope.kind == 33 && ((MessageItem) envelope).phoneNumber.equals(phoneNumber)) {
			ConnectionThread.getInstance().enqueue(MessageFactory.newBusyResponse(userUri, ((MessageItem) envelope).phoneNumber, envelope.id, envelope.version));
			envelope.statusCode = 4;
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

/*
 * Tracks the client's requests to the server and turns each server reply into an event for the UI
 * layer. Outgoing calls such as sendSms take the next number from requestCounter, register an BaseItem in
 * pendingRequests and queue the message on ConnectionThread. Each handleXxx method later receives
 * the matched BaseItem, its position in pendingRequests (the byte argument) and the parsed SipMessage.
 * It reads the status code and body, appends a result object, or a TextItem carrying the status
 * and an optional bundle message, to outbox, calls flushOutbox and drops the request from
 * pendingRequests. Pushed messages go through handleIncoming and are either posted at once or held
 * in contacts until connected is set. The logon handler also drives retries through the static
 * mode counter and sets the keep-alive interval on the shared TimeoutScheduler.
 */

    // contacts — 尚未连接完成时暂存的推送消息
    public Vector contacts;

    // 注册失败后已重试的次数，成功或放弃时归零
    public static byte mode = 0;

    /**
     * STATE_READY and STATE_ACTIVE hold the same value 1, so a comparison against one also matches
     * the other.
     */
    public static byte STATE_NONE = -1, STATE_IDLE = 0, STATE_ACTIVE = 1, STATE_READY = 1;

    public static boolean reloading = false;

    public int appState = 0;

    public boolean ready;

    public static String separator = "\u007f";

    // 待添加的好友
    private Vector pending;

    // 零时间
    public static String zeroTime2 = "0.0:0:0";

    /** 收到的推送消息计数 */
    public int counter = 0;

    private static String[] stringTable;

    private static String[] extraStrings;

    /**
     * The sequence number is bumped first, so the BaseItem and the outgoing message carry the same
     * id: if requestCounter was 41, both use 42. The BaseItem is added to pendingRequests before the
     * message is queued, so the entry already exists by the time any reply is matched against it.
     * The 6 and 43 given here are the same pair that handleSmsLimit puts on its daily or monthly
     * limit TextItem.
     */
    public final void sendSms(String recipient, String body) {
        requestCounter += 1L;
        BaseItem item = new BaseItem(requestCounter, 1, 6, 43);
        pendingRequests.addElement(item);
        ConnectionThread
                .getInstance().enqueue(
                        MessageFactory.newSendSmsRequest(userUri, recipient, requestCounter,
                                item.version, body));
    }

    /**
     * Does nothing when text is null or empty and reconnecting is false. While reconnecting is true it shows
     * an alert instead of sending, even for empty text. The draft is cleared before the send is
     * chosen, so it is lost even when the chosen send path does not complete.
     */
    public final void sendText(String text) {

        if ((text != null) && (text.length() != 0) && !reconnecting) {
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

        } else if (reconnecting) {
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
    public final void addPendingBuddy(TreeGroup entry) {
        if (pending == null) {
            pending = new Vector(3);
            sendCreateBuddyList("我的好友");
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
                currentCall.maxIdleMs = 1000 * event.getSessionExpires() * 2 / 3;
                sendGetGlobalPermission();

                mode = 0;// 注册成功
            } else { // failed
                LogWriter.logNote("Reg1\\Result=Failed", "Failed"); // 登录失败
                if (status == 409) {
                    ScreenController.state = 74;
                    ScreenController.getInstance().showState();

                } else if (((status == 401) || // unauthorized
                        (status == 410) || (status == 404))
                        && (mode < 2)) {

                    // Blocks the calling thread for 20 seconds, then clears reconnecting and
                    // currentUri, deletes the stored system config and restarts. Any exception
                    // during these steps is swallowed and the method still returns.
                    try {
                        Thread.sleep(20000L);
                        mode++;
                        reconnecting = false;
                        currentUri = null;

                        getInstance().deleteSystemConfig();
                        ScreenController.state = 9;
                        ScreenController.getInstance().showState();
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
                    StringUtil.putParam("error", String
                            .valueOf(status));

                    ScreenController.state = 4;
                    ScreenController.getInstance().showState();
                }
            } // 登录失败
            return;
        }

        if ((status >= 200) && (status < 300)) {
            currentCall.maxIdleMs = 1000 * event.getSessionExpires() * 2 / 3;
            mode = 0;
        }
    }

    /**
     * On 200 the body goes to readContactFlags and nothing is posted here; a parse exception is
     * swallowed. Any other status posts a category-11 TextItem with key 37. The request is removed
     * at its index in both cases. Because removeElementAt shifts later entries down, the index
     * must be current when this runs.
     */
    public final void handleDataResponse(BaseItem envelope, byte type,
                                         SipMessage response) {
        int statusCode = response.statusCode;
        int key = 37;
        if (statusCode == 200) {
            WbxmlReader st = response.body;
            try {
                readContactFlags(st);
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
            // If findBuddyByKey finds a conversation for event.getExpires(), the next callback is
            // due after timeout seconds. Otherwise it is due after a fixed 90 s. A status other
            // than 200 registers no callback, and the entry is still removed from pendingRequests.
            if (findBuddyByKey(event.getExpires()) != null) {
                currentCall.registerCallback(new Long(
                        System.currentTimeMillis() + timeout * 1000),
                        queueEntry);
            } else {
                currentCall.registerCallback(new Long(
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
                .findBuddyByKey(envelope.id);
        if (session == null) {
            return;
        }

        envelope.version = response.getSequence();
        int statusCode = response.statusCode;
        envelope.kind = 907;
        if (statusCode == 200) {
            envelope.statusCode = 200;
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
                userUri = StringUtil.uriToNumber(sessionInfo.groupNumber);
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
        sink.statusCode = event.statusCode;
        outbox.addElement(sink);
        flushOutbox();
        pendingRequests.removeElement(sink);
    }

    /**
     * Handled like handleDataResponse, but a 200 body goes to readLevels and failures use
     * key 69.
     */
    public final void handleContactResponse(BaseItem envelope, byte type,
                                            SipMessage response) {
        int statusCode = response.statusCode;
        int key = 69;
        if (statusCode == 200) {
            try {
                readLevels(response.body);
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

        // The expiry and status from the pushed event become the first two fields of the NodeList,
        // with 3 and 17 after them.
        long key = event.getExpires();
        int code = event.getStatus();
        WbxmlReader st = event.body;
        try {
            NodeList summary =
                    new NodeList(key, code, 3, 17);

            // read
            long start22 = System.currentTimeMillis();
            readContacts(summary, st);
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
            GroupItem pair = new GroupItem(envelope.id,
                    envelope.version, 11, key, 200);
            WbxmlReader st = response.body;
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
     * removed on every status, even when readContactFlags throws.
     */
    public final void handleSettingsResponse(BaseItem envelope, byte type,
                                             SipMessage response) {
        int statusCode = response.statusCode;
        int key = 4;
        if (statusCode == 200) {
            try {
                if (response.body != null) {
                    readContactFlags(response.body);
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
     * readLevels throws, neither step runs. The request is still removed, because the
     * removal sits outside the try.
     */
    public final void handleProfileResponse(BaseItem envelope, byte type,
                                            SipMessage response) {
        int statusCode = response.statusCode;
        int event = 44;
        if (statusCode == 200) {
            try {
                readLevels(response.body);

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
            // The ListMessage always carries version 1, not envelope.version. Removal, posting and
            // flushing all sit after the parse, so an exception from readResponses leaves the
            // request pending and posts nothing.
            ListMessage event = new ListMessage(envelope.id, 1, 11,
                    key, 200);
            WbxmlReader st = response.body;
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
     * A 200 body is parsed into a GroupEntry with version 1 and key 7. On failure only status 520
     * gets a bundle message; other statuses post a null reason.
     */
    public final void handleGroupCreate(BaseItem envelope, byte type,
                                        SipMessage response) {
        int statusCode = response.statusCode;
        int key = 7;
        if (statusCode == 200) {
            GroupEntry summary = new GroupEntry(envelope.id,
                    1, 11, key, 200);
            WbxmlReader st = response.body;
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
            GroupEntry summary = new GroupEntry(envelope.id,
                    1, 11, key, 200);
            WbxmlReader st = response.body;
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
            GroupEntry entry = new GroupEntry(envelope.id,
                    1, 11, key, 200);
            WbxmlReader st = response.body;
            try {
                readSummary(entry, st);
                pendingRequests.removeElementAt(type);
                outbox.addElement(entry);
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
            GroupItem pair = new GroupItem(envelope.id,
                    envelope.version, 11, event, 200);
            WbxmlReader st = response.body;
            try {
                readDetails(pair, st);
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
        // ShortMessage whatever the status. Its extra value is copied to the posted GroupItem's tag.
        ShortMessage outgoing = (ShortMessage) envelope;
        if (statusCode == 200) {
            GroupItem pair = new GroupItem(envelope.id,
                    envelope.version, 11, event, 200);
            pair.tag = outgoing.extra;
            WbxmlReader st = response.body;
            try {
                readInfo(pair, st);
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
     * The 200 body is parsed by applyGroupResponse into a GroupItem with key 14. Failures post a
     * TextItem with no message.
     */
    public final void handleBuddyRemove(BaseItem envelope, byte type,
                                        SipMessage response) {
        int statusCode = response.statusCode;
        int event = 14;
        if (statusCode == 200) {
            GroupItem pair = new GroupItem(envelope.id,
                    envelope.version, 11, event, 200);
            WbxmlReader st = response.body;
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
     * Same shape as handleBuddyRemove, with key 15 and applyBuddyResponse as the parser.
     */
    public final void handleBuddyQuery(BaseItem envelope, byte type,
                                       SipMessage response) {
        int statusCode = response.statusCode;
        int event = 15;
        if (statusCode == 200) {
            GroupItem pair = new GroupItem(envelope.id,
                    envelope.version, 11, event, 200);
            WbxmlReader st = response.body;
            try {
                applyBuddyResponse(pair, st);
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
            GroupItem pair = new GroupItem(envelope.id,
                    envelope.version, 11, event, 200);
            WbxmlReader st = response.body;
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
     * Parses the body straight into the shared static profile selfProfile. The envelope itself,
     * with result 200, is then posted. A parse exception can leave the profile partly updated
     * while the request stays pending.
     */
    public final void handleSelfInfo(BaseItem envelope, byte type,
                                     SipMessage response) {
        int statusCode = response.statusCode;
        int event = 18;
        if (statusCode == 200) {
            envelope.statusCode = 200;
            WbxmlReader st = response.body;
            try {
                readProfile(selfProfile, st);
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
     * A 200 body fills a NotifyMessage with key 20. As in the other handlers, a parse exception leaves the
     * request pending.
     */
    public final void handleCardResponse(BaseItem envelope, byte type,
                                         SipMessage response) {
        int statusCode = response.statusCode;
        int event = 20;
        if (statusCode == 200) {
            NotifyMessage event2 = new NotifyMessage(envelope.id,
                    envelope.version, 11,
                    event, 200);
            WbxmlReader st = response.body;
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
            GroupItem pair = new GroupItem(envelope.id,
                    envelope.version, 11, event, 200);
            WbxmlReader st = response.body;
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
            GroupItem pair = new GroupItem(envelope.id,
                    envelope.version, 11, event, 200);
            WbxmlReader st = response.body;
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
        // Success sets the global SipMessage.trace flag and posts a fixed bundle message. The response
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
     * Runs the same steps for every status. The GroupItem takes the reply status, the body is always
     * parsed, and the event is always posted. Only an exception from applyProfileResponse stops
     * it, leaving the request pending.
     */
    public final void handleOnlineNotify(BaseItem envelope, byte type,
                                         SipMessage response) {
        int statusCode = response.statusCode;
        int key = 28;
        GroupItem event = new GroupItem(envelope.id,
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
        GroupItem pair = new GroupItem(envelope.id,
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
                // text goes in its message field, and the recipient comes from the reply's To
                // value. The envelope is marked 906 as well.
                MessageItem sink = new MessageItem(envelope.id,
                        envelope.version, envelope.method,
                        906, false);
                sink.localId = MessageItem.TYPE_PRIVATE;
                sink.phoneNumber = response.getTo();
                envelope.kind = 906;

                if (statusCode == 404) {
                    sink.message = PrinofenMIDlet.instance.bundle
                            .getString("SERVER_TEXT.SYS_404_ERROR");
                    outbox.addElement(sink);
                } else if (statusCode == 520) {
                    sink.message = PrinofenMIDlet.instance.bundle
                            .getString("SERVER_TEXT.SYS_OFFLINE_MESSAGE_REACH_lIMIT");
                    outbox.addElement(sink);

                } else if (statusCode == 486) {
                    String msg2 = null;
                    WbxmlReader st = response.body;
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
     * Unlike handleListResponse, the EntryList keeps envelope.version. On failure only 403 gets
     * a fixed reason string; every other status posts a null reason.
     */
    public final void handleMatchResponse(BaseItem envelope, byte type,
                                          SipMessage response) {
        int statusCode = response.statusCode;
        int key = 30;
        if (statusCode == 200) {
            EntryList event = new EntryList(
                    envelope.id, envelope.version,
                    11, key, 200);
            WbxmlReader st = response.body;
            try {
                readSubscriptions(event, st);
            } catch (Exception error) {
            }
            pendingRequests.removeElementAt(type);
            outbox.addElement(event);
            flushOutbox();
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

/*
 * Turns SipMessage traffic into items for the rest of the client, collecting them in outbox and
 * passing them on through flushOutbox. onEvent is the entry point. A response is matched to the
 * entry in pendingRequests with the same id and version, then handed to a handler chosen by
 * that entry's kind. Incoming requests are routed by method, and dispatchRequest routes further by
 * event code. Most handlers follow the same order: build a result item, or a TextItem carrying the
 * failure status and an optional message, append it, remove the matched request, then flush.
 * Static fields hold session-wide state: the shared UserProfile in selfProfile and the flags set
 * by parseUserInfo.
 */
    public static byte STATE_ON = 1;
    public static byte STATE_START = 1;
    public static String proxyHost;
    public static String localIp;
    public static String feeText;
    public static String clientConfigServer;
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
    private static String[] serviceNoCache;
    private static String[] errorLabels;
    private static String[] clientConfigCache;
    public int errorCode;
    public String errorText;

    /**
     * On status 200 the body is parsed into a ListMessage of kind 31; any other status queues a
     * TextItem with that status and no text. In both cases the request is removed.
     */
    public final void onListMessageResponse(BaseItem item, byte index, SipMessage msg) {
        int status;
        if ((status = msg.statusCode) == 200) {
            ListMessage batch = new ListMessage(item.id, item.version,
                    11, 31, 200);
            WbxmlReader reader = msg.body;
            try {
                // If parsing throws, the batch is still queued with what was read.
                readNote(batch, reader);
            } catch (Exception ex) {
            }
            pendingRequests.removeElementAt(index);
            outbox.addElement(batch);
            flushOutbox();
        } else {
            outbox.addElement(new TextItem(item.id, item.version,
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
            ListMessage batch = new ListMessage(item.id, item.version,
                    11, 32, 200);
            WbxmlReader reader = msg.body;
            try {
                readMessage(batch, reader);
            } catch (Exception ex) {
            }
            pendingRequests.removeElementAt(index);
            outbox.addElement(batch);
            flushOutbox();
        } else {
            outbox.addElement(new TextItem(item.id, item.version,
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
            ArrayItem entries = new ArrayItem(item.id, item.version,
                    11, 51, 200);
            WbxmlReader reader = msg.body;
            try {
                readTable(entries, reader);
            } catch (Exception ex) {
            }
            pendingRequests.removeElementAt(index);
            outbox.addElement(entries);
            flushOutbox();
        } else {
            outbox.addElement(new TextItem(item.id, item.version,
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
        GroupInfo group = new GroupInfo(item.id, item.version,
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
            getInstance().putGroupSetting(StringUtil.uriToNumber(group.groupNumber), false);
            outbox.addElement(group);
        } else {
            String text = null;
            if (status == 403) {
                text = "\u8D85\u7EA7\u7BA1\u7406\u5458\u4E0D\u5141\u8BB8\u9000\u51FA\u7FA4\u7EC4\uFF0C\u8BF7\u5148\u8F6C\u8BA9\u8D85\u7EA7\u7BA1\u7406\u5458\u8EAB\u4EFD\uFF0C\u518D\u9000\u51FA\u7FA4\uFF01";
            } else if (status == 404) {
                text = "\u8BF7\u6C42\u7528\u6237\u4E0D\u662F\u7FA4\u7EC4\u6210\u5458";
            }
            outbox.addElement(new TextItem(item.id, item.version,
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
            sendCallStatus(msgItem.id);
        } else {
            outbox.addElement(new TextItem(msgItem.id, msgItem.version,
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
            GroupInfo group = new GroupInfo(item.id, item.version,
                    11, 54, 200);
            WbxmlReader reader = msg.body;
            try {
                readStatus(group, reader);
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
            outbox.addElement(new TextItem(item.id, item.version,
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
            (msgItem = ((MessageItem) item).copy()).statusCode = 200;
            outbox.addElement(msgItem);
            flushOutbox();
            ConnectionThread.getInstance().enqueue(MessageFactory.newOkResponse(userUri, msgItem.phoneNumber,
                    msgItem.id, msgItem.version));
            pendingRequests.removeElementAt(index);
        } else if (status == 504 || status == 603 || status == 488) {
            MessageItem msgItem;
            (msgItem = (MessageItem) item).statusCode = 504;
            outbox.addElement(msgItem);
            pendingRequests.removeElementAt(index);
            flushOutbox();
        } else if (status >= 400) {
            MessageItem msgItem;
            (msgItem = (MessageItem) item).statusCode = 487;
            ConnectionThread.getInstance().enqueue(MessageFactory.newOkResponse(userUri, msgItem.phoneNumber,
                    msgItem.id, msgItem.version));
            pendingRequests.removeElementAt(index);
        }
    }

    /**
     * Removes the request whatever the status; only a 200 produces a GroupItem, with the phone number
     * stored as groupName.
     */
    public final void onInviteEndResponse(BaseItem item, byte index, SipMessage msg) {
        MessageItem msgItem = (MessageItem) item;
        int status;
        if ((status = msg.statusCode) == 200) {
            GroupItem detail;
            (detail = new GroupItem(msgItem.id, msgItem.version, 4, 35, 200)).groupName = msgItem.phoneNumber;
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
            outbox.addElement(new TextItem(item.id, item.version,
                    6, 43, status, text));
        }
        pendingRequests.removeElementAt(index);
        flushOutbox();
    }

    // Routes an incoming request by its event code.
    public final void dispatchRequest(SipMessage msg) throws Exception {
        // Uses getStatus as the event code; codes with no branch are ignored without queuing
        // anything.
        int kind;
        if ((kind = msg.getStatus()) == 75) {
            dispatchServerEvents(msg);
            return;
        }
        if (kind == 78) {
            handleIncoming(msg);
            return;
        }
        if (kind == 91) {
            handleOutgoingMessage(msg);
            return;
        }
        if (kind == 51) {
            handleDeregister(msg);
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
            handleNotification(msg);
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
                detail.name = reader.text;
            } else if (reader.token == 209282 || reader.token == 209538) {
                detail.groupName = reader.text;
            } else if (reader.token == 209283 || reader.token == 209539) {
                try {
                    detail.statusCode = Integer.parseInt(reader.text);
                } catch (NumberFormatException ex) {
                    detail.statusCode = 500;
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
        sendSetPresence(400, (String) null);
        short count = (short) buddies.attributes.size();
        // One column per parsed attribute, with only row 1 set. For example, 5 attributes give a 3
        // by 5 matrix: row 1 is all true and rows 0 and 2 are all false.
        boolean[][] flags = new boolean[3][count];
        for (short k = 0; k < count; k++) {
            flags[1][k] = true;
        }
        // The index is built from children and flags before fillMatrix reads those flags, so the
        // two calls must stay in this order.
        StringUtil.packBuddyData(buddies.children, buddies.flags, (short) buddies.labels.length);
        StringUtil.saveBuddyTables(buddies.labels, buddies.attributes, buddies.flags, flags);
        outbox.addElement(buddies);
        flushOutbox();
        LogWriter.logDuration("Contacts\\TotalNotifyPeriod=", endTime, System.currentTimeMillis(),
                "//\u89E3\u6790\u5B8C\u8054\u7CFB\u4EBA\u5217\u8868\u5305\u901A\u77E5\u4E0A\u5C42\u7684\u7D2F\u8BA1\u5904\u7406\u65F6\u95F4\u548C");
    }

    /**
     * Queues the shared selfProfile object itself, not a snapshot, so later updates change what
     * was queued.
     */
    private void onUserInfoReceived(SipMessage msg) {
        WbxmlReader reader = msg.body;
        parseUserInfo(selfProfile, reader);
        outbox.addElement(selfProfile);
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
        parseUserRank(selfProfile, reader);
        outbox.addElement(selfProfile);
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
    public final synchronized void onEvent(SipMessage msg) throws Exception {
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
                    if (msg.getExpires() == item.id && msg.getSequence() == item.version) {
                        if (item.kind == 0) {
                            handleLogonResponse(item, index, msg);
                        } else if (item.kind == 4) {
                            handleSettingsResponse(item, index, msg);
                        } else if (item.kind == 19) {
                            handleGroupResponse(item, index, msg);
                        } else if (item.kind == 18) {
                            handleSelfInfo(item, index, msg);
                        } else if (item.kind == 6) {
                            handleListResponse(item, index, msg);
                        } else if (item.kind == 12 || item.kind == 26) {
                            handleBuddyUpdate(item, index, msg);
                        } else if (item.kind == 9) {
                            handleGroupDelete(item, index, msg);
                        } else if (item.kind == 8) {
                            handleGroupInfo(item, index, msg);
                        } else if (item.kind == 7) {
                            handleGroupCreate(item, index, msg);
                        } else if (item.kind == 14) {
                            handleBuddyRemove(item, index, msg);
                        } else if (item.kind == 15) {
                            handleBuddyQuery(item, index, msg);
                        } else if (item.kind == 16) {
                            handleBuddyLookup(item, index, msg);
                        } else if (item.kind == 31) {
                            onListMessageResponse(item, index, msg);
                        } else if (item.kind == 32) {
                            onListMessageUpdateResponse(item, index, msg);
                        } else if (item.kind == 20) {
                            handleCardResponse(item, index, msg);
                        } else if (item.kind == 7) {
                            handleGroupCreate(item, index, msg);
                        } else if (item.kind == 13) {
                            // kind 13 needs no handling
                        } else if (item.kind == 11) {
                            handleBuddyAdd(item, index, msg);
                        } else if (item.kind == 21) {
                            handleBlacklistResponse(item, index, msg);
                        } else if (item.kind == 23) {
                            handleUnblockResponse(item, index, msg);
                        } else if (item.kind == 37) {
                            handleDataResponse(item, index, msg);
                        } else if (item.kind == 41) {
                            handleSmsLimit(item, index, msg);
                        } else if (item.kind == 43) {
                            onSendSmsResponse(item, index, msg);
                        } else if (item.kind == 900) {
                            onSendResponse(msg, (MessageItem) item);
                        } else if (method == 5 && item.kind == 33) {
                            onInviteResponse(item, index, msg);
                        } else if (method == 4 && item.kind == 33) {
                            onInviteEndResponse(item, index, msg);
                        } else if (item.kind == 904) {
                            handleRetryOk(msg, (MessageItem) item);
                        } else if (item.kind == 913) {
                            handleInviteResult(msg, (MessageItem) item);
                        } else if (item.kind == 30) {
                            handleMatchResponse(item, index, msg);
                        } else if (item.kind == 5) {
                            handleCheckResponse(item, index, msg);
                        } else if (item.kind == 27) {
                            handleUnsubscribe(item, index, msg);
                        } else if (item.kind == 28) {
                            handleOnlineNotify(item, index, msg);
                        } else if (item.kind == 29) {
                            handleOfflineNotify(item, index, msg);
                        } else if (item.kind == 51) {
                            onArrayItemResponse(item, index, msg);
                        } else if (item.kind == 54) {
                            onApplyGroupResponse(item, index, msg);
                        } else if (item.kind == 56) {
                            onQuitGroupResponse(item, index, msg);
                        } else if (item.kind == 68) {
                            onContactRequestResponse(msg, (MessageItem) item);
                        } else if (item.kind == 44) {
                            handleProfileResponse(item, index, msg);
                        } else if (item.kind == 69) {
                            handleContactResponse(item, index, msg);
                        } else if (item.kind == 70) {
                            handleRetryAck(msg, (MessageItem) item);
                        } else if (item.kind == 925) {
                            handleMessageReply(msg, (MessageItem) item);
                        } else if (item.kind == 917) {
                            handleAddMemberResult(msg, (MessageItem) item);
                        } else if (item.kind == 907) {
                            handleStatusResponse(msg, item);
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
                handleNotification(msg, false);
            } else if (method == 1) {
                handleMessageAck(msg);
            } else if (method == 6) {
                handleIncomingChat(msg);
            } else if (method == 2) {
                handleMemberStatus(msg);
            } else if (method == 13) {
                handleStatusReply(msg);
            } else if (method == 14) {
                // Any exception from the method 14 handler is dropped, so the flush below still
                // runs.
                try {
                    handleIncomingMessage(msg);
                } catch (Exception ex) {
                }
            } else if (method == 4) {
                onInvitationCancelled(msg.getFrom(), msg.getExpires(), msg.getSequence());
            }
        } else {
            // Active incoming messages are routed as a whole, with no check of method.
            handleDisconnect(msg);
        }
        // Runs after every routed message, whichever branch handled it, so anything left in outbox
        // is passed on.
        flushOutbox();
    }

    public final synchronized void onDone() {
        // nothing to do
    }

/*
 * Persists the client's settings in MIDP record stores and sends queued envelopes from a
 * background loop. Each persistence method opens its named store through openStore, which creates
 * it if absent, lays out fixed-numbered records on first use, then overwrites them with
 * DataOutputStream-encoded bytes and releases the store in a finally block through closeStore.
 * Failures are swallowed, so callers see null, false or unchanged state instead of an exception.
 * getConfigValue lazily caches decoded SystemConfig records in static arrays. deleteStores wipes
 * every store and the shared Hashtable, and resetIfOutdated calls it when the Version store holds
 * no record.
 */
/**
 * Runnable so run can act as the sender thread. Apart from the delimiter constants, the
 * record-store helpers share no instance state with that loop.
 */
    public static byte lastIndex = -1;
    public static byte status = 0;
    /**
     * Per-record caches for getConfigValue, filled on first lookup from SystemConfig records 1 to
     * 9. parseResponse clears them after each saveSystemConfig call; deleteSystemConfig and
     * deleteStores do not, so those changes are not seen through getConfigValue.
     */
    private static String[] headerNames;
    private static String[] mobileNoCache;
    private static String[] clientCache;
    private static String[] serverCache;
    private static String[] hintsCache;
    private static String[] applicationsCache;

    static {
        cache = new Hashtable();
    }

    public final void run() {
        // Any Throwable, including one raised by onResultReceived, ends the loop and the thread without any
        // report.
        try {
            // Sends queued envelopes, then waits until notified again.
            while (!needsInit) {
                // Retried on each pass, so a handler that becomes available later is picked up on
                // the next wake.
                if (connection == null)
                    this.connection = MessageHandler.getInstance();
                if (this.outbox.size() > 0) {
                    // Each envelope is taken off the front before it is handed on, so envelopes
                    // appended during this pass are also sent. Without a connection the queue
                    // is dropped rather than kept for a retry.
                    while (this.outbox.size() > 0) {
                        Object next = this.outbox.elementAt(0);
                        this.outbox.removeElementAt(0);
                        if (this.connection != null) {
                            this.connection.onResultReceived((BaseItem) next);
                        }
                    }
                } else {
                    // wait requires holding this object's monitor, otherwise it throws
                    // IllegalMonitorStateException. The thread sleeps here until this object is
                    // notified.
                    synchronized (this) {
                        try {
                            // After waking, the loop re-checks needsInit and the outbox. A
                            // spurious wake-up just leads to another wait. The outbox is checked
                            // again under the monitor: an envelope queued (and notified) since the
                            // check above, e.g. by the synchronized onEvent, is not left waiting.
                            if (this.outbox.size() == 0)
                                wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        } catch (Throwable localException) {
        }
    }

    /**
     * Each deletion has its own try, so a store that is missing or still open elsewhere does not
     * stop the remaining deletions.
     */
    public static final void deleteStores() {
        try {
            RecordStore.deleteRecordStore("SystemConfig");
        } catch (RecordStoreException localRecordStoreException) {
        }
        try {
            RecordStore.deleteRecordStore("PhoneUriSidDomain");
        } catch (RecordStoreException localRecordStoreException) {
        }
        try {
            RecordStore.deleteRecordStore("list");
        } catch (RecordStoreException localRecordStoreException) {
        }
        try {
            RecordStore.deleteRecordStore("PGGroup");
        } catch (RecordStoreException localRecordStoreException) {
        }
        try {
            RecordStore.deleteRecordStore("Version");
        } catch (RecordStoreException localRecordStoreException) {
        }
        try {
            RecordStore.deleteRecordStore("UpdateList");
        } catch (RecordStoreException localRecordStoreException) {
        }
        try {
            RecordStore.deleteRecordStore("sound_set");
        } catch (RecordStoreException localRecordStoreException) {
        }
        try {
            RecordStore.deleteRecordStore("pGGroupSet");
        } catch (RecordStoreException localRecordStoreException) {
        }
        // The in-memory Hashtable is emptied after the stores, so both are reset together.
        if ((cache != null) && (cache.size() > 0))
            cache.clear();
    }

    /**
     * Removes only SystemConfig. The static arrays already cached by getConfigValue keep their old
     * values.
     */
    public final void deleteSystemConfig() {
        try {
            RecordStore.deleteRecordStore("SystemConfig");
        } catch (Exception localException) {
        }
    }

    /**
     * PGGroup layout: record 1 holds the name string, record 2 holds an int count followed by one
     * UTF string per row with its entries joined by delimiter, and record 3 holds an int count
     * followed by a length-prefixed int list per row.
     */
    public final void saveGroups(String paramString,
            String[][] paramArrayOfString, int[][] paramArrayOfInt) {
        RecordStore localRecordStore = openStore("PGGroup");
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream localDataOutputStream = new DataOutputStream(
                localByteArrayOutputStream);
        try {
            // On first use, seeds three records so setRecord 1 to 3 has targets. In a newly
            // created store the ids assigned are 1, 2 and 3, in that order.
            if (localRecordStore.getNumRecords() < 1) {
                // Produces a single zero byte used as placeholder content for records 2 and 3.
                localDataOutputStream.write(0);
                byte[] arrayOfByte2 = localByteArrayOutputStream
                        .toByteArray();
                byte[] arrayOfByte3 = StringUtil
                        .toBytes("0");
                localRecordStore.addRecord(arrayOfByte3, 0,
                        arrayOfByte3.length);
                localRecordStore.addRecord(arrayOfByte2, 0,
                        arrayOfByte2.length);
                localRecordStore.addRecord(arrayOfByte2, 0,
                        arrayOfByte2.length);
                // Discards the placeholder byte so it does not end up at the front of record 2.
                localByteArrayOutputStream.reset();
            }
            byte[] arrayOfByte1;
            // A null or whitespace-only name is stored as "0", so getGroupName never returns null
            // once this has run.
            if ((paramString == null) || (paramString.trim().length() == 0))
                arrayOfByte1 = StringUtil.toBytes("0");
            else arrayOfByte1 = StringUtil
                        .toBytes(paramString);
            localRecordStore.setRecord(1, arrayOfByte1, 0,
                    arrayOfByte1.length);
            if ((paramArrayOfString == null)
                    || (paramArrayOfString.length == 0))
                localDataOutputStream.writeInt(0);
            else {
                localDataOutputStream.writeInt(paramArrayOfString.length);
                StringBuffer localStringBuffer = new StringBuffer();
                // Example: rows {{"a","b"},{"c"}} are written as int 2, then UTF "a" + delimiter +
                // "b", then UTF "c".
                for (byte i = 0; i < paramArrayOfString.length; i++) {
                    for (int j = 0; j < paramArrayOfString[i].length; j++) {
                        localStringBuffer.append(paramArrayOfString[i][j]);
                        if (j != paramArrayOfString[i].length - 1) localStringBuffer
                                    .append(delimiter);
                    }
                    localDataOutputStream.writeUTF(localStringBuffer
                            .toString());
                    // Empties the buffer so each row's string starts fresh instead of accumulating
                    // the previous rows.
                    localStringBuffer.setLength(0);
                }
            }
            byte[] arrayOfByte2 = localByteArrayOutputStream.toByteArray();
            localRecordStore.setRecord(2, arrayOfByte2, 0,
                    arrayOfByte2.length);
            // Resets the buffer so record 3 does not start with record 2's bytes.
            localByteArrayOutputStream.reset();
            if ((paramArrayOfInt == null) || (paramArrayOfInt.length == 0))
                localDataOutputStream.writeInt(0);
            else {
                localDataOutputStream.writeInt(paramArrayOfInt.length);
                for (byte i = 0; i < paramArrayOfInt.length; i++) {
                    // Each row is prefixed by its own length, so rows may differ in size. Example:
                    // {{5,6},{7}} is written as ints 2, 2, 5, 6, 1, 7, which is 24 bytes.
                    localDataOutputStream.writeInt(paramArrayOfInt[i].length);
                    for (int j = 0; j < paramArrayOfInt[i].length; j++) {
                        localDataOutputStream.writeInt(paramArrayOfInt[i][j]);
                    }
                }
            }
            byte[] arrayOfByte3 = localByteArrayOutputStream.toByteArray();
            localRecordStore.setRecord(3, arrayOfByte3, 0,
                    arrayOfByte3.length);
            localByteArrayOutputStream.reset();
        } catch (Exception localException) {
        } finally {
            closeStore(localRecordStore);
        }
    }

    /**
     * Returns record 1 of PGGroup as a string: the name saved by saveGroups, or "0". Returns null
     * when the store is empty or cannot be read.
     */
    public final String getGroupName() {
        RecordStore localRecordStore = openStore("PGGroup");
        try {
            if (localRecordStore.getNumRecords() > 0) {
                byte[] arrayOfByte = localRecordStore.getRecord(1);
                String str = StringUtil
                        .bytesToString(arrayOfByte, 0, arrayOfByte.length);
                return str;
            }
        } catch (Exception localException) {
        } finally {
            closeStore(localRecordStore);
        }
        return null;
    }

    /**
     * pGGroupSet record 1 holds an int count n followed by n pairs of UTF name and boolean flag.
     * Returns the flag of the first pair whose name matches. Returns false when the name is
     * absent, the store is empty or reading fails, including a null name, whose exception is
     * caught here.
     */
    public final boolean isGroupSet(String paramString) {
        RecordStore localRecordStore = openStore("pGGroupSet");
        String str = null;
        boolean bool1 = false;
        DataInputStream localDataInputStream = null;
        try {
            if (localRecordStore.getNumRecords() <= 0)
				return false;
			byte[] arrayOfByte = localRecordStore.getRecord(1);
			ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(
					arrayOfByte);
			localDataInputStream = new DataInputStream(localByteArrayInputStream);
			int i = localDataInputStream.readInt();
			for (int k = 0; k < i; k++) {
				str = localDataInputStream.readUTF();
				bool1 = localDataInputStream.readBoolean();
				if (paramString.equals(str))
					return bool1;
			}
        } catch (Exception localException) {
        } finally {
            try {
                localDataInputStream.close();
            } catch (Exception localException1) {
            }
            closeStore(localRecordStore);
        }
        return false;
    }

    /**
     * Reads the whole pGGroupSet list, then rewrites record 1 either with the matching name's flag
     * replaced or with a new pair appended at the end.
     */
    public final void putGroupSetting(String paramString, boolean paramBoolean) {
        RecordStore localRecordStore = openStore("pGGroupSet");
        DataOutputStream localDataOutputStream = null;
        DataInputStream localDataInputStream = null;
        String[] arrayOfString = null;
        boolean[] arrayOfBoolean = null;
        int i = 0;
        int j = -1;
        try {
            // On first use, seeds record 1 with a count of 0 so the read below always finds a
            // well-formed list.
            if (localRecordStore.getNumRecords() <= 0) {
				ByteArrayOutputStream localByteArrayOutputStream1 = new ByteArrayOutputStream();
				localDataOutputStream = new DataOutputStream(localByteArrayOutputStream1);
				localDataOutputStream.writeInt(0);
				localByteArrayOutputStream1.close();
				localDataOutputStream.close();
				// toByteArray is read after close, which works because closing a
				// ByteArrayOutputStream has no effect on its buffer.
				byte[] arrayOfByte = localByteArrayOutputStream1.toByteArray();
				localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
			}
			byte[] arrayOfByte1 = localRecordStore.getRecord(1);
			ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte1);
			localDataInputStream = new DataInputStream(localByteArrayInputStream);
			i = localDataInputStream.readInt();
			arrayOfString = new String[i];
			arrayOfBoolean = new boolean[i];
			for (int k = 0; k < i; k++) {
				arrayOfString[k] = localDataInputStream.readUTF();
				arrayOfBoolean[k] = localDataInputStream.readBoolean();
				// j starts at -1 and the count i is never negative, so j == i afterwards only when
				// a match was found. With an empty list, i is 0 and j stays -1.
				if (paramString.equals(arrayOfString[k]))
					j = i;
			}
			ByteArrayOutputStream localByteArrayOutputStream2 = new ByteArrayOutputStream();
			localDataOutputStream = new DataOutputStream(localByteArrayOutputStream2);
			// Example: with stored [("a",true)], calling with ("a",false) writes count 1 and pair
			// (a,false), while calling with ("b",false) writes count 2, pair (a,true) and then
			// pair (b,false).
			if (j == i) {
				localDataOutputStream.writeInt(i);
				for (int k = 0; k < i; k++) {
					localDataOutputStream.writeUTF(arrayOfString[k]);
					// Every pair with the same name gets the new flag, so duplicates stay
					// consistent with each other.
					if (paramString.equals(arrayOfString[k])) localDataOutputStream.writeBoolean(paramBoolean);
					else localDataOutputStream.writeBoolean(arrayOfBoolean[k]);
				}
			}else {
				localDataOutputStream.writeInt(i + 1);
				for (int k = 0; k < i; k++) {
					localDataOutputStream.writeUTF(arrayOfString[k]);
					localDataOutputStream.writeBoolean(arrayOfBoolean[k]);
				}
				localDataOutputStream.writeUTF(paramString);
				localDataOutputStream.writeBoolean(paramBoolean);
			}
			localByteArrayOutputStream2.close();
			localDataOutputStream.close();
			byte[] arrayOfByte2 = localByteArrayOutputStream2.toByteArray();
			// The list is replaced as a whole. A failure before this line leaves the stored list
			// unchanged.
			localRecordStore.setRecord(1, arrayOfByte2, 0, arrayOfByte2.length);
        } catch (Exception localException) {
        } finally {
            try {
                localDataInputStream.close();
            } catch (Exception localException3) {
            }
            closeStore(localRecordStore);
        }
    }

    /**
     * Fills the given GroupListLoader from the PGGroup layout written by saveGroups. Returns true only
     * when all three records decode.
     */
    public final boolean loadGroupData(GroupListLoader paramGroupInfo) {
        boolean bool = false;
        RecordStore localRecordStore = openStore("PGGroup");
        try {
            int i = localRecordStore.getNumRecords();
            if (i > 0) {
                byte[] arrayOfByte1 = localRecordStore.getRecord(1);
                // Record 1 is the same string that getGroupName returns, and it is assigned to
                // version here.
                paramGroupInfo.version = StringUtil
                        .bytesToString(arrayOfByte1, 0, arrayOfByte1.length);
                byte[] arrayOfByte2 = localRecordStore.getRecord(2);
                DataInputStream localDataInputStream = new DataInputStream(
                        new ByteArrayInputStream(arrayOfByte2));
                i = localDataInputStream.readInt();
                // With a count of 0, categoryNames is left as it was instead of being cleared.
                if (i > 0) {
                    paramGroupInfo.categoryNames = new String[i][];
                    for (int j = 0; j < i; j++) {
                        String str = localDataInputStream.readUTF();
                        paramGroupInfo.categoryNames[j] = StringUtil.split(str,
                                delimiter);
                    }
                }
                byte[] arrayOfByte3 = localRecordStore.getRecord(3);
                // If record 2 is still the one-byte placeholder, the readInt above hits end of
                // data and the method returns false. By then version is already set, so the
                // GroupListLoader can be partly filled on failure.
                localDataInputStream = new DataInputStream(
                        new ByteArrayInputStream(arrayOfByte3));
                i = localDataInputStream.readInt();
                if (i > 0) {
                    paramGroupInfo.categoryIds = new int[i][];
                    for (int j = 0; j < i; j++) {
                        int k = localDataInputStream.readInt();
                        paramGroupInfo.categoryIds[j] = new int[k];
                        for (int l = 0; l < k; l++) {
                            paramGroupInfo.categoryIds[j][l] = localDataInputStream
                                    .readInt();
                        }
                    }
                }
                // Reached only when all three records decoded without an exception.
                bool = true;
            }
        } catch (Exception localException) {
        } catch (Throwable localThrowable) {
        } finally {
            closeStore(localRecordStore);
        }
        return bool;
    }

    /**
     * Checks only whether the Version store holds any record, never its contents. When it holds
     * none, every store is wiped and then the version record is written; this order matters
     * because deleteStores also deletes Version.
     */
    public static final void resetIfOutdated() {
        if (!hasVersion()) {
            deleteStores();
            writeVersion();
        }
    }

    /**
     * Adds the version string as record 1 on first use, otherwise overwrites record 1.
     */
    private static void writeVersion() {
        RecordStore localRecordStore = openStore("Version");
        try {
            byte[] arrayOfByte = StringUtil
                    .toBytes("2.2.0");
            if (localRecordStore.getNumRecords() < 1) localRecordStore
                        .addRecord(arrayOfByte, 0, arrayOfByte.length);
            else localRecordStore
                        .setRecord(1, arrayOfByte, 0, arrayOfByte.length);
        } catch (Exception localException) {
        } finally {
            closeStore(localRecordStore);
        }
    }

    /**
     * Opening with create enabled means this check leaves an empty Version store behind. If the
     * store cannot be opened, the resulting exception is caught and false is returned, which makes
     * resetIfOutdated wipe the stores.
     */
    private static boolean hasVersion() {
        RecordStore localRecordStore = openStore("Version");
        try {
            if (localRecordStore.getNumRecords() > 0) return true;
            return false;
        } catch (Exception localException) {
        } finally {
            closeStore(localRecordStore);
        }
        return false;
    }

    /**
     * Packs the four values into record 1 of PhoneUriSidDomain. Example: ("a","b","c","d") is
     * stored as a, separator, b, separator, c, separator, d. StringBuffer.append turns a null
     * argument into the text "null".
     */
    public final void savePhoneUriSid(String paramString1,
            String paramString2, String paramString3, String paramString4) {
        RecordStore localRecordStore = openStore("PhoneUriSidDomain");
        try {
            // Both branches build the same bytes. They differ only in adding record 1 to an empty
            // store versus overwriting the existing one.
            if (localRecordStore.getNumRecords() < 1) {
                StringBuffer localStringBuffer = new StringBuffer();
                localStringBuffer.append(paramString1);
                localStringBuffer.append(fieldSeparator);
                localStringBuffer.append(paramString2);
                localStringBuffer.append(fieldSeparator);
                localStringBuffer.append(paramString3);
                localStringBuffer.append(fieldSeparator);
                localStringBuffer.append(paramString4);
                byte[] arrayOfByte = StringUtil.toBytes(localStringBuffer
                        .toString());
                localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
            } else {
                StringBuffer localStringBuffer = new StringBuffer();
                localStringBuffer.append(paramString1);
                localStringBuffer.append(fieldSeparator);
                localStringBuffer.append(paramString2);
                localStringBuffer.append(fieldSeparator);
                localStringBuffer.append(paramString3);
                localStringBuffer.append(fieldSeparator);
                localStringBuffer.append(paramString4);
                byte[] arrayOfByte = StringUtil.toBytes(localStringBuffer
                        .toString());
                localRecordStore
                        .setRecord(1, arrayOfByte, 0, arrayOfByte.length);
            }
        } catch (Exception localException) {
        } finally {
            closeStore(localRecordStore);
        }
    }

    /**
     * Creates the store when it does not exist. Returns null on failure, and callers then fail
     * inside their own try blocks, so that path ends as a swallowed exception.
     */
    private static RecordStore openStore(String paramString) {
        RecordStore localRecordStore = null;
        try {
            localRecordStore = RecordStore.openRecordStore(paramString, true);
        } catch (Exception localException) {
            localRecordStore = null;
        }
        return localRecordStore;
    }

    // Closes the store, then runs the collector and pauses briefly.
    private static void closeStore(RecordStore paramRecordStore) {
        // A null store throws here and the exception is ignored, so the result of a failed
        // openStore can be passed in.
        try {
            paramRecordStore.closeRecordStore();
        } catch (Exception localException) {
        } finally {
            System.gc();
            try {
                Thread.currentThread();
                Thread.sleep(5L);
            } catch (Throwable localThrowable1) {
            }
        }
    }

    /**
     * Writes SystemConfig records 1 to 9, one per argument in order. Each record holds a one-byte
     * count followed by that many UTF strings. A null argument leaves its record untouched, and
     * null elements are stored as empty strings.
     */
    private void saveSystemConfig(String[] paramArrayOfString1,
            String paramString, String[] paramArrayOfString2,
            String[] paramArrayOfString3, String[] paramArrayOfString4,
            String[] paramArrayOfString5, String[] paramArrayOfString6,
            String[] paramArrayOfString7, String[] paramArrayOfString8) {
        RecordStore localRecordStore = openStore("SystemConfig");
        try {
            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream localDataOutputStream = new DataOutputStream(
                    localByteArrayOutputStream);
            byte[] arrayOfByte;
            // On first use, seeds nine one-byte placeholder records so setRecord 1 to 9 has
            // targets.
            if (localRecordStore.getNumRecords() < 1) {
                localDataOutputStream.writeByte(0);
                arrayOfByte = localByteArrayOutputStream.toByteArray();
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                localRecordStore.addRecord(arrayOfByte, 0,
                        arrayOfByte.length);
                // Drops the placeholder byte so it does not prefix record 1.
                localByteArrayOutputStream.reset();
            }
            if (paramArrayOfString1 != null) {
                // writeByte keeps only the low eight bits of the length, so the count is stored
                // correctly only for arrays of up to 255 entries.
                localDataOutputStream.writeByte(paramArrayOfString1.length);
                for (byte i = 0; i < paramArrayOfString1.length; i++) {
                    localDataOutputStream
                            .writeUTF(paramArrayOfString1[i] != null ? paramArrayOfString1[i]
                                    : "");
                }
                arrayOfByte = localByteArrayOutputStream.toByteArray();
                localRecordStore.setRecord(1, arrayOfByte, 0,
                        arrayOfByte.length);
                localByteArrayOutputStream.reset();
            }
            if (paramString != null) {
                // Record 2 holds a count of 1 and a single string, matching the count-then-strings
                // layout of the other eight records.
                localDataOutputStream.writeByte(1);
                localDataOutputStream.writeUTF(paramString);
                arrayOfByte = localByteArrayOutputStream.toByteArray();
                localRecordStore.setRecord(2, arrayOfByte, 0,
                        arrayOfByte.length);
                localByteArrayOutputStream.reset();
            }
            if (paramArrayOfString2 != null) {
                localDataOutputStream.writeByte(paramArrayOfString2.length);
				for (byte i = 0; i < paramArrayOfString2.length; i++) {
					localDataOutputStream.writeUTF(paramArrayOfString2[i] != null ? paramArrayOfString2[i] : "");
				}
				arrayOfByte = localByteArrayOutputStream.toByteArray();
				localRecordStore.setRecord(3, arrayOfByte, 0, arrayOfByte.length);
				localByteArrayOutputStream.reset();
			}
			if (paramArrayOfString3 != null) {
				localDataOutputStream.writeByte(paramArrayOfString3.length);
				for (byte i = 0; i < paramArrayOfString3.length; i++) {
					localDataOutputStream.writeUTF(paramArrayOfString3[i] != null ? paramArrayOfString3[i] : "");
				}
				arrayOfByte = localByteArrayOutputStream.toByteArray();
				localRecordStore.setRecord(4, arrayOfByte, 0, arrayOfByte.length);
				localByteArrayOutputStream.reset();
			}
			if (paramArrayOfString4 != null) {
				localDataOutputStream.writeByte(paramArrayOfString4.length);
				for (byte i = 0; i < paramArrayOfString4.length; i++) {
					localDataOutputStream.writeUTF(paramArrayOfString4[i] != null ? paramArrayOfString4[i]
									: "");
				}
				arrayOfByte = localByteArrayOutputStream.toByteArray();
				localRecordStore.setRecord(5, arrayOfByte, 0, arrayOfByte.length);
				localByteArrayOutputStream.reset();
			}
			if (paramArrayOfString5 != null) {
				localDataOutputStream.writeByte(paramArrayOfString5.length);
				for (byte i = 0; i < paramArrayOfString5.length; i++) {
					localDataOutputStream
							.writeUTF(paramArrayOfString5[i] != null ? paramArrayOfString5[i]
									: "");
				}
				arrayOfByte = localByteArrayOutputStream.toByteArray();
				localRecordStore.setRecord(6, arrayOfByte, 0, arrayOfByte.length);
				localByteArrayOutputStream.reset();
			}
			if (paramArrayOfString6 != null) {
				localDataOutputStream.writeByte(paramArrayOfString6.length);
				for (byte i = 0; i < paramArrayOfString6.length; i++) {
					localDataOutputStream
							.writeUTF(paramArrayOfString6[i] != null ? paramArrayOfString6[i]
									: "");
				}
				arrayOfByte = localByteArrayOutputStream.toByteArray();
				localRecordStore.setRecord(7, arrayOfByte, 0, arrayOfByte.length);
				localByteArrayOutputStream.reset();
			}
			if (paramArrayOfString7 != null) {
				localDataOutputStream.writeByte(paramArrayOfString7.length);
				for (byte i = 0; i < paramArrayOfString7.length; i++) {
					localDataOutputStream
							.writeUTF(paramArrayOfString7[i] != null ? paramArrayOfString7[i]
									: "");
				}
				arrayOfByte = localByteArrayOutputStream.toByteArray();
				localRecordStore.setRecord(8, arrayOfByte, 0, arrayOfByte.length);
				localByteArrayOutputStream.reset();
			}
			if (paramArrayOfString8 != null) {
				localDataOutputStream.writeByte(paramArrayOfString8.length);
				for (byte i = 0; i < paramArrayOfString8.length; i++) {
					localDataOutputStream
							.writeUTF(paramArrayOfString8[i] != null ? paramArrayOfString8[i]
									: "");
				}
				arrayOfByte = localByteArrayOutputStream.toByteArray();
				localRecordStore.setRecord(9, arrayOfByte, 0, arrayOfByte.length);
				localByteArrayOutputStream.reset();
			}
			// Streams are closed only on success. On an exception, the store is still closed in
			// finally.
			localByteArrayOutputStream.close();
			localDataOutputStream.close();
		} catch (Exception localException) {
		} finally {
			closeStore(localRecordStore);
		}
	}

	/**
	 * sound_set holds record 1 for sound and record 2 for vibration, each a single byte, 1 for on
	 * and 0 for off. Both are seeded as 1 on first use, then overwritten from the current
	 * Conversation flags.
	 */
	public static final void saveSoundSettings() {
		RecordStore localRecordStore = openStore("sound_set");
		try {
			if (localRecordStore.getNumRecords() < 1) {
				byte[] arrayOfByte2 = { 1 };
				localRecordStore.addRecord(arrayOfByte2, 0, arrayOfByte2.length);
				localRecordStore.addRecord(arrayOfByte2, 0, arrayOfByte2.length);
			}
			if (Conversation.soundEnabled) {
				byte[] arrayOfByte1 = { 1 };
				localRecordStore
						.setRecord(1, arrayOfByte1, 0, arrayOfByte1.length);
			} else {
				byte[] arrayOfByte1 = { 0 };
				localRecordStore
						.setRecord(1, arrayOfByte1, 0, arrayOfByte1.length);
			}
			if (Conversation.vibrateEnabled) {
				byte[] arrayOfByte1 = { 1 };
				localRecordStore
						.setRecord(2, arrayOfByte1, 0, arrayOfByte1.length);
			} else {
				byte[] arrayOfByte1 = { 0 };
				localRecordStore
						.setRecord(2, arrayOfByte1, 0, arrayOfByte1.length);
			}
		} catch (Exception localException) {
		} finally {
			closeStore(localRecordStore);
		}
	}

	/**
	 * Loads only when exactly two records exist. A stored byte other than 0 or 1 leaves the
	 * matching flag unchanged, and an empty record throws and is ignored.
	 */
	public static final void loadSoundSettings() {
		RecordStore localRecordStore = openStore("sound_set");
		try {
			if (localRecordStore.getNumRecords() == 2) {
				byte[] arrayOfByte = localRecordStore.getRecord(1);
				if (arrayOfByte[0] == 0)
					Conversation.soundEnabled = false;
				else if (arrayOfByte[0] == 1)
					Conversation.soundEnabled = true;
				arrayOfByte = localRecordStore.getRecord(2);
				if (arrayOfByte[0] == 0)
					Conversation.vibrateEnabled = false;
				else if (arrayOfByte[0] == 1)
					Conversation.vibrateEnabled = true;
			}
		} catch (Exception localException) {
		} finally {
			closeStore(localRecordStore);
		}
	}

	/**
	 * Maps a key to a SystemConfig record: versions 1, mobile_no 2, client 3, server 4, service_no
	 * 5, parameters 6, hints 7, client_config 8, applications 9, matching saveSystemConfig's
	 * argument order. Returns the element at paramByte. paramString must not be null, because
	 * equals is called on it outside any try.
	 */
	public static final String getConfigValue(String paramString, byte paramByte) {
		if (paramString.equals("versions")) {
			if (headerNames == null) {
				try {
					headerNames = readSystemConfigRecord((byte) 1);
					// On the first lookup, a failed read or an index out of range discards the
					// freshly loaded cache and returns null, so the next call reads the store
					// again.
					return headerNames[paramByte];
				} catch (Exception localException1) {
					headerNames = null;
				}
				return null;
			}
			// Once the cache is filled, an index out of range throws to the caller instead of
			// returning null.
			return headerNames[paramByte];
		}
		if (paramString.equals("mobile_no")) {
			if (mobileNoCache == null) {
				try {
					mobileNoCache = readSystemConfigRecord((byte) 2);
					return mobileNoCache[paramByte];
				} catch (Exception localException2) {
					mobileNoCache = null;
				}
				return null;
			}
			return mobileNoCache[paramByte];
		}
		if (paramString.equals("client")) {
			if (clientCache == null) {
				try {
					clientCache = readSystemConfigRecord((byte) 3);
					return clientCache[paramByte];
				} catch (Exception localException3) {
					clientCache = null;
				}
				return null;
			}
			return clientCache[paramByte];
		}
		if (paramString.equals("server")) {
			if (serverCache == null) {
				try {
					serverCache = readSystemConfigRecord((byte) 4);
					return serverCache[paramByte];
				} catch (Exception localException4) {
					serverCache = null;
				}
				return null;
			}
			return serverCache[paramByte];
		}
		if (paramString.equals("service_no")) {
			if (serviceNoCache == null) {
				try {
					serviceNoCache = readSystemConfigRecord((byte) 5);
					return serviceNoCache[paramByte];
				} catch (Exception localException5) {
					serviceNoCache = null;
				}
				return null;
			}
			return serviceNoCache[paramByte];
		}
		if (paramString.equals("parameters")) {
			if (errorLabels == null) {
				try {
					errorLabels = readSystemConfigRecord((byte) 6);
					return errorLabels[paramByte];
				} catch (Exception localException6) {
					errorLabels = null;
				}
				return null;
			}
			return errorLabels[paramByte];
		}
		if (paramString.equals("hints")) {
			if (hintsCache == null) {
				try {
					hintsCache = readSystemConfigRecord((byte) 7);
					return hintsCache[paramByte];
				} catch (Exception localException7) {
					hintsCache = null;
				}
				return null;
			}
			return hintsCache[paramByte];
		}
		if (paramString.equals("client_config")) {
			if (clientConfigCache == null) {
				try {
					clientConfigCache = readSystemConfigRecord((byte) 8);
					return clientConfigCache[paramByte];
				} catch (Exception localException8) {
					clientConfigCache = null;
				}
				return null;
			}
			return clientConfigCache[paramByte];
		}
		if (paramString.equals("applications")) {
			if (applicationsCache == null) {
				try {
					applicationsCache = readSystemConfigRecord((byte) 9);
					return applicationsCache[paramByte];
				} catch (Exception localException9) {
					applicationsCache = null;
				}
				return null;
			}
			// Same rule as the other keys: after the first successful load, a bad index propagates
			// to the caller.
			return applicationsCache[paramByte];
		}
		// An unrecognised key returns null without touching any store.
		return null;
	}

/*
 * Parses the server's responses for a messaging client and keeps most results in static fields.
 * parseResponse reads either a config document or a results document. For a config document, the
 * sections go through saveSystemConfig and are read back with getConfigValue into the static
 * server and portal fields, then into Config.timestamps through parseClientConfig and into
 * Conversation.pollMode. A results document only sets the current user uri. parseGroups and
 * parseBuddies turn WBXML streams into group and contact arrays, with parseBuddies sharing the
 * static cache across calls. parseFeeInfo accumulates fee or agreement text, and
 * readSystemConfigRecord reads one stored record back as strings.
 */
/**
 * Most parsed values land in static fields, so whatever the latest parse left is visible to every
 * instance until the next parse overwrites it; clientVersion is the only parsed value kept per
 * instance.
 */

    /**
     * Runs once when the class is loaded, so STATE_IDLE already reads 0 before any method here is
     * called.
     */
    static
    {
        STATE_IDLE = 0;
    }
    public static String lastUri;//server 9

    /**
     * Reads one record of the SystemConfig record store as a string array. The record is laid out
     * as one count byte followed by that many strings in DataInput UTF form, so a count byte of 2
     * followed by two UTF entries yields a two-element array.
     */
    public static final String[] readSystemConfigRecord(byte index)
    {
        RecordStore store = openStore("SystemConfig");
        try
        {
            // RMS record IDs start at 1, so index is a record ID and not a zero-based offset; this
            // check turns a too-high index into null, while an index of 0 or below passes it and
            // then makes getRecord throw, which the catch also turns into null.
            if(store.getNumRecords() < index)
                return null;
            byte record[] = store.getRecord(index);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(record));
            // The count is read as a signed byte, so a stored count above 127 comes out negative
            // and the array allocation throws, ending in a null result.
            String values[] = new String[datainputstream.readByte()];
            for(byte n = 0; n < values.length; n++)
                values[n] = datainputstream.readUTF();
            return values;
        }
        catch(Exception exception)
        {
            // Every failure, including a missing record or a truncated string, is reported as null
            // rather than thrown, so callers must treat null as no data.
            return null;
        }
        finally
        {
            // Runs on every path, including the early null return, so the store opened above is
            // always passed back to closeStore.
            closeStore(store);
        }
    }

    /**
     * Parses one XML response in one of two shapes. With flag true it is a config document whose
     * sections are saved and read back into static fields; with flag false it is a results
     * document that sets the current user uri. Reader errors propagate to the caller, apart from
     * the client-config and poll-mode steps, which are guarded.
     */
    public final void parseResponse(String s, boolean flag)
        throws Exception
    {
        // Drops everything up to and including the first ?> marker, so the reader starts after the
        // XML declaration; input without the marker is used as is.
        String marker = "?>";
        int index;
        if((index = s.indexOf(marker)) >= 0)
            s = s.substring(index + marker.length());
        InputStreamReader reader = StringUtil.toReader(s, HttpRequestTask.encoding);
        XmlReader xmlelement = new XmlReader();
        xmlelement.setInput(reader);
        xmlelement.next();
        if(flag)
        {
            // Skips forward tag by tag to the config element; the response must contain one, since
            // the loop has no exit other than an exception from the reader.
            while(!xmlelement.name.equals("config"))
                xmlelement.nextTag();
            if(xmlelement.getAttribute("", "mobile-no") != null)
                mobileNo = xmlelement.getAttribute("", "mobile-no");
            // Each section array stays null when its section is missing from the response and is
            // passed to saveSystemConfig as null.
            String clientInfo[] = null;
            String servers[] = null;
            String serviceNumbers[] = null;
            String parameters[] = null;
            String hints[] = null;
            String clientConfig[] = null;
            String httpApplications[] = null;
            // Handles each direct child of config; the code treats event 2 as an opening tag and 3
            // as a closing tag, as the paired require calls show, so this loop ends at the closing
            // config tag.
            while(xmlelement.nextTag() == 2)
            {
                if(xmlelement.name.equals("client"))
                {
                    clientVersion = xmlelement.getAttribute("", "version");
                    // Slots: 0 compatible, 1 date, 2 the install-uri size attribute, 3 the
                    // install-uri text; children that never appear leave their slots null.
                    clientInfo = new String[4];
                    int event;
                    // Reads events until the closing client tag, or until next() returns zero or
                    // less.
                    while((event = xmlelement.next()) > 0)
                    {
                        String tag = xmlelement.name;
                        if(event == 2)
                        {
                            if(tag.equals("compatible"))
                                clientInfo[0] = xmlelement.nextText();
                            else
                            if(tag.equals("date"))
                                clientInfo[1] = xmlelement.nextText();
                            else
                            if(tag.equals("install-uri"))
                            {
                                // The size attribute is read while the reader still sits on the
                                // start tag, before nextText advances it.
                                clientInfo[2] = xmlelement.getAttribute("", "size");
                                clientInfo[3] = xmlelement.nextText();
                            }
                        } else
                        if(event == 3 && tag.equals("client"))
                            break;
                    }
                    // The inner loop has already consumed the section's closing tag, so the outer
                    // loop resumes with the next sibling.
                    continue;
                }
                if(xmlelement.name.equals("servers"))
                {
                    // Ten fixed slots in the order of the tag checks below.
                    servers = new String[10];
                    int event;
                    while((event = xmlelement.next()) > 0)
                    {
                        String tag = xmlelement.name;
                        if(event == 2)
                        {
                            if(tag.equals("apply-sub-service"))
                                servers[0] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("get-general-info"))
                                servers[1] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("get-svc-order-status"))
                                servers[2] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("get-system-status"))
                                servers[3] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("get-uri"))
                                servers[4] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("sipc-proxy"))
                                servers[5] = xmlelement.nextText();
                            else
                            if(tag.equals("wap-client-sign-in"))
                                servers[6] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("sub-service"))
                                servers[7] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("group-category"))
                                servers[8] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("smartphone-adapter"))
                                servers[9] = (new StringBuffer()).append("socket://").append(xmlelement.nextText()).toString();
                        } else
                        if(event == 3 && tag.equals("servers"))
                            break;
                    }
                    continue;
                }
                if(xmlelement.name.equals("service-no"))
                {
                    // Slots 0 to 3 are help-desk, ivr, rbt and sms, kept as plain text.
                    serviceNumbers = new String[4];
                    int event;
                    while((event = xmlelement.next()) > 0)
                    {
                        String tag = xmlelement.name;
                        if(event == 2)
                        {
                            if(tag.equals("help-desk"))
                                serviceNumbers[0] = xmlelement.nextText();
                            else
                            if(tag.equals("ivr"))
                                serviceNumbers[1] = xmlelement.nextText();
                            else
                            if(tag.equals("rbt"))
                                serviceNumbers[2] = xmlelement.nextText();
                            else
                            if(tag.equals("sms"))
                                serviceNumbers[3] = xmlelement.nextText();
                        } else
                        if(event == 3 && tag.equals("service-no"))
                            break;
                    }
                    continue;
                }
                if(xmlelement.name.equals("parameters"))
                {
                    // Fifteen raw text slots in tag order; the only one converted in this method
                    // is the value read back as parameters index 2, which becomes
                    // Conversation.pollMode.
                    parameters = new String[15];
                    int event;
                    while((event = xmlelement.next()) > 0)
                    {
                        String tag = xmlelement.name;
                        if(event == 2)
                        {
                            if(tag.equals("batch-sms-max-receivers"))
                                parameters[0] = xmlelement.nextText();
                            else
                            if(tag.equals("ivr-invite-timeout"))
                                parameters[1] = xmlelement.nextText();
                            else
                            if(tag.equals("max-ivr-participants"))
                                parameters[2] = xmlelement.nextText();
                            else
                            if(tag.equals("max-msg-convert-sms"))
                                parameters[3] = xmlelement.nextText();
                            else
                            if(tag.equals("max-msg-length"))
                                parameters[4] = xmlelement.nextText();
                            else
                            if(tag.equals("max-sms-length"))
                                parameters[5] = xmlelement.nextText();
                            else
                            if(tag.equals("max-sms-unicode"))
                                parameters[6] = xmlelement.nextText();
                            else
                            if(tag.equals("single-sms-max-length"))
                                parameters[7] = xmlelement.nextText();
                            else
                            if(tag.equals("max-blacklist"))
                                parameters[8] = xmlelement.nextText();
                            else
                            if(tag.equals("max-buddies"))
                                parameters[9] = xmlelement.nextText();
                            else
                            if(tag.equals("max-buddy-list"))
                                parameters[10] = xmlelement.nextText();
                            else
                            if(tag.equals("max-chat-buddies"))
                                parameters[11] = xmlelement.nextText();
                            else
                            if(tag.equals("max-voice-clip-size"))
                                parameters[12] = xmlelement.nextText();
                            else
                            if(tag.equals("voice-clip-encoding"))
                                parameters[13] = xmlelement.nextText();
                            else
                            if(tag.equals("groupcategory-version"))
                                parameters[14] = xmlelement.nextText();
                        } else
                        if(event == 3 && tag.equals("parameters"))
                            break;
                    }
                    continue;
                }
                if(xmlelement.name.equals("hints"))
                {
                    // Seven message texts in tag order, stored untouched.
                    hints = new String[7];
                    int event;
                    while((event = xmlelement.next()) > 0)
                    {
                        String tag = xmlelement.name;
                        if(event == 2)
                        {
                            if(tag.equals("i-not-log-on"))
                                hints[0] = xmlelement.nextText();
                            else
                            if(tag.equals("i-not-online"))
                                hints[1] = xmlelement.nextText();
                            else
                            if(tag.equals("participants-not-online"))
                                hints[2] = xmlelement.nextText();
                            else
                            if(tag.equals("user-busy"))
                                hints[3] = xmlelement.nextText();
                            else
                            if(tag.equals("user-in-blacklist"))
                                hints[4] = xmlelement.nextText();
                            else
                            if(tag.equals("user-offline"))
                                hints[5] = xmlelement.nextText();
                            else
                            if(tag.equals("user-sms-status"))
                                hints[6] = xmlelement.nextText();
                        } else
                        if(event == 3 && tag.equals("hints"))
                            break;
                    }
                    continue;
                }
                if(xmlelement.name.equals("client-config"))
                {
                    // Defaults are null for mobile-no-dist and -1 for the two enable flags, so a
                    // missing item still saves a value for those flags.
                    clientConfig = new String[] {
                        null, "-1", "-1"
                    };
                    int event;
                    while((event = xmlelement.next()) > 0)
                    {
                        String tag = xmlelement.name;
                        if(event == 2)
                        {
                            // Each item must be an empty element: after its value attribute is
                            // read, nextTag has to land on the closing item tag or require throws.
                            // Items with other keys are skipped the same way.
                            if(tag.equals("item"))
                                if(xmlelement.getAttribute("", "key").equals("mobile-no-dist"))
                                {
                                    clientConfig[0] = xmlelement.getAttribute("", "value");
                                    xmlelement.nextTag();
                                    xmlelement.require(3, "", "item");
                                } else
                                if(xmlelement.getAttribute("", "key").equals("enable-search-service"))
                                {
                                    clientConfig[1] = xmlelement.getAttribute("", "value");
                                    xmlelement.nextTag();
                                    xmlelement.require(3, "", "item");
                                } else
                                if(xmlelement.getAttribute("", "key").equals("enable-addressbook-v2"))
                                {
                                    clientConfig[2] = xmlelement.getAttribute("", "value");
                                    xmlelement.nextTag();
                                    xmlelement.require(3, "", "item");
                                } else
                                {
                                    xmlelement.nextTag();
                                    xmlelement.require(3, "", "item");
                                }
                        } else
                        if(event == 3 && tag.equals("client-config"))
                            break;
                    }
                    continue;
                }
                if(xmlelement.name.equals("http-applications"))
                {
                    // Six slots; upload-share-content and addressbook-enable stay verbatim, while
                    // the four URL entries get the same http prefix rewrite as the servers
                    // section.
                    httpApplications = new String[6];
                    int event;
                    while((event = xmlelement.next()) > 0)
                    {
                        String tag = xmlelement.name;
                        if(event == 2)
                        {
                            if(tag.equals("phoenix-info-url"))
                                httpApplications[0] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("upload-share-content"))
                                httpApplications[1] = xmlelement.nextText();
                            else
                            if(tag.equals("get-addressbook-config"))
                                httpApplications[2] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("get-addressbook-info"))
                                httpApplications[3] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("set-addressbook-info"))
                                httpApplications[4] = (new StringBuffer()).append("http").append(xmlelement.nextText().substring(4)).toString();
                            else
                            if(tag.equals("addressbook-enable"))
                                httpApplications[5] = xmlelement.nextText();
                        } else
                        if(event == 3 && tag.equals("http-applications"))
                            break;
                    }
                    continue;
                }
                // An unrecognised child of config is passed over by nextText, which leaves the
                // reader at that child's end so the outer loop can continue.
                xmlelement.nextText();
            }
            // All sections are saved at once; the static fields below are then read back through
            // getConfigValue by section name and index rather than from the local arrays, so they
            // hold whatever saveSystemConfig stored.
            saveSystemConfig(null, mobileNo, clientInfo, servers, serviceNumbers, parameters, hints, clientConfig, httpApplications);
            headerNames = null;
            mobileNoCache = null;
            clientCache = null;
            serverCache = null;
            serviceNoCache = null;
            errorLabels = null;
            hintsCache = null;
            clientConfigCache = null;
            applicationsCache = null;
            apiServer = getConfigValue("server", (byte)1);
            getConfigValue("server", (byte)2);
            getConfigValue("server", (byte)4);
            portalUrl = getConfigValue("service_no", (byte)1);
            getConfigValue("applications", (byte)1);
            String sipcProxy = getConfigValue("server", (byte)5);
            lastUri = getConfigValue("server", (byte)9);
            if(sipcProxy != null && sipcProxy.trim().length() > 0)
            {
                // only checks that the proxy address carries a numeric port
                try
                {
                    StringUtil.split(sipcProxy, ":");
                    Integer.parseInt(StringUtil.split(sipcProxy, ":")[1]);
                }
                catch(NumberFormatException exception) { }
            }
            defaultUrl = getConfigValue("server", (byte)6);
            proxyHost = getConfigValue("server", (byte)7);
            clientConfigServer = getConfigValue("server", (byte)8);
            // A bad or missing client_config value must not stop the rest of the config from
            // loading, so parseClientConfig errors are swallowed here.
            try
            {
                parseClientConfig(getConfigValue("client_config", (byte)0));
            }
            catch(Exception exception1) { }
            String pollModeValue = getConfigValue("parameters", (byte)2);
            try
            {
                // Byte.parseByte throws NumberFormatException for null, non-numeric or
                // out-of-range text such as 300, so all of those fall back to 8.
                Conversation.pollMode = Byte.parseByte(pollModeValue);
            }
            catch(NumberFormatException exception2)
            {
                Conversation.pollMode = 8;
            }
            return;
        }
        // Results branch: skips to the results element, then takes the current user identity from
        // its uri or user children.
        while(!xmlelement.name.equals("results"))
            xmlelement.nextTag();
        xmlelement.require(2, "", "results");
        // Several uri or user children may appear, and each one overwrites currentUri, userUri and
        // callbackId, so the last one wins; other children are passed over with nextText.
        while(xmlelement.nextTag() == 2)
        {
            if(xmlelement.name.equals("uri"))
            {
                xmlelement.require(2, "", "uri");
                // A uri element carries the address in its value attribute and a user element in
                // its uri attribute; both are read before nextText moves past the start tag.
                currentUri = xmlelement.getAttribute("", "value");
                userUri = StringUtil.uriToNumber(currentUri);
                callbackId = StringUtil.toCallbackId(currentUri);
                xmlelement.nextText();
                xmlelement.require(3, "", "uri");
                continue;
            }
            if(xmlelement.name.equals("user"))
            {
                xmlelement.require(2, "", "user");
                currentUri = xmlelement.getAttribute("", "uri");
                userUri = StringUtil.uriToNumber(currentUri);
                callbackId = StringUtil.toCallbackId(currentUri);
                xmlelement.nextText();
                xmlelement.require(3, "", "user");
                continue;
            }
            xmlelement.nextText();
        }
        // Confirms that the loop stopped on the closing results tag; any other position makes
        // require throw.
        xmlelement.require(3, "", "results");
    }

    /**
     * Builds item.entries from a WBXML stream. Values under codes 225922 and 225923 are collected
     * into group, and every type-2 event with code 225989 turns the collected pair into one
     * GroupInfo, with the name passed through StringUtil.decode. The table is cleared after each
     * group so values never leak into the next one.
     */
    public final void parseGroups(ArrayItem item, WbxmlReader input)
    {
        Hashtable group = new Hashtable();
        Vector groups = new Vector();
        while(input.next())
        {
            // A later value under the same code overwrites an earlier one, so only the last id and
            // name before each 225989 event count.
            if(input.token != 225921)
            {
                if(input.token == 225922)
                {
                    group.put(new Integer(225922), input.text);
                } else if(input.token == 225923)
                {
                    group.put(new Integer(225923), input.text);
                }
            }
            if(input.kind == 2 && input.token == 225989)
            {
                GroupInfo groupinfo = new GroupInfo();
                groupinfo.groupNumber = StringUtil.getValue(group, 225922);
                groupinfo.groupName = StringUtil.decode(StringUtil.getValue(group, 225923));
                groups.addElement(groupinfo);
                group.clear();
            }
        }

        // With no groups found, item.entries is left as it was rather than set to an empty array.
        if (groups.size() > 0)
        {
            item.entries = new GroupInfo[groups.size()];
            Enumeration enumeration1 = groups.elements();
            // The Vector enumerates in insertion order, so groups keep their stream order.
            for (int j=0;enumeration1.hasMoreElements(); j++)
                item.entries[j] = (GroupInfo)enumeration1.nextElement();
        }
    }

    /**
     * Reads a WBXML buddy-list stream into info. Type-3 events store values in attr according to
     * their parent code. A type-2 event for the same parent then turns attr into a group (211910),
     * a contact (211912, 211914, 211916) or a cache entry (211918) and clears attr. Afterwards the
     * method builds the group array, the uri-keyed contact table and a group-by-contact membership
     * matrix, then applies the cache.
     */
    public final void parseBuddies(ExtendedItem info, WbxmlReader input)
    {
        // The synthetic groups -1 (blacklist, groupTitles[0]) and -2 (no list, groupTitles[5]) are
        // each added at most once, the first time they are needed; these flags track that.
        boolean is_empty_relation = false;
        boolean is_no_list = false;

        Vector vector = new Vector();//group list
        Vector vector1 = new Vector();//contacts
        // Each contact adds exactly one entry here, so index n matches index n of vector1; the
        // membership loop below depends on this.
        Vector vector2 = new Vector();//group codes per contact
        // Scratch table for the record being read; every branch that consumes a record clears it
        // so that fields of one record are not carried into the next.
        Hashtable attr = new Hashtable();

        while (input.next()) 
        {
            if (input.kind == 3)
            {
                // The user id goes straight to info and is not part of any record.
                if (input.lastTag == 211908)
                {
                    if (input.token == 211841)
                    {
                        info.name = input.text;
                    }
                }
                else if(input.lastTag == 211910)
                {
                    if(input.token == 211842)
                    {
                        attr.put("id",input.text);
                    }
                    else if(input.token == 211843)
                    {
                        attr.put("name",input.text);
                    }
                }
               else if(input.lastTag == 211912
                  || input.lastTag == 211914
                  || input.lastTag == 211916
                  || input.lastTag == 211918)
               {
                   if(input.token == 211844)
                   {
                       attr.put("uri",input.text);
                   }
                   else if(input.token == 211845)
                   {
                       attr.put("local-name",input.text);
                   }
                   else if(input.token == 211846)
                   {
                       attr.put("buddy-lists",input.text);
                   }
                   else if(input.token == 211847)
                   {
                       attr.put("relation-status",input.text);
                   }
               }
            } 
            else if (input.kind == 2)
            {
                if (input.lastTag == 211910)
                {
                    // The group id text must be a number in byte range, or Byte.parseByte throws
                    // and the whole parse aborts.
                    ContactInfo contactinfo = new ContactInfo(Byte.parseByte((String)attr.get("id")), (String)attr.get("name"));
                    vector.addElement(contactinfo);
                    attr.clear();
                } 
                else if(input.lastTag == 211912
                    || input.lastTag == 211914
                    ||input.lastTag == 211916)
                {
                    String friend_id = null;
                    String local_name = null;
                    byte relation_status = -1;
                    byte group_code = -1;

                    if (attr.containsKey("uri"))
                        friend_id = (String)attr.get("uri");
                    if (attr.containsKey("local-name"))
                        local_name = (String)attr.get("local-name");
                    // relation_status stays -1 when the record has no relation-status value.
                    if (attr.containsKey("relation-status"))
                        relation_status = Byte.parseByte((String)attr.get("relation-status"));
                    // The parent code fixes group_code: 211912 gives 0, 211914 gives 1, and 211916
                    // gives 2 and also forces relation_status to 1 whatever the stream said.
                    switch (input.lastTag)
                    {
                        case 211912:
                            group_code = 0;
                            break;
                        case 211914:
                            group_code = 1;
                            break;
                        case 211916: //black list
                            group_code = 2;
                            relation_status = 1;
                            break;
                        default:
                            break;
                    }
                    vector1.addElement(new ContactInfo(friend_id, null, local_name, relation_status, group_code));
                    //black list
                    if (input.lastTag == 211916) 
                    {
                        // All blacklisted contacts go into group -1, which is appended to the
                        // group list the first time one is met.
                        if (!is_empty_relation) 
                        {
                            is_empty_relation = true;
                            vector.addElement(new ContactInfo((byte)-1, BuddyList.groupTitles[0]));
                        }
                        vector2.addElement(new byte[] {(byte)-1 });
                    }
                    else
                    {
                        String groups = (String)attr.get("buddy-lists");
                        boolean has_list = false;
                        byte abyte[];
                        // matchCodes turns the buddy-lists text into group ids and is passed only
                        // the groups read so far. A missing or empty text, a null result or an
                        // empty array all send the contact to group -2 instead.
                        if (groups != null && groups.trim().length() != 0 && (abyte = matchCodes(groups, vector)) != null && abyte.length > 0) 
                        {
                            vector2.addElement(abyte);
                            has_list = true;
                        }
                        if (!has_list)
                        {
                            if (!is_no_list) {
                                is_no_list = true;
                                vector.addElement(new ContactInfo((byte)-2, BuddyList.groupTitles[5]));
                            }
                            vector2.addElement(new byte[] {
                                (byte)-2
                            });
                        }
                    }
                    attr.clear();
                }
                else if(input.lastTag == 211918)
                {
                    String local_name = (String)attr.get("local-name");
                    cache.put((String)attr.get("uri"), local_name != null ? local_name : "");
                    attr.clear();
                }
            }
        }
        //get group list
        info.children = new ContactInfo[vector.size()];
        for (int n = 0; n < info.children.length; n++)
            info.children[n] = (ContactInfo)vector.elementAt(n);

        //get Friend list
        info.attributes = new Hashtable(vector1.size());
        // uris keeps stream order, including any duplicate uri, while contacts keeps one entry per
        // uri with the later one winning; every contact needs a uri, since Hashtable rejects a
        // null key.
        info.labels = new String[vector1.size()];
        for (int n1 = 0; n1 < vector1.size(); n1++)
        {
            String s4 = ((ContactInfo)vector1.elementAt(n1)).uri;
            info.labels[n1] = s4;
            info.attributes.put(s4, vector1.elementAt(n1));
        }

        // set group index
        info.flags = new boolean[info.children.length][vector1.size()];
        // membership[g][c] is true when contact c lists the group at index g. With groups of ids
        // 0, 3 and -2 and a contact at index 4 whose codes are {3}, only membership[1][4] is set;
        // a code that matches no group id is ignored.
        for (int n2 = 0; n2 < vector2.size(); n2++)
        {
            byte contact_ref[] = (byte[])vector2.elementAt(n2);
            for(int n3=0;n3<contact_ref.length; n3++)
            {
                for (int n4 = 0; n4 < info.children.length; n4++)
                    if (contact_ref[n3] == info.children[n4].groupType)
                    {
                        info.flags[n4][n2] = true;
                        break;
                    }
            }

        }

        // Walks the whole shared cache, including uris added by earlier calls: the conversations
        // findMatches returns for each cached uri are hidden, and a contact with that uri in this
        // list is marked visible.
        for (Enumeration enumeration1 = cache.keys(); enumeration1.hasMoreElements();)
        {
            String s5 = (String)enumeration1.nextElement();
            Vector conv = ConversationList.getInstance().findMatches(s5, false);
            if (conv != null)
            {
                for (int n4 = 0; n4 < conv.size(); n4++)
                {
                    Conversation conv1 = (Conversation)conv.elementAt(n4);
                    conv1.visible = false;
                }
            }
            if (info.attributes.containsKey(s5))
                ((ContactInfo)info.attributes.get(s5)).isVisible = true;
        }

    }

    /**
     * Collects the s and e attributes of every d tag of token kind 0 into one flat list and stores
     * them as Config.timestamps, so each pair sits at an even and the following odd index: two d
     * tags with s=10,e=20 and s=30,e=40 give {10, 20, 30, 40}.
     */
    public final void parseClientConfig(String s)
        throws Exception
    {
        Vector vector = new Vector(8);
        XmlParser xmlparser = new XmlParser(s);
        do
        {
            if(!xmlparser.next())
                break;
            if(xmlparser.tokenKind == 0 && xmlparser.currentTag.equals("d"))
            {
                vector.addElement(xmlparser.getAttribute("s"));
                vector.addElement(xmlparser.getAttribute("e"));
            }
        } while(true);
        // The new array is assigned before it is filled, so a missing or non-numeric attribute
        // makes Long.parseLong throw and leaves the remaining slots at zero.
        Config.timestamps = new long[vector.size()];
        for(int byte0 = 0; byte0 < vector.size(); byte0++)
            Config.timestamps[byte0] = Long.parseLong((String)vector.elementAt(byte0));

    }

    /**
     * Reads the fee results document into feeText. Each fee element adds its text attribute on a
     * new line after any existing text, so fees A and B after a null start give A, newline, B. An
     * agreement element replaces everything gathered so far with its own text content, and a fee
     * after it is appended to that agreement text.
     */
    public final void parseFeeInfo(String s)
        throws Exception
    {
        InputStreamReader inputstreamreader = StringUtil.toReader(s, HttpRequestTask.encoding);
        XmlReader xmlelement = new XmlReader();
        xmlelement.setInput(inputstreamreader);
        xmlelement.next();
        while(!xmlelement.name.equals("results"))
            xmlelement.nextTag();
        xmlelement.require(2, "", "results");
        while(xmlelement.nextTag() == 2)
        {
            if(xmlelement.name.equals("fee"))
            {
                xmlelement.require(2, "", "fee");
                // feeText is not reset when the method starts, so the first fee of a second call
                // is appended to the previous call's result.
                if(feeText != null)
                    feeText = (new StringBuffer()).append(feeText).append("\n").append(xmlelement.getAttribute("", "text")).toString();
                else
                    feeText = xmlelement.getAttribute("", "text");
                // A fee element must be empty: nextTag has to reach its closing tag or require
                // throws.
                xmlelement.nextTag();
                xmlelement.require(3, "", "fee");
                continue;
            }
            if(xmlelement.name.equals("agreement"))
            {
                xmlelement.require(2, "", "agreement");
                feeText = null;
                feeText = xmlelement.nextText();
                xmlelement.require(3, "", "agreement");
            }
        }
        // Requires the loop to stop on the closing results tag, otherwise require throws.
        xmlelement.require(3, "", "results");
    }

/*
 * Turns WBXML token streams from a WbxmlReader into model objects: profiles, contact lists, group
 * records, notices and settings. Each reader method pulls events with reader.next() until it
 * returns false, and picks fields by the event's token, lastTag and kind, so one token number
 * can mean different things under different parents. Some methods keep state across events in
 * locals, such as the last field name or the ContactInfo being built, and append it when a kind 2
 * event with a set token arrives; others let readUntil gather one record's tags into a Hashtable
 * at a time. Several methods also write this class's own fields (contactFlags, sessionType) or its
 * static STATE_ bytes, which every instance shares. readPayload routes a message to one of the
 * readers by its type.
 */


    public Vector items;
    public static UserProfile currentProfile;

    public boolean running;
    /**
     * Set from element 1 of findBuddyGroups' result, cast to Byte, when an "sms" value is read for
     * the own entry in readContacts or in applySettingResponse.
     */
    public byte sessionType;

    /**
     * Six slots in the order phone, birthday, contact, buddy, ivr, email, as filled by
     * readContactFlags, which replaces the whole array rather than editing it.
     */
    public String[] contactFlags = {"0", "1", "1", "2", "2", "1"};

    private static String[] labels;

    /**
     * Copies text from kind 3 events whose parent token is 735170 into the profile and skips every
     * other event. A null text leaves the field as it was; kind goes through Byte.parseByte, so a
     * non-numeric or out-of-range value such as "200" throws NumberFormatException out of the
     * method.
     */
    public final void readProfile(UserProfile profile, WbxmlReader reader) {
        while (reader.next()) {
            if (reader.lastTag == 735170 && reader.kind == 3) {
                        if (reader.token == 735129) {
                            if (reader.text != null) {
                            }
                        } else if (reader.token == 735104) {
                            if (reader.text != null) {
                                profile.name = reader.text;
                            }
                        } else if (reader.token == 735105) {
                            if (reader.text != null) {
                                profile.url = reader.text;
                            }
                        } else if (reader.token == 735106) {
                            if (reader.text != null) {
                                profile.kind = Byte.parseByte(reader.text);
                            }
                        } else if (reader.token == 735107) {
                            if (reader.text != null) {
                                profile.title = reader.text;
                            }
                        } else if (reader.token == 735108) {
                            if (reader.text != null) {
                                profile.address = reader.text;
                            }
                        } else if (reader.token == 735113) {
                            if (reader.text != null) {
                            }
                        }
                    }
        }
    }

    /**
     * Builds one ContactInfo per entry: a uri event under parent 216772 starts it, the events that
     * follow fill it, and a kind 2 event with token 216772 appends it to contacts.items. fieldName
     * and skipFlag live across events, so each kind 4 value is read against the most recent field
     * name event.
     */
    public final void readContacts(NodeList contacts, WbxmlReader reader) {
        String fieldName = null;
        int skipFlag = 0;
        ContactInfo info = null;

        while (reader.next()) {
            if (reader.kind == 3) {
                if (reader.lastTag == 216772) {
                    if (reader.token == 216705) {
                        // Matching currentUri sets skipFlag instead of starting a ContactInfo, so
                        // the events handled below update this session rather than a contact.
                        if (reader.text.equals(currentUri)) {
                            // the user's own entry
                            skipFlag = 1;
                        } else {
                            skipFlag = 0;
                            info = new ContactInfo();
                            info.uri = reader.text;
                        }
                    } else if (skipFlag == 0 && reader.token == 216706) {
                        String status = reader.text;
                        // Only "404" and "200" change useUriName; any other status leaves the
                        // ContactInfo default.
                        if (status.equals("404")) {
                            info.useUriName = false;
                        } else if (status.equals("200")) {
                            info.useUriName = true;
                        }
                    }
                }

                // While skipFlag is set, only field names and the group event are looked at, and
                // the continue keeps these events out of the contact branch below, where info
                // would be written.
                if (skipFlag != 0) {
                    if (reader.lastTag == 216775) {
                        if (reader.token == 216704) {
                            fieldName = reader.text;
                        }
                    } else if (reader.lastTag == 216773) {
                        if (reader.token == 216711) {
                            if (reader.text != null && reader.text.trim().length() != 0) {
                                String groupVal = reader.text;
                                groupVal.indexOf("temp-group");
                            }
                        }
                    }
                    continue;
                }

                if (skipFlag == 0) {
                    if (reader.lastTag == 216773) {
                        if (reader.token == 216707) {
                            info.clientTag = reader.text;
                        } else if (reader.token == 216708) {
                            // Integer.parseInt of the text, so a non-numeric status throws out of
                            // the method.
                            info.presenceStatus = Integer.parseInt(reader.text);
                        } else if (reader.token == 216709) {
                        } else if (reader.token == 216711) {
                            // A non-blank group value marks pendingAdd and sets blocked when it
                            // contains "temp-group": "temp-group" gives blocked true, "friends"
                            // gives false. A blank or null value clears blocked but leaves
                            // pendingAdd untouched.
                            if (reader.text != null && reader.text.trim().length() != 0) {
                                String groupVal = reader.text;
                                info.pendingAdd = true;
                                info.blocked = groupVal.indexOf("temp-group") != -1;
                            } else {
                                info.blocked = false;
                            }
                        }
                    } else if (reader.lastTag == 216774) {
                        if (reader.token == 216712) {
                            info.nickname = reader.text;
                        } else if (reader.token == 216713) {
                            info.intro = reader.text;
                        } else if (reader.token == 216714) {
                        }
                    } else if (reader.lastTag == 216775) {
                        if (reader.token == 216704) {
                            fieldName = reader.text;
                        }
                    } else if (reader.lastTag == 216777) {
                    }
                }
            } else if (reader.kind == 4) {
                // A kind 4 event carries the value for the last field name read; "sms" goes to
                // sessionType for the own entry or to groupName otherwise, while "mobile-no" and
                // "score-level" only apply to other contacts.
                if (fieldName != null) {
                    if (fieldName.equals("sms")) {
                        if (skipFlag != 0) {
                            sessionType = ((Byte) findBuddyGroups(reader.text)[1]).byteValue();
                        } else {
                            info.groupName = reader.text;
                        }
                    } else if (fieldName.equals("mobile-no")) {
                        if (skipFlag == 0) {
                            info.mobile = reader.text;
                        }
                    } else if (fieldName.equals("score-level")) {
                        if (skipFlag == 0) {
                            String levelStr = reader.text;
                            // Blank levels are skipped; other text goes through Integer.parseInt
                            // and throws NumberFormatException if it is not numeric.
                            if (levelStr != null && levelStr.trim().length() > 0) {
                                info.groupIndex = Integer.parseInt(levelStr);
                            }
                        }
                    }
                }
            } else if (reader.kind == 2 && reader.token == 216772) {
                if (skipFlag == 0) {
                    contacts.items.addElement(info);
                }
            }
        }
    }

    /**
     * Parses "key=value" pairs separated by ";" from text under either of two parent tokens.
     * Example: "phone=3;email=0" yields {"3","1","1","2","2","0"}; unknown keys are ignored.
     */
    public final void readContactFlags(WbxmlReader reader) throws Exception {
        String flagStr = null;
        // Starts from fresh defaults on every call, so a key missing from this response reverts to
        // its default instead of keeping the previous contactFlags value.
        String[] fields = {"0", "1", "1", "2", "2", "1"};

        while (reader.next()) {
            if (reader.lastTag == 741314 || reader.lastTag == 741826) {
                if (reader.kind == 3 && (reader.token == 741250 || reader.token == 741760)) {
                    flagStr = reader.text;
                    if (flagStr == null) continue;
                    String[] entries = StringUtil.split(flagStr, ";");
                    for (byte i = 0; i < entries.length; i = (byte)(i + 1)) {
                        String[] kv = StringUtil.split(entries[i], "=");
                        if (kv[0].equals("phone")) {
                            fields[0] = kv[1];
                        } else if (kv[0].equals("birthday")) {
                            fields[1] = kv[1];
                        } else if (kv[0].equals("contact")) {
                            fields[2] = kv[1];
                        } else if (kv[0].equals("buddy")) {
                            fields[3] = kv[1];
                        } else if (kv[0].equals("ivr")) {
                            fields[4] = kv[1];
                        } else if (kv[0].equals("email")) {
                            fields[5] = kv[1];
                        }
                    }
                }
            }
        }
        // Assigned only after the whole stream is read; if anything above throws, contactFlags
        // keeps its old array.
        contactFlags = fields;
    }

    /**
     * Reads the same ";"-separated "key=value" format and writes the static STATE_ bytes, so the
     * result is seen by every ChatSession. Example: "ivr=2;presence=0" sets STATE_NONE to 2 and
     * STATE_READY to 0 and leaves the other two as they were.
     */
    public final void readLevels(WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.lastTag == 741571) {
                if (reader.kind == 3) {
                    if (reader.token == 741507) {
                        if (reader.text != null) {
                            String[] entries = StringUtil.split(reader.text, ";");
                            for (short i = 0; i < entries.length; i = (short)(i + 1)) {
                                String[] kv = StringUtil.split(entries[i], "=");
                                if (kv[0].equals("ivr")) {
                                    STATE_NONE = Byte.parseByte(kv[1]);
                                } else if (kv[0].equals("identity")) {
                                    STATE_IDLE = Byte.parseByte(kv[1]);
                                } else if (kv[0].equals("phone")) {
                                    // The phone and email values are parsed and discarded, so a
                                    // non-numeric value still throws NumberFormatException and
                                    // ends the parse.
                                    Byte.parseByte(kv[1]);
                                } else if (kv[0].equals("email")) {
                                    Byte.parseByte(kv[1]);
                                } else if (kv[0].equals("birthday")) {
                                    STATE_ACTIVE = Byte.parseByte(kv[1]);
                                } else if (kv[0].equals("presence")) {
                                    STATE_READY = Byte.parseByte(kv[1]);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads one record per readUntil call, each bounded by limitToken, and appends a ContactInfo
     * for every record until readUntil returns false. A result of "200" with token 736665 equal to
     * "0", or any result other than "200", yields a bare entry holding only uri, with useUriName
     * false and modified true.
     */
    public final void readResponses(ListMessage resultList, WbxmlReader reader, int limitToken) throws Exception {
        String uri = null;
        String resultCount = null;
        String avatarUrl = null;

        Hashtable tagMap = new Hashtable();
        boolean p;
        while (true) {
            // Cleared before each record so tags from an earlier record never fill fields of the
            // next one.
            tagMap.clear();
            p = reader.readUntil(limitToken, tagMap);
            if (!p) return;

            uri = (String) tagMap.get(new Integer(736642));
            resultCount = (String) tagMap.get(new Integer(736645));
            if (resultCount.equals("200")) {
                ContactInfo info;
                String disabled = (String) tagMap.get(new Integer(736665));
                if (disabled != null && disabled.equals("0")) {
                    info = new ContactInfo();
                    info.uri = uri;
                    info.useUriName = false;
                    info.modified = true;
                    resultList.items.addElement(info);
                } else {
                    info = new ContactInfo();
                    avatarUrl = (String) tagMap.get(new Integer(736643));
                    info.avatarUrl = avatarUrl;
                    info.uri = uri;

                    // modified stays false only when the buddy list already holds this uri with an
                    // equal avatarUrl; a new uri or a changed avatar sets it.
                    ContactInfo existing = (ContactInfo) BuddyList.getInstance().buddyMap
                            .get(info.uri);
                    if (existing != null && existing.avatarUrl.equals(info.avatarUrl)) {
                        // avatars match — no modification
                    } else {
                        info.modified = true;
                    }

                    info.mobile = (String) tagMap.get(new Integer(736647));
                    info.nickname = (String) tagMap.get(new Integer(736648));
                    info.remark = (String) tagMap.get(new Integer(736646));
                    info.intro = (String) tagMap.get(new Integer(736655));

                    info.phones[0] = (String) tagMap.get(new Integer(736669));
                    info.phones[1] = (String) tagMap.get(new Integer(736670));
                    info.phones[2] = (String) tagMap.get(new Integer(736671));

                    String zone = (String) tagMap.get(new Integer(736672));
                    // A blank or missing zone leaves index at its default; other text that is not
                    // a number throws NumberFormatException out of the method.
                    if (zone != null && zone.trim().length() > 0) {
                        info.index = Integer.parseInt(zone);
                    }

                    String showMail = (String) tagMap.get(new Integer(736651));
                    // email is copied only when token 736651 is "1"; otherwise it stays unset even
                    // if the address is present.
                    if (showMail != null && showMail.equals("1")) {
                        info.email = (String) tagMap.get(new Integer(736650));
                    }

                    String genderStr = (String) tagMap.get(new Integer(736649));
                    if (genderStr != null && genderStr.trim().length() > 0) {
                        try {
                            info.sex = Byte.parseByte(genderStr);
                        } catch (NumberFormatException ex) {
                            // bad value — ignore
                        }
                    }

                    // ready is set only when the tag is present, "1" giving true and anything else
                    // false.
                    String ready = (String) tagMap.get(new Integer(736664));
                    if (ready != null) {
                        info.ready = ready.equals("1");
                    }

                    resultList.items.addElement(info);
                }
            } else {
                ContactInfo info = new ContactInfo();
                info.uri = uri;
                info.useUriName = false;
                info.modified = true;
                resultList.items.addElement(info);
            }
        }
    }

    /**
     * Token checks ignore kind and lastTag, so every event carrying a listed token overwrites
     * its field and the last one wins. Blank type text is skipped and non-numeric type text is
     * swallowed, leaving group.status as it was.
     */
    public final void readSummary(GroupEntry group, WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.token == 738690) {
                group.uri = reader.text;
            } else if (reader.token == 739456 || reader.token == 739200 || reader.token == 738946) {
                String typeStr = reader.text;
                try {
                    if (typeStr.trim().length() > 0) {
                        group.status = Byte.parseByte(typeStr);
                    }
                } catch (NumberFormatException ex) {
                    // bad type
                }
            } else if (reader.token == 739457 || reader.token == 738944) {
                group.name = reader.text;
            }
        }
    }

    /**
     * count goes through Byte.parseByte, so it must lie in -128..127; "200" throws
     * NumberFormatException, which is not caught here. flag gets -100 when its text is blank or
     * null, which records that no value came.
     */
    public final void readDetails(GroupItem group, WbxmlReader reader) throws Exception {
        String maxStr = null;
        while (reader.next()) {
            if (reader.token == 739977) {
                group.name = reader.text;
            } else if (reader.token == 739968) {
                group.groupName = reader.text;
            } else if (reader.token == 739969) {
                maxStr = reader.text;
                if (maxStr.trim().length() > 0) {
                    group.count = Byte.parseByte(maxStr);
                }
            } else if (reader.token == 739970) {
                group.description = reader.text;
            } else if (reader.token == 739971) {
                String s = reader.text;
                if (s != null && s.trim().length() > 0) {
                    group.flag = Byte.parseByte(s);
                } else {
                    group.flag = -100;
                }
            }
        }
    }

    /**
     * Each event is handled inside its own try, so a NumberFormatException from flag or count
     * skips just that event and the loop goes on.
     */
    public final void readInfo(GroupItem group, WbxmlReader reader) throws Exception {
        String temp;
        while (reader.next()) {
            try {
                if (reader.token == 737161) {
                    group.name = reader.text;
                }

                // Token 737152 means different things by parent: under 737220 it sets type 12 and
                // groupName, under 737222 it sets type 26 and code, and under any other parent it
                // is skipped.
                if (reader.token == 737152) {
                    if (reader.lastTag == 737220) {
                        group.kind = 12;
                        group.groupName = reader.text;
                    } else {
                        if (reader.lastTag != 737222) continue;
                        group.kind = 26;
                        group.code = reader.text;
                    }
                } else if (reader.token == 737153) {
                    group.description = reader.text;
                } else if (reader.token == 737154) {
                    if (reader.text != null && reader.text.trim().length() > 0) {
                        group.flag = StringUtil.toByte(reader.text);
                    }
                } else if (reader.token == 737162) {
                    temp = reader.text;
                    if (temp.trim().length() > 0) {
                        group.count = Integer.parseInt(temp);
                    }
                }
            } catch (NumberFormatException e) {
                continue;
            }
        }
    }

    /**
     * Like the methods that follow it, maps a pair of tokens onto the group, and later events
     * overwrite earlier ones.
     */
    public final void applyGroupResponse(GroupItem group, WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.token == 737409) {
                group.name = reader.text;
            } else if (reader.token == 737408) {
                group.groupName = reader.text;
            }
        }
    }

    public final void applyBuddyResponse(GroupItem group, WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.token == 737665) {
                group.name = reader.text;
            } else if (reader.token == 737664) {
                group.groupName = reader.text;
            }
        }
    }

    /**
     * Stores the second token in code, not in groupName as the two methods above do.
     */
    public final void applyBlockResponse(GroupItem group, WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.token == 737921) {
                group.name = reader.text;
            } else if (reader.token == 737920) {
                group.code = reader.text;
            }
        }
    }

    /**
     * Fills text, url and label of the notice from three tokens; absent tokens leave those fields
     * unchanged.
     */
    public final void readLink(NotifyMessage notify, WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.token == 738690) {
                notify.text = reader.text;
            } else if (reader.token == 738688) {
                notify.url = reader.text;
            } else if (reader.token == 738689) {
                notify.label = reader.text;
            }
        }
    }

    /**
     * members is created only on a kind 1 event with token 740547 or 740803, and an existing
     * Vector is reused without clearing, so member tokens append to whatever it already holds.
     * Member tokens need that vector to exist before they arrive.
     */
    public final void applyUnblockResponse(GroupItem group, WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.token == 740482 || reader.token == 740737) {
                group.name = reader.text;
            } else if (reader.kind == 1 && (reader.token == 740547 || reader.token == 740803)) {
                if (group.members == null) {
                    group.members = new Vector(3);
                }
            } else if (reader.token == 740480 || reader.token == 740736) {
                group.members.addElement(reader.text);
            }
        }
    }

    /**
     * index comes from parent 735939; under parent 735940 a field name event is followed by a kind
     * 4 value, and only the "sms" value is used, written to sessionType as readContacts does.
     */
    public final void applySettingResponse(GroupItem group, WbxmlReader reader) throws Exception {
        String field = null;
        while (reader.next()) {
            if (reader.lastTag == 735939) {
                if (reader.kind == 3 && reader.token == 735872) {
                    group.index = Integer.parseInt(reader.text);
                }
            } else if (reader.lastTag == 735940) {
                if (reader.kind == 3 && reader.token == 735874) {
                    field = reader.text;
                } else if (reader.kind == 4 && field != null && field.equals("sms")) {
                    sessionType = ((Byte) findBuddyGroups(reader.text)[1]).byteValue();
                }
            }
        }
    }

    /**
     * Each field accepts either of two tokens, and the last matching event wins.
     */
    public final void applyProfileResponse(GroupItem group, WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.token == 733569 || reader.token == 733825) {
                group.name = reader.text;
            } else if (reader.token == 733568 || reader.token == 733824) {
                group.groupName = reader.text;
            }
        }
    }

    /**
     * Each record bounded by token 744902 becomes one ContactInfo appended to entries.entries; the
     * loop ends when readUntil returns false.
     */
    public final void readSubscriptions(EntryList entries, WbxmlReader reader) throws Exception {
        String key;
        ContactInfo info;
        Hashtable tagMap = new Hashtable();
        boolean p;
        while (true) {
            tagMap.clear();
            p = reader.readUntil(744902, tagMap);
            if (!p) return;

            key = null;
            info = new ContactInfo();
            info.uri = StringUtil.getValue(tagMap, 744842);
            info.nickname = StringUtil.getValue(tagMap, 744833);
            String genderStr = StringUtil.getValue(tagMap, 744836);
            info.sex = StringUtil.toByte(genderStr);
            info.age = StringUtil.getValue(tagMap, 744843);
            info.intro = StringUtil.getValue(tagMap, 744844);
            key = StringUtil.getValue(tagMap, 744840);
            // Only "0" gives presenceStatus 400; any other value, including a missing one, gives
            // 0, and calling equals on the constant does not fail on null.
            if ("0".equals(key)) {
                info.presenceStatus = 400;
            } else {
                info.presenceStatus = 0;
            }
            entries.entries.addElement(info);
        }
    }

    /**
     * Builds one ContactInfo and appends it on the kind 2 event with token 738244, then returns at
     * once and leaves later events in the reader; if the stream ends first, nothing is appended.
     */
    public final void readNote(ListMessage notify, WbxmlReader reader) throws Exception {
        ContactInfo info = new ContactInfo();

        while (reader.next()) {
            if (reader.token == 738194) {
                info.avatarUrl = reader.text;
            } else if (reader.token == 738176) {
                info.uri = reader.text;
            } else if (reader.token == 738177) {
                info.localName = reader.text;
                // hidden becomes true whenever a local name is present, even an empty one.
                if (info.localName != null) {
                    info.hidden = true;
                }
            } else if (reader.kind == 2 && reader.token == 738244) {
                notify.items.addElement(info);
                return;
            }
        }
    }

    /**
     * Maps role to memberStatus: 1 gives 3, 2 gives 5 and 3 gives 4; any other role leaves
     * memberStatus unchanged. A non-numeric role throws NumberFormatException.
     */
    public final void readStatus(GroupInfo group, WbxmlReader reader) throws Exception {
        while (reader.next()) {
            if (reader.token == 746371) {
                group.role = Byte.parseByte(reader.text);
                switch (group.role) {
                    case 1:
                        group.memberStatus = 3;
                        break;
                    case 2:
                        group.memberStatus = 5;
                        break;
                    case 3:
                        group.memberStatus = 4;
                        break;
                }
            } else if (reader.token == 746368) {
                group.groupNumber = reader.text;
            }
        }
    }

    /**
     * Collects tag texts into tagMap and, on each kind 2 event under parent 745666, turns them
     * into a GroupInfo and clears the map for the next row. At the end it copies the rows, in
     * order, into container.entries; no rows gives a zero-length array.
     */
    public final void readTable(ArrayItem container, WbxmlReader reader) throws Exception {
        Vector groups = new Vector();
        Hashtable tagMap = new Hashtable();
        while (reader.next()) {
            if (reader.token == 745606) {
                // These two values are parsed and discarded, so non-numeric text throws
                // NumberFormatException.
                Integer.parseInt(reader.text);
            } else if (reader.token == 745607) {
                Integer.parseInt(reader.text);
            }

            if (reader.token == 745608) {
                tagMap.put(new Integer(745608), reader.text);
            } else if (reader.token == 745609) {
                tagMap.put(new Integer(745609), reader.text);
            } else if (reader.token == 745601) {
                tagMap.put(new Integer(745601), reader.text);
            } else if (reader.token == 745610) {
                tagMap.put(new Integer(745610), reader.text);
            } else if (reader.token == 745613) {
                tagMap.put(new Integer(745613), reader.text);
            } else if (reader.token == 745614) {
                tagMap.put(new Integer(745614), reader.text);
            } else if (reader.token == 745611) {
                tagMap.put(new Integer(745611), reader.text);
            } else if (reader.token == 745612) {
                tagMap.put(new Integer(745612), reader.text);
            }

            if (reader.kind == 2 && reader.lastTag == 745666) {
                GroupInfo group = new GroupInfo();
                group.groupNumber = StringUtil.getValue(tagMap, 745608);
                group.groupName = StringUtil.getValue(tagMap, 745609);
                String catCode = StringUtil.getValue(tagMap, 745601);
                // category, memberCount and maxMembers go through Integer.parseInt, so a
                // non-numeric value in any row throws and ends the whole table before
                // container.entries is set.
                group.category = Integer.parseInt(catCode);
                group.description = StringUtil.getValue(tagMap, 745610);
                String verifyModeStr = StringUtil.getValue(tagMap, 745613);
                group.verifyMode = StringUtil.toByte(verifyModeStr);
                StringUtil.getValue(tagMap, 745614);
                String memberCountStr = StringUtil.getValue(tagMap, 745611);
                group.memberCount = Integer.parseInt(memberCountStr);
                String maxMembersStr = StringUtil.getValue(tagMap, 745612);
                group.maxMembers = Integer.parseInt(maxMembersStr);
                groups.addElement(group);
                // Clearing here keeps one row's tags from carrying into the next.
                tagMap.clear();
            }
        }

        // Sized from the vector, so the array holds exactly the rows seen.
        container.entries = new GroupInfo[groups.size()];
        int idx = 0;
        Enumeration e = groups.elements();
        while (e.hasMoreElements()) {
            container.entries[idx] = (GroupInfo) e.nextElement();
            idx++;
        }
    }

    /**
     * Works like readNote with its own tokens: it appends on the kind 2 event with token 738500
     * and returns.
     */
    public final void readMessage(ListMessage notify, WbxmlReader reader) throws Exception {
        ContactInfo info = new ContactInfo();

        while (reader.next()) {
            if (reader.token == 738449) {
                info.avatarUrl = reader.text;
            } else if (reader.token == 738432) {
                info.uri = reader.text;
            } else if (reader.token == 738433) {
                info.localName = reader.text;
                if (info.localName != null) {
                    info.hidden = true;
                }
            } else if (reader.kind == 2 && reader.token == 738500) {
                notify.items.addElement(info);
                return;
            }
        }
    }

    /**
     * Dispatches on msg.kind: 915 goes to readMemberList and 927 to handleUpdateResult; for any
     * other kind the reader is left unread.
     */
    public final void readPayload(BaseItem msg, WbxmlReader reader) throws Exception {
        int kind = msg.kind;
        if (kind == 915) {
            readMemberList(msg, reader);
        } else if (kind == 927) {
            handleUpdateResult(msg, reader);
        }
    }

/*
 * Turns parsed server packets and replies into item objects (GroupItem, TreeGroup, MessageItem,
 * ListMessage, TextItem) and hands them on through the shared outbox, waking waiting threads with
 * notifyAll. Outgoing requests take a fresh id from requestCounter or a conversation's kind
 * counter. They are recorded in pendingRequests and queued on ConnectionThread, and later replies
 * are matched by id to set state codes such as 900 sent, 901 answered, 902 incoming and 903
 * acknowledged. While connected is false, finished items go to addDeferred instead of the outbox.
 * Teardown runs disconnect, then cleanup, then reset, which clears the shared state and drops the
 * singleton.
 */

	/**
	 * Set when a second IVR invitation arrives while one is active; the next ack for ivrCallId
	 * then only clears it and posts nothing.
	 */
	public boolean ivrSkipNext;

	/**
	 * Set by disconnect; when the IVR thread times out it clears this flag instead of posting the
	 * cancellation text.
	 */
	public boolean busy;

	/**
	 * Walks the reader's token stream. A record starts at token 215936, whose text names the
	 * event, and the inner loop collects kind 3 fields until the kind 2 end token (216003, or
	 * 216013/216014 for some events). Each finished record becomes one item that carries this
	 * packet's id and seq and is delivered or deferred. A Byte.parseByte failure propagates out
	 * and ends the whole walk.
	 */
	public final void dispatchServerEvents(SipMessage event)
    {
        long eventId = event.getExpires();
        int eventCode = event.getStatus();
        WbxmlReader reader = event.body;
        do
        {
            // An exhausted reader is the only way out of the outer loop.
            if(!reader.next())
                break;
            if(reader.token == 215936 && reader.text.equals("AddChatFriend"))
            {
                // The same construction as AddBuddy except that the fourth argument is 25 instead
                // of 12, and only name and groupName are read.
                GroupItem item = new GroupItem(eventId, eventCode, 11, 25, 200);
                do
                {
                    // If the stream ends before the end token, the half-built item is dropped
                    // without being delivered or deferred.
                    if(!reader.next())
                        break;
                    if(reader.kind == 3)
                    {
                        if(reader.token == 215937)
                        {
                            item.name = reader.text;
                            continue;
                        }
                        if(reader.token == 215938)
                        {
                            item.groupName = reader.text;
                        }
                        continue;
                    }
                    // The end token delivers the item exactly once, and the break hands control
                    // back to the outer loop at the next token.
                    if(reader.kind == 2 && reader.token == 216003)
                    {
                        if(connected)
                        {
                            outbox.addElement(item);
                            flushOutbox();
                        } else
                        {
                            addDeferred(item);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("AddBuddy"))
            {
                GroupItem item = new GroupItem(eventId, eventCode, 11, 12, 200);
                do
                {
                    if(!reader.next())
                        break;
                    if(reader.kind == 3)
                    {
                        if(reader.token == 215937)
                        {
                            item.name = reader.text;
                            continue;
                        }
                        if(reader.token == 215938)
                        {
                            item.groupName = reader.text;
                            continue;
                        }
                        if(reader.token == 215940)
                        {
                            // Null, empty or whitespace-only text leaves item.flag at its default.
                            if(reader.text != null && reader.text.trim().length() > 0)
                                item.flag = StringUtil.toByte(reader.text);
                            continue;
                        }
                        if(reader.token == 215941)
                        {
                            // Byte.parseByte accepts only -128..127, so a value such as "200"
                            // throws NumberFormatException out of this method.
                            item.count = Byte.parseByte(reader.text);
                            continue;
                        }
                        if(reader.token == 215943)
                        {
                            String FilterStandard;
                            if((FilterStandard = reader.text) != null && FilterStandard.length() > 0)
                            {
                                // A non-empty 215943 value switches kind to 0x30 and is stored in
                                // code; AddMobileBuddy stores the same token in groupName with
                                // kind 0x31.
                                item.kind = 0x30;
                                item.code = FilterStandard;
                            }
                        }
                        continue;
                    }
                    if(reader.kind == 2 && reader.token == 216003)
                    {
                        if(connected)
                        {
                            outbox.addElement(item);
                            flushOutbox();
                        } else
                        {
                            addDeferred(item);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("UpdateBuddy"))
            {
                TreeGroup treeGroup = new TreeGroup(eventId, eventCode, 7, 10);
                // Row layout: slot 0 is the marker -2, slots 1 and 2 hold the 215937/215938 text,
                // slots 3 and 4 are parsed bytes, slot 5 is false only for text "0", and slot 6
                // records cache membership. Fields that never arrive stay null.
                Object row[] = new Object[7];
                row[0] = new Byte((byte) -2);
                do
                {
                    if(!reader.next())
                        break;
                    if(reader.kind == 3)
                    {
                        if(reader.token == 215937)
                            row[1] = reader.text;
                        else
                        if(reader.token == 215938)
                            row[2] = reader.text;
                        else
                        if(reader.token == 215940)
                            row[3] = new Byte(Byte.parseByte(reader.text));
                        else
                        if(reader.token == 215941)
                            row[4] = new Byte(Byte.parseByte(reader.text));
                        else
                        if(reader.token == 215942)
                            if(reader.text.equals("0"))
                                row[5] = new Boolean(false);
                            else
                                row[5] = new Boolean(true);
                        continue;
                    }
                    if(reader.kind == 2 && reader.token == 216003)
                    {
                        // Slot 2 is the key; Hashtable.containsKey throws NullPointerException
                        // when no 215938 field came, which leaves slot 2 null.
                        if(cache.containsKey(row[2]))
                            row[6] = new Boolean(true);
                        else
                            row[6] = new Boolean(false);
                        // Each TreeGroup built here carries exactly one row.
                        treeGroup.children.addElement(row);
                        if(connected)
                        {
                            outbox.addElement(treeGroup);
                            flushOutbox();
                        } else
                        {
                            addDeferred(treeGroup);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("DeleteBuddy"))
            {
                GroupItem item = new GroupItem(eventId, eventCode, 3, 14, 200);
                String binds = null;
                do
                {
                    if(!reader.next())
                        break;
                    if(reader.kind == 3)
                    {
                        if(reader.token == 215937)
                        {
                            item.name = reader.text;
                            continue;
                        }
                        if(reader.token == 215938)
                        {
                            item.groupName = reader.text;
                            continue;
                        }
                        if(reader.token == 215944)
                            binds = reader.text;
                        continue;
                    }
                    if(reader.kind == 2 && reader.token == 216003)
                    {
                        // A non-empty 215944 value suppresses the delete entirely, so nothing is
                        // delivered or deferred for this record.
                        if(binds != null && binds.length() > 0)
                            break;
                        if(connected)
                        {
                            outbox.addElement(item);
                            flushOutbox();
                        } else
                        {
                            addDeferred(item);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("AddMobileBuddy"))
            {
                GroupItem item = new GroupItem(eventId, eventCode, 11, 26, 200);
                do
                {
                    if(!reader.next())
                        break;
                    if(reader.kind == 3)
                    {
                        if(reader.token == 215937)
                        {
                            item.name = reader.text;
                            continue;
                        }
                        if(reader.token == 215938)
                        {
                            // In the mobile variant token 215938 fills code, not groupName as in
                            // AddBuddy.
                            item.code = reader.text;
                            continue;
                        }
                        if(reader.token == 215940)
                        {
                            if(reader.text != null && reader.text.trim().length() > 0)
                                item.flag = StringUtil.toByte(reader.text);
                            continue;
                        }
                        if(reader.token == 215941)
                        {
                            item.count = Byte.parseByte(reader.text);
                            continue;
                        }
                        if(reader.token == 215943)
                        {
                            String FilterStandard;
                            if((FilterStandard = reader.text) != null && FilterStandard.length() > 0)
                            {
                                item.kind = 0x31;
                                item.groupName = FilterStandard;
                            }
                        }
                        continue;
                    }
                    if(reader.kind == 2 && reader.token == 216003)
                    {
                        if(connected)
                        {
                            outbox.addElement(item);
                            flushOutbox();
                        } else
                        {
                            addDeferred(item);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("UpdateMobileBuddy"))
            {
                TreeGroup treeGroup = new TreeGroup(eventId, eventCode, 7, 10);
                Object row[] = new Object[4];
                // Marker -5; the row holds only name, the 215938 value and one parsed byte in slot
                // 3.
                row[0] = new Byte((byte) -5);
                do
                {
                    if(!reader.next())
                        break;
                    if(reader.kind == 3)
                    {
                        if(reader.token == 215937)
                            row[1] = reader.text;
                        else
                        if(reader.token == 215938)
                            row[2] = reader.text;
                        else
                        if(reader.token == 215941)
                        {
                            row[3] = new Byte(Byte.parseByte(reader.text));
                            continue;
                        }
                        continue;
                    }
                    if(reader.kind == 2 && reader.token == 216003)
                    {
                        treeGroup.children.addElement(row);
                        if(connected)
                        {
                            outbox.addElement(treeGroup);
                            flushOutbox();
                        } else
                        {
                            addDeferred(treeGroup);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("DeleteMobileBuddy"))
            {
                GroupItem item = new GroupItem(eventId, eventCode, 11, 16, 200);
                String binds = null;
                do
                {
                    if(!reader.next())
                        break;
                    if(reader.kind == 3)
                    {
                        if(reader.token == 215937)
                        {
                            item.name = reader.text;
                            continue;
                        }
                        if(reader.token == 215938)
                        {
                            item.code = reader.text;
                            continue;
                        }
                        if(reader.token == 215944)
                            binds = reader.text;
                        continue;
                    }
                    if(reader.kind == 2 && reader.token == 216003)
                    {
                        if(binds != null && binds.length() > 0)
                            break;
                        if(connected)
                        {
                            outbox.addElement(item);
                            flushOutbox();
                        } else
                        {
                            addDeferred(item);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("DeleteChatFriend"))
            {
                TreeGroup treeGroup = new TreeGroup(eventId, eventCode, 7, 10);
                Object row[] = new Object[3];
                // Marker -7 with only the two text fields, so the row is three elements long.
                row[0] = new Byte((byte) -7);
                do
                {
                    if(!reader.next())
                        break;
                    if(reader.kind == 3)
                    {
                        if(reader.token == 215937)
                            row[1] = reader.text;
                        else
                        if(reader.token == 215938)
                            row[2] = reader.text;
                        continue;
                    }
                    if(reader.kind == 2 && reader.token == 216003)
                    {
                        treeGroup.children.addElement(row);
                        if(connected)
                        {
                            outbox.addElement(treeGroup);
                            flushOutbox();
                        } else
                        {
                            addDeferred(treeGroup);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("AddBuddyApplication"))
            {
                TreeGroup treeGroup = new TreeGroup(eventId, eventCode, 7, 10);
                Object row[] = new Object[4];
                // Marker -11. Inside this record token 215936 is a field: text that parses to 0
                // gives false in slot 3, and any other byte gives true. The record ends at 216013.
                row[0] = new Byte((byte) -11);
                do
                {
                    if(!reader.next())
                        break;
                    if(reader.kind == 3)
                    {
                        if(reader.token == 215938)
                            row[1] = reader.text;
                        else
                        if(reader.token == 215945)
                            row[2] = reader.text;
                        else
                        if(reader.token == 215936)
                        {
                            byte flag;
                            if((flag = Byte.parseByte(reader.text)) == 0)
                                row[3] = new Boolean(false);
                            else
                                row[3] = new Boolean(true);
                        }
                        continue;
                    }
                    if(reader.kind == 2 && reader.token == 216013)
                    {
                        treeGroup.children.addElement(row);
                        if(connected)
                        {
                            // When connected, the MainMenuPage check decides between immediate
                            // delivery and addPendingBuddy, which holds the application back.
                            if(MainMenuPage.getInstance().hasUnreadBuddies())
                            {
                                outbox.addElement(treeGroup);
                                flushOutbox();
                            } else
                            {
                                addPendingBuddy(treeGroup);
                            }
                        } else
                        {
                            addDeferred(treeGroup);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("SmsInviteSucceeded"))
            {
                TreeGroup treeGroup = new TreeGroup(eventId, eventCode, 7, 10);
                Object row[] = new Object[3];
                // Marker -12 with the 215947 and 215948 values; the record ends at 216014.
                row[0] = new Byte((byte) -12);
                do
                {
                    if(!reader.next())
                        break;
                    if(reader.kind == 3)
                    {
                        if(reader.token == 215947)
                            row[1] = reader.text;
                        else
                        if(reader.token == 215948)
                            row[2] = reader.text;
                        continue;
                    }
                    if(reader.kind == 2 && reader.token == 216014)
                    {
                        treeGroup.children.addElement(row);
                        if(connected)
                        {
                            outbox.addElement(treeGroup);
                            flushOutbox();
                        } else
                        {
                            addDeferred(treeGroup);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("ServiceResult"))
            {
                // readResponses fills the list up to token 216014. Any exception throws the
                // ListMessage away silently, and the item skips the connected check, so it always
                // goes to the outbox.
                ListMessage listMsg = new ListMessage(eventId, eventCode, 3, 6, 200);
                try
                {
                    readResponses(listMsg, reader, 216014);
                    outbox.addElement(listMsg);
                    flushOutbox();
                }
                catch(Exception ex) { }
            }
        } while(true);
    }

    /**
     * Splits s on ';' and casts each part to a byte; a part that cannot be parsed stays 0, and
     * "300" becomes 44 after the cast. The whole array is returned as soon as any code equals the
     * groupType of any ContactInfo in the vector, otherwise null. For example, "3;x;7" gives
     * {3,0,7}, which is returned if some contact has groupType 7, or 0.
     */
    private byte[] matchCodes(String s, Vector vector)
    {
        String parts[] = StringUtil.split(s, ";");
        byte codes[] = new byte[parts.length];
        for(byte idx = 0; idx < parts.length; idx++)
            try
            {
                codes[idx] = (byte) Integer.parseInt(parts[idx]);
            }
            catch(NumberFormatException ignored) { }

        for(int i = 0; i < codes.length; i++)
        {
            for(int j = 0; j < vector.size(); j++)
            {
                if(((ContactInfo) vector.elementAt(j)).groupType == codes[i])
                    return codes;
            }
        }

        return null;
    }

	/**
	 * Synchronized because notifyAll needs this object's monitor; callers that hold no lock can
	 * still use it to wake threads waiting on the session.
	 */
	private synchronized void flushOutbox() {
		notifyAll();
	}

	public final void requestStop() {
		needsInit = true;
	}

	/**
	 * Clearing autoSelect lets the next IVR invitation start a new ringing thread. Setting
	 * instance to null means the next session state starts from scratch rather than reusing this
	 * object.
	 */
	public final void reset(boolean clearBusy) {
		ConversationList.getInstance().autoSelect = false;
		if (MainCanvas.getOverlay() != null) {
			MainCanvas.closeOverlay();
		}
		connected = false;
		pendingRequests.removeAllElements();
		outbox.removeAllElements();
		if (contacts != null) {
			contacts.removeAllElements();
		}
		contacts = null;
		connection = null;
		if (clearBusy) {
			PrinofenMIDlet.networkBusy = false;
		}
		instance = null;
	}

	/**
	 * Order matters: busy and needsInit are set first, then a one-second pause runs before the
	 * connection thread is shut down. An interrupted sleep is only printed, and teardown
	 * continues.
	 */
	public final void disconnect(boolean clearBusy) {
		busy = true;
		requestStop();
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			java.lang.InterruptedException interruptedException = e;
			e.printStackTrace();
		}
		if (!ConnectionThread.isStopped()) {
			ConnectionThread.getInstance().shutdown();
		}
		// connectionPool is set to null here, before cleanup runs, so cleanup's own shutdown
		// branch acts only when cleanup is called directly.
		if (connectionPool != null) {
			connectionPool = null;
			PacketDispatcher.reset();
		}
		if (currentCall != null) {
			currentCall.stopAll();
		}
		cleanup(clearBusy);
	}

	/**
	 * Wakes any waiting consumer first, then closes the connection thread and pool, and finally
	 * reset clears the shared state.
	 */
	public final void cleanup(boolean clearBusy) {
		currentCall = null;
		flushOutbox();
		if (!ConnectionThread.isStopped()) {
			ConnectionThread.getInstance().close();
		}
		if (connectionPool != null) {
			connectionPool.shutdown();
			connectionPool = null;
		}
		reset(clearBusy);
	}

	/**
	 * Returns the id it assigned; for example, a counter at 4 becomes 5, the item and the call
	 * offer use 5, and 5 is returned. The item is recorded as pending before the offer is queued,
	 * so the reply can find it.
	 */
	public final long sendChatMessage(String to, boolean ackRequested, boolean encrypted) {
		requestCounter++;
		MessageItem item = new MessageItem(requestCounter, 1, 5, 900, encrypted);
		item.localId = MessageItem.TYPE_UNKNOWN;
		item.kind = 900;
		item.nickname = currentUri;
		item.phoneNumber = to;
		pendingRequests.addElement(item);
		ConnectionThread.getInstance().enqueue(MessageFactory.newCallOffer(userUri, callbackId,
						to, item.id, item.version, ConnectionThread.connectAddress,
						ConnectionThread.retryCount, ackRequested));
		return requestCounter;
	}

	/**
	 * On status 200 the conversation is found by event id, or else by findBuddyByKey on the item
	 * id; if neither finds one, the item is dropped from pending without delivery. On any other
	 * status the status code is stored as resultCode and the item is delivered as 901.
	 */
	private void onSendResponse(SipMessage event, MessageItem item) {
		int statusCode = event.statusCode;
		Object e = null;
		if (statusCode == 200) {
			long eventId = event.getExpires();
			String after = event.getTo();
			int number = event.getSequence();
			Conversation conv;
			if ((conv = ConversationList.getInstance().findById(eventId)) == null) {
				if ((conv = findBuddyByKey(item.id)) == null) {
					pendingRequests.removeElement(item);
					return;
				}
				String groupUri = null;
				GroupInfo groupInfo;
				if ((groupInfo = GroupListLoader.getInstance().getGroupAt(
								GroupListLoader.getInstance().indexOfGroup(
										conv.contactId))) != null) {
					groupUri = StringUtil.uriToNumber(groupInfo.groupNumber);
				}
				// groupUri stays null when no GroupInfo is found for the conversation's contact id.
				putGroupSetting(groupUri, false);
			}
			if (conv != null) {
				ConnectionThread.getInstance().enqueue(MessageFactory.newAckResponse(userUri,
						after, eventId, number));
				Vector values;
				// Conversations of type 5, or replies with no values, take the sendCallStatus path
				// instead of the VoiceClip loop.
				if ((values = event.getVias()) != null && values.size() > 0
						&& conv.type != 5) {
					Enumeration en = values.elements();
					while (en.hasMoreElements()) {
						String str;
						if ((str = (String) en.nextElement()).equals("VoiceClip") && conv != null) {
							conv.loaded = true;
							// Synchronized on this session like sendCallStatus, sendCallText and
							// resetCall, so each conv.kind increment hands out a distinct sequence
							// number. Each "VoiceClip" value queues its own voice record request
							// with a pending copy in state 68.
							synchronized (this) {
								conv.kind++;
								MessageItem nextItem = item.copy();
								nextItem.version = conv.kind;
								if (ChatBottomBar.instance != null) {
									ChatBottomBar.instance.updateMenuState(conv);
								}
								nextItem.kind = 68;
								ConnectionThread.getInstance().enqueue(MessageFactory.newVoiceRecordRequest(userUri,
										eventId, conv.kind, after));
								pendingRequests.addElement(nextItem);
							}
						}
					}
				} else {
					sendCallStatus(item.id);
				}
				// The original item is delivered as answered whichever branch ran above.
				item.kind = 901;
				outbox.addElement(item);
				flushOutbox();
			}
		} else {
			item.statusCode = statusCode;
			item.kind = 901;
			outbox.addElement(item);
			flushOutbox();
		}
		pendingRequests.removeElement(item);
	}

	/**
	 * Uses the conversation's next kind value as the sequence number; for example, kind 2 becomes
	 * 3 for both the pending item and the keep-alive request. Falls back to findBuddyByKey, and
	 * does nothing when neither lookup finds a conversation.
	 */
	public final synchronized void sendCallStatus(long itemId) {
		Conversation conv;
		if ((conv = ConversationList.getInstance().findById(itemId)) == null) {
			conv = findBuddyByKey(itemId);
		}
		if (conv != null) {
			conv.kind++;
			MessageItem statusItem = new MessageItem(itemId, conv.kind, 13, 70, false);
			ConnectionThread.getInstance().enqueue(MessageFactory.newKeepAliveRequest(userUri,
					conv.timestamp, conv.kind, conv.contactId));
			pendingRequests.addElement(statusItem);
		}
	}

	/**
	 * Unlike sendCallStatus there is no buddy fallback, so an id unknown to ConversationList sends
	 * nothing. The text is kept in message on the pending item.
	 */
	public final synchronized void sendCallText(long itemId, String text) {
		Conversation conv;
		if ((conv = ConversationList.getInstance().findById(itemId)) != null) {
			conv.kind++;
			MessageItem textItem = new MessageItem(itemId, conv.kind, 6, 904, false);
			textItem.message = text;
			pendingRequests.addElement(textItem);
			ConnectionThread.getInstance().enqueue(MessageFactory.newStoreHistoryMessage(userUri,
					conv.contactId, conv.timestamp, conv.kind, text));
		}
	}

	/**
	 * A 200 reply only records the result and drops the item from pending; other statuses are also
	 * delivered through the outbox.
	 */
	private void handleRetryOk(SipMessage event, MessageItem item) {
		item.kind = 905;
		if (event.statusCode == 200) {
			item.statusCode = 200;
		} else {
			item.statusCode = event.statusCode;
			outbox.addElement(item);
			flushOutbox();
		}
		pendingRequests.removeElement(item);
	}

	/**
	 * If a group setting exists for the normalized uri, it is cleared and a chat message is sent
	 * first, which uses one counter value. For example, a counter at 3 gives the chat 4 and the
	 * quota request 5.
	 */
	public final void addContact(String uri) {
		String normalized = StringUtil.uriToNumber(uri);
		boolean xor;
		if (xor = getInstance().isGroupSet(normalized)) {
			getInstance().putGroupSetting(normalized, false);
			sendChatMessage(uri, false, false);
		}
		requestCounter++;
		GroupInfo groupInfo = new GroupInfo(requestCounter, 1, 11, 56, 200);
		groupInfo.groupNumber = uri;
		pendingRequests.addElement(groupInfo);
		ConnectionThread.getInstance().enqueue(MessageFactory.newSearchRequest(userUri,
						requestCounter, 1, uri));
		getInstance().putGroupSetting(
				StringUtil.uriToNumber(groupInfo.groupNumber), false);
	}

	/**
	 * The cancel response carries the incremented kind. The conversation is then reset to state 0,
	 * kind 1 and timestamp 0, so its next request uses 2, and handleNotification can claim it
	 * again because it looks for timestamp 0.
	 */
	public final synchronized void resetCall(long itemId, String text) {
		Conversation conv;
		if ((conv = ConversationList.getInstance().findById(itemId)) != null) {
			conv.kind++;
			ConnectionThread.getInstance().enqueue(MessageFactory.newCancelResponse(userUri,
					text, conv.timestamp, conv.kind));
			conv.state = 0;
			conv.kind = 1;
			conv.timestamp = 0L;
		}
	}

	/**
	 * The SDP-like body text chooses the path: "m=message" opens an incoming message session, and
	 * "m=ivr" handles an IVR invitation. Bodies with neither are ignored.
	 */
	private void handleNotification(SipMessage event, boolean ignored) {
		String bodyText = event.body.readText();
		boolean hasVoiceClip = false;
		Vector values;
		if ((values = event.getVias()) != null && values.size() > 0) {
			Enumeration en = values.elements();
			while (en.hasMoreElements()) {
				String str = (String) en.nextElement();
				if (str.equals("VoiceClip")) {
					hasVoiceClip = true;
				}
			}
		}
		if (bodyText.indexOf("m=message") >= 0) {
			long eventId = event.getExpires();
			int number = event.getSequence();
			String something = event.getFrom();
			Object h = null;
			String normalized = StringUtil.uriToNumber(something);
			int seqNum = event.getStatus();
			MessageItem item = new MessageItem(eventId, number, event.method, 902, false);
			item.kind = 902;
			item.version = number;
			item.phoneNumber = something;
			// A normalized sender starting with "TG" is treated as a group message, and its
			// nickname comes from the payload.
			if (!normalized.startsWith("TG")) {
				Vector convs = ConversationList.getInstance().findMatches(
						item.phoneNumber, false);
				// Only the first matching conversation whose timestamp is 0 claims this event id
				// and is marked state 1.
				for (int i = 0; convs != null && i < convs.size(); i++) {
					Conversation conv;
					if ((conv = (Conversation) convs.elementAt(i)).timestamp == 0L) {
						conv.timestamp = item.id;
						conv.state = 1;
						conv.loaded = hasVoiceClip;
						break;
					}
				}
				item.localId = MessageItem.TYPE_UNKNOWN;
				item.nickname = something;
				item.selected = hasVoiceClip;
				if (seqNum != 0) {
					item.status = seqNum;
				}
			} else {
				item.localId = MessageItem.TYPE_GROUP;
				item.nickname = event.getSubject();
			}
			// The item is pending before the trying and session-answer responses are queued, and
			// they are queued in that order.
			pendingRequests.addElement(item);
			ConnectionThread.getInstance().enqueue(MessageFactory.newTryingResponse(something, eventId, number));
			ConnectionThread.getInstance().enqueue(MessageFactory.newSessionAnswer(something, eventId, number,
							hasVoiceClip, ConnectionThread.connectAddress,
							ConnectionThread.retryCount, false));
		} else if (bodyText.indexOf("m=ivr") >= 0) {
			// autoSelect lets only one IVR invitation run at a time. A second one gets an
			// immediate timeout response and sets ivrSkipNext so its ack is swallowed.
			if (!ConversationList.getInstance().autoSelect) {
				ConversationList.getInstance().autoSelect = true;
				ivrCallId = event.getExpires();
				errorCode = event.getSequence();
				errorText = event.getFrom();
				MessageItem item = new MessageItem(ivrCallId, errorCode, 5, 38, false);
				item.nickname = errorText;
				outbox.addElement(item);
				flushOutbox();
				Thread ivrThread;
				// Answers the IVR invitation every 10 seconds and gives up after six tries.
				(ivrThread = new Thread() {
					private final ChatSession owner;
					private final long ringId = ivrCallId;
					private final int ringCode = errorCode;
					private final String ringFrom = errorText;

					{
						owner = ChatSession.this;
					}

					public final void run() {
						int count = 0;
						owner.busy2 = false;
						owner.ivrActive = true;
						while (owner.ivrActive) {
							ConnectionThread.getInstance().enqueue(MessageFactory.newRingingResponse(ringFrom,
											ringId, ringCode));
							try {
								Thread.sleep(10000L);
							} catch (InterruptedException ex) {
							}
							// The counter grows after each sleep, so six ringing responses go out
							// about ten seconds apart before the timeout response at about 60
							// seconds.
							if (++count > 5) {
								ConnectionThread.getInstance().enqueue(MessageFactory.newTimeoutResponse(
												ringFrom, ringId, ringCode));
								// Posts the cancellation text only when busy is clear; otherwise
								// it clears busy and posts nothing.
								if (!owner.busy) {
									ChatSession.getInstance().outbox.addElement(new TextItem(
											ringId, ringCode, 4, 46,
											200, "邀请方已取消了IVR会话邀请"));
									ChatSession.getInstance().flushOutbox();
								} else {
									owner.busy = false;
								}
								owner.ivrCallId = 0L;
								ConversationList.getInstance().autoSelect = false;
								owner.ivrActive = false;
							}
						}
					}
				}).start();
			} else {
				ivrCallId = event.getExpires();
				errorCode = event.getSequence();
				errorText = event.getFrom();
				ConnectionThread.getInstance().enqueue(MessageFactory.newTimeoutResponse(errorText,
								ivrCallId, errorCode));
				ivrSkipNext = true;
			}
		}
	}

	/**
	 * Acks for ivrCallId post a GroupItem with the sender text, unless ivrSkipNext asks to swallow
	 * one. Other acks are matched to pending items by id and set to 903, but only "TG" senders are
	 * put in the outbox.
	 */
	private void handleMessageAck(SipMessage event) {
		if (event.getExpires() == ivrCallId) {
			if (ConversationList.getInstance().autoSelect) {
				if (!ivrSkipNext) {
					GroupItem groupItem;
					(groupItem = new GroupItem(ivrCallId, 1, 1, 42, 200)).groupName = event.getFrom();
					outbox.addElement(groupItem);
					flushOutbox();
					ConversationList.getInstance().autoSelect = false;
				} else {
					ivrSkipNext = false;
				}
			}
		} else {
			String normalized = StringUtil.uriToNumber(event.getFrom());
			for (byte i = 0; i < pendingRequests.size(); i++) {
				BaseItem pendingItem;
				if (event.getExpires() == (pendingItem = (BaseItem) pendingRequests.elementAt(i)).id) {
					MessageItem item;
					(item = (MessageItem) pendingItem).version = event.getSequence();
					item.method = 1;
					item.kind = 903;
					if (normalized.startsWith("TG")) {
						outbox.addElement(item);
					}
					flushOutbox();
					pendingRequests.removeElement(item);
				}
			}
		}
	}

	/**
	 * The OK ack is queued before the item is built. A base64 field 22 marks a broadcast and takes
	 * precedence over a payload, which marks a group message. A null body becomes an empty string.
	 */
	private void handleIncomingChat(SipMessage event) {
		long eventId = event.getExpires();
		int number = event.getSequence();
		String bodyText = event.getFrom();
		String text = event.body.readText();
		if (text == null) {
			text = "";
		}
		String encodedMessage = (String) event.getHeader(22);
		MessageItem incomingItem = new MessageItem(eventId, number, 6, 906, false);
		ConnectionThread.getInstance().enqueue(MessageFactory.newOkAck(bodyText, eventId, number,
				(byte) 6));
		incomingItem.status = event.getStatus();
		incomingItem.localId = MessageItem.TYPE_UNKNOWN;
		incomingItem.phoneNumber = bodyText;
		String payload = event.getSubject();
		if (encodedMessage != null) {
			byte decoded[] = StringUtil.decodeBase64(encodedMessage);
			incomingItem.localId = MessageItem.TYPE_BROADCAST;
			incomingItem.signature = StringUtil.bytesToString(decoded, 0, decoded.length);
		} else if (payload != null) {
			incomingItem.localId = MessageItem.TYPE_GROUP;
			incomingItem.nickname = payload;
		}
		incomingItem.message = text;
		// When connected, sendRequest is given the item before it is posted to the outbox.
		if (connected) {
			sendRequest(incomingItem);
			outbox.addElement(incomingItem);
			flushOutbox();
		} else {
			addDeferred(incomingItem);
		}
	}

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
/**
 * The static instance field backs the static helpers hasAmrMode and flushEvents, so it must be set
 * before either is called.
 */

    /**
     * Created only on the first addBuddy, so every lookup and removal checks for null first;
     * searches are linear and the first match wins.
     */
    private Vector buddies;

    public ChatView view = null;

    public static byte state = 0;
    public static byte pendingState;
    public static byte myState = -1;
    public static byte callMode = 0;
    public static byte displayMode = 1;
    public static byte alertMode = 1;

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
     * Acknowledges a received item by echoing its phone number, id and seq with type 6; nothing is
     * added to pendingRequests because no reply is expected.
     */
    public final void sendRequest(MessageItem msgItem)
    {
        ConnectionThread.getInstance().enqueue(MessageFactory.newOkAck(
                (msgItem).phoneNumber,
                (msgItem).id,
                (msgItem).version,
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
        ConnectionThread.getInstance().enqueue(MessageFactory.newCreateTemporaryGroupRequest(userUri, msgItem.id, msgItem.version, list));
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
            ConnectionThread.getInstance().enqueue(MessageFactory.newCreateTemporaryGroupRequest(userUri, conv.timestamp, conv.kind, list));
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
        (msgItem).version = sipMsg.getSequence();
        int code = sipMsg.statusCode;
        (msgItem).kind = 914;
        // Success only marks the item with state 200. Any other code produces a TextItem carrying
        // the code, with a readable message only for 520. In both cases the item then leaves
        // pendingRequests.
        if (code == 200)
        {
            (msgItem).statusCode = 200;
        }
        else
        {
            String err = null;
            if (code == 520)
                err = "参与者人数过多或发起的多人会话数过多";
            outbox.addElement(new TextItem((msgItem).id, (msgItem).version, 5, 914, code, err));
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
        (msgItem).version = sipMsg.getSequence();
        int code = sipMsg.statusCode;
        (msgItem).kind = 918;
        if (code == 200)
        {
            msgItem.statusCode = 200;
        }
        else
        {
            String err = null;
            if (code == 520)
                err = "参与者人数过多或发起的多人会话数过多";
            outbox.addElement(new TextItem((msgItem).id, (msgItem).version, 5, 914, code, err));
            flushOutbox();
        }
        pendingRequests.removeElement(msgItem);
    }

    private void handleOutgoingMessage(SipMessage sipMsg) throws Exception
    {
        // The item id comes from the message's expires value and its seq from the message, so it
        // can be related to the original exchange.
        MessageItem rep = new MessageItem(sipMsg.getExpires(), sipMsg.getSequence(), 6, 904, false);
        (rep).kind = 915;
        readPayload(rep, sipMsg.body);
        // When connected, a copy goes into outbox and the members of rep are then cleared; when
        // offline, a copy is passed to addDeferred and rep keeps its members.
        if (connected)
        {
            outbox.addElement(rep.copy());
            rep.clearMembers();
            flushOutbox();
            return;
        }
        addDeferred(rep.copy());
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
                addDeferred(group);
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
                addDeferred(group);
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
                    group.deleteReason = Byte.parseByte(reader.text);
                }
            }
            if (connected)
            {
                outbox.addElement(group);
                flushOutbox();
            }
            else
                addDeferred(group);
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

                String groupid = StringUtil.uriToNumber(gList.entries[index].groupNumber);

                // an unknown group that is still active gets its own conversation
                if (get == null && (gList).entries[index].memberStatus != 4 && (gList).entries[index].memberStatus != 5
                        && !isGroupSet(groupid))
                {
                    // The new conversation is registered, and then its timestamp is set to the
                    // value returned by sendChatMessage, which is the key findBuddyByKey later
                    // matches on.
                    Conversation buddy = MessageHandler.getInstance().openSession(0L, (gList).entries[index].groupNumber, (gList).entries[index].groupName);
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
                addDeferred(gList);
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
                addDeferred(group);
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
            // Each item carries the conversation's timestamp and the kind sent with its request,
            // so the reply can be matched to it.
            MessageItem msgItem = new MessageItem((buddy).timestamp, (buddy).kind, 5, 917, false);
            pendingRequests.addElement(msgItem);
            ConnectionThread.getInstance().enqueue(MessageFactory.newAddParticipantRequest(userUri, (buddy).contactId, (buddy).timestamp, (buddy).kind, (String)elements.nextElement()));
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
            readPayload(msgItem, sipMsg.body);
    }

    private void handleUpdateResult(BaseItem msgItem, WbxmlReader reader)
    {
        int notice = -1;

        // The first matching start tag sets the outcome and stops this loop, leaving the tokens
        // after it for the branches below: 917705 leads to notice 0, 917698 to notice 1, and
        // neither leaves -1, so nothing happens.
        while (reader.next())
        {
            if (reader.kind == 1)
            {
                if (reader.token == 917705)
                {
                    notice = 0;
                    break;
                }
                else if (reader.token == 917698)
                {
                    notice = 1;
                    break;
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
            TextItem reply = new TextItem(id, seq, 3, 923, 200, "OK");
            outbox.addElement(reply);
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
            TextItem notice = new TextItem(-10000L, 1, 0, -2, SipMessage.KIND_RESPONSE, PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.INSIDE_STACK_CONNECT_CLOSE"));
            outbox.addElement(notice);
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

            if (requestID == req.id && seq == req.version)
            {
                req.statusCode = -1;
                if (req instanceof MessageItem)
                {
                    MessageItem msgItem = (MessageItem)req;
                    // For method 6 the item is given kind 906 and the body text is stored in
                    // message before a copy is reported.
                    if ((sipMsg).method == 6)
                    {
                        (msgItem).kind = 906;
                        msgItem.message = (sipMsg).body.readText();
                    }
                    outbox.addElement(msgItem.copy());
                    flushOutbox();
                    pendingRequests.removeElementAt(index);
                }
                else if (req.kind == 19)
                {
                    pendingRequests.removeElementAt(index);
                    sendSetPresence(400, (String)null);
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
