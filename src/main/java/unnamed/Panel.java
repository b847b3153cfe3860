/*
 * A rectangular ItemPanel with full-screen bounds by default; attachTo stores the given panel in
 * parent2, passes it to addItem and sets selected2 to the last item, and the background is a
 * rounded fill in color.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Panel extends ItemPanel {

	public ItemPanel parent2;

	
	public String title2;
	
	public Panel() {
        this(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    public Panel(int x, int y, int width, int height) {
        super();
        setBounds(x, y, width, height);
    }

    public void attachTo(ItemPanel parent) {
        this.parent2 = parent;
        addItem(parent, false);
        selected2 = count - 1;
    }

    public void paintBackground(Graphics g) {
        g.setColor(color);
        g.fillRoundRect(x, y, width, height, 5, 5);
    }
}
