/*
 * Keeps one socket to the server and sends queued SipMessages over it on its own thread.
 * getInstance creates the single instance, and its constructor starts the thread. run opens the
 * socket, then waits on the instance monitor and writes pending messages in order until
 * stopRequested is set. Because run holds that monitor except while waiting, sendMessage can only
 * queue while the sender waits; it blocks while ten messages are queued. closeConnection drops the
 * queue, closes the streams and socket, and clears the instance, so the next getInstance builds a
 * new thread.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;

/**
 * Socket连接线程
 * 
 */
public final class McpConnectionThread extends Thread {
	/**
	 * 本地地址.
	 */
	public static String localAddress;

	/**
	 * 本地端口号.
	 */
	public static int localPort;

	/**
	 * 消息队列.
	 */
	public Vector pending = new Vector();

	/**
	 * Socket连接.
	 */
	public SocketConnection socket;

	/**
	 * 输入流.
	 */
	public DataInputStream input;

	/**
	 * 输出流.
	 */
	public DataOutputStream output;

	/**
	 * 消息读取器.
	 */
	public MessageReader reader;

	/**
	 * Its pending list also receives each queued message of format 0 whose method is neither 1 nor
	 * 2.
	 */
	public ProtocolReceiver store;

	/**
	 * 关闭标志.
	 */
	public static boolean stopRequested = false;

	/**
	 * 单例对象.
	 */
	private static McpConnectionThread instance;

	/**
	 * Private constructor.
	 */
	private McpConnectionThread() {
		// Cleared before start, so a new thread runs even after an earlier one was stopped.
		stopRequested = false;
		store = ProtocolReceiver.getInstance();
		start();
	}

	/**
	 * 获取单例对象.
	 * 
	 * @return McpConnectionThread单例.
	 */
	public static McpConnectionThread getInstance() {
		if (instance == null) {
			instance = new McpConnectionThread();
		}
		return instance;
	}

	/**
	 * 发送消息.
	 * 
	 * @param msg
	 *            指定待发送消息.
	 */
	public final synchronized void sendMessage(SipMessage msg) {
		new StringBuffer().append("msg._method = 0x").append(
				Integer.toHexString(msg.method)).toString();

		// While reconnecting, only messages with header 16, method 9, or header 24 equal to 79 or
		// 58 are queued. Any other message raises an alert, unless an Alert is already on screen.
		if (!ConfigSession.reconnecting
				|| msg.getHeader(16) != null
				|| msg.method == 9
				|| ((msg
						.getHeader(24) instanceof Integer) && ((((Integer) msg
						.getHeader(24))
						.intValue() == 79) ||
				(((Integer) msg
						.getHeader(24))
						.intValue() == 58)))) {

			// 控制发送消息的频率, 发送队列中不超过10条消息
			while (pending != null && pending.size() >= 10) {
				try {
					// wait releases the monitor so run can drain the queue, and the one-second
					// timeout rechecks the size. A queue set to null by closeConnection ends the
					// loop, and the message is dropped.
					wait(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (pending == null) {
				return;
			}
			pending.addElement(msg);
			if (msg.format == 0
					&& msg.method != 1
					&& msg.method != 2) {
				store.pending.addElement(msg);
			}
			// Wakes run if it is waiting on an empty queue.
			notifyAll();
		} else if (!(GameCanvas.display.getCurrent() instanceof Alert)) {
			ScreenFlowController.showAlert("正在断线重连，请稍候再试。",
					(byte) 1);
		}
	}

	/**
	 * open socket连接.
	 */
	private synchronized void openSocket() {
		try {
			StringBuffer connStr = new StringBuffer();
			connStr.append("====== 开始创建MCP_SOCKET连接 ======").append(
					ConfigSession.getInstance().serverHost);

			// 优先使用JAD中配置的连接地址
			String connParam = PrinofenMIDlet.instance.getAppProperty("Con-Address");
			if (connParam == null || connParam.trim().length() == 0) {
				connParam = ConfigSession.getInstance().serverHost;
			}

			new StringBuffer().append("Connection_address===").append(connParam)
					.toString();

			socket = (SocketConnection) Connector.open(connParam);

			// 本地ip地址
			localAddress = socket.getLocalAddress();
			// 本地port号
			localPort = socket.getLocalPort();

			new StringBuffer().append("本地 IP Address: ")
					.append(localAddress).toString();
			new StringBuffer().append("本地端口号 port: ").append(localPort)
					.toString();
			// 开始消息的收发
			input = socket.openDataInputStream();
			output = socket.openDataOutputStream();
			reader = new MessageReader(input);
			return;
		} catch (Exception e) {
			e.getMessage();
			e.printStackTrace();
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				socket = null;
			}
			// When not reconnecting, a SecurityException shows error -200 and any other failure (a
			// missing or refused connection) shows -350.
			// While reconnecting, the config is requested again from server 0.
			requestStop();
			if (!ConfigSession.reconnecting) {
				GameCanvas.instance.removeLineAt(0);
				if (e instanceof SecurityException) {
					StringUtil.log("error",
							String.valueOf(-200));
					ScreenFlowController.state = 4;
					ScreenFlowController.getInstance().uiLoop();
				} else {
					StringUtil.log("error",
							String.valueOf(-350));
					ScreenFlowController.state = 4;
					ScreenFlowController.getInstance().uiLoop();
				}
			} else {
				ConfigSession.requestSystemConfig(0);
			}
		}
		return;
	}

	/**
	 * 负责发送线程.
	 */
	public final synchronized void run() {
		try {
			openSocket();

			while (!stopRequested) {
				if (pending.isEmpty()) {
					try {
						wait();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				// closeConnection sets pending to null and notifies, which ends the loop here.
				if (pending == null) {
					break;
				}
				try {
					while (!pending.isEmpty()) {
						// A message leaves the queue only after it has been written and flushed,
						// so after a failed write it stays at the head for the next pass.
						SipMessage msg = (SipMessage) pending.firstElement();
						logMessage(msg);
						byte[] bytes = msg.getBytes();
						output.write(bytes);
						output.flush();
						pending.removeElement(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Waits for the next message or close rather than retrying at once.
					try {
						wait();
					} catch (Throwable t) {
					}
				}
			}
			// Clearing instance makes isStopped return true and lets getInstance create a fresh
			// thread.
			instance = null;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * 构造发送消息的日志.
	 * 
	 * @param msg
	 */
	private void logMessage(SipMessage msg) {
		try {
			byte[] mBytes = msg.getBytes();
			new StringBuffer().append("McpMessage length = ").append(
					mBytes.length).toString();

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < mBytes.length; i++) {
				sb.append(StringUtil.toHex(mBytes[i]));
			}
			sb.append("\n");
			msg.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 请求停止.
	 */
	public final void requestStop() {
		stopRequested = true;
		if (reader != null) {
			MessageReader.stop();
		}
	}

	/**
	 * 关闭Socket连接.
	 */
	public final void closeConnection() {
		HeartbeatThread.requestId = 0;
		try {
			if (pending != null) {
				pending.removeAllElements();
				pending = null;
			}
			synchronized (this) {
				notifyAll();
			}
			if (output != null) {
				output.close();
				output = null;
			}
			reader.closeInput();
			if (socket != null) {
				socket.close();
				socket = null;
			}
			reader = null;
			instance = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否已停止.
	 * 
	 * @return 是否已停止.
	 */
	public static boolean isStopped() {
		// Returns true whenever no instance exists: before the first getInstance, after run ends
		// and after closeConnection.
		if (instance == null) {
			return true;
		} else {
			return false;
		}
	}
}
