/*
 * Startup screen. It loads the commit image group and stacks the logo, message and progress track
 * with equal gaps. It then registers itself with MainCanvas in place of item 0, shows a tip popup
 * and sets itself as its own listener. isAlive moves a strip of four blocks along the track, wraps
 * it, repaints and returns running. If the images fail to load, none of this setup runs, and paint
 * draws only the background and the message.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Show friendly words at beginning, while initializing. 
 */
public final class SplashScreen extends MainScreen {
    
    public String message;
    
    public static final String[] tips      = {"登录时间根据网络状况有所不同。"};

    public static int             tipIndex = 0;

    private int                   logoY;

    private int                   barY;

    private int                   textY;

    private int                   centerX;

    private int                   scrollX;

    private int                   frameWidth;

    private int                   trackWidth;

    // isAlive 的返回值
    public static boolean         running  = false;

    public SplashScreen() {
        super((byte) 80, 
        	  (byte) 1, 
                "欢迎使用飞信", 
                new String[] { "" }, 
                new int[] { 0 }, 
                0);
        
        message = "正在启动..."; 
        try {
            // Load failures are ignored; commitLoaded decides what is set up and drawn.
            ResourceManager.loadCommitGroup();
        } catch (Exception e) {
        }

        if (ResourceManager.commitLoaded) {
            frameWidth = ResourceManager.commitGroup[2].image.getWidth();
            trackWidth = ResourceManager.commitGroup[1].image.getWidth();
            // gap is one of five equal gaps left after the logo, two text lines and the bar. For
            // height 300, logo 100, font 16 and bar 20: (300 - 100 - 32 - 20) / 5 = 29.
            int gap = (height - ResourceManager.commitGroup[0].image
                .getHeight() - (Config.plainFont.getHeight() << 1) - ResourceManager.commitGroup[1].image
                .getHeight()) / 5;
            logoY = y + gap;
            textY = logoY + ResourceManager.commitGroup[0].image.getHeight()
                    + gap;
            barY = textY + Config.plainFont.getHeight() + gap;
            centerX = x + (width >> 1);
            // The strip starts four block pitches (frameWidth + 1) left of the track. For centerX
            // 120, track 100 and frame 10: 120 - 50 - 44 + 2 = 28.
            scrollX = centerX - (trackWidth >> 1) - 4
                    * (frameWidth + 1) + 2;
            running = true; 
            MainCanvas.addComponent((Component) this);
            MainCanvas.instance.removeItemAt(0);
            // The tip index is the time modulo the number of tips, so with one tip it is always 0.
            // The popup is half the screen wide, starts a quarter in, and sits one gap below the
            // track.
            MainCanvas.instance.showPopup(
                    tips[tipIndex = ((int) (System.currentTimeMillis() & 0x7fffffffL) % tips.length)],
                    -1, MainCanvas.screenWidth >> 2,
                    barY + ResourceManager.commitGroup[1].image
                            .getHeight() + gap,
                    MainCanvas.screenWidth >> 1,
                    Config.plainFont.getHeight() + 2, 16777215,
                    807324);
            // 由 isAlive 驱动进度动画
            listener = this;
        }
    }
    
    public final boolean onKeyPressed(int keyCode) {
    	
        return super.onKeyPressed(keyCode);
    }
    
    /**
     * 推进进度动画并重绘.
     */
    public final boolean isAlive() {
        // Each call advances the strip by one pitch; in the example it goes 28, 39, and so on, and
        // resets to 28 once it reaches 169 or more.
        scrollX += frameWidth + 1;
        if (scrollX >= centerX + (trackWidth >> 1) - 1) {
            scrollX = centerX - (trackWidth >> 1) - 4
                    * (frameWidth + 1) + 2;
        }

        MainCanvas.instance.repaint();
        return running;
    }
    
    public final void paint(Graphics graphics) {
        // Clips to this screen's size from the origin before filling the background.
        graphics.clipRect(0, 0, width, height);
        graphics.setColor(0xe6f9ff);
        graphics.fillRect(0, 0, width, height);

        graphics.setFont(Config.plainFont);
        graphics.setColor(0x797876);
        this.paintLogo(graphics);
        this.paintText(graphics);
        this.paintProgress(graphics);
    }
    
    private void paintLogo(Graphics graphics) {
        if (ResourceManager.commitLoaded) {
            graphics.drawImage(ResourceManager.commitGroup[0].image,
            					centerX, logoY, Graphics.HCENTER | Graphics.TOP);
        }
    }
    
    private void paintText(Graphics graphics) {
        if (message != null) {
            graphics.drawString(message, centerX, textY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void paintProgress(Graphics graphics) {
        if (ResourceManager.commitLoaded) {
            graphics.drawImage(ResourceManager.commitGroup[1].image,
                    				centerX, barY, Graphics.HCENTER | Graphics.TOP);

            for (int i = 0; i < 4; i++) {
                int blockX = scrollX + i * (frameWidth + 1);
                // Blocks outside the track interior are skipped, so the strip appears to slide
                // into the track and out again.
                if (blockX < centerX - (trackWidth >> 1) + 1 || 
                	blockX > centerX + (trackWidth >> 1) - 1) {
                    continue;
                }
                
                // Blocks are centred vertically in the track using the difference between the two
                // frame heights.
                graphics.drawImage(ResourceManager.commitGroup[2].image,
                					blockX,
                        			barY + (ResourceManager.commitGroup[1].frameHeight -
                        					ResourceManager.commitGroup[2].frameHeight) / 
                        			2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
