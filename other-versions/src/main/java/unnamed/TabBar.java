/*
 * Paints the main page's top bar in layers: tiled background strips, a counter icon frame chosen
 * by MainPage.tabIndex, and a rounded title area with a status icon and the truncated nickname.
 * Last comes a tab row with a highlighted panel showing the current page title between scroll
 * arrows. paint loads the icons first and draws nothing if that fails. drawTitle returns the title
 * area's height, which drawTabs takes as the top of the tab row, so the title must be drawn first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TabBar extends TextLabel {
	
	private MainPage mainPage;
	
	/**
	 * 3 tab slots on screens wider than 128 pixels, otherwise 1; drawTabs uses it to reserve room
	 * for tabs after the current one.
	 */
	public static final int visibleSlots = GameCanvas.width > 128? 3 : 1;
	
	public static int originX = 0;
	public static int originY = 0;
	public static int tabWidth = 34;
	public static int tabSpacing = 10;
	public static int unusedGap = 2;
	
	public static final int fontHeight = UiConstants.smallFont.getHeight();
	
	/**
	 * At least 38 pixels, or two small-font lines plus 4: a font height of 18 gives 40.
	 */
	public static int barHeight = Math.max(38, 2 * UiConstants.smallFont.getHeight() + 4);
	public static int firstTab = 1;
	
	public TabBar(MainPage mainPage) {
		super(null, "", 0);
		this.mainPage = mainPage;
		layout();
	}
	
	private void layout() {
		setBounds(originX, originY, GameCanvas.width, barHeight);
	}
	
	
	private void drawBackground(Graphics g) {
		g.setClip(left, top, width, barHeight);
		
		// Draw top and bottom tiling strips using icon images 20/21
		int tileCount = (width / MediaManager.iconImages[20].width) + Math.min(1, width % MediaManager.iconImages[20].width);
		// tileCount is the width divided by the tile width, rounded up; counting down to 0 draws
		// one tile more, and the clip hides the overflow. Width 176 with 16-pixel tiles gives 11,
		// so 12 tiles.
		for (int x = tileCount; x >= 0; --x) {
			MediaManager.iconImages[20].draw(g, 0, left + x * MediaManager.iconImages[20].width, top);
			MediaManager.iconImages[21].draw(g, 0, left + x * MediaManager.iconImages[21].width, top + barHeight - MediaManager.iconImages[21].height);
		}
		
		g.setColor(0x0029A2FF);
		g.fillRect(left, top+MediaManager.iconImages[20].height, width, barHeight-MediaManager.iconImages[20].height-MediaManager.iconImages[21].height);
		
	}
	
	private void drawCounter(Graphics g) {
		MediaManager.iconImages[18].draw(g, MainPage.tabIndex, 3, 2);
	}
	
	private static int drawTitle(Graphics g) {
		// Starts the title area right of the counter icon, leaving 3 pixels before it and 5 after.
		int offsetX = (1+2) + MediaManager.iconImages[18].width + (2+1) + 2;
		int w = GameCanvas.width - offsetX;
		
		// Tall enough for a small-font line or icon 19 with a margin; the arc below uses this as
		// its diameter.
		int h = Math.max(fontHeight+1, MediaManager.iconImages[19].height + 2);
		g.setClip(offsetX, 0, w, h);
		g.setColor(0x00BDEAFD);
		g.fillRect(offsetX + h / 2 - 1, 0, w, h-1);
		// The half-disc from 90 to 270 degrees rounds the left end; the fill rectangle starts at
		// half its width so the two overlap.
		g.fillArc(offsetX, -1, h, h, 90, 180);
		g.setColor(0x0045839D);
		g.drawArc(offsetX, 0, h-2, h-1, 108, 162);
		
		// Bottom border line of the top bar
		g.drawLine(offsetX + h/2-1, h-1, GameCanvas.width, h-1);

		int offsetY = (h-MediaManager.iconImages[23].height) / 2;
		int iconX = offsetX + (h/2 /* radius of the arc */ - (1+1+4));
		// Status icon base
		MediaManager.iconImages[23].draw(g, 0, iconX, offsetY);
		// Online status overlay
		if (ConfigSession.personalInfo.status != 400) {
			// Frame 0 for status 600, 1 for 100, otherwise 3 when logged in and 2 when not; status
			// 400 draws no overlay.
			MediaManager.iconImages[22].draw(g, (ConfigSession.personalInfo.status == 600)?(0):((ConfigSession.personalInfo.status == 100)?(1):((ConfigSession.logged)?(3):(2))), iconX+MediaManager.iconImages[23].width - MediaManager.iconImages[22].width + 3, offsetY + MediaManager.iconImages[23].height - MediaManager.iconImages[22].height);
		}
		
		if (ConfigSession.personalInfo.nickname != null) {
			offsetX = iconX + (1 + MediaManager.iconImages[19].width);
			// The nickname width leaves out either the panel area or the width of the first five
			// characters of the formatted time, plus 24 pixels.
			int maxWidth = GameCanvas.width - offsetX - (GameCanvas.instance.hasPanelLines() ? (GameCanvas.width - GameCanvas.instance.getPanelWidth()) : UiConstants.boldFont.stringWidth(
					ConfigSession.getInstance().formatTimestamp(null, null, ":").substring(0, 5)))-22-2;
			
			g.setColor(0x000000);
			GameCanvas.drawText(g, 
				StringUtil.truncate(
						ConfigSession.personalInfo.nickname,
						"", maxWidth,
						UiConstants.smallFont), 
					offsetX, (h-UiConstants.smallFont.getHeight())/2+1, Graphics.TOP|Graphics.LEFT);
		}
		
		return h;
	}
	
	private void drawTabs(Graphics g, int offsetY) {
		
		int offsetX = (1 + 2) + MediaManager.iconImages[18].width + (2 + 1) + 2;
		offsetY += 2;
		int w = GameCanvas.width - offsetX;
		int h = barHeight - offsetY;
		g.setClip(offsetX, offsetY, w, h);
		
		// Left arrow to scroll the tabs to the left (Previous Tabs (if any))
		if (MainPage.tabIndex > 1 || (MainPage.tabIndex == 1 && mainPage.tabs[0] != null)) {
			MediaManager.iconImages[9].draw(g, 0, offsetX, offsetY + (h - MediaManager.iconImages[9].height) / 2);
		}
		
		offsetX += (2 + MediaManager.iconImages[9].width);
		
		int i = firstTab;
		for (; i < MainPage.tabIndex; ++i) {
			offsetX += (i - firstTab) * (MediaManager.iconImages[12].width + tabSpacing);
			MediaManager.iconImages[12].draw(g, i, offsetX, offsetY + (h - MediaManager.iconImages[12].height) / 2);
		}
		
		if (firstTab != MainPage.tabIndex) {
			offsetX += (MediaManager.iconImages[12].width + tabSpacing);
		}
		
		// Highlighted tab panel
		w = GameCanvas.width - offsetX - MediaManager.iconImages[9].width - 10 - (visibleSlots - (MainPage.tabIndex - firstTab) - 1) * (MediaManager.iconImages[12].width + tabSpacing);
		
		// The panel width reserves the right arrow, 10 pixels and one slot per tab still to the
		// right; with visibleSlots 3, firstTab 1 and tabIndex 1, two slots are reserved.
		g.setClip(offsetX, offsetY, w, h);
		int j = (w / MediaManager.iconImages[24].width) + Math.min(1, w % MediaManager.iconImages[24].width);
		for (; j >= 0; --j) {
			MediaManager.iconImages[24].draw(g, 0, offsetX + j * MediaManager.iconImages[24].width, offsetY);
		}
		
		g.setColor(0x00F0FAFE);
		g.fillRect(offsetX, offsetY+MediaManager.iconImages[24].height, w, h-MediaManager.iconImages[24].height);
		
		// Side borders
		j = h / MediaManager.iconImages[25].height + Math.min(1, h % MediaManager.iconImages[25].height);
		// Border tiles are placed upward from the bottom edge, frame 1 on the left and frame 2 on
		// the right; frames 0 and 3 then cap the top corners.
		for (; j >= 0; --j) {
			MediaManager.iconImages[25].draw(g, 1, offsetX, offsetY + h - (j+1) * MediaManager.iconImages[25].height);
			MediaManager.iconImages[25].draw(g, 2, offsetX + w - MediaManager.iconImages[25].width, offsetY + h - (j+1) * MediaManager.iconImages[25].height);
		}
		
		MediaManager.iconImages[25].draw(g, 0, offsetX,                                    offsetY);	
		MediaManager.iconImages[25].draw(g, 3, offsetX + w - MediaManager.iconImages[25].width, offsetY);
		
		offsetX += w / 2 + 1;
		
		g.setColor(0x0045839D);
		// Anchor 17 is HCENTER | TOP, centring the title on the panel's midpoint.
		GameCanvas.drawText(g, StringUtil.truncate(mainPage.parent2.title, "", w, UiConstants.smallFont), offsetX, offsetY + (h - UiConstants.smallFont.getHeight() + 4) / 2, 17);
		
		g.setClip(offsetX, offsetY, GameCanvas.width - offsetX, h);
		offsetX += w / 2 + tabSpacing;
		
		i = MainPage.tabIndex;
		
		// Tabs after the current one use frame i + 1; when logged in the bound is 1, so none are
		// drawn once tabIndex is 1 or more.
		for (; i < ((ConfigSession.logged==true)?1:(visibleSlots + firstTab - 1)); ++i) {
			offsetX += (i - MainPage.tabIndex) * (MediaManager.iconImages[12].width + tabSpacing);
			MediaManager.iconImages[12].draw(g, (i + 1), offsetX, offsetY + (h - MediaManager.iconImages[12].height)/2);
		}
		
		if (MainPage.tabIndex < ((ConfigSession.logged == true)?1:3)) {
			// Right arrow to scroll the tabs to the right (Next Tabs (if any))
			MediaManager.iconImages[9].draw(g, 1, GameCanvas.width - (1+1) - MediaManager.iconImages[9].width, offsetY + (h - MediaManager.iconImages[9].height)/2);
		}
	}
	
	public final void paint(Graphics g) {
		
		try {
			MediaManager.loadIcons();
		} catch (Exception e) {
			// Marks the icons as not loaded and skips the frame, since every step below draws from
			// iconImages.
			MediaManager.iconsLoaded = false;
			return;
		}
		
		drawBackground(g);
		drawCounter(g);
		
		int oldOffsetY = drawTitle(g);
		drawTabs(g, oldOffsetY);
	}
	
}
