package telnolor.licence;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import telnolor.server.XMPPServer;

public class LicencingDetailsTest {

	@Test
	public void givesTheConfiguredIdTheModuleAndTheVHosts() throws Exception {
		Files.deleteIfExists(Paths.get("etc/installation-id"));
		System.setProperty("vhosts", "a.example,b.example");
		System.setProperty(LicenceChecker.INSTALLATION_ID_KEY, "ID-7");
		XMPPServer.main(new String[0]);

		assertEquals("<licence-details><installation-id>ID-7</installation-id><module>acs</module>"
				+ "<vhosts>a.example,b.example</vhosts></licence-details>", LicenceChecker.getLicencingDetails("acs").toString());
		assertEquals("ID-7", Files.readString(Paths.get("etc/installation-id")));
	}
}
