package telnolor.licence;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import telnolor.db.UserRepository;
import telnolor.server.XMPPServer;
import telnolor.xmpp.jid.BareJID;

public class InstallationIdRetrieverTest {

	@Test
	public void takesTheFileBeforeTheConfiguredIdAndStoresItInTheRepository() throws Exception {
		XMPPServer.main(new String[0]);
		System.setProperty(LicenceChecker.INSTALLATION_ID_KEY, "ID-PROPERTY");
		Files.createDirectories(Paths.get("etc"));
		Files.writeString(Paths.get("etc/installation-id"), "ID-FILE");

		assertEquals("ID-FILE", InstallationIdRetriever.getInstance().getInstallationId());
		assertEquals("ID-FILE", XMPPServer.getComponent(UserRepository.class)
				.getData(BareJID.bareJIDInstanceNS("licence-library"), LicenceChecker.INSTALLATION_ID_KEY));
	}
}
