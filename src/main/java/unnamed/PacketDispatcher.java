/*
 * Turns incoming bytes into SipMessage objects and passes them to one listener. onData appends
 * bytes to a shared PacketBuffer, and parsePackets reads frames from the front while a complete
 * frame is present. A header whose high mask bits are all set starts a notify frame; any other
 * header starts a response frame. For each frame the fields and payload are read, the message is
 * dispatched, and the consumed bytes are cut from the front of the buffer. Responses go straight
 * to the listener, while notifies must match an entry in pendingRequests first. getInstance
 * creates the one shared dispatcher, and reset or shutdown drops it so the next call builds a
 * fresh one.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class PacketDispatcher {
    /**
     * Created lazily under the class lock in getInstance; once reset or shutdown sets it to null,
     * the next getInstance starts with an empty buffer and an empty pendingRequests list.
     */
    private static PacketDispatcher instance;
    public EventListener listener;
    public PacketReader session;
    /**
     * Searched by findRequest on expires and sequence. dispatchNotify removes an entry when its
     * status is final, and on status 100 extends expiryTime for every entry with the same expires.
     */
    public Vector pendingRequests;
    /**
     * Bytes stay here between onData calls until parsePackets consumes them, so a frame that is
     * still incomplete waits for more data.
     */
    private PacketBuffer reader;

    private PacketDispatcher() {
        this.pendingRequests = new Vector();
        this.reader = new PacketBuffer();
    }

    public static final void reset() {
        instance = null;
    }

    public static final synchronized PacketDispatcher getInstance() {
        if (instance == null) {
            instance = new PacketDispatcher();
        }

        return instance;
    }

    /**
     * The whole array is appended; size is used only for the counters. Parse failures are
     * swallowed, and the buffer is cleared so a frame that throws does not stay in it.
     */
    public final synchronized void onData(byte[] data, int size) {
        this.reader.writeBytes(data);

        try {
            this.parsePackets(size);
        } catch (Exception e) {
            this.clearBuffer();
        }

    }

    /**
     * Adds size to LogWriter.sendTime and one to readTime. Expires and sequence are read before
     * the listener runs, so the reply carries the parsed values. The reply is queued only when a
     * listener is set and the method byte is 7. A listener exception is swallowed, so that reply
     * is still queued.
     */
    public final void dispatchResponse(SipMessage message, int size) {
        try {
            LogWriter.sendTime += (long) size;
            LogWriter.readTime += 1L;
        } catch (Exception e) {
        }

        long expires = message.getExpires();
        int sequence = message.getSequence();
        byte method = message.method;
        if (this.listener != null) {
            try {
                this.listener.onEvent(message);
            } catch (Exception e) {
            }

            if (method == 7) {
                ConnectionThread.getInstance().enqueue(MessageFactory.newOkReply(expires, sequence, (byte) 11));
            }
        }

    }

    /**
     * Counts the frame like dispatchResponse, then drops the notify if no pending request has the
     * same expires and sequence. Status 200 to 522, or 603, is final: the request is removed
     * before the listener sees the message. Status 100 removes nothing, but it adds 60000 to
     * expiryTime for each pending request with the same expires, whatever its sequence. Any other
     * status, for example 180, changes nothing.
     */
    public final void dispatchNotify(SipMessage message, int size) {
        try {
            LogWriter.sendTime += (long) size;
            LogWriter.readTime += 1L;
        } catch (Exception e) {
        }

        long expires = message.getExpires();
        int sequence = message.getSequence();
        int status = message.statusCode;
        SipMessage request;
        if ((request = this.findRequest(expires, (long) sequence)) != null) {
            if (status >= 200 && status <= 522 || status == 603) {
                this.pendingRequests.removeElement(request);
                if (this.listener != null) {
                    try {
                        this.listener.onEvent(message);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            } else if (status == 100) {
                Enumeration pending = this.pendingRequests.elements();

                while (pending.hasMoreElements()) {
                    SipMessage waiting = (SipMessage) pending.nextElement();
                    if (expires == waiting.getExpires()) {
                        waiting.expiryTime += 60000L;
                    }
                }
            }
        }

    }

    /**
     * Linear scan that returns the first pending request whose expires and sequence both equal the
     * arguments, or null. The int sequence is widened to long for the comparison.
     */
    public final SipMessage findRequest(long expires, long sequence) {
        for (int i = 0; i < this.pendingRequests.size(); ++i) {
            SipMessage request;
            if ((request = (SipMessage) this.pendingRequests.elementAt(i)).getExpires() == expires && request.getSequence() == sequence) {
                return request;
            }
        }

        return null;
    }

    /**
     * Removes the first consumed bytes. Zero only rewinds position. A count inside the data copies
     * the tail into a new array and rewrites the buffer with it; for example, length 50 with 20
     * consumed keeps 30 bytes. A negative count, or one at or past the length, empties the buffer.
     */
    private void compactBuffer(int consumed) {
        if (consumed == 0) {
            this.reader.position = 0;
        } else if (consumed >= 0 && consumed < this.reader.length) {
            byte[] rest = new byte[this.reader.length - consumed];
            System.arraycopy(this.reader.data, consumed, rest, 0, rest.length);
            this.reader.reset(0);
            this.reader.writeBytes(rest);
        } else {
            this.reader.position = 0;
            this.reader.reset(0);
        }

    }

    private void clearBuffer() {
        this.reader.reset(0);
    }

    public final void shutdown() {
        this.clearBuffer();
        instance = null;
    }

    /**
     * Reading always starts at index zero because compactBuffer moves the unread bytes to the
     * front. The same size goes to every frame in the call, so two frames add it to sendTime
     * twice.
     */
    private synchronized void parsePackets(int size) {
        this.reader.position = 0;

        while (this.reader.hasCompleteFrame()) {
            byte header;
            if (((header = this.reader.readByte()) & TokenFlags.MASK_HIGH) != TokenFlags.MASK_HIGH) {
                this.parseResponse((byte) (header & TokenFlags.MASK_LOW), size);
            } else {
                this.parseNotify((byte) (header & TokenFlags.MASK_LOW), size);
            }
        }

    }

    /**
     * Response layout: field count, method byte, then a string for methods 1 to 6, 13 and 14, or a
     * single byte for any other method. That value is read only to skip it. Fields and payload
     * follow. Field code 19 in readFields can overwrite method.
     */
    private boolean parseResponse(byte type, int size) {
        SipMessage message = new SipMessage((byte) 0, type);
        byte fieldCount = this.reader.readByte();
        message.method = this.reader.readByte();
        if (message.method != 6 && message.method != 3 && message.method != 1 && message.method != 5 && message.method != 4 && message.method != 2 && message.method != 14 && message.method != 13) {
            this.reader.readByte();
        } else {
            this.reader.readString();
        }

        this.readFields(message, fieldCount);
        this.attachPayload(message);
        this.dispatchResponse(message, size);
        this.compactBuffer(this.reader.position);
        return true;
    }

    /**
     * Notify layout: field count, an unsigned 16-bit status, then fields and payload; the status
     * picks the branch taken in dispatchNotify.
     */
    private boolean parseNotify(byte type, int size) {
        SipMessage message = new SipMessage((byte) 1, type);
        byte fieldCount = this.reader.readByte();
        message.statusCode = this.reader.readUnsignedShort();
        this.readFields(message, fieldCount);
        this.attachPayload(message);
        this.dispatchNotify(message, size);
        this.compactBuffer(this.reader.position);
        return true;
    }

    /**
     * Each field is a code byte followed by its value. Most values are null-terminated strings.
     * Code 24 is a single status byte, and code 19 is a string followed by a method byte. An
     * unknown code reads no value, so the next byte is taken as the next code. A negative count
     * reads nothing.
     */
    private void readFields(SipMessage message, byte fieldCount) {
        for (int i = 0; i < fieldCount; ++i) {
            byte field;
            if ((field = this.reader.readByte()) == 16) {
                message.setAllow(this.reader.readNullTerminated());
            } else if (field == 17) {
                message.setCallId(this.reader.readNullTerminated());
            } else if (field == 19) {
                message.setSequence(this.reader.readNullTerminated());
                message.method = this.reader.readByte();
            } else if (field == 26) {
                message.setFrom(this.reader.readNullTerminated());
            } else if (field == 20) {
                message.setExpires(this.reader.readNullTerminated());
            } else if (field == 21) {
                message.setContact(this.reader.readNullTerminated());
            } else if (field == 24) {
                message.setStatus(this.reader.readByte());
            } else if (field == 25) {
                message.setSessionExpires(this.reader.readNullTerminated());
            } else if (field == 28) {
                message.addVia(this.reader.readNullTerminated());
            } else if (field == 35) {
                message.addUnsupported(this.reader.readNullTerminated());
            } else if (field == 29) {
                message.setTo(this.reader.readNullTerminated());
            } else if (field == 31) {
                message.setRoute(this.reader.readNullTerminated());
            } else if (field == 34) {
                message.setContentType(this.reader.readNullTerminated());
            } else if (field == 36) {
                message.setSubject(this.reader.readNullTerminated());
            } else if (field == 37) {
                message.setIdentity(this.reader.readNullTerminated());
            } else if (field == 23) {
                message.setHeader(23, this.reader.readNullTerminated());
            } else if (field == 22) {
                message.setHeader(22, this.reader.readNullTerminated());
            }
        }

    }

    /**
     * The payload reader takes the rest of the buffer. The seek moves past its length, so position
     * lands on the next frame.
     */
    private void attachPayload(SipMessage message) {
        // The payload reader gets the method and the status set in readFields, so the fields must
        // be read before this runs.
        message.body = new WbxmlReader(this.reader.readRemaining(), message.method, (byte) message.getStatus());
        this.reader.seek(this.reader.position, message.body.length());
    }
}
