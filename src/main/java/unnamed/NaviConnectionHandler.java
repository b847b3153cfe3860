/*
 * Drives a chain of HTTP requests, told apart by event ids 101, 102, 104, 105 and 106, and shows
 * progress text on a splash or welcome screen as it goes. For each request, onOutput writes the
 * body and onInput reads the response into ChatSession and sets eventPending. onProgress then
 * starts the next step: a 101 result leads to a 102 request, and a 102 result leads to logon or a
 * socket probe. onCode and onFailure handle status codes and exceptions by moving to the next
 * entry of Config.serverUrls, restarting at entry 0, passing the call to the delegate, or showing
 * error state 4. Every callback ignores calls whose requestId differs from the stored one, and
 * does nothing at all once ChatSession.loaded is set.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public final class NaviConnectionHandler implements ConnectionCallback {
    /**
     * May be null, in which case showStatus does nothing; otherwise it must be a SplashScreen or a
     * WelcomeScreen, because showStatus casts anything else to WelcomeScreen.
     */
    private MainScreen statusDisplay;
    /**
     * Static, so it is shared by every handler; the constructor clears it, onInput sets it, and
     * onProgress leaves it true only after a 102 step.
     */
    public static boolean busy = false;

    /**
     * Static and overwritten by onStatus, so only the most recently announced request is matched
     * by the callbacks below.
     */
    public static int requestId = 0;
    /**
     * Serves two roles: it is the index into Config.serverUrls that a failed 101 request advances
     * by one, and its values 1, 2 and 4 choose which fee texts and screen states are used for the
     * 104 and 105 events.
     */
    private int stage;
    /**
     * When set, a final code or failure that is not handled here is forwarded to it; this also
     * stops the logon that would otherwise follow a 102 step.
     */
    private ConnectionCallback delegate;

    // eventPending is set true when a response has been handled,
    // triggering the next step in onProgress.
    private boolean eventPending = false;

    /**
     * Loads the locale bundle if it has not been loaded yet.
     */
    public NaviConnectionHandler(MainScreen statusDisplay, ConnectionCallback successHandler, int stage) {
        // Resets the shared flag, because an earlier handler may have left it true after a 102
        // step.
        busy = false;
        this.statusDisplay = statusDisplay;
        delegate = successHandler;
        this.stage = stage;
        // The locale bundle is loaded only when no exit is pending and no bundle exists yet. A
        // failure to load is swallowed, which leaves the bundle null.
        if (!MainScreen.exitPending) {
            if (PrinofenMIDlet.instance.bundle == null) {
                showStatus("\u6b63\u5728\u767b\u5f55");
                MessageHandler.getInstance();
                try {
                    PrinofenMIDlet.instance.bundle = new LocaleBundle(PrinofenMIDlet.instance, "/text_cn.s");
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Records the ID of the current request.
     */
    @Override
    public final void onStatus(int requestId) {
        // Assigns the static field, so a newer request from any handler replaces the id that all
        // handlers match against.
        this.requestId = requestId;
    }

    /**
     * Only the (eventId, code) pairs handled below change the flow. For eventId 101 with a later
     * server still in Config.serverUrls, any code except -200 or -300 (or any code while
     * reconnecting) moves to stage + 1. For example, with three URLs and stage 0, the next request
     * goes to stage 1. At stage 2 the same case falls through to the final handling instead.
     */
    @Override
    public final void onCode(int eventId, int requestId, StreamConnection connection, int code)
            throws Throwable {
        // Once ChatSession.loaded is set, every callback of this handler returns at once.
        if (ChatSession.loaded)
            return;
        if (requestId == this.requestId) {
            busy = false;
            eventPending = false;
            // Unless a reconnect is running, codes -200 and -300 skip every retry rule and go
            // straight to the error screen below.
            if (ChatSession.reconnecting
                    || (code != -200 && code != -300)) {
                // Retrying the next server applies only to event 101 while this stage is not the
                // last URL index. Every other case is handled here as final.
                if (eventId != 101 || stage >= Config.serverUrls.length - 1) {
                    if (ChatSession.reconnecting)
                        ChatSession.fetchSystemConfig(0);
                    else {
                        // A final 102 outcome is only logged. No screen change and no delegate
                        // call follows.
                        if (eventId == 102) {
                            LogWriter.logNote("SSIC\\Result=Failed", "Failed");
                            return;
                        }

                        if (delegate != null) {
                            delegate.onCode(eventId, requestId, connection, code);
                            return;
                        } else {
                            if (eventId == 104) {
                                // The first 104 outcome fixes feeText from the stage; later ones
                                // keep it. Setting eventPending makes the next onProgress for this
                                // request continue the chain.
                                if (ChatSession.feeText == null) {
                                    if (stage == 1)
                                        ChatSession.feeText = PrinofenMIDlet.instance.bundle
                                                .getString("ALERT_TEXT.UI_FXYZSSYHYSY");
                                    else if (stage == 2)
                                        ChatSession.feeText = PrinofenMIDlet.instance.bundle
                                                .getString("ALERT_TEXT.UI_QDKTSP");
                                }
                                eventPending = true;
                            }
                            else if (eventId == 105) {
                                // Appends one help line after a newline to whatever feeText
                                // already holds.
                                ChatSession.feeText += '\n'
                                        + PrinofenMIDlet.instance.bundle
                                        .getString("COMPONENT_TEXT.UI_HELP_IMPS_INFO_FEE");
                                eventPending = true;
                            } else {
                                // Any other final code is stored as the error parameter before
                                // state 4 is shown, so the error screen can read it.
                                StringUtil
                                        .putParam("error", String
                                                .valueOf(code));
                                ScreenController.state = 4;
                                ScreenController.getInstance().showState();
                                return;
                            }
                        }
                    }
                } else {
                    // While an exit is pending, a failed navigation request only reports the
                    // failure and does not try another server.
                    if (MainScreen.exitPending) {
                        showStatus("\u8fde\u63a5\u5bfc\u822a\u670d\u52a1\u5668\uff1a\u5931\u8d25!");// "连接导航服务器：失败!"
                        return;
                    }

                    LogWriter.logNote("Navi\\Result=Failed", "Failed");
                    ChatSession.getInstance();
                    // try the next navigation server
                    ChatSession.fetchSystemConfig(stage + 1);
                }
            } else {
                // Reached for code -200 or -300 when no reconnect is running: the code is stored
                // and state 4 is shown.
                StringUtil.putParam("error", String.valueOf(code));
                ScreenController.state = 4;
                ScreenController.getInstance().showState();
            }
        }
    }

    /**
     * Handles an exception raised by a request: tries the next navigation server
     * or reports the error.
     */
    @Override
    public final void onFailure(int code, int requestId, StreamConnection data, Throwable throwable)
            throws Throwable {
        if (ChatSession.loaded)
            return;
        // The stack trace is printed even for a stale requestId, before the id check.
        throwable.printStackTrace();
        if (this.requestId == requestId) {
            busy = false;
            eventPending = false;
            // This check comes before the reconnect check, so a failed 101 request with a server
            // left always advances the stage, even during a reconnect.
            if (code == 101 && stage < Config.serverUrls.length - 1) {
                if (MainScreen.exitPending) {
                    showStatus("\u8fde\u63a5\u5bfc\u822a\u670d\u52a1\u5668\uff1a\u5931\u8d25!!");
                    return;
                }
                LogWriter.logNote("Navi\\Result=Failed", "Failed");

                ChatSession.fetchSystemConfig(stage + 1);
            } else if (ChatSession.reconnecting) {
                ChatSession.fetchSystemConfig(0);
            } else {
                if (code == 102) {
                    LogWriter.logNote("SSIC\\Result=Failed", "Failed");
                    return;
                }

                // From here on, the order matters: the delegate takes priority over the local 104,
                // 105 and other handling.
                if (delegate != null) {
                    delegate.onFailure(code, requestId, data, throwable);
                    return;
                }
                else if (code == 104) {
                    // Matches the 104 handling in onCode: feeText is filled only when it is still
                    // null, and the chain continues on the next onProgress.
                    if (ChatSession.feeText == null) {
                        if (stage == 1) {
                            ChatSession.feeText = PrinofenMIDlet.instance.bundle
                                    .getString("ALERT_TEXT.UI_FXYZSSYHYSY");
                        } else if (stage == 2) {
                            ChatSession.feeText = PrinofenMIDlet.instance.bundle
                                    .getString("ALERT_TEXT.UI_QDKTSP");
                        }
                    }
                    eventPending = true;
                }
                else if (code == 105) {
                    // The line that is appended depends on the stage here; any stage other than 1,
                    // 2 or 4 adds nothing but still continues the chain.
                    if (stage == 1) {
                        ChatSession.feeText += '\n'
                                + PrinofenMIDlet.instance.bundle
                                .getString("COMPONENT_TEXT.UI_HELP_IMPS_INFO_FEE");
                    } else if (stage == 2) {
                        ChatSession.feeText += '\n'
                                + PrinofenMIDlet.instance.bundle
                                .getString("COMPONENT_TEXT.UI_HELP_FRIENDMATCHING_INFO_FEE");
                    } else if (stage == 4) {
                        ChatSession.feeText += '\n'
                                + PrinofenMIDlet.instance.bundle
                                .getString("COMPONENT_TEXT.UI_HELP_FRIENDMATCHING_INFO_FEE");
                    }
                    eventPending = true;
                } else {
                    // The error parameter combines the event code and the exception text, using
                    // the labels noted beside the string parts.
                    StringUtil.putParam("error", ("\u4E8B\u4EF6ID\uFF1A" // 事件ID：
                            + code + "\uFF0C\u5F02\u5E38\u4FE1\u606F\uFF1A" + throwable
                            .toString())); // ，异常信息：
                    ScreenController.state = 4;
                    ScreenController.getInstance().showState();
                }
            }
        }
    }

    /**
     * Called when a request has finished: starts the next step of the chain
     * if the response was handled.
     */
    @Override
    public final void onProgress(int eventId, int requestId, int totalLength)
            throws Throwable {
        // This runs only after a request completes, and it acts only if onInput or a fee branch
        // has set eventPending; the flag is cleared first so that each handled response starts
        // only one next step.
        if (ChatSession.loaded)
            return;
        if (this.requestId == requestId) {
            if (eventPending) {
                eventPending = false;
                // After a successful 101 response, the 102 request is started on its own thread.
                // While an exit is pending it always starts; otherwise it starts only when
                // checkVersion returns true.
                if (eventId == 101) {
                    if (MainScreen.exitPending) {
                        new Thread(
                                new HttpRequestTask(102,
                                        ChatSession.defaultUrl,
                                        this,
                                        ChatSession.mobileNo,
                                        "POST",
                                        HttpRequestTask.useUpCallingLineId, 3))
                                .start();
                        showStatus("\u6B63\u5728\u8FDE\u63A5SSIC\u670D\u52A1\u5668..."); // 正在连接SSIC服务器...
                    } else {
                        if (ChatSession.getInstance().checkVersion()) {
                            new Thread(
                                    new HttpRequestTask(
                                            102,
                                            ChatSession.defaultUrl,
                                            this,
                                            ChatSession.mobileNo,
                                            "POST",
                                            HttpRequestTask.useUpCallingLineId, 3))
                                    .start();
                        }
                    }
                } else if (eventId == 102) {
                    // With a delegate present, a completed 102 step does nothing further here
                    // apart from the busy update at the end.
                    if (delegate == null) {
                        if (MainScreen.exitPending) {
                            // check whether the main server can be reached
                            showStatus("\u6B63\u5728\u8FDE\u63A5\u4E3B\u670D\u52A1\u5668..."); // 正在连接主服务器...
                            // The three handles start as null so that the finally block closes
                            // only those that were actually opened.
                            SocketConnection socket = null;
                            DataInputStream socketIn = null;
                            DataOutputStream socketOut = null;
                            try {
                                String uri = PrinofenMIDlet.instance
                                        .getAppProperty("Con-Address");
                                // A missing or blank Con-Address property falls back to
                                // ChatSession.lastUri.
                                if (uri == null || uri.trim().length() == 0) {
                                    ChatSession.getInstance();
                                    uri = ChatSession.lastUri;
                                }
                                // Opening the connection and both streams is the whole probe;
                                // reaching the next line counts as success, and any exception
                                // counts as failure. No data is exchanged.
                                socket = (SocketConnection) Connector
                                        .open(uri);
                                socketIn = socket.openDataInputStream();
                                socketOut = socket.openDataOutputStream();
                                showStatus("\u8FDE\u63A5\u4E3B\u670D\u52A1\u5668:\u6210\u529F\uFF01"); // 连接主服务器:成功！
                            } catch (Exception e) {
                                showStatus("\u8FDE\u63A5\u4E3B\u670D\u52A1\u5668:\u5931\u8d25\uff01"); // 连接主服务器:失败！
                            } finally {
                                // Each close has its own try block, so a failure to close one
                                // stream still lets the other stream and the socket be closed.
                                try {
                                    if (socketIn != null)
                                        socketIn.close();
                                } catch (Exception e) {
                                }
                                try {
                                    if (socketOut != null)
                                        socketOut.close();
                                } catch (Exception e) {
                                }
                                try {
                                    if (socket != null)
                                        socket.close();
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            // When no exit is pending, a completed 102 step leads to logon.
                            showStatus("\u6B63\u5728\u767B\u5F55"); // 正在登录
                            ChatSession.getInstance().logon();
                        }
                    }
                } else if (eventId == 104) {
                    // The 104 result is passed on with this handler and its stage, so the next
                    // request reports back here.
                    ChatSession.getInstance().applyLoginState(this, 2, stage);
                } else if (eventId == 105) {

                    // If MainScreen.busyFlag is set, the fee text and the flag are cleared and the
                    // method returns without changing the screen; the busy update at the end is
                    // skipped as well.
                    if (MainScreen.busyFlag) {
                        ChatSession.feeText = null;
                        MainScreen.busyFlag = false;
                        return;
                    }
                    // The state that follows depends on the current state and the stage. For
                    // example, state 40 with stage 2 becomes 55, while any other state with stage
                    // 2 becomes 26 and also closes the overlay. Stages other than 1, 2 or 4 leave
                    // the state as it is, but showState still runs.
                    if (ScreenController.state == 40) {
                        if (stage == 1) {
                            ScreenController.state = 42;
                        } else if (stage == 2) {
                            ScreenController.state = 55;
                        } else if (stage == 4) {
                            ScreenController.state = 77;
                        }
                    } else {
                        if (stage == 1) {
                            ScreenController.state = 1;
                        } else if (stage == 2) {
                            ScreenController.state = 26;
                        } else if (stage == 4) {
                            ScreenController.state = 78;
                        }
                        // Only outside state 40 are the overlay closed and the first item removed
                        // before the new state is shown.
                        MainCanvas.closeOverlay();
                        MainCanvas.instance.removeItemAt(0);
                    }
                    ScreenController.getInstance().showState();
                } else if (eventId == 106) {
                    ChatSession.fetchSystemConfig(0);
                }
                // Only a completed 102 step leaves the shared busy flag set; every other event
                // clears it.
                busy = eventId == 102;
            } else {
                // If no response was handled, the splash screen's current tip item is removed
                // instead.
                if (statusDisplay instanceof SplashScreen)
                    MainCanvas.instance
                            .removeItem(SplashScreen.tips[SplashScreen.tipIndex]);
            }
        }
    }

    /**
     * Writes the request body and sets its headers for the given event code. The connection is
     * cast to HttpConnection for every code, so it must be one.
     */
    public final void onOutput(int code, int requestId, StreamConnection connection,
                               DataOutputStream stream) throws Throwable {
        if (ChatSession.loaded)
            return;
        if (this.requestId == requestId) {
            HttpConnection connection2 = (HttpConnection) connection;
            // The 101 body is an XML config request, logged under the Navi keys along with the
            // time it starts.
            if (code == 101) {
                ChatSession.resetIfOutdated();

                LogWriter.logNote("//Navi",
                        "                                ");
                LogWriter.logSince("Navi\\StartTime", System.currentTimeMillis(),
                        "\u53D1\u8D77\u5BFC\u822A\u8BF7\u6C42\u7684\u65F6\u95F4( \u4ECE\u7A0B\u5E8F\u542F\u52A8\u5230\u53D1\u8D77\u5BFC\u822A\u8BF7\u6C42\u7ECF\u5386\u8FC7\u7684\u6BEB\u79D2\u6570 )");

                if (MainScreen.exitPending) {
                    showStatus("\u6B63\u5728\u8FDE\u63A5\u5BFC\u822A\u670D\u52A1\u5668..."); // 正在连接导航服务器...
                } else {
                    showStatus("\u6B63\u5728\u767B\u5F55"); // 正在登录
                }
                connection2.setRequestProperty("Content-Type", "text/xml");
                // version entries are never filled in, so every version is sent as -1
                String[] extFlags = new String[7];
                // Builds the body in pieces. With every extFlags entry null, each version
                // attribute becomes -1, for example version="-1" on the client element.
                String configResult = StringUtil
                        .concat(new String[]{
                                "<config><client type=\"J2ME\" version=\"",
                                (extFlags[0] == null || extFlags[0].equals("")) ? "-1"
                                        : extFlags[0], "\" platform=\"",
                                "JE2.0-CMCC-GENERAL", "\"/>"});

                // The user element, carrying ChatSession.mobileNo, is added only when
                // HttpRequestTask.sendUserAgent is false.
                if (!HttpRequestTask.sendUserAgent) {
                    configResult = StringUtil.concat(new String[]{configResult,
                            "<user sid=\"\" mobile-no=\"", ChatSession.mobileNo,
                            "\"/>"});
                }
                configResult = StringUtil
                        .concat(new String[]{configResult, "<servers version=\"",
                                (extFlags[1] == null || extFlags[1]
                                        .equals("")) ? "-1" : extFlags[1],
                                "\"/><service-no version=\"",
                                (extFlags[2] == null || extFlags[2]
                                        .equals("")) ? "-1" : extFlags[2],
                                "\"/><parameters version=\"",
                                (extFlags[3] == null || extFlags[3]
                                        .equals("")) ? "-1" : extFlags[3],
                                "\"/><hints version=\"",
                                (extFlags[4] == null || extFlags[4]
                                        .equals("")) ? "-1" : extFlags[4],
                                "\"/><client-config version=\"",
                                (extFlags[5] == null ||
                                        extFlags[5].equals(
                                                "")) ? "-1" : extFlags[5],
                                "\"/><http-applications version=\"",
                                (extFlags[6] == null || extFlags[6]
                                        .equals("")) ? "-1" : extFlags[6],
                                "\"/></config>"});
                // getBytes() uses the platform's default encoding.
                stream.write(configResult.getBytes());

            } else if (code == 102) {
                LogWriter.logNote("//SSIC", "");
                LogWriter.logSince(
                        "SSIC\\StartTime",
                        System.currentTimeMillis(),
                        "\u53D1\u8D77SSIC\u8BF7\u6C42\u7684\u65F6\u95F4( \u4ECE\u7A0B\u5E8F\u542F\u52A8\u5230\u53D1\u8D77\u5BFC\u822A\u8BF7\u6C42\u7ECF\u5386\u8FC7\u7684\u6BEB\u79D2\u6570 )");

                // A 102 request only sets its content type and returns, so no body is written.
                connection2.setRequestProperty("Content-Type", "text/xml");

                return;
            } else if (code == 104) {
                // nothing to send
            } else if (code == 105) {
                // nothing to send
            } else if (code == 106) {
                // Sends a fixed form body in which MobileNo, Password and ValidateCode are empty;
                // the form content type is set after the body has been written.
                stream
                        .write("MobileNo=&Password=&ValidateCode=&RequestSource=Client.Mobile.Java.&ExternalOrderFlag=01000000000000000000000000000000&SendSuccessNotifySms=false&OemTag="
                                .getBytes());
                connection2
                        .setRequestProperty(
                                "Content-Type",
                                "application/x-www-form-urlencoded;charset=utf-8");
            }
        }
    }

    /**
     * Reads the response for the given event code, parses it into ChatSession, and sets
     * eventPending so that onProgress can take the next step.
     */
    public final void onInput(int code, int requestId, StreamConnection connection,
                              DataInputStream stream) throws Throwable {

        // The whole stream is read and added to LogWriter.receivedBytes before the loaded and
        // requestId checks, so ignored responses are still consumed and counted.
        byte[] bs2 = ResourceManager.readAll(stream);
        String responseData = StringUtil.bytesToString(bs2);
        LogWriter.receivedBytes += bs2.length;

        if (ChatSession.loaded)
            return;
        if (this.requestId == requestId) {
            busy = true;
            if (busy) {
                if (code == 101) {
                    long startHandling = System.currentTimeMillis();
                    // The navigation response is parsed by ChatSession, and the time taken is
                    // logged between the two timestamps.
                    ChatSession.getInstance().parseResponse(responseData, true);
                    long endHandling = System.currentTimeMillis();
                    LogWriter
                            .logSince("Navi\\EndTime", System.currentTimeMillis(),
                                    "\u5BA2\u6237\u7AEF\u6536\u5230\u5BFC\u822A\u6570\u636E\u7684\u65F6\u95F4(\u6BEB\u79D2\u6570)");
                    LogWriter.logNote("Navi\\Result=Succeed", "Succeed");
                    LogWriter.logNote("Navi\\ReceiveSize=" + bs2.length,
                            "\u6536\u5230\u7684\u5BFC\u822A\u6570\u636EXML\u957F\u5EA6");

                    LogWriter.logDuration("Navi\\ParsePeriod=", startHandling,
                            endHandling, "\u89E3\u6790\u5BFC\u822A\u6570\u636E\u82b1\u8d39\u7684\u65f6\u95f4");

                    if (MainScreen.exitPending) {
                        showStatus("\u8FDE\u63A5\u5BFC\u822A\u670D\u52A1\u5668\uff1a\u6210\u529F!"); // 连接导航服务器：成功!
                    }
                } else if (code == 102) {
                    // While an exit is pending, a 102 response only reports success and is not
                    // parsed.
                    if (MainScreen.exitPending) {
                        showStatus("\u8FDE\u63A5SSIC\u670D\u52A1\u5668\uff1a\u6210\u529F\uFF01"); // 连接SSIC服务器：成功！
                    } else {
                        LogWriter.logSince("SSIC\\EndTime", System.currentTimeMillis(),
                                "\u5BA2\u6237\u7AEF\u6536\u5230SSIC\u7684\u65F6\u95F4(\u6BEB\u79D2\u6570)");
                        LogWriter.logNote("SSIC\\Result=Succeed", "Succeed");
                        LogWriter.logNote("SSIC\\ReceiveSize=" + bs2.length,
                                "\u6536\u5230\u7684ssic  XML\u957f\u5EA6");

                        // Walks the SSIC XML tags. results supplies status-code; user supplies
                        // ChatSession.currentUri and user-status; credential supplies the session
                        // token and the timing values derived from it.
                        long baseTime = System.currentTimeMillis();
                        XmlParser parser = new XmlParser(responseData);
                        String statusCode = null, userStatus = null;

                        while (parser.next()) {
                            if (parser.tokenType == 6)
                                continue;

                            if (parser.currentTag.equals("results")) {
                                statusCode = parser.getAttribute("status-code");
                            } else if (parser.currentTag.equals("user")) {
                                ChatSession.currentUri = parser.getAttribute("uri");
                                userStatus = parser.getAttribute("user-status");
                            } else if (parser.currentTag.equals("credential")) {
                                ChatSession.sessionToken = parser.text;
                                ChatSession.startTime = System.currentTimeMillis();
                                // This value is derived from the credential. For example, if
                                // parseCredentialTime returns 3600, lastTime becomes (3600 - 100)
                                // * 1000 = 3500000.
                                ChatSession.lastTime = (parseCredentialTime(ChatSession.sessionToken) - 100) * 1000;
                            }
                        }

                        LogWriter.logDuration("SSTC\\ParsePeriod=", baseTime, System
                                .currentTimeMillis(), "\u89e3\u6790SSIC\u82b1\u8d39\u7684\u65f6\u95f4");

                        // Success requires both status-code "200" and user-status "101". For
                        // example, "200" with "98" deletes the stores and reports "98". A missing
                        // status-code reports null, which leaves the error parameter unchanged.
                        if (!"200".equals(statusCode) || !"101".equals(userStatus)) {
                            if ("98".equals(userStatus)) {
                                ChatSession.getInstance();
                                ChatSession.deleteStores();
                            }

                            // a bad status-code is reported before the user status
                            if (!"200".equals(statusCode))
                                reportError(statusCode);
                            else {
                                reportError(userStatus);
                            }
                            // Returning here skips setting eventPending, so onProgress does not go
                            // on to logon after a rejected SSIC response.
                            return;
                        }

                        // Runs only after a successful check, so userUri and callbackId are always
                        // derived from the currentUri that this response set.
                        ChatSession.userUri = StringUtil
                                .uriToNumber(ChatSession.currentUri);
                        ChatSession.callbackId = StringUtil
                                .toCallbackId(ChatSession.currentUri);
                    }
                } else if (code == 104) {
                    // Events 104 and 105 both pass their response to parseFeeInfo; they differ
                    // only in how onProgress continues.
                    ChatSession.getInstance().parseFeeInfo(responseData);
                } else if (code == 105) {
                    ChatSession.getInstance().parseFeeInfo(responseData);
                } else if (code == 106) {
                    // The stores are deleted before the 106 response is parsed, and the phone,
                    // URIs and callbackId are saved after it.
                    ChatSession.getInstance();
                    ChatSession.deleteStores();

                    ChatSession.getInstance().parseResponse(responseData, false);
                    ChatSession.getInstance().savePhoneUriSid(
                            ChatSession.mobileNo,
                            ChatSession.currentUri,
                            ChatSession.userUri,
                            ChatSession.callbackId);

                    showStatus(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_IICCG"));
                }

                // Every handled response (apart from the SSIC early return) sets eventPending.
                eventPending = true; // handled by onProgress
            }
        }
    }

    /**
     * Decodes the time value encoded in the SSIC credential.
     */
    public static final int parseCredentialTime(String encoded) {
        // The decoded credential must hold at least 4 bytes, or the copy below throws
        // ArrayIndexOutOfBoundsException.
        byte[] bytes = StringUtil.decodeBase64(encoded);
        byte[] timestampBytes = new byte[4];
        // Copies decoded bytes 1 to 3 into positions 0 to 2; position 3 keeps its zero default and
        // byte 0 is ignored.
        for (int i = 1; i < timestampBytes.length; ++i) {
            timestampBytes[i - 1] = bytes[i];
        }
        // The 4-byte array is converted to an int by StringUtil.toInt.
        return StringUtil.toInt(timestampBytes);
    }

    /**
     * Shows error state 4; a null status keeps whatever error parameter was stored before.
     */
    private void reportError(String statusCode) {
        if (statusCode != null) {
            StringUtil.putParam("error",
                    statusCode);
        }

        ScreenController.state = 4;
        ScreenController.getInstance()
                .showState();
    }

    /**
     * Does nothing when there is no display. A SplashScreen gets the message with "..." appended
     * and replaces its current message.
     */
    public final void showStatus(String message) {
        if (statusDisplay != null) {
            if (statusDisplay instanceof SplashScreen) {
                ((SplashScreen) statusDisplay).message =
                        (new StringBuffer()).append(message).append("...")
                                .toString();
            } else {
                // On a WelcomeScreen, each call writes the message into lines at the current
                // selection and then increments it, so messages stack up line by line until the
                // array runs out.
                WelcomeScreen welcomeScreen = (WelcomeScreen) statusDisplay;
                welcomeScreen.lines[welcomeScreen.selection++] =
                        message;
            }
        }
    }
}
