package telnolor.licence;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import telnolor.server.XMPPServer;

public class LicenceValidatorTest {

	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty("vhosts", "a.example,b.example");
		XMPPServer.main(new String[0]);
	}

	@Test
	public void checksDatesThenVHostsThenSignature() throws Exception {
		assertEquals(LicenceValidator.ValidationResult.invalidDates,
				Licences.load(Licences.signed("app-id = acs", "valid-until = 2020-01-01")).check());
		assertEquals(LicenceValidator.ValidationResult.invalidVHosts,
				Licences.load(Licences.signed("app-id = acs", "valid-until = 2999-01-01", "vhosts = a.example")).check());
		assertEquals(LicenceValidator.ValidationResult.invalidSignature,
				Licences.load(Licences.signed("app-id = acs", "valid-since = 2020-01-01", "valid-until = 2999-01-01",
						"vhosts = a.example, b.example")).check());
	}
}
