/*
 * Keeps one licence checker per component name in a static map, and checks each component's
 * licence by loading it from a file under etc/ or fetching it from a licence server and writing it
 * back to that file. getLicenceChecker creates or returns the cached checker and adds update
 * callbacks to it. Each construction applies test mode from a system property and sets up the
 * shared logging handlers. The first construction also schedules one repeating task, handed the
 * checker map, on a single-thread scheduler. validateLicence drives loadLicence, then compares the
 * app id and the licence's own check result, while the inner data class gathers metrics, extra
 * data and warnings from all registered callbacks.
 */
package telnolor.licence;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import telnolor.licence.utils.TimeUtils;
import telnolor.licence.utils.VHostsRetriever;
import telnolor.util.Base64;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

/**
 * Class which should be used by components which needs to check it's licence. To save the resources - there should be
 * only one instance of this class for each component! This can be achieved by using method
 * {@link LicenceChecker#getLicenceChecker(java.lang.String)} which will create and return new or retrieve from cache
 * existing instance of {@link LicenceChecker}.
 * <br>
 */
public class LicenceChecker {

    /**
     * Receives the licence messages; configureLogging resets its level and handlers on every
     * construction.
     */
    private final static Logger log = Logger.getLogger("telnolor.licence");

    /**
     * Shared by all checkers; getFileHandler creates it lazily so later constructions reuse the
     * same statistics log handler.
     */
    private static Handler fileHandler = null;
    public static final String INSTALLATION_ID_KEY = "installation-id";
    public static final String MODULE_KEY = "module";

    /**
     * Use this key to change statistics log level - it's value should be name of the log level.
     */
    public static final String STATISTICS_LOG_LEVEL = "statistics-log-level";
    /**
     * Name of a boolean system property; when it is true, configureTestMode shortens both check
     * delays.
     */
    public static final String TEST_MODE = "licence-library-test-mode";

    /**
     * One background thread runs the periodic check task for every component; checksScheduled
     * ensures it is scheduled once.
     */
    @SuppressWarnings("all")
    final static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Seconds between periodic checks: 86400 by default, 300 in test mode.
     */
    static long DAILY_CHECK_DELAY = TimeUnit.DAYS.toSeconds(1);
    /**
     * Random first delay in seconds, 60 times a double in [1, 16) truncated to long, so 60 to 959;
     * test mode replaces it with 10.
     */
    static long INITIAL_CHECK_DELAY = (long) (60 * ThreadLocalRandom.current().nextDouble(1, 16));

    /**
     * Stays null until loadInstallationId(true) fills it; after that it is never reloaded.
     */
    static String installationId = null;
    static boolean checksScheduled = false;

    private static boolean testMode = false;

    /**
     * Set once the missing-licence warnings are logged, so a checker logs them at most once.
     */
    private boolean licenceShown = false;

    private final String componentName;
    private final File licenceFile;
    /**
     * Assigned by validateLicence on every call, even to null, and by a successful forced fetch in
     * loadLicence.
     */
    private Licence licence;
    /**
     * Set only when a loaded licence's app-id matches this component.
     */
    private Date validUntil;
    /**
     * Keyed by component name; getLicencedComponents exposes the keys read-only and the scheduled
     * task receives this map.
     */
    private final static Map<String, LicenceChecker> checkers = new ConcurrentHashMap<>(5);
    private final LicenceCheckerData dataProvider;
    /**
     * Keyed by callback ID, so a callback whose ID is already present replaces the earlier one;
     * the default getID is the canonical class name, so two instances of one class share a key.
     */
    private ConcurrentHashMap<String, LicenceCheckerUpdateCallback> updateCallbacks;

    /**
     * Joins the installation id, product code, managed vhosts and merged callback metrics (an
     * empty map when no callback supplies any) into retrieval data, then Base64-encodes its UTF-8
     * bytes. It reads the cached id without forcing a load, so it throws unless something such as
     * getLicencingDetails loaded it first. Looking up the checker creates and caches one for the
     * product code if none exists.
     */
    public static String getCodeForLicenceRetrieval(String productCode) throws Exception {
        if (installationId != null) {
            List<JID> vhosts = VHostsRetriever.getManagedVHosts();
            LicenceRetriever licenceRetriever = new LicenceRetriever();
            Optional<Map<String, String>> metrics = LicenceChecker.getLicenceChecker(productCode).getDataProvider().getServerVerifiableMetrics();
            String licenceRetrievalJson = licenceRetriever.getLicenceRetrievalData(installationId, productCode, vhosts, metrics.orElse(Collections.emptyMap()));
            return Base64.encode(licenceRetrievalJson.getBytes("UTF-8"));
        } else {
            throw new Exception("Installation-id is missing - can't retrieve the code");
        }
    }

    /**
     * Retrieves the id only when forced and not yet known; without force it returns the cached
     * value, which may still be null.
     */
    static String loadInstallationId(boolean forceLoad) {
        if (forceLoad && installationId == null) {
            installationId = InstallationIdRetriever.getInstance().getInstallationId();
        }
        return installationId;
    }

    public static String getInstallationId() {
        return loadInstallationId(false);
    }

    public static LicenceChecker getLicenceChecker(String componentName) {
        return getLicenceChecker(componentName, null);
    }

    /**
     * On a miss it builds a checker with the given callback, or with a default callback made from
     * the component name when none is given, and caches it. On a hit a non-null callback is added
     * to the existing checker and a null one changes nothing.
     */
    public static LicenceChecker getLicenceChecker(String componentName, LicenceCheckerUpdateCallback updateCallback) {
        // Skips the first frame, keeps up to five caller frames joined as "Class.method > ...",
        // and uses them only in the FINEST log line below.
        String debugInfo = Arrays.stream(Thread.currentThread().getStackTrace())
                .skip(1)
                .limit(5)
                .map(st -> st.getClassName() + "." + st.getMethodName())
                .collect(Collectors.joining(" > "));
        LicenceChecker result = checkers.get(componentName);
        log.log(Level.FINEST, "Getting checker for: {0}, callback: {1}, exists: {2} (from: {3})", new Object[]{componentName, updateCallback, result, debugInfo});
        if (result == null) {
            if (updateCallback == null) {
                updateCallback = new LicenceCheckerUpdateCallbackImpl(componentName);
            }
            result = new LicenceChecker(componentName, updateCallback);
            checkers.put(componentName, result);
        } else if (updateCallback != null) {
            result.addUpdateCallback(updateCallback);
        }
        return result;
    }

    public static Set<String> getLicencedComponents() {
        return Collections.unmodifiableSet(checkers.keySet());
    }

    /**
     * Forces the installation id to load, so it also fills the cache that
     * getCodeForLicenceRetrieval reads. A vhosts child is added only for a non-empty list, as
     * comma-joined JIDs such as "a.example,b.example".
     */
    public static Element getLicencingDetails(String productCode) {
        final Element result = new Element("licence-details");
        result.addChild(new Element(INSTALLATION_ID_KEY, loadInstallationId(true)));
        result.addChild(new Element(MODULE_KEY, productCode));
        List<JID> vhosts = VHostsRetriever.getManagedVHosts();
        if (vhosts != null && !vhosts.isEmpty()) {
            result.addChild(new Element("vhosts", vhosts.stream().map(Object::toString).collect(Collectors.joining(","))));
        }
        return result;
    }

    /**
     * Boolean.getBoolean is true only when the property's value is "true", ignoring case. Test
     * mode is only switched on here, never off, and the delays it sets only take effect on the
     * first scheduleChecks call.
     */
    static void configureTestMode() {
        if (Boolean.getBoolean(TEST_MODE)) {
            LicenceChecker.testMode = true;
            INITIAL_CHECK_DELAY = 10;
            DAILY_CHECK_DELAY = TimeUnit.MINUTES.toSeconds(5);
            log.log(Level.WARNING, "Licence library running in demo/test mode (faster checks! initial delay: {0}, daily delay: {1})", new Object[]{TimeUtils.formatDuration(INITIAL_CHECK_DELAY), TimeUtils.formatDuration(DAILY_CHECK_DELAY)});
        }
    }

    public static boolean isTestMode() {
        return testMode;
    }

    /**
     * Order matters: test mode must be set before the default statistics level is chosen (ALL in
     * test mode, FINE otherwise, unless the statistics-log-level property names a level) and
     * before scheduleChecks reads the delays. Level.parse throws IllegalArgumentException for an
     * unknown level name.
     */
    private LicenceChecker(String componentName, LicenceCheckerUpdateCallback updateCallback) {
        configureTestMode();
        final Level statsLogLevel = Level.parse(System.getProperty(STATISTICS_LOG_LEVEL, testMode ? Level.ALL.getName() : Level.FINE.getName()));
        configureLogging(statsLogLevel);
        // Map.of builds an immutable map, so it is copied into a ConcurrentHashMap that
        // addUpdateCallback can extend; the callback must be non-null, which getLicenceChecker
        // ensures.
        this.updateCallbacks = new ConcurrentHashMap<>(Map.of(updateCallback.getID(), updateCallback));
        this.componentName = componentName;
        this.dataProvider = new LicenceCheckerData();
        scheduleChecks();
        log.log(Level.CONFIG, "Created licence checker for {0}", componentName);
        // Relative to the working directory; component "acs" gives etc/acs.licence.
        this.licenceFile = new File("etc/" + this.componentName + ".licence");
    }

    /**
     * Synchronized together with the flag so the task is scheduled once, however many checkers are
     * built; the rate is counted in seconds.
     */
    private static synchronized void scheduleChecks() {
        if (!checksScheduled) {
            log.log(Level.CONFIG, "Initial check delay: {0}, daily delay: {1}", new Object[]{TimeUtils.formatDuration(INITIAL_CHECK_DELAY), TimeUtils.formatDuration(DAILY_CHECK_DELAY)});
            scheduler.scheduleAtFixedRate(new LicenceCheckDailyTask(checkers), INITIAL_CHECK_DELAY, DAILY_CHECK_DELAY, TimeUnit.SECONDS);
            checksScheduled = true;
        }
    }

    public boolean isLicenceShown() {
        return licenceShown;
    }

    /**
     * Forces a server fetch; if it yields nothing, loadLicence falls back to the local file. No
     * validation runs here.
     */
    public Licence reloadLicenceFromServer() throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {
        return loadLicence(true);
    }

    public String getComponentName() {
        return componentName;
    }

    /**
     * Null until a licence has been loaded.
     */
    public String getLicenceDigest() {
        if (licence != null) {
            return licence.getLicenceDigest();
        }
        return null;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setLicenceShown() {
        this.licenceShown = true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LicenceChecker{");
        sb.append("LICENCE_FILE=").append(licenceFile);
        sb.append(", componentName='").append(componentName).append('\'');
        sb.append(", initialCheckDelay=").append(INITIAL_CHECK_DELAY);
        sb.append(", subsequentCheckDelay=").append(DAILY_CHECK_DELAY);
        sb.append(", updateCalls=").append(this.updateCallbacks);
        sb.append(", lic=").append(licence);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Validation without forcing a server fetch; the file is used first when present.
     */
    boolean isLicenceValid() {
        return validateLicence(false);
    }

    /**
     * Returns false when loading throws, when no licence is found, when the app-id differs from
     * the component name, when reading properties or check() throws, or for the three failure
     * results. The valid result returns true, and so does any result with no case below, which
     * reaches the final return.
     */
    boolean validateLicence(boolean forceOnlineCheck) {
        try {
            this.licence = loadLicence(forceOnlineCheck);
        } catch (Exception ex) {
            log.log(Level.WARNING, "Can not load licence file. Error: {0}", new Object[]{ex.getMessage()});
            return false;
        }

        if (licence != null) {
            String appId = licence.getPropertyAsString("app-id");
            if (appId != null && appId.equals(componentName)) {
                try {
                    // Read before check(), so the date is recorded even when the licence then
                    // fails.
                    validUntil = licence.getPropertyAsDate("valid-until");
                    final LicenceValidator.ValidationResult result = licence.check();
                    switch (result) {
                        case invalidDates:
                            log.log(Level.WARNING, "[" + componentName + "] Licence expired.");
                            return false;
                        case invalidVHosts:
                            log.log(Level.WARNING, "[" + componentName + "] VHost list does not match.");
                            return false;
                        case invalidSignature:
                            log.log(Level.WARNING, "[" + componentName + "] Licence file has been tempered with!");
                            return false;
                        case valid:
                            log.log(Level.CONFIG, "[" + componentName + "] Licence file is OK");
                            return true;
                    }
                    return true;
                } catch (Exception ex) {
                    log.log(Level.WARNING, "[" + componentName + "] Licence invalid", ex);
                    return false;
                }
            } else {
                log.log(Level.WARNING, "This is not licence for {0} Component!", componentName);
                return false;
            }
        } else {
            // The callbacks' warnings are logged only on non-forced checks, and only once per
            // checker.
            log.log(Level.WARNING, "Missing licence file ({0})!", new Object[]{licenceFile});
            if (!forceOnlineCheck) {
                if (!isLicenceShown()) {
                    log.log(Level.WARNING, dataProvider.getMissingLicenseWarnings());
                    setLicenceShown();
                }
            }
            return false;
        }
    }

    Licence getLicence() {
        return licence;
    }

    LicenceCheckerData getDataProvider() {
        return dataProvider;
    }

    /**
     * Replaces any callback already stored under the same ID.
     */
    private void addUpdateCallback(LicenceCheckerUpdateCallback updateCallback) {
        this.updateCallbacks.put(updateCallback.getID(), updateCallback);
    }

    /**
     * Returns null when the server gives null or empty data or when parsing fails; errors are
     * logged, not thrown. getBytes() uses the platform default charset.
     */
    private Licence fetchLicenceFromServer(LicenceLoader licenceLoader) {
        LicenceRetriever licenceRetriever = new LicenceRetriever();
        String licenceData = licenceRetriever.retrieveLicence(this.componentName);
        if (log.isLoggable(Level.FINEST)) {
            log.log(Level.FINEST, "Loading licence for component: {0} from server, licenceData: ''{1}''", new Object[]{this.componentName, licenceData});
        }
        if (licenceData != null && !licenceData.isEmpty()) {
            try (ByteArrayInputStream bis = new ByteArrayInputStream(licenceData.getBytes())) {
                return licenceLoader.loadLicence(bis);
            } catch (Exception ex) {
                log.log(Level.WARNING, "Cannot parse licence data.", ex);
            }
        } else {
            log.log(Level.CONFIG, "Cannot load licence from Server.");
        }
        return null;
    }

    /**
     * Only StorableLicence results are written, overwriting licenceFile; a write failure is logged
     * and the fetched licence is still returned.
     */
    private Licence fetchAndStoreLicence(LicenceLoader licenceLoader) {
        Licence licence = fetchLicenceFromServer(licenceLoader);
        if (licence != null) {
            if (licence instanceof StorableLicence) {
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(licenceFile))) {
                    ((StorableLicence) licence).store(writer);
                } catch (Exception ex) {
                    log.log(Level.WARNING, "Cannot store licence in file " + licenceFile, ex);
                }
            }
        }
        return licence;
    }

    /**
     * A forced fetch is tried first, and only if it yields nothing does the file get read. A file
     * that exists and is non-empty is loaded, and may throw the declared exceptions. It is
     * replaced by a fresh server copy when it is near expiry or lacks an installation id, and kept
     * when those fetches fail or throw. With no usable file, a non-forced call fetches from the
     * server, while a forced call returns null.
     */
    private Licence loadLicence(boolean forceLoadFromServer) throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {
        LicenceLoader licenceLoader = LicenceLoaderFactory.create();
        if (log.isLoggable(Level.FINEST)) {
            log.log(Level.FINEST, "Trying to load licence file from file: {0} (exists: {1}, empty: {2}), forcing load from server: {3}", new Object[]{licenceFile, licenceFile.exists(), licenceFile.length() == 0, forceLoadFromServer});
        }
        if (forceLoadFromServer) {
            // A successful forced fetch also updates the cached licence directly.
            Licence newLicence = fetchAndStoreLicence(licenceLoader);
            if (newLicence != null) {
                this.licence = newLicence;
                return newLicence;
            }
        }
        if (licenceFile.exists() && licenceFile.length() != 0) {
            Licence lic = licenceLoader.loadLicence(licenceFile);

            try {
                Date validUntil = lic.getPropertyAsDate("valid-until");
                // Refreshes from 48 hours before valid-until: for a licence ending at noon on some
                // day, any check after noon two days earlier triggers a fetch.
                if (validUntil != null
                        && System.currentTimeMillis() > validUntil.getTime() - TimeUnit.DAYS.toMillis(2)) {
                    // 2 days before licence is about to expire
                    Licence newLicence = fetchAndStoreLicence(licenceLoader);
                    if (newLicence != null) {
                        lic = newLicence;
                    }
                }
                // Runs on the refreshed licence when the refresh succeeded, so a new licence that
                // carries the id needs no second fetch.
                if (lic.getPropertyAsString(INSTALLATION_ID_KEY) == null) {
                    log.log(Level.FINER, "Legacy Licence! Force reload from server!");
                    Licence newLicence = fetchAndStoreLicence(licenceLoader);
                    if (newLicence != null) {
                        log.log(Level.FINER, "Loaded new licence from server: " + newLicence);
                        lic = newLicence;
                    }
                }
            } catch (Exception ex) {
                log.log(Level.WARNING, "Ouch! We can't load new licence from server! ", licenceFile);
            }
            return lic;
        } else {
            log.log(Level.CONFIG, "Missing licence file ({0}), retrieving from the server!", new Object[]{licenceFile});
            // With force, the server was already asked above and returned nothing, so it is not
            // asked again.
            if (!forceLoadFromServer) {
                return fetchAndStoreLicence(licenceLoader);
            }
            return null;
        }
    }

    /**
     * Both the licence logger and the stats collector logger take the statistics level and stop
     * forwarding to parent handlers. Their records go only to the shared file handler and to a
     * console handler that passes INFO and above. The contains check keeps repeat constructions
     * from attaching the shared handler twice, and a new console handler is attached only
     * alongside it. If the log file cannot be opened, neither handler is attached.
     */
    private void configureLogging(Level statisticsLogLevel) throws SecurityException {
        final Logger logger = Logger.getLogger("telnolor.stats.collector");
        log.setLevel(statisticsLogLevel);
        log.setUseParentHandlers(false);
        logger.setLevel(statisticsLogLevel);
        logger.setUseParentHandlers(false);

        try {
            ConsoleHandler consoleHandler = new ConsoleHandler();
            consoleHandler.setLevel(Level.INFO);
            Handler statsHandler = getFileHandler(statisticsLogLevel);
            final List<Handler> loggerHandlers = Arrays.asList(log.getHandlers());
            if (!loggerHandlers.contains(statsHandler)) {
                log.addHandler(statsHandler);
                log.addHandler(consoleHandler);
            }
            final List<Handler> statsHandlers = Arrays.asList(logger.getHandlers());
            if (!statsHandlers.contains(statsHandler)) {
                logger.addHandler(statsHandler);
                logger.addHandler(consoleHandler);
            }

        } catch (IOException ex) {
            log.log(Level.CONFIG, componentName);
        }
    }

    /**
     * Appends to logs/statistics.log, rotating over 5 files of up to 10,000,000 bytes each. The
     * level comes from the first caller only.
     */
    private static Handler getFileHandler(Level statisticsLevel) throws IOException {
        if (fileHandler == null) {
            fileHandler = new FileHandler("logs/statistics.log", 10000000, 5, true);
            fileHandler.setLevel(statisticsLevel);
        }
        return fileHandler;
    }

    /**
     * Non-static inner class, so each method reads the owning checker's current callbacks.
     */
    class LicenceCheckerData {

        /**
         * Collects each callback's element, dropping nulls; the order follows the map's iteration
         * order.
         */
        public List<Element> getAdditionalData() {
            return updateCallbacks.values().stream()
                    .map(c -> c.getComponentAdditionalData())
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }

        /**
         * Merges every callback's metrics into one map, where a later callback overwrites equal
         * keys, so which value wins depends on iteration order. The result is empty only when no
         * callback returns a present Optional, while a present but empty map still yields a
         * present result.
         */
        public Optional<Map<String, String>> getServerVerifiableMetrics() {
            Map<String, String> result = null;
            for (LicenceCheckerUpdateCallback callback : updateCallbacks.values()) {
                Optional<Map<String, String>> callbackMetrics = callback.getServerVerifiableMetrics();
                if (callbackMetrics.isPresent()) {
                    if (result == null) {
                        result = new HashMap<>();
                    }
                    result.putAll(callbackMetrics.get());
                }
            }
            return Optional.ofNullable(result);
        }

        /**
         * distinct drops identical texts, so two callbacks with the same warning print it once;
         * warnings are separated by a blank line.
         */
        public String getMissingLicenseWarnings() {
            return updateCallbacks.values().stream()
                    .map(c -> c.getMissingLicenseWarning())
                    .distinct()
                    .collect(Collectors.joining("\n\n"));
        }

        /**
         * Stops at the first callback that returns false or throws; with all passing, or with no
         * callbacks, it returns true.
         */
        public boolean runAdditionalValidation(Licence validatedLicence) {
            for (LicenceCheckerUpdateCallback lcuc : updateCallbacks.values()) {
                try {
                    if (!lcuc.additionalValidation(validatedLicence)) {
                        return false;
                    }
                } catch (Exception ex) {
                    log.log(Level.SEVERE, "Validation of callback '" + lcuc + "' failed!", ex);
                    return false;
                }
            }
            return true;
        }
    }
}
