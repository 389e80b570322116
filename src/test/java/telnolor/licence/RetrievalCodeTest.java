package telnolor.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.Test;

import telnolor.server.XMPPServer;

public class RetrievalCodeTest {

	@Test
	public void isRefusedWithoutAnIdThenEncodesTheRetrievalData() throws Exception {
		Files.deleteIfExists(Paths.get("etc/installation-id"));
		System.setProperty("vhosts", "a.example");
		System.setProperty(LicenceChecker.INSTALLATION_ID_KEY, "ID-8");
		XMPPServer.main(new String[0]);
		LicenceChecker.getLicenceChecker("acs", new Licences.Callback());
		try {
			LicenceChecker.getCodeForLicenceRetrieval("acs");
			fail();
		} catch (Exception ex) {
			assertEquals("Installation-id is missing - can't retrieve the code", ex.getMessage());
		}

		LicenceChecker.getLicencingDetails("acs");
		assertEquals("{\"installation-id\":\"ID-8\",\"module\":\"acs\",\"vhosts\":[\"a.example\"],\"metrics\":{\"users\":\"say \\\"5\\\"\"}}",
				new String(Base64.getDecoder().decode(LicenceChecker.getCodeForLicenceRetrieval("acs")), "UTF-8"));
	}
}
