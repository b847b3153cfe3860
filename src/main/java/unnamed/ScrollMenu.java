/*
 * Pop-up list of TextIconItems inside an ItemPanel (parent2), with 10 px scroll-arrow strips at
 * the top and bottom. One constructor builds it from the soft-key bar's labels, leaving out the
 * last one. Another centres it on screen using the given labels and command ids. The third opens
 * it under a DropDownBox, with action codes 1000 + index. A tap or fire closes the overlay, then
 * either fires the action code on model or sets the drop-down's index. Soft-key presses go to
 * model.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 可滚动的弹出菜单。
 */
public final class ScrollMenu extends Panel implements PointerListener {
	public SoftKeyBar model;
	
	/**
	 * The drop-down box this menu was opened for, or null.
	 */
	public DropDownBox parent3 = null;
	
	private int itemCount = 0;
	
	/**
	 * Three fifths of the screen; a 320 px screen gives 192.
	 */
	private final int maxHeight = MainCanvas.screenHeight * 3 / 5;
	
	/**
	 * Rounds the body down to whole lines and adds 22 px for the strips and border: with
	 * lineHeight 20, (192 - 22) / 20 = 8, and 8 * 20 + 22 = 182.
	 */
	private final int fullHeight = (maxHeight - 22) / Config.lineHeight * Config.lineHeight + 22;
	
	private boolean scrollingUp = false;
	private boolean scrollingDown = false;
	
	public ScrollMenu(SoftKeyBar softKeyBar) {
		model = softKeyBar;
		
		color = 0x45839d;
		// The width starts at half the screen and grows to the widest label plus 6 px.
		int menuWidth = MainCanvas.screenWidth >> 1;
		for (int i = 0; i < softKeyBar.labels.length; ++i) {
			int labelWidth = Config.plainFont.stringWidth(softKeyBar.labels[i]) + 6;
			menuWidth = labelWidth > menuWidth ? labelWidth : menuWidth;
		}
		width = menuWidth;
		
		setBounds(0, 0, menuWidth + 10, height);
		attachTo(new ItemPanel());
		// The inner panel starts 11 px down, below the top arrow strip; updateHeight later resets
		// its height.
		parent2.setBounds(1, 11, width - 2, height - 2);
		
		parent2.color--;
		
		// 最后一个标签不作为菜单项
		itemCount = model.labels.length - 1;
		
		for (int i = 0; i < itemCount; ++i) {
			TextIconItem textIconItem;
			(textIconItem = new TextIconItem(null, model.labels[i], model.commandIds[i])).width = parent2.width;
			parent2.addItem(textIconItem, false);
			// Each item reports taps to this menu's onPointer.
			textIconItem.listener = this;
			textIconItem.alignment = 1;
		}
		parent2.layoutVertical();
		parent2.setSelectedIndex(0, false);
		
		updateHeight();
		// The menu sits directly above the bottom row of the screen.
		y = MainCanvas.screenHeight - Config.rowHeight - height;
	}
	
	// 菜单居中显示在屏幕上
	public ScrollMenu(SoftKeyBar softKeyBar, String name, String[] labels, int[] commandIds) {
		model = softKeyBar;
		
		color = 0x45839d;
		setBounds(1, 1, MainCanvas.screenWidth * 2 / 3, 10);
		attachTo(new ItemPanel());
		parent2.setBounds(1, 11, width - 2, height - 2 - 10);
		
		parent2.color--;
		
		TextIconItem textIconItem;
		// commandIds must be at least as long as labels.
		itemCount = labels.length;
		for (int i = 0; i < itemCount; ++i) {
			textIconItem = new TextIconItem(null, labels[i], commandIds[i]);
			textIconItem.width = parent2.width;
			parent2.addItem(textIconItem, false);
			textIconItem.listener = this;
		}
		parent2.layoutVertical();
		parent2.setSelectedIndex(0, false);
		
		updateHeight();
		x = (MainCanvas.screenWidth - width) / 2;
		y = (MainCanvas.screenHeight - height) / 2;
	}
	
	// 菜单显示在下拉框的下方
	public ScrollMenu(DropDownBox dropDownBox) {
		color = 0;
		// The drop-down's root must be a SoftKeyBar, or this cast throws.
		model = (SoftKeyBar) dropDownBox.getRoot();
		parent3 = dropDownBox;
		
		setBounds(dropDownBox.getAbsoluteX(), 
				  dropDownBox.getAbsoluteY() + dropDownBox.height - 1, 
				  dropDownBox.width, 50);
		
		attachTo(new ItemPanel());
		parent2.setBounds(1, 11, width - 2, height - 2);
		
		parent2.color--;

		TextIconItem textIconItem;
		// Action codes are 0x3e8 + i, so the third entry gets 1002; the selection handlers
		// subtract 0x3e8 to get the index back.
		for (int i = 0; i < (itemCount = dropDownBox.items.length); ++i) {
			textIconItem = new TextIconItem(null, 
											dropDownBox.items[i], 
											0x3e8 + i);
			textIconItem.width = parent2.width;
			textIconItem.alignment = 1;
			parent2.addItem(textIconItem, false);
			textIconItem.listener = this;
		}
		parent2.layoutVertical();
		// A selection index outside the items falls back to the first item.
		if (dropDownBox.selectedIndex >= 0 && dropDownBox.selectedIndex < dropDownBox.items.length) {
			parent2.setSelectedIndex(dropDownBox.selectedIndex, false);
		} else {
			parent2.setSelectedIndex(0, false);
		}
		int menuHeight;
		if ((menuHeight = getHeight2()) < model.getBarTop() - 20) {
			height = menuHeight;
			parent2.height = height - 2;
		} else {
			height = model.getBarTop() - 20;
			parent2.height = height - 2;
		}
		updateHeight();
		// Moves the menu up so its bottom edge does not pass the bar's top.
		if (y + height > model.getBarTop()) {
			y = model.getBarTop() - height;
		}
	}
	
	/**
	 * 按菜单项数量调整高度，最高为 fullHeight。
	 */
	private void updateHeight() {
		// With 5 items and lineHeight 20, the height is 5 * 20 + 22 = 122, which is less than 192,
		// so the panel gets 122 - 22 = 100.
		if (itemCount * Config.lineHeight + 22 < maxHeight) {
			height = itemCount * Config.lineHeight + 22;
			parent2.height = height - 2 - 20;
		} else {
			height = fullHeight;
			parent2.height = height - 2 - 20;
		}
	}
	
    public final void paint(Graphics graphics)
    {
        // Works in absolute coordinates; the caller's clip is saved here and restored at the end.
        int iRealClipX = getAbsoluteX();
        int iRealClipY = getAbsoluteY();
        int iClipX = graphics.getClipX();
        int iClipY = graphics.getClipY();
        int iClipW = graphics.getClipWidth();
        int iClipH = graphics.getClipHeight();
        
        paintBackground(graphics);
        
        // 增加剪切区,只绘制显示区内的菜单
        graphics.clipRect(iRealClipX, iRealClipY, width, height);
        
        int visibleY = graphics.getClipY();
        int visibleHeight = graphics.getClipHeight();
        
        for (int i = 0; i < count; i++)
        {
        	int itemY = items[i].getAbsoluteY();
        	
        	// only paint the visible content
            if (itemY + items[i].height < visibleY + 10 || 
           	 	itemY > visibleY + visibleHeight - 20) {
            	// invisible
                continue;
            } 
            items[i].paint(graphics);
        }
       
        // 上按钮
        graphics.setColor(0x1e7ac7);
        graphics.fillRect(x, y, width, 10);
        
        // 下按钮
        graphics.setColor(0x1e7ac7);
        graphics.fillRect(x, y + height - 10, width, 10);

        // 向上的小三角形
        graphics.setColor(0x71cdf2);
        // Each arrow is a triangle 6 px wide and 4 px tall, centred on the strip.
        graphics.fillTriangle(x + width / 2, y + 1, x + width / 2 - 3, y + 5, 
        		x + width / 2 + 3, y + 5);
        // 向下的小三角形
        graphics.setColor(0x71cdf2);
        graphics.fillTriangle(x + width / 2 - 3, y + height - 5, x + width / 2 + 3, 
        		y + height - 5, x + width / 2, y + height - 1);

        graphics.setClip(iClipX, iClipY, iClipW, iClipH);
    }
	
	public final int getHeight2() {
		/* -> ItemPanel */
		return parent2.getHeight2() + 2;
	}
	
	public final void propagateRepaint(ItemPanel itemPanel) {
		model.propagateRepaint(itemPanel);
	}
	
	/**
	 * command is the action code. A plain menu fires it as a command, while a drop-down turns it back
	 * into an index.
	 */
	public final void onPointer(int source, int command) {
		// The overlay is closed before the command or index is delivered.
		MainCanvas.closeOverlay();
		if (parent3 == null) {
			model.fireCommand(command);
			return;
		}
		parent3.setSelectedIndex(command - 0x3e8);
	}
	
	public final void handleFire() {
		// With no selected item nothing happens, and the menu stays open.
		if (parent2.getSelectedItem() != null) {
	        MainCanvas.closeOverlay();
	        
			int actionCode;
			if (parent3 == null) {
				model.fireCommand((actionCode = ((TextIconItem) parent2
						.getSelectedItem()).actionCode));
			} else {
				parent3.setSelectedIndex((actionCode = ((TextIconItem) parent2
						.getSelectedItem()).actionCode) - 0x3e8);
			}
		}
	}
	
	public final void onLayout() {
		
		if (parent2 != null) {
			parent2.setBounds(1, 1, width - 2, height - 2);
		}
	}
	
	public final boolean onKeyPressed(int keyCode) {
		// Soft keys are passed to the bar so its commands still work while the menu is open; other
		// keys repaint and then go to Panel handling.
		if (keyCode == Config.keySoftLeft || keyCode == Config.keySoftRight) {
			/* -> SoftKeyBar */
			return model.onKeyPressed(keyCode);
		}
		notifyParent();
		/* -> Panel */
		return super.onKeyPressed(keyCode);
	}
	
	public final boolean onKeyRepeated(int keyCode) {
		if (keyCode == Config.keySoftLeft || keyCode == Config.keySoftRight) {
			/* -> SoftKeyBar */
			return model.onKeyRepeated(keyCode);
		}
		// Any repeated key other than a soft key first resets the bar's pressed key to 0.
		model.setPressedKey(0);
		/* -> Panel */
		return super.onKeyRepeated(keyCode);
	}
	
	public final boolean onPointerPressed(int px, int py) {
		// A tap that changes the selection only repaints; a tap on the item already selected is
		// replayed as a fire key press.
		int oldIndex = parent2.getSelectedIndex();
		
		/* -> Panel */
		super.onPointerPressed(px, py);
		
		scrollingUp = false;
		scrollingDown = false;
		// py is relative to the menu. The top and bottom 10 px strips act as scroll arrows.
		if (py < 10) {
			scrollingUp = true;
		} else if (py > height - 10) {
			scrollingDown = true;
		}
		if (scrollingUp || scrollingDown) {
			// Replays the current pointer position as a drag.
			MainCanvas.instance.onPointerDragged(MainCanvas.pointerX, 
												 MainCanvas.pointerY);
		}
		if (oldIndex != parent2.getSelectedIndex()) {
			notifyParent();
		} else {
			MainCanvas.instance.keyPressed(Config.keyFire);
		}
		return true;
	}

	public final void onPointerReleased(int px, int py) {
		/* -> Panel */
		super.onPointerReleased(px, py);
		
		scrollingDown = false;
		scrollingUp = false;

		// Releasing on an arrow strip moves the selection one step through normal key handling.
		if (py < 10) {
			this.onKeyPressed(Config.keyCodeUp);
		} else if (py > height - 10) {
			this.onKeyPressed(Config.keyCodeDown);
		}
		
		notifyParent();
	}
	
	public final boolean contains(int px, int py) {
		// A point outside the menu clears both scroll flags, repaints and returns false.
		if (!(px < 0 || px >= width || py < 0 || py >= height)) {
			return true;
		} else {
			scrollingDown = false;
			scrollingUp = false;
			notifyParent();
			return false;
		}
	}
}
