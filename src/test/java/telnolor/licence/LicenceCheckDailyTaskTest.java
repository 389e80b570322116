package telnolor.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import telnolor.server.XMPPServer;

public class LicenceCheckDailyTaskTest {

	@Test
	public void shutsAnUnlicensedServerDownWhenTheStatisticsUploadIsRefused() throws Exception {
		String classes = new File(XMPPServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dlicence-library-test-mode=true",
				"-Dvhosts=a.example", "-Dinstallation-id=ID-9", "-cp", classes, "telnolor.server.XMPPServer", "acs")
				.directory(Files.createTempDirectory("server").toFile()).redirectErrorStream(true).start();
		String output = new String(server.getInputStream().readAllBytes(), "UTF-8");
		assertTrue(server.waitFor(60, TimeUnit.SECONDS));
		assertEquals(402 % 256, server.exitValue());
		assertTrue(output, output.contains("Could not upload statistics within required period of time"));
	}

	@Test
	public void countsUploadFailuresAfterOneSuccess() {
		LicenceCheckDailyTask.StatisticsUploadResultCallback callback = new LicenceCheckDailyTask(Map.of()).new StatisticsUploadResultCallback();
		callback.onSuccess(null);
		// an exit here would end this JVM and fail the run
		callback.onFailure(new IOException("refused"));
	}
}
