/**
 * Holds a named contact group with its type, size, order and member names; two groups are equal
 * when their names match, whatever their other fields.
 */
public final class ContactGroup {
   
   public byte type = (byte)-1;

   public int size = 0;
   public String name = null;
   public int order = 0;
   public String[] memberNames = null;

   public ContactGroup(String name) {
      this.name = name;
      order = 0;
   }

   public final boolean equals(Object obj) {
      if (obj instanceof ContactGroup) {
         ContactGroup group = (ContactGroup)obj;
         return name.equals(group.name);
      }
      return false;
   }
}
