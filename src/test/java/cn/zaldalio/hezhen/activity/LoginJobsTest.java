package cn.zaldalio.hezhen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.zaldalio.hezhen.AppTestBase;
import cn.zaldalio.hezhen.app.App;

import org.junit.Test;

public class LoginJobsTest extends AppTestBase {

	@Test
	public void loginWithPasswordOpensMainAndFillsSession() {
		LoginActivity login = login(PHONE, PASSWORD).get();
		waitForStarted(login, MainActivity.class);
		assertTrue(login.isFinishing());
		assertEquals(PHONE, App.Global.getSubtitle());
		assertEquals("1001", App.Global.getId());
		assertEquals("jinan", App.Global.getTitle());
		assertEquals("小张", App.Global.getRemark());
	}
}
