/**
 * Wraps one wire frame: the first three bytes hold the length, the fourth the type, and delay
 * holds the seconds to wait before sending.
 */
public final class Packet {
   public byte type = 0;
   byte[] data = null;
   int delay = 0;

   Packet(byte[] data) {
      this.data = data;
      type = this.data[3];
   }

   /**
    * Gets the content after the first 4 bytes.
    */
   public final byte[] getPayload() {
      byte[] b = new byte[data.length - 4];
      System.arraycopy(data, 4, b, 0, b.length);
      return b;
   }
}
