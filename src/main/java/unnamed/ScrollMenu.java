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
	 * Menus never take more than three fifths of the screen; 320 px tall gives 192.
	 */
	private final int maxHeight = MainCanvas.screenHeight * 3 / 5;
	
	/**
	 * Rounds the item area down to whole lines, then adds 22 px for the arrow strips and border.
	 * With maxHeight 192 and lineHeight 16: 170 / 16 = 10 lines, giving 160 + 22 = 182.
	 */
	private final int fullHeight = (maxHeight - 22) / Config.lineHeight * Config.lineHeight + 22;
	
	private boolean scrollingUp = false;
	private boolean scrollingDown = false;
	
	public ScrollMenu(SoftKeyBar softKeyBar) {
		model = softKeyBar;
		
		color = 0x45839d;
		// Width is at least half the screen and grows to the widest label plus 6 px.
		int n2 = MainCanvas.screenWidth >> 1;
		for (int n3 = 0; n3 < softKeyBar.labels.length; ++n3) {
			int n4 = Config.plainFont.stringWidth(softKeyBar.labels[n3]) + 6;
			n2 = n4 > n2 ? n4 : n2;
		}
		width = n2;
		
		setBounds(0, 0, n2 + 10, height);
		attachTo(new ItemPanel());
		parent2.setBounds(1, 11, width - 2, height - 2);
		
		parent2.color--;
		
		// 最后一个标签不作为菜单项
		itemCount = model.labels.length - 1;
		
		// The loop stops before the last label, so commandIds needs at least itemCount entries.
		for (int n3 = 0; n3 < itemCount; ++n3) {
			TextIconItem textIconItem;
			(textIconItem = new TextIconItem(null, model.labels[n3], model.commandIds[n3])).width = parent2.width;
			parent2.addItem(textIconItem, false);
			textIconItem.listener = this;
			textIconItem.alignment = 1;
		}
		parent2.layoutVertical();
		parent2.setSelectedIndex(0, false);
		
		updateHeight();
		// Sits directly above the bottom soft key row, which is rowHeight tall.
		y = MainCanvas.screenHeight - Config.rowHeight - height;
	}
	
	// 菜单居中显示在屏幕上
	public ScrollMenu(SoftKeyBar softKeyBar, String string, String[] stringArray, int[] nArray) {
		model = softKeyBar;
		
		color = 0x45839d;
		setBounds(1, 1, MainCanvas.screenWidth * 2 / 3, 10);
		attachTo(new ItemPanel());
		parent2.setBounds(1, 11, width - 2, height - 2 - 10);
		
		parent2.color--;
		
		TextIconItem textIconItem;
		// nArray must be at least as long as stringArray.
		itemCount = stringArray.length;
		for (int n4 = 0; n4 < itemCount; ++n4) {
			textIconItem = new TextIconItem(null, stringArray[n4], nArray[n4]);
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
		model = (SoftKeyBar) dropDownBox.getRoot();
		parent3 = dropDownBox;
		
		setBounds(dropDownBox.getAbsoluteX(), 
				  dropDownBox.getAbsoluteY() + dropDownBox.height - 1, 
				  dropDownBox.width, 50);
		
		attachTo(new ItemPanel());
		parent2.setBounds(1, 11, width - 2, height - 2);
		
		parent2.color--;

		TextIconItem textIconItem;
		// Each drop-down entry gets action code 0x3e8 plus its index. onPointer and handleFire
		// subtract 0x3e8 to get the index back.
		for (int n2 = 0; n2 < (itemCount = dropDownBox.items.length); ++n2) {
			textIconItem = new TextIconItem(null, 
											dropDownBox.items[n2], 
											0x3e8 + n2);
			textIconItem.width = parent2.width;
			textIconItem.alignment = 1;
			parent2.addItem(textIconItem, false);
			textIconItem.listener = this;
		}
		parent2.layoutVertical();
		// An out-of-range selection on the box falls back to the first entry.
		if (dropDownBox.selectedIndex >= 0 && dropDownBox.selectedIndex < dropDownBox.items.length) {
			parent2.setSelectedIndex(dropDownBox.selectedIndex, false);
		} else {
			parent2.setSelectedIndex(0, false);
		}
		int n2;
		// Keeps the menu at least 20 px above the top of the soft key bar.
		if ((n2 = getHeight2()) < model.getBarTop() - 20) {
			height = n2;
			parent2.height = height - 2;
		} else {
			height = model.getBarTop() - 20;
			parent2.height = height - 2;
		}
		updateHeight();
		// Moves the menu up so it does not cover the soft key bar.
		if (y + height > model.getBarTop()) {
			y = model.getBarTop() - height;
		}
	}
	
	/**
	 * 按菜单项数量调整高度，最高为 fullHeight。
	 */
	private void updateHeight() {
		// Each item is lineHeight tall, plus 22 px for the two 10 px arrow strips and the border.
		// For example, 5 items at 16 px give 102 px.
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
        // The caller's clip is saved here because clipRect can only narrow it; setClip restores it
        // at the end.
        int iRealClipX = getAbsoluteX();
        int iRealClipY = getAbsoluteY();
        int iClipX = graphics.getClipX();
        int iClipY = graphics.getClipY();
        int iClipW = graphics.getClipWidth();
        int iClipH = graphics.getClipHeight();
        
        paintBackground(graphics);
        
        // 增加剪切区,只绘制显示区内的菜单
        graphics.clipRect(iRealClipX, iRealClipY, width, height);
        
        int n4 = graphics.getClipY();
        int n5 = graphics.getClipHeight();
        
        for (int i = 0; i < count; i++)
        {
        	// Items whose bottom lies within 10 px of the clip top, or whose top lies within 20 px
        	// of the clip bottom, are skipped so they are not drawn under the arrow strips.
        	int n7 = items[i].getAbsoluteY();
        	
        	// only paint the visible content
            if (n7 + items[i].height < n4 + 10 || 
           	 	n7 > n4 + n5 - 20) {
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
	 * n3 is the action code. A plain menu fires it as a command, while a drop-down turns it back
	 * into an index.
	 */
	public final void onPointer(int n2, int n3) {
		MainCanvas.closeOverlay();
		if (parent3 == null) {
			model.fireCommand(n3);
			return;
		}
		parent3.setSelectedIndex(n3 - 0x3e8);
	}
	
	public final void handleFire() {
		if (parent2.getSelectedItem() != null) {
	        MainCanvas.closeOverlay();
	        
			int n2;
			if (parent3 == null) {
				model.fireCommand((n2 = ((TextIconItem) parent2
						.getSelectedItem()).actionCode));
			} else {
				parent3.setSelectedIndex((n2 = ((TextIconItem) parent2
						.getSelectedItem()).actionCode) - 0x3e8);
			}
		}
	}
	
	public final void onLayout() {
		
		if (parent2 != null) {
			parent2.setBounds(1, 1, width - 2, height - 2);
		}
	}
	
	public final boolean onKeyPressed(int n2) {
		// Soft keys go to the bar, so its commands still work while the menu is open.
		if (n2 == Config.keySoftLeft || n2 == Config.keySoftRight) {
			/* -> SoftKeyBar */
			return model.onKeyPressed(n2);
		}
		notifyParent();
		/* -> Panel */
		return super.onKeyPressed(n2);
	}
	
	public final boolean onKeyRepeated(int n2) {
		if (n2 == Config.keySoftLeft || n2 == Config.keySoftRight) {
			/* -> SoftKeyBar */
			return model.onKeyRepeated(n2);
		}
		model.setPressedKey(0);
		/* -> Panel */
		return super.onKeyRepeated(n2);
	}
	
	public final boolean onPointerPressed(int n1, int n2) {
		// The selection is remembered before Panel handles the press, so a tap on the already
		// selected item can be told apart from a tap that moves the selection.
		int n3 = parent2.getSelectedIndex();
		
		/* -> Panel */
		super.onPointerPressed(n1, n2);
		
		scrollingUp = false;
		scrollingDown = false;
		// n2 is relative to the menu. The top and bottom 10 px strips act as scroll arrows.
		if (n2 < 10) {
			scrollingUp = true;
		} else if (n2 > height - 10) {
			scrollingDown = true;
		}
		if (scrollingUp || scrollingDown) {
			MainCanvas.instance.onPointerDragged(MainCanvas.pointerX, 
												 MainCanvas.pointerY);
		}
		if (n3 != parent2.getSelectedIndex()) {
			notifyParent();
		} else {
			// A second tap on the selected item fires it, the same as pressing fire.
			MainCanvas.instance.keyPressed(Config.keyFire);
		}
		return true;
	}

	public final void onPointerReleased(int n1, int n2) {
		/* -> Panel */
		super.onPointerReleased(n1, n2);
		
		scrollingDown = false;
		scrollingUp = false;

		// Releasing on an arrow strip moves the selection one item.
		if (n2 < 10) {
			this.onKeyPressed(Config.keyCodeUp);
		} else if (n2 > height - 10) {
			this.onKeyPressed(Config.keyCodeDown);
		}
		
		notifyParent();
	}
	
	public final boolean contains(int n2, int n3) {
		// A pointer outside the menu clears the scroll state, repaints and returns false.
		if (!(n2 < 0 || n2 >= width || n3 < 0 || n3 >= height)) {
			return true;
		} else {
			scrollingDown = false;
			scrollingUp = false;
			notifyParent();
			return false;
		}
	}
}
