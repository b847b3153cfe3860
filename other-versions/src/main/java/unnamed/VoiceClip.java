/*
 * Voice message entry whose audio bytes live in a static ten-slot cache shared by all clips. Each
 * clip records the slot that holds its data, or -1. store places data in the highest free slot and
 * empties the slot just below it, wrapping around, so at least one slot stays free. When a slot is
 * emptied, the clip in the given list that owned it is reset to -1. play plays cached audio,
 * starts a download when no data is held, or shows an alert. playCurrent plays AMR data through
 * Scheduler and refreshes the message screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class VoiceClip {

    private int slot = -1;
    /**
     * Shared by every instance; a clip's data is only reachable through its slot index.
     */
    private static byte[][] cache = new byte[10][]; 
    public int position;
    public String url;
    public boolean enabled;
    public String host;

    public VoiceClip(int p, String u, byte[] d, boolean e, Vector clips, String h) {
        position = p;
        url = u;
        enabled = e;
        int d1 = h.indexOf('.');
        // Keeps the text before the first dot, so "a.b.c" gives "a" and a string without a dot is
        // kept whole.
        host = d1 == -1 ? h : h.substring(0, d1);
        if (d != null) {
            store(d, clips, false);
        }
    }

    public final void store(byte[] data, Vector clips, boolean play) {
        // From an empty cache the first store fills slot 9 and the next fills 8. With slots 1 to 9
        // full, data goes to slot 0 and slot 9 is emptied; the next store refills 9 and empties 8.
        // Only clips in the given vector are searched for the evicted slot.
        for (int j = cache.length - 1; j >= 0; j--) {
            if (cache[j] == null) {
                cache[j] = data;
                slot = j;
                int j1 = j - 1;
                if (j1 < 0) {
                    j1 = cache.length - 1;
                }

                if (cache[j1] != null) {
                    cache[j1] = null;
                    for (int k1 = 0; k1 < clips.size(); k1++) {
                        VoiceClip clip;
                        if ((clip = (VoiceClip) clips.elementAt(k1)).slot == j1) {
                            clip.slot = -1;
                            break;
                        }
                    }

                }
                break;
            }
        }
        if (play) {
            playCurrent();
        }
        // The message screen is refreshed whether or not a free slot was found.
        if (SendMessageScreen.instance != null) {
            SendMessageScreen.instance.onItemChanged(CacheManager.getInstance().getCurrent(false));
        }
    }

    public final void advance(int n) {
        position += n;
    }

    public final boolean play(Conversation conversation, boolean play) {
        // Cached data is played at once and false is returned, meaning no download was started.
        if (slot != -1) {
            playCurrent();
            return false;
        }
        // A download or alert runs only when both flags are false, and this path returns true.
        // Otherwise an alert names reconnecting or SMS mode, unless an alert is already showing,
        // and the conversation's lastIndex is reset.
        if (!AppConfig.reconnecting && !AppConfig.logged) {
            if (url == null) {
                MessageDisplay.showAlert("当前语音消息失效。", (byte) 0);
            } else {
                StringUtil.sendHttp(AudioDownloader.create(this, conversation, play), 115, url + "&Action=voiceclip", "POST", 3);
            }
            return true;
        }
        if (!(Navigator.display.getCurrent() instanceof Alert)) {
            MessageDisplay.showAlert(AppConfig.reconnecting ? "正在断线重连，请稍候再试。" : "短信模式下不支持此操作。", (byte) 1);
        }
        conversation.lastIndex = -1;
        return false;
    }

    public final boolean isLoaded() {
        if (slot != -1) {
            return true;
        }
        return false;
    }

    /**
     * Valid only after isLoaded returns true; with slot -1 the array access throws.
     */
    public final byte[] getData() {
        return cache[slot];
    }

    /**
     * With flag true, the current conversation's lastIndex is also reset to -1.
     */
    public static void stopAll(boolean flag) {
        Scheduler.stopPlayer();
        if (flag) {
            CacheManager.getInstance().getCurrent(false).lastIndex = -1;
        }
    }

    // 播放语音
    private void playCurrent() {
        boolean playAudio;
        // Plays at volume 100 and stops any current player first. On end of media the listener
        // resets state and refreshes the screen if it is showing. A failed start resets lastIndex
        // right away.
        if (!(playAudio = Scheduler.playAudio(cache[slot], "audio/amr", new PlayerListener() {

            public final void playerUpdate(Player p, String event, Object data) {
                if (event == "endOfMedia") {
                    VoiceClip.stopAll(true);
                    if (Navigator.getCurrent() instanceof SendMessageScreen) {
                        SendMessageScreen.instance.onItemChanged(CacheManager.getInstance().getCurrent(false));
                    }
                }
            }
        }, 100, true))) {
            CacheManager.getInstance().getCurrent(false).lastIndex = -1;
            if (SendMessageScreen.instance != null) {
                SendMessageScreen.instance.onItemChanged(CacheManager.getInstance().getCurrent(false));
            }
        }
    }
}
