/*
 * Keeps one session object that turns user actions into numbered protocol requests. Most sender
 * methods raise sequence, record a request object in pendingRequests, then hand the built message
 * to the message sender. getInstance creates the object, which points the protocol receiver's
 * listener at itself and starts a thread on itself; after a close, getInstance reattaches it and
 * restarts that thread. Login data such as user id, server host and mobile number live in static
 * fields shared by the request methods, and register and disconnect reset sequence to 1. Static
 * helpers start HTTP tasks on their own threads, and private helpers parse SMS-off durations and
 * compare version strings.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;
import java.util.Hashtable;
import java.util.Vector;

// Session logic: builds and queues the protocol requests and tracks their state.
public final class ConfigSession implements ProgressListener2, Runnable {
	/**
	 * Each tracked request is added here before its message goes out; cancelInvite searches this
	 * list for a type-33 entry by invitee.
	 */
	private Vector pendingRequests;
	/**
	 * Events waiting for delivery; handleIvrCancel and flushGroupEvents add to it and then call
	 * flushEvents.
	 */
	private Vector pendingEvents;
	public SessionHandler handler;
	/**
	 * Number stamped on the next outgoing request; most senders add 1 first, while the
	 * constructor, register and disconnect set it back to 1.
	 */
	public long sequence;
	public static PersonalInfo personalInfo;
	public static ProtocolReceiver receiver;
	private static ConfigSession instance;
	/**
	 * parseSmsStatus treats this value or ZERO_DURATION as no SMS-off time left, which gives level
	 * 0.
	 */
	public static String zeroTime = "00:00:00";
	public static String ZERO_DURATION = "0.0:0:0";
	/**
	 * Under parseSmsStatus this parses as 36500 days, which is above 7, so it yields level 4 and
	 * the never-receive text.
	 */
	public static String maxDuration = "36500.00:00:00";
	/**
	 * Set false on construction; while true, getInstance rebinds the receiver and starts a fresh
	 * thread on the existing instance.
	 */
	private static boolean closing;
	public boolean active;
	public static String fieldSeparator = "\u007f";
	public static String nullSeparator = new String(new char[] { '\u0014' });
	public boolean inCall;
	public boolean callReplied;
	public HeartbeatThread session = null;
	public static byte loginState = 0;
	public static byte loginMode;
	public static String statusText = null;
	public static byte lastError = -1;
	public static byte onlineFlag = 0;
	public static byte presenceLevel = 1;
	public static byte smsLevel = 1;
	public int retryCount = 0;
	public static boolean reconnecting = false;
	/**
	 * register does nothing while this is true; the non-exit path of disconnect sets it.
	 */
	public static boolean logged = false;
	public static String navUrl;
	public static String serverHost;
	public static String registerUrl;
	public static String serverUri;
	public static String smsUrl;
	public static String mobileNo;
	public static String ownSipUri;
	public static String userId;
	public static String password;
	public static String nickname;
	public static String sipDomain;
	private StringBuffer textBuffer = null;
	private StringBuffer xmlBuffer = null;
	public static boolean versionOutdated;
	public byte smsCode;
	public static Hashtable cache = new Hashtable();
	public static String token;
	public static String clientId;
	public static boolean autoLogin;
	public static long loginTime;
	public static long lastActive;
	/**
	 * startMultiChat leaves the SIP URI and nickname of the last contact in its list here.
	 */
	public String[] lastContact = new String[2];
	private Vector pendingObjects;
	private Vector pendingGroups;
	public String[] defaultLevels = { "0", "1", "1", "2", "2", "1" };
	private static String[] statusLabels;
	private static String[] statusValues;
	private static String[] presenceLabels;
	private static String[] presenceValues;
	private static String[] groupLabels;
	private static String[] groupValues;
	private static String[] menuLabels;
	private static String[] menuValues;
	private static String[] tipTexts;
	/**
	 * Compared with the id in an IVR cancel; a declined call sets it to 0.
	 */
	public long callId;
	public int callSeq;
	public String callHost;
	public boolean callPending;
	public boolean callMuted;

	/**
	 * Synchronized so that two first calls cannot build two instances. On a later call made after
	 * closing was set, the receiver is fetched again, closing is cleared, the listener is pointed
	 * back at the same instance and a new thread is started on it.
	 */
	public static synchronized ConfigSession getInstance() {
		if (instance == null) instance = new ConfigSession();
		else if (ConfigSession.closing) {
			ConfigSession.receiver = ProtocolReceiver.getInstance();
			ConfigSession.closing = false;
			ConfigSession.receiver.listener = instance;
			new Thread(instance).start();
		}
		 
		return instance;
	}

	/**
	 * Creates both queues with room for 5 and starts sequence at 1. personalInfo gets sequence 1 -
	 * 100 = -99, either in a new object or by overwriting the existing static object's sequence,
	 * subtype and status code.
	 */
	private ConfigSession() {
		if (pendingRequests == null) {
			pendingRequests = new Vector(5);
		}
		if (pendingEvents == null) {
			pendingEvents = new Vector(5);
		}
		 
		ConfigSession.receiver = ProtocolReceiver.getInstance();
		 
		ConfigSession.closing = false;
		this.sequence = 1;
		if (ConfigSession.personalInfo == null) {
			ConfigSession.personalInfo = new PersonalInfo(this.sequence - 100, 1, 11, 1, 200);
		} else {
			ConfigSession.personalInfo.sequence = this.sequence - 100;
			ConfigSession.personalInfo.subtype = 1;
			ConfigSession.personalInfo.statusCode = 200;
		}
		 
		// Start the thread that processes received messages
		ConfigSession.receiver.listener = this;
		new Thread(this).start();
	}

	// Turns the remaining "days.hours:..." SMS-off time into display text and a level.
	private Object[] parseSmsStatus(String s) {
		// Slot 0 gets the display text and slot 1 the level wrapped as a Byte. Only the part
		// before the first colon is read; a dot in that part splits days from hours.
		Object ar[] = new Object[2];

		if(s.equals(ConfigSession.zeroTime) || s.equals(ConfigSession.ZERO_DURATION)) {	
			this.smsCode = 0;
			ar[0] = PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.RECEIVE_SMS");
		} else {
			// For 5.03:00:00, a[0] is 5.03 and b is {5, 03}. Five days is over 3 but not over 7,
			// so the level is 3. Both parts are non-zero, so the left-time text shows 5 days and
			// 03 hours, with the hour text kept as written.
			String a[] = StringUtil.split(s,":");
			String b[] = StringUtil.split(a[0],".");
			try {
				if (b.length > 1) {				
					int smsStatus1 = Integer.parseInt(b[0]);
					int smsStatus2 = Integer.parseInt(b[1]);
					
					// Days map to levels: over 7 gives 4, 4 to 7 gives 3, exactly 3 gives 2, and 0
					// to 2 gives 1.
					this.smsCode = (byte) ((smsStatus1 > 7) ? 4 : ((smsStatus1 > 3) ? 3 : ((smsStatus1>2) ? 2 : 1)));
					
					if (smsStatus1 > 7) {
						ar[0] = PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.NEVER_RECEIVE_SMS");	
					} else if (smsStatus1 != 0 && smsStatus2 != 0){					
						ar[0] = StringUtil.join(new String[] { 			
							PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SMS_LEFT_TIME"), ":", b[0], PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_DAY"), b[1], PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_HOUR") });
					} else if (smsStatus1 != 0 && smsStatus2 == 0){					
						ar[0] = StringUtil.join(new String[] { 			
							PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SMS_LEFT_TIME"), ":", b[0], PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_DAY") });
					}
				} else {
					// With no day part the value is whole hours, so the level is 1; zero hours
					// gives the less-than-an-hour text.
					this.smsCode = 1;				
					if (Integer.parseInt(b[0])!=0){
						ar[0] = new StringBuffer().append(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SMS_LEFT_TIME")).append(b[0]).append(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_HOUR")).toString();
					} else if (Byte.parseByte(b[0])==0) {
						ar[0] = new StringBuffer().append(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_SMS_LEFT_TIME")).append(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.UI_LESS_HOUR")).toString();
					}
				}											
			}
			catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}	
		ar[1] = new Byte(this.smsCode);
		return ar;
	}

	public final boolean checkVersion() {
		String client = null;		
		// If the versions or client attribute is missing, the check passes.
		String versions = getAttributeOrNull("versions", (byte) 0);
		String current = "2.1.0";
		client = getAttributeOrNull("client", (byte) 0);
		if (versions != null && client != null) {
			// An exact match with the built-in 2.1.0 passes at once. Otherwise a client above
			// 2.1.0 sets versionOutdated and shows state 8, and a versions value above it shows
			// the same screen with versionOutdated false. Example: versions 2.2.0 and client
			// 2.0.0. The client loses at the second part (0 < 1), versions wins there (2 > 1), so
			// the method returns false with versionOutdated false.
			if (current.equals(versions)) {
				return true;
			}else if (isVersionOlder(client, current)) {
				ConfigSession.versionOutdated = true;
				MessageDisplay.state = 8;
				MessageDisplay.getInstance().uiLoop();
				return false;
			}else if (isVersionOlder(versions, current)) {
				ConfigSession.versionOutdated = false;
				MessageDisplay.state = 8;
				MessageDisplay.getInstance().uiLoop();
				return false;
			}
		}
		return true;
	}

	// True when version s is higher than version s1.
	private static boolean isVersionOlder(String s, String s1) {
		// Walks the dot-separated parts of both strings in step, and the first unequal pair
		// decides. If all shared parts match the result is false, so 2.1 against 2.1.0 gives
		// false. A part that is not a number throws NumberFormatException.
		boolean flag = false;
		String versionBefored[] = StringUtil.split(s, ".");
		String versionAfter[] = StringUtil.split(s1, ".");
		for (int i = 0; i < versionBefored.length && i < versionAfter.length; i++)	{
			if (Integer.parseInt(versionBefored[i]) < Integer.parseInt(versionAfter[i]))
			{
				flag = false;
				break;
			}
			if (Integer.parseInt(versionBefored[i]) > Integer.parseInt(versionAfter[i]))
			{
				flag = true;
				break;
			}
		}
		return flag;
	}

	public static void requestSystemConfig(int idx) {
		// Falls back to a fixed number when the Mobile-No application property is missing or not
		// 11 characters long; the result is passed to the HTTP task.
		ConfigSession.mobileNo = PrinofenMIDlet.instance.getAppProperty("Mobile-No");		
		if ((ConfigSession.mobileNo == null) || (ConfigSession.mobileNo != null && ConfigSession.mobileNo.length() != 11)){	
			ConfigSession.mobileNo = "13900000000";
		}				
		MessageFlags.typeRequest = 1;
		// When reconnecting, the method waits 5 seconds before building the request, and this
		// blocks the calling thread.
		if (ConfigSession.reconnecting) {
			try {
				Thread.sleep((long) 5000);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// The connection is tied to the current screen only when that screen is a splash screen.
		// The request uses task code 101 and appends the config path to the server URL chosen by
		// idx.
		Connection conn = new Connection((Navigator.getCurrent() instanceof SplashScreen) ? (SplashScreen) Navigator.getCurrent() : null, null, idx);
		HttpTask httpTask = new HttpTask(101, StringUtil.join(new String[] {
			KeyCodes.serverUrls[idx], "nav/getsystemconfig.aspx" }), conn, ConfigSession.mobileNo,
			"POST", true, 3);
		// Runs on its own thread so that the caller returns at once.
		new Thread(httpTask).start();
	}

	public static void requestServiceInfo(Connection connection, int idx, int domain) {	
		String request = null;int type = -1;String text = null;
		// idx 1 asks for the service agreement with task code 104 and idx 2 for the fee text with
		// 105. Any other idx leaves the request name and progress text null and the task code at
		// -1.
		if (idx == 1) {
			request = "SvcAgreement";
			type = 104;
			text = "\u83b7\u53d6\u670d\u52a1\u4fe1\u606f";
		}
		else if (idx == 2) {
			request = "FeeText";
			type = 105;
			text = "\u83b7\u53d6\u8d44\u8d39\u4fe1\u606f";
		}

		String domainStr = null;
		// domain picks the p1 value, and a value other than 1, 2 or 3 leaves it null. Example: idx
		// 2 with domain 1 builds serverUri followed by ?T=FeeText&p1=Imps&p2=L.
		if (domain == 1) {
			domainStr = "Imps";
		}else if (domain == 2) {
			domainStr = "FriendMatching";
		}else if (domain == 3) {
			domainStr = "VodafoneFederation";
		}

		connection.showProgress(text);
		new Thread(new HttpTask(type, StringUtil.join(new String[] { ConfigSession.serverUri, "?T=", request, "&p1=", domainStr, "&p2=L" }), connection, ConfigSession.mobileNo, "POST", true, 1)).start();		
	}

	public static void registerPrinofen() {
		// Shows the progress text on a connection with index 0 before starting a thread that posts
		// to registerUrl under task code 106.
		Connection conn = new Connection((Navigator.getCurrent() instanceof SplashScreen) ? (SplashScreen) Navigator.getCurrent() : null, null, 0);
		conn.showProgress("\u6b63\u5728\u6ce8\u518c\u98de\u4fe1");
		new Thread(new HttpTask(106, ConfigSession.registerUrl, conn, ConfigSession.mobileNo, "POST", true, 0)).start();
	}

	/**
	 * Acts only while logged is false. It resets sequence to 1, queues the register request and
	 * sends it with client version 2.1.0. It then creates a HeartbeatThread from the same request
	 * sequence, the paint counter plus 1, and 5000.
	 */
	public final synchronized void register() throws Exception {
		if (!logged) {
			this.sequence = 1;
			EventSource request = new EventSource(this.sequence, 1, 9, 0);
			pendingRequests.addElement(request);
			MessageSender.getInstance().send(
					MessageFactory.buildRegister(
							ConfigSession.userId,
							request.sequence,
							request.subtype,
							ConfigSession.serverHost,
							"0",
							"2.1.0"));
			this.session = new HeartbeatThread(ConfigSession.userId, ConfigSession.clientId, request.sequence,
					HeartbeatThread.paintCounter + 1, 5000);
		}
	}

	/**
	 * Like the senders below it, this method raises sequence first and records the request before
	 * sending, so the queued entry and the message carry the same number.
	 */
	public final void requestSubscriptions() {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 27);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(MessageFactory.buildSubscriptionsRequest(ConfigSession.userId, this.sequence, ns.subtype));
	}

	public final void requestProfile(String s) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 28);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(MessageFactory.buildProfileRequest(ConfigSession.userId, this.sequence, ns.subtype, s));
	}

	public final void requestPortrait(String s) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 29);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(MessageFactory.buildPortraitRequest(ConfigSession.userId, this.sequence, ns.subtype, s));
	}

	/**
	 * type and the text go to the builder unchanged, along with sequence and a fixed 1.
	 */
	public final void sendSms(int type, String s) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 19);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(MessageFactory.buildSms(ConfigSession.userId, this.sequence, 1, type, s));
	}

	public final void sendNotice(String s) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 37);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(MessageFactory.buildNotice(ConfigSession.userId, this.sequence, 1, s));
	}

	/**
	 * Addresses the request by the phone-number form of ownSipUri rather than by userId.
	 */
	private void requestOwnInfo() {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 4);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(MessageFactory.buildOwnInfoRequest(StringUtil.toPhoneNumber(ConfigSession.ownSipUri), this.sequence, ns.subtype));
	}

	/**
	 * The target goes in twice, once converted to a phone number and once as given.
	 */
	public final void requestUserInfo(String s) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 44);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(MessageFactory.buildUserInfoRequest(StringUtil.toPhoneNumber(s), this.sequence, ns.subtype, s));
	}

	/**
	 * Used by sendMessage for conversations in chat mode 1; s is the group and s1 the text.
	 */
	public final void sendGroupMessage(String s, String s1) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 69);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(MessageFactory.buildGroupMessage(ConfigSession.userId, s, this.sequence, 1, s1));
	}

	/**
	 * With exit false the application keeps running: the host is cleared, logged is set so that
	 * register is skipped, and conversations are closed. Outside a reconnect an unregister
	 * numbered 1 is sent; during a reconnect the method only clears the flag and shows a status
	 * line. getInstance then restarts the thread if closing is set. With exit true no unregister
	 * is sent before the MIDlet exits.
	 */
	public final void disconnect(boolean exit) {
		if (!exit) {
			ConfigSession.serverHost = null;
			ConfigSession.logged = true;
			closeConversations();
			if (!ConfigSession.reconnecting) {
				this.sequence = 1;
				EventSource ns = new EventSource(this.sequence, 1, 9, 5);
				pendingRequests.addElement(ns);
				MessageSender.getInstance().send(MessageFactory.buildUnregister(ConfigSession.userId, ns.sequence, ns.subtype));
			} else {
				ConfigSession.reconnecting = false;
				Navigator.status.setText("\u65ad\u7ebf\u91cd\u8fde...");
			}
			getInstance();
			ConfigSession.personalInfo.count = 0;
			PanelManager.getInstance().reset();
			return;
		}
		ConfigSession.serverHost = null;
		this.sequence = 1;
		closeConversations();
		PanelManager.getInstance().reset();
		PrinofenMIDlet.exit();
	}

	private void closeConversations() {
		Vector conversations = CacheManager.getInstance().conversations;
		// Walks the list from last to first; a null list starts the index at -1, so nothing runs.
		for (int i = (conversations == null) ? -1 : conversations.size() - 1; i >= 0; i--) {
			Conversation conv = (Conversation) conversations.elementAt(i);
			// Conversations of any kind other than 4 are kept but marked closed. An open one in
			// chat mode 1 first leaves its group, and a visible kind-2 one gets a closing notice
			// and is deactivated.
			if (conv.kind != 4) {
				if (!conv.closed && conv.chatMode == 1) {
					leaveGroup(conv.groupUri, conv.peerUri);
				}
				conv.closed = true;
				if (conv.kind == 2 && conv.visible) {
					conv.addMessage(null, PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CHAT_IM_MULTI_CLOSE_WINDOWS3"), true);
					conv.setActive(false);
				}
			} else {
				// Before a kind-4 entry is removed, each participant whose state in column 2 is
				// null or 0 has its column-4 id cancelled. A non-numeric state throws
				// NumberFormatException.
				for (int j = 0; conv.participants != null && j < conv.participants.length; j++) {
					String state = (String) conv.participants[j][2];
					if (state == null || Byte.parseByte(state) == 0) {
						getInstance();
						HeartbeatThread.cancel((Long) conv.participants[j][4]);
					}
				}
				CacheManager.getInstance().remove(conv);
			}
		}
	}

	/**
	 * Passes the six profile strings to the update builder in the same order.
	 */
	public final void updateProfile(String s,String s1,String s2,String s3,String s4,String s5) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 18);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(
				MessageFactory.buildProfileUpdate(ConfigSession.userId, ns.sequence,
						ns.subtype, s, s1, s2, s3, s4, s5));
	}

	public final void updatePersonalInfo(String s, String s1, String s2) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 6);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(MessageFactory.buildPersonalInfoUpdate(ConfigSession.userId, ns.sequence, ns.subtype, s, s1, s2));
	}

	public final void leaveGroup(String s) {
		leaveGroup(s, null);
	}

	/**
	 * Also sends the group name held by personalInfo, which the constructor has already created.
	 */
	public final void leaveGroup(String s, String s1) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 54);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(
				MessageFactory.buildLeaveGroup(ConfigSession.userId, ns.sequence,
						ns.subtype, s, ConfigSession.personalInfo.groupName, s1));
	}

	/**
	 * addGroupEvent also calls this method the first time a group event is buffered.
	 */
	public final void addGroup(String s) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 7);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(MessageFactory.buildAddGroup(ConfigSession.userId, ns.sequence, ns.subtype, s));
	}

	public final void setPresence(byte b, String s) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 8);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(
				MessageFactory.buildPresence(ConfigSession.userId, ns.sequence, ns.subtype, b, s));
	}

	public final void setStatus(byte b) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 9);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(MessageFactory.buildStatus(ConfigSession.userId, ns.sequence, ns.subtype, (int) b));
	}

	public final void setContactName(String s, String s1) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 20);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(MessageFactory.buildContactName(ConfigSession.userId, this.sequence, 1, s, s1));
	}

	public final void replyBuddyRequest(String s, byte b, String s1, byte b1, boolean z1) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 11);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(MessageFactory.buildBuddyReply(ConfigSession.userId, ns.sequence, ns.subtype, s, b, s1, b1, z1));
	}

	/**
	 * A key that already contains tel: or sip: is sent as it is. Otherwise a mobile key gets tel:
	 * and keeps its bare number for mr.tag, and any other key gets sip:, so alice with isMobileNo
	 * false becomes sip:alice. The single | evaluates both indexOf calls.
	 */
	public final void addBuddy(String sKey, byte CountryCode, String sMobile, String sName, boolean isMobileNo) {
		this.sequence += 1;
		String mobile = null;
		if ((sKey.indexOf("tel:")>=0 | sKey.indexOf("sip:")>=0) == false) {// No URI scheme given yet
			if (isMobileNo ) {
				mobile = sKey;
				sKey = new StringBuffer().append("tel:").append(sKey).toString();
				ContactEntry temp = AppContext.getInstance().getBuddy(sKey);
				
				// A pending or declined friend entry is taken out of its group first
				if ((temp != null) && (temp.type == 1)) {
					if ((temp.sendFlag == 0) || (temp.sendFlag == 2)) { 
						AppContext.getInstance().removeFromGroup(temp, (byte)0, false); 
					}
				}
			} else {
				sKey = new StringBuffer().append("sip:").append(sKey).toString();
			}
		}
		// A MessageRecord is queued so that the key, mobile, country code and name stay with the
		// pending request; the message is built from the record's fields.
		MessageRecord mr = new MessageRecord(this.sequence, 1, 11, 12, sKey, sMobile, CountryCode, sName);
		
		// When the key already had a scheme, mobile is still null at this point, so tag stays
		// null.
		if (isMobileNo) {
			mr.tag = mobile;
		}
		pendingRequests.addElement(mr);
		MessageSender.getInstance().send(MessageFactory.buildAddBuddy(ConfigSession.userId, mr.sequence, mr.subtype, mr.title, mr.kind, mr.target, mr.body, isMobileNo));
	}

	public final void deleteContact(String s) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 14);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(
				MessageFactory.buildDeleteContact(ConfigSession.userId, ns.sequence,
						ns.subtype, s));
	}

	public final void blockContact(String s) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 15);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(
				MessageFactory.buildBlockContact(ConfigSession.userId, ns.sequence,
						ns.subtype, s));
	}

	public final void unblockContact(String s) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 16);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(
				MessageFactory.buildUnblockContact(ConfigSession.userId, ns.sequence,
						ns.subtype, s));
	}

	public final void refuseContact(String s) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 13);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(
				MessageFactory.buildRefuseContact(ConfigSession.userId, ns.sequence,
						ns.subtype, s, ""));
	}

	/**
	 * Collects each contact's SIP URI in list order. lastContact ends up holding the last
	 * contact's URI and nickname; an empty list leaves it unchanged and sends an empty array.
	 */
	public final void startMultiChat(Vector vector) {
		String chatFriends[] = new String[vector.size()];
		for (int i = 0; vector != null && i < vector.size(); i++) {
			ContactEntry con = (ContactEntry) vector.elementAt(i);
			chatFriends[i] = con.sipUri;
			lastContact[0] = con.sipUri;
			lastContact[1] = con.nickname;
		}

		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 21);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(
				MessageFactory.buildMultiChat(ConfigSession.userId, ns.sequence,
						ns.subtype, chatFriends));
	}

	public final void inviteToChat(String s) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 23);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(
				MessageFactory.buildChatInvite(ConfigSession.userId, ns.sequence,
						ns.subtype, s));
	}

	public final void sendMobileMessage(String s, String s1) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 31);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(
				MessageFactory.buildMobileMessage(ConfigSession.userId, ns.sequence,
						ns.subtype, s, s1));
	}

	public final void sendMobileReply(String s, String s1) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 32);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(
				MessageFactory.buildMobileReply(ConfigSession.userId, ns.sequence,
						ns.subtype, s, s1));
	}

	public final void sendOfflineMessage(String s, String s1) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 6, 41);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(
				MessageFactory.buildOfflineMessage(ConfigSession.userId, s, ns.sequence,
						ns.subtype, s1));
	}

	public final void inviteToGroup(String s,
			String s1, String s2, int j) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 51);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(
				MessageFactory.buildGroupInvite(ConfigSession.userId, this.sequence,
						ns.subtype, s2, s1,
						null, Integer.toString(j), s));
	}

	public final void updateContact(byte flag, String s1, String s2, String s3, String s4, boolean s5) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 11, 30);
		
		String bat = null;		
		// The last builder argument is 0 when s5 is true and null otherwise.
		if (s5) {
			bat = "0";
		}
		
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(MessageFactory.buildContactUpdate(ConfigSession.userId, this.sequence, ns.subtype, flag, s1, s2, s3, s4, bat));
	}

	/**
	 * Creates one MessageRequest per invitee, each with its own sequence number and that invitee
	 * as sender, while every message carries the whole list. Returns the last number used: from
	 * sequence 10, three invitees get 11, 12 and 13, and 13 is returned. An empty list returns the
	 * unchanged value.
	 */
	public final long inviteParticipants(Vector vector) {
		for (int i = 0; i < vector.size(); i++) {
			this.sequence += 1;
			MessageRequest request = new MessageRequest(this.sequence, 1, 5, 33, false);
			request.sender = (String) vector.elementAt(i);
			pendingRequests.addElement(request);
			MessageSender.getInstance().send(MessageFactory.buildParticipantInvite(ConfigSession.userId, ConfigSession.clientId, request.sender, this.sequence, request.subtype, vector));
		}
		return this.sequence;
	}

	public final void sendMultiMessage(Vector vector, String s1) {
		// Raises sequence but queues nothing in pendingRequests.
		this.sequence += 1;
		MessageSender.getInstance().send(MessageFactory.buildMultiMessage(ConfigSession.userId, this.sequence, 1, s1, vector));
	}

	public final void cancelInvite(String s) {
		// The loop has no body: its condition fetches each entry and stops at the first type-33
		// request whose sender equals s. Afterwards request holds that match, the last entry
		// examined, or null for an empty list, so the test is repeated.
		EventSource request = null;
		for (int i = 0; i < pendingRequests.size()
				&& ((request = (EventSource) pendingRequests.elementAt(i)).type != 33 || !((MessageRequest) request).sender.equals(s)); i++) {}

		if (request != null && request.type == 33 && ((MessageRequest) request).sender.equals(s)) {
			// The cancel reuses the invite's own sequence and subtype; only the first match is
			// cancelled, and its state becomes 4.
			MessageSender.getInstance().send(MessageFactory.buildCancelInvite(ConfigSession.userId, ((MessageRequest) request).sender, request.sequence, request.subtype));
			request.state = 4;
		}
	}

	/**
	 * type true accepts the call and sends this client's media address and port. false declines it
	 * and clears callId and the cache's busy flag. Both paths clear inCall and set callReplied.
	 */
	public final void answerIvrCall(long cl, int sn, String host, boolean type) {
		if (type) {
			MessageSender.getInstance().send(MessageFactory.buildIvrAccept(host, cl, sn, MessageSender.mediaAddress, MessageSender.mediaPort));
			this.inCall = false;
		}else {
			MessageSender.getInstance().send(MessageFactory.buildIvrDecline(host, cl, sn));
			this.callId = 0;
			this.inCall = false;
			CacheManager.getInstance().busy = false;
		}
		this.callReplied = true;
	}

	private void handleIvrCancel(String s, long cl, int sn) {
		// Ignored unless cl matches the current callId. Otherwise the flags are cleared and a
		// notice event is queued and flushed before a cancel reply with code 4 is sent to s.
		if (this.callId == cl) {
			this.inCall = false;
			CacheManager.getInstance().busy = false;
			pendingEvents.addElement(new ResponseMessage(cl, sn, 4, 45, 200,
					"\u9080\u8bf7\u65b9\u5df2\u53d6\u6d88\u4e86IVR\u4f1a\u8bdd\u9080\u8bf7"));
			flushEvents();
			MessageSender.getInstance().send(MessageFactory.buildIvrCancelReply(s, cl, sn, (byte) 4));
		}
	}

	public final void sendSmsMessage(String s, String s1) {
		this.sequence += 1;
		EventSource ns = new EventSource(this.sequence, 1, 6, 43);
		pendingRequests.addElement(ns);
		MessageSender.getInstance().send(
				MessageFactory.buildSmsMessage(ConfigSession.userId, s, this.sequence,
						ns.subtype, s1));
	}

	// Sends the text to the current conversation by the channel that fits it.
	public final void sendMessage(String s) {
		// Null, empty or reconnect-time text sends nothing, and only the reconnect case shows a
		// notice.
		if (s != null && s.length() != 0 && !ConfigSession.reconnecting) {
			Conversation conv = CacheManager.getInstance().getCurrent(false);
			// The input text is cleared before a channel is chosen.
			conv.inputText = "";
			// The order of checks matters. A TEL: peer, in any letter case, goes by SMS even when
			// the conversation is closed. A closed conversation then goes offline, chat mode 1
			// goes to the group, and anything else is sent by the conversation itself.
			if (conv.peerUri != null && conv.peerUri.toUpperCase().startsWith("TEL:")) {
				getInstance().sendSmsMessage(conv.peerUri, s);
				return;
			}
			if (conv.closed) {
				getInstance().sendOfflineMessage(conv.peerUri, s);
				return;
			}
			if (!conv.closed) {
				if (conv.chatMode == 1) {
					getInstance().sendGroupMessage(conv.groupUri, s);
					return;
				}
				conv.sendText(s, false);
			}
			return;
		}
		if (ConfigSession.reconnecting) {
			MessageDisplay.showMessage("\u65ad\u7ebf\u91cd\u8fde\u4e2d\uff0c\u65e0\u6cd5\u53d1\u9001\u6d88\u606f", (byte) 1);
		}
	}

	private void addPending(Object o) {
		// The list is created with room for 3 on first use.
		if (pendingObjects == null) {
			pendingObjects = new Vector(3);
		}
		pendingObjects.addElement(o);
	}

	private void addGroupEvent(GroupEvent event) {
		// The first event ever buffered also sends an addGroup request named by the screen's
		// DEFAULT_GROUP_NAME text; later events are only appended.
		if (pendingGroups == null) {
			pendingGroups = new Vector(3);
			addGroup(PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.DEFAULT_GROUP_NAME"));
		}
		pendingGroups.addElement(event);
	}

	public final void flushGroupEvents() {
		// Copies the buffered group events in order into pendingEvents and then flushes them; with
		// none buffered, flushEvents is not called.
		if (pendingGroups != null && pendingGroups.size() > 0) {
			for (int i = 0; i < pendingGroups.size(); i++) {
				pendingEvents.addElement(pendingGroups.elementAt(i));
			}
			flushEvents();
		}
	}
}
