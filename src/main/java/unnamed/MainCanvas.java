/*
 * Full-screen canvas that owns what is shown: a main screen panel, an optional overlay panel drawn
 * and fed input ahead of it, and a tip bar for popup messages that is created on first use. launch
 * makes the single instance, shows it and starts its thread. Every 100 ms, while the canvas is
 * current, that thread drops registered components whose isAlive returns false. Key and pointer
 * events go to the overlay when one is set, else to the main screen, with pointer coordinates made
 * local by subtracting the panel's x and y. Any Throwable raised while painting or handling input
 * is caught and dropped.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * The static accessors below read this without a null check, so they need launch to have run
     * and destroy not to have run yet.
     */
    public static MainCanvas instance;
    public static Display display;
    public static Image commitImage;
    public Panel mainScreen;
    public Panel overlay;
    public ScrollingTipBar dialog;
    public Vector components = new Vector(10);
    /**
     * Set only in the constructor; sizeChanged re-enters full-screen mode but does not update
     * these values.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public boolean running = false;
    public static int pointerX = 0;
    public static int pointerY = 0;

    private MainCanvas() {
        // Full-screen mode is set before the size is read, so the stored size covers the whole
        // display.
        this.setFullScreenMode(true);
        screenHeight = this.getHeight();
        screenWidth = this.getWidth();
    }

    public static final void launch(MIDlet midlet) {
        if (instance == null) {
            instance = new MainCanvas();
        }

        // The display is looked up and made current on every launch, even when the instance
        // already exists.
        display = Display.getDisplay(midlet);
        display.setCurrent(instance);
        try {
            // If loading fails, the error is dropped and commitImage keeps its previous value.
            commitImage = Image.createImage("/commit.png");
        } catch (Exception e) {
        }
        if (!instance.running) {
            (new Thread(instance)).start();
        }

    }

    public final void destroy() {
        // Drops every reference so that static accessors such as getTopScreen can no longer reach
        // the panels.
        dialog = null;
        mainScreen = null;
        overlay = null;
        instance = null;
        display = null;
    }

    public final void sizeChanged(int w, int h) {
        this.setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        try {
            // State 0 draws a splash: fill the screen, then the image centred horizontally, e.g.
            // height 320, image 100 and font 16 give a top of (320 - 100 - 32 - 10) / 5 = 35.
            if (ScreenController.state == 0) {
                g.clipRect(0, 0, screenWidth, screenHeight);
                g.setColor(15137279);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(commitImage, screenWidth / 2, (screenHeight - commitImage.getHeight() - (Config.plainFont.getHeight() << 1) - 10) / 5, Graphics.HCENTER | Graphics.TOP);
            }

            int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
            // A clip height of 144 is widened to the full screen height
            if (clipHeight == 144) {
                clipHeight = screenHeight;
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            // When the clip lies strictly inside the overlay, only the overlay is painted; a clip
            // that touches or crosses an overlay edge also repaints the layers beneath it.
            if (this.overlay != null && clipX > this.overlay.x && clipY > this.overlay.y && clipX + clipWidth < this.overlay.x + this.overlay.width && clipY + clipHeight < this.overlay.y + this.overlay.height) {
                this.overlay.paint(g);
                return;
            }

            // Painting order is main screen, then tip bar, then overlay, so each later layer
            // covers the earlier ones.
            if (mainScreen != null) {
                mainScreen.paint(g);
            }

            if (dialog != null) {
                dialog.paint(g);
            }

            if (this.overlay != null) {
                this.overlay.paint(g);
            }
        } catch (Throwable e) {
        }

    }

    public final void showPopup(String message, int messageType, int x, int y, int w, int h, int bgColor, int textColor) {
        // The tip bar is made once and registered for ticking once; later calls only recolour it,
        // move it and add a message.
        if (dialog == null) {
            dialog = new ScrollingTipBar();
            addComponent(dialog);
        }
        dialog.color = bgColor;
        dialog.textColor = textColor;
        dialog.setBounds(x, y, w, h);
        addItem(message, messageType);
    }

    public final void addItem(String message, int messageType) {
        if (dialog != null && message != null) {
            boolean isNew = true;

            String existing;
            // A message whose text is already shown is not added again, even if its type differs.
            for (int index = dialog.getMessageCount() - 1; index >= 0; --index) {
                if ((existing = dialog.getMessage(index)) != null && existing.equals(message)) {
                    isNew = false;
                    break;
                }
            }

            if (isNew) {
                dialog.addMessage(message, messageType);
            }

        }
    }

    public final void removeItem(String message) {
        if (dialog != null) {
            String existing;
            // Searching from the end removes only the last matching message, and at most one.
            for (int index = dialog.getMessageCount() - 1; index >= 0; --index) {
                if ((existing = dialog.getMessage(index)) != null && existing.equals(message)) {
                    dialog.removeMessage(index);
                    return;
                }
            }
        }

    }

    public final void removeItemAt(int index) {
        if (dialog != null) {
            dialog.removeMessage(index);
        }

    }

    public final void closeDialog() {
        if (dialog != null) {
            // Scrolling is stopped before the reference is dropped; the next showPopup builds a
            // fresh tip bar.
            dialog.scrolling = false;
            dialog = null;
        }

    }

    public final int getContentWidth() {
        // While a tip bar exists, the space to its left (its absolute x) is the usable width.
        return dialog != null ? dialog.getAbsoluteX() : screenWidth;
    }

    public final boolean hasItems() {
        return dialog != null && dialog.getMessageCount() > 0;
    }

    public final void pointerPressed(int x, int y) {
        try {
            // All touch input is ignored while PrinofenMIDlet.soundOn is set.
            if(PrinofenMIDlet.soundOn) return;

            // In state 9, a tap in the bottom row with x from 0 to 50 is turned into
            // keyPressed(-6) and goes no further.
            if (ScreenController.state == 9 && x >= 0 && x <= 50 && y > screenHeight - Config.rowHeight) {
                this.keyPressed(-6);
                return;
            }

            Config.busy = false;
            pointerX = x;
            pointerY = y;
            // Taps at or below barTop count as bottom-bar taps, e.g. height 320 and rowHeight 30
            // give y of 290 or more; a PagedChoiceForm overlay narrows the bar to one font height.
            int barTop = screenHeight - Config.rowHeight;
            if (instance.overlay != null && instance.overlay instanceof PagedChoiceForm) {
                barTop = screenHeight - Config.plainFont.getHeight();
            }

            if (y >= barTop) {
                PagedChoiceForm form;
                // A bar tap goes to the overlay only when it is a PagedChoiceForm of type 2;
                // otherwise it goes to the main screen, even while an overlay is open.
                if (instance.overlay instanceof PagedChoiceForm && (form = (PagedChoiceForm) instance.overlay).type == 2) {
                    form.onPointerPressed(x, y);
                } else {
                    instance.mainScreen.onPointerPressed(x - instance.mainScreen.x, y - instance.mainScreen.y);
                }
            } else if (instance.overlay != null) {
                Panel top = instance.overlay;
                if (top.contains(x - top.x, y - top.y)) {
                    top.onPointerPressed(x - top.x, y - top.y);
                } else {
                    // A tap outside the overlay clears any pressed item, closes the overlay and is
                    // not passed to the main screen.
                    if (ItemPanel.pressedComponent != null) {
                        ItemPanel.pressedComponent.setActive(false);
                        ItemPanel.pressedComponent = null;
                    }

                    closeOverlay();
                }
            } else {
                instance.mainScreen.onPointerPressed(x - instance.mainScreen.x, y - instance.mainScreen.y);
                MainMenuPage menuPage;
                // After a main-screen tap, the menu page, if present, reapplies the menu kind of
                // its current tab.
                if ((menuPage = MainMenuPage.getInstance()) != null) {
                    menuPage.setMenu(menuPage.tabs[MainMenuPage.currentTab].kind);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Reports the position as a release to a panel, choosing the target by the same bar and
     * overlay rules as a press.
     */
    public final void onPointerDragged(int x, int y) {
        try {
            if(PrinofenMIDlet.soundOn) return;

            int barTop = screenHeight - Config.rowHeight;
            if (instance.overlay != null && instance.overlay instanceof PagedChoiceForm) {
                barTop = screenHeight - Config.plainFont.getHeight();
            }

            Panel top;
            if (y >= barTop) {
                // Bar-area releases always go to the main screen, whatever overlay is open.
                instance.mainScreen.onPointerReleased(x - instance.mainScreen.x, y - instance.mainScreen.y);
                return;
            }

            if (instance.overlay != null) {
                top = instance.overlay;
                if (top.contains(x - top.x, y - top.y)) {
                    top.onPointerReleased(x - top.x, y - top.y);
                    return;
                }
            }

            // Also reached when an overlay exists but the point lies outside it.
            instance.mainScreen.onPointerReleased(x - instance.mainScreen.x, y - instance.mainScreen.y);
        } catch (Throwable e) {
        }
    }

    public final void keyPressed(int keyCode) {
        // As with a tap, any key press clears Config.busy before it is dispatched.
        Config.busy = false;

        try {
            if (overlay != null) {
                overlay.onKeyPressed(keyCode);
            } else if (mainScreen != null) {
                mainScreen.onKeyPressed(keyCode);
            }
        } catch (Throwable e) {
        }
    }

    public final void keyReleased(int keyCode) {
    }

    public final void keyRepeated(int keyCode) {
        try {
            if (overlay != null) {
                overlay.onKeyRepeated(keyCode);
            } else if (mainScreen != null) {
                mainScreen.onKeyRepeated(keyCode);
            }
        } catch (Throwable e) {
        }

    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
    }

    public static final Panel getTopScreen() {
        // The overlay, when set, takes precedence as the screen that receives input.
        return instance.overlay != null ? instance.overlay : instance.mainScreen;
    }

    public static final Panel getMainScreen() {
        return instance.mainScreen;
    }

    public static final void setMainScreen(Panel screen) {
        instance.mainScreen = screen;
        instance.repaint();
    }

    public static final Panel getOverlay() {
        return instance.overlay;
    }

    public static final void setOverlay(Panel screen) {
        instance.overlay = screen;
        instance.repaint();
    }

    public static final void closeOverlay() {
        // Closing an overlay also clears MainScreen.faceRequested.
        MainScreen.faceRequested = false;
        instance.overlay = null;
        instance.repaint();
    }

    public static final void addComponent(Component component) {
        // Registering the same component twice has no effect.
        if (!instance.components.contains(component)) {
            instance.components.addElement(component);
        }
    }

    public final void run() {
        running = true;

        while (running) {
            try {
                // Ticks every 100 ms and skips the removal pass while another displayable is
                // current.
                Thread.sleep(100L);
            } catch (Throwable e) {
            }

            if (display.getCurrent() != this) {
                continue;
            }
            // Drop components that report they no longer need ticking
            for (int index = components.size() - 1; index >= 0; --index) {
                Component component = (Component) components.elementAt(index);

                try {
                    if (!component.isAlive()) {
                        components.removeElementAt(index);
                    }
                } catch (Throwable e) {
                }
            }
        }

        // Once the loop ends, the canvas clears its references.
        this.destroy();
    }

    public static final void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }
}
