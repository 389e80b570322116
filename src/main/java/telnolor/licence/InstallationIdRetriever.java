/*
 * Finds this installation's ID once and caches it in static state. It tries these sources in
 * order: the user repository, a local file, a configuration property, a registration request to a
 * licence server, and finally the ID carried by existing licence files. getInstallationId is the
 * entry point: it allows one lookup every ten minutes and retries when the server answers with
 * too-many-requests. retrieveInstallationId walks the sources and writes any ID it finds back to
 * both the repository and the file, so later runs can find it in the repository. The constructor
 * first makes sure the repository account that holds the ID exists.
 */
package telnolor.licence;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.db.UserRepository;
import telnolor.kernel.beans.config.AbstractBeanConfigurator;
import telnolor.licence.utils.DataLoader;
import telnolor.licence.utils.TooManyRequestsHTTPException;
import telnolor.licence.utils.VHostsRetriever;
import telnolor.server.XMPPServer;
import telnolor.stats.collector.provider.HTTPException;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class InstallationIdRetriever {

	private static final Logger logger = Logger.getLogger(InstallationIdRetriever.class.getCanonicalName());
	private static final String registerUrl = "https://licence-server.example/register";

	/**
	 * Cached result shared by all callers; once it is non-null it is returned as is and no further
	 * lookup is made.
	 */
	private static String installationId = null;
	private static InstallationIdRetriever instance = null;
	/**
	 * Time of the last lookup in milliseconds; starting at zero makes the first call always go
	 * past the ten-minute check.
	 */
	private static long lastCheckTime = 0;
	/**
	 * Relative to the process working directory; the ID is written here as plain text with no
	 * trailing line break.
	 */
	private final Path installationIdFile = Paths.get("etc/installation-id");
	/**
	 * Repository account under which the ID is stored as its "installation-id" data entry.
	 */
	private final BareJID licenceUser = BareJID.bareJIDInstanceNS("licence-library");
	private DataLoader dataLoader = new DataLoader();

	/**
	 * Reads the var and value found at command/fields/item in the response. The value is returned
	 * even when the var is not "installation-id" or the value starts with "Error"; those cases
	 * only add a warning, so callers receive the raw text. A null response gives null.
	 */
	protected static String parseInstIdResponse(Element pubsubResult) {
		if (pubsubResult != null) {
			String adHocVar = pubsubResult.getCDataStaticStr(new String[]{"command", "fields", "item", "var"});
			boolean hasIdVar = (adHocVar != null) && "installation-id".equals(adHocVar);
			String iId = pubsubResult.getCDataStaticStr(new String[]{"command", "fields", "item", "value"});

			if (!hasIdVar || (iId != null && iId.startsWith("Error"))) {
				logger.log(Level.WARNING, "There was an error obtaining installation-id! " + iId);
			}
			logger.log(Level.FINE, "Retrieved installationId: {0} from request: {1}", new Object[]{iId, pubsubResult});
			return iId;
		} else {
			return null;
		}
	}

	/**
	 * Creates the instance on the first call, which runs the repository account setup, and returns
	 * that same instance afterwards.
	 */
	static InstallationIdRetriever getInstance() {
		if (instance == null) {
			instance = new InstallationIdRetriever();
		}
		return instance;
	}

	private InstallationIdRetriever() {
		try {
			// Any exception here, including from the repository lookup, is only logged, so the
			// instance is still created.
			UserRepository ur = XMPPServer.getComponent(UserRepository.class);
			if (!ur.userExists(licenceUser)) {
				ur.addUser(licenceUser);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "There was a problem adding user {0} to the repository! Please make sure your database is configured correctly", new Object[]{licenceUser});
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "There was a problem adding user " + licenceUser + " to the repository! Please make sure your database is configured correctly", e);
			}
		}
	}

	synchronized String getInstallationId() {
		// Whole minutes since the last lookup; integer division means 9 minutes 59 seconds still
		// counts as 9.
		final long deltaMinutes = (System.currentTimeMillis() - lastCheckTime) / 1000 / 60;

		// Within ten minutes of the last attempt the cached value is returned even if it is still
		// null, so a failed lookup is not repeated inside that window.
		if (deltaMinutes < 10) {
			return installationId;
		}
		// The timestamp is taken before the lookup, so the ten-minute window starts whether or not
		// the lookup succeeds.
		lastCheckTime = System.currentTimeMillis();

		if (installationId == null) {
			int attemptNo = 0;
			long retryAfterSec = 2;
			// One attempt is made unless the server reports too many requests, which raises the
			// limit to ten attempts in total. Example: a first answer with Retry-After 30 sleeps
			// 35 seconds, attemptNo becomes 1, and since 1 < 10 the lookup runs again.
			int maxAttempts = 1;
			do {
				try {
					installationId = retrieveInstallationId();
				} catch (TooManyRequestsHTTPException ex) {
					maxAttempts = 10;
					retryAfterSec = ex.getRetryAfter() + 5;
					logger.log(Level.WARNING, "Server returned error {0}: {1}; next retry in {2}s (retries left: {3})",
							   new Object[]{ex.getStatusCode(), ex.getMessage(), retryAfterSec, maxAttempts - attemptNo});
					// The sleep happens inside this synchronized method, so other callers of
					// getInstallationId wait as well; an interruption is logged and the next
					// attempt starts at once.
					try {
						Thread.sleep(retryAfterSec * 1000);
					} catch (InterruptedException ignored) {
						logger.log(Level.FINE, "There was a problem delaying the subsequent request");
					}
				} catch (IOException ex) {
					logger.log(Level.WARNING, "Server returned error: {0}{1}; next retry in {2}s (retries left: {3})",
							   new Object[]{ex.getMessage(), ex instanceof HTTPException ? ", code: " + ((HTTPException) ex).getStatusCode() : "",
											retryAfterSec, maxAttempts - attemptNo});
				}
			} while ((installationId == null) && ((++attemptNo) < maxAttempts));
		}

		return installationId;
	}

	/**
	 * Builds the request body from the virtual hosts and legacy licence digests; a null url
	 * selects the built-in registration address.
	 */
	protected Element loadData(String url, List<JID> vhosts, List<String> licencesHashes)
			throws TooManyRequestsHTTPException, GeneralSecurityException, IOException {
		String queryData = buildRequestData(vhosts, licencesHashes);

		String addr = url != null ? url : registerUrl;

		return dataLoader.loadData(addr, queryData);
	}

	/**
	 * Returns null when ./etc/ is missing. With withProperty true it keeps the licences that have
	 * the propertyKey property; with withProperty false it keeps those that lack it. A read error
	 * while listing is logged and the licences collected so far are returned.
	 */
	private List<Licence> loadLicences(String propertyKey, boolean withProperty) throws NoSuchAlgorithmException, InvalidKeySpecException {
		List<Licence> licences = new ArrayList<Licence>();
		Path confDir = Paths.get("./etc/");

		if (!confDir.toFile().exists()) {
			return null;
		}

		try (DirectoryStream<Path> licenceFilesStream = Files.newDirectoryStream(confDir, "*.licence")) {
			LicenceLoader licenceLoader = new DefaultLicenceLoader();

			// DirectoryStream gives no defined order, so the order of the returned licences can
			// vary.
			for (Path licenceFile : licenceFilesStream) {
				Licence licence = licenceLoader.loadLicence(licenceFile.toFile());

				String propertyValue = licence.getPropertyAsString(propertyKey);

				if (withProperty) {
					if (propertyValue != null) {
						licences.add(licence);
					}
				} else {
					if (propertyValue == null) {
						licences.add(licence);
					}
				}
			}
		} catch (IOException e) {
			logger.log(Level.WARNING, "There was a problem reading current licence files", e);
		}
		return licences;
	}

	private String buildRequestData(List<JID> vhosts, List<String> licencesHashes) {
		// Produces a data/fields document holding a vhosts group, a legacy-hash group and a totp
		// item.
		StringBuffer sb = new StringBuffer();
		sb.append("<data><fields>");
		DataLoader.addRequestItems(sb, "vhosts", vhosts);
		DataLoader.addRequestItems(sb, "legacy-hash", licencesHashes);
		// A fresh time-based one-time password is generated for every request body.
		TOTP totp = new TOTP();
		sb.append("<item><var>totp</var><value>").append(totp.generateTOTP()).append("</value></item>");

		sb.append("</fields></data>");
		return sb.toString();
	}

	/**
	 * Returns the first valid ID from the ordered sources and persists it, or returns null when no
	 * source gives one.
	 */
	private String retrieveInstallationId() throws TooManyRequestsHTTPException, IOException {
		String foundId = null;

		// A valid ID from the repository is returned at once and is not written back to the file.
		try {
			UserRepository ur = XMPPServer.getComponent(UserRepository.class);
			foundId = ur.getData(licenceUser, "installation-id");
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Retrieved installationID from database: {0}", new Object[]{foundId});
			}
			if (isValidInstallationId(foundId)) {
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, "Retrieved installationID from database: {0}", new Object[]{foundId});
				}
				return foundId;
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "There was a problem accessing repository to retrieve ID", ex.getMessage());
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "There was a problem accessing repository to retrieve ID", ex);
			}
			return null;
		}

		// The file is read only when it exists and is non-empty; its lines are joined with no
		// separator.
		if (installationIdFile.toFile().exists() && installationIdFile.toFile().length() != 0) {
			Scanner sc = new Scanner(installationIdFile);
			StringBuilder sb = new StringBuilder();
			while (sc.hasNextLine()) {
				sb.append(sc.nextLine());
			}
			// A valid ID from the file is used but warned about, because the repository did not
			// hold it; it is written back to the repository below.
			if (isValidInstallationId(sb.toString())) {
				logger.log(Level.WARNING, "\n\n\n  =====================================\n"
						+ "  You already obtained installation-id: " + sb.toString() + "\n"
						+ "  However it's not stored in the database which may result in cluster\n"
						+ "  not obtaining correct licences!\n"
						+ "  \n"
						+ "  Please make sure that database and cluster is working correctly!\n"
						+ "  =====================================\n\n");
				foundId = sb.toString();
			}
		}

		// The configured "installation-id" property is used only when neither the repository nor
		// the file gave an ID.
		String propInstId = (String) XMPPServer.getComponent(AbstractBeanConfigurator.class).getProperties().get("installation-id");
		if ((foundId == null) && (propInstId != null)) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Retrieved installationID from file: {0}", new Object[]{propInstId});
			}
			foundId = propInstId;
		}

		// Too-many-requests and I/O errors from the server propagate to getInstallationId, which
		// also skips the licence-file fallback below. Security errors are only logged, and the
		// fallback still runs. An empty answer is ignored.
		if (foundId == null) {
			String obtainedInstallationId;
			try {
				obtainedInstallationId = requestInstallationIdFromServer();
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "Retrieved installationID from server: {0}", new Object[]{obtainedInstallationId});
				}
				if ((obtainedInstallationId != null) && (!obtainedInstallationId.isEmpty())) {
					foundId = obtainedInstallationId;
				}
			} catch (GeneralSecurityException ex) {
				logger.log(Level.WARNING, "There was a problem retrieving installation-id from the server", ex);
			}
		}

		// Takes the installation-id of the first licence that carries one and accepts it only if
		// the last such licence agrees. Example: values A, B give no ID; A, B, A give A; B, A give
		// no ID.
		if (foundId == null) {
			String installationId = null;
			boolean foundLicences = false;
			try {
				List<Licence> filteredAndMatchedLicences = loadLicences("installation-id", true);
				if ((filteredAndMatchedLicences != null) && (!filteredAndMatchedLicences.isEmpty())) {
					for (Licence licence : filteredAndMatchedLicences) {
						if (licence != null) {
							String licenceInstallationId = licence.getPropertyAsString("installation-id");

							if (licenceInstallationId != null) {
								if ((installationId == null) || (installationId.equals(licenceInstallationId))) {
									installationId = licenceInstallationId;
									foundLicences = true;
								} else {
									if (!installationId.equals(licenceInstallationId)) {
										foundLicences = false;
									}
								}
							}
						}
					}

					if (foundLicences && (installationId != null)) {
						foundId = installationId;
					}
				}
			} catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
				logger.log(Level.WARNING, "There was a problem retrieving installation-id from existing files", ex);
			}
		}

		// Stores the ID in both the repository and the file; each write failure is only logged,
		// and the ID is still returned.
		if (foundId != null) {
			try {
				UserRepository ur = XMPPServer.getComponent(UserRepository.class);
				ur.setData(licenceUser, "installation-id", foundId);
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "Stored installationID in database: {0}", ur.getResourceUri());
				}
			} catch (Exception ex) {
				logger.log(Level.WARNING, "There was a problem accessing repository to store ID", ex.getMessage());
			}
			try {
				// Creates the parent directory first so that the write does not fail when it is
				// missing.
				if (!installationIdFile.getParent().toFile().exists()) {
					installationIdFile.getParent().toFile().mkdirs();
				}
				Files.write(installationIdFile, foundId.getBytes());
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "Stored installationID in file: {0}", new Object[]{installationIdFile.toAbsolutePath()});
				}
			} catch (IOException ex) {
				logger.log(Level.WARNING, "There was a problem writing ID to a file", ex);
			}
			logger.log(Level.INFO, "Your installation-id is: {0} and it has been written to database and to the file: {1}", new Object[]{foundId, installationIdFile.toAbsolutePath()});
		} else {
			logger.log(Level.WARNING, "There was a problem obtaining installation-id! Please read 'Licensing' chapter from Telnolor Administration Guide for more information how to obtain installation-id");
		}
		return foundId;

	}

	/**
	 * An ID is valid when it is non-null and not an "Error" text from the server.
	 */
	private boolean isValidInstallationId(String id) {
		return ((id != null) && (!id.startsWith("Error")));
	}

	/**
	 * Licences lacking "licence-nr" are sent as legacy digests together with the managed virtual
	 * hosts; when ./etc is missing the digest list stays empty.
	 */
	private String requestInstallationIdFromServer() throws TooManyRequestsHTTPException, GeneralSecurityException, IOException {
		List<String> licencesHashes = new ArrayList<>();
		List<Licence> licences = loadLicences("licence-nr", false);
		if ((licences != null) && (!licences.isEmpty())) {
			licences.forEach((l) -> licencesHashes.add(l.getLicenceDigest()));
		}

		if (!licencesHashes.isEmpty()) {
			logger.log(Level.WARNING, "Legacy licences present, if you want to obtain installation-id manually please include following digest codes in the form: {0})", licencesHashes);
		}

		Element el = loadData(null, VHostsRetriever.getManagedVHosts(), licencesHashes);

		return parseInstIdResponse(el);
	}
}
