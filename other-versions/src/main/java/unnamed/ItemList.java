/*
 * Adds an items Vector to BaseRecord; only the four-argument constructor creates it, so the
 * no-argument form leaves it null.
 */
package unnamed;

import java.util.Vector;

public final class ItemList extends BaseRecord
{
    public Vector items;
    public ItemList() {
    }
    public ItemList(final long userId, final int groupId, final int state, final int iconMode) {
        super(userId, groupId, state, iconMode);
        this.items = new Vector(6);
    }
}
