/**
 * Parses a string into a key and a value, split at the first 0x02 character, or at the first 0x03
 * if there is no 0x02; equality compares keys only.
 */
final class KeyValue {

   public String key;
   public String value;

   public KeyValue(String str) {
      int i = str.indexOf((char)2);
      if (i == -1) i = str.indexOf((char)3);
      key = str.substring(0, i);
      value = str.substring(i + 1);
   }

   public final boolean equals(Object e) {
      if (e instanceof KeyValue) {
         KeyValue o = (KeyValue)e;
         return o.key.equals(key);
      }
      return false;
   }

   public final String toString() {
      StringBuffer b = new StringBuffer();
      b.append('[').append(key).append(',').append(value).append(']');
      return b.toString();
   }
}
