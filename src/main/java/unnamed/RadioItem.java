/*
 * Radio-button item. Checking one item unchecks every other RadioItem in the same parent that
 * shares its groupId. Each state change calls listener2.onPointer(4, 0), switches iconSpec between
 * two values and repaints through the parent. Firing always checks the item and never unchecks it.
 */
package unnamed;

public final class RadioItem extends TextIconItem {
	public boolean checked = false;
	public int groupId;
	public PointerListener listener2;

	public RadioItem(String label, boolean checked, int groupId) {
		super(ResourceManager.iconGroup[1].image, label, 0);
		this.alignment = 1;
		this.groupId = groupId;
		// Stores the inverse first, so setChecked sees a change and runs its full update for the
		// initial value.
		this.checked = !checked;
		this.setChecked(checked);
	}

	public final void setFocusedState(boolean enabled) {
		if (this.enabled != enabled) {
			if ((this.enabled = enabled))
				this.style = 0;
			else
				this.style = 0x808080;
			
			this.notifyParent();
		}
	}

	public final void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			if (this.checked && this.parent != null) {
				for (int i = 0; i < this.parent.count; ++i) {
					Component component = this.parent.items[i];
					// Any sibling that returns Config.typeCheckbox must be a RadioItem, or the
					// cast below throws.
					if (component == this || component.getValue() != Config.typeCheckbox) 
						continue;
					RadioItem radioItem = (RadioItem) component;
					if (radioItem.groupId != this.groupId) 
						continue;
					// Unchecking a sibling does not scan the group again, because the scan runs
					// only when checked becomes true.
					radioItem.setChecked(false);
				}
			}
			this.notifyChanged();
			if (this.checked) {
				this.iconSpec = 0x1e0a0a;
			} else {
				this.iconSpec = 0x140a0a;
			}
			this.notifyParent();
		}
	}

	public final boolean onKeyPressed(int keyCode) {
		// A key press is consumed only while the pressed flag is set.
		if (this.pressed) 
			return true;
		return false;
	}

	public final int getValue() {
		return Config.typeCheckbox;
	}
	
	public final void notifyChanged() {
		if (this.listener2 != null) 
			this.listener2.onPointer(4, 0);
	}
	
	public final boolean fireAction() {
		this.setChecked(true);
		return true;
	}
}
