package telnolor.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

public class LicenceCheckerTest {

	@Test
	public void registersOneCheckerAComponentAndMergesCallbacks() throws Exception {
		System.setProperty(LicenceChecker.STATISTICS_LOG_LEVEL, "FINER");
		LicenceChecker checker = LicenceChecker.getLicenceChecker("acs");
		assertSame(checker, LicenceChecker.getLicenceChecker("acs", new Licences.Callback()));
		assertEquals(Set.of("acs"), LicenceChecker.getLicencedComponents());
		assertEquals(Level.FINER, Logger.getLogger("telnolor.licence").getLevel());
		assertFalse(LicenceChecker.isTestMode());

		LicenceChecker.LicenceCheckerData data = checker.getDataProvider();
		assertTrue(data.getMissingLicenseWarnings().contains(new LicenceCheckerUpdater().getMissingLicenseWarning()));
		assertTrue(data.getMissingLicenseWarnings().contains("Buy a licence"));
		assertEquals(Optional.of(Map.of("users", "say \"5\"")), data.getServerVerifiableMetrics());
		assertEquals("[<component>acs</component>]", data.getAdditionalData().toString());
		assertFalse(data.runAdditionalValidation(Licences.load(Licences.signed("app-id = acs"))));
	}
}
