/*
 * Handles server replies to queued requests and pushes the results on to the UI. Each handler gets
 * the reply and the request, which sits at position index in pendingRequests. It turns the reply
 * into an event record: a result parsed from the reply body on 200, or a TextRecord carrying the
 * server code and, for some codes, localized text from PrinofenMIDlet.instance.screen. The record
 * is appended to pendingEvents and flushResponses is called to deliver it. Most handlers then
 * remove the request at index. The logon handler also uses static state (defaultLevel,
 * reconnecting, localUser) and sets the heartbeat interval on session.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;
import java.util.Vector;

public final class ConfigSession implements ProgressListener2, Runnable {
	/**
	 * Requests still waiting for a reply; handlers address them by index, so each index passed in
	 * must be the request's current position here.
	 */
	private Vector pendingRequests;
	/**
	 * Records queued for delivery; the handlers fill it and then call flushResponses.
	 */
	private Vector pendingEvents;
	public EventSink listener;
	public long sequence;
	public static GroupRecord personalInfo;
	public static String zeroTime = "00:00:00";
	public static String ZERO_DURATION = "0.0:0:0";
	public static String maxDuration = "36500.00:00:00";
	public boolean connected;
	public static String separator = "\u007f";
	public static String nullSeparator = new String(new char[]{20});
	public boolean connected2;
	public boolean active;

	/**
	 * Heartbeat thread whose interval the logon handler derives from the server's expiry value.
	 */
	public HeartbeatThread session = null;

	/**
	 * Counts logon retries after a 401, 410 or 404 reply; it is reset to 0 on success and on final
	 * failure.
	 */
	public static byte defaultLevel = 0;
	public static byte loginState;
	public static String lastError = null;

	public static byte ivrLevel = -1;
	public static byte medium = 0;
	public static byte stateActive = 1;
	public static byte stateReady = 1;
	public static boolean reconnecting = false;
	public static boolean logged = false;

	public static String myNumber;
	public static String registerUrl;
	public static String localUser;
	private StringBuffer textBuffer = null;
	private static String[] strings;

	/**
	 * Only a request with cseq 1 (the first logon reply) takes the success, retry or failure
	 * paths; later replies with a 2xx code just refresh the heartbeat interval and clear the retry
	 * counter.
	 */
	private void handleLogonResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(request.cseq == 1) {
			HttpDataHandler.running = true;
			if(code == 200) {
				// Acknowledges the logon with a 200 "OK" record before anything else runs, so
				// listeners see the success first.
				TextRecord ok = new TextRecord(request.callId, request.cseq, (byte)9, 0, 200, "OK");
				this.pendingEvents.addElement(ok);
				this.flushResponses();
				// Bumping cseq and storing the request back means the next reply for it no longer
				// matches cseq 1 and takes the refresh branch at the end.
				request.cseq++;
				this.pendingRequests.setElementAt(request, index);
				// Heartbeat interval in milliseconds is two thirds of the expiry in seconds, for
				// example expires 600 gives 1000*600*2/3 = 400000 ms; multiplying before dividing
				// keeps integer truncation to the last step.
				session.interval = 1000 * response.getExpires() * 2 / 3;
				this.sendLogout();
				defaultLevel = 0;
			} else if(code == 409) {
				// A 409 reply sends the UI flow to state 74 instead of reporting an event.
				ScreenFlowController.state = 74;
				ScreenFlowController.getInstance().uiLoop();
			} else if((code == 401 || code == 410 || code == 404) && defaultLevel < 2) {
				// retry the registration after a pause
				try {
					// Blocks the calling thread for 20 seconds before retrying; with the counter
					// starting at 0 and the guard defaultLevel < 2, at most two retries happen
					// before such codes fall through to the failure branch.
					Thread.sleep(20000L);
					defaultLevel++;
					// Clears the reconnect flag and local user before relogin so the new attempt
					// starts fresh.
					reconnecting = false;
					localUser = null;
					getInstance().relogin();
					new StringBuffer().append("Reg_retry_times===").append(defaultLevel).toString();
					ContactCommandScreen.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				String text;
				// 403 gets its own message text; every other failing code shows the generic logon
				// failure text.
				if(code == 403) {
					text = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_INFO_WAPIP_NOTINWHITELIST");
				} else {
					text = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_INFO_LOGON_FAIL");
				}

				this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)9, 0, code, text));
				this.flushResponses();
				defaultLevel = 0;
				// Reports the failing code, then moves the UI flow to state 4.
				StringUtil.report((Object)"error", (Object)String.valueOf(code));
				ScreenFlowController.state = 4;
				ScreenFlowController.getInstance().uiLoop();
			}
		} else if(code >= 200 && code < 300) {
			session.interval = 1000 * response.getExpires() * 2 / 3;
			defaultLevel = 0;
		}
	}

	/**
	 * On 200 the body is parsed for contact flags with no event queued; on failure an error record
	 * is queued. In both cases the request is removed.
	 */
	private void handleSetGlobalPermissionResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			XmlDecoder body = response.body;
			try {
				// Parse errors are caught here, so the request is still removed afterwards.
				parseContactFlags(body);
			} catch (Exception e) {
				new StringBuffer().append("eventActionSVC_SetGlobalPermission exception = ").append(e.toString()).toString();
			}
		} else {
			this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 37, code, (String)null));
			this.flushResponses();
		}

		this.pendingRequests.removeElementAt(index);
	}

	/**
	 * On 200 schedules the next keep-alive callback 90000 ms (90 s) from now; the message is
	 * removed from pendingRequests whatever the code.
	 */
	private void handleKeepAliveResponse(SipMessage response, Message message) {
		int code = response.statusCode;
		if(code == 200) {
			new StringBuffer().append("保持会话协商时间：").append(response.getExpires()).toString();
			response.getExpires();
			HeartbeatThread.addCallback(new Long(System.currentTimeMillis() + 90000L), message);
		}

		this.pendingRequests.removeElement(message);
	}

	/**
	 * The original message is forwarded as the event, with the server's status code copied onto
	 * it, and then dropped from the pending list.
	 */
	private void handleSmsSentResponse(SipMessage response, Message message) {
		message.statusCode = response.statusCode;
		new StringBuffer().append("发送语音消息通知返回200 OK，callID==").append(response.getCallId()).toString();
		this.pendingEvents.addElement(message);
		this.flushResponses();
		this.pendingRequests.removeElement(message);
	}

	private void handleSetPermissionResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			try {
				parseLevels(response.body);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 69, code, (String)null));
			this.flushResponses();
		}

		this.pendingRequests.removeElementAt(index);
	}

	/**
	 * A server-initiated notification, so there is no pending request to remove.
	 */
	private void handlePresenceNotify(SipMessage message) {
		long callId = message.getCallId();
		int cseq = message.getCSeq();
		XmlDecoder body = message.body;
		try {
			PresenceRecord presence = new PresenceRecord(callId, cseq, 3, 17);
			parsePresence(presence, body);
			// When connected the parsed presence goes out as an event; otherwise it is applied
			// directly through applyPresence and nothing is flushed.
			if(connected) {
				this.pendingEvents.addElement(presence);
				this.flushResponses();
				return;
			}
			applyPresence(presence);
		} catch (Exception e) {
			new StringBuffer().append("NTF_Presense exception = ").append(e.toString()).toString();
		}
	}

	/**
	 * On 200 the parsed result is queued only when its position is 0 or more. If parsing throws,
	 * the request stays pending and nothing is flushed.
	 */
	private void handleSetPresenceResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			ItemRecord2 result = new ItemRecord2(request.callId, request.cseq, (byte)11, 19, 200);
			XmlDecoder body = response.body;

			try {
				parseSms(result, body);
				if(result.position >= 0) {
					this.pendingEvents.addElement(result);
				}

				// Removal comes before flushing, so listeners no longer find the request pending.
				this.pendingRequests.removeElementAt(index);
				this.flushResponses();
			} catch (Exception e) {
				new StringBuffer().append("eventActionSVC_SetPresence exception = ").append(e.toString()).toString();
			}
			return;
		}

		this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 19, code, (String)null));
		this.pendingRequests.removeElementAt(index);
		this.flushResponses();
	}

	/**
	 * A success queues no event and does not flush; it only parses contact flags when a body is
	 * present and removes the request.
	 */
	private void handleGetGlobalPermissionResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			try {
				// A 200 reply may carry no body, so the parse is skipped then.
				if(response.body != null) {
					this.parseContactFlags(response.body);
				}
			} catch (Exception e) {
				new StringBuffer().append("eventActionSVC_GetGlobalPermission exception = ").append(e.toString()).toString();
			}

			this.pendingRequests.removeElementAt(index);
			return;
		}

		this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 4, code, (String)null));
		this.pendingRequests.removeElementAt(index);
		this.flushResponses();
	}

	/**
	 * On 200 the body is parsed for levels and the UI flow moves to state 101; no event is queued.
	 * The request is removed even if parsing fails.
	 */
	private void handleGetPersonalInfoResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			try {
				this.parseLevels(response.body);
				ScreenFlowController.state = 101;
				ScreenFlowController.getInstance().uiLoop();
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.pendingRequests.removeElementAt(index);
			return;
		}

		this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 44, code, (String)null));
		this.pendingRequests.removeElementAt(index);
		this.flushResponses();
	}

	/**
	 * Only failures are reported; a 200 reply just drops the request silently.
	 */
	private void handleGenericResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code != 200) {
			this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 5, code, (String)null));
			this.flushResponses();
		}

		this.pendingRequests.removeElementAt(index);
	}

	/**
	 * On 200 every response entry in the body is parsed into an ItemListData and queued. A parse
	 * exception skips removal, so the request stays pending.
	 */
	private void handleGetContactsResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			ItemListData result = new ItemListData(request.callId, (byte)1, (byte)11, 6, 200);
			XmlDecoder body = response.body;

			try {
				this.parseResponses(result, body, 736707);
				this.pendingRequests.removeElementAt(index);
				this.pendingEvents.addElement(result);
				this.flushResponses();
			} catch (Exception e) {
				new StringBuffer().append("eventActionSVC_GetContactsInfo exception = ").append(e.toString()).toString();
			}
			return;
		}

		this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 6, code, (String)null));
		this.pendingRequests.removeElementAt(index);
		this.flushResponses();
	}

	/**
	 * Shared pattern for list handlers: a parsed TextItem on success, otherwise a TextRecord whose
	 * text is set only for the codes checked below and is null for the rest.
	 */
	private void handleCreateBuddyListResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			TextItem result = new TextItem(request.callId, (byte)1, (byte)11, 7, 200);
			XmlDecoder body = response.body;

			try {
				parseAccountInfo(result, body);
				this.pendingRequests.removeElementAt(index);
				this.pendingEvents.addElement(result);
				this.flushResponses();
			} catch (Exception e) {
				new StringBuffer().append("eventActinSVC_CreateBuddyList exception = ").append(e.toString()).toString();
			}
			return;
		}

		String text = null;
		// 520 gets the group-limit text; other failing codes carry null text.
		if(code == 520) {
			text = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_INFO_MAX_GRP");
		}

		this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 7, code, text));
		this.pendingRequests.removeElementAt(index);
		this.flushResponses();
	}

	private void handleSetBuddyListResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			TextItem result = new TextItem(request.callId, (byte)1, (byte)11, 8, 200);
			XmlDecoder body = response.body;

			try {
				parseAccountInfo(result, body);
				this.pendingRequests.removeElementAt(index);
				this.pendingEvents.addElement(result);
				this.flushResponses();
			} catch (Exception e) {
				new StringBuffer().append("eventActionSVC_SetBuddyListInfo exception = ").append(e.toString()).toString();
			}
			return;
		}

		String text = null;
		// 404 gets the group-not-found text; other codes carry null text.
		if(code == 404) {
			text = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_INFO_GRP_NOT_FOUND");
		}

		this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 8, code, text));
		this.pendingRequests.removeElementAt(index);
		this.flushResponses();
	}

	private void handleDeleteBuddyListResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			TextItem result = new TextItem(request.callId, (byte)1, (byte)11, 9, 200);
			XmlDecoder body = response.body;

			try {
				parseAccountInfo(result, body);
				this.pendingRequests.removeElementAt(index);
				this.pendingEvents.addElement(result);
				this.flushResponses();
			} catch (Exception e) {
				new StringBuffer().append("eventActionSVC_DeleteBuddyList exception = ").append(e.toString()).toString();
			}
			return;
		}

		String text = null;
		// 461 and 404 have their own texts; any other failing code carries null text.
		if(code == 461) {
			text = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_INFO_GRP_NOT_EMPTY");
		} else if(code == 404) {
			text = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_INFO_GRP_NOT_FOUND");
		}

		this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 9, code, text));
		this.pendingRequests.removeElementAt(index);
		this.flushResponses();
	}

	private void handleContactRequestResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			ItemRecord2 result = new ItemRecord2(request.callId, request.cseq, (byte)11, 11, 200);
			XmlDecoder body = response.body;

			try {
				this.parseSummary(result, body);
				// The result is delivered and the request removed only when the parsed count is
				// exactly 1; any other count leaves the request pending with no event.
				if(result.count == 1) {
					this.pendingRequests.removeElementAt(index);
					this.pendingEvents.addElement(result);
					this.flushResponses();
				}
			} catch (Exception e) {
				new StringBuffer().append("eventActionSVC_HandleContactRequest exception = ").append(e.toString()).toString();
			}
			return;
		}

		String text = null;
		// 520 and 522 map to their own texts; other failing codes carry null text.
		if(code == 520) {
			text = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_INFO_MAX_BUDDY");
		} else if(code == 522) {
			text = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_INFO_NO_IIC");
		}

		this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 11, code, text));
		this.pendingRequests.removeElementAt(index);
		this.flushResponses();
	}

	private void handleAddBuddyResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		// The cast runs before the status check, so this handler requires a MessageRecord as the
		// request, even on failure.
		MessageRecord messageRecord = (MessageRecord)request;
		if(code == 200) {
			ItemRecord2 result = new ItemRecord2(request.callId, request.cseq, (byte)11, 12, 200);
			// The request's tag goes into the result's remark so it travels with the parsed
			// details.
			result.remark = messageRecord.tag;
			XmlDecoder body = response.body;

			try {
				parseDetails(result, body);
				this.pendingRequests.removeElementAt(index);
				this.pendingEvents.addElement(result);
				this.flushResponses();
			} catch (Exception e) {
				new StringBuffer().append("eventActionSVC_AddBuddy exception = ").append(e.toString()).toString();
			}
			return;
		}

		String text = null;
		// Four codes (486, 520, 521, 522) map to texts; any other failing code carries null text.
		if(code == 486) {
			text = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_INFO_TOO_FREQUENT_REQ");
		} else if(code == 520) {
			text = PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_MAX_BUDDY");
		} else if(code == 521) {
			text = PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_BUDDY_EXIST");
		} else if(code == 522) {
			text = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_INFO_NO_IIC");
		}

		this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 12, code, text));
		this.pendingRequests.removeElementAt(index);
		this.flushResponses();
	}

	private void handleDeleteBuddyResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			ItemRecord2 result = new ItemRecord2(request.callId, request.cseq, (byte)11, 14, 200);
			XmlDecoder body = response.body;

			try {
				parseDeletedBuddy(result, body);
				this.pendingRequests.removeElementAt(index);
				this.pendingEvents.addElement(result);
				this.flushResponses();
			} catch (Exception e) {
				new StringBuffer().append("eventActionSVC_DeleteBuddy exception = ").append(e.toString()).toString();
			}
			return;
		}

		this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 14, code, (String)null));
		this.pendingRequests.removeElementAt(index);
		this.flushResponses();
	}

	private void handleDeleteChatFriendResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			ItemRecord2 result = new ItemRecord2(request.callId, request.cseq, (byte)11, 15, 200);
			XmlDecoder body = response.body;

			try {
				parseDeletedChatFriend(result, body);
				this.pendingRequests.removeElementAt(index);
				this.pendingEvents.addElement(result);
				this.flushResponses();
			} catch (Exception e) {
				new StringBuffer().append("eventActionSVC_DeleteChatFriend exception = ").append(e.toString()).toString();
			}
			return;
		}

		this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 15, code, (String)null));
		this.pendingRequests.removeElementAt(index);
		this.flushResponses();
	}

	/**
	 * Unlike the other handlers, only 404 is reported and removed among the failing codes; any
	 * other non-200 code leaves the request in pendingRequests with no event.
	 */
	private void handleDeleteMobileBuddyResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			ItemRecord2 result = new ItemRecord2(request.callId, request.cseq, (byte)11, 16, 200);
			XmlDecoder body = response.body;

			try {
				parseLink(result, body);
				this.pendingRequests.removeElementAt(index);
				this.pendingEvents.addElement(result);
				this.flushResponses();
			} catch (Exception e) {
				new StringBuffer().append("eventActionSVC_DeleteMobileBuddy exception = ").append(e.toString()).toString();
			}
			return;
		}

		if(code == 404) {
			this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 16, code, (String)null));
			this.pendingRequests.removeElementAt(index);
			this.flushResponses();
		}
	}

	/**
	 * On 200 the reply is parsed into the shared static personalInfo, saved, and the request
	 * itself is queued as the event with statusCode set to 200.
	 */
	private void handleSetPersonalInfoResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			request.statusCode = 200;
			XmlDecoder body = response.body;

			try {
				parsePersonalInfo(personalInfo, body);
				this.pendingRequests.removeElementAt(index);
				this.pendingEvents.addElement(request);
				// Saving happens before the flush, so the stored copy already matches what
				// listeners see.
				savePersonalInfo(personalInfo);
				this.flushResponses();
			} catch (Exception e) {
				new StringBuffer().append("eventActionSVC_SetPersonalInfo exception = ").append(e.toString()).toString();
			}
			return;
		}

		this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 18, code, (String)null));
		this.pendingRequests.removeElementAt(index);
		this.flushResponses();
	}

	private void handleSetBuddyListsResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			ItemRecord result = new ItemRecord(request.callId, request.cseq, (byte)11, 20, 200);
			XmlDecoder body = response.body;

			try {
				parseToken(result, body);
				this.pendingRequests.removeElementAt(index);
				this.pendingEvents.addElement(result);
				this.flushResponses();
			} catch (Exception e) {
				new StringBuffer().append("eventActionSVC_SetBuddyLists exception = ").append(e.toString()).toString();
			}
			return;
		}

		this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 20, code, (String)null));
		this.pendingRequests.removeElementAt(index);
		this.flushResponses();
	}

	/**
	 * Add and remove share parseMembers for the success body; only the add path gives 520 its own
	 * text.
	 */
	private void handleAddToBlacklistResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			ItemRecord2 result = new ItemRecord2(request.callId, request.cseq, (byte)11, 21, 200);
			XmlDecoder body = response.body;

			try {
				parseMembers(result, body);
				this.pendingRequests.removeElementAt(index);
				this.pendingEvents.addElement(result);
				this.flushResponses();
			} catch (Exception e) {
				new StringBuffer().append("eventActionSVC_AddToBlacklist exception = ").append(e.toString()).toString();
			}
			return;
		}

		String text = null;
		if(code == 520) {
			text = PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_MAX_BLACKLIST");
		}

		this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 21, code, text));
		this.pendingRequests.removeElementAt(index);
		this.flushResponses();
	}

	private void handleRemoveFromBlacklistResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			ItemRecord2 result = new ItemRecord2(request.callId, request.cseq, (byte)11, 23, 200);
			XmlDecoder body = response.body;

			try {
				parseMembers(result, body);
				this.pendingRequests.removeElementAt(index);
				this.pendingEvents.addElement(result);
				this.flushResponses();
			} catch (Exception e) {
				new StringBuffer().append("eventActionSVC_RemoveFromBlacklist exception = ").append(e.toString()).toString();
			}
			return;
		}

		this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 23, code, (String)null));
		this.pendingRequests.removeElementAt(index);
		this.flushResponses();
	}

	/**
	 * On 200 turns on SipMessage.traceEnabled and queues a localized notice; both branches remove
	 * the request and then flush once at the end.
	 */
	private void handleUnsubscribeIicResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			SipMessage.traceEnabled = true;
			TextRecord notice = new TextRecord(request.callId, request.cseq, (byte)11, 27, 200, PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_UNSUBCRIBEIIC"));
			this.pendingRequests.removeElementAt(index);
			this.pendingEvents.addElement(notice);
		} else {
			this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 27, code, (String)null));
			this.pendingRequests.removeElementAt(index);
		}

		this.flushResponses();
	}

	/**
	 * On 200 parses the title from the body; a 409 failure gets its own text.
	 */
	private void handleSubscribeServiceResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			ItemRecord2 result = new ItemRecord2(request.callId, request.cseq, (byte)11, 28, 200);
			XmlDecoder body = response.body;

			try {
				parseTitle(result, body);
				this.pendingRequests.removeElementAt(index);
				this.pendingEvents.addElement(result);
				this.flushResponses();
			} catch (Exception e) {
				new StringBuffer().append("evetnActionSVC_SubscribeService exception = ").append(e.toString()).toString();
			}
			return;
		}

		String text = null;
		if(code == 409) {
			text = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_INFO_FRIENDMATCHING_PAUSED");
		}

		this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 28, code, text));
		this.pendingRequests.removeElementAt(index);
		this.flushResponses();
	}

	private void handleUnsubscribeServiceResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code == 200) {
			ItemRecord2 result = new ItemRecord2(request.callId, request.cseq, (byte)11, 29, 200);
			XmlDecoder body = response.body;

			try {
				parseTitle(result, body);
				this.pendingRequests.removeElementAt(index);
				this.pendingEvents.addElement(result);
				this.flushResponses();
			} catch (Exception e) {
				new StringBuffer().append("eventActionSVC_UnsubscribeService exception = ").append(e.toString()).toString();
			}
			return;
		}

		this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)11, 29, code, (String)null));
		this.pendingRequests.removeElementAt(index);
		this.flushResponses();
	}

	/**
	 * Only 404, 520 and 486 are reported, since those values already fail the first three tests;
	 * any other code, 200 included, just removes the request.
	 */
	private void handleSmsErrorResponse(BaseRecord request, byte index, SipMessage response) {
		int code = response.statusCode;
		if(code != 200 && code != 280 && code != 201 && (code == 404 || code == 520 || code == 486)) {
			// Builds a sent-mode message addressed to the reply's To value and retags the
			// request's action to 906 as well; it is queued only for 404 and 520.
			Message message = new Message(request.callId, request.cseq, request.category, 906, false);
			message.mode = Message.MODE_SENT;
			message.recipient = response.getTo();
			request.action = 906;
			if(code == 404) {
				message.errorText = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_404_ERROR");
				this.pendingEvents.addElement(message);
			} else if(code == 520) {
				message.errorText = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.SYS_OFFLINE_MESSAGE_REACH_lIMIT");
				this.pendingEvents.addElement(message);
			} else if(code == 486) {
				// the body tells whether the daily or the monthly SMS limit was hit
				boolean dailyLimit = false;
				XmlDecoder body = response.body;

				while(body.next()) {
					if(body.current.indexOf("sms-daily-limit") >= 0) {
						dailyLimit = true;
					}
				}

				String text;
				if(dailyLimit) {
					text = PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CANT_SEND_SMS_DAY");
				} else {
					text = PrinofenMIDlet.instance.screen.getString("ALERT_TEXT.UI_CANT_SEND_SMS_MONTH");
				}

				// The limit notice is a TextRecord under category 6 and action 43 rather than the
				// prepared message.
				this.pendingEvents.addElement(new TextRecord(request.callId, request.cseq, (byte)6, 43, 486, text));
			}

			this.flushResponses();
		}

		this.pendingRequests.removeElementAt(index);
	}
}
