/*
 * A BaseRecord that carries a Vector of groups, initially sized for five.
 */
package unnamed;

import java.util.Vector;

public final class GroupList
extends BaseRecord
{
	public Vector groups = new Vector(5);
	public GroupList() {
	
	}
    public GroupList(long id, int state, int time, int status) {
        super(id, state, time, status);
    }
}
