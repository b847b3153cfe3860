/*
 * Encodes outgoing requests into packets and decodes incoming ones, standing between MMIDlet and
 * the PacketSender thread it creates. Most send methods build a UTF-8 text payload whose fields
 * are separated by the control characters 0x01, 0x02 or 0x03, wrap it with buildPacket and enqueue
 * it. The sender calls handlePacket for every reply frame; it switches on the type byte and calls
 * back into MMIDlet. sessionPrefix, failCount and the byte counters are static and are updated
 * from the sender thread.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class ProtocolHandler {
   
   public PacketSender sender;
   public static int bytesSent = 0;
   public static int bytesReceived = 0;
   /**
    * Built during class initialisation; its constructor starts the sender thread, so the first use
    * of this class starts networking.
    */
   public static ProtocolHandler instance = new ProtocolHandler();

   /**
    * Used as the delay, in seconds, of every poll packet that buildStartPacket builds.
    */
   private byte clientType = 5;
   /**
    * True after a sync reply until the next type-6 packet arrives; that packet is then echoed with
    * a 3-second delay.
    */
   private boolean sessionStart = true;
   /**
    * Placed at the start of each poll; a sync reply resets it to "0", and a session update
    * replaces it with its last part.
    */
   private static String sessionPrefix = "0";

   static int failCount = 0;

   private ProtocolHandler() {
      sender = new PacketSender(this);
   }

   static void forwardPacket(Packet p) {
      MMIDlet.instance.onServerMessage(p);
   }

   public final void setAutoSend(boolean auto) {
      sender.setAutoSend(auto);
   }

   public final void stopSender() {
      sender.stop();
   }

   public final void handlePacket(Packet p) {
      switch (p.type) {
         case -2:
            handleText(p.getPayload());
            break;
         case 4:
            MMIDlet.instance.onSessionRefresh();
            break;
         case 5:
            sessionStart = true;
            handleSync(p.getPayload());
            break;
         case 6:
            // A type-6 packet is sent back unchanged: the first one after a sync waits 3 s, and
            // later ones go out at once.
            if (sessionStart) {
               p.delay = 3;
               sessionStart = false;
            } else
               p.delay = 0;
            sender.enqueue(p);
            break;
         case 7:
            MMIDlet.instance.exitApp();
            break;
         case 8:
            handleRecord(p.getPayload());
            break;
         case 11:
            handleAck(p.getPayload());
            break;
         case 12:
            handleSessionUpdate(p.getPayload());
            break;
         case 1:
            showRawText(p.getPayload());
            break;
         case 2:
            handleListUpdate(p.getPayload());
            break;
         case 3:
            handleAlert(p.getPayload());
            break;
         case 10:
            handleRecord(p.getPayload());
            break;
         case 9:
            handleBatch(p.getPayload());
            break;
         case 13:
            MMIDlet.instance.refreshAfterUpdate();
            break;
         case 14:
            handlePair(p.getPayload());
            break;
         case 15:
            handleVectorList(p.getPayload());
            break;
         case 16:
            handleCount(p.getPayload());
            break;
         case 17:
            handleList(p.getPayload());
            break;
         case 20:
            showNotice(p.getPayload());
            break;
      }
   }

   private static void showRawText(byte []m) {
      MMIDlet.instance.onInitRequest(m);
   }

   private void showNotice(byte []m) {
      MMIDlet.setGenderCode(decodeUtf8(m));
   }

   private void handleList(byte []m) {
      Vector v = StringSplitter.split(decodeUtf8(m), (char)0x02);
      MMIDlet.instance.onRequestReply(v);
   }

   /**
    * A non-numeric payload throws NumberFormatException out of handlePacket.
    */
   private void handleCount(byte []m) {
      MMIDlet.instance.onRequestResult(Integer.parseInt(decodeUtf8(m)));
   }

   private void handleVectorList(byte []m) {
      Vector v = StringSplitter.split(decodeUtf8(m), (char)0x02);
      MMIDlet.instance.onContactInfo(v);
   }

   private void handlePair(byte []m) {
      String s = decodeUtf8(m);
      // Splits at the first 0x02 only; a payload without 0x02 makes substring throw.
      int j = s.indexOf((char)0x02);
      MMIDlet.setDisplayFields(s.substring(0, j), s.substring(j + 1));
   }

   /**
    * The payload is sessionPrefix followed by the poll text, e.g. "0" and "abc" give "0abc", sent
    * as type 0 after clientType seconds.
    */
   public final Packet buildStartPacket() {
      StringBuffer s = new StringBuffer();
      s.append(sessionPrefix);
      s.append(MMIDlet.instance.pollRequest());
      Packet p = buildPacket((byte) 0, s.toString());
      p.delay = clientType;
      return p;
   }

   private void handleSessionUpdate(byte []m) {
      // Expects at least two 0x01-separated parts: online ids and offline ids, each list
      // 0x02-separated. The last part becomes sessionPrefix, so with exactly two parts the offline
      // text is also the prefix.
      Vector upd = StringSplitter.split(decodeUtf8(m), (char)0x01);
      Vector online = StringSplitter.split(String.valueOf(upd.elementAt(0)), (char)0x02);
      Vector offline = StringSplitter.split(String.valueOf(upd.elementAt(1)), (char)0x02);
      sessionPrefix = upd.lastElement().toString();
      MMIDlet.instance.onContactUpdate(online, offline);
   }

   private void handleAck(byte []m) {
      // the reply content is split but not used
      Vector data = StringSplitter.split(decodeUtf8(m), (char)0x02);
   }

   private void handleBatch(byte []m) {
      String s = decodeUtf8(m);
      Vector cont = StringSplitter.split(s, (char)0x01);
      int i = cont.size();
      // Records are 0x01-separated and parsed from last to first; an exception from one record is
      // swallowed, so the others are still parsed.
      for (i = i-1; i >= 0; i--) {
         String d = cont.elementAt(i).toString();
         try {
            parseRecord(d);
         } catch (Exception e) {}
      }
   }

   /**
    * Fields are 0x02-separated: field 0 is the tag, field 1 the 0x03-separated group list, and
    * each later field is one message with 0x03-separated subfields. Three fields give one message,
    * four give two. A blank tag is passed on as null.
    */
   private void parseRecord(String d) {
      Vector data = StringSplitter.split(d, (char)0x02);
      int count = data.size()-2;
      Vector msg = null;
      String tag = String.valueOf(data.elementAt(0));
      Vector text = new Vector(count);
      if (count == 1) {
         msg = StringSplitter.split(data.elementAt(2).toString(), (char)0x03);
         if (null != msg) {
            Message cmd = buildEntry(msg);
            if (cmd != null) text.addElement(cmd);
         }
      } else {
         for (int i = 0; i < count; i++) {
            String s = data.elementAt(i+2).toString();
            msg = StringSplitter.split(s, (char)0x03);
            Message cmd = (null != msg) ? buildEntry(msg) : null;
            if (cmd != null) text.addElement(cmd);
         }
      }
      if (tag == null || tag.trim().length() == 0) tag = null;
      Vector groups = StringSplitter.split(data.elementAt(1).toString(), (char)0x03);
      // If the group list splits to null, the sender of the first kept message takes its place; if
      // no message was kept, the list stays empty.
      if (groups == null) {
         groups = new Vector(1);
         if (text.size() != 0) {
            Message cmd = (Message)text.elementAt(0);
            groups.addElement(cmd.sender);
         }
      }
      MMIDlet.instance.onMessage(tag, groups, (text.size() == 0) ? null : text);
   }

   private void handleRecord(byte []m) {
      parseRecord(decodeUtf8(m));
   }

   /**
    * Subfield 3, trimmed, is the message type. Types 1, 7, 9 and 10 yield null and are left out of
    * the record; other types build a Message from subfields 0, 2 and 4.
    */
   private static Message buildEntry(Vector e) {
      byte type = Byte.parseByte(e.elementAt(3).toString().trim());
      switch (type) {
         case 1:
         case 7:
         case 9:
         case 10:
            return null;
         default:
            return new Message(e.elementAt(0).toString(), e.elementAt(2).toString(), type, e.elementAt(4).toString());
      }
   }

   /**
    * An exception from onLoginSuccess counts as a failure: the sixth consecutive one reports code
    * "1000", and any other resends the last posted packet.
    */
   private void handleSync(byte []m) {
      String s = decodeUtf8(m);
      Vector data = StringSplitter.split(s, (char)0x01);
      sessionPrefix = "0";
      try {
         MMIDlet.instance.onLoginSuccess(data);
         failCount = 0;
         return;
      } catch (Exception ex) {}
      failCount++;
      if (failCount == 6)
         MMIDlet.instance.onServerCode("1000");
      else
         sender.resendLast();
   }

   private void handleListUpdate(byte []m) {
      String s = decodeUtf8(m);
      Vector v = StringSplitter.split(s, (char)0x01);
      MMIDlet.instance.onLoginReply(v);
   }

   /**
    * Generates a UTF-8 encoded string from the passed bytes.
    */
   private static String decodeUtf8(byte []b) {
      try {
         return new String(b, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         return "";
      }
   }

   /**
    * Builds a packet: a 3-byte total length, the type byte and the UTF-8 bytes of the message.
    */
   private static Packet buildPacket(byte type, String message) {
      try {
         byte []d = message.getBytes("UTF-8");
         byte []s = new byte[d.length + 4];
         // The length counts the 4-byte header, e.g. two payload bytes give 00 00 06; only the low
         // 24 bits are kept.
         s[0] = (byte)(s.length >> 16);
         s[1] = (byte)(s.length >> 8);
         s[2] = (byte)(s.length);
         s[3] = type;
         System.arraycopy(d, 0, s, 4, d.length);
         return new Packet(s);
      } catch (UnsupportedEncodingException uee) {
      }
      return null;
   }

   private void handleText(byte []msg) {
      MMIDlet.instance.onServerCode(decodeUtf8(msg));
   }

   private void handleAlert(byte []msg) {
      MMIDlet.instance.onSessionId(decodeUtf8(msg));
   }

   public final void sendHeartbeat() {
      // A bare 4-byte header: length 4, type 3 and no payload. sendExit and sendUnsubscribe use
      // the same shape with types 7 and 13.
      Packet p = new Packet(new byte[]{0x00,0x00,0x04,3});
      sender.enqueue(p);
   }

   public final void sendProfile(UserProfile p) {
      StringBuffer s = new StringBuffer(20);
      // Nickname, gender code and birthday, separated by 0x02, sent as type 4.
      s.append(p.nickname).append((char)0x02);
      s.append(p.getGenderCode(true)).append((char)0x02);
      s.append(p.birthday);
      sender.enqueue(buildPacket((byte) 4, s.toString()));
   }

   public final void sendContactStatus(UserProfile p) {
      StringBuffer s = new StringBuffer(20);
      s.append(p.accountType).append((char)0x03);
      s.append(p.memberLevel).append((char)0x03);
      s.append(p.id);
      sender.enqueue(buildPacket((byte) 5, s.toString()));
   }

   public final void sendChatMessage(String userId, ChatSession channel) {
      if (channel == null) return;
      String topic = channel.getSessionName();
      // The tag is the first member, so members must not be empty. With no topic the fields are
      // id, empty and tag. With a topic and one member they are id, topic and tag. With several
      // members they are id and topic, a trailing 0x02, and no tag.
      String tag = channel.members.elementAt(0).toString();
      StringBuffer s = new StringBuffer(30);
      if (topic == null || topic.length() == 0) {
         s.append(userId).append((char)0x02).append((char)0x02).append(tag);
      } else {
         if (channel.members.size() == 1) {
            s.append(userId).append((char)0x02);
            s.append(topic).append((char)0x02).append(tag);
         } else {
            s.append(userId).append((char)0x02).append(topic).append((char)0x02);
         }
      }
      sender.enqueue(buildPacket((byte) 8, s.toString()));
   }

   public final void sendList(String[] records) {
      StringBuffer buffer = new StringBuffer();
      // Records are joined in reverse order, e.g. {a, b} gives b, 0x02, a. The trailing separator
      // is removed, so the array must not be empty, or deleteCharAt gets index -1.
      for (int i = records.length-1; i >= 0; i--) {
         buffer.append(records[i]).append((char)2);
      }
      buffer.deleteCharAt(buffer.length() - 1);
      sender.enqueue(buildPacket((byte) 11, buffer.toString()));
   }

   public final void sendExit() {
      Packet p = new Packet(new byte[]{0x00,0x00,0x04,7});
      sender.enqueue(p);
   }

   public final void sendLogin() {
      sender.enqueue(buildPacket((byte) 1, MMIDlet.clientInfo.toString()));
   }

   public final void sendUnsubscribe() {
      Packet p = new Packet(new byte[]{0x00,0x00,0x04,13});
      sender.enqueue(p);
   }

   public final void sendTextRequest(String textRequest) {
      sender.enqueue(buildPacket((byte) 16, textRequest));
   }

   public final void sendQuery(String q) {
      sender.enqueue(buildPacket((byte) 20, q));
   }

   public final void sendUserTag(String q) {
      // The payload is the letter U, then 0x02, then q, sent as type 15.
      StringBuffer b = new StringBuffer("U");
      b.append((char)2).append(q);
      sender.enqueue(buildPacket((byte) 15, b.toString()));
   }

   public final void sendPair(String q, String s) {
      StringBuffer b = new StringBuffer();
      b.append(q).append((char)2).append(s);
      sender.enqueue(buildPacket((byte) 14, b.toString()));
   }

   public final void sendGroupMembers(ChatSession topic, String[] memberIds) {
      StringBuffer s = new StringBuffer(topic.getSessionName());
      s.append((char)2);
      // Member ids are appended last to first; with no ids, the separator after the session name
      // is the one removed, which leaves just the name.
      for (int i = memberIds.length-1; i >= 0; i--) {
         s.append(memberIds[i]).append((char)2);
      }
      s.deleteCharAt(s.length() - 1);
      sender.enqueue(buildPacket((byte) 10, s.toString()));
   }
}
