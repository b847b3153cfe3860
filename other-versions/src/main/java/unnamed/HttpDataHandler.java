/*
 * Handles, as a DownloadListener, the HTTP steps of login, which are told apart by event IDs 101,
 * 102, 104, 105 and 106. onRequest writes each request body. onResponse parses the reply into
 * ConfigSession and sets pendingReply, and onProgress then starts the next step: a config reply
 * (101) leads to the login request (102), and a successful login leads to entering the app or to a
 * voice transfer for the chained handler. onHttpError and onError retry on another server, restart
 * while reconnecting, pass the failure on, or show the error screen. Every callback does nothing
 * once ConfigSession.logged or ContactCommandScreen.busy is set, or when its timesPoint is not the
 * one recorded by onStarted.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class HttpDataHandler implements DownloadListener {

	/**
	 * This is static, so all handlers share it. It is set on each current reply, cleared on a
	 * handled error, and left true by onProgress only after step 102.
	 */
	public static boolean running;

	/**
	 * Only onProgress reads this flag, and it advances the flow only when the flag is set,
	 * clearing it before it does so.
	 */
	private boolean pendingReply = false;

	private SplashScreen progress;

	/**
	 * This is static even though onStarted assigns it through this, so the latest started request
	 * of any handler decides which callbacks count as current.
	 */
	public static int timesPoint = 0;

	private DownloadListener nextHandler;

	/**
	 * For config requests this is the index into UiConstants.serverUrls. In the 104 and 105 paths,
	 * 1 or 2 selects the service texts and screen states.
	 */
	private int mode;

	/**
	 * The first handler created loads /text_cn.s into PrinofenMIDlet.instance.screen. If the load
	 * fails it is only printed and screen stays null, so the next handler tries again.
	 */
	public HttpDataHandler(SplashScreen progress, DownloadListener nextHandler,
			int mode) {
		running = false;
		this.progress = progress;
		this.nextHandler = nextHandler;
		this.mode = mode;
		// String resources are loaded once and shared through PrinofenMIDlet.instance.
		if (PrinofenMIDlet.instance.screen == null) {
			showProgress("正在登录");
			MessageDispatcher.getInstance();
			try {
				PrinofenMIDlet.instance.screen = new StringResources(
						PrinofenMIDlet.instance, "/text_cn.s");
			} catch (Exception e) {
				e.printStackTrace();
				StringBuffer sb = new StringBuffer();
				sb.append("get bundle, ").append(e);
				String err = sb.toString();
			}
		}
	}

	public final void onStarted(int timesPoint) {
		this.timesPoint = timesPoint;
	}

	/**
	 * Codes -200 and -300 go straight to the error screen unless a reconnect is in progress. Any
	 * other code, or any code while reconnecting, follows the same fallback order as onError.
	 */
	public final void onHttpError(int eventID, int timesPoint,
			StreamConnection conn, int responseCode) throws Throwable {
		StringBuffer sb = new StringBuffer();
		sb.append("abortDataHandle\t");
		sb.append("eventID = ").append(eventID).append("\t");
		sb.append("timesPoint = ").append(this.timesPoint).append("\t");
		sb.append("currentPoint = ").append(timesPoint).append("\t");
		sb.append("responseCode = ").append(responseCode);
		String err = sb.toString();

		if (!ConfigSession.logged) {
			if (timesPoint == this.timesPoint && !ContactCommandScreen.busy) {
				running = false;
				pendingReply = false;
				if (ConfigSession.reconnecting
						|| (responseCode != -200 && responseCode != -300)) {
					// A failed config request moves on to the next server while one remains. For
					// example, with three server URLs, mode 0 retries with 1 and mode 1 with 2,
					// but mode 2 falls through to the next branch.
					if (eventID == 101
							&& mode < UiConstants.serverUrls.length - 1) {
						ConfigSession.getInstance().requestSystemConfig(
								mode + 1);
					} else if (ConfigSession.reconnecting) {
						ConfigSession.requestSystemConfig(0);
					} else if (nextHandler != null) {
						nextHandler.onHttpError(eventID, timesPoint, conn,
								responseCode);
					} else {
						switch (eventID) {
						case 104:
							// When no text has been fetched, default terms for mode 1 or 2 are
							// used, and pendingReply lets onProgress carry on as if the request
							// had succeeded.
							if (ConfigSession.agreementUrl == null) {
								if (mode == 1)
									ConfigSession.agreementUrl = PrinofenMIDlet.instance.screen
											.getString("ALERT_TEXT.UI_FXYZSSYHYSY");
								else if (mode == 2) {
									ConfigSession.agreementUrl = PrinofenMIDlet.instance.screen
											.getString("ALERT_TEXT.UI_QDKTSP");
								}
							}
							pendingReply = true;
							break;
						case 105:
							// In this path the IMPS fee note is appended whatever the mode.
							ConfigSession.agreementUrl += '\n'
									+ PrinofenMIDlet.instance.screen
											.getString("COMPONENT_TEXT.UI_HELP_IMPS_INFO_FEE");
							pendingReply = true;
							break;
						default:
							StringUtil.log("error",
									String.valueOf(responseCode));
							// Every failure this class does not recover from logs its code, sets
							// state 4 and runs uiLoop.
							ScreenFlowController.state = 4;
							ScreenFlowController.getInstance().uiLoop();
							break;
						}
					}
				} else {
					StringUtil.log("error",
							String.valueOf(responseCode));
					ScreenFlowController.state = 4;
					ScreenFlowController.getInstance().uiLoop();
				}
			}
		}
	}

	/**
	 * This uses the same checks and fallback order as onHttpError, but without the -200/-300
	 * shortcut. For event 105 the fee note depends on mode: IMPS for 1, friend matching for 2.
	 */
	public final void onError(int eventID, int timesPoint,
			StreamConnection conn, Throwable throwable) throws Throwable {
		StringBuffer sb = new StringBuffer();
		sb.append("catchDataHandle\t");
		sb.append("eventID = ").append(eventID).append("\t");
		sb.append("timesPoint = ").append(this.timesPoint).append("\t");
		sb.append("currentPoint = ").append(timesPoint).append("\t");
		sb.append("throwable = ").append(throwable);
		String err = sb.toString();

		if (!ConfigSession.logged) {
			throwable.printStackTrace();
			if (this.timesPoint == timesPoint && !ContactCommandScreen.busy) {
				running = false;
				pendingReply = false;
				if (eventID == 101
						&& mode < UiConstants.serverUrls.length - 1) {
					ConfigSession.requestSystemConfig(mode + 1);
				} else if (ConfigSession.reconnecting) {
					ConfigSession.requestSystemConfig(0);
				} else if (nextHandler != null) {
					nextHandler.onError(eventID, timesPoint, conn, throwable);
				} else {
					switch (eventID) {
					case 104:
						if (ConfigSession.agreementUrl == null) {
							if (mode == 1)
								ConfigSession.agreementUrl = PrinofenMIDlet.instance.screen
										.getString("ALERT_TEXT.UI_FXYZSSYHYSY");
							else if (mode == 2) {
								ConfigSession.agreementUrl = PrinofenMIDlet.instance.screen
										.getString("ALERT_TEXT.UI_QDKTSP");
							}
						}
						pendingReply = true;
						break;
					case 105:
						if (mode == 1) {
							ConfigSession.agreementUrl += '\n'
									+ PrinofenMIDlet.instance.screen
											.getString("COMPONENT_TEXT.UI_HELP_IMPS_INFO_FEE");
						} else if (mode == 2) {
							ConfigSession.agreementUrl += '\n'
									+ PrinofenMIDlet.instance.screen
											.getString("COMPONENT_TEXT.UI_HELP_FRIENDMATCHING_INFO_FEE");
						}
						pendingReply = true;
						break;
					default:
						StringUtil.log("error", "事件ID："
								+ eventID + "，异常信息：" + throwable.toString());
						ScreenFlowController.state = 4;
						ScreenFlowController.getInstance().uiLoop();
						break;
					}
				}
			}
		}
	}

	/**
	 * Called when a request finishes. If pendingReply is set, it clears the flag and starts the
	 * step that follows eventID. Otherwise it only removes the current splash tip line from the
	 * canvas.
	 */
	public final void onProgress(int eventID, int timesPoint, int responseCode)
			throws Throwable {
		StringBuffer sb = new StringBuffer();
		sb.append("finalDataHandle\t");
		sb.append("eventID = ").append(eventID).append("\t");
		sb.append("timesPoint = ").append(this.timesPoint).append("\t");
		sb.append("currentPoint = ").append(timesPoint).append("\t");
		sb.append("responseCode = ").append(responseCode);
		String msg = sb.toString();

		if (!ConfigSession.logged) {
			if (this.timesPoint == timesPoint && !ContactCommandScreen.busy) {
				if (pendingReply) {
					pendingReply = false;
					// If checkVersion returns false, no login is started, and running ends up
					// false.
					if (eventID == 101
							&& ConfigSession.getInstance().checkVersion()) {
						// 发送登录申请
						Thread loginThread = new Thread(new HttpTask(
								102,
								ConfigSession.myNumber, this,
								ConfigSession.mobileNo, "POST", true,
								3));
						loginThread.start();
					} else if (eventID == 102) {
						if (nextHandler == null) {
							showProgress("正在登录");
							// 进入主界面
							ConfigSession.getInstance().login();
						} else if (nextHandler instanceof VoiceUploadHandler) {
							// 语音上传
							VoiceUploadHandler o = (VoiceUploadHandler) nextHandler;
							// For example, a 2048-byte clip gives
							// applicationsUri?FileSize=2048&To=<recipient id>;<own
							// id>&Action=voiceclip.
							StringBuffer serverURL = new StringBuffer();
							serverURL.append(ConfigSession.applicationsUri)
									.append("?FileSize=").append(
											o.voiceFile.getData().length)
									.append("&To=").append(
											StringUtil
													.extractUserId(o.message.uri))
									.append(";").append(
											StringUtil
													.extractUserId(ConfigSession.localUser))
									.append("&Action=voiceclip");
							Thread uploadThread = new Thread(new HttpTask(
									114,
									serverURL.toString(), o,
									ConfigSession.mobileNo, "POST", true,
									3));
							uploadThread.start();
						} else if (nextHandler instanceof AudioDownloader) {
							// 下载语音
							StringBuffer serverURL = new StringBuffer();
							serverURL
									.append(
											AudioDownloader.getInstance().target.url)
									.append("&Action=voiceclip");
							Thread uploadThread = new Thread(new HttpTask(
									115,
									serverURL.toString(), nextHandler,
									ConfigSession.mobileNo, "POST", true,
									3));
							uploadThread.start();
						}
					} else if (eventID == 104) {
						// A finished 104 step leads to requestServiceInfo with argument 2 and the
						// same mode, and this handler stays the listener.
						ConfigSession.getInstance().requestServiceInfo(this, 2,
								mode);
					} else if (eventID == 105) {
						// From state 40 the flow goes to 42 (mode 1) or 55 (mode 2). From any
						// other state it goes to 1 or 26, after clearing the overlay and the first
						// canvas line.
						if (ScreenFlowController.state == 40) {
							if (mode == 1) {
								ScreenFlowController.state = 42;
							} else if (mode == 2) {
								ScreenFlowController.state = 55;
							}
						} else {
							if (mode == 1) {
								ScreenFlowController.state = 1;
							} else if (mode == 2) {
								ScreenFlowController.state = 26;
							}
							GameCanvas.clearOverlay();
							GameCanvas.instance.removeLineAt(0);
						}
						ScreenFlowController.getInstance().uiLoop();
					} else if (eventID == 106) {
						// After event 106, the config is requested again, starting from server 0.
						ConfigSession.requestSystemConfig(0);
					}

					// Only a step that has just handled 102 leaves running true. The 101 branch
					// clears it even when it starts the login.
					running = eventID == 102;
				} else {
					GameCanvas.instance
							.removeLine(SplashScreen.tips[SplashScreen.tipIndex]);
				}
			}
		}
	}

	/**
	 * Writes the headers and body for the current step. Step 104 returns without writing anything,
	 * and step 105 needs no content.
	 */
	public final void onRequest(int eventID, int timesPoint,
			StreamConnection conn, DataOutputStream out) throws Throwable {
		StringBuffer sb = new StringBuffer();
		sb.append("requestDataHandle\t");
		sb.append("eventID = ").append(eventID).append("\t");
		sb.append("timesPoint = ").append(this.timesPoint).append("\t");
		sb.append("currentPoint = ").append(timesPoint);
		String msg = sb.toString();

		if (!ConfigSession.logged) {
			if (this.timesPoint == timesPoint && !ContactCommandScreen.busy) {
				HttpConnection httpConn = (HttpConnection) conn;
				if (eventID == 101) {
					ConfigSession.prepareRequest();
					showProgress("正在登录");
					httpConn.setRequestProperty("Content-Type", "text/xml");
					// extract version tag
					String[] versionInfo = ConfigSession.getConfigUrls(
							(byte) 1);
					// With no stored version data, the seven null entries make every version
					// attribute "-1".
					if (versionInfo == null)
						versionInfo = new String[7];
					// Builds one <config> element made of seven tags, in the order client,
					// servers, service-no, parameters, hints, client-config, http-applications.
					// Each tag takes versionInfo[i], or "-1" when that entry is null or empty; for
					// example, an empty versionInfo[0] gives version="-1" in the client tag.
					String config = StringUtil.concat(new String[] {
							"<config>",
							"<client type=\"J2ME\" version=\"",
							versionInfo[0] != null && !versionInfo[0].equals("")
						? versionInfo[0] : "-1", "\" platform=\"",
							"JE2.0-SE-W595C", "\"/>",
							"<servers version=\"",
							versionInfo[1] != null && !versionInfo[1].equals("")
								? versionInfo[1] : "-1", "\"/>",
							"<service-no version=\"",
							versionInfo[2] != null && !versionInfo[2].equals("")
								? versionInfo[2] : "-1", "\"/>",
							"<parameters version=\"",
							versionInfo[3] != null && !versionInfo[3].equals("")
								? versionInfo[3] : "-1", "\"/>",
							"<hints version=\"",
							versionInfo[4] != null && !versionInfo[4].equals("")
								? versionInfo[4] : "-1", "\"/>",
							"<client-config version=\"",
							versionInfo[5] != null && !versionInfo[5].equals("")
									? versionInfo[5] : "-1", "\"/>",
							"<http-applications version=\"",
							versionInfo[6] != null && !versionInfo[6].equals("")
									? versionInfo[6] : "-1", "\"/>",
							"</config>"});
					// getBytes uses the platform's default encoding.
					out.write(config.getBytes());
				} else if (eventID == 102) {
					httpConn.setRequestProperty("Content-Type", "text/xml");
				} else if (eventID == 104) {
					return;
				} else if (eventID == 105) {
					// 无需设置请求内容
				} else if (eventID == 106) {
					// The form carries fixed field values, with MobileNo, Password and
					// ValidateCode left empty.
					String params = "MobileNo=&Password=&ValidateCode=&RequestSource=Client.Mobile.Java.&ExternalOrderFlag=01000000000000000000000000000000&SendSuccessNotifySms=false&OemTag=";
					out.write(params.getBytes());
					httpConn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded;charset=utf-8");
				}
			}
		}
	}

	/**
	 * The body is read and decoded before the checks below, whether or not the reply is then used.
	 */
	public final void onResponse(int eventID, int timesPoint,
			StreamConnection conn, DataInputStream in) throws Throwable {
		StringBuffer sb = new StringBuffer();
		sb.append("responseDataHandle\t").append("200 OK \t ");
		sb.append("eventID = ").append(eventID).append("\t");
		sb.append("timesPoint = ").append(this.timesPoint).append("\t");
		sb.append("currentPoint = ").append(timesPoint);
		String msg = sb.toString();

		String body = StringUtil
				.decode(MediaManager.readAll(in));

		if (!ConfigSession.logged) {
			if (this.timesPoint == timesPoint && !ContactCommandScreen.busy) {
				running = true;
				if (running) {
					if (eventID == 101) {
						ConfigSession.getInstance().parseConfig(body, true);
					} else if (eventID == 102) {
						XmlTokenizer parser = new XmlTokenizer(body);
						String statusCode = null;
						String userStatus = null;
						// Walks the login reply's tokens and skips those of type 6. It takes
						// status-code from <results>, the uri and user-status from <user>, and the
						// session credential text from <credential>.
						while (parser.next()) {
							if (parser.tokenType == 6) {
								continue;
							}

							if (parser.tagName.equals("results")) {
								statusCode = parser.getAttribute("status-code");
							} else if (parser.tagName.equals("user")) {
								ConfigSession.localUser = parser
										.getAttribute("uri");
								userStatus = parser
										.getAttribute("user-status");
							} else if (parser.tagName.equals("credential")) {
								ConfigSession.sessionId = parser.text;
								ConfigSession.lastSendTime = System
										.currentTimeMillis();
								// parseNumber takes bytes 1 to 3 of the credential; 100 is
								// subtracted and the result is scaled to milliseconds. For
								// example, a parsed value of 160 gives 60000.
								ConfigSession.lastRecvTime = (parseNumber(ConfigSession.sessionId) - 100) * 1000;
							}
						}

						// Login counts as successful only when status-code is 200 and user-status
						// is 101. In that case userId and clientId are taken from the user's uri.
						if ("200".equals(statusCode)
								&& "101".equals(userStatus)) {
							StringBuffer sb1 = new StringBuffer();
							sb1.append("自己的URI是：").append(ConfigSession.localUser);

							ConfigSession.userId = StringUtil
									.extractUserId(ConfigSession.localUser);
							ConfigSession.clientId = StringUtil
									.extractMobile(ConfigSession.localUser);
						} else {
							// User-status 98 also clears the stored session. The code reported is
							// the user-status when status-code was 200, and the status-code
							// otherwise. Returning here skips setting pendingReply, so onProgress
							// will not advance.
							if ("98".equals(userStatus)) {
								ConfigSession.getInstance().clearSession();
							}
							reportError("200".equals(statusCode) ? userStatus
									: statusCode);
							return;
						}
					} else if (eventID == 104) {
						ConfigSession.getInstance().loadTerms(body);
					} else if (eventID == 105) {
						ConfigSession.getInstance().loadTerms(body);
					} else if (eventID == 106) {
						// The reply to 106 resets the session, parses the body with the flag false
						// rather than true, saves the credentials and shows the success text.
						ConfigSession.getInstance().clearSession();
						ConfigSession.getInstance().parseConfig(body, false);
						ConfigSession.getInstance().saveCredentials(
								ConfigSession.mobileNo,
								ConfigSession.localUser,
								ConfigSession.userId,
								ConfigSession.clientId);
						showProgress(PrinofenMIDlet.instance.screen
								.getString("COMPONENT_TEXT.UI_IICCG"));
					}

					// This is set for every current reply that reaches here, so the onProgress
					// call that follows starts the next step.
					pendingReply = true;
				}
			}
		}
	}

	/**
	 * 将字符串第2至4字节转换为整数.
	 * 
	 * @param value
	 * @return 整数.
	 */
	public static int parseNumber(String value) {
		byte[] bytes = StringUtil.toBytes(value);
		byte[] tmp = new byte[4];
		for (int i = 1; i < tmp.length; i++) {
			tmp[i - 1] = bytes[i];
		}
		return StringUtil.toInt(tmp);
	}

	/**
	 * Logs the code only when it is non-null, but always switches to error state 4 and runs
	 * uiLoop.
	 */
	private static void reportError(String errCode) {
		if (errCode != null) {
			StringUtil.log("error", errCode);
		}
		ScreenFlowController.state = 4;
		ScreenFlowController.getInstance().uiLoop();
	}

	/**
	 * Appends an ellipsis, so "正在登录" becomes "正在登录...". It does nothing when the handler was built
	 * without a splash screen.
	 */
	public final void showProgress(String text) {
		if (progress != null) {
			progress.loadingText = new StringBuffer().append(text).append("...")
					.toString();
		}
	}

}
