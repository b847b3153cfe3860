/*
 * Container whose background is a rounded rectangle in its color, sized to the full GameCanvas by
 * default; attachTo adds a container as a child and sets selectedIndex to the last child slot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class RoundedPanel extends Container {
	public Container parent2;
	public String text;

	public RoundedPanel() {
		this(0, 0, GameCanvas.width, GameCanvas.height);
	}

	public RoundedPanel(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	public void attachTo(Container container) {
		parent2 = container;
		addChild(container, false);
		selectedIndex = childCount - 1;
	}

	public void paintBackground(Graphics g) {
		// 画背景
		g.setColor(color);
		g.fillRoundRect(left, top, width, height, 5, 5);
	}

}
