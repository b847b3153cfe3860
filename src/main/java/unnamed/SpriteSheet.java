/*
 * Loads a PNG sprite sheet with an optional binary ".s" descriptor and draws single frames by
 * clipping to one cell of the image. The constructor reads the frame count and frame size and,
 * when present, a per-frame table entry and x/y offsets; without a descriptor the whole image is
 * one frame. drawFrame takes a frame's cell number from the high byte of its table entry and
 * shifts the image so only that cell shows.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 雪碧图资源
 */
public final class SpriteSheet {

    public Image image;
    public byte[] offsetX;
    public byte[] offsetY;
    public int frameTotal;
    public short frameWidth;
    public short frameHeight;
    public int columns;
    public short[] frameTable;

    public SpriteSheet(String frameFile) throws IOException {
        image = ResourceManager.loadImage(frameFile + ".png", true);
        DataInputStream dis = null;
        byte[] data = null;
        boolean supportsOffset = false;
        try {
            // A missing or unreadable descriptor is swallowed, which leads to the single-frame
            // fallback.
            data = ResourceManager.readResource(frameFile + ".s");
        } catch (Exception ioe) {
        }

        if (data != null) {
            dis = new DataInputStream(new ByteArrayInputStream(data));
            // After one skipped byte the layout is: unsigned frame count, frame width and height,
            // then for each frame a short table entry and two offset bytes.
            dis.skip(1);
            int frameCount = (dis.readByte() & 0xff);
            frameTable = new short[frameCount];
            offsetX = new byte[frameCount];
            offsetY = new byte[frameCount];
            frameWidth = (short) (dis.readByte() & 0xff);
            frameHeight = (short) (dis.readByte() & 0xff);
            for (int i = 0; i < frameCount; i++) {
                // A descriptor of only the 4 header bytes gives consecutive frames: entry i holds
                // cell i in its high byte.
                if (data.length > 4) {
                    frameTable[i] = dis.readShort();
                    offsetX[i] = dis.readByte();
                    offsetY[i] = dis.readByte();
                } else { //frameSeqs
                    frameTable[i] = (short) (i << 8);
                }
            }
        } else {
            frameTable = new short[1];
            offsetX = new byte[1];
            offsetY = new byte[1];
            frameWidth = (short) image.getWidth();
            frameHeight = (short) image.getHeight();
        }
        if (dis != null) {
            dis = null;
        }
        // columns is the number of frame cells across the image; drawFrame uses it to turn a cell
        // number into a grid position.
        columns = (byte) (image.getWidth() /
                                     frameWidth);
        image.getHeight();

    }

    public final void drawFrame(Graphics gr, int frameIndex, int x, int y) {
        //frameIndex 是帧的id ,x,y 是同步到目标位置的偏移
        //for this frameIndex, get frame sequence
        byte frame = (byte) (frameTable[frameIndex] >> 8);
        //apply offset
        int frameX = x - (offsetX[frameIndex] & 0x0ff);
        int frameY = y - (offsetY[frameIndex] & 0x0ff);
        //demap
        int col = frame / columns;
        int row = frame % columns;
        int customClipX = gr.getClipX();
        int customClipY = gr.getClipY();
        int customClipWidth = gr.getClipWidth();
        int customClipHeight = gr.getClipHeight();
        // The caller's clip is saved, narrowed to one frame and restored afterwards.
        gr.clipRect(frameX, frameY, frameWidth, frameHeight);
        gr.drawImage(image, frameX - (row * frameWidth),
                     frameY - (col * frameHeight),
                     Graphics.TOP | Graphics.LEFT);
        gr.setClip(customClipX, customClipY,
                   customClipWidth, customClipHeight);
    }

}
