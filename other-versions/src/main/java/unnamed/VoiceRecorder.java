/*
 * Records AMR audio on its own thread and sends the captured bytes through the current
 * SendMessageScreen's input field. getInstance hands out one shared instance; run captures into an
 * in-memory buffer while growing the field's progress bar, and other threads end the loop through
 * requestStop, which sends the clip, or cancel, which discards it. The loop also stops at the
 * 20-second limit, which still sends, and when ConfigSession.reconnecting, ConfigSession.logged or
 * the canvas's hidden flag is set, which discards. cancel clears the shared instance, so the next
 * getInstance builds a new Thread, which is needed because a Thread can start only once.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

public final class VoiceRecorder extends Thread {
	private static VoiceRecorder instance;
	private volatile boolean stopRequested;
	private volatile boolean cancelled;
	private Player player;

	private VoiceRecorder() {
		stopRequested = false;
		cancelled = false;
	}

	public static VoiceRecorder getInstance() {
		if (instance == null) {
			instance = new VoiceRecorder();
		}
		return instance;
	}

	public final void run() {
		RecordControl vc = null;
		ByteArrayOutputStream recordBuffer = null;
		stopRequested = false;
		cancelled = false;
		TextInputField pane = ((SendMessageScreen) GameCanvas.getCurrent()).confirmCloseGroup();
		pane.progressWidth = 0;
		pane.countdownMillis = 0;
		int w = pane.width;
		try {
			try {
				if (player == null) {
					player = Manager.createPlayer("capture://audio?encoding=amr");
				}
				if (player != null) {
					player.realize();
					vc = (RecordControl) player.getControl("RecordControl");
				}
				recordBuffer = new ByteArrayOutputStream();
				if (vc != null) {
					vc.stopRecord();
					vc.reset();
					if (!GameCanvas.instance.hidden) {
						vc.setRecordStream(recordBuffer);
						vc.startRecord();
					}
					GameCanvas.instance.hidden = false;
					((SendMessageScreen) GameCanvas.getCurrent()).scrollDown()
							.addChild(ChatView.getInstance().getCurrent(false), true);
					TextInputField.mode = 1;
					((SendMessageScreen) GameCanvas.getCurrent()).setMenuMode((byte) 1);
				}
				if (player != null) {
					player.start();
				}
				long start = System.currentTimeMillis();
				// 最长录音 20 秒，进度条宽度随时间增长
				do {
					Thread.sleep(5L);
					pane.countdownMillis = System.currentTimeMillis() - start;
					// The bar spans w - 4 pixels over 20000 ms. With w = 104 and 5000 ms elapsed,
					// the width is 5000 * 100 / 20000 = 25, and it reaches 100 at 20000 ms, which
					// ends the loop.
					pane.progressWidth = (pane.countdownMillis * (w - 4)) / 20000L;
				} while (!stopRequested && (pane.progressWidth - (w - 4)) < 0 && !cancelled
						&& !ConfigSession.reconnecting && !GameCanvas.instance.hidden && !ConfigSession.logged);
				vc.stopRecord();
				vc.commit();
				// Sends only for an uncancelled run that ended by requestStop or a full bar while
				// the session and canvas stayed usable.
				if (!cancelled && (stopRequested || (pane.progressWidth - (w - 4)) >= 0) && !ConfigSession.reconnecting
						&& !GameCanvas.instance.hidden && !ConfigSession.logged) {
					((SendMessageScreen) GameCanvas.getCurrent()).confirmCloseGroup()
							.sendMedia(recordBuffer.toByteArray());
				}
			} catch (MediaException m) {
				m.printStackTrace();
				ChatView.getInstance().getCurrent(false).addMessage(null, "您的手机可能不支持AMR格式的录音。", true);
			} catch (Throwable t) {
				t.printStackTrace();
				ChatView.getInstance().getCurrent(false).addMessage(null, "录音失败。", true);
			}
		} finally {
			try {
				if (player != null) {
					player.close();
				}
				player = null;
			} catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				if (recordBuffer != null) {
					recordBuffer.close();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		// Unless an outside cancel arrived while the canvas was visible and not logged, the run
		// clears the shared instance itself and returns the screen menu and TextInputField to mode
		// 0.
		if (!cancelled || (GameCanvas.instance.hidden) || (ConfigSession.logged)) {
			cancel();
			if (SendMessageScreen.instance != null) {
				SendMessageScreen.instance.setMenuMode((byte) 0);
			}
			TextInputField.mode = 0;
		}
	}

	public final synchronized void requestStop() {
		stopRequested = true;
	}

	public final synchronized void cancel() {
		cancelled = true;
		instance = null;
	}
}
