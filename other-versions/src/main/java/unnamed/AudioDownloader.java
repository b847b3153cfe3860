package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Only one download runs at a time, through a single shared instance.
 */
public final class AudioDownloader implements DataHandler {
    private AudioDownloader() {
        this.cancelled = false;
        this.progress = 0;
        this.totalSize = 0;
        this.bytesRead = 0;
    }

    /**
     * Only the first call after a cancel stores clip and compressed. Later calls return the
     * existing instance and ignore their arguments.
     */
    public static AudioDownloader create(VoiceClip clip, Chat chat, boolean compressed) {
        if (instance == null) {
            instance = new AudioDownloader();
            instance.target = clip;
            instance.saveCopy = compressed;
        }

        return instance;
    }

    public static AudioDownloader getInstance() {
        return instance;
    }

    /**
     * Clearing the shared instance lets the next create start a fresh download.
     */
    public final void cancel() {
        this.cancelled = true;
        instance = null;
    }

    public final void onStarted(int id) {
    }

    /**
     * Requests from byte 0 so the reply carries a Content-Range header with the total size. The
     * session id is sent as a cookie.
     */
    public final void onRequest(int id, int err, StreamConnection conn, DataOutputStream out) throws Throwable {
        HttpConnection httpConnection = (HttpConnection) conn;
        httpConnection.setRequestProperty(("Range"), (" bytes=0-"));
        String accept = StringUtil.concat(new String[]{("audio/amr;type="), ("amr515")});
        httpConnection.setRequestProperty(("Accept"), accept);
        String ssid = StringUtil.concat(new String[]{("ssic="), ConfigSession.sessionId});
        httpConnection.setRequestProperty(("Cookie"), ssid);
    }

    public final void onResponse(int id, int err, StreamConnection conn, DataInputStream in) throws Throwable {
        HttpConnection httpConnection = (HttpConnection) conn;
        String contentRange = httpConnection.getHeaderField(("Content-Range"));
        // Takes the number after '/'; "bytes 0-999/1000" gives 1000.
        this.totalSize = Integer.parseInt(contentRange.substring(contentRange.indexOf('/') + 1));
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        this.bytesRead = 0;

        int oneByte;
        while (!ConfigSession.reconnecting && (oneByte = in.read()) != -1 && !this.cancelled) {
            dataOutputStream.writeByte(oneByte);
            ++this.bytesRead;
            // Integer percentage; 250 bytes of 1000 gives 25.
            this.progress = this.bytesRead * 100 / this.totalSize;
        }

        byte[] audioData = byteArrayOutputStream.toByteArray();
        // Data read before a cancel or during a reconnect is discarded.
        if (!ConfigSession.reconnecting) {
            if (!this.cancelled) {
                this.target.store(audioData, ChatView.getInstance().getCurrent(false).items, true);
                // Clears the shared instance; this object still holds target for the save below.
                this.cancel();
                if (this.saveCopy) {
                    FileSaver.saveFile(target.host + ".amr", 0, this.target.getData());
                }
            }
            TextInputField.mode = 0;
        } else if (TextInputField.mode != 0) {
            SendMessageScreen sendMsgScreen = (SendMessageScreen) GameCanvas.getCurrent();
            sendMsgScreen.notifyEvent(0, 14);
        }

        dataOutputStream.close();
        byteArrayOutputStream.close();
    }

    /**
     * Both failure paths reset TextInputField.mode just as a finished download does.
     */
    public final void onHttpError(int id, int err, StreamConnection conn, int responseCode) {
        ScreenFlowController.showAlert(StringUtil.concat(new String[]{"download fail (", Integer.toString(responseCode) + ')'}), (byte) 0);
        TextInputField.mode = 0;
    }

    public final void onError(int id, int err, StreamConnection conn, Throwable throwable) {
        ScreenFlowController.showAlert(StringUtil.concat(new String[]{"download fail : ", throwable.toString()}), (byte) 0);
        TextInputField.mode = 0;
    }

    public final void onProgress(int id, int err, int progress) {
    }

    private static AudioDownloader instance = null;

    private boolean cancelled;
    public int progress;
    public int totalSize;
    private int bytesRead;
    public VoiceClip target;
    private boolean saveCopy;
}
