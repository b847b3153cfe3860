/*
 * Loads and caches classpath resources and images, plays one sound at a time, and holds shared
 * sprite sheet groups in static fields. readResource caches raw bytes by name; loadImage decodes
 * them and, when pooling, swaps the byte entry for the decoded Image. playSound discards the
 * previous Player through stopPlayer before creating a new one, so the class keeps at most one
 * Player. The sheet groups are filled lazily and read directly by other classes, e.g.
 * ContactListBox takes iconGroup[1], so the matching load method must run before those reads.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class ResourceManager {

    private static Hashtable dataCache = new Hashtable();
    private static Player player;
    private static Hashtable imageCache = new Hashtable();
    public static SpriteSheet[] commitGroup;
    public static boolean commitLoaded;
    public static SpriteSheet emotionGroup;
    public static boolean emotionLoaded;
    public static SpriteSheet[] iconGroup;
    public static boolean iconLoaded;

    private ResourceManager() {
    }

    /**
     * Bytes are cached by the exact name, so "a.png" and "/a.png" load the same resource but
     * occupy two entries; a failed read caches nothing, and the stream is closed in either case.
     */
    public static final byte[] readResource(String name) throws IOException {
        if (dataCache.get(name) != null) {
            return (byte[]) ((byte[]) dataCache.get(name));
        }
        InputStream is = null;
        try {
            is = PrinofenMIDlet.instance.getClass().getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            byte[] data = ResourceManager.readAll(is);
            dataCache.put(name, data);
            byte[] ret = data;
            return ret;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Copies in 128-byte chunks until end of stream; closing the input stream is left to the
     * caller.
     */
    public static final byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream os;
        os = null;
        DataOutputStream dos;
        dos = null;
        byte[] result;
        try {
            os = new ByteArrayOutputStream();
            dos = new DataOutputStream(os);
            byte[] buf = new byte[128];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                dos.write(buf, 0, len);
            }
            byte[] data = os.toByteArray();
            result = data;
        } finally {
            if (dos != null) {
                dos.close();
            }

            if (os != null) {
                os.close();
            }

        }
        return result;
    }

    /**
     * Uses the MMAPI Player state constants (400 STARTED, 300 PREFETCHED, 200 REALIZED, 100
     * UNREALIZED). The checks run in sequence, e.g. a prefetched player is deallocated, becomes
     * REALIZED, and is closed by the next check. Errors from stop and close are swallowed.
     */
    public static final void stopPlayer() {
        if (player != null) {
            if (player.getState() == 400) {
                try {
                    player.stop();
                    player.close();
                } catch (Throwable ex) {

                }
            }

            if (player.getState() == 300) {
                player.deallocate();
            }

            if (player.getState() == 200
                    || player.getState() == 100) {
                player.close();
            }
        }

        player = null;
        System.gc();
    }

    /**
     * Returns false on any failure, including an unsupported format. If neither the named
     * VolumeControl nor a control whose toString contains "VolumeC" is found, playback runs at the
     * default volume.
     */
    public static final boolean playSound(byte[] data, String format,
            PlayerListener playerListener, int level, boolean after) {
        try {
            stopPlayer();

            if (player == null) {
                player = Manager.createPlayer(new ByteArrayInputStream(data), format);

                player.realize();
                player.prefetch();

                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc == null) {
                    Control[] cs = player.getControls();
                    String s = "";
                    for (int i = 0; i < cs.length; i++) {
                        if (cs[i].toString().indexOf("VolumeC") >= 0) {
                            s += cs[i].toString();
                            vc = (VolumeControl) cs[i];
                            vc.setLevel(level);
                            break;
                        }
                    }
                } else {
                    vc.setLevel(level);
                }

                // The default listener releases the player at end of media; a caller-supplied
                // listener replaces it and must do that itself.
                player.addPlayerListener(playerListener != null ? playerListener
                        : new PlayerListener() {
                            public final void playerUpdate(Player player,
                                    String event, Object eventData) {
                                if (event == PlayerListener.END_OF_MEDIA) {
                                    stopPlayer();
                                }
                            }
                        });

                player.start();
            }

            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Only pooled images are cached; an unpooled load keeps its bytes in dataCache via
     * readResource, whereas a pooled one drops them once the Image is kept.
     */
    public static final Image loadImage(String name, boolean fromPool)
            throws IOException {
        if (imageCache.get(name) != null) {
            return (Image) imageCache.get(name);
        }
        byte data[] = readResource(name);
        Image image = Image.createImage(data, 0, data.length);
        if (image != null && fromPool) {
            imageCache.put(name, image);
            dataCache.remove(name);
        }
        return image;
    }

    public static final void loadCommitGroup() throws Exception {
        String ss[];

        // Loading is skipped once the group is loaded. An exception from a sheet leaves commitLoaded
        // unset.
        if (commitGroup == null || !commitLoaded) {

            ss = new String[]{"commit", "gauge1", "gauge2"};

            if (commitGroup == null) {
                commitGroup = new SpriteSheet[ss.length];
            }

            // Existing sheets are reused, so a retry after an exception constructs only the
            // missing ones.
            for (int i = 0; i < ss.length; i++) {
                if (commitGroup[i] == null) {
                    commitGroup[i] = new SpriteSheet(ss[i]);
                }
            }
        }

        commitLoaded = true;
    }

    /**
     * Drops every reference so the sheets can be collected and clears the flag so the next load
     * rebuilds them.
     */
    public static final void releaseCommitGroup() {

        if (commitGroup == null) {
            return;
        }

        for (int i = 0; i < commitGroup.length; i++) {
            commitGroup[i] = null;
        }

        commitGroup = null;
        commitLoaded = false;

        System.gc();
    }

    public static final void loadEmotionGroup() throws Exception {

        if (emotionGroup == null) {
            emotionGroup = new SpriteSheet("emotion");
        }

        emotionLoaded = true;

    }

    public static final void releaseEmotionGroup() {

        emotionGroup = null;
        emotionLoaded = false;

        System.gc();
    }

    /**
     * The order of the names fixes the indices callers use; e.g. index 1 is the "check" sheet that
     * ContactListBox takes for its check box.
     */
    public static final void loadIconGroup() throws Exception {
        String[] ss;

        if (iconGroup == null || !iconLoaded) {
            ss = new String[]{"bmcc", "check", "device", "group", "icon", "IXI_BOTTOM",
                "IXI_COMMAND", "IXI_TAB_TOP", "IXI_LEFT", "IXI_HORIZONTAL_ARROW",
                "IXI_RIGHT", "IXI_TAB_LEFT", "IXI_TAB_PIC", "IXI_TAB_RIGHT",
                "head_apple", "IXI_TOP_LEFT", "IXI_TOP_RIGHT",
                "status", "bighead", "statushead", "bigheadBg1",
                "bigheadBg2", "statusBarStatusFlag", "statusBarStatusHead", "tabBg", "tabFrame",
                "smallheadBg1", "smallheadBg2", "menuBar1", "menuBar2"};

            if (iconGroup == null) {
                iconGroup = new SpriteSheet[ss.length];
            }

            for (int i = 0; i < ss.length; i++) {
                if (iconGroup[i] == null) {
                    iconGroup[i] = new SpriteSheet(ss[i]);
                }
            }

        }

        iconLoaded = true;
    }
}
