/*
 * Runs the periodic licence verification for every registered component checker and uploads
 * statistics when any licence asks for it or is invalid. It shuts the server down on a banned
 * licence, on too many failed uploads, or when invalid licences stay invalid after a series of
 * retries. Each retry reschedules this same task on LicenceChecker's scheduler with a delay that
 * grows by a quarter each time, and forces licences to be reloaded. Upload results come back
 * through StatisticsUploadResultCallback, which updates the failure count and exit flag that the
 * next run reads.
 */
package telnolor.licence;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import telnolor.licence.utils.TimeUtils;
import telnolor.stats.collector.DefaultElementSigner;
import telnolor.stats.collector.ElementSigner;
import telnolor.stats.collector.StatisticsData;
import telnolor.stats.collector.provider.StatisticsUploader;
import telnolor.sys.TelnolorRuntime;
import telnolor.xml.Element;

class LicenceCheckDailyTask
		extends TimerTask {

	private final static Logger logger = Logger.getLogger("telnolor.licence");

	/**
	 * The failure count must exceed this at the start of a run to trigger shutdown, so eleven
	 * counted failures are needed.
	 */
	protected static final int maxUploadAttempts = 10;
	private static final int shutdownCode = 402;
	/**
	 * Initial retry delay in seconds, matching the TimeUnit.SECONDS used when rescheduling.
	 */
	private static final long defaultDelay = 60;
	private static final String signingSecret = "0000";

	/**
	 * HMAC-SHA1 key with which uploaded statistics elements are signed; the signer and uploader
	 * are shared by all instances.
	 */
	private static final SecretKeySpec signingKeySpec = new SecretKeySpec(signingSecret.getBytes(), "HmacSHA1");
	private static final ElementSigner elementSigner = new DefaultElementSigner(signingKeySpec);
	private static final StatisticsUploader statisticsUploader = new StatisticsUploader(elementSigner);
	/**
	 * Growth factor for the retry delay: starting from 60 seconds, retries wait 75, 93, 116 and
	 * 145 seconds, with the long cast dropping fractions.
	 */
	private static double delayMultiplier = 1.25;
	/**
	 * Number of retries before the final shutdown; it is static, so the test-mode value set by any
	 * constructor applies to every instance.
	 */
	static int maxCheckRetryCount = 10;
	/**
	 * Shared across instances; any successful upload resets it to zero.
	 */
	private static final AtomicInteger statisticsUploadFailCount = new AtomicInteger(0);
	private final Map<String, LicenceChecker> checkers;
	/**
	 * Retries done so far; when above zero it also makes validation force a reload of licences.
	 */
	int subsequentRunsCounter = 0;
	long nextRunDelay = defaultDelay;
	/**
	 * Until the first successful upload, any upload failure exits the process at once; after that,
	 * failures are only counted.
	 */
	private boolean exitOnUploadFailure = true;

	LicenceCheckDailyTask(Map<String, LicenceChecker> checkers) {
		this.checkers = checkers;
		if (LicenceChecker.isTestMode()) {
			maxCheckRetryCount = 3;
		}
	}

	@Override
	public void run() {
		checkLicences();
	}

	/**
	 * Runs one verification pass in a fixed order: refresh the installation ID, enforce the upload
	 * limit, validate each component, upload statistics, handle bans, then retry or shut down for
	 * invalid licences.
	 */
	protected void checkLicences() {
		boolean forceReload = subsequentRunsCounter > 0;

		logger.log(Level.FINE, "============ Daily License verification runtime " + "(run: {0} out of: {1}; force reloading: {2}," +
				" nextRunDelay: {3}, components: {4}).", new Object[]{subsequentRunsCounter, maxCheckRetryCount, forceReload,
				(subsequentRunsCounter > 0) ? TimeUtils.formatDuration(nextRunDelay) : "...", checkers.keySet()});

		// Runs first because the messages, the upload and the retry decision below all read
		// LicenceChecker.installationId.
		LicenceChecker.loadInstallationId(true);

		logger.log(Level.FINE, "statisticsUploadFailCount: {0}, limit: {1}", new Object[]{statisticsUploadFailCount, maxUploadAttempts});
		if (statisticsUploadFailCount.get() > maxUploadAttempts) {
			logger.log(Level.FINE, "Could not upload statistics within required {0} days", new Object[]{maxUploadAttempts});
			String[] messages = new String[]{"ERROR! Statistics upload failed!", "",
											 "Could not upload statistics within required attempts: " + maxUploadAttempts
											 + ", ", "shutting down the system!", "",
											 "Your installation-id is: " + LicenceChecker.installationId};

			TelnolorRuntime.getTelnolorRuntime().shutdownTelnolor(messages, shutdownCode);
		}

		boolean forceSendingStatistics = false;
		boolean bannedShutdown = false;
		boolean displayLicenceNotice = false;
		// The updater is initialised only when there is at least one checker; with no checkers the
		// statistics flag stays false and updateData is never called.
		if (!checkers.isEmpty()) {
			LicenceCheckerUpdater.init();
		}

		Set<String> invalidComponents = new ConcurrentSkipListSet<>();
		Element unlicensedElement = new Element("unlicensed-components");
		for (Map.Entry<String, LicenceChecker> entry : checkers.entrySet()) {
			boolean isValid = false;
			LicenceChecker licenceChecker = entry.getValue();
			Licence licence = licenceChecker.getLicence();

			logger.log(Level.FINEST, "[1]Checking licence for component: {0}, licenceChecker: {1}, licence: {2}", new Object[]{entry, licenceChecker,
																															   licence});

			try {
				// A licence is valid only if validation passes, a licence is then available, and
				// the component's extra check accepts it. The assignment refreshes the licence, so
				// later property reads use the reloaded one. Any exception counts as invalid.
				isValid = licenceChecker.validateLicence(forceReload) && (licence = licenceChecker.getLicence()) != null &&
						licenceChecker.getDataProvider().runAdditionalValidation(licence);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "There was a problem while checking licence validity", ex);
			}

			// we should check if at least for one component statistics should be sent and try to upload it
			if (isValid) {
				Boolean sendingStatistics = licence.getPropertyAsBoolean(Licence.SENDING_STATISTICS_KEY);
				forceSendingStatistics = forceSendingStatistics || ((sendingStatistics != null) && sendingStatistics);
				logger.log(Level.CONFIG, "Licence valid until: {0}", licenceChecker.getValidUntil());
			} else {
				// The missing-licence warning is logged once per checker; an invalid component's
				// extra data is reported and statistics are always sent.
				if (!licenceChecker.isLicenceShown()) {
					String warning = licenceChecker.getDataProvider().getMissingLicenseWarnings();
					logger.log(Level.INFO, warning);
					licenceChecker.setLicenceShown();
				}
				unlicensedElement.addChildren(licenceChecker.getDataProvider().getAdditionalData());
				invalidComponents.add(licenceChecker.getComponentName());
				forceSendingStatistics = true;
			}

			// Ban and notice flags are read from any licence that is present, valid or not, and
			// they accumulate across components.
			if (licence != null) {
				Boolean banned = licence.getPropertyAsBoolean(Licence.BANNED_KEY);
				bannedShutdown = bannedShutdown || ((banned != null) && banned);

				Boolean displayLicenceNoticeFlag = licence.getPropertyAsBoolean(Licence.DISPLAY_LICENCE_NOTICE_KEY);
				displayLicenceNotice = displayLicenceNotice || ((displayLicenceNoticeFlag != null) && displayLicenceNoticeFlag);
			}
			logger.log(Level.FINEST, "[2]Checking licence for component: {0}, invalidLicencePresent: {1}, forceSendingStatistics: {2}," + "bannedShutdown: {3}, displayLicenceNotice: {4}, licenceShown: {5}", new Object[]{entry,
																																																		 invalidComponents,
																																																		 forceSendingStatistics,
																																																		 bannedShutdown,
																																																		 displayLicenceNotice,
																																																		 licenceChecker.isLicenceShown()});
			// Because the notice flag accumulates, once one licence asks for it the warning is
			// also shown for every later checker that has not shown it yet.
			if (displayLicenceNotice && !licenceChecker.isLicenceShown()) {
				String warning = licenceChecker.getDataProvider().getMissingLicenseWarnings();
				logger.log(Level.INFO, warning);
				licenceChecker.setLicenceShown();
			}
		}

		logger.log(Level.FINEST, "Checking result: invalidLicencePresent: {0}, LicenceChecker.installationId: {1}," +
				" subsequentRunsCounter: {2},maxCheckRetryCount: {3}, nextRunDelay: {4}, bannedShutdown: {5}," +
				" forceSendingStatistics: {6}", new Object[]{invalidComponents, LicenceChecker.installationId, subsequentRunsCounter,
				maxCheckRetryCount, nextRunDelay, bannedShutdown, forceSendingStatistics});

		if (forceSendingStatistics) {
			StatisticsData statisticsData = LicenceCheckerUpdater.updateData();
			// Prepends an installation-id element and appends the unlicensed-components element to
			// the additional data; the upload result is reported through the callback.
			statisticsData.setAdditionalData(new Element("installation-id", LicenceChecker.installationId).toString() +
													 statisticsData.getAdditionalData());
			statisticsData.setAdditionalData(statisticsData.getAdditionalData() + unlicensedElement);
			logger.log(Level.FINER, "Uploading data: " + statisticsData.toElement(false));
			statisticsUploader.upload(statisticsData, new StatisticsUploadResultCallback());
		}

		if (bannedShutdown) {
			String[] messages = new String[]{"ERROR! You are using licensed component and your license" + " expired or" +
													 " the license limits  have " + "been exceeded.",
											 "Please contact us at support@vendor.example and provide your installation" +
													 "-id: " + LicenceChecker.installationId + " to resolve the issue."};
			TelnolorRuntime.getTelnolorRuntime().shutdownTelnolor(messages, shutdownCode);
		}

		// A missing installation ID is treated the same way as an invalid licence.
		if ((invalidComponents.size() > 0) || (LicenceChecker.installationId == null)) {
			if (subsequentRunsCounter < maxCheckRetryCount) {
				// A zero delay restarts at the default; otherwise the delay grows by the
				// multiplier, so the first retry waits 75 seconds.
				nextRunDelay = nextRunDelay == 0 ? defaultDelay
						: (long) (nextRunDelay * delayMultiplier);

				logger.log(Level.WARNING, "Invalid licence file detected! Remaining checks: {0} (next attempt in: {1}" +
						": {2})." + " Server will shut down after last check", new Object[]{maxCheckRetryCount - subsequentRunsCounter,
						TimeUtils.formatDuration(nextRunDelay), LocalDateTime.now().plusSeconds(nextRunDelay)
								.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)});

				subsequentRunsCounter++;
				// Reschedules this same task and returns. With a limit of 10, passes at counters 0
				// to 9 retry, and the eleventh failing pass, at counter 10, shuts down.
				LicenceChecker.scheduler.schedule(this, nextRunDelay, TimeUnit.SECONDS);
				return;
			} else {
				for (String invalidComponent : invalidComponents) {
					// This lookup relies on each map key being equal to its checker's component
					// name.
					LicenceChecker licenceChecker = checkers.get(invalidComponent);
					if (!licenceChecker.isLicenceShown()) {
						String warning = licenceChecker.getDataProvider().getMissingLicenseWarnings();
						logger.log(Level.INFO, warning);
					}
				}
				String[] messages = new String[]{"ERROR! No valid licence found for listed components!", "",
												 "Please obtain correct licence file for your installation.",
												 "Your installation-id is: " + LicenceChecker.installationId};
				TelnolorRuntime.getTelnolorRuntime().shutdownTelnolor(messages, shutdownCode);
			}
		}

		logger.log(Level.FINE, "Licence check routine finished");
	}

	/**
	 * The uploader calls this with the result of each upload; it shares the exit flag with its
	 * enclosing task.
	 */
	public class StatisticsUploadResultCallback
			implements StatisticsUploader.ResultCallback {

		@Override
		public void onFailure(Exception ex) {
			// A failure before any success exits the JVM with the shutdown code; otherwise the
			// failure counts toward the limit checked at the start of each run.
			if (exitOnUploadFailure) {
				logger.log(Level.SEVERE, "Could not upload statistics within required period of time, shutting down the " +
						"system");
				System.exit(shutdownCode);
			} else {
				// getAndIncrement returns the count before this failure, so the first counted
				// failure reports 10 remaining attempts.
				int attempt = statisticsUploadFailCount.getAndIncrement();
				logger.log(Level.FINE, "Could not upload statistics; " + (maxUploadAttempts - attempt) + " attempts before" +
						" system shutdown", ex);
			}
		}

		@Override
		public void onSuccess(Element result) {
			logger.log(Level.FINE, "statistics uploaded = {0}; resetting number of attempts", (result != null ? result.toString() : null));
			// A success clears the failure count and switches later failures from exiting to
			// counting.
			statisticsUploadFailCount.set(0);
			exitOnUploadFailure = false;
		}
	}
}
