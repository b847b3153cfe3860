/*
 * Singleton that turns raw bytes from the connection into request and response events. onData
 * appends bytes to a shared buffer, then parseStream reads each complete frame. A flag byte
 * chooses the request or response parser. Both parsers read a header count, headers and a body
 * into an IncomingEvent, hand it on, and then compact the buffer. Requests go to the listener and
 * may get an automatic OK reply. Responses are matched against the pending list by timestamp and
 * sequence before the listener sees them. onData and parseStream are synchronized on the instance,
 * so frames are parsed one batch at a time.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Protocol packet receiver
 */
public final class ProtocolReceiver {

    /**
     * Buffer shared by all parse calls; bytes left over from a partial frame stay in it until the
     * next onData.
     */
    private PacketBuffer stream;
    public ProgressListener2 listener;
    /**
     * Outstanding events waiting for a response, matched by timestamp and sequence in findPending.
     */
    public Vector pending;
    private static ProtocolReceiver instance;
    public PacketHandler handler;

    private ProtocolReceiver() {
        stream = new PacketBuffer();
        pending = new Vector();
    }

    /**
     * Forgets the singleton so the next getInstance builds a fresh one with an empty buffer and an
     * empty pending list. Callers still holding the old instance keep using it.
     */
    public static void reset() {
        instance = null;
    }
    // singleton  实现单例
    public static synchronized ProtocolReceiver getInstance() {
        if (instance == null) {
            instance = new ProtocolReceiver();
        }
        return instance;
    }
    // 数据包写到内存中
    public final synchronized void onData(byte[] data, int dataLen) {
        // The whole array is appended, then every complete frame is parsed. A parse failure is
        // printed and the buffered data is dropped.
        stream.writeBytes(data);
        // 可以解析了
        try {
            parseStream(dataLen);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            clearStream();
        }
    }

    /**
     * 处理Request  在parseRequest()方法中调用了此方法
     * @param event 收到的请求
     */
    private void dispatchRequest(IncomingEvent event) {
        // Read before the listener runs, so the acknowledgement carries the request's own
        // identifiers.
        long timestamp = event.getTimestamp();
        int sequence = event.getSequence();
        byte method = event.method;
        // With no listener the request is dropped and no acknowledgement is sent, even for method
        // 7. A listener exception is printed and does not stop the acknowledgement.
        if (listener != null) {
            try {
                listener.onResult(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (method == 7) { //method 为 7 时需要返回一个确认包
                MessageSender.getInstance().sendMessage(MessageFactory.buildOkResponse(timestamp, sequence, (byte) 11));
            }
        }
    }
    //在parseResponse()方法中
    private void handleResponse(IncomingEvent event) {
        long callId = event.getTimestamp();
        int sequence = event.getSequence();
        // For responses this field holds the status code read as a short in parseResponse.
        int statusCode = event.sequenceNumber;
        IncomingEvent pendingEvent;
        // A response with no matching pending entry is ignored and never reaches the listener.
        if ((pendingEvent = findPending(callId, sequence)) != null) {
            // Statuses 200 through 522 and 603 complete the request: 200 removes the entry and
            // notifies the listener. A status such as 100 or 180 leaves the entry pending.
            if (statusCode >= 200 && statusCode <= 522 || statusCode == 603) {
                pending.removeElement(pendingEvent);
                if (listener != null) {
                    try {
                        listener.onResult(event);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return;
            }
            new StringBuffer().append("出错信息:statusCode==").append(statusCode).append(",  callId==").append(callId).toString();
            event.toString();
            // Status 100 pushes expiresAt back by 60 seconds for every pending entry with the same
            // timestamp, whatever its sequence.
            if (statusCode == 100) {
                for (Enumeration e = pending.elements(); e.hasMoreElements();) {
                    IncomingEvent pe;
                    if (callId == (pe = (IncomingEvent) e.nextElement()).getTimestamp()) {
                        pe.expiresAt += 60000L;
                    }
                }
            }
        }
    }
    //在handleResponse()方法中 响应包根据带回来的Id去找到对应的客户端发送的请求
    private IncomingEvent findPending(long callId, long sequence) {
        for (int i = 0; i < pending.size(); i++) {
            IncomingEvent event;
            if ((event = (IncomingEvent) pending.elementAt(i)).getTimestamp() == callId && event.getSequence() == sequence) {
                return event;
            }
        }
        return null;
    }

    /**
     * Moves the unread tail to the front of the buffer. With length 50 and readPos 30, bytes 30 to
     * 49 become bytes 0 to 19 and the next write lands after them. A readPos at or past the length
     * means everything was consumed, so both positions go back to 0.
     */
    private void compact(int readPos) {
        if (readPos == 0) { // 表示不需要移动 直接将readPos字段值设置为0
            stream.readPos = 0;
            return;
        }

        if (readPos >= 0 && readPos < stream.length) {
            byte[] data = new byte[stream.length - readPos];
            System.arraycopy(stream.data, readPos, data, 0, data.length); //copy函数核心思想是进行内存的块传递
            stream.setPosition(0);
            stream.writeBytes(data);
        } else {
            stream.readPos = 0;
            stream.setPosition(0);
            new StringBuffer().append("========== 重置 MemoryStream 的数据，buffer 的长度： =============").append(stream.data.length).toString();
        }
    }

    /**
     * Puts the buffer position back to 0. compact uses the same call before rewriting the unread
     * tail, so later writes start from the beginning.
     */
    private void clearStream() {
        stream.setPosition(0);
    }

    /**
     * Besides resetting the buffer, this drops the singleton, so the next getInstance creates a
     * new receiver.
     */
    public final void close() {
        clearStream();
        instance = null;
    }
    //ProtocolReceiver onData()调用(数据交给ProtocolReceiver解析)
    private synchronized void parseStream(int dataSize) {
        // Parsing always starts at 0, because compact leaves any unread bytes at the front.
        stream.readPos = 0; // 重置位置
        while (stream.hasFrame()) {
            byte flag;
            // Frames with all responseFlag bits set in the first byte are responses. The bits kept
            // by transIdMask give the transaction id passed to the parser.
            if (((flag = stream.readByte()) & ProtocolConstants.responseFlag) != ProtocolConstants.responseFlag) { //request包：标志位未置位 表示请求包
                parseRequest((byte) (flag & ProtocolConstants.transIdMask), dataSize);
            } else { //response包：标志位置位 表示响应包
                parseResponse((byte) (flag & ProtocolConstants.transIdMask), dataSize);
            }
        }
    }
    //在parseStream()方法中(服务器主动往客户端发，解析服务器发来的请求包)
    private boolean parseRequest(byte transId, int version) {
        // Requests are created with type 0 and responses with type 1.
        IncomingEvent event = new IncomingEvent((byte) 0, transId);
        byte headerCount = stream.readByte();
        event.method = stream.readByte();
        // For the listed methods a string follows the method byte, and for all others a single
        // byte does. Either way it is read and discarded to reach the headers.
        if (event.method == 6 || event.method == 3 || event.method == 1
                || event.method == 5 || event.method == 4 || event.method == 2 ||
                event.method == 14 || event.method == 13) {
            stream.readString();
        } else {
            stream.readByte();
        }
        parseHeaders(event, headerCount);
        attachBody(event);
        new StringBuffer().append("收到一个Request:[").append(event.hashCode()).append("]").append(System.currentTimeMillis()).toString();
        event.toString();
        dispatchRequest(event);
        new StringBuffer().append("处理完Request:[").append(event.hashCode()).append("]").append(System.currentTimeMillis()).toString();
        compact(stream.readPos);
        return true;
    }
    //在parseStream()方法中
    private boolean parseResponse(byte transId, int version) {
        IncomingEvent event = new IncomingEvent((byte) 1, transId);
        byte headerCount = stream.readByte();
        event.sequenceNumber = stream.readShort();
        parseHeaders(event, headerCount);
        attachBody(event);
        new StringBuffer().append("收到一个Response:[").append(event.hashCode()).append("]").append(System.currentTimeMillis()).toString();
        event.toString();
        handleResponse(event);
        new StringBuffer().append("处理完Response:[").append(event.hashCode()).append("]").append(System.currentTimeMillis()).toString();
        compact(stream.readPos);
        return true;
    }
    //在parseRequest()方法和parseResponse()方法调用，主要是初始化event
    private void parseHeaders(IncomingEvent event, byte headerCount) {
        // Each header is a type byte followed by its value. Type 19 also reads a method byte that
        // replaces the one read earlier. Type 24 reads a single status byte. Types 22 and 23 are
        // stored under their own code. Any other type reads nothing beyond its type byte.
        for (int i = 0; i < headerCount; i++) {
            byte type;
            if ((type = stream.readByte()) == 16) {
                event.setAuth(stream.readTrimmedString());
            } else if (type == 17) {
                event.setContact(stream.readTrimmedString());
            } else if (type == 19) {
                event.setSequence(stream.readTrimmedString());
                event.method = stream.readByte();
            } else if (type == 26) {
                event.setFrom(stream.readTrimmedString());
            } else if (type == 20) {
                event.setTimestamp(stream.readTrimmedString());
            } else if (type == 21) {
                event.setBranch(stream.readTrimmedString());
            } else if (type == 24) {
                event.setStatus(stream.readByte());
            } else if (type == 25) {
                event.setMaxForwards(stream.readTrimmedString());
            } else if (type == 28) {
                event.addVia(stream.readTrimmedString());
            } else if (type == 35) {
                event.addRoute(stream.readTrimmedString());
            } else if (type == 29) {
                event.setTo(stream.readTrimmedString());
            } else if (type == 31) {
                event.setExpires(stream.readTrimmedString());
            } else if (type == 34) {
                event.setAuthUser(stream.readTrimmedString());
            } else if (type == 36) {
                event.setSessionId(stream.readTrimmedString());
            } else if (type == 37) {
                event.setExtraInfo(stream.readTrimmedString());
            } else {
                int code;
                if (type == 23) {
                    code = 23;
                } else if (type == 22) {
                    code = 22;
                } else {
                    continue;
                }
                event.setHeader(code, stream.readTrimmedString());
            }
        }
    }

    /**
     * The rest of the buffer is wrapped in a reader with the event's method and status. The read
     * position is then advanced by the body's length so the next frame starts right after it.
     */
    private void attachBody(IncomingEvent event) {
        event.body = new MessageReader(stream.readRemaining(), event.method, (byte) event.getStatus());
        stream.setReadOffset(stream.readPos, event.body.getLength());
    }
}
