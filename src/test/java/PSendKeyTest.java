import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.ChatBottomBar;
import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.ScreenController;

/** Job: in a chat, the right soft key (发送) sends the typed text, and the 菜单 list moves down to its entries. */
public class PSendKeyTest {
	@Test
	public void sendsWithTheSoftKey() throws Exception {
		PHost.Peer peer = PChatMoreTest.chat();
		try {
			assertEquals("发送", ChatBottomBar.instance.labels[ChatBottomBar.instance.labels.length - 1]);

			PHost.key('4'); // a key on the input field opens the editor
			PHost.type("by soft key");
			PHost.key(Config.keySoftRight); // 发送
			PHost.until(() -> peer.got("by soft key"));
			assertEquals("", ChatBottomBar.instance.getStatusPanel().getText());

			PHost.key(Config.keySoftLeft); // 菜单
			PHost.pick("返回"); // moves down the list
			PHost.until(() -> ScreenController.state == 11 && MainCanvas.getOverlay() == null);
		} finally {
			PHost.server.stop();
		}
	}
}
