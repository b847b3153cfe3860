/*
 * Paints a top bar: a tiled background, a home icon chosen by the current tab, a title strip with
 * status badges and the user's name, and below it a tab strip with arrows, small tab icons and a
 * wider active tab showing the current panel's title. paint loads the icon groups first and draws
 * nothing if that throws. paintTitleBar returns the strip height, and paintTabs uses it to place
 * the tabs underneath. Layout and hit areas go into public static fields, so each paint overwrites
 * the values left by the previous one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BarPanel extends TextIconItem {
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int itemWidth = 34;
    public static int margin = 2;
    public static int arrowWidth = 9;
    public static int firstVisible = 1;
    /**
     * Fixed when the class loads: 3 on screens wider than 128 pixels, otherwise 1.
     */
    public static final int visibleCount;
    public static final int rowHeight;
    /**
     * At least 38 and grows with the font; a font height of 18 gives max(38, 40) = 40.
     */
    public static int barHeight;
    private MainMenuPage owner;
    public static int gap = 10;
    public static int hitTarget;
    public static int firstIndex;
    public static int contentLeft;
    public static int contentTop;
    public static int contentHeight;
    public static int rightArrowX;
    public static int contentLeftCopy;
    public static int arrowHitWidth;
    public static int titleX;
    /**
     * Indexed by tab number 0 to 3, where -1 means no hit area; paintTabs clears all four slots
     * before refilling them.
     */
    public static int[] hitStarts;
    public static int[] hitWidths;

    static {
        visibleCount = MainCanvas.screenWidth > 128 ? 3 : 1;
        rowHeight = Config.plainFont.getHeight();
        barHeight = Math.max(38, Config.plainFont.getHeight() * 2 + 4);
        hitTarget = 0;
        firstIndex = firstVisible;
        contentLeft = 0;
        contentTop = 0;
        contentHeight = 0;
        rightArrowX = 0;
        contentLeftCopy = 0;
        arrowHitWidth = arrowWidth;
        titleX = 0;
        hitStarts = new int[] {-1, -1, -1, -1};
        hitWidths = new int[] {-1, -1, -1, -1};
    }

    public BarPanel(MainMenuPage owner) {
        super(null, "", 0);
        this.owner = owner;
        // Places the bar at (scrollX, scrollY) at full screen width, so those statics must be set
        // before construction.
        layoutBar();
    }

    private void layoutBar() {
        setBounds(scrollX, scrollY, MainCanvas.screenWidth, barHeight);
    }

    private void paintBackground(Graphics g) {
        g.setClip(x, y, width, barHeight);
        // Rounds up the tile count, so width 176 with 20-wide frames gives 8 + 1 = 9. The loop
        // runs from tileCnt down to 0 and draws one tile more than that, and the clip trims the
        // overflow. The bottom row uses group 20's count but group 21's own frame width.
        int tileCnt = width / ResourceManager.iconGroup[20].frameWidth +
            Math.min(1, width % ResourceManager.iconGroup[20].frameWidth);

        for (int tileIdx = tileCnt; tileIdx >= 0; tileIdx--) {
            ResourceManager.iconGroup[20].drawFrame(g, 0, x + tileIdx * ResourceManager.iconGroup[20].frameWidth, y);
            ResourceManager.iconGroup[21].drawFrame(g, 0, x + tileIdx * ResourceManager.iconGroup[21].frameWidth,
                                            y + barHeight - ResourceManager.iconGroup[21].frameHeight);
        }

        // Fills the band between the top and bottom tile rows with a solid colour.
        g.setColor(2728703);
        g.fillRect(x, y + ResourceManager.iconGroup[20].frameHeight, width,
                   barHeight - ResourceManager.iconGroup[20].frameHeight -
                   ResourceManager.iconGroup[21].frameHeight);
    }

    private void paintHomeIcon(Graphics g) {
        ResourceManager.iconGroup[18].drawFrame(g, MainMenuPage.currentTab, 3, 2);
    }

    private int paintTitleBar(Graphics g) {
        // Same left edge as tabAreaX in paintTabs, so the title strip and the tab strip line up
        // below each other.
        int indicatorX = 3 + ResourceManager.iconGroup[18].frameWidth + 3 + 2;
        int indicatorW = MainCanvas.screenWidth - indicatorX;
        int titleH = Math.max(rowHeight + 1, ResourceManager.iconGroup[19].frameHeight + 2);
        g.setClip(indicatorX, 0, indicatorW, titleH);
        g.setColor(12446461);
        // The rectangle starts half a strip height to the right, and the 180-degree arc on its
        // left forms a rounded cap. The darker arc and line then outline the cap and the bottom
        // edge.
        g.fillRect((titleH >> 1) - 1 + indicatorX, 0, indicatorW, titleH - 1);
        g.fillArc(indicatorX, -1, titleH, titleH, 90, 180);
        g.setColor(4555677);
        g.drawArc(indicatorX, 0, titleH - 2, titleH - 1, 108, 162);
        g.drawLine((titleH >> 1) - 1 + indicatorX, titleH - 1, MainCanvas.screenWidth,
                   titleH - 1);

        int statusX = indicatorX + ((titleH >> 1) - 6);
        ResourceManager.iconGroup[23].drawFrame(g, 0, statusX,
                                        (titleH - ResourceManager.iconGroup[23].frameHeight) / 2);

        // Score 400 shows no badge. Score 600 uses frame 0, 100 uses frame 1, and any other score
        // uses 3 when the session is loaded, else 2. The badge sits at the bottom-right corner of
        // the status icon, 3 pixels further right.
        if (ChatSession.selfProfile.score != 400) {
            ResourceManager.iconGroup[22].drawFrame(g,
                                            ChatSession.selfProfile.score == 600 ?
                                            0 : (ChatSession.selfProfile.score == 100 ?
                                                 1 : (ChatSession.loaded ?
                                                     3 : 2)),
                                            statusX + ResourceManager.iconGroup[23].frameWidth -
                                            ResourceManager.iconGroup[22].frameWidth + 3,
                                            ResourceManager.iconGroup[23].frameHeight +
                                            (titleH - ResourceManager.iconGroup[23].frameHeight) / 2 -
                                            ResourceManager.iconGroup[22].frameHeight);
        }

        if (ChatSession.selfProfile.name != null) {
            int labelX = statusX + (ResourceManager.iconGroup[19].frameWidth + 1);
            // Keeps room free on the right. When the canvas has items, that room is the screen
            // width minus the content width; otherwise it is the bold width of the timestamp's
            // first five characters. Two more pixels are reserved, and the name is truncated to
            // whatever is left.
            int availableW = MainCanvas.screenWidth - labelX -
                             (MainCanvas.instance.hasItems() ?
                              MainCanvas.screenWidth - MainCanvas.instance.getContentWidth() :
                              Config.boldFont.stringWidth(ChatSession.getInstance()
                                  .formatTimestamp(null, null, ":").substring(0, 5))) - 0 - 2;

            g.setColor(0);
            MainCanvas.drawString(
                g,
                StringUtil.truncate(ChatSession.selfProfile.name, "", availableW,
                             Config.plainFont),
                labelX, (titleH - Config.plainFont.getHeight()) / 2 + 1, 20);
        }

        return titleH;
    }

    private void paintTabs(Graphics g, int titleH) {
        hitTarget = 0;

        for (int j = 0; j < 4; j++) {
            hitStarts[j] = -1;
            hitWidths[j] = -1;
        }

        int tabAreaX = 3 + ResourceManager.iconGroup[18].frameWidth + 3 + 2;
        int tabAreaY = titleH + 2;
        int tabAreaW = MainCanvas.screenWidth - tabAreaX;
        int tabAreaH = barHeight - tabAreaY;
        contentLeft = tabAreaX;
        contentTop = tabAreaY;
        contentHeight = tabAreaH;
        contentLeftCopy = contentLeft;
        g.setClip(tabAreaX, tabAreaY, tabAreaW, tabAreaH);

        // The left arrow appears past tab 1, or on tab 1 when owner.tabs[0] exists. Its slot is
        // reserved with -1 and arrowHitWidth takes the arrow's frame width. While Config.busy is
        // set, a box is drawn when pointerX falls within the arrow's span.
        if (MainMenuPage.currentTab > 1 ||
            (MainMenuPage.currentTab == 1 && owner.tabs[0] != null)) {
            ResourceManager.iconGroup[9].drawFrame(g, 0, tabAreaX,
                                           tabAreaY + (tabAreaH - ResourceManager.iconGroup[9].frameHeight) / 2);
            hitStarts[hitTarget] = -1;
            hitWidths[hitTarget] = -1;
            hitTarget++;
            arrowHitWidth = ResourceManager.iconGroup[9].frameWidth;

            if (Config.busy && MainCanvas.pointerX >= contentLeftCopy &&
                MainCanvas.pointerX <= contentLeftCopy + arrowHitWidth) {
                g.setColor(16737843);
                g.drawRect(contentLeftCopy, contentTop, arrowHitWidth + 4, contentHeight - 2);
            }
        }

        // Tab 1 with no tabs[0] draws no arrow but still uses up a hit slot.
        if (owner.tabs[0] == null && MainMenuPage.currentTab == 1) {
            hitStarts[hitTarget] = -1;
            hitWidths[hitTarget] = -1;
            hitTarget++;
        }

        // Leaves room for the left arrow even when that arrow is not drawn.
        titleX = tabAreaX + (ResourceManager.iconGroup[9].frameWidth + 2);
        int leftSectionX = titleX;

        for (int i = firstVisible; i < MainMenuPage.currentTab; i++) {
            leftSectionX += (i - firstVisible) * (ResourceManager.iconGroup[12].frameWidth + gap);
            hitStarts[i] = leftSectionX;
            hitWidths[i] = ResourceManager.iconGroup[12].frameWidth - 2;
            ResourceManager.iconGroup[12].drawFrame(g, i, leftSectionX,
                                            tabAreaY + (tabAreaH - ResourceManager.iconGroup[12].frameHeight) / 2);
        }

        if (firstVisible != MainMenuPage.currentTab) {
            leftSectionX += ResourceManager.iconGroup[12].frameWidth + gap;
        }

        // Whatever the earlier tabs leave, minus the right arrow, 10 pixels, and one icon slot per
        // tab still to the right. Screen 240, leftSectionX 100, arrow 12, visibleCount 3,
        // currentTab 3, firstVisible 1 gives 0 slots and a width of 240-100-12-10 = 118.
        int activeTabW = MainCanvas.screenWidth - leftSectionX -
                         ResourceManager.iconGroup[9].frameWidth - 10 -
                         (visibleCount -
                          (MainMenuPage.currentTab - firstVisible) - 1) *
                         (ResourceManager.iconGroup[12].frameWidth + gap);
        hitStarts[MainMenuPage.currentTab] = leftSectionX;
        hitWidths[MainMenuPage.currentTab] = activeTabW;
        g.setClip(leftSectionX, tabAreaY, activeTabW, tabAreaH);

        // Tiles the top edge of the active tab the same round-up way and fills the body beneath
        // it. The side edges are then tiled upward from the bottom.
        int tileCnt = activeTabW / ResourceManager.iconGroup[24].frameWidth +
                  Math.min(1, activeTabW % ResourceManager.iconGroup[24].frameWidth);

        for (int tileIdx = tileCnt; tileIdx >= 0; tileIdx--) {
            ResourceManager.iconGroup[24].drawFrame(g, 0,
                                            leftSectionX +
                                            tileIdx * ResourceManager.iconGroup[24].frameWidth,
                                            tabAreaY);
        }

        g.setColor(15792894);
        g.fillRect(leftSectionX, tabAreaY + ResourceManager.iconGroup[24].frameHeight,
                   activeTabW, tabAreaH - ResourceManager.iconGroup[24].frameHeight);
        tileCnt = tabAreaH / ResourceManager.iconGroup[25].frameHeight +
                  Math.min(1, tabAreaH % ResourceManager.iconGroup[25].frameHeight);

        for (int tileIdx = tileCnt; tileIdx >= 0; tileIdx--) {
            ResourceManager.iconGroup[25].drawFrame(g, 1, leftSectionX,
                                            tabAreaY + tabAreaH -
                                            (tileIdx + 1) * ResourceManager.iconGroup[25].frameHeight);
            ResourceManager.iconGroup[25].drawFrame(g, 2,
                                            leftSectionX + activeTabW -
                                            ResourceManager.iconGroup[25].frameWidth,
                                            tabAreaY + tabAreaH -
                                            (tileIdx + 1) *
                                            ResourceManager.iconGroup[25].frameHeight);
        }

        // The corners are drawn after the side tiles so they overlay them.
        ResourceManager.iconGroup[25].drawFrame(g, 0, leftSectionX, tabAreaY);
        ResourceManager.iconGroup[25].drawFrame(g, 3,
                                        leftSectionX + activeTabW -
                                        ResourceManager.iconGroup[25].frameWidth, tabAreaY);

        int activeTabCenterX = leftSectionX + (activeTabW / 2 + 1);
        g.setColor(4555677);

        // Anchor 17 is TOP|HCENTER, so the title is centred on activeTabCenterX.
        MainCanvas.drawString(g,
                              StringUtil.truncate(owner.currentPanel.title, "",
                                           activeTabW, Config.plainFont),
                              activeTabCenterX,
                              tabAreaY + (tabAreaH - Config.plainFont.getHeight() + 4) / 2, 17);

        g.setClip(activeTabCenterX, tabAreaY, MainCanvas.screenWidth - activeTabCenterX,
                  tabAreaH);
        // The first icon on the right starts one gap past the active tab's right edge.
        int rightSectionX = activeTabCenterX + (activeTabW / 2 + gap);

        // When the session is loaded the bound is 1, so no icons are drawn from tab 1 on.
        // Otherwise, with visibleCount 3 and firstVisible 1 on tab 1, i=1 draws tab 2 with a step
        // of 0 and i=2 draws tab 3 one step further on, because min(1, i - currentTab) adds
        // nothing for the first icon.
        for (int i = MainMenuPage.currentTab;
             i < (ChatSession.loaded ? 1 : visibleCount + firstVisible - 1);
             i++) {
            rightSectionX += Math.min(1, i - MainMenuPage.currentTab) *
                             (ResourceManager.iconGroup[12].frameWidth + gap);
            ResourceManager.iconGroup[12].drawFrame(g, i + 1, rightSectionX,
                                            tabAreaY + (tabAreaH - ResourceManager.iconGroup[12].frameHeight) / 2);
            hitStarts[i + 1] = rightSectionX;
            hitWidths[i + 1] = ResourceManager.iconGroup[12].frameWidth - 2;
        }

        // The right arrow's highlight reuses arrowHitWidth, which still holds the left arrow's
        // width from an earlier paint, or 9 if no left arrow has been drawn yet.
        if (MainMenuPage.currentTab < (ChatSession.loaded ? 1 : 3)) {
            ResourceManager.iconGroup[9].drawFrame(g, 1,
                                           MainCanvas.screenWidth - 2 -
                                           ResourceManager.iconGroup[9].frameWidth,
                                           tabAreaY + (tabAreaH - ResourceManager.iconGroup[9].frameHeight) / 2);
            rightArrowX = MainCanvas.screenWidth - 2 -
                          ResourceManager.iconGroup[9].frameWidth;

            if (Config.busy && MainCanvas.pointerX >= rightArrowX &&
                MainCanvas.pointerX <= rightArrowX + arrowHitWidth) {
                g.setColor(16737843);
                g.drawRect(rightArrowX, contentTop, arrowHitWidth + 2,
                           contentHeight - 2);
            }
        }
    }

    public final void paint(Graphics g) {
        try {
            ResourceManager.loadIconGroup();
        } catch (Exception e) {
            ResourceManager.iconLoaded = false;
            return;
        }

        // Each step sets its own clip. The title must be painted before the tabs because its
        // height positions them.
        paintBackground(g);
        paintHomeIcon(g);
        paintTabs(g, paintTitleBar(g));
    }
}
