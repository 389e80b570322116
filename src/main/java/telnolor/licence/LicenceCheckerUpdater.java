/*
 * Gathers a StatisticsData snapshot of the running server: hostname, vhosts, uptime, heap, user
 * and session counts, cluster size and component info. init looks up the session manager,
 * statistics collector and vhost manager from the server's component registry and stores them in
 * static fields. updateData calls init on every run before reading those fields, while getStats
 * calls it only when no collector is known. Counters are read from the collector by key and fall
 * back to -1, and a fixed warning text is provided for installations without a licence.
 */
package telnolor.licence;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import telnolor.cluster.SessionManagerClustered;
import telnolor.server.ComponentRegistrator;
import telnolor.server.MessageReceiver;
import telnolor.server.XMPPServer;
import telnolor.server.xmppsession.SessionManager;
import telnolor.stats.StatisticsCollector;
import telnolor.stats.collector.StatisticsData;
import telnolor.sys.TelnolorRuntime;
import telnolor.util.dns.DNSResolverFactory;
import telnolor.vhosts.VHostManager;
import telnolor.vhosts.VHostManagerIfc;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class LicenceCheckerUpdater {

    /**
     * Shared by all static methods for statistics messages.
     */
    private final static Logger log = Logger.getLogger("telnolor.stats");
    /**
     * Used when neither a DNS default host nor a session-manager default vhost is available, or
     * when looking them up fails.
     */
    private final static BareJID fallbackHostname
            = BareJID.bareJIDInstanceNS("invalid-hostname");

    private static SessionManager sessionManager;
    private static VHostManagerIfc vHostManager = null;
    private static StatisticsCollector statisticsCollector;
    /**
     * The placeholder vhost named "default", which getVHosts leaves out.
     */
    private final static JID defaultVHostJid = JID.jidInstanceNS("default");

    /**
     * Counts the other connected nodes plus this one, so 2 connected nodes give 3. The result is 0
     * when the session manager is not clustered or is null, since instanceof is false for null.
     */
    public static int getClusterNodesCount() {
        int clCount = 0;
        if (sessionManager instanceof SessionManagerClustered) {
            clCount = ((SessionManagerClustered) sessionManager).getStrategy().getNodesConnected().size() + 1;
        }
        return clCount;
    }

    /**
     * Components registered under either type are concatenated and de-duplicated, so one that is
     * both appears once. On any failure the error is logged and the element is returned with no
     * children, because addChildren is the last step.
     */
    protected static Element getComponentInfo() {
        Element result = new Element("components");
        try {
            List<Element> components = Stream.concat(XMPPServer.getComponents(MessageReceiver.class),
                                                     XMPPServer.getComponents(ComponentRegistrator.class))
                    .distinct()
                    .map(component -> component.getComponentInfo().toElement())
                    .collect(Collectors.toList());
            result.addChildren(components);
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Problem obtaining components info", ex);
        }
        return result;
    }

    protected static long getHeapMax() {
        return TelnolorRuntime.getTelnolorRuntime().getHeapMemMax();
    }

    protected static long getHeapUsed() {
        return TelnolorRuntime.getTelnolorRuntime().getHeapMemUsed();
    }

    /**
     * Preference order is the DNS default host, then the session manager's default vhost, then the
     * fallback; a blank host string counts as missing.
     */
    protected static BareJID getHostname() {
        BareJID res = null;
        try {
            String defaultHost = DNSResolverFactory.getInstance().getDefaultHost();
            if (defaultHost != null && !defaultHost.trim().isEmpty()) {
                res = BareJID.bareJIDInstance(defaultHost);
            } else if (sessionManager != null && sessionManager.getDefVHostItem() != null) {
                res = sessionManager.getDefVHostItem();
            } else {
                res = fallbackHostname;
            }
        } catch (Exception ex) {
            res = fallbackHostname;
            log.log(Level.SEVERE, "Error during obtaining hostname", ex);
        }
        return res;
    }

    protected static long getMaxSessionsToday() {
        return getStatValue("sess-man/Maximum user sessions today");
    }

    protected static long getMaxSessionsYesterday() {
        return getStatValue("sess-man/Maximum user sessions yesterday");
    }

    /**
     * Runs init only while no collector is known; the result is still empty if the registry has
     * none.
     */
    public static Optional<StatisticsCollector> getStats() {
        if (statisticsCollector == null) {
            init();
        }
        return Optional.ofNullable(statisticsCollector);
    }

    protected static long getUptime() {
        return TelnolorRuntime.getTelnolorRuntime().getUptime();
    }

    /**
     * Values are stored as strings and parsed to long; a missing key or no collector gives -1.
     * Non-numeric text throws NumberFormatException, which updateData catches.
     */
    private static long getStatValue(String key) {
        long result = -1;
        if (getStats().isPresent()) {
            String stringValue = (String) getStats().get().getAllStats().getValue(key);
            result = stringValue != null ? Long.parseLong(stringValue) : -1;
        }
        return result;
    }

    protected static long getUserActive() {
        return getStatValue("sess-man/Active user connections");
    }

    protected static long getUserOnline() {
        return getStatValue("sess-man/Open user connections");
    }

    /**
     * Needs init to have set the vhost manager; each remaining vhost is reduced to its bare JID.
     */
    protected static List<BareJID> getVHosts() {
        return vHostManager.getAllVHosts().stream()
                .filter(vhost -> !vhost.equals(defaultVHostJid))
                .map(JID::getBareJID)
                .collect(Collectors.toList());
    }

    /**
     * Re-reads all three components each call, so a null lookup replaces an earlier value.
     */
    protected static void init() {
        sessionManager = XMPPServer.getComponent(SessionManager.class);
        statisticsCollector = XMPPServer.getComponent(StatisticsCollector.class);
        vHostManager = XMPPServer.getComponent(VHostManager.class);
    }

    /**
     * Setters run in order, so a Throwable from any step is logged at INFO and leaves a partly
     * filled object, or null if the constructor itself fails.
     */
    public static StatisticsData updateData() {
        log.finest("updating statistics data");
        StatisticsData data = null;

        try {
            init();
            data = new StatisticsData(getHostname());
            data.addVHosts(getVHosts());
            data.setUptime(getUptime());
            data.setHeapUsed(getHeapUsed());
            data.setHeapMax(getHeapMax());
            data.setUsersOnline(getUserOnline());
            data.setUsersActive(getUserActive());
            data.setClusterNodesCount(getClusterNodesCount());
            data.setMaxSessionsToday(getMaxSessionsToday());
            data.setMaxSessionsYesterday(getMaxSessionsYesterday());
            data.setAdditionalData(getComponentInfo().toString());
        } catch (Throwable ex) {
            log.log(Level.INFO, "Problem creating StatisticsData", ex);
        }

        return data;
    }

    /**
     * Returns fixed text; it is the only instance method in the class.
     */
    public String getMissingLicenseWarning() {
        return "This installation contains Telnolor ACS package, not an open source software.\n"
                + "The Telnolor ACS is only available under a commercial license.\n"
                + "The full text of the commercial license agreement is available upon request.\n"
                + "\n"
                + "The Telnolor ACS component is provided free of charge for testing and\n"
                + "development purposes only. Any use of the component on production systems,\n"
                + "either commercial or not-for-profit, requires the purchase of a license.\n"
                + "\n"
                + "If the Telnolor ACS component is activated without a valid license, it will\n"
                + "continue to work, including its full set of features, but it will send\n"
                + "certain statistical information to Telnolor's servers on a regular basis.\n"
                + "If the Telnolor ACS component cannot access our servers to send information,\n"
                + "it will stop working. Once a valid license is installed, the Telnolor ACS\n"
                + "component will stop sending statistical information to Telnolor's servers.\n"
                + "\n"
                + "By activating the Telnolor ACS component without a valid license you agree\n"
                + "and accept that the component will send certain statistical information\n"
                + "(such as DNS domain names, vhost names, number of online users, number of\n"
                + "cluster nodes, etc.) which may be considered confidential and proprietary\n"
                + "by the user. You accept and confirm that such information, which may be\n"
                + "considered confidential or proprietary, will be transferred to Telnolor's\n"
                + "servers and that you will not pursue any remedy at law as a result of the\n"
                + "information transfer.\n"
                + "If the Telnolor ACS component is installed but not activated, no statistical\n"
                + "information will be sent to Telnolor's servers.";
    }

}
