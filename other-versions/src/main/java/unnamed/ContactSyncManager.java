/*
 * Backs up the device's PIM contacts to a server in pages of 100 and restores them page by page,
 * as a lazily created singleton that serves as the DataHandler of each HttpTask thread it starts.
 * startBackup and startRestore record the operation in oper, log in again through event 102 when
 * the session window has run out, and then fetch a field map (event 110) that pairs server
 * attribute names with PIM fields in the shared fields table. onProgress acts only when the last
 * response set isSingleSucc, and it chains the next step: backup posts one page per event 111,
 * while restore fetches one page per event 112, writes it into the PIM list and records the new
 * UIDs so they can be rolled back. Callbacks whose evID differs from the currentIndex set by
 * onStarted, or that arrive while ClientSession.logged is true, are ignored. isOverBack is the
 * cancel flag, checked between steps.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * 手机通讯录本地数据管理
 */
public final class ContactSyncManager implements DataHandler {
	
	/**
	 * Scratch Contact shared by every PIM loop in this class, so it holds whichever contact was
	 * read last.
	 */
	private Contact           contact;
	private static ContactSyncManager instance   = null;
	
	/**
	 * Maps the config keys FORMATTED_NAME, NAME_FAMILY, ATTR_MOBILE, ATTR_HOME, ATTR_WORK and
	 * ATTR_OTHER to the attribute names the server uses. startConfigFetch empties it, parseConfig
	 * fills it, and buildPageXml and parseContactsPage read it.
	 */
	private static Hashtable fields = new Hashtable();
	/**
	 * Holds up to 100 entries parsed from one restore page. null means no page is pending, and
	 * isAddressBookEquals treats null as success.
	 */
	private static ContactEntry[] contActor;
	/**
	 * Set by onResponse when the last response succeeded. While it is false, onProgress does
	 * nothing, and this is what stops the request chain after a failure.
	 */
	private boolean isSingleSucc = false;
	
	/**
	 * Operation in progress: 111 for backup, 112 for restore. After the config fetch, onProgress
	 * uses it to choose the next step.
	 */
	private static int    oper = 110;
	/**
	 * Zero-based index of the backup page being uploaded; the page number sent to the server is
	 * startIndex + 1.
	 */
	private int   startIndex;                   // 开始Page
	private String        postCBRendomKey;      // 随机数
	private String        currURL;              // 地址URL
	/**
	 * One slot per upload page, so its length is the page count. onRequest builds a slot just
	 * before it is sent, and onProgress nulls it once the page has succeeded.
	 */
	private String[]      toCommitCong;         // 提交内容
	/**
	 * One-based restore page being fetched, overwritten from the server's current-page attribute.
	 */
	private int           addrCounts = 1;       // 当前读取Page值
	/**
	 * Total restore pages, taken from the server's page-count attribute; startRestoreWork resets
	 * it to 1.
	 */
	private int           greatCountInPage = addrCounts; // Page总数
	private ProgressListener progressListener;
	/**
	 * UIDs of contacts created during this restore, used to delete them again on cancel or
	 * failure.
	 */
	private Vector              allUpdatedNames = new Vector();
	/**
	 * UIDs of contacts present before the restore began; they are deleted after every page has
	 * been written, leaving the restored set.
	 */
	private Vector              preReflectIDs   = new Vector();
	public  static boolean               isOverBack;
	private  boolean               pageRestored;
	/**
	 * Number of TEL attributes found supported; zero makes getContactorFromCAdd probe them.
	 */
	public static int supportedDis = 0;
	public static boolean supportedMobile = false;
	public static boolean supportedHome = false;
	public static boolean supportedWork = false;
	public static boolean supportedOther = false;
	/**
	 * While true, getContactorFromCAdd ignores isOverBack, so addStrangers can reload the list
	 * even after a cancel.
	 */
	private boolean doerError = false;
	/**
	 * Largest contact count allowed for a backup, read from max-contact-length with 10000 as the
	 * fallback.
	 */
	private int EveryTime = 10000;
	/**
	 * evID of the active request, recorded by onStarted; callbacks carrying any other evID are
	 * treated as stale.
	 */
	private static int currentIndex = 0;
	
	/**
	 * Total contact count reported by the server, used as the denominator of the restore progress
	 * text.
	 */
	private int limit = 1;
	/**
	 * One-based position of the next contact that windowed reads in getContactorFromCAdd will
	 * return.
	 */
	private static int  nextIndex = 1;
	/**
	 * Busy flag reported by isBusy. setListener and showProgressame set it, and clearListener
	 * clears it.
	 */
	private static boolean flag = false;
	/**
	 * Gate for progress text. disableNotify clears it, and setListener, notifyListener and
	 * addStrangers set it again.
	 */
	private static boolean doLogOnCallBack = true;
	
	private ContactSyncManager() {
	}
	
	public final void onStarted (int evID) {
		currentIndex = evID;
	}
	
	/**
	 * Sets headers and writes the body for each step; only the upload (111) sends a body, and the
	 * other steps declare a zero Content-Length.
	 */
	public final void onRequest (int eventID, int evID, StreamConnection conn, DataOutputStream ds) throws Throwable {
		if (ClientSession.logged) {
			return;
		}
		if (currentIndex != evID) {
			return;
		}
		HttpConnection httpConnection = (HttpConnection) conn;
		// Only the last three digits select the step, so an eventID of 1111 is handled as 111.
		eventID %= 1000;
		if (eventID == 110) {
			httpConnection.setRequestProperty("Content-Type", "text/xml");
		} else if (eventID == 102) {
			httpConnection.setRequestProperty("Content-Type", "text/xml");
		} else if (eventID == 111) {
			// Cancel is checked before each upload page is sent; when it is set, no body is
			// written and the listener is cleared.
			if (isOverBack) {
				clearListener();
				MessageDisplay.showAlert( "备份通讯录已取消！", (byte) 1);
				return;
			}
			httpConnection.setRequestProperty("Content-Type", "text/xml");
			httpConnection.setRequestProperty("Cookie", "ssic=" + ClientSession.sessionId);
			httpConnection.setRequestProperty("Accept-Charset", "utf-8");
			httpConnection.setRequestProperty("Pragma", "APP_KEY_PLACEHOLDER" + postCBRendomKey);
			// Opening tag of the page: page-count is the number of slots and current-page is
			// startIndex + 1, so the third page of 250 contacts says page-count "3", current-page
			// "3".
			String contactsStartTag = StringUtil.join(new String[] {"<args>", "<contacts", " page-count=", "\"", Integer.toString(toCommitCong.length), "\"", " current-page=", "\"", Integer.toString(startIndex + 1), "\"", " source-value=", "\"", "M", "\"", " field-value=", "\"", "JE2.0-SE-W595C", "\"", ">" });
			toCommitCong[startIndex] = contactsStartTag;
			String entryInfo = buildPageXml(startIndex + 1);
			// The slot first holds the opening tag and then becomes the full document: tag,
			// contact elements, and closing contacts and args tags.
			toCommitCong[startIndex] = StringUtil.join(new String[] {toCommitCong[startIndex], entryInfo, "</contacts>", "</args>"});
			final String info = "AddressList request[" + startIndex + "] = " + toCommitCong[startIndex] + "\t RequestType = " + eventID;

			// The body is encoded as UTF-8 to match the Accept-Charset header set above.
			byte[] postInfo = StringUtil.toUtf8Bytes(toCommitCong[startIndex]);
			ds.write(postInfo);
			return;
		} else if (eventID == 112) {
			httpConnection.setRequestProperty("Cookie", "ssic=" + ClientSession.sessionId);
			httpConnection.setRequestProperty("Accept-Charset", "utf-8");
		} else {
			return;
		}
		// Reached only by 110, 102 and 112; the upload returned earlier after writing its body.
		httpConnection.setRequestProperty("Content-Length", "0");
	}
	
	public final void onResponse (int eventID, int evID, StreamConnection conn, DataInputStream ds) throws Throwable {
		// The whole body is read before the staleness checks, so the stream is drained even when
		// the response is ignored.
		byte[] rsp = MediaManager.readAll(ds);
		String recvinfo = StringUtil.bytesToString(rsp);
		if (ClientSession.logged) {
			return;
		}
		if (currentIndex != evID) {
			return;
		}
		
		if (eventID == 110) {
		    
		    // Success is found by searching for the substring status-code="200" rather than
		    // parsing the XML; 412 gets its own alert.
		    if (recvinfo.indexOf("status-code=\"200\"") != -1) {
		          parseConfig(recvinfo);
		          isSingleSucc = true;
		    } else if (recvinfo.indexOf("status-code=\"412\"") != -1) {
		        MessageDisplay.showAlert("获取通讯录配置文件失败了！机型暂不支持！", (byte) 1);
		        clearListener();
		    }else{
                MessageDisplay.showAlert("获取通讯录配置文件失败了！", (byte) 1);
                clearListener();
            }

			return;
		} else if (eventID == 102) {

			// Login response: the loop walks the XML tokens and only decides the outcome once
			// xml.next() reports the end.
			XmlReader xml = new XmlReader(recvinfo);
			String status_code = null;
			String cookie = null;
			do {
				if (! xml.next()) {
					ClientSession.userId = StringUtil.extractUserId(ClientSession.localUser);
					ClientSession.clientId = StringUtil.extractClientId(ClientSession.localUser);
					
					// Success requires status-code 200 and user-status 101. A user-status of 98
					// also resets the session, and when status-code was 200 the user-status is
					// reported as the error code instead.
					if (!status_code.equals("200") || ! cookie.equals("101")) {
						if ("98".equals(cookie)) {
							ClientSession.resetSession();
						}
						if (status_code.equals("200")) {
							status_code = cookie;
						}
						reportError(status_code);
						isSingleSucc = false;
						return;
					}
					isSingleSucc = true;
					return;
				} 

				// Tokens of type 6 are skipped without their tag name being read.
				if (xml.tokenType == 6) {
					continue;
				} else if (xml.tagName.equals("results")) {
					status_code     = xml.getAttribute("status-code");
				} else if (xml.tagName.equals("user")) {
					ClientSession.localUser    = xml.getAttribute("uri");
					cookie      = xml.getAttribute("user-status");
				} else if (xml.tagName.equals("credential")) {
					ClientSession.sessionId     = xml.text; 
					ClientSession.lastSendTime = System.currentTimeMillis(); 
					// The validity window is parseExpiry minus 100, times 1000 as milliseconds; if
					// parseExpiry gives 3700, lastRecvTime is 3,600,000. startBackup and
					// startRestore compare elapsed time since lastSendTime against it.
					int sessionDaysValue = parseExpiry(ClientSession.sessionId) - 100;
					
					ClientSession.lastRecvTime = sessionDaysValue * 1000;
				} 
			} while (true);
		} else if (eventID == 111) {
			isSingleSucc = false;
			if (recvinfo.indexOf("status-code=\"200\"") != -1) {
				isSingleSucc = true;
				int length = BuddyTree.getInstance().strangers.length;
				// Progress is capped at the total: with 250 strangers, after the third page
				// (startIndex 2) 100*3 = 300 exceeds 250, so 250 is shown.
				int currNums = 100 * (startIndex + 1) > length ? length : 100 * (startIndex + 1);
				showProgressame("已备份通讯录："+currNums +"/"+BuddyTree.getInstance().strangers.length);
			} else if (recvinfo.indexOf("status-code=\"412\"") != -1) {
                MessageDisplay.showAlert("备份通讯录失败了！机型暂不支持！", (byte) 1);
                clearListener();
            } else if (recvinfo.indexOf("status-code=\"413\"") != -1) {
                MessageDisplay.showAlert("通讯录记录数超过最大限制，备份失败！", (byte) 1);
                clearListener();
            } else {
                MessageDisplay.showAlert("备份通讯录失败！", (byte) 1);
                clearListener();
            }
			return;
		} else if (eventID != 112) {
		    return;
		} else {
			final String info = "responseDataHandle\t200 OK \t RequestType = " + eventID + "\tresult = " + recvinfo;
			
			isSingleSucc = false;
			if (recvinfo.indexOf("status-code=\"200\"") != -1) {
				isSingleSucc = true;
				// parseContactsPage fills contActor and returns the page number the server
				// reported.
				addrCounts = parseContactsPage(recvinfo);
			} else if (recvinfo.indexOf("status-code=\"424\"") != -1) {
                MessageDisplay.showAlert("您没有备份过通讯录！", (byte) 1);
                clearListener();
            } else if (recvinfo.indexOf("status-code=\"426\"") != -1) {
                MessageDisplay.showAlert("服务端请求的页数不存在！", (byte) 1);
                clearListener();
            } else {
                // Any other status returns with isSingleSucc false and no alert, so onProgress
                // does not continue.
                return;
            }

			return;
		}
	}
	
	public final void onHttpError (int eventID, int evID, StreamConnection conn, int rc) throws Throwable {
		String info = "abortDataHandle\tresponseCode = " + rc;
		
		if (ClientSession.logged) {
			return;
		}
		// Handled only for the active request when no cancel is under way; 110, 111 and 112 each
		// clear state and alert.
		if ((currentIndex == evID) && ! isOverBack) {
			if (eventID == 111) {
				isSingleSucc = false;
	            clearListener();
				MessageDisplay.showAlert( "上传通讯录失败了！[" + rc + "]", (byte) 1);
				return;
			} else if (eventID == 112) {
				MessageDisplay.showAlert( "恢复通讯录服务器返回错误码,故失败了！[" + rc + "]", (byte) 1);
				// cancel() marks the run cancelled and dropping contActor keeps the page from
				// being written.
				this.cancel();
				contActor = null;
				return;
			} else if (eventID != 110) {
				return;
			}

			isSingleSucc = false;
            clearListener();
			MessageDisplay.showAlert( "获取通讯录配置文件失败了！[" + rc + "]", (byte) 1);

			return;
		} else {
			return;
		}
	}
	
	public final void onError (int eventID, int evID, StreamConnection conn, Throwable e) throws Throwable {
		
		final String info = "AddressList catchDataHandle\teventID = " + eventID + "\teventID = " + eventID; 
		if (ClientSession.logged) {
			return;
		}
		// The listener is cleared before the staleness check, so an error from any request removes
		// the progress overlay.
		clearListener();
		if (currentIndex != evID) {
			return;
		}
		if (isOverBack) {
			return;
		}
		
		isSingleSucc = false;
		if (eventID == 111) {
			MessageDisplay.showAlert( "上传通讯录失败了！", (byte) 1);
			return;
		} else if (eventID == 112) {
			MessageDisplay.showAlert( "恢复通讯录服务器返回错误码,故失败了！", (byte) 1);
			contActor = null;
			return;
		} else if (eventID != 110) {
			return;
		}

		MessageDisplay.showAlert( "获取通讯录配置文件失败了！", (byte) 1);
		return;
	}
	
	/**
	 * Advances the chain after a successful step; the branches are upload (111), login (102),
	 * config (110) and restore page (112).
	 */
	public final void onProgress (int eventID, int evID, int status) throws Throwable {
		if (ClientSession.logged) {
			return;
		}
		if (currentIndex != evID) {
			return;
		}
		if (! isSingleSucc) {
			return;
		}
		if (eventID == 111) {
			// The counter is incremented first, so the comparisons below test how many pages have
			// already been sent.
			this.startIndex++;
			if (isOverBack) {
				// A cancel arriving after the last page cannot undo the backup, so a different
				// message is shown.
				if (this.startIndex < this.toCommitCong.length) {
					MessageDisplay.showAlert( "备份通讯录已取消！", (byte) 1);
				} else {
					MessageDisplay.showAlert( "备份通讯录已成功，取消无效！", (byte) 1);
				}
				clearListener();
				return;
			} else if (this.startIndex < this.toCommitCong.length) {
				isSingleSucc = false;
				// The sent page's slot is freed, and isSingleSucc is cleared so the next page must
				// succeed before the chain moves on.
				this.toCommitCong[this.startIndex - 1] = null;
				new Thread( new HttpTask( 111, currURL, this, ClientSession.mobileNo, "POST", true, 2)).start();
				return;
			} else {
				clearListener();
				MessageDisplay.showAlert( "备份通讯录成功！", (byte) 1);
				return;
			}
		} else if (eventID == 102) {

			startConfigFetch();
			return;
		} else if (eventID == 110) {
			if (isOverBack) {
				MessageDisplay.showAlert(  ( oper == 111) ? "备份通讯录已取消！" : "恢复通讯录已取消！", (byte) 1);
				clearListener();
				return;
			} else {
				if (oper == 111) {
					// The backup is refused when there are more strangers than the server limit in
					// EveryTime.
					if (BuddyTree.getInstance().strangers.length > EveryTime) {
						clearListener();
						MessageDisplay.showAlert( "通讯录数量多于"+ EveryTime+ "，无法备份！" , (byte) 1);
						return;
					} else {
						startUpload();
						return;
					}
				} else if (oper == 112) {
					startRestoreWork();
					return;
				} else {
				    return;
				}
			}
		} else if (eventID != 112) {
			return;
		} else {
			if (isOverBack) {
				this.cancel();
				clearListener();
				removeNamesFromCAdd( allUpdatedNames);
				MessageDisplay.showAlert( "恢复通讯录已取消！" , (byte) 1);
				return;
			} else {
				// isAddressBookEquals writes the buffered page into the PIM list. On failure, the
				// contacts created so far are removed again.
				if (isAddressBookEquals()) {
					pageRestored = true;
					contActor = null;
				} else {
					pageRestored = false;
					clearListener();
					removeNamesFromCAdd( allUpdatedNames);
					MessageDisplay.showAlert("恢复通讯录失败！", (byte) 1);
					return;
				}
			}
			// More pages remain, so the page number is advanced and the next page of 100 is
			// requested.
			if (pageRestored && (addrCounts < greatCountInPage)) {
				
				addrCounts++;
				String url = StringUtil.join(new String[] { ClientSession.getServiceUrl("applications", (byte) 3), "?Platform=", "JE2.0-SE-W595C"
				    , "&", "Page=", Integer.toString( addrCounts)
				    , "&", "PageSize=", Integer.toString( 100) });
				new Thread( new HttpTask( 112, url, this, ClientSession.mobileNo, "GET", true, 2)).start();

				return;
			} else if (isOverBack) {
				clearListener();
				MessageDisplay.showAlert( "恢复通讯录已取消！", (byte) 1);
				return;
			} else {
				// After the last page, the contacts that existed before are deleted; only if that
				// succeeds is the stranger list rebuilt from the PIM list.
				showProgressame( "正在整理数据，请稍等！");
				if (removeNamesFromCAdd( preReflectIDs)) {
					showProgressame( "准备刷新，请稍等！");
					addStrangers();
					if (! isOverBack) {
						MessageDisplay.showAlert( "恢复通讯录成功！", (byte) 1);
					} else {
						MessageDisplay.showAlert( "恢复通讯录未完成！", (byte) 1);
					}
				} else {
					MessageDisplay.showAlert( "恢复通讯录未完成！", (byte) 1);
				}
				clearListener();
			}
		return;
		}
	}
	
	/**
	 * Rebuilds the stranger list from the PIM list in windows of 50. doerError is held true during
	 * the loop so a pending cancel does not cut the reload short.
	 */
	private void addStrangers() {
		doerError = true;
		doLogOnCallBack = true;
		BuddyTree.getInstance().showStrangers = true;
        BuddyTree.getInstance().selectCurrent(true);
		BuddyTree tree = BuddyTree.getInstance();
		tree.strangers = null;
		tree.strangers = new ContactEntry[0];
		Vector newGroup = new Vector();
		// The last tree group is reduced to its first element before the strangers are added
		// again.
		newGroup.addElement( ( (Vector) tree.treeRows.lastElement()).firstElement());
		tree.treeRows.setElementAt( newGroup, tree.treeRows.size() - 1);
		// The entry counter and nextIndex are reset so the windowed reads start again at the first
		// contact.
		ContactEntry.counter = 0;
		nextIndex = 1;
		Vector result = null;
		// The loop ends when a window comes back null or empty, which happens once nextIndex has
		// passed the total.
		while ( (result = this.getContactorFromCAdd( true, 50)) != null && result.size() != 0) {
			for (int i = 0; i < result.size(); i++) {
				BuddyTree.getInstance().addStranger( (ContactEntry) result.elementAt( i), false);
			}
		}	
		doerError = false;
		BuddyTree.getInstance().refresh();
		// The display is redrawn only when the main screen is current; the state value depends on
		// whether tab 5 is selected.
		if (Navigator.getCurrent() == MainScreen.getInstance()) {
			MessageDisplay.state = MainScreen.getInstance().currentTab == 5 ? (byte) 11 : (byte) 7;
			MessageDisplay.getInstance().uiLoop();
		}
	}
	
	/**
	 * Installs the progress overlay, re-enables progress text and marks the manager busy.
	 */
	public final void setListener (ProgressListener listener) {
		doLogOnCallBack = true;
		this.progressListener = listener;
		flag = true;
	}
	
	/**
	 * Removes the overlay only if it is this listener, so a different overlay shown meanwhile is
	 * left in place.
	 */
	public final void clearListener() {
		if ( Navigator.getOverlay() == progressListener) {
		    Navigator.clearOverlay();
		}
		flag = false;
		progressListener = null;
	}
	
	public final void cancel() {
		isOverBack = true;
		showProgressame( "正在取消，请稍等...");
	}
	
	public final void notifyListener() {
		if (progressListener != null) {
			progressListener.onComplete();
			doLogOnCallBack = true;
		}
	}
	
	/**
	 * Updates text only when a listener exists, progress is enabled, the main screen is current
	 * and the listener is the visible overlay.
	 */
	private void showProgressame( final String msg) {
		if (progressListener != null && doLogOnCallBack && Navigator.getCurrent() == MainScreen.getInstance() && Navigator.getOverlay() == this.progressListener) {
			this.progressListener.setText( msg, Navigator.width, Navigator.height, false);
			this.progressListener.onComplete();
			flag = true;
		}
	}
	
	/**
	 * Returns the UIDs of every contact, opened read-only (mode 1), or null if the list cannot be
	 * opened. Read errors are rethrown after the list is closed.
	 */
	private Vector getContactorNameFromCAdd() throws Exception {
		final ContactList contactList = openContactList( 1);
		if (contactList == null) {
			return null;
		}
		Vector result = new Vector();
		try {
			for (final Enumeration en = contactList.items(); en.hasMoreElements();) {
				contact = (Contact) en.nextElement();
				result.addElement( contact.getString( Contact.UID, 0));
			}
		} catch (final Exception ex) {
			throw ex;
		} finally {
			try {
				contactList.close();
			} catch (final Exception ex) {
				final String info = "delectContactor(): contactList.close();" + ex.toString(); 
			}
		}
		return result;
	}
	
	/**
	 * Copies raw bytes 1 to 3 of the session id into the first three bytes of a four-byte buffer,
	 * leaves the last byte zero, and converts the buffer with StringUtil.bytesToInt.
	 */
	private static int parseExpiry (String sessionId) {
	    byte[] sessionBytes = StringUtil.toRawBytes(sessionId);
		byte[] buffer = new byte[4];
		for (int i = 1; i < buffer.length; i++) {
			buffer[i - 1] = sessionBytes[i];
		}
		return StringUtil.bytesToInt(buffer);
	}
	
	/**
	 * Stores the code under "error" in a lazily created table, then moves the display to state 4
	 * and redraws it.
	 */
	private static void reportError (String statusCode) {
		if (CacheRegistry.errors == null) {
			CacheRegistry.errors = new Hashtable();
		}
		if (statusCode != null) {
			CacheRegistry.errors.put("error", statusCode);
		}
		MessageDisplay.state = 4;
        MessageDisplay.getInstance().uiLoop();
	}
	
	/**
	 * mode follows PIM access modes: 1 read-only, 2 write-only, 3 read-write. Failures return
	 * null. A PIMException, a SecurityException or an Error also shows an alert, the
	 * SecurityException additionally sets the cancel flag, and an IllegalArgumentException returns
	 * null silently.
	 */
	private static ContactList openContactList (int mode) {
		String errorMsg = null;
		ContactList contactList = null;
		try {

			return (ContactList) PIM.getInstance().openPIMList( PIM.CONTACT_LIST, mode);
		} catch (final PIMException ex) {
			errorMsg = "打开PIM时出错。\n" + ex +"\nerror code:[" +ex.getReason()+ "]";
		} catch (final SecurityException ex) {
			isOverBack = true;
            errorMsg = "您设置了不允许访问本地通讯录，访问本地通讯录失败！";
		} catch (final IllegalArgumentException e) {
			final String info = "getPIm IllegalArgumentException reson=" + e.getMessage(); 
			return contactList;
		} catch (Error e){
            errorMsg ="该手机不支持PIM功能！";
        }
		MessageDisplay.showAlert( errorMsg, (byte) 1);
		return contactList;
	}
	
	public static ContactSyncManager getInstance() {
		if (instance == null) {
			instance = new ContactSyncManager();
		}
		return instance;
	}
	
	/**
	 * The field map is emptied before the request so only the fields in the new config response
	 * are used.
	 */
	private void startConfigFetch() {
		fields.clear();
		String url = StringUtil.join(new String[] { ClientSession.getServiceUrl("applications", (byte) 2), "?Platform=", "JE2.0-SE-W595C"
		    , "&", "version=", "", "&c=", ClientSession.sessionId });
		new Thread( new HttpTask( 110, url, this, ClientSession.mobileNo, "GET", true, 2)).start();
	}
	
	/**
	 * If the time since lastSendTime exceeds the session window, the restore logs in first (event
	 * 102) and onProgress then starts the config fetch; otherwise the config is fetched at once.
	 */
	public final void startRestore() {
		showProgressame( "准备恢复通讯录");
		oper = 112;
		if (System.currentTimeMillis() - ClientSession.lastSendTime > ClientSession.lastRecvTime) {
			new Thread( new HttpTask( 102, ClientSession.myNumber, this, ClientSession.mobileNo, "POST", true, 2)).start();
			return;
		}
		startConfigFetch();
	}
	
	/**
	 * Takes the UIDs of the existing contacts and resets both page counters to 1 before requesting
	 * page 1; if the snapshot fails, the restore stops with an alert.
	 */
	private void startRestoreWork() {
	    allUpdatedNames.removeAllElements();
		try {
			preReflectIDs = getContactorNameFromCAdd();
		} catch (final SecurityException e) {
			isOverBack = true;
			this.clearListener();
			MessageDisplay.showAlert( "您设置了不允许访问本地通讯录，访问本地通讯录失败！", (byte) 1);
			return;
		} catch (final Exception e) {
			this.clearListener();
			MessageDisplay.showAlert( "获取原有数据错误，恢复通讯录失败！", (byte) 1);
			return;
		}
		greatCountInPage = 1;
		addrCounts = 1;
		String url = StringUtil.join(new String[] { ClientSession.getServiceUrl("applications", (byte) 3), "?Platform=", "JE2.0-SE-W595C"
		    , "&", "Page=", Integer.toString( addrCounts)
		    , "&", "PageSize=", Integer.toString( 100) });
		new Thread( new HttpTask( 112, url, this, ClientSession.mobileNo, "GET", true, 2)).start();
	}
	
	/**
	 * Writes the buffered page into the PIM list opened read-write and records each new UID in
	 * allUpdatedNames and in the entry's lastMessage. It returns false on cancel, on failure or
	 * when the list cannot be opened.
	 */
	private boolean isAddressBookEquals() {
		if (contActor == null) {
			return true;
		}
		ContactList contactList = null;
		try {
			contactList = openContactList( 3);
			if (contactList == null) {
				return false;
			}
			for (int i = 0; i < contActor.length; i++) {
			    // A page with fewer than 100 contacts leaves null slots, so the first null ends
			    // the page successfully.
			    if (contActor[i] == null) {
			        return true;
			    }
				String NameFamily = addContactOnAddress( contactList, contActor[i]);
				// An empty string means the entry carried no data at all, so the rest of the page
				// is skipped.
				if ("".equals( NameFamily) || NameFamily.equals( "")) {
					break;
				}
				// Restore progress: on page 2, slot 4 shows (2-1)*100 + 4 + 1 = 105 out of limit.
				showProgressame( "已恢复通讯录："+((addrCounts-1)*100+i+1) +"/"+this.limit);
				allUpdatedNames.addElement( NameFamily);
				if (isOverBack) {
					this.cancel();
					// On cancel, every contact created so far in this restore is deleted from the
					// open list.
					removeDatasByIDs( contactList, allUpdatedNames);
					return false;
				}
				if (NameFamily == null) {
					return false;
				}
				contActor[i].lastMessage = NameFamily;
			}
			final String info = "创建联系人" + 0 + "个"; 
			return true;
		} catch (final SecurityException e) {
			// When access is denied, the cancel flag is set; the pause gives the rollback message
			// time to show when contacts need removing.
			isOverBack = true;
			showProgressame( "正在取消，回滚数据！");
			if (allUpdatedNames.size() > 0) {
				try {
					Thread.sleep( 3000L);
				} catch (final Exception ex) {
				}
			}
			return false;
		} catch (final Exception e) {
			final String info = "creatContactor中添加信息Exception ex = " + e.toString(); 
			return false;
		} finally {
			try {
				contactList.close();
			} catch (final Exception ex) {
				final String info = "doDownloadResult(): contactList.close();" + ex.toString(); 
			}
		}
	}
	
	/**
	 * Same sequence as startRestore, with oper set to 111 so that onProgress starts an upload
	 * after the config fetch.
	 */
	public final void startBackup() {
		showProgressame( "正在备份通讯录，请稍等！");
		
		oper = 111;
		if (System.currentTimeMillis() - ClientSession.lastSendTime > ClientSession.lastRecvTime) {
			new Thread( new HttpTask( 102, ClientSession.myNumber, this, ClientSession.mobileNo, "POST", true, 2)).start();
			return;
		} else {
			startConfigFetch();
			return;
		}
	}
	
	/**
	 * Creates the shared random key and upload URL, then allocates one slot per 100 strangers,
	 * rounding up: 250 gives 3 and 200 gives 2, before posting page 1.
	 */
	private void startUpload() {
		String results = generateSessionId();
		postCBRendomKey = results;
		currURL = StringUtil.join(new String[] { ClientSession.getServiceUrl("applications", (byte) 4), "?Platform=", "JE2.0-SE-W595C"
		    , "&", "SessionString=", "APP_KEY_PLACEHOLDER", postCBRendomKey});
		BuddyTree tree = BuddyTree.getInstance();
		toCommitCong = new String[tree.strangers.length % 100 == 0 ? tree.strangers.length / 100 : (tree.strangers.length / 100) + 1];
		startIndex = 0;
		new Thread( new HttpTask( 111, currURL, this, ClientSession.mobileNo, "POST", true, 2)).start();
	}
	
	/**
	 * Builds contact elements for one-based page upStartIndex, covering stranger indexes (p-1)*100
	 * to p*100-1. The guard passes only when the page starts inside the list: for 250 entries,
	 * page 3 gives 250-300 = -50 > -100 (entries 200 to 249), while page 4 gives -150 and returns
	 * an empty string.
	 */
	private static String buildPageXml (int upStartIndex) {
		String class_quot = "\" ";
		StringBuffer infoContents = new StringBuffer();
		BuddyTree tree = BuddyTree.getInstance();
		if ((tree.strangers.length - (upStartIndex * 100)) > -100) {
			for (int i = (upStartIndex - 1) * 100; ( (tree.strangers != null) && (i < (upStartIndex * 100)) && (i < tree.strangers.length)); i++) {
			    ContactEntry entry = tree.strangers[i];
			    infoContents.append( "<contact ");
			    // Each value is written under the server's attribute name from fields. The
			    // nickname goes under both name keys, displayName under mobile, location under
			    // work, alias under home and company under other.
			    if(fields.get("FORMATTED_NAME")!=null){
			        infoContents.append((String) fields.get( "FORMATTED_NAME"));
			        infoContents.append( "=\"");
			        infoContents.append(XmlReader.escapeXml(entry.nickname ));
			        infoContents.append( class_quot);
			    }
			    if(fields.get("NAME_FAMILY")!=null){
			        infoContents.append((String) fields.get( "NAME_FAMILY"));
                    infoContents.append( "=\"");
			        infoContents.append(XmlReader.escapeXml(entry.nickname ));
			        infoContents.append( class_quot);
			    }
			    if(fields.get("ATTR_MOBILE")!=null){
			        infoContents.append((String) fields.get( "ATTR_MOBILE"));
                    infoContents.append( "=\"");
                    infoContents.append(entry.displayName == null ? null : XmlReader.escapeXml(entry.displayName));
                    infoContents.append( class_quot);
			    }
			    if(fields.get("ATTR_WORK")!=null){
			        infoContents.append((String) fields.get( "ATTR_WORK"));
                    infoContents.append( "=\"");
                    infoContents.append(entry.location == null ? null : XmlReader.escapeXml(entry.location));
                    infoContents.append( class_quot);
			    }
			    if(fields.get("ATTR_HOME")!=null){
			        infoContents.append((String) fields.get( "ATTR_HOME"));
                    infoContents.append( "=\"");
                    infoContents.append(entry.alias == null ? null : XmlReader.escapeXml(entry.alias));
                    infoContents.append( class_quot);
			    }
			    if(fields.get("ATTR_OTHER")!=null){
			        infoContents.append((String) fields.get( "ATTR_OTHER"));
                    infoContents.append( "=\"");
                    infoContents.append(entry.company == null ? null : XmlReader.escapeXml(entry.company));
                    // The final attribute closes with a bare quote, since no attribute follows it
                    // before "/>".
                    infoContents.append( "\"");
			    }
			    infoContents.append( "/>");
			}
		}
		return infoContents.toString();
	}
	
	/**
	 * Forms four random hex groups of 8, 4, 4 and 4 digits joined by hyphens, then a hyphen and
	 * the mobile number, from a generator seeded with the current time.
	 */
	private static String generateSessionId() {
		final Random rm = new Random( System.currentTimeMillis());
		final StringBuffer buffer = new StringBuffer();
		buffer.append( StringUtil.randomHex( 8, rm));
		buffer.append( '-');
		buffer.append( StringUtil.randomHex( 4, rm));
		buffer.append( '-');
		buffer.append( StringUtil.randomHex( 4, rm));
		buffer.append( '-');
		buffer.append( StringUtil.randomHex( 4, rm));
		buffer.append( '-');
		buffer.append( ClientSession.mobileNo);
		final String info = "getRandomForAddress:" + buffer.toString(); 
		return buffer.toString();
	}
	
	/**
	 * Reads the results element's limit into EveryTime, using 10000 when the attribute is missing
	 * or not a number, and stops at a non-200 status. Each field element whose value is one of the
	 * six known keys stores its name attribute under that key; other values are ignored.
	 */
	private void parseConfig (String recvinfo) {
		final XmlReader xml = new XmlReader( recvinfo);
		String status_code;
		while (xml.next()) {
			if (xml.tokenType == 6) {
				continue;
			} else if (xml.tagName.equals("results")) {
				status_code = xml.getAttribute("status-code");
				try {
					EveryTime = Integer.parseInt(xml.getAttribute("max-contact-length"));
				} catch (Exception e) {
					EveryTime = 10000;
				}
				if ("200".equals( status_code)) {
					continue;
				} else {
					return;
				}
			} else if (xml.tagName.equals("field")) {
				String sysName = xml.getAttribute("name");
				String unkownName = xml.getAttribute("value");
				String fieldTitle = null;
				if (unkownName.equals("FORMATTED_NAME")) {
					fieldTitle = "FORMATTED_NAME";
				} else if (unkownName.equals("NAME_FAMILY")) {
					fieldTitle = "NAME_FAMILY";
				} else if (unkownName.equals("ATTR_MOBILE")) {
					fieldTitle = "ATTR_MOBILE";
				} else if (unkownName.equals("ATTR_HOME")) {
					fieldTitle = "ATTR_HOME";
				} else if (unkownName.equals("ATTR_WORK")) {
					fieldTitle = "ATTR_WORK";
				} else if (unkownName.equals("ATTR_OTHER")) {
					fieldTitle = "ATTR_OTHER";
				}
				if (fieldTitle != null) {
					fields.put( fieldTitle, sysName);
				}
				continue;
			} else {
				continue;
			}
		}
	}
	
	/**
	 * Reads the page header into greatCountInPage, addrCounts and limit, allocates the 100-slot
	 * buffer if none is pending, and turns each contact element into an entry. The name comes from
	 * FORMATTED_NAME, falling back to NAME_FAMILY when blank, and each number is cut at its first
	 * tab.
	 */
	private int parseContactsPage (String recvinfo) {
		int count = 0;
		final XmlReader xml = new XmlReader( recvinfo, new char[] { '\r', '\n' });
		while (xml.next()) {
			if (xml.tokenType == 6) {
				continue;
			} else if (xml.tagName.equals("contacts")) {
				greatCountInPage = Integer.parseInt( xml.getAttribute("page-count"));
				addrCounts  = Integer.parseInt( xml.getAttribute("current-page"));
				limit = Integer.parseInt( xml.getAttribute("contacts-count"));
				if (contActor == null) {
					contActor = new ContactEntry[100];
				}
				continue;
			} else if (xml.tagName.equals("contact")) {
				String nickname = "";
				String displayName  = "";
				String location = "";
				String home  = "";
				String company   = "";
				if (fields.get( "FORMATTED_NAME") != null) {
					nickname = xml.getAttributeOrEmpty( (String) fields.get( "FORMATTED_NAME"));

				}
				if ((nickname == null) || (nickname.trim().equals(""))) {
					if (fields.get( "NAME_FAMILY") != null) {
						nickname = xml.getAttributeOrEmpty( (String) fields.get( "NAME_FAMILY"));
					}
				}
				if (fields.get( "ATTR_MOBILE") != null) {
					displayName = xml.getAttributeOrEmpty( (String) fields.get( "ATTR_MOBILE"));
				}
				if (fields.get( "ATTR_WORK") != null) {
					location = xml.getAttributeOrEmpty( (String) fields.get( "ATTR_WORK"));
				}
				if (fields.get( "ATTR_HOME") != null) {
					home = xml.getAttributeOrEmpty( (String) fields.get( "ATTR_HOME"));
				}
				if (fields.get( "ATTR_OTHER") != null) {
					company = xml.getAttributeOrEmpty( (String) fields.get( "ATTR_OTHER"));
				}
				if ( (displayName != null) && (displayName.indexOf( (char) 9) != -1)) {
					displayName  = displayName.substring( 0, displayName.indexOf( (char) 9));
				}
				if ( (location != null) && (location.indexOf( (char) 9) != -1)) {
					location = location.substring( 0, location.indexOf( (char) 9));
				}
				if ( (home != null) && (home.indexOf( (char) 9) != -1)) {
					home = home.substring( 0, home.indexOf( (char) 9));
				}
				if ( (company != null) && (company.indexOf( (char) 9) != -1)) {
					company = company.substring( 0, company.indexOf( (char) 9));
				}
				if (contActor != null) {
					final ContactEntry aId = new ContactEntry( "", nickname, "", (byte) 1, (byte) 3);
					aId.displayName = displayName; 
					aId.location = location;
					aId.alias = home;
					aId.company = company;
					truncateFields( aId);
					contActor[count] = aId;
					// The index stops at 99, so it stays inside the 100-slot buffer, and any
					// contact after the hundredth is written to slot 99.
					if (count < 99) {
						count++;
					}
				}
			}
		}
		count = 0;
		return addrCounts;
	}
	
	/**
	 * Drops every NUL character, so "Ann\0" becomes "Ann"; it needs a non-null string.
	 */
	private static String stripNulls (final String s) {
		final char[] chars = s.toCharArray();
		final char[] newChars = new char[ chars.length];
		int curChar = 0;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != (char) 0) {
				newChars[curChar++] = chars[i];
			}
		}
		return new String( newChars, 0, curChar);
	}
	
	/**
	 * Limits the name to 255 characters and each of the four numbers to 64; every field must be
	 * non-null.
	 */
	private static void truncateFields(ContactEntry entry) {
	    if (entry.nickname.length() > 255) {
	        entry.nickname = entry.nickname.substring(0, 255);
	    }
	    if (entry.displayName.length() > 64) {
            entry.displayName = entry.displayName.substring(0, 64);
        }
	    if (entry.alias.length() > 64) {
            entry.alias = entry.alias.substring(0, 64);
        }
	    if (entry.location.length() > 64) {
            entry.location = entry.location.substring(0, 64);
        }
	    if (entry.company.length() > 64) {
            entry.company = entry.company.substring(0, 64);
        }
	}

	/**
	 * Reads contacts from the list opened read-only and probes TEL attribute support. With recv
	 * and a positive count, it returns one-based window nextIndex to nextIndex+count-1 and
	 * advances nextIndex. For 120 contacts and count 50, the calls return 1-50, 51-100, 101-120
	 * (nextIndex becomes 121) and then an empty Vector.
	 */
	public final Vector getContactorFromCAdd (boolean recv, int count) {
		final ContactList contactList = openContactList( 1);
		if (contactList == null) {
			return null;
		}
		if (supportedDis == 0) {
			if (contactList.isSupportedAttribute( Contact.TEL, Contact.ATTR_MOBILE)) {
				supportedMobile = true;
				supportedDis++;
			}
			if (contactList.isSupportedAttribute( Contact.TEL, Contact.ATTR_HOME)) {
				supportedHome = true;
				supportedDis++;
			}
			if (contactList.isSupportedAttribute( Contact.TEL, Contact.ATTR_WORK)) {
				supportedWork = true;
				supportedDis++;
			}
			if (contactList.isSupportedAttribute( Contact.TEL, Contact.ATTR_OTHER)) {
				supportedOther = true;
				supportedDis++;
			}
		}
		final Vector results = new Vector();
		int[] supportedFields = null;
		int offset = nextIndex;
		int limite = (nextIndex + count) - 1;
		int totalcount = 0;
		int currentcount = 0;
		try {
            if (isOverBack && ! doerError) {
                clearListener();
                return results;
            }
            // A first pass counts the contacts, because the window and the progress text both need
            // the total.
            for (Enumeration en1 = contactList.items(); en1.hasMoreElements();) {
                totalcount++;
                en1.nextElement(); 
            }
            // An empty address book returns null after an alert.
            if (totalcount == 0) {
            	MessageDisplay.showAlert( "在本地通讯录中未发现数据!", (byte) 1);
                return null;
            }
            showProgressame( "刷新通讯录：0/"+totalcount);
            for (Enumeration en = contactList.items(); en.hasMoreElements();) {
            
                if (isOverBack && ! doerError) {
                    clearListener();
                    MessageDisplay.showAlert("刷新通讯录已取消！", (byte) 1);
                    return results;
                }
				currentcount++;
				
				// only the entries of the requested window are read
				if (recv && count > 0) {
					// Contacts before the window are enumerated and skipped, and the loop stops
					// past its end or once nextIndex exceeds the total.
					if ( currentcount > limite || (nextIndex > totalcount)) {
						break;
					} else if (currentcount < offset) {
						en.nextElement();
						continue;
					}
				}
				ContactEntry result = new ContactEntry();
				contact = (Contact) en.nextElement();
				// The supported fields are taken once, from the list of the first contact read.
				if (null == supportedFields) {
				    supportedFields = contact.getPIMList().getSupportedFields();
				}
				String attrFamily = "";
				String attrFn = "";
				for (int i = 0; i < supportedFields.length; i++) {
					int fieId = supportedFields[i];
					// Fields with no value, or that the list does not support, are skipped.
					if (contact.countValues( fieId) < 1 || ! contactList.isSupportedField( fieId)) {
						continue;
					}
					switch (fieId) {
						case Contact.FORMATTED_NAME:
							attrFn = stripNulls( contact.getString( Contact.FORMATTED_NAME, 0));
							break;
						case Contact.NAME:
							contactList.stringArraySize( Contact.NAME);
							// The first two elements of the NAME array are concatenated to form
							// the family name used below.
							final String[] names = contact.getStringArray( Contact.NAME, 0);
							if (names[0] != null) {
								attrFamily = names[0];
							}
							if (names[1] != null) {
								attrFamily = attrFamily + names[1];
							}
							attrFamily = stripNulls( attrFamily);
							break;
						// Only the first number of each kind (mobile, home, work, other) is kept,
						// since its bit in fact blocks later ones. If no number carries one of
						// those attributes, the first number becomes the mobile value.
						case Contact.TEL:
							int len = contact.countValues(fieId);
							int fact = 0;
							for (int j = 0; j < len; j++) {
								String gets = contact.getString( fieId, j);
								int flag = contact.getAttributes(fieId, j);
								if ( Contact.ATTR_MOBILE == (flag & Contact.ATTR_MOBILE)) {
									if ( (fact & Contact.ATTR_MOBILE) == 0) {
										fact |= Contact.ATTR_MOBILE;
										result.displayName  = gets;
									}
								} else if ( Contact.ATTR_HOME == (flag & Contact.ATTR_HOME)) {
									if ( (fact & Contact.ATTR_HOME) == 0) {
										fact |= Contact.ATTR_HOME;
										result.alias = gets;				
									}
								} else if ( Contact.ATTR_WORK == (flag & Contact.ATTR_WORK)) {
									if ( (fact & Contact.ATTR_WORK) == 0) {
										fact |= Contact.ATTR_WORK;
										result.location = gets;
									}
								} else if ( Contact.ATTR_OTHER == (flag & Contact.ATTR_OTHER) && (fact & Contact.ATTR_OTHER) == 0) {
									fact |= Contact.ATTR_OTHER;
									result.company = gets;
								}
							}
							if (fact == 0) {
								result.displayName = contact.getString( fieId, 0);
							}
							break;
						case Contact.UID:
							result.lastMessage = contact.getString( Contact.UID, 0);
							break;
						default:
							break;
					}
				}
				// When the formatted name contains the joined name, the fuller formatted name
				// wins; otherwise the joined name is used, then the formatted name, then "".
				if ( (attrFamily != null) && ! attrFamily.equals( "")) {
					if (attrFn.indexOf( attrFamily, 0) != -1) {
						result.nickname = attrFn;
					} else {
						result.nickname = attrFamily;
					}
				} else if ( (attrFn != null) && ! attrFn.equals( "")) {
					result.nickname = attrFn;
				} else if (attrFn.equals( "") && attrFamily.equals( "")) {
					result.nickname = "";
				}
				
				truncateFields( result);
				results.addElement( result);
				contact = null;
				showProgressame( "刷新通讯录："+currentcount+"/"+totalcount);
			}
			if (recv && results.size() == count) {
				nextIndex = limite + 1;
			}
			// When the window reaches or passes the end, nextIndex moves past the total so the
			// next windowed call returns empty.
			if (count > totalcount || (recv && limite >= totalcount)) {
				nextIndex = totalcount + 1;
			}
			return results;
		} catch (final PIMException ex) {
			final String info = "getContactor PIMException" + ex.toString(); 
			return null;
		} catch (final SecurityException ex) {
			isOverBack = true;
			MessageDisplay.showAlert( "您设置了不允许访问本地通讯录，访问本地通讯录失败！", (byte) 1);
			return results;
		} catch (final Exception ex) {
			final String info = "getContactor Exception" + ex.toString(); 
			return results;
		} catch (OutOfMemoryError ex) {
		    final String info = "getContactor Exception" + ex.toString(); 
		    MessageDisplay.showAlert( "刷新通讯录时内存不足", (byte) 1);
		    return null;
        } finally {
			try {
				contactList.close();
			} catch (final Exception ex) {
				final String info = "getContactorFromCAdd(): contactList.close();" + ex.toString();
			}
		}
	}
	
	/**
	 * Adds one entry through the list opened write-only and returns the new UID. It returns null
	 * when the entry is null, the list cannot be opened, nothing was written or an error occurred.
	 */
	public final String addContact(ContactEntry entry) {
		
		String NameFamily = null;
		final ContactList contactList = openContactList( 2);
		if (contactList == null) {
		    return null;
		}
		if (entry != null) {
			try {
				NameFamily = addContactOnAddress( contactList, entry);
				if (NameFamily.equals( "")) {
					NameFamily = null;
				}
			} catch (SecurityException e) {
				isOverBack = true;
				MessageDisplay.showAlert( "您设置了不允许访问本地通讯录，添加联系人失败！", (byte) 1);
				return null;
			} catch (final Exception ex) {
				final String info = "creatContactor中添加信息Exception ex = " + ex.toString(); 
				MessageDisplay.showAlert( "添加联系人失败！", (byte) 1);
				return null;
			} 
            finally {
				try {
					contactList.close();
				} catch (final Exception ex) {
					final String info = "creatContactor(): contactList.close();" + ex.toString(); 
				}
			}
			return NameFamily;
		}
		return null;
	}
	
	/**
	 * Keeps only ASCII digits, so "138-0013" becomes "1380013".
	 */
	private static String digitOnlys (String msg) {
		final StringBuffer buf = new StringBuffer();
		for (int i = 0; i < msg.length(); i++) {
			if ( (msg.charAt( i) >= '0') && (msg.charAt( i) <= '9')) {
				buf.append( msg.charAt( i));
			}
		}
		return buf.toString();
	}
	
	/**
	 * Creates a contact with a name (the NAME array if supported, otherwise FORMATTED_NAME) and up
	 * to four numbers, commits it and returns its UID. It returns null when there is no usable
	 * name field. On the first failure it returns "" for an all-blank entry, or otherwise retries
	 * once on a fresh contact with digit-only numbers; a second failure is rethrown.
	 */
	private String addContactOnAddress(final ContactList contactList, final ContactEntry result) throws Exception {
		String NameFamily = null;
		if ((contactList == null) || (result == null)) {
			return null;
		}
		Contact mycontact = contactList.createContact();
		int myIndex = 0;
		// second attempt keeps only the digits of the numbers
		while (myIndex < 2) {
			try {
				if ( (result.nickname != null) && contactList.isSupportedField( Contact.NAME)) {
					final String info = "NAME_FAMILY=" + result.nickname;
					final String[] name = new String[ contactList.stringArraySize( Contact.NAME)];
					name[0] = result.nickname;
					name[1] = "";
					mycontact.addStringArray( Contact.NAME, 5, name);
				} else {
					if ( (result.nickname == null) || ! contactList.isSupportedField( Contact.FORMATTED_NAME)) {
						return null;
					}
					final String info = "FORMATTED_NAME=" + result.nickname;
					mycontact.addString( Contact.FORMATTED_NAME, 4, result.nickname );
				}
				if ( (result.displayName != null) && contactList.isSupportedAttribute( Contact.TEL, Contact.ATTR_MOBILE)) {
					mycontact.addString( Contact.TEL, Contact.ATTR_MOBILE, result.displayName );
				}
				if ( (result.alias != null) && contactList.isSupportedAttribute( Contact.TEL, Contact.ATTR_HOME)) {
					mycontact.addString( Contact.TEL, Contact.ATTR_HOME, result.alias );
				}
				if ( (result.location != null) && contactList.isSupportedAttribute( Contact.TEL, Contact.ATTR_WORK)) {
					mycontact.addString( Contact.TEL, Contact.ATTR_WORK, result.location);
				}
				if ( (result.company != null) && contactList.isSupportedAttribute( Contact.TEL, Contact.ATTR_OTHER)) {
					mycontact.addString( Contact.TEL, Contact.ATTR_OTHER,  result.company );
				}
				mycontact.commit();
				NameFamily = mycontact.getString( Contact.UID, 0);
				// Setting the counter to 2 ends the loop after a successful commit.
				myIndex = 2;
			} catch (final Exception e2) {
				if (myIndex == 0) {
					myIndex++;
					if ( (result.nickname.trim().equals( "") ) && (result.displayName .trim().equals( "") ) && (result.alias.trim().equals( "") ) && (result.location.trim().equals( "") ) && (result.company.trim().equals( ""))) {
						return "";
					}
					result.displayName  = digitOnlys( result.displayName );
					result.alias = digitOnlys( result.alias);
					result.location = digitOnlys( result.location);
					result.company = digitOnlys( result.company);
					mycontact = contactList.createContact();
					continue;
				}
				throw e2;
			}
		} 
		return NameFamily;
	}
	
	/**
	 * Removes the first contact whose UID equals name. It returns true even when nothing matched,
	 * and false when the list cannot be opened or an error occurs.
	 */
	public final boolean deleteContact(String name) {
		boolean successCode = true;
		final ContactList contactList = openContactList( 3);
		String currentPty = null;
		if (contactList == null) {
		    return false;
		}
		try {
			for (final Enumeration en = contactList.items(); en.hasMoreElements();) {
				contact = (Contact) en.nextElement();
				currentPty = contact.getString( Contact.UID, 0);
				if (currentPty.equals( name)) {
					contactList.removeContact( contact);
					break;
				}
			}
		} catch (SecurityException e) {
			isOverBack = true;
			MessageDisplay.showAlert( "您设置了不允许访问本地通讯录，访问本地通讯录失败！", (byte) 1);
			successCode = false;
		} catch (final Exception ex) {
			final String info = "HEY:( delect wrong;delectAllContactor Exception" + ex.toString(); 
			successCode = false;
		} finally {
			try {
				contactList.close();
			} catch (final Exception ex) {
				final String info = "delectContactor(): contactList.close();" + ex.toString(); 
			}
		}
		return successCode;
	}
	
	/**
	 * Removes every contact whose UID is in names and takes each matched UID out of names as it
	 * goes. The two tracked vectors are emptied afterwards even if some UIDs matched nothing.
	 */
	private void removeDatasByIDs(ContactList contactList, Vector names) throws Exception {
		if ((contactList == null) || (names == null)) {
			return;
		}
		String name = null;
		int i;
		for (Enumeration en = contactList.items(); en.hasMoreElements();) {

			contact = (Contact) en.nextElement();
			name = contact.getString( Contact.UID, 0);
			for (i = names.size() - 1; i > - 1; i--) {
				if (name.equals( (String) names.elementAt( i))) {

					contactList.removeContact( contact);
					names.removeElementAt( i);
					break;
				}
			}
		}
		if (names == allUpdatedNames || names == preReflectIDs) {
			names.removeAllElements();
		}
	}
	
	/**
	 * A null or empty list succeeds without opening the PIM list.
	 */
	private boolean removeNamesFromCAdd(Vector datas) {
		boolean successCode = true;
		if ( (datas == null) || (datas.size() == 0)) {
			return true;
		}
		final ContactList contactList = openContactList( 3);
		if (contactList == null) {
		    return false;
		}
		try {

			removeDatasByIDs( contactList, datas);
		} catch (final SecurityException e) {
			isOverBack = true;
			this.clearListener();
			MessageDisplay.showAlert( "您设置了不允许访问本地通讯录，访问本地通讯录失败！", (byte) 1);
			successCode = false;
		} catch (final Exception ex) {
			final String info = "HEY:( delect wrong;delectAllContactor Exception" + ex.toString(); 
			successCode = false;
		} finally {
			try {
				contactList.close();
			} catch (final Exception ex) {
				final String info = "delectContactor(): contactList.close();" + ex.toString(); 
			}
		}
		return successCode;
	}
	
	/**
	 * Finds the contact by UID and returns true without changes if none matches. It sets the name,
	 * overwrites the first stored number of each kind, adds the kinds still missing when supported
	 * and non-null, and commits.
	 */
	public final boolean updateContact(String oldFN, ContactEntry newInfo) {
		String currentEntry = null;
		boolean modify = false;
		final ContactList contactList = openContactList( 3);
		if (contactList == null) {
		    return false;
		}
		try {
			Contact contact = null;
			for (final Enumeration en = contactList.items(); en.hasMoreElements();) {
				contact = (Contact) en.nextElement();
				currentEntry = contact.getString( Contact.UID, 0);
				if (currentEntry.equals( oldFN)) {
					modify = true;
					break;
				}
			}
			if (modify) {
				if (contactList.isSupportedField( Contact.NAME)) {
					String[] names = new String[contactList.stringArraySize( Contact.NAME)];
					names[0] = newInfo.nickname;
					names[1] = "";
					if (contact.countValues( Contact.NAME) != 0) {
						contact.setStringArray( Contact.NAME, 0, Contact.ATTR_NONE, names);
					} else {
						contact.addStringArray( Contact.NAME, 5, names);
					}
				} else if (contactList.isSupportedField( Contact.FORMATTED_NAME)) {
					if (contact.countValues( Contact.FORMATTED_NAME) != 0) {
						contact.setString( Contact.FORMATTED_NAME, 0, 4, newInfo.nickname);
					} else {
						contact.addString( Contact.FORMATTED_NAME, 4, newInfo.nickname);
					}
				}
				int count = 0;
				int attr = 0;
				int mask = 0;
				count = contact.countValues( Contact.TEL);
				for (int i = 0; i < count; i++) {
					attr = contact.getAttributes( Contact.TEL, i);
					if ( Contact.ATTR_MOBILE == (attr & Contact.ATTR_MOBILE)) {
						if ( (mask & Contact.ATTR_MOBILE) == 0) {
							mask |= Contact.ATTR_MOBILE;
						} else {
							continue;
						}
						contact.setString( Contact.TEL, i, Contact.ATTR_MOBILE, newInfo.displayName );
					} else if ( Contact.ATTR_HOME == (attr & Contact.ATTR_HOME)) {
						if ( (mask & Contact.ATTR_HOME) == 0) {
							mask |= Contact.ATTR_HOME;
						} else {
							continue;
						}
						contact.setString( Contact.TEL, i, Contact.ATTR_HOME, newInfo.alias);
					} else if ( Contact.ATTR_WORK == (attr & Contact.ATTR_WORK)) {
						if ( (mask & Contact.ATTR_WORK) == 0) {
							mask |= Contact.ATTR_WORK;
						} else {
							continue;
						}
						contact.setString( Contact.TEL, i, Contact.ATTR_WORK, newInfo.location);
					} else if ( Contact.ATTR_OTHER == (attr & Contact.ATTR_OTHER)) {
						if ( (mask & Contact.ATTR_OTHER) == 0) {
							mask |= Contact.ATTR_OTHER;
						} else {
							continue;
						}
						contact.setString( Contact.TEL, i, Contact.ATTR_OTHER, newInfo.company);
					}
				}
				if ( (newInfo.displayName  != null) && contactList.isSupportedAttribute( Contact.TEL, Contact.ATTR_MOBILE) && ((Contact.ATTR_MOBILE & mask) == 0)) {
					contact.addString( Contact.TEL, Contact.ATTR_MOBILE, newInfo.displayName );
				}
				if ( (newInfo.alias != null) && contactList.isSupportedAttribute( Contact.TEL, Contact.ATTR_HOME) && ((Contact.ATTR_HOME & mask) == 0)) {
					contact.addString( Contact.TEL, Contact.ATTR_HOME, newInfo.alias);
				}
				if ( (newInfo.location != null) && contactList.isSupportedAttribute( Contact.TEL, Contact.ATTR_WORK) && ((Contact.ATTR_WORK & mask) == 0)) {
					contact.addString( Contact.TEL, Contact.ATTR_WORK, newInfo.location);
				}
				if ( (newInfo.company != null) && contactList.isSupportedAttribute( Contact.TEL, Contact.ATTR_OTHER) && ((Contact.ATTR_OTHER & mask) == 0)) {
					contact.addString( Contact.TEL, Contact.ATTR_OTHER, newInfo.company);
				}
				contact.commit();
			}
		} catch (SecurityException e) {
			isOverBack = true;
			MessageDisplay.showAlert( "您设置了不允许访问本地通讯录，修改通讯录失败！", (byte) 1);
			return false;
		} catch (final PIMException ex) {
			MessageDisplay.showAlert( "PIM错误，修改通讯录失败！", (byte) 1);
			final String info = "修改联系人信息异常:" + ex.toString(); 
			return false;
		} catch (final Exception ex) {
			MessageDisplay.showAlert( "修改通讯录失败！", (byte) 1);
			final String info = "修改联系人信息异常:" + ex.toString(); 
			return false;
		} finally {
			try {
				contactList.close();
			} catch (final Exception ex) {
				final String info = "changeContactor(): contactList.close();" + ex.toString(); 
			}
		}
		return true;
	}
	
	/**
	 * True from setListener until clearListener, and while progress text is being shown.
	 */
	public static synchronized boolean isBusy() {
		return flag;
	}
	
	/**
	 * Stops progress text updates until setListener, notifyListener or addStrangers enables them
	 * again.
	 */
	public static synchronized void disableNotify() {
		doLogOnCallBack = false;
	}
}
