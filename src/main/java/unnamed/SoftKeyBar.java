/*
 * Draws the bottom soft-key row of a screen and handles its keys and touches. The row shows two
 * command labels and a pair of scroll arrows. Input either fires a command to the listener, opens
 * a ScrollMenu overlay, or scrolls the attached list parent2. The left soft key fires the first
 * command or opens a menu, and the right soft key fires the last command; while an overlay is
 * shown, left fires the overlay's selection and right closes it. Touches go through hitTest, which
 * returns a zone code. onPointerPressed records the zone and gives feedback, and onPointerReleased
 * acts only if the release lands in the same zone. The static arrow fields are written by
 * paintScrollArrows and read by hitTest, so a paint must come before the arrow tests.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SoftKeyBar extends Panel {
    /**
     * Arrow geometry is static: each paint overwrites it, and hitTest on any bar reads the most
     * recently painted positions.
     */
    public static int arrowTop = 0;
    public static int arrowHeight = 0;
    public static int arrowWidth = 0;
    public static int downArrowX = 0;
    public static int upArrowX = 0;
    public static int upArrowTop = 0;
    public static int upArrowHeight = 0;
    public static int upArrowWidth = 0;
    /**
     * Zone code set by a touch (see hitTest) or soft key 1 or 2 held on repeat; 0 means none.
     */
    public int pressedKey;
    public String[] labels = new String[0];
    /**
     * Parallel to labels. The last id belongs to the right soft key. The first id belongs to the
     * left soft key only when there are exactly two; with more than two, the left key opens a
     * menu.
     */
    public int[] commandIds = new int[0];
    /**
     * With the 1 bit set, the right label ends at the margin and the left label starts at it; with
     * the bit clear, each label is centered on those points. The constructor's 33 has this bit
     * set.
     */
    public byte alignFlags;
    public ScrollMenu subMenu;
    public PointerListener listener;
    public Font font2;
    /**
     * When not -1, the select action fires this id directly; -1 falls back to the label rules in
     * onKeyPressed.
     */
    public int defaultCommand;
    public int margin;

    public SoftKeyBar(String[] labels, int[] commandIds, int defaultCommand) {
        this.defaultCommand = -1;
        this.margin = 2;
        this.alignFlags = 33;
        this.font2 = Config.plainFont;
        this.labels = labels;
        this.commandIds = commandIds;
        this.defaultCommand = defaultCommand;
    }

    public final int getBarTop() {
        return this.height - Config.rowHeight;
    }

    /**
     * Sent as pointer event type 1 carrying the command id; with no listener, the command is lost.
     */
    public final void fireCommand(int command) {
        if (this.listener != null) {
            this.listener.onPointer(1, command);
        }

    }

    public final void propagateRepaint(ItemPanel panel) {
        // Repaints only a 7 by 9 box near the bar's middle. For example, width 240, height 320 and
        // rowHeight 20 give x 116 and y 305.
        MainCanvas.instance.repaint(this.width / 2 - 1 - 3, this.height - Config.rowHeight / 2 - 4 - 1, 7, 9);
    }

    /**
     * Draws nothing unless the top screen's list can scroll (content taller than the view) or the
     * state is 41. A failed paint here leaves the old arrow statics in place for hitTest.
     */
    public void paintScrollArrows(Graphics g) {
        ItemPanel list;
        if ((list = MainCanvas.getTopScreen().parent2) != null) {
            int range;
            if ((range = list.getHeight2() - list.height) <= 0 && ScreenController.state != 41) {
                return;
            }

            // Shade maps scrollOffset over the scroll range to 0 to 255. The left arrow goes from
            // white toward blue as the list scrolls, and the right arrow goes from blue toward
            // white. Example: range 100 and offset 50 give shade 127, so the left arrow's red and
            // green are 128.
            int shade = range > 0 ? list.scrollOffset * 255 / range : 0;
            int downColor = (255 - shade << 16) + (255 - shade << 8) + 255;
            int upColor = (shade << 16) + (shade << 8) + 255;
            int fontHeight = g.getFont().getHeight();
            // Example: font height 18 gives size 9, so each triangle is 18 rows tall. With width
            // 240, downX is 113, downArrowX is 109, upX is 125 and upArrowX is 121.
            int size = (fontHeight - 3) * 3 / 5;
            int downX = (this.width - size * 3 / 2 - 1) / 2;
            int downY = this.height - Config.rowHeight + (Config.rowHeight - size * 2 - 1) / 2;
            downArrowX = downX - size / 2;
            arrowTop = downY;
            arrowWidth = size;
            arrowHeight = size * 2;
            // Config.busy is set by hitTest when an arrow is touched; it adds an outline around
            // the arrow under the pointer.
            if (Config.busy && MainCanvas.pointerX >= downArrowX && MainCanvas.pointerX <= downArrowX + upArrowWidth) {
                g.setColor(16737843);
                g.drawRect(downArrowX - 2, arrowTop, arrowWidth + 4, arrowHeight);
            }

            g.setColor(downColor);

            // Each row's half-width is row/3, so this triangle has its point at downY and widens
            // toward the bottom.
            for (int row = 0; row < size * 2; ++row) {
                g.drawLine(downX - row / 3, downY + row, downX + row / 3, downY + row);
            }

            int upX = 1 + (downX + size * 5 / 4);
            // upY sits just below the left triangle's last row. The rows below are drawn upward
            // from it, so this triangle has its point at the bottom.
            int upY = downY + size * 2;
            upArrowX = upX - size / 2;
            upArrowTop = upY - size * 2;
            upArrowWidth = size;
            upArrowHeight = size * 2;
            if (Config.busy && MainCanvas.pointerX >= upArrowX && MainCanvas.pointerX <= upArrowX + upArrowWidth) {
                g.setColor(16737843);
                g.drawRect(upArrowX - 2, upArrowTop, upArrowWidth + 4, upArrowHeight);
            }

            g.setColor(upColor);

            for (int row = 0; row < size * 2; ++row) {
                g.drawLine(upX - row / 3, upY - row, upX + row / 3, upY - row);
            }

        }
    }

    /**
     * Labels are drawn at the top-left anchor, one pixel above the
     * panel bottom. While an overlay menu is open, the labels read Cancel and OK instead of the
     * command labels.
     */
    public final void paintLabels(Graphics g) {
        g.setFont(this.font2);
        g.setColor(16777215);
        int textY = this.height - Config.plainFont.getHeight() - 1;
        if (PrinofenMIDlet.instance != null) {
            String label;
            // The right label is taken at the commandIds length minus one, so labels must be at
            // least as long as commandIds.
            if (this.commandIds != null && this.commandIds.length > 0) {
                if (MainCanvas.getOverlay() != null) {
                    label = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_CANCEL");
                } else {
                    label = this.labels[this.commandIds.length - 1];
                }

                int labelWidth = this.font2.stringWidth(label);
                int labelX;
                if ((this.alignFlags & 1) != 0) {
                    labelX = this.width - this.margin - labelWidth;
                } else {
                    labelX = this.width - this.margin - labelWidth / 2;
                }

                MainCanvas.drawString(g, label, labelX, textY, Graphics.TOP | Graphics.LEFT);
            }

            // The left label appears only with two or more commands. It is the first label when
            // there are exactly two and reads Menu when there are more, matching what the left key
            // does.
            if (this.commandIds != null && this.commandIds.length > 1) {
                if (MainCanvas.getOverlay() != null) {
                    label = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_OK");
                } else if (this.commandIds.length == 2) {
                    label = this.labels[0];
                } else {
                    label = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_MENU");
                }

                Font font = this.font2;
                int labelX;
                if ((this.alignFlags & 1) != 0) {
                    labelX = this.margin;
                } else {
                    labelX = this.margin - font.stringWidth(label) / 2;
                }

                MainCanvas.drawString(g, label, labelX, textY, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Repaints only the bar row, and only when the key changes, so repeated calls with the same
     * value do nothing.
     */
    public final void setPressedKey(int key) {
        if (this.pressedKey != key) {
            this.pressedKey = key;
            MainCanvas.instance.repaint(0, this.height - Config.rowHeight, this.width, Config.rowHeight);
        }

    }

    /**
     * The superclass gets the key first. The soft keys are always consumed, even when there is
     * nothing to fire. For example, the left key with one command does nothing, and the right key
     * with no commands does nothing.
     */
    public boolean onKeyPressed(int keyCode) {
        if (super.onKeyPressed(keyCode)) {
            return true;
        } else {
            if (keyCode == Config.keySoftLeft) {
                if (MainCanvas.getOverlay() != null) {
                    ((ScrollMenu) MainCanvas.getOverlay()).handleFire();
                } else if (this.commandIds.length == 2) {
                    this.fireCommand(this.commandIds[0]);
                } else if (this.commandIds.length > 2) {
                    this.openMenu();
                }

                return true;
            } else if (keyCode == Config.keySoftRight) {
                if (MainCanvas.getOverlay() != null) {
                    MainCanvas.closeOverlay();
                } else if (this.commandIds.length > 0) {
                    this.fireCommand(this.commandIds[this.commandIds.length - 1]);
                }

                return true;
            } else if (MainCanvas.instance.getGameAction(keyCode) == 8) {
                if (ScreenController.state == 27) {
                    this.fireCommand(2);
                    return true;
                } else {
                    // With exactly two labels and one of them blank, the other label's command
                    // fires. For example, labels "" and "Back" fire commandIds[1]; when both are
                    // blank, commandIds[1] also fires.
                    if (this.labels.length == 2 && (this.labels[0].trim().length() == 0 || this.labels[1].trim().length() == 0)) {
                        if (this.labels[0].trim().length() == 0) {
                            this.fireCommand(this.commandIds[1]);
                        } else {
                            this.fireCommand(this.commandIds[0]);
                        }
                    } else if (this.defaultCommand == -1) {
                        // With no default, two labels fire the first command. More labels open the
                        // menu only when the first label is not blank; otherwise nothing happens,
                        // but the key is still consumed.
                        if (this.labels.length == 2) {
                            this.fireCommand(this.commandIds[0]);
                        } else if (this.labels.length > 1 && this.labels[0].trim().length() > 0) {
                            this.openMenu();
                        }
                    } else {
                        this.fireCommand(this.defaultCommand);
                    }

                    return true;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Repeat events on a soft key mark it as 1 or 2 and repaint the row. Any other key clears the
     * mark and is not consumed.
     */
    public final boolean onKeyRepeated(int keyCode) {
        if (super.onKeyRepeated(keyCode)) {
            return true;
        } else if (keyCode == Config.keySoftLeft) {
            this.setPressedKey(1);
            return true;
        } else if (keyCode == Config.keySoftRight) {
            this.setPressedKey(2);
            return true;
        } else {
            this.setPressedKey(0);
            return false;
        }
    }

    public final ScrollMenu createSubMenu() {
        ScrollMenu menu = new ScrollMenu(this);
        return menu;
    }

    /**
     * If the main menu page exists, its menu is first set from the current tab's kind. The new
     * ScrollMenu becomes both subMenu and the canvas overlay, which the key and pointer handlers
     * check.
     */
    public final void openMenu() {
        MainMenuPage page;
        if ((page = MainMenuPage.getInstance()) != null) {
            MainMenuPage.getInstance().setMenu(page.tabs[MainMenuPage.currentTab].kind);
        }

        this.subMenu = this.createSubMenu();
        MainCanvas.setOverlay(this.subMenu);
    }

    // Returns the touched zone: 1/2 soft keys, 3/4 scroll arrows, 5/6 tab arrows,
    // 7/8 list rows, 100 a tab, 101-103 form items, 0 nothing.
    public final int hitTest(int px, int py) {
        // In the bar row, the left zone runs from x 0 to the width of labels[0], and the right
        // zone covers the last 50 pixels. These are tested before the arrows, so a touch on an
        // overlapping label counts as a soft key. The arrows are tested only while faceRequested
        // is false, and arrowHeight/2 equals size.
        if (py >= this.height - Config.rowHeight && py < this.height) {
            if (px >= 0 && px <= Config.plainFont.stringWidth(this.labels[0])) {
                return 1;
            }
            if (px >= this.width - 50 && px <= this.width - 1) {
                return 2;
            }
            if (py >= arrowTop && py <= arrowTop + arrowHeight && !MainScreen.faceRequested) {
                MainScreen.faceRequested = false;
                if (px >= downArrowX && px <= downArrowX + arrowHeight / 2) {
                    Config.busy = true;
                    return 3;
                }
                if (px >= upArrowX && px <= upArrowX + arrowHeight / 2) {
                    Config.busy = true;
                    return 4;
                }
            }
        } else if (this instanceof SoftKeyBar) {
            if (this instanceof MainMenuPage) {
                // On the main menu page's tab strip, zone 5 needs current tab above 1, or tab 1
                // with tab 0 present. Zone 6 needs current tab below 3. Otherwise the function
                // falls through to 0. Tabs are scanned from the last one so that later spans win
                // an overlap, and the chosen index is kept in BarPanel.firstIndex.
                if (py < BarPanel.contentTop + BarPanel.contentHeight && py >= BarPanel.contentTop) {
                    MainMenuPage page = MainMenuPage.getInstance();
                    if (px >= BarPanel.contentLeftCopy && px <= BarPanel.contentLeftCopy + 30) {
                        if (MainMenuPage.currentTab > 1 || MainMenuPage.currentTab == 1 && page.tabs[0] != null) {
                            Config.busy = true;
                            return 5;
                        }
                    } else if (px >= BarPanel.rightArrowX - 30 && px <= BarPanel.rightArrowX + BarPanel.arrowHitWidth) {
                        if (MainMenuPage.currentTab < 3) {
                            Config.busy = true;
                            return 6;
                        }
                    } else {
                        if (BarPanel.visibleCount == 1) {
                            return 0;
                        }

                        for (int tab = BarPanel.hitStarts.length - 1; tab >= 0; --tab) {
                            if (px >= BarPanel.hitStarts[tab] && px <= BarPanel.hitStarts[tab] + BarPanel.hitWidths[tab]) {
                                BarPanel.firstIndex = tab;
                                return 100;
                            }
                        }
                    }
                } else if (py >= BuddyList.getInstance().getAbsoluteY()) {
                    MainMenuPage page = (MainMenuPage) this;
                    byte kind;
                    if ((kind = page.tabs[MainMenuPage.currentTab].kind) == 1 || kind == 3) {
                        return 7;
                    }

                    if (kind == 4) {
                        return 8;
                    }
                }
            } else if (this instanceof MainScreen) {
                // Key 80 in state 9 turns any touch off the bar into a right soft key press.
                if (80 == ((MainScreen) this).key && ScreenController.state == 9) {
                    MainCanvas.instance.keyPressed(Config.keySoftRight);
                    return 0;
                }

                if (this.parent2.count <= 0) {
                    return 0;
                }

                // The row under the pointer replaces the selected index. py is converted to list
                // coordinates by adding scrollOffset and subtracting the list's screen y. Example:
                // py 150, scrollOffset 40 and list y 30 give 160, which falls in a row at y 140
                // with height 30.
                int hit = this.parent2.getSelectedIndex();

                for (int i = 0; i < this.parent2.count; ++i) {
                    int offsetY;
                    if ((offsetY = py + this.parent2.scrollOffset - this.parent2.getAbsoluteY()) >= this.parent2.items[i].y && offsetY < this.parent2.items[i].y + this.parent2.items[i].height) {
                        hit = i;
                        break;
                    }
                }

                if (hit >= 0 && hit < this.parent2.count) {
                    // A touch on the already selected row gives 103 for a CheckBox or DropDownBox.
                    // Other rows give 101, except in the listed states, where the result is 1 if
                    // the pointer is over any row and 0 otherwise.
                    if (this.parent2.count > 0 && hit == this.parent2.getSelectedIndex()) {
                        if (!(this.parent2.items[hit] instanceof CheckBox) && !(this.parent2.items[hit] instanceof DropDownBox)) {
                            if (ScreenController.state != 47 && ScreenController.state != 46 && ScreenController.state != 48 && ScreenController.state != 45 && ScreenController.state != 40 && ScreenController.state != 49 && ScreenController.state != 56 && ScreenController.state != 12) {
                                return 101;
                            }

                            for (int i = 0; i < this.parent2.count; ++i) {
                                int offsetY;
                                if ((offsetY = py + this.parent2.scrollOffset - this.parent2.getAbsoluteY()) >= this.parent2.items[i].y && offsetY < this.parent2.items[i].y + this.parent2.items[i].height) {
                                    return 1;
                                }
                            }

                            return 0;
                        }

                        return 103;
                    }

                    // A touch on another row checks an enabled RadioItem and returns 102 without
                    // changing the selection. It also scrolls a partly hidden row fully into view:
                    // a clipped top is aligned with the view top, and a clipped bottom with the
                    // view bottom. Example: height 100, offset 0, row at y 80 with height 40 gives
                    // offset 20.
                    if (this.parent2.count > 0 && hit != this.parent2.getSelectedIndex()) {
                        if (this.parent2.items[hit] instanceof RadioItem && ((RadioItem) this.parent2.items[hit]).enabled) {
                            ((RadioItem) this.parent2.items[hit]).setChecked(true);
                        }

                        if (hit < this.parent2.count) {
                            if (this.parent2.items[hit].y - this.parent2.scrollOffset < 0 && this.parent2.items[hit].height + this.parent2.items[hit].y > this.parent2.scrollOffset) {
                                this.parent2.setScrollOffset(this.parent2.items[hit].y);
                            } else if (this.parent2.items[hit].y < this.parent2.scrollOffset + this.parent2.height && this.parent2.items[hit].y + this.parent2.items[hit].height > this.parent2.scrollOffset + this.parent2.height) {
                                this.parent2.setScrollOffset(this.parent2.items[hit].y + this.parent2.items[hit].height - this.parent2.height);
                            }
                        }

                        return 102;
                    }

                    return 0;
                }

                return 0;
            }
        }

        return 0;
    }

    /**
     * Pressing records the zone and gives immediate feedback; most actions wait for the release.
     * Zone 7 selects a buddy row and ignores any error it throws, and zone 8 scrolls the main menu
     * list. In state 73 with a chat bar, zone 3 sends key -1 to the chat bar, and zones 4 and 101
     * send -2. In state 21, zones 3 and 4 send -1 and -2 to this bar. Any other zone replays a
     * drag at the canvas's stored pointer position.
     */
    public final boolean onPointerPressed(int px, int py) {
        int hit;
        if ((hit = this.hitTest(px, py)) != 0) {
            this.setPressedKey(hit);
            if (hit == 7) {
                try {
                    BuddyList.getInstance().selectRowAt(py - BuddyList.getInstance().getAbsoluteY());
                } catch (Throwable e) {
                }
            } else if (8 == hit) {
                MainMenuPage.getInstance().scrollListTo(py - BuddyList.getInstance().getAbsoluteY());
            } else if (3 == hit && ChatBottomBar.instance != null && ScreenController.state == 73) {
                ChatBottomBar.instance.onKeyPressed(-1);
            } else if (4 != hit && 101 != hit || ChatBottomBar.instance == null || ScreenController.state != 73) {
                if (3 == hit && ScreenController.state == 21) {
                    this.onKeyPressed(-1);
                } else if (4 == hit && ScreenController.state == 21) {
                    this.onKeyPressed(-2);
                } else {
                    MainCanvas.instance.onPointerDragged(MainCanvas.pointerX, MainCanvas.pointerY);
                }
            } else {
                ChatBottomBar.instance.onKeyPressed(-2);
            }
        }

        return super.onPointerPressed(px, py);
    }

    public final void onPointerReleased(int px, int py) {
        // hitTest runs again here, with the same side effects, such as setting Config.busy or
        // scrolling a partly hidden row. The action runs only if the zone equals the one recorded
        // on press, so sliding off a key cancels it. The mark is cleared in every case.
        super.onPointerReleased(px, py);
        int hit = this.hitTest(px, py);
        if (this.pressedKey == hit && this.pressedKey != 0) {
            if (hit == 7) {
                BuddyList.getInstance().handleScrollEnd(py - BuddyList.getInstance().getAbsoluteY());
            } else if (8 == hit) {
                MainMenuPage.getInstance().openItemAt(py - BuddyList.getInstance().getAbsoluteY());
            } else {
                this.executeAction(hit);
            }
        }

        this.setPressedKey(0);
    }

    /**
     * The action is chosen by pressedKey, not by the hit argument; onPointerReleased has already
     * checked that they match. The soft keys work as in onKeyPressed but clear the mark first.
     * With a single command, the left key does nothing.
     */
    public final void executeAction(int hit) {
        if (this.pressedKey == 1) {
            this.setPressedKey(0);
            if (MainCanvas.getOverlay() != null) {
                MainCanvas.getOverlay().onKeyPressed(Config.keySoftLeft);
                return;
            }

            if (this.commandIds.length == 2) {
                this.fireCommand(this.commandIds[0]);
                return;
            }

            if (this.commandIds.length > 1) {
                this.openMenu();
                return;
            }
        } else if (this.pressedKey == 2) {
            this.setPressedKey(0);
            if (MainCanvas.getOverlay() != null) {
                MainCanvas.closeOverlay();
                return;
            }

            if (this.commandIds.length > 0) {
                this.fireCommand(this.commandIds[this.commandIds.length - 1]);
                return;
            }
        } else {
            // With an overlay shown, the arrows do nothing. On the main menu page, the current
            // tab's kind decides the action: 1 or 3 page the buddy list, 4 sends keyCodeUp and
            // then pages conversations up, and 5 or 6 call scrollDown. notifyParent runs only on
            // the scrollDown paths or for any other kind.
            if (this.pressedKey == 3) {
                ItemPanel list = this.parent2;
                if (MainCanvas.getOverlay() != null) {
                    return;
                }

                if (this instanceof SoftKeyBar) {
                    if (this instanceof MainMenuPage) {
                        MainMenuPage page;
                        if ((list = (page = (MainMenuPage) this).tabs[MainMenuPage.currentTab]).kind == 3 || list.kind == 1) {
                            BuddyList.getInstance().pageByDirection(0);
                            return;
                        }

                        if (list.kind == 4) {
                            this.onKeyPressed(Config.keyCodeUp);
                            ConversationList.getInstance().pageUp();
                            return;
                        }

                        if (list.kind == 5 || list.kind == 6) {
                            this.scrollDown();
                        }
                    } else {
                        this.scrollDown();
                    }
                }

                list.notifyParent();
                return;
            }

            // Mirrors zone 3 with direction 1, pageDown and scrollUp. Kind 4 does not send
            // keyCodeUp here.
            if (this.pressedKey == 4) {
                ItemPanel list = this.parent2;
                if (MainCanvas.getOverlay() != null) {
                    return;
                }

                if (this instanceof SoftKeyBar) {
                    if (this instanceof MainMenuPage) {
                        MainMenuPage page;
                        if ((list = (page = (MainMenuPage) this).tabs[MainMenuPage.currentTab]).kind == 3 || list.kind == 1) {
                            BuddyList.getInstance().pageByDirection(1);
                            return;
                        }

                        if (list.kind == 4) {
                            ConversationList.getInstance().pageDown();
                            return;
                        }

                        if (list.kind == 5 || list.kind == 6) {
                            this.scrollUp();
                        }
                    } else {
                        this.scrollUp();
                    }
                }

                list.notifyParent();
                return;
            }

            if (this.pressedKey == 5) {
                MainMenuPage.getInstance().onKeyPressed(Config.keyCodeLeft);
                return;
            }

            if (this.pressedKey == 6) {
                MainMenuPage.getInstance().onKeyPressed(Config.keyCodeRight);
                return;
            }

            if (this.pressedKey == 100) {
                MainMenuPage.getInstance().selectTab(BarPanel.firstIndex);
                return;
            }

            // On a MainScreen, zone 101 opens a ScrollMenu built from the screen's labels and
            // commandIds, but only when the key is 67; other keys do nothing. Other bars replay
            // the fire key.
            if (this.pressedKey == 101) {
                if (this instanceof MainScreen) {
                    MainScreen screen;
                    if ((screen = (MainScreen) this).key == 67) {
                        ScrollMenu menu = new ScrollMenu(this, this.getClass().getName(), screen.labels, screen.commandIds);
                        MainCanvas.setOverlay(menu);
                    }
                    return;
                }

                MainCanvas.instance.keyPressed(Config.keyFire);
            }
        }

    }

    /**
     * Moves the view toward the end of the list (scrollOffset grows). When key is 15, it only
     * forwards key 57, and only for a selected ContactListBox.
     */
    private void scrollUp() {
        if (this instanceof MainScreen && ((MainScreen) this).key == 15) {
            if (this.parent2 instanceof ContactListBox && this.parent2.selected) {
                MainCanvas.instance.keyPressed(57);
            }

            return;
        }

        if (this.parent2.getSelectedIndex() >= 0) {
            int selected;
            int previous = selected = this.parent2.getSelectedIndex();
            // When the last item is selected, or the list has a single item, nothing changes.
            if (selected < this.parent2.count - 1 && this.parent2.count > 1) {
                // If more than a view remains below the selected item's top, the new selection is
                // the item spanning that top plus one view. If that item is visible, its bottom is
                // aligned with the view bottom. Example: view 100, offset 0, item at y 90 with
                // height 40 gives offset 30. Otherwise the last item is selected and its bottom is
                // aligned with the view bottom.
                if (this.parent2.getHeight2() - this.parent2.items[selected].y > this.parent2.height) {
                    int target = this.parent2.items[selected].y + this.parent2.height;
                    int offset = this.parent2.scrollOffset + this.parent2.height;

                    for (int i = selected; i <= this.parent2.count - 1; ++i) {
                        if (this.parent2.items[i].y <= target && this.parent2.items[i].y + this.parent2.items[i].height >= target) {
                            selected = i;
                            break;
                        }
                    }

                    if (this.parent2.items[selected].y - this.parent2.scrollOffset < this.parent2.height && this.parent2.items[selected].y + this.parent2.items[selected].height - this.parent2.scrollOffset > 0) {
                        offset = this.parent2.items[selected].y + this.parent2.items[selected].height - this.parent2.height;
                    }

                    this.parent2.setScrollOffset(offset);
                } else {
                    selected = this.parent2.count - 1;
                    this.parent2.setScrollOffset(this.parent2.items[selected].y + this.parent2.items[selected].height - this.parent2.height);
                }

                this.parent2.setSelectedIndex(selected, false);
                // On tab 3 the previous row wraps again and the new row is unwrapped; then offsets
                // are reassigned across the list.
                if (this instanceof MainMenuPage && MainMenuPage.currentTab == 3 && previous != selected) {
                    ((TextIconItem) this.parent2.items[previous]).wrapText = true;
                    ((TextIconItem) this.parent2.items[selected]).wrapText = false;
                    ArticleBrowser.getInstance().assignOffsets(this.parent2);
                }

                return;
            }

            return;
        }

        int offset = this.parent2.scrollOffset + this.parent2.height - Config.lineHeight;
        if (this.parent2.count <= 0) {
            return;
        }

        if (this.parent2.items[this.parent2.count - 1].y + this.parent2.items[this.parent2.count - 1].height - this.parent2.scrollOffset <= this.parent2.height) {
            return;
        }

        if (this.parent2.items[this.parent2.count - 1].y + this.parent2.items[this.parent2.count - 1].height - this.parent2.height > 0) {
            offset = Math.min(offset, this.parent2.items[this.parent2.count - 1].y + this.parent2.items[this.parent2.count - 1].height - this.parent2.height);
        }

        this.parent2.setScrollOffset(offset);
    }

    /**
     * Moves the view toward the start of the list. When key is 15, it only forwards key 51 for a
     * selected ContactListBox.
     */
    private void scrollDown() {
        if (this instanceof MainScreen && ((MainScreen) this).key == 15) {
            if (this.parent2 instanceof ContactListBox && this.parent2.selected) {
                MainCanvas.instance.keyPressed(51);
            }

            return;
        }

        if (this.parent2.getSelectedIndex() >= 0) {
            int selected;
            int previous = selected = this.parent2.getSelectedIndex();
            // Index 0 is left unchanged. If the selected item's top lies below one view height,
            // the new selection is the first item spanning its bottom minus one view, and the
            // offset drops by a view. If that item's top is clipped, its bottom is aligned with
            // the view bottom instead. Otherwise the first item is selected and the offset goes to
            // zero.
            if (selected < this.parent2.count && selected >= 1 && this.parent2.count > 1) {
                if (this.parent2.items[selected].y > this.parent2.height) {
                    int target = this.parent2.items[selected].y + this.parent2.items[selected].height - this.parent2.height;
                    int offset = this.parent2.scrollOffset - this.parent2.height;

                    for (int i = 0; i <= selected; ++i) {
                        if (this.parent2.items[i].y <= target && this.parent2.items[i].y + this.parent2.items[i].height >= target) {
                            selected = i;
                            break;
                        }
                    }

                    if (this.parent2.items[selected].y - this.parent2.scrollOffset < 0 && this.parent2.items[selected].y + this.parent2.items[selected].height - this.parent2.scrollOffset > 0) {
                        offset = this.parent2.items[selected].y + this.parent2.items[selected].height - this.parent2.height;
                    }

                    this.parent2.setScrollOffset(offset);
                } else {
                    selected = 0;
                    this.parent2.setScrollOffset(0);
                }

                this.parent2.setSelectedIndex(selected, false);
                if (this instanceof MainMenuPage && MainMenuPage.currentTab == 3 && previous != selected) {
                    ((TextIconItem) this.parent2.items[previous]).wrapText = true;
                    ((TextIconItem) this.parent2.items[selected]).wrapText = false;
                    ArticleBrowser.getInstance().assignOffsets(this.parent2);
                }

                return;
            }

            return;
        }

        int offset = this.parent2.scrollOffset - this.parent2.height + Config.lineHeight;
        if (this.parent2.count <= 0) {
            return;
        }

        if (this.parent2.scrollOffset <= 0) {
            return;
        }

        if (this.parent2.scrollOffset >= 0) {
            offset = Math.min(offset, this.parent2.scrollOffset);
        }

        this.parent2.setScrollOffset(offset);
    }
}
