/*
 * Base record carrying a Vector of items; the full constructor also sets tempId and starts the
 * vector with capacity ten.
 */
package unnamed;

import java.util.Vector;

public final class ItemList2 extends BaseRecord {
     public Vector items;

     public ItemList2() {
     }

     public ItemList2(long contactId, int statCount, int periodId, int chatType, int tempId) {
          super(contactId, statCount, periodId, chatType);
          this.tempId = tempId;
          this.items = new Vector(10);
     }
}
