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

// Manages the TCP socket connection to the server.
// Runs in its own thread, sending queued SipMessage objects via the socket
// and receiving responses through a PacketReader. Uses singleton pattern.

public final class ConnectionThread extends Thread {

    /**
     * Cleared when run ends and in close(), so the next getInstance() starts a new thread and
     * connection.
     */
    private static ConnectionThread instance;
    public SocketConnection socket;
    public DataInputStream input;          // inbound socket stream
    public DataOutputStream output;        // outbound socket stream
    public PacketReader socketReader;      // reads SIP messages from the input stream
    public PacketDispatcher messageQueue;
    public Vector queue = new Vector();   // outbound Sip message queue
    public static boolean stopped = false;
    public static String connectAddress = null;
    public static int retryCount = 0;

    // Returns the singleton instance, creating it if needed
    public static final ConnectionThread getInstance() {
        if (instance == null) {
            instance = new ConnectionThread();
        }
        return instance;
    }

    private ConnectionThread() {
        stopped = false;
        messageQueue = PacketDispatcher.getInstance();
        // The thread starts at once. run holds this monitor except while in wait(), so enqueue and
        // connect from other threads proceed only while the loop waits on an empty queue.
        start();
    }

    // Enqueues a SipMessage for sending. Blocks if queue is full (max 10).
    public final synchronized void enqueue(SipMessage msg) {
        // While reconnecting, reject all but the allowed kinds of messages
        if (ChatSession.reconnecting
                && msg.getHeader(16) == null
                && msg.method != 9
                && (!(msg.getHeader(24) instanceof Integer)
                    || (((Integer) msg.getHeader(24)).intValue() != 79
                        && ((Integer) msg.getHeader(24)).intValue() != 58))) {
            // Skipped when an alert is already showing, so repeated drops do not stack alerts.
            if (!(MainCanvas.display.getCurrent() instanceof Alert)) {
                ScreenController.showAlert("正在断线重连，请稍候再试。", (byte) 1);
            }
            return;
        }

        // Waits up to 1 s per check while 10 or more messages are queued.
        while (queue != null && queue.size() >= 10) {
            try {
                wait(1000L);
            } catch (Exception ex) {
                // ignore
            }
        }

        if (queue == null) {
            return;
        }
        queue.addElement(msg);
        // Requests other than method 1 are also recorded in the dispatcher's pending list.
        if (msg.direction == 0 && msg.method != 1) {
            messageQueue.pendingRequests.addElement(msg);
        }
        notifyAll();
    }

    // Opens the TCP socket connection using configured address or from ChatSession
    public final synchronized void connect() {
        try {
            // The application property Con-Address takes priority. A missing or blank value falls
            // back to ChatSession.lastUri.
            String conAddr = PrinofenMIDlet.instance.getAppProperty("Con-Address");
            if (conAddr == null || conAddr.trim().length() == 0) {
                ChatSession.getInstance();
                conAddr = ChatSession.lastUri;
            }
            socket = (SocketConnection) Connector.open(conAddr);
            connectAddress = socket.getLocalAddress();
            retryCount = socket.getLocalPort();
            input = socket.openDataInputStream();
            output = socket.openDataOutputStream();
            socketReader = new PacketReader(input);
        } catch (Exception e) {
            // shutdown sets stopped, so run skips the send loop and clears the singleton. Outside
            // a reconnect, a permission error logs -200 and any other failure (a missing or refused
            // connection) logs -350, both showing state 4.
            shutdown();
            if (!ChatSession.reconnecting) {
                MainCanvas.instance.removeItemAt(0);
                if (e instanceof SecurityException) {
                    StringUtil.putParam("error", String.valueOf(-200));
                    ScreenController.state = 4;
                    ScreenController.getInstance().showState();
                } else {
                    StringUtil.putParam("error", String.valueOf(-350));
                    ScreenController.state = 4;
                    ScreenController.getInstance().showState();
                }
            } else {
                ChatSession.fetchSystemConfig(0);
            }
            return;
        }
    }

    public final synchronized void run() {
        try {
            connect();

            // Continuously send queued messages until stopped
            while (!stopped) {
                // Waits only when empty. enqueue's notifyAll wakes it.
                if (queue != null && queue.isEmpty()) {
                    try {
                        wait();
                    } catch (Throwable ex) {
                        // ignore
                    }
                }

                // close() nulls the queue, which ends the loop here.
                if (queue == null) {
                    break;
                }

                try {
                    while (!queue.isEmpty()) {
                        SipMessage msg = (SipMessage) queue.firstElement();
                        // connectTime grows by the message's byte count and totalBytes by one, as
                        // the fields stand.
                        LogWriter.connectTime += msg.getData().length;
                        LogWriter.totalBytes++;
                        output.write(msg.getData());
                        output.flush();
                        // Removed only after a successful write, so a failed write leaves the
                        // message queued for the next pass.
                        queue.removeElement(msg);
                    }
                } catch (Exception ex) {
                    // Waits for the next enqueue or close rather than retrying at once.
                    try {
                        wait();
                    } catch (Throwable t) {
                    }
                }
            }

            close();
            instance = null;
        } catch (Throwable ex) {
            // ignore
        }
    }

    // Stops the send loop and the socket reader.
    public final void shutdown() {
        // The socket stays open. A loop blocked in wait() sees the flag only after its next
        // wake-up.
        stopped = true;
        if (socketReader != null) {
            socketReader.shutdown();
        }
    }

    // Full cleanup: clears the queue, closes the output stream, the socket
    // reader's stream and the socket connection, and clears the singleton
    public final synchronized void close() {
        TimeoutScheduler.baseTime = 0L;
        // An IOException from any close skips the remaining steps, including clearing the
        // singleton.
        try {
            if (queue != null) {
                queue.removeAllElements();
                queue = null;
                notifyAll();
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (socketReader != null) {
                socketReader.close();
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            socketReader = null;
            instance = null;
        } catch (IOException ex) {
            // ignore
        }
    }

    public static final boolean isStopped() {
        // Reports only whether a singleton exists, not the stopped flag.
        return instance == null ? true : false;
    }
}
