/*
 * Runs a background thread that reads length-prefixed packets from a data stream and passes each
 * one to the shared ProtocolReceiver. The constructor registers the reader as that receiver's
 * handler and starts the thread at once. Reading goes on until the static stopped flag is set. If
 * the loop fails while not stopped, the connection thread is asked to stop and a notice is handed
 * to the receiver's listener.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Transport layer reader for incoming data.
 */
public final class MessageReader extends Thread {
    public DataInputStream input;
    public ProtocolReceiver dispatcher;
    public static int reconnectState = 0;
    /**
     * Static and volatile, so stop() from any thread reaches the loop; it is shared by every
     * reader instance.
     */
    public static volatile boolean stopped = false;

    public MessageReader(DataInputStream in) {
        input = in;
        // Clears a stop left by an earlier reader, so a new reader can run.
        stopped = false;
        dispatcher = ProtocolReceiver.getInstance();
        dispatcher.handler = this;
        start();
    }

    /** Reads packets dynamically based on header-length. */
    public final void run() {
        try {
            int frag = 0;
            while (!stopped) {
                System.gc();
                // The length is a signed big-endian 16-bit value that counts its own two bytes: a
                // header of 10 gives a 10-byte array with 8 body bytes read. Values above 32767
                // read as negative and are rejected below.
                short reallen = this.input.readShort();
                if (reallen < 2) {
                    throw new IOException("invalid packet length: " + reallen);
                }

                byte[] msg;
                msg = new byte[reallen];
                // the length header is kept as the first two bytes of the message
                msg[0] = (byte) ((reallen >> 8) & 0xff);
                msg[1] = (byte) (reallen & 0xff);
                this.input.readFully(msg, 2, reallen - 2);
                // Any nonzero reconnectState ends the loop through the catch block. Only the value
                // 1 is reset to 0 first.
                if (reconnectState != 0) {
                    if (reconnectState == 1) {
                        reconnectState = 0;
                        throw new Exception("断线重连的后门异常");
                    }
                    throw new Exception("断线重连的后门异常");
                }

                // The receiver gets the whole packet, header bytes included.
                dispatcher.onData(msg, msg.length);
            }
            return;

        } catch (Throwable t) {
            t.printStackTrace();
            // Errors after stop() are only printed. Otherwise the connection thread is stopped and
            // one notice is built.
            if (!stopped) {
                SipMessage sm;
                t.toString();
                McpConnectionThread.getInstance().requestStop();
                String line1, line2 = null;

                // loggingEnabled is checked before traceEnabled, and the chosen flag is cleared,
                // so the next failure falls through to a later branch.
                if (SipMessage.loggingEnabled) {
                    SipMessage.loggingEnabled = false;
                    line1 = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.INSIDE_STACK_LOGOUT");
                    sm = new SipMessage(1, line1);
                    sm.isLongMessage = true;
                    sm.format = 1;
                    sm.sequenceNumber = SipMessage.typeNotifyCode;
                } else if (SipMessage.traceEnabled) {
                    SipMessage.traceEnabled = false;
                    line1 = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.INSIDE_IIC_LOGOUT");
                    sm = new SipMessage(1, line1);
                    sm.isLongMessage = true;
                    sm.format = 1;
                    sm.sequenceNumber = SipMessage.typeErrorCode;
                } else {
                    line1 = PrinofenMIDlet.instance.screen.getString("SERVER_TEXT.INSIDE_STACK_NOGPS");
                    sm = new SipMessage(SipMessage.typeRequestCode, line1);
                    sm.isLongMessage = true;
                    sm.format = 1;
                    sm.sequenceNumber = SipMessage.typeRequestCode;
                }

                if (dispatcher != null) {
                    try {
                        dispatcher.listener.onResult(sm);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
            return;
        }
    }

    /**
     * Only sets the flag, which the loop checks between packets, so a read already blocked is not
     * interrupted by this call.
     */
    public static void stop() {
        stopped = true;
    }

    public final void closeInput() {
        try {
            if (input != null) {
                input.close();
                // Nulling the field makes repeated calls skip the close.
                input = null;
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
}
