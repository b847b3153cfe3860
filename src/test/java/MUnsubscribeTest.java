import static org.junit.Assert.*;

import org.junit.Test;

/** Unsubscribe: 业务退订 -> type 13 -> logout (type 7) -> "退订成功" and quit; the server forgets the user. */
public class MUnsubscribeTest {
	@Test
	public void unsubscribesAndQuits() throws Exception {
		MPeer bob = MChatTest.friendOf("13800000001", "13900000002", "Bob");
		MHost.waitMain();
		MHost.key(-6);
		MHost.select("业务退订");
		MHost.waitText("您是否确信停止“Prinofen”服务");
		MHost.command("确定");
		MHost.waitText("提示|退订成功。");
		MHost.waitQuit();
		bob.send(20, "AC" + MPeer.S2 + "M" + MPeer.S2 + "13800000001");
		assertEquals("903", bob.await(-2, "903"));
	}
}
