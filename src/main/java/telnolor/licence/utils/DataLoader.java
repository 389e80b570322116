/*
 * Builds XML request fragments and posts an XML body over HTTP, then parses the reply into an
 * element tree. The static helpers append item elements to a caller's StringBuffer, and the caller
 * passes the finished text to loadData. loadData sends it as a POST and turns a 429 reply with a
 * Retry-After header into TooManyRequestsHTTPException and other non-2xx replies into
 * HTTPException. It then feeds the body line by line to the shared parser.
 */
package telnolor.licence.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

import telnolor.stats.collector.provider.HTTPException;
import telnolor.xml.DomBuilderHandler;
import telnolor.xml.Element;
import telnolor.xml.SimpleParser;
import telnolor.xml.SingletonFactory;

public class DataLoader {

	private static final Logger logger = Logger.getLogger(DataLoader.class.getCanonicalName());

	/**
	 * 15 seconds gives 15000 ms for connecting; the read timeout below is five times this, 75000
	 * ms.
	 */
	private static final int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(15);

	/**
	 * One parser per loader, reused by every loadData call on this instance.
	 */
	private SimpleParser parser = SingletonFactory.getParserInstance();
	private SSLSocketFactory sslSocketFactory = null;

	/**
	 * Wraps each list element in its own nested item inside one value element, so "x" with [1, 2]
	 * gives <item><var>x</var><value><item>1</item><item>2</item></value></item>. A null or empty
	 * list still yields the var and an empty value element.
	 */
	public static <T> void addRequestItems(StringBuffer s, String varName, List<T> values) {
		s.append("<item><var>").append(varName).append("</var>");
		s.append("<value>");
		if (values != null && !values.isEmpty()) {
			for (Object it : values) {
				s.append("<item>").append(it).append("</item>");
			}
		}
		s.append("</value>");
		s.append("</item>");
	}

	/**
	 * Appends one flat item per entry, in the map's iteration order. A null or empty map appends
	 * nothing.
	 */
	public static <K, V> void addRequestItems(StringBuffer s, Map<K, V> data) {
		if (data != null && !data.isEmpty()) {
			for (Map.Entry<K, V> entry : data.entrySet()) {
				s.append("<item><var>").append(entry.getKey()).append("</var>");
				s.append("<value>").append(entry.getValue()).append("</value>");
				s.append("</item>");
			}
		}
	}

	public Element loadData(String address, String data) throws TooManyRequestsHTTPException,
			GeneralSecurityException, IOException, HTTPException {
		final String contentType = "application/xml";

		URL url = new URL(address);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();

		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setConnectTimeout(timeoutMillis);
		con.setReadTimeout(timeoutMillis * 5);
		con.setRequestProperty("Accept", "*/*");
		con.setRequestProperty("Content-Type", contentType);
		con.setRequestProperty("Content-Length", String.valueOf(data.length()));
		OutputStream outputStream = con.getOutputStream();

		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Sending data: {0} to url: {1}, resolved host: {2}", new Object[]{data, url,
					InetAddress.getByName(url.getHost())});
		}

		outputStream.write(data.getBytes());
		outputStream.flush();

		int responseCode = con.getResponseCode();
		// Integer division puts every status from 200 to 299 in the success branch, for example
		// 204 / 100 == 2. Other statuses read the error stream instead.
		InputStream inputStream = (responseCode / 100 == 2) ? con.getInputStream() : con.getErrorStream();

		if (responseCode == 429) {
			String retryAfterStr = con.getHeaderField("Retry-After");
			// The header text must be a plain integer, because Integer.valueOf throws
			// NumberFormatException on anything else.
			if (null != retryAfterStr && !retryAfterStr.isEmpty()) {
				int retryAfter = Integer.valueOf(retryAfterStr);
				throw new TooManyRequestsHTTPException(responseCode, retryAfter);
			}
		} else if (responseCode / 100 != 2) {
			throw new HTTPException(responseCode);
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		String inputLine;
		StringBuilder sb = new StringBuilder();
		DomBuilderHandler handler = new DomBuilderHandler();

		// Every line goes to the same handler, so elements build up across lines. The
		// StringBuilder only keeps the raw text for the log.
		while ((inputLine = in.readLine()) != null) {
			sb.append(inputLine);
			parser.parse(handler, inputLine.toCharArray(), 0, inputLine.length());
		}
		in.close();
		// Only the first element the handler collected is returned.
		Element parsed = handler.getParsedElements().poll();
		logger.log(Level.FINEST, "Retrieved data from server, response: {0}, (parsed): {1}, sb: {2} ", new Object[]{
				responseCode, parsed, sb});
		return parsed;
	}

}
