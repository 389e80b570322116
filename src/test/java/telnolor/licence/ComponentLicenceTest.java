package telnolor.licence;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import telnolor.server.XMPPServer;

public class ComponentLicenceTest {

	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty("vhosts", "a.example");
		XMPPServer.main(new String[0]);
		Files.createDirectories(Paths.get("etc"));
		for (String component : new String[]{"acs", "muc"}) {
			Files.writeString(Paths.get("etc", component + ".licence"), Licences.signed("app-id = muc",
					"installation-id = ID-4", "valid-until = 2999-01-01", "vhosts = a.example"));
		}
	}

	@Test
	public void refusesAnotherAppIdARefusedLicenceAndAMissingOne() {
		LicenceChecker acs = LicenceChecker.getLicenceChecker("acs");
		assertFalse(acs.isLicenceValid());
		assertNull("checked no further than the app-id", acs.getValidUntil());
		LicenceChecker muc = LicenceChecker.getLicenceChecker("muc");
		assertFalse(muc.isLicenceValid());
		assertNotNull(muc.getValidUntil());
		LicenceChecker pubsub = LicenceChecker.getLicenceChecker("pubsub");
		assertFalse(pubsub.isLicenceValid());
		assertTrue(pubsub.isLicenceShown());
	}

	@Test
	public void reloadFromAnUnreachableServerGivesNothing() throws Exception {
		assertNull(LicenceChecker.getLicenceChecker("sip").reloadLicenceFromServer());
		assertFalse(new File("etc/sip.licence").exists());
	}
}
