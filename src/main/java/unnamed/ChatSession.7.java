/*
 * Turns parsed server packets and replies into item objects (GroupItem, TreeGroup, MessageItem,
 * ListMessage, TextItem) and hands them on through the shared outbox, waking waiting threads with
 * notifyAll. Outgoing requests take a fresh id from requestCounter or a conversation's kind
 * counter. They are recorded in pendingRequests and queued on ConnectionThread, and later replies
 * are matched by itemId to set state codes such as 900 sent, 901 answered, 902 incoming and 903
 * acknowledged. While connected is false, finished items go to addDeferred instead of the outbox.
 * Teardown runs disconnect, then cleanup, then reset, which clears the shared state and drops the
 * singleton.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ChatSession implements EventListener, Runnable {

	/**
	 * Requests still waiting for a server reply, looked up by itemId in onSendResponse,
	 * handleRetryOk and handleMessageAck; emptied by reset.
	 */
	private Vector pendingRequests;

	/**
	 * Items ready for delivery; every addElement here is followed by flushOutbox so a thread
	 * waiting on this session wakes and finds them.
	 */
	public Vector outbox;

	public ContactListener connection;

	/**
	 * Incremented before each new request in sendChatMessage and addContact, so the first id
	 * handed out is 1.
	 */
	public long requestCounter;

	public static UserProfile connection2;

	public static PacketDispatcher connectionPool;

	private static ChatSession instance;

	public static String zeroTime = "00:00:00";

	public static String zeroDuration = "0.0:0:0";

	public static String maxDuration = "36500.00:00:00";

	/**
	 * Set only by requestStop, which disconnect calls before shutting the connection thread down.
	 */
	private static boolean needsInit;

	/**
	 * Chooses, in every handler, between posting to the outbox and calling addDeferred; reset sets
	 * it back to false.
	 */
	public boolean connected;

	/**
	 * Loop condition of the IVR ringing thread started in handleNotification; that thread sets it
	 * true on start and false when it times out.
	 */
	public boolean ivrActive;

	public boolean busy2;

	/**
	 * Stopped with stopAll in disconnect and set to null in cleanup.
	 */
	public TimeoutScheduler currentCall = null;

	public static byte mode = 0;

	public static byte mode2;

	public static byte STATE_NONE = -1;

	public static byte STATE_IDLE = 0;

	public static byte STATE_ACTIVE = 1;

	public static String currentUri;

	public static String userUri;

	/**
	 * Looked up in the UpdateBuddy branch with the record's 215938 value as the key, to fill slot
	 * 6 of the row.
	 */
	public static Hashtable cache = new Hashtable();

	public static String callbackId;

	public Vector contacts;

	private Vector pending;

	private static String headerNames[];

	private static String errorLabels[];

	/**
	 * Id of the IVR invitation now being handled; handleMessageAck compares incoming acks against
	 * it, and the ringing thread sets it to 0 on timeout.
	 */
	public long ivrCallId;

	/**
	 * Holds event.getIndex() of the latest IVR invitation, which is echoed in ringing and timeout
	 * responses.
	 */
	public int errorCode;

	public String errorText;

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
	public final void dispatchServerEvents(ServerPacket event)
    {
        long eventId = event.getId();
        int someIndex = event.getSeq();
        PacketReader reader = event.reader;
        do
        {
            // An exhausted reader is the only way out of the outer loop.
            if(!reader.next())
                break;
            if(reader.token == 215936 && reader.text.equals("AddChatFriend"))
            {
                // The same construction as AddBuddy except that the fourth argument is 25 instead
                // of 12, and only name and groupName are read.
                GroupItem item = new GroupItem(eventId, someIndex, 11, 25, 200);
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
                            addDeferred((Object) item);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("AddBuddy"))
            {
                GroupItem item = new GroupItem(eventId, someIndex, 11, 12, 200);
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
                                item.flag = StringUtil.toFlag(reader.text);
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
                            addDeferred((Object) item);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("UpdateBuddy"))
            {
                TreeGroup treeGroup = new TreeGroup(eventId, someIndex, 7, 10);
                // Row layout: slot 0 is the marker -2, slots 1 and 2 hold the 215937/215938 text,
                // slots 3 and 4 are parsed bytes, slot 5 is false only for text "0", and slot 6
                // records cache membership. Fields that never arrive stay null.
                Object membndIdAndCode[] = new Object[7];
                membndIdAndCode[0] = new Byte((byte) -2);
                do
                {
                    if(!reader.next())
                        break;
                    if(reader.kind == 3)
                    {
                        if(reader.token == 215937)
                            membndIdAndCode[1] = reader.text;
                        else
                        if(reader.token == 215938)
                            membndIdAndCode[2] = reader.text;
                        else
                        if(reader.token == 215940)
                            membndIdAndCode[3] = new Byte(Byte.parseByte(reader.text));
                        else
                        if(reader.token == 215941)
                            membndIdAndCode[4] = new Byte(Byte.parseByte(reader.text));
                        else
                        if(reader.token == 215942)
                            if(reader.text.equals("0"))
                                membndIdAndCode[5] = new Boolean(false);
                            else
                                membndIdAndCode[5] = new Boolean(true);
                        continue;
                    }
                    if(reader.kind == 2 && reader.token == 216003)
                    {
                        // Slot 2 is the key; Hashtable.containsKey throws NullPointerException
                        // when no 215938 field came, which leaves slot 2 null.
                        if(cache.containsKey(membndIdAndCode[2]))
                            membndIdAndCode[6] = new Boolean(true);
                        else
                            membndIdAndCode[6] = new Boolean(false);
                        // Each TreeGroup built here carries exactly one row.
                        treeGroup.children.addElement(membndIdAndCode);
                        if(connected)
                        {
                            outbox.addElement(treeGroup);
                            flushOutbox();
                        } else
                        {
                            addDeferred((Object) treeGroup);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("DeleteBuddy"))
            {
                GroupItem item = new GroupItem(eventId, someIndex, 3, 14, 200);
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
                            addDeferred((Object) item);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("AddMobileBuddy"))
            {
                GroupItem item = new GroupItem(eventId, someIndex, 11, 26, 200);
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
                                item.flag = StringUtil.toFlag(reader.text);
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
                            addDeferred((Object) item);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("UpdateMobileBuddy"))
            {
                TreeGroup treeGroup = new TreeGroup(eventId, someIndex, 7, 10);
                Object membndIdAndCode[] = new Object[4];
                // Marker -5; the row holds only name, the 215938 value and one parsed byte in slot
                // 3.
                membndIdAndCode[0] = new Byte((byte) -5);
                do
                {
                    if(!reader.next())
                        break;
                    if(reader.kind == 3)
                    {
                        if(reader.token == 215937)
                            membndIdAndCode[1] = reader.text;
                        else
                        if(reader.token == 215938)
                            membndIdAndCode[2] = reader.text;
                        else
                        if(reader.token == 215941)
                        {
                            membndIdAndCode[3] = new Byte(Byte.parseByte(reader.text));
                            continue;
                        }
                        continue;
                    }
                    if(reader.kind == 2 && reader.token == 216003)
                    {
                        treeGroup.children.addElement(membndIdAndCode);
                        if(connected)
                        {
                            outbox.addElement(treeGroup);
                            flushOutbox();
                        } else
                        {
                            addDeferred((Object) treeGroup);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("DeleteMobileBuddy"))
            {
                GroupItem item = new GroupItem(eventId, someIndex, 11, 16, 200);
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
                            addDeferred((Object) item);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("DeleteChatFriend"))
            {
                TreeGroup treeGroup = new TreeGroup(eventId, someIndex, 7, 10);
                Object membndIdAndCode[] = new Object[3];
                // Marker -7 with only the two text fields, so the row is three elements long.
                membndIdAndCode[0] = new Byte((byte) -7);
                do
                {
                    if(!reader.next())
                        break;
                    if(reader.kind == 3)
                    {
                        if(reader.token == 215937)
                            membndIdAndCode[1] = reader.text;
                        else
                        if(reader.token == 215938)
                            membndIdAndCode[2] = reader.text;
                        continue;
                    }
                    if(reader.kind == 2 && reader.token == 216003)
                    {
                        treeGroup.children.addElement(membndIdAndCode);
                        if(connected)
                        {
                            outbox.addElement(treeGroup);
                            flushOutbox();
                        } else
                        {
                            addDeferred((Object) treeGroup);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("AddBuddyApplication"))
            {
                TreeGroup treeGroup = new TreeGroup(eventId, someIndex, 7, 10);
                Object membndIdAndCode[] = new Object[4];
                // Marker -11. Inside this record token 215936 is a field: text that parses to 0
                // gives false in slot 3, and any other byte gives true. The record ends at 216013.
                membndIdAndCode[0] = new Byte((byte) -11);
                do
                {
                    if(!reader.next())
                        break;
                    if(reader.kind == 3)
                    {
                        if(reader.token == 215938)
                            membndIdAndCode[1] = reader.text;
                        else
                        if(reader.token == 215945)
                            membndIdAndCode[2] = reader.text;
                        else
                        if(reader.token == 215936)
                        {
                            byte flag;
                            if((flag = Byte.parseByte(reader.text)) == 0)
                                membndIdAndCode[3] = new Boolean(false);
                            else
                                membndIdAndCode[3] = new Boolean(true);
                        }
                        continue;
                    }
                    if(reader.kind == 2 && reader.token == 216013)
                    {
                        treeGroup.children.addElement(membndIdAndCode);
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
                            addDeferred((Object) treeGroup);
                        }
                        break;
                    }
                } while(true);
                continue;
            }
            if(reader.token == 215936 && reader.text.equals("SmsInviteSucceeded"))
            {
                TreeGroup treeGroup = new TreeGroup(eventId, someIndex, 7, 10);
                Object membndIdAndCode[] = new Object[3];
                // Marker -12 with the 215947 and 215948 values; the record ends at 216014.
                membndIdAndCode[0] = new Byte((byte) -12);
                do
                {
                    if(!reader.next())
                        break;
                    if(reader.kind == 3)
                    {
                        if(reader.token == 215947)
                            membndIdAndCode[1] = reader.text;
                        else
                        if(reader.token == 215948)
                            membndIdAndCode[2] = reader.text;
                        continue;
                    }
                    if(reader.kind == 2 && reader.token == 216014)
                    {
                        treeGroup.children.addElement(membndIdAndCode);
                        if(connected)
                        {
                            outbox.addElement(treeGroup);
                            flushOutbox();
                        } else
                        {
                            addDeferred((Object) treeGroup);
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
                ListMessage listMsg = new ListMessage(eventId, someIndex, 3, 6, 200);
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
		item.stateCode = 900;
		item.nickname = currentUri;
		item.phoneNumber = to;
		pendingRequests.addElement(item);
		ConnectionThread.getInstance().enqueue(MessageFactory.newCallOffer(userUri, callbackId,
						to, item.itemId, item.seqNo, ConnectionThread.connectAddress,
						ConnectionThread.retryCount, ackRequested));
		return requestCounter;
	}

	/**
	 * On status 200 the conversation is found by event id, or else by findBuddyByKey on the item
	 * id; if neither finds one, the item is dropped from pending without delivery. On any other
	 * status the status code is stored as resultCode and the item is delivered as 901.
	 */
	private void onSendResponse(ServerPacket event, MessageItem item) {
		int statusCode = event.statusCode;
		Object e = null;
		if (statusCode == 200) {
			long eventId = event.getId();
			String after = event.getName();
			int number = event.getIndex();
			Conversation conv;
			if ((conv = ConversationList.getInstance().findById(eventId)) == null) {
				if ((conv = findBuddyByKey(item.itemId)) == null) {
					pendingRequests.removeElement(item);
					return;
				}
				String groupUri = null;
				GroupInfo groupInfo;
				if ((groupInfo = GroupListLoader.getInstance().getGroupName(
								GroupListLoader.getInstance().getCategoryLabel(
										conv.contactId))) != null) {
					groupUri = StringUtil.normalizeUri(groupInfo.groupNumber);
				}
				// groupUri stays null when no GroupInfo is found for the conversation's category.
				putGroupSetting(groupUri, false);
			}
			if (conv != null) {
				ConnectionThread.getInstance().enqueue(MessageFactory.newAckResponse(userUri,
						after, eventId, number));
				Vector values;
				// Conversations of type 5, or replies with no values, take the sendCallStatus path
				// instead of the VoiceClip loop.
				if ((values = event.getValues()) != null && values.size() > 0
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
								nextItem.seqNo = conv.kind;
								if (ChatBottomBar.instance != null) {
									ChatBottomBar.instance.updateMenuState(conv);
								}
								nextItem.stateCode = 68;
								ConnectionThread.getInstance().enqueue(MessageFactory.newVoiceRecordRequest(userUri,
										eventId, conv.kind, after));
								pendingRequests.addElement(nextItem);
							}
						}
					}
				} else {
					sendCallStatus(item.itemId);
				}
				// The original item is delivered as answered whichever branch ran above.
				item.stateCode = 901;
				outbox.addElement(item);
				flushOutbox();
			}
		} else {
			item.resultCode = statusCode;
			item.stateCode = 901;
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
	 * nothing. The text is kept in avatarUrl on the pending item.
	 */
	public final synchronized void sendCallText(long itemId, String text) {
		Conversation conv;
		if ((conv = ConversationList.getInstance().findById(itemId)) != null) {
			conv.kind++;
			MessageItem textItem = new MessageItem(itemId, conv.kind, 6, 904, false);
			textItem.avatarUrl = text;
			pendingRequests.addElement(textItem);
			ConnectionThread.getInstance().enqueue(MessageFactory.newStoreHistoryMessage(userUri,
					conv.contactId, conv.timestamp, conv.kind, text));
		}
	}

	/**
	 * A 200 reply only records the result and drops the item from pending; other statuses are also
	 * delivered through the outbox.
	 */
	private void handleRetryOk(ServerPacket event, MessageItem item) {
		item.stateCode = 905;
		if (event.statusCode == 200) {
			item.resultCode = 200;
		} else {
			item.resultCode = event.statusCode;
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
		String normalized = StringUtil.normalizeUri(uri);
		boolean xor;
		if (xor = getInstance().isGroupSet(normalized)) {
			getInstance().putGroupSetting(normalized, false);
			sendChatMessage(uri, false, false);
		}
		requestCounter++;
		GroupInfo groupInfo = new GroupInfo(requestCounter, 1, 11, 56, 200);
		groupInfo.groupNumber = uri;
		pendingRequests.addElement(groupInfo);
		ConnectionThread.getInstance().enqueue(MessageFactory.newQuotaRequest(userUri,
						requestCounter, 1, uri));
		getInstance().putGroupSetting(
				StringUtil.normalizeUri(groupInfo.groupNumber), false);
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
	private void handleNotification(ServerPacket event, boolean ignored) {
		String bodyText = event.reader.readText();
		boolean hasVoiceClip = false;
		Vector values;
		if ((values = event.getValues()) != null && values.size() > 0) {
			Enumeration en = values.elements();
			while (en.hasMoreElements()) {
				String str = (String) en.nextElement();
				if (str.equals("VoiceClip")) {
					hasVoiceClip = true;
				}
			}
		}
		if (bodyText.indexOf("m=message") >= 0) {
			long eventId = event.getId();
			int number = event.getIndex();
			String something = event.getText();
			Object h = null;
			String normalized = StringUtil.normalizeGroup(something);
			int seqNum = event.getSeq();
			MessageItem item = new MessageItem(eventId, number, event.category, 902, false);
			item.stateCode = 902;
			item.seqNo = number;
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
						conv.timestamp = item.itemId;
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
				item.nickname = event.getPayload();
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
				ivrCallId = event.getId();
				errorCode = event.getIndex();
				errorText = event.getText();
				MessageItem item = new MessageItem(ivrCallId, errorCode, 5, 38, false);
				item.nickname = errorText;
				outbox.addElement(item);
				flushOutbox();
				Thread ivrThread;
				// Answers the IVR invitation every 10 seconds and gives up after six tries.
				(ivrThread = new Thread() {
					private final ChatSession owner;

					{
						owner = ChatSession.this;
					}

					public final void run() {
						int count = 0;
						owner.busy2 = false;
						owner.ivrActive = true;
						while (owner.ivrActive) {
							ConnectionThread.getInstance().enqueue(MessageFactory.newRingingResponse(owner.errorText,
											owner.ivrCallId, owner.errorCode));
							try {
								Thread.sleep(10000L);
							} catch (InterruptedException ex) {
							}
							// The counter grows after each sleep, so six ringing responses go out
							// about ten seconds apart before the timeout response at about 60
							// seconds.
							if (++count > 5) {
								ConnectionThread.getInstance().enqueue(MessageFactory.newTimeoutResponse(
												owner.errorText, owner.ivrCallId, owner.errorCode));
								// Posts the cancellation text only when busy is clear; otherwise
								// it clears busy and posts nothing.
								if (!owner.busy) {
									ChatSession.getInstance().outbox.addElement(new TextItem(
											owner.ivrCallId, owner.errorCode, 4, 46,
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
				ivrCallId = event.getId();
				errorCode = event.getIndex();
				errorText = event.getText();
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
	private void handleMessageAck(ServerPacket event) {
		if (event.getId() == ivrCallId) {
			if (ConversationList.getInstance().autoSelect) {
				if (!ivrSkipNext) {
					GroupItem groupItem;
					(groupItem = new GroupItem(ivrCallId, 1, 1, 42, 200)).groupName = event.getText();
					outbox.addElement(groupItem);
					flushOutbox();
					ConversationList.getInstance().autoSelect = false;
				} else {
					ivrSkipNext = false;
				}
			}
		} else {
			String normalized = StringUtil.normalizeGroup(event.getText());
			for (byte i = 0; i < pendingRequests.size(); i++) {
				BaseItem pendingItem;
				if (event.getId() == (pendingItem = (BaseItem) pendingRequests.elementAt(i)).itemId) {
					MessageItem item;
					(item = (MessageItem) pendingItem).seqNo = event.getIndex();
					item.readFlag = 1;
					item.stateCode = 903;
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
	private void handleIncomingChat(ServerPacket event) {
		long eventId = event.getId();
		int number = event.getIndex();
		String bodyText = event.getText();
		String text = event.reader.readText();
		if (text == null) {
			text = "";
		}
		String encodedMessage = (String) event.getField(22);
		MessageItem incomingItem = new MessageItem(eventId, number, 6, 906, false);
		ConnectionThread.getInstance().enqueue(MessageFactory.newOkAck(bodyText, eventId, number,
				(byte) 6));
		incomingItem.status = event.getSeq();
		incomingItem.localId = MessageItem.TYPE_UNKNOWN;
		incomingItem.phoneNumber = bodyText;
		String payload = event.getPayload();
		if (encodedMessage != null) {
			byte decoded[] = StringUtil.decodeBase64(encodedMessage);
			incomingItem.localId = MessageItem.TYPE_BROADCAST;
			incomingItem.signature = StringUtil.bytesToString(decoded, 0, decoded.length);
		} else if (payload != null) {
			incomingItem.localId = MessageItem.TYPE_GROUP;
			incomingItem.message = payload;
		}
		incomingItem.avatarUrl = text;
		// When connected, sendRequest is given the item before it is posted to the outbox.
		if (connected) {
			sendRequest(incomingItem);
			outbox.addElement(incomingItem);
			flushOutbox();
		} else {
			addDeferred((Object) incomingItem);
		}
	}

}
