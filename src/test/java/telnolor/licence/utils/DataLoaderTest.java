package telnolor.licence.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import telnolor.stats.collector.provider.HTTPException;

public class DataLoaderTest {

	@Test
	public void loadsTheReplyOrThrowsTheServersError() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] reply = ("<?xml version=\"1.0\"?>\n<command>\n<fields><item><var>installation-id</var>\n"
					+ "<value>ID-&lt;11&gt;</value></item></fields>\n</command>\n").getBytes(StandardCharsets.UTF_8);
			exchange.getRequestBody().readAllBytes();
			exchange.getResponseHeaders().add("Retry-After", "7");
			exchange.sendResponseHeaders(path.equals("/busy") ? 429 : path.equals("/fail") ? 500 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertEquals("ID-<11>", new DataLoader().loadData(url + "/register", "<data/>")
					.getCDataStaticStr(new String[]{"command", "fields", "item", "value"}));
			try {
				new DataLoader().loadData(url + "/busy", "<data/>");
				fail();
			} catch (TooManyRequestsHTTPException ex) {
				assertEquals(7, ex.getRetryAfter());
			}
			try {
				new DataLoader().loadData(url + "/fail", "<data/>");
				fail();
			} catch (HTTPException ex) {
				assertEquals(500, ex.getStatusCode());
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void buildsRequestItems() {
		StringBuffer sb = new StringBuffer();
		DataLoader.addRequestItems(sb, "vhosts", List.of("a.example", "b.example"));
		DataLoader.addRequestItems(sb, "legacy-hash", null);
		DataLoader.addRequestItems(sb, Map.of("module", "acs"));
		DataLoader.addRequestItems(sb, null);
		assertEquals("<item><var>vhosts</var><value><item>a.example</item><item>b.example</item></value></item>"
				+ "<item><var>legacy-hash</var><value></value></item>"
				+ "<item><var>module</var><value>acs</value></item>", sb.toString());
	}
}
