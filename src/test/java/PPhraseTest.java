import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.ChatBottomBar;
import unnamed.Config;
import unnamed.ScreenController;

/** Job: the chat's history screen (menu, chat history): a chosen common phrase fills the input. */
public class PPhraseTest {
	@Test
	public void fillsInAPhrase() throws Exception {
		PHost.Peer peer = PChatMoreTest.chat();
		try {
			peer.say(PHost.server.user("13800000001").uri, "hi 在吗");
			PHost.until(() -> unnamed.MessageInputField.sendHistorySize > 0); // received (sendHistory); the menu offers the history once there is one
			PHost.key(Config.keySoftLeft);
			PHost.pick("聊天记录");
			PHost.until(() -> ScreenController.state == 56);
			PHost.pick("Bye！");
			PHost.until(() -> ScreenController.state == 73);
			assertEquals("Bye！", ChatBottomBar.instance.getStatusPanel().getText());
		} finally {
			PHost.server.stop();
		}
	}
}
