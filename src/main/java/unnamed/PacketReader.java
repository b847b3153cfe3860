/*
 * Runs a background thread that reads length-prefixed packets from a stream and hands each
 * complete packet to the shared dispatcher. When a read fails and no stop was requested, it shuts
 * down the connection thread and sends a logout or disconnect event to the dispatcher's listener.
 * The constructor registers the reader as the dispatcher's session and starts the thread at once.
 * shutdown() only sets the static flag, which is checked between packets, and close() releases the
 * stream.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

public final class PacketReader extends Thread
{
    /**
     * Static and shared by every reader; each new reader resets it to false. Because it is checked
     * only before each packet, setting it does not cut short a read that is already waiting.
     */
    public static volatile boolean stopped = false;
    public DataInputStream input;
    public PacketDispatcher dispatcher;
    // Non-zero forces a simulated disconnect; 1 fires only once
    public static int disconnectMode = 0;
    
    /**
     * The thread is started inside the constructor, so run() may already be reading before the
     * caller gets the new object back.
     */
    public PacketReader(final DataInputStream input) {
	        super();
	        this.input = input;
	        PacketReader.stopped = false;
	        this.dispatcher = PacketDispatcher.getInstance();
	        this.dispatcher.session = this;
	        this.start();
    }

	public final void run() {
	        byte[] array = null;
	        try {
	            while (!PacketReader.stopped) {
	                System.gc();
	                final int ushort;
				(array = new byte[ushort = this.input.readUnsignedShort()])[0] = (byte)(ushort >> 8 & 0xFF);
	                array[1] = (byte)(ushort & 0xFF);
	                // read may return fewer bytes than requested, so the loop keeps going until
	                // the buffer is full.
	                for (int offset = 2; offset != array.length; offset += this.input.read(array, offset, array.length - offset)) {}
	                // The packet just read is dropped, and the thrown exception follows the same
	                // path as a real read failure.
	                if (PacketReader.disconnectMode != 0) {
	                    if (PacketReader.disconnectMode == 1) {
	                        PacketReader.disconnectMode = 0;
	                    }
	                    throw new Exception("\u65ad\u7ebf\u91cd\u8fde\u7684\u540e\u95e8\u5f02\u5e38");
	                }
	                this.dispatcher.onData(array, array.length);
	            }
	        }
	        catch (Throwable t) {
	            // A failure after shutdown() produces no event. Otherwise, the logging flag and
	            // then the trace flag each choose a one-time message and are cleared. With neither
	            // flag set, the reader reports a request-kind notice and switches the screen to
	            // state 53.
	            if (!PacketReader.stopped) {
	                ConnectionThread.getInstance().shutdown();
	                SipMessage sipMessage;
	                if (SipMessage.logging) {
	                    SipMessage.logging = false;
	                    (sipMessage = new SipMessage(1, PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.INSIDE_STACK_LOGOUT"))).direction = 1;
	                    sipMessage.active = true;
	                    sipMessage.statusCode = SipMessage.KIND_NOTIFY;
	                }
	                else if (SipMessage.trace) {
	                    SipMessage.trace = false;
	                    (sipMessage = new SipMessage(1, PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.INSIDE_IIC_LOGOUT"))).direction = 1;
	                    sipMessage.active = true;
	                    sipMessage.statusCode = SipMessage.KIND_ERROR;
	                }
	                else {
	                    final SipMessage notice;
	                    (notice = new SipMessage(SipMessage.KIND_REQUEST, PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.INSIDE_STACK_NOGPS"))).direction = 1;
	                    notice.active = true;
	                    notice.statusCode = SipMessage.KIND_REQUEST;
	                    sipMessage = new SipMessage(SipMessage.KIND_REQUEST, PrinofenMIDlet.instance.bundle.getString("SERVER_TEXT.INSIDE_STACK_NOGPS"));
	                    sipMessage.direction = 1;
	                    sipMessage.active = true;
	                    sipMessage.statusCode = SipMessage.KIND_REQUEST;
	                    ScreenController.state = 53;
	                    ScreenController.getInstance().showState();
	                }
	                // Any exception from the listener is swallowed, so the thread ends quietly
	                // either way.
	                if (this.dispatcher != null) {
	                    try {
	                        this.dispatcher.listener.onEvent(sipMessage);
	                    }
	                    catch (Exception ex) {}
	                }
	            }
	        }
    }
    
    public final void shutdown() {
        PacketReader.stopped = true;
    }
    
    /**
     * Nulling the stream makes a second call do nothing. Closing does not set the stopped flag.
     */
    public final void close() {
        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
        }
        catch (IOException ex) {
        }
    }
}
