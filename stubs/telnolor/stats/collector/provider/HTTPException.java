package telnolor.stats.collector.provider;

import java.io.IOException;

/**
 * Small working replacement of the server's HTTP error: an IOException with the status code.
 */
public class HTTPException extends IOException {

	private final int statusCode;

	public HTTPException(int statusCode) {
		super("HTTP error " + statusCode);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
