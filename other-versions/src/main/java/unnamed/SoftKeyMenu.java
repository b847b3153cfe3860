package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * labels and actions are parallel arrays. The last entry belongs to the right soft key. The first
 * entry belongs to the left soft key, which opens a menu when there are more than two entries.
 */
public class SoftKeyMenu extends RoundedPanel {
    /**
     * 0x21 sets bit 0x1, so labels sit flush against the edges rather than centred on them. The
     * arrays are kept as given.
     */
    public SoftKeyMenu(String[] label, int[] action, int defaultAction) {
        this.font2 = UiConstants.smallFont;
        this.labels = new String[0];
        this.actions = new int[0];
        this.defaultAction = -1;
        this.padding = 2;
        this.alignFlags = 0x21;

        this.labels = label;
        this.actions = action;
        this.defaultAction = defaultAction;
    }

    public final int getTopY() {
        return this.height - UiConstants.barHeight;
    }

    public final void notifyAction(int action) {
        if (this.listener != null) {
            listener.onPositionChanged(1, action);
        }
    }

    /**
     * Repaints only a 7×9 area at the bar centre, where the scroll arrows are drawn.
     */
    public final void requestParentRepaint(Container parent) {
        int x = width / 2 - 4;
        int y = height - UiConstants.barHeight / 2 - 5;
        GameCanvas.instance.repaint(x, y, 7, 9);
    }

    /**
     * Draws an up and a down arrow whose shades show the scroll position. Nothing is drawn when
     * the content fits.
     */
    public void paintScrollBar(Graphics g) {
        Container activeScreen = GameCanvas.getActiveScreen().parent2;
        if (activeScreen != null) {
            int scrollRange = activeScreen.getHeight2() - activeScreen.height;
            if (scrollRange <= 0) {
                return;
            }

            // Stays within 0..255 only while scrollOffset is within 0..scrollRange. For example,
            // offset 50 of 200 gives 63, so the up arrow gets RGB (192,192,255) and the down arrow
            // (63,63,255).
            int shade = activeScreen.scrollOffset * 255 / scrollRange;
            int bgColor2 = (255 - shade << 16) + (255 - shade << 8) + 255;
            int bgColor1 = (shade << 16) + (shade << 8) + 255;
            int arrowSize = (g.getFont().getHeight() - 3) / 2;
            int x = (width - arrowSize - 1) / 2;
            int y = height - UiConstants.barHeight + (UiConstants.barHeight - arrowSize * 2 - 1) / 2;

            int i;
            for (g.setColor(bgColor2), i = 0; i < arrowSize; ++i) {
                g.drawLine(x - i, y + i, x + i, y + i);
            }

            y += 2 * arrowSize + 1;

            for (g.setColor(bgColor1), i = 0; i < arrowSize; ++i) {
                g.drawLine(x - i, y - i, x + i, y - i);
            }
        }
    }

    public final void paintLabels(Graphics g) {
        g.setFont(this.font2);
        g.setColor(16777215);
        final int softButtonY = height - UiConstants.smallFont.getHeight() - 1;

        // Returns before drawing any label while no MIDlet instance exists.
        if (PrinofenMIDlet.instance == null) {
            return;
        }
        if ((actions != null) && (actions.length > 0)) {
            String leftSoftKeyLable;
            // While a popup is open, the soft keys read Cancel and OK instead of their own labels.
            if (GameCanvas.getOverlay() != null) {
                leftSoftKeyLable = PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_CANCEL");
            } else {
                leftSoftKeyLable = labels[(actions.length - 1)];
            }

            int leftSofKeyLableWidth = (font2.stringWidth(leftSoftKeyLable));
            if ((alignFlags & 0x1) != 0) {
                GameCanvas.drawText(g, leftSoftKeyLable, width - padding - leftSofKeyLableWidth, softButtonY, 20);
            } else {
                GameCanvas.drawText(g, leftSoftKeyLable, width - padding - leftSofKeyLableWidth / 2, softButtonY, 20);
            }
        }

        if ((actions != null) && (actions.length > 1)) {
            String rightSoftKeyLable;
            if (GameCanvas.getOverlay() != null) {
                rightSoftKeyLable = PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_OK");
            } else if (actions.length == 2) {
                rightSoftKeyLable = labels[0];
            } else {
                rightSoftKeyLable = PrinofenMIDlet.instance.screen.getString("COMPONENT_TEXT.TEXT_MENU");
            }

            int rightSoftKeyLableWidth = (font2.stringWidth(rightSoftKeyLable));
            if ((alignFlags & 0x1) != 0) {
                GameCanvas.drawText(g, rightSoftKeyLable, padding, softButtonY, 20);
                return;
            }

            GameCanvas.drawText(g, rightSoftKeyLable, padding - rightSoftKeyLableWidth / 2, softButtonY, 20);
        }
    }

    public final void setFocus(int index) {
        if (focusedItem != index) {
            focusedItem = index;
            GameCanvas.instance.repaint(0, height - UiConstants.barHeight, width, UiConstants.barHeight);
        }
    }

    /**
     * Soft keys are always consumed. Any other key is consumed only when it maps to game action 8
     * (FIRE).
     */
    public boolean keyPressed(int keyCode) {
        if (super.keyPressed(keyCode)) {
            return true;
        }

        if (keyCode == UiConstants.leftSoftKey) {
            if (GameCanvas.getOverlay() != null) {  // 有popup弹出时，左键交给popup处理
                ((PopupMenu)GameCanvas.getOverlay()).selectPrevious();
            } else if (actions.length == 2) {
                // With a single action, the left soft key does nothing.
                notifyAction(actions[0]);
            } else if (actions.length > 2) {
                this.showMenu();
            }
        } else if (keyCode == UiConstants.rightSoftKey) {
            if (GameCanvas.getOverlay() != null) {  // 有popup弹出时，按右键取消当前弹出
                GameCanvas.clearOverlay();
            } else if (actions.length > 0) {
                notifyAction(actions[actions.length - 1]);
            }
        } else {
            int gameAction = GameCanvas.instance.getGameAction(keyCode);
            if (gameAction != 8) {
                return false;
            }

            this.keyOk();
        }

        return true;
    }

    /**
     * When one of exactly two labels is blank, the other's action fires. Otherwise, with no
     * default, two labels fire the first action; more labels open the menu only if the first label
     * is non-blank. A set defaultAction is sent as the action value itself, not as an index.
     */
    private void keyOk() {
        if (labels.length == 2 && (labels[0].trim().equals("") || labels[1].trim().equals(""))) {
            if (labels[0].trim().equals("")) {
                notifyAction(actions[1]);
            } else {
                notifyAction(actions[0]);
            }
        } else if (defaultAction == -1) {
            if (labels.length == 2) {
                notifyAction(actions[0]);
            } else if (labels.length > 1) {
                if (labels[0].trim().length() > 0) {
                    showMenu();
                }
            }
        } else {
            notifyAction(defaultAction);
        }
    }

    /**
     * Focus 1 is the left key, 2 the right, 0 any other key. setFocus repaints only on change.
     */
    public final boolean keyReleased(int keyCode) {
        if(super.keyReleased(keyCode)) {
            return true;
        } else if (keyCode == UiConstants.leftSoftKey) {
            this.setFocus(1);
            return true;
        } else if (keyCode == UiConstants.rightSoftKey) {
            this.setFocus(2);
            return true;
        } else {
            this.setFocus(0);
            return false;
        }
    }

    public final PopupMenu createMenu() {
        return new PopupMenu(this);
    }

    /**
     * Builds a new PopupMenu each time, replacing any overlay already shown.
     */
    public final void showMenu() {
        this.menuScreen = createMenu();
        GameCanvas.setOverlay(menuScreen);
    }

    public Font font2;
    public int padding;
    public ScrollListener listener;
    public String[] labels;
    public int[] actions;
    public int defaultAction;
    public byte alignFlags;
    public int focusedItem;
    public PopupMenu menuScreen;
}
