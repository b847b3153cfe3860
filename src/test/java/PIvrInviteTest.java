import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import pserver.PServer;
import unnamed.ChatBottomBar;
import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.PagedChoiceForm;
import unnamed.ScreenController;

/** Job: a buddy's voice chat offer reaches P (its dialog), P's yes goes back to the buddy and the call's start shows in a
 * chat; a second offer that the buddy cancels closes the dialog with a notice. */
public class PIvrInviteTest {
	/** The buddy's offer (I with m=ivr) to P; its I ("p" and this number), which the buddy's A or C repeats. */
	static int offer(PHost.Peer p, PServer.User me) throws Exception {
		int call = p.call;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);
		b.write(("v=0\r\ns=VoiceChat\r\nm=ivr 0 sip " + p.u.sid + "@prinofen.com.cn").getBytes());
		b.write(0);
		p.send(5, -1, b.toByteArray(), 29, me.uri);
		PHost.until(() -> MainCanvas.getOverlay() instanceof PagedChoiceForm);
		return call;
	}

	@Test
	public void answersAnOffer() throws Exception {
		PServer.User me = PHost.start("13900000002");
		try {
			PHost.Peer p2 = PHost.Peer.watching(me, "13900000002");
			int call = offer(p2, me);
			PHost.key(Config.keySoftLeft); // yes
			PHost.until(() -> new String(p2.got.toByteArray(), StandardCharsets.ISO_8859_1).contains("\u0000\u00c8\u0014p" + call + "\u0000")); // 200 to the offer came back
			p2.call = call;
			p2.send(1, -1, null, 29, me.uri); // the buddy's A: the call starts
			PHost.until(() -> ScreenController.state == 73 && ChatBottomBar.instance.getCurrentConversation().ivrLevel == 3);
			assertTrue(Arrays.toString(ChatBottomBar.instance.getCurrentConversation().lines).contains("语聊开始，详情请见12000"));

			p2.call = offer(p2, me);
			p2.send(4, -1, null, 29, me.uri); // the buddy cancels
			PHost.until(() -> PHost.alerts.contains("对方取消了语聊邀请。") && MainCanvas.getOverlay() == null);
		} finally {
			PHost.server.stop();
		}
	}
}
