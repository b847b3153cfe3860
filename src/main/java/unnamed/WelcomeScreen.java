/*
 * Shows up to six centred text lines on a plain background, adding a back label in the lower-right
 * corner when ScreenController.state is 80. The constructor registers the screen with MainCanvas
 * and computes the starting text position. Each call to isAlive requests a repaint and returns the
 * static active2 flag, so the screen is redrawn whenever it is polled.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import javax.microedition.lcdui.Graphics;

public final class WelcomeScreen extends MainScreen {

    public String[] lines = new String[6];
    public int selection;
    private int textY;
    private int textX;
    public static boolean active2 = true;

    public WelcomeScreen() {
        super((byte) 83, (byte) 1, "欢迎使用飞信",
                new String[]{"返回"}, new int[]{0}, 0);
        MainCanvas.addComponent((Component) this);
        // Horizontal centre of the screen, used with the HCENTER anchor.
        textX = x + (width >> 1);
        // Offset from y by half the space left after six line heights.
        textY = y + ((height - Config.plainFont.getHeight() * 6) >> 1);
        listener = this;
    }

    public final boolean onKeyPressed(int keyCode) {
        return super.onKeyPressed(keyCode);
    }

    public final boolean isAlive() {
        MainCanvas.instance.repaint();
        return active2;
    }

    public final void paint(Graphics g) {
        g.clipRect(0, 0, width, height);
        g.setColor(0xE6F9FF);
        g.fillRect(0, 0, width, height);
        g.setFont(Config.plainFont);
        g.setColor(0x797876);
        paintLines(g);
        if (ScreenController.state == 80) {
            g.drawString(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_BACK"), MainCanvas.screenWidth - Config.plainFont.stringWidth(PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TEXT_BACK")), MainCanvas.screenHeight - Config.plainFont.getHeight(), 0);
        }
    }

    /**
     * Stops at the first null line, advances textY one font height per line, then resets it so the
     * next paint starts from the same position.
     */
    private void paintLines(Graphics g) {
        int i;
        if (lines != null) {
            for (i = 0; i < lines.length; i++) {
                if (lines[i] == null) {
                    break;
                }
                g.drawString(lines[i], textX, textY, Graphics.TOP | Graphics.HCENTER);
                textY += Config.plainFont.getHeight();
            }
        }
        textY = y + ((height - Config.plainFont.getHeight() * 6) >> 1);// 6取决于lines的值
    }
}
