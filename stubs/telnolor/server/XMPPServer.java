package telnolor.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import telnolor.db.UserRepository;
import telnolor.kernel.beans.config.AbstractBeanConfigurator;
import telnolor.licence.LicenceChecker;
import telnolor.server.xmppsession.SessionManager;
import telnolor.stats.StatisticsCollector;
import telnolor.vhosts.VHostManager;
import telnolor.xmpp.jid.BareJID;

/**
 * Stand-in for the server that loads this library: a registry of its components, and a start that
 * registers the stand-in components and then does what a licensed component does.
 */
public class XMPPServer {

	private static final List<Object> components = new CopyOnWriteArrayList<>();

	public static void addComponent(Object component) {
		components.add(component);
	}

	/**
	 * The first registered component of that type, or null.
	 */
	public static <T> T getComponent(Class<T> type) {
		return getComponents(type).findFirst().orElse(null);
	}

	public static <T> Stream<T> getComponents(Class<T> type) {
		return components.stream().filter(type::isInstance).map(type::cast);
	}

	/**
	 * Starts the stand-in server with the vhosts of -Dvhosts (a comma list) and checks the licences
	 * of the components named in args. The licence checker's scheduler keeps the JVM up until the
	 * daily licence check shuts the server down.
	 */
	public static void main(String[] args) throws IOException {
		Files.createDirectories(Paths.get("logs"));
		List<String> vhosts = Arrays.asList(System.getProperty("vhosts", "localhost").split(","));
		addComponent(new VHostManager(vhosts));
		addComponent(new SessionManager(BareJID.bareJIDInstanceNS(vhosts.get(0))));
		addComponent(new StatisticsCollector());
		addComponent(new UserRepository());
		addComponent(new AbstractBeanConfigurator() {
		});
		for (String componentName : args) {
			LicenceChecker.getLicenceChecker(componentName);
			System.out.println(LicenceChecker.getLicencingDetails(componentName));
			try {
				System.out.println(LicenceChecker.getCodeForLicenceRetrieval(componentName));
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}
	}
}
