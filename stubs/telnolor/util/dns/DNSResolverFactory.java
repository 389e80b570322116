package telnolor.util.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the server's DNS resolver: gives this machine's host name.
 */
public class DNSResolverFactory {

	private static final DNSResolverFactory instance = new DNSResolverFactory();

	public static DNSResolverFactory getInstance() {
		return instance;
	}

	public String getDefaultHost() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
			return null;
		}
	}
}
