import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Edit the stock phrases (kept in the record store; an edit left unsaved is dropped), then use one in a chat. */
public class MPhraseTest {
	@Test
	public void editsSavesAndUsesAPhrase() throws Exception {
		MChatTest.friendOf("13800000001", "13900000002", "Bob");
		MHost.waitMain();
		edit("你好。", "早上好！");
		MHost.command("返回"); // not saved: the edit is dropped
		MHost.home();
		assertFalse(MHost.text().contains("早上好！"));
		edit("你好。", "早上好！");
		MHost.select("有时间么？可以和你聊聊吗？"); // opened and confirmed unchanged: the edit before is still saved
		MHost.waitFor("编辑常用语", TextBox.class);
		MHost.command("确定");
		MHost.until(() -> MHost.current() instanceof javax.microedition.lcdui.List);
		MHost.command("保存");
		RecordStore rs = RecordStore.openRecordStore("rms", false);
		String saved = new DataInputStream(new ByteArrayInputStream(rs.getRecord(2))).readUTF();
		rs.closeRecordStore();
		assertTrue(saved, saved.startsWith("早上好！\u0000有时间么？"));
		MHost.home();
		MContactTest.menu("发送消息");
		MHost.waitFor("写消息");
		MHost.command("常用短语");
		MHost.waitFor("常用短语");
		MHost.select("早上好！");
		assertEquals("早上好！", ((TextBox) MHost.waitFor("写消息")).getString());
	}

	/** Main menu -> 选项 -> 编辑常用语: replaces one phrase and shows the phrase list again. */
	static void edit(String from, String to) throws Exception {
		MHost.key(-6);
		MHost.select("选项");
		MHost.select("编辑常用语");
		MHost.waitFor("编辑常用语");
		MHost.select(from);
		((TextBox) MHost.waitFor("编辑常用语", TextBox.class)).setString(to);
		MHost.command("确定");
		MHost.until(() -> MHost.current() instanceof javax.microedition.lcdui.List && MHost.text().contains(to));
	}
}
