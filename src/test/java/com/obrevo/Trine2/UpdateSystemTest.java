package com.obrevo.Trine2;

import static org.junit.Assert.*;

import com.obrevo.stubs.UpdateServer;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateSystemTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	Server server;
	String url;
	
	@Before
	public void setUp() throws Exception {
		LocaleManager.setLanguage("en");
		server = UpdateServer.start(0, folder.getRoot().toPath());
		url = server.getURI() + "android_update_data_xiaomi.php";
	}
	
	@After
	public void tearDown() throws Exception {
		server.stop();
	}
	
	UpdateSystem.Result query(String body) throws Exception {
		if (body != null)
			Files.writeString(folder.getRoot().toPath().resolve("android_update_data_xiaomi.php"), body);
		return new UpdateSystem(url, "Trine2", 1, true).queryUpdateInfo("Trine2", "android", "arm");
	}
	
	@Test
	public void readsMirrorsInOrderAndOtherElementsAsInfo() throws Exception {
		UpdateSystem.Result result = query("<?xml version=\"1.0\"?>\n<update>\n\t<mirror> http://one/ </mirror>\n"
				+ "\t<data-version>\n 3 </data-version>\n\t<mirror>http://two/</mirror>\n\t<update-disabled>false</update-disabled>\n</update>");
		assertEquals(List.of("http://one/", "http://two/"), result.mirrors);
		assertEquals(Map.of("data-version", "3", "update-disabled", "false"), result.info);
	}
	
	@Test
	public void wrongRootOrWrongGameThrowsItsMessage() throws Exception {
		UpdateSystem.UpdateException e = assertThrows(UpdateSystem.UpdateException.class, () -> query("<config><mirror>x</mirror></config>"));
		assertEquals("Root XML tag is not 'update' but 'config' instead", e.getMessage());
		e = assertThrows(UpdateSystem.UpdateException.class,
				() -> new UpdateSystem(url, "Trine2", 1, true).queryUpdateInfo("Trine3", "android", "arm"));
		assertEquals("Trying to query an invalid update system", e.getMessage());
	}
	
	@Test
	public void missingAnswerNonXmlOrNoServerGivesNull() throws Exception {
		assertNull(query(null));
		assertNull(query("<html>not found"));
		server.stop();
		assertNull(query("<update />"));
	}
}
