/*
 * Uploads a VoiceClip by HTTP POST in chunks of up to 8192 bytes, acting as the DownloadListener
 * of an HttpTask. onRequest writes a multipart body that holds the current chunk in Base64,
 * together with a Range header and the session cookie. onResponse reads the XML uri element to
 * learn the upload and download URLs, and also either the next offset or completion. onProgress
 * then posts the next chunk on a new thread or, once complete, sends a notification carrying the
 * download URL. onError and onHttpError mark the message as failed through buildMessage.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class VoiceUploadHandler implements DownloadListener {
	public VoiceClip voiceFile;
	public Chat message;
	private String uploadUrl = null;
	private String downloadUrl = null;
	/**
	 * state is 0 while chunks remain, 1 after the server reports completion, and 2 after a
	 * failure, where onProgress does nothing.
	 */
	private int offset, state;

	public VoiceUploadHandler(VoiceClip voice, Chat msg) {
		this.voiceFile = voice;
		this.message = msg;
		offset = 0;
		state = 0;
	}

	public final void onStarted(int taskId) {
	}

	public final void onRequest(int taskId, int requestId, StreamConnection connection, DataOutputStream out) throws Throwable {
		byte[] voice = voiceFile.getData();
		// With offset 8192 and 20000 bytes, the size is min(11808, 8192) = 8192, so the Range
		// becomes bytes=8192-16383.
		int size = Math.min(voice.length - offset, 8192);
		HttpConnection conn = (HttpConnection) connection;
		conn.setRequestProperty("Range", StringUtil.concat(new String[] { "bytes=", Integer.toString(offset), "-", Integer.toString(offset + size - 1) }));
		// The header parameter drops the first two dashes, because multipart delimiters in the
		// body are "--" followed by the boundary.
		conn.setRequestProperty("Content-Type", StringUtil.concat(new String[] { "multipart/form-data;boundary=", "-------xz4BBcV-5C1C9B2B-95AC-4752-AF91-10B280A68D3B---".substring(2) }));
		conn.setRequestProperty("Cookie", StringUtil.concat(new String[] { "ssic=", ConfigSession.sessionId }));
		out.write(StringUtil.concat(new String[] { "-------xz4BBcV-5C1C9B2B-95AC-4752-AF91-10B280A68D3B---", "\r\nContent-Disposition:form-data;name=\"binary-encode\"\r\n\r\nbase64\r\n", "-------xz4BBcV-5C1C9B2B-95AC-4752-AF91-10B280A68D3B---", "\r\nContent-Disposition:form-data;name=\"UploadFile\";filename=\"", voiceFile.host, ".amr\"\r\nContent-Type:audio/amr;type=", "amr515", "\r\n\r\n" }).getBytes());
		byte[] buf = new byte[size];
		System.arraycopy(voice, offset, buf, 0, size);
		out.write(StringUtil.encodeBase64(buf).getBytes());
		out.write(StringUtil.concat(new String[] { "\r\n", "-------xz4BBcV-5C1C9B2B-95AC-4752-AF91-10B280A68D3B---" }).getBytes());
	}

	public final void onResponse(int taskId, int requestId, StreamConnection connection, DataInputStream in) throws Throwable {
		String xml = StringUtil.decodeUtf8(MediaManager.readAll(in));
		XmlTokenizer tk = new XmlTokenizer(xml);
		while (tk.next()) {
			if ((tk.tokenType != 6) && (tk.tagName.equals("uri"))) {
				String nextPosition = tk.getAttribute("next-start-position");
				if (uploadUrl == null)
					uploadUrl = tk.getAttribute("upload");
				if (downloadUrl == null)
					downloadUrl = tk.getAttribute("download");
				StringUtil.concat(new String[] { "next_start_position = ", nextPosition });
				// Completion is matched without regard to case; any other value must parse as the
				// next byte offset, or parseInt throws.
				if (nextPosition.toLowerCase().equals("accomplished")) {
					voiceFile.url = downloadUrl;
					state = 1;
					uploadUrl = null;
				} else {
					offset = Integer.parseInt(nextPosition);
					state = 0;
				}
			}
		}
	}

	public final void onError(int taskId, int requestId, StreamConnection connection, int responseCode) {
		StringUtil.concat(new String[] { "abortDataHandle responseCode = ", Integer.toString(responseCode) });
		message.buildMessage(voiceFile.position, PrinofenMIDlet.instance.resources.getText("COMPONENT_TEXT.TEXT_SEND_FAIL"));
		state = 2;
	}

	public final void onHttpError(int taskId, int requestId, StreamConnection connection, Throwable e) {
		e.printStackTrace();
		StringUtil.concat(new String[] { "voice throwable = ", e.toString() });
		message.buildMessage(voiceFile.position, PrinofenMIDlet.instance.resources.getText("COMPONENT_TEXT.TEXT_SEND_FAIL"));
		state = 2;
	}

	public final void onProgress(int taskId, int total, int current) {
		if (state == 1) {
			ConfigSession.getInstance().sendNotification(message.timestamp, message.key, voiceFile.host + ".amr", voiceFile.getData().length, voiceFile.url, voiceFile.position);
			return;
		}
		// Each follow-up chunk goes to the upload URL from the first response, with
		// &Action=voiceclip appended.
		if (state == 0)
			new Thread(new HttpTask(114, uploadUrl + "&Action=voiceclip", this, ConfigSession.mobileNo, "POST", true, 3)).start();
	}
}
