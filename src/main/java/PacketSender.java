/*
 * Runs one background thread that posts queued packets one at a time as HTTP POST bodies and hands
 * each reply frame to the owning ProtocolHandler. enqueue adds a packet and wakes the thread. A
 * packet stays at the head of the queue until its post succeeds, so a failed post is retried. With
 * auto-send on, an emptied queue gets a fresh poll packet, which keeps polling going.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

final class PacketSender implements Runnable {

   private ProtocolHandler owner = ProtocolHandler.instance;
   private volatile boolean stopped = false;
   private boolean autoSend = false;
   private Vector queue = new Vector(2);
   /**
    * Counts consecutive failed posts of the head packet; a successful post resets it to zero.
    */
   byte failures = 0;
   private Packet lastPacket = null;

   PacketSender(ProtocolHandler owner) {
      this.owner = owner;
      new Thread(this).start();
   }

   public final void enqueue(Packet packet) {
      queue.addElement(packet);
      synchronized (this) {
         notify();
      }
   }

   /**
    * Turning auto-send on with an empty queue adds one poll packet; run then adds another each
    * time a successful post empties the queue.
    */
   final void setAutoSend(boolean auto) {
      this.autoSend = auto;
      if ((autoSend) && (isQueueEmpty())) {
         enqueue(owner.buildStartPacket());
      }
   }

   public final void run() {
      Packet packet = null;
      for (;;) {
         try {
            synchronized (this) {
               while (isQueueEmpty()) {
                  try {
                     wait();
                  } catch (Throwable t) {
                     throw t;
                  }
                  // stop sets the flag before it notifies, so a woken worker leaves both loops and
                  // the thread ends.
                  if (stopped) break;
               }
               if (stopped) break;
            }
            packet = (Packet)queue.elementAt(0);
            // delay is in seconds, e.g. a poll with delay 5 waits 5000 ms; a notify from enqueue
            // or stop can end the wait early.
            if (packet.delay > 0) {
               synchronized (this) {
                  try {
                     wait(packet.delay * 1000);
                  } catch (Exception e) {}
               }
            }
            // a pending poll request is skipped when newer packets are queued
            if (packet.type == 0) {
               // Packet does not override equals, so this is an identity test: the poll is dropped
               // only when another packet is queued behind it, and that packet is sent instead.
               if (!queue.lastElement().equals(packet)) {
                  queue.removeElementAt(0);
                  packet = (Packet)queue.elementAt(0);
               }
            }
            if (postPacket(packet)) {
               failures = 0;
               queue.removeElementAt(0);
               if ((isQueueEmpty()) && (autoSend)) {
                  enqueue(owner.buildStartPacket());
               }
            } else {
               // Type 7 is the exit packet; if it cannot be delivered, the application is
               // destroyed and the worker stops.
               if (7 == packet.type) {
                  MMIDlet.instance.notifyDestroyed();
                  break;
               }
               // The fourth consecutive failure forwards the packet to MMIDlet once. Every failure
               // from the fourth on sleeps 5 s before the retry. The sixth, twelfth and so on show
               // an error form.
               failures = (byte)(failures + 1);
               if (failures >= 4) {
                  if (failures == 4) {
                     ProtocolHandler.forwardPacket(packet);
                  }
                  try {
                     Thread.sleep(5000L);
                  } catch (Exception e) {}
               }
               if (failures % 6 == 0) {
                  StringBuffer buffer = new StringBuffer();
                  buffer.append("发生异常，请稍候片刻再使用该程序。");
                  buffer.append(MMIDlet.errorSuffix(Integer.toHexString(packet.type)));
                  MMIDlet.instance.showInfoForm(buffer.toString(), (Displayable) null);
               }
            }
         } catch (Exception e) {
            // Any exception, including one thrown by handlePacket while it decodes a reply, drops
            // every queued packet and reports the head packet's type.
            queue.removeAllElements();
            MMIDlet.lastHttpCode = 200;
            MMIDlet.instance.showFatalError(Integer.toHexString(packet.type));
         }
      }
   }

   /**
    * Returns false on a connection exception or a non-2xx status, and true once the reply has been
    * dispatched; it first records the packet for resendLast.
    */
   private boolean postPacket(Packet packet) {
      lastPacket = packet;
      HttpConnection hc = null;
      DataInputStream dis = null;
      DataOutputStream dos = null;
      MMIDlet.networkError = false;
      MMIDlet.httpError = false;
      String url = MMIDlet.serverUrl;
      byte[] data = null;
      try {
         hc = (HttpConnection)Connector.open(url);
         if (MMIDlet.useProxy) {
            hc.setRequestProperty("X-Online-Host", MMIDlet.serverHost);
         }
         hc.setRequestMethod(HttpConnection.POST);
         hc.setRequestProperty("Content-Length", String.valueOf(packet.data.length));
         String hdrValue = MMIDlet.instance.getAppProperty("cellphone");
         if (hdrValue != null) {
            if (MMIDlet.userProfile.location != null) {
               hdrValue = MMIDlet.userProfile.location;
            }
            hc.setRequestProperty(MMIDlet.headerName, hdrValue);
         }
         dos = hc.openDataOutputStream();
         dos.write(packet.data);
         ProtocolHandler.bytesSent += packet.data.length;
         dis = hc.openDataInputStream();
         int length = (int)hc.getLength();
         MMIDlet.lastHttpCode = hc.getResponseCode();
         if ((MMIDlet.lastHttpCode >= 200) && (MMIDlet.lastHttpCode < 300)) {
            data = MMIDlet.readStreamBytes(dis, length, (byte) 2);
         } else {
            MMIDlet.httpError = true;
         }
      } catch (Exception e) {
         MMIDlet.networkError = true;
         boolean bool = false;
         return bool;
      } finally {
         if (dis != null) {
            try {
               dis.close();
            } catch (IOException e) {}
         }
         if (dos != null) {
            try {
               dos.close();
            } catch (IOException e) {}
         }
         if (hc != null) {
            try {
               hc.close();
            } catch (IOException e) {}
         }
      }
      if (MMIDlet.networkError) {
         return false;
      }
      if (MMIDlet.httpError) {
         return false;
      }
      ProtocolHandler.bytesReceived += data.length;
      // A type byte of -1 marks a batch. Byte 4 holds the frame count, and frames follow from
      // offset 5, each with its own length field that counts its 4-byte header.
      if (data[3] != -1) {
         Packet temp = new Packet(data);
         owner.handlePacket(temp);
      } else {
         byte[] d = null;
         byte count = (data.length > 4) ? data[4] : 0; // batch messages
         int offset = 5;
         for (int i = 0; i < count; i++) {
            if (data.length - offset < 4) {
               break;
            }
            // The length is big-endian and 24-bit, e.g. 00 00 0A gives 10: a 4-byte header plus 6
            // payload bytes, after which offset moves on by 10.
            int length = (data[offset] & 0xFF) << 16 | (data[offset+1] & 0xFF) << 8 | data[offset+2] & 0xFF;
            if (length < 4 || length > data.length - offset) {
               break;
            }
            d = new byte[length];
            System.arraycopy(data, offset, d, 0, length);
            Packet temp = new Packet(d);
            owner.handlePacket(temp);
            offset += length;
         }
      }
      return true;
   }

   final void stop() {
      stopped = true;
      synchronized (this) {
         notify();
      }
   }

   private boolean isQueueEmpty() {
      if (queue.size() == 0) {
         return true;
      }
      return false;
   }

   public final void resendLast() {
      enqueue(lastPacket);
   }
}
