/*
 * Runs a single full-screen MIDP canvas that draws a base screen, an optional scrolling text panel
 * and an optional overlay on top. Key presses go to the overlay when one is set, and otherwise to
 * the base screen. start2 must run before any static accessor, since they all read instance. A
 * thread started by start2 polls every 100 ms while the canvas is showing. It asks each queued
 * Widget whether it is still interactive and drops those that are not. The panel is created on the
 * first showPanel and queued as one of these tasks.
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
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * Set by start2 and cleared by release when the polling thread ends; a later start2 then
     * builds a fresh canvas.
     */
    public static GameCanvas instance;
    public static Display display;
    /**
     * Base screen; it gets keys only while overlay is null.
     */
    public RoundedPanel current;
    /**
     * Drawn last and given keys first, so it acts as a modal layer over current.
     */
    public RoundedPanel overlay;
    public MarqueeLabel panel;
    /**
     * Widgets polled by run; addTask keeps out duplicates.
     */
    public Vector pending = new Vector(10);
    /**
     * Filled by the constructor after switching to full-screen mode, so they hold the full-screen
     * size.
     */
    public static int width;
    public static int height;
    public boolean running = false;
    public boolean hidden = false;
    public boolean showMemory = false;
    public boolean showVersion = false;
    public boolean showWelcome = true;
    public String welcomeText = "";

    private GameCanvas() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
    }

    public static void start2(MIDlet midlet) {
        if (instance == null) {
            instance = new GameCanvas();
        }

        display = Display.getDisplay(midlet);
        display.setCurrent(instance);
        // running turns true only inside run, so this test stops a second thread only once the
        // first has begun.
        if (!instance.running) {
            new Thread(instance).start();
        }

    }

    private void release() {
        this.panel = null;
        this.current = null;
        this.overlay = null;
        instance = null;
        display = null;
    }

    public final void paint(Graphics graphics) {
        try {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight;
            // A clip exactly 144 pixels tall is stretched to the full canvas height before
            // anything is drawn.
            if ((clipHeight = graphics.getClipHeight()) == 144) {
                clipHeight = height;
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            // a clip lying fully inside the overlay only needs the overlay redrawn
            if (this.overlay == null || clipX <= this.overlay.left || clipY <= this.overlay.top
                    || clipX + clipWidth >= this.overlay.left + this.overlay.width
                    || clipY + clipHeight >= this.overlay.top + this.overlay.height) {
                if (this.current != null) {
                    this.current.paint(graphics);
                }

                if (this.panel != null) {
                    this.panel.paint(graphics);
                }

                if (this.overlay != null) {
                    this.overlay.paint(graphics);
                }

                if (this.showMemory) {
                    // Sizes are bytes divided by 1000, so 512000 free of 2048000 total shows as
                    // 512K/2048K, drawn top-left (anchor 20 is TOP|LEFT).
                    drawText(graphics,
                            StringUtil.concat(new String[]{Long.toString(Runtime.getRuntime().freeMemory() / 1000L), "K/", Long.toString(Runtime.getRuntime().totalMemory() / 1000L), "K"}), 0, 0, 20);
                }

                if (this.showVersion) {
                    drawText(graphics, ConfigSession.mobileNo, 0, 0, 20);
                }

                if (this.showWelcome) {
                    // The text's left edge sits at mid-width, such as x = 120 on a 240-pixel
                    // screen. The paint then waits one second and clears the flag, so the greeting
                    // appears in one paint only.
                    drawText(graphics, this.welcomeText, width >> 1, 0, 20);

                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ignore) {
                    }

                    this.showWelcome = false;
                }
                return;
            }

            // For example, with an overlay at left 10 and width 100, a clip from x 20 to 90 lies
            // strictly inside on that axis; if the vertical test also holds, only the overlay is
            // repainted.
            this.overlay.paint(graphics);
        } catch (Throwable e) {
            // A failure while drawing is printed and swallowed, so later repaints still run.
            Throwable ex = e;
            ex.printStackTrace();
        }

    }

    /**
     * Creates and queues the panel on first use, then restyles and resizes it and adds the text.
     */
    public final void showPanel(String text, int id, int x, int y, int panelWidth, int panelHeight, int startOffset, int textColor) {
        if (this.panel == null) {
            this.panel = new MarqueeLabel();
            addTask(this.panel);
        }

        this.panel.startOffset = startOffset;
        this.panel.textColor = textColor;
        this.panel.setBounds(x, y, panelWidth, panelHeight);
        this.addLine(text, id);
    }

    public final void addLine(String text, int position) {
        if (this.panel != null && text != null) {
            boolean isNewLine = true;

            // Compares every line with equals, so a string already shown is not added twice; null
            // text is ignored.
            for (int i = this.panel.getCount() - 1; i >= 0; --i) {
                String itemText;
                if ((itemText = this.panel.getItem(i)) != null && itemText.equals(text)) {
                    isNewLine = false;
                    break;
                }
            }

            if (isNewLine) {
                this.panel.addItem(text, position);
            }

        }
    }

    public final void removeLine(String text) {
        if (this.panel != null) {
            // Because the scan runs from the end, only the last matching line is removed.
            for (int i = this.panel.getCount() - 1; i >= 0; --i) {
                String itemText;
                if ((itemText = this.panel.getItem(i)) != null && itemText.equals(text)) {
                    this.panel.removeItem(i);
                    break;
                }
            }
        }
    }

    public final void removeLineAt(int index) {
        if (this.panel != null) {
            this.panel.removeItem(index);
        }
    }

    public final void closePanel() {
        if (this.panel != null) {
            // The label stays in pending; the run loop drops it only once its isInteractive
            // returns false.
            this.panel.looping = false;
            this.panel = null;
        }
    }

    public final int getPanelWidth() {
        // Falls back to the canvas width when no panel exists.
        return this.panel != null ? this.panel.getWidth() : width;
    }

    public final boolean hasPanelLines() {
        return this.panel != null && this.panel.getCount() > 0;
    }

    public final void keyPressed(int keyCode) {
        // 42 is the star key, which is swallowed once PrinofenMIDlet.started is set; keyRepeated
        // has no such filter.
        if (keyCode == 42 && PrinofenMIDlet.started) {
            return;
        }
        try {
            if (this.overlay != null) {
                this.overlay.keyPressed(keyCode);
            } else if (this.current != null) {
                this.current.keyPressed(keyCode);
            }
        } catch (Throwable e) {
            Throwable ex = e;
            ex.printStackTrace();
        }

    }

    public final void keyReleased(int keyCode) {
    }

    public final void keyRepeated(int keyCode) {
        try {
            if (this.overlay != null) {
                this.overlay.keyRepeated(keyCode);
            } else if (this.current != null) {
                this.current.keyRepeated(keyCode);
            }
        } catch (Throwable e) {
            Throwable ex = e;
            ex.printStackTrace();
        }

    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Like every static accessor here, this dereferences instance and throws NullPointerException
     * before start2 or after release.
     */
    public static RoundedPanel getActiveScreen() {
        return GameCanvas.instance.overlay != null ? GameCanvas.instance.overlay
                : GameCanvas.instance.current;
    }

    public static RoundedPanel getCurrent() {
        return GameCanvas.instance.current;
    }

    public static void setCurrent(RoundedPanel panel) {
        GameCanvas.instance.current = panel;
        GameCanvas.instance.repaint();
    }

    public static RoundedPanel getOverlay() {
        return GameCanvas.instance.overlay;
    }

    public static void setOverlay(RoundedPanel panel) {
        GameCanvas.instance.overlay = panel;
        GameCanvas.instance.repaint();
    }

    public static void clearOverlay() {
        GameCanvas.instance.overlay = null;
        GameCanvas.instance.repaint();
    }

    public static void addTask(Widget task) {
        // contains compares with equals, so a widget queued twice is polled once.
        if (!GameCanvas.instance.pending.contains(task)) {
            GameCanvas.instance.pending.addElement(task);
        }
    }

    public final void run() {
        this.running = true;

        while (this.running) {
            try {
                Thread.sleep(100L);
            } catch (Throwable ignore) {
            }

            // Nothing is polled while another Displayable is showing.
            if (display.getCurrent() != this) {
                continue;
            }

            // tasks that report false are done and dropped
            for (int i = pending.size() - 1; i >= 0; --i) {
                // Walking backwards means removeElementAt(i) shifts only entries already visited.
                Widget task = (Widget) pending
                        .elementAt(i);
                try {
                    if (!task.isInteractive()) {
                        pending.removeElementAt(i);
                    }
                } catch (Throwable t) {
                    // A task that throws is printed and kept, so it is asked again on the next
                    // pass.
                    Throwable e = t;
                    e.printStackTrace();
                }
            }
        }

        // Clears the panels and the static instance and display once the loop ends.
        this.release();
    }

    public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    public final void showNotify() {
        // Writes through the static instance rather than this; both are the same object while the
        // singleton is live.
        instance.hidden = false;
    }

    public final void hideNotify() {
        instance.hidden = true;
    }
}
