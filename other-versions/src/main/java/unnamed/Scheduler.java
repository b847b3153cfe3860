/*
 * Static helpers for JAR resources and sound. Raw resource bytes are cached by name, and decoded
 * images are cached separately. When an image is cached its bytes are dropped from the byte cache.
 * One shared Player serves all playback: playAudio builds and starts it, and stopPlayer walks it
 * down through its states and clears it. Groups of SpriteSheets are loaded lazily, and each group
 * has a flag that the load and unload methods keep in step.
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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * 资源缓存与音频播放工具
 *
 */
public final class Scheduler {

    /**
     * 本地资源的二进制缓存
     */
    private static Hashtable byteCache;
    private static Player player;
    /**
     * 图片缓存
     */
    private static Hashtable imageCache;
    public static SpriteSheet[] gaugeImages;
    public static boolean gaugeLoaded;
    public static SpriteSheet emotionRes;
    public static boolean emotionLoaded;
    public static SpriteSheet[] iconImages;
    public static boolean iconsLoaded;

    static {
        byteCache = new Hashtable();
        imageCache = new Hashtable();
    }

    private Scheduler() {
    }

    // 读取资源文件
    public static byte[] readResource(String name) throws IOException {
        // A cache hit returns the same array every time, so a caller that changes it changes the
        // cached copy.
        if (byteCache.get(name) != null) {
            return (byte[]) byteCache.get(name);
        }
        InputStream is = null;
        try {
            byte[] b;
            // A leading slash is added when missing, so "icon" is looked up as "/icon". A missing
            // resource gives a null stream, and readAll then fails with a NullPointerException
            // rather than an IOException.
            byteCache.put(name, b = readAll(is = PrinofenMIDlet.instance.getClass().getResourceAsStream(name.startsWith("/") ? name : "/" + name)));  //放入本地的资源缓存
            return b;
        } finally { //在这里关闭资源文件输入流
            if (is != null) {
                is.close();
            }
        }
    }

    // 读取流中所有的数据
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            byte[] buffer = new byte[128];
            int length;
            // Reads in 128-byte chunks until end of stream and returns exactly the bytes read; an
            // empty stream gives an empty array.
            while ((length = in.read(buffer)) != -1) {
                dos.write(buffer, 0, length);
            }
            byte[] data;
            return data = bos.toByteArray();
        } finally {
            if (dos != null) {
                dos.close(); //先关闭DataOutputStream
            }
            if (bos != null) {
                bos.close(); //后关闭ByteArrayOutputStream
            }
        }
    }

    // 释放播放器
    public static void stopPlayer() {
        if (player != null) {
            // The checks run in order so a started player is taken all the way down: stop leaves
            // it prefetched (300), deallocate returns it to realized (200), and close releases it.
            if (player.getState() == 400) {
                try {
                    player.stop();
                } catch (Throwable t) {
                    t.printStackTrace();
                    t.toString();
                }
            }
            if (player.getState() == 300) {
                player.deallocate();
            }
            if (player.getState() == 200 || player.getState() == 100) {
                player.close();
            }
        }
        // The field is cleared even when the player was in none of these states.
        player = null;
        System.gc();
    }

    // 播放音频，可以播放中途关闭音频
    public static boolean playAudio(byte[] data, String mimeType, PlayerListener listener, int volume, boolean stopFirst) {
        try {
            // When stopFirst is false and a player already exists, nothing new is created and true
            // is returned without playing the new data.
            if (stopFirst) { //先释放播放器资源
                stopPlayer();
            }
            if (player == null) { //如果播放器为空
                // The player is realized and prefetched before the volume is set and playback
                // starts. Without a caller listener, a default one frees the player at end of
                // media.
                player = Manager.createPlayer(new ByteArrayInputStream(data), mimeType);
                player.realize(); //分配系统资源
                player.prefetch(); //进行准备 预加载
                VolumeControl vc;  //设置音量
                if ((vc = (VolumeControl) player.getControl("VolumeControl")) != null) {
                    // VolumeControl levels run from 0 to 100; a player without the control plays
                    // at its default level.
                    vc.setLevel(volume);
                }
                player.addPlayerListener(listener != null ? listener : new PlayerListener() {

                    public final void playerUpdate(Player p, String event, Object data) {
                        if (event == "endOfMedia") {
                            stopPlayer(); //播放结束 释放播放器资源
                        }
                    }
                });
                player.start(); //开始播放
            }
            return true;
        } catch (Throwable t) {
            t.toString();
            try {
                stopPlayer(); //释放未能播放的播放器资源
            } catch (Throwable t2) {
                player = null;
            }
        }
        return false;
    }

    // 取得一张图片
    public static Image loadImage(String name, boolean cache) throws IOException {
        if (imageCache.get(name) != null) { //从imageCache中取出图片对象
            return (Image) imageCache.get(name);
        }
        byte[] b;
        Image image;
        // With cache true the decoded image is kept and its bytes dropped. With cache false the
        // image is rebuilt on each call from the bytes that readResource cached.
        if ((image = Image.createImage(b = readResource(name), 0, b.length)) != null && cache) { //取得资源并转换成图片对象
            imageCache.put(name, image);
            byteCache.remove(name);
        }
        return image;
    }

    // 取得进度条相关图片
    public static void loadGaugeImages() throws Exception {
        // If a SpriteSheet constructor throws partway, the array stays non-null with empty entries
        // and gaugeLoaded stays false. Later calls then skip loading because the array already
        // exists.
        if (gaugeImages == null) {
            String[] s = new String[]{"commit", "gauge1", "gauge2"};
            gaugeImages = new SpriteSheet[s.length];
            for (int i = 0; i < s.length; i++) {
                if (gaugeImages[i] == null) {
                    gaugeImages[i] = new SpriteSheet(s[i]);
                }
            }
        }
        gaugeLoaded = true;
    }

    // 释放进度条相关图片
    public static void unloadGaugeImages() {
        // Does nothing when the images were never loaded, so gaugeLoaded is only cleared together
        // with the array.
        if (gaugeImages != null) {
            for (int i = 0; i < gaugeImages.length; i++) {
                gaugeImages[i] = null;
            }
            gaugeImages = null;
            gaugeLoaded = false;
            System.gc();
        }
    }

    // 取得表情符号相关信息
    public static void loadEmotion() throws Exception {
        // The sheet is created once; later calls only set the flag again.
        if (emotionRes == null) {
            emotionRes = new SpriteSheet("emotion");
        }
        emotionLoaded = true;
    }

    // 置空表情符号相关信息
    public static void unloadEmotion() {
        // Clearing the reference and flag lets the next loadEmotion rebuild the sheet.
        emotionRes = null;
        emotionLoaded = false;
        System.gc();
    }

    // 取得图标相关信息
    public static void loadIcons() throws Exception {
        if (iconImages == null) {
            // Array positions follow this name order, so inserting a name shifts the index of
            // every sheet after it.
            String[] s = new String[]{"bmcc", "check", "device", "group", "icon",
                    "IXI_BOTTOM", "IXI_COMMAND", "IXI_TAB_TOP", "IXI_LEFT", "IXI_HORIZONTAL_ARROW",
                    "IXI_RIGHT", "IXI_TAB_LEFT", "IXI_TAB_PIC", "IXI_TAB_RIGHT", "head_apple",
                    "IXI_TOP_LEFT", "IXI_TOP_RIGHT", "status", "bighead", "statushead",
                    "bigheadBg1", "bigheadBg2", "statusBarStatusFlag", "statusBarStatusHead",
                    "tabBg", "tabFrame", "smallheadBg1", "smallheadBg2", "menuBar1", "menuBar2"};
            iconImages = new SpriteSheet[s.length];
            for (int i = 0; i < s.length; i++) {
                if (iconImages[i] == null) {
                    iconImages[i] = new SpriteSheet(s[i]);
                }
            }
        }
        iconsLoaded = true;
    }
}
