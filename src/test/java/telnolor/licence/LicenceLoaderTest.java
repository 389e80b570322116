package telnolor.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class LicenceLoaderTest {

	@Test
	public void loadsFromFileStreamAndResourceAndStoresBack() throws Exception {
		File file = File.createTempFile("acs", ".licence");
		Files.copy(Paths.get(getClass().getResource("/acs.licence").toURI()), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		LicenceLoader loader = LicenceLoaderFactory.create();
		for (Licence licence : List.of(loader.loadLicence(file), loader.loadLicence(new FileInputStream(file)), loader.loadLicence("acs.licence"))) {
			assertEquals("acs", licence.getPropertyAsString(Licence.APP_ID_KEY));
			assertEquals(Integer.valueOf(100), licence.getPropertyAsInteger(Licence.MAX_ONLINE_USERS_KEY));
			assertEquals(Double.valueOf(0.5), licence.getPropertyAsDouble(Licence.VHOSTS_DIFF_RATIO_KEY));
			assertEquals(Boolean.TRUE, licence.getPropertyAsBoolean(Licence.SENDING_STATISTICS_KEY));
			assertEquals(2027, licence.getPropertyAsCalendar(Licence.VALID_UNTIL_KEY).get(Calendar.YEAR));
			assertNull(licence.getPropertyAsDate(Licence.VALID_SINCE_KEY));
			assertEquals("app-id = acs\ninstallation-id = ID-1\nmax-online-users = 100\nvhosts-diff-ratio = 0.5\n"
					+ "sendingStatistics = true\nvalid-until = 2027-01-01\n", new String(licence.getBytes(), "UTF-8"));
		}

		Licence licence = loader.loadLicence(file);
		StringWriter stored = new StringWriter();
		((StorableLicence) licence).store(stored);
		assertEquals(licence.getLicenceDigest(), Licences.load(stored.toString()).getLicenceDigest());
		assertEquals(40, licence.getLicenceDigest().length());
	}

	@Test(expected = FileNotFoundException.class)
	public void missingResourceIsRefused() throws Exception {
		LicenceLoaderFactory.create().loadLicence("missing.licence");
	}
}
