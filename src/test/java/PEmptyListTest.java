import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.prinofen.ui.PrinofenMIDlet;

import pserver.PServer;
import unnamed.BuddyList;
import unnamed.Config;
import unnamed.MainCanvas;
import unnamed.PagedChoiceForm;
import unnamed.ScreenController;

/** Job: a user with no buddy list: the buddy tab's soft keys quit (cancelled at its confirmation) and make a list (new list, a name, OK); then it quits. */
public class PEmptyListTest {
	@Test
	public void makesAListThenQuits() throws Exception {
		PServer.User me = PHost.startNew();
		try {
			PHost.key(Config.keySoftRight); // quit: its confirmation, cancelled
			assertTrue(PHost.show(), MainCanvas.getOverlay() instanceof PagedChoiceForm);
			PHost.key(Config.keySoftRight);
			PHost.key(Config.keySoftLeft); // new list
			PHost.until(() -> ScreenController.state == 13);
			PHost.key('4'); // a key on the name field opens the editor
			PHost.type("friends");
			PHost.key(Config.keySoftLeft); // OK
			PHost.until(() -> me.lists.containsValue("friends") && BuddyList.getInstance().allBuddies != null && ScreenController.state == 11);
			assertEquals("friends", BuddyList.getInstance().allBuddies[0].getDisplayName());

			PHost.until(() -> PHost.display().getCurrent() == MainCanvas.instance); // after the alert "list made"
			PrinofenMIDlet p = PrinofenMIDlet.instance;
			PHost.key(Config.keySoftRight); // quit
			PHost.key(Config.keySoftLeft); // OK in the confirmation
			PHost.until(() -> MIDletBridge.getCurrentMIDlet() != p);
		} finally {
			PHost.server.stop();
		}
	}
}
