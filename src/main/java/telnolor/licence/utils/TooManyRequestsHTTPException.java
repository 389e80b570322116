/*
 * Signals an HTTP 429 reply and carries the retry delay for callers. The message is fixed whatever
 * the code.
 */
package telnolor.licence.utils;

import telnolor.stats.collector.provider.HTTPException;

public class TooManyRequestsHTTPException
		extends HTTPException {

	private int retryAfter;

	public TooManyRequestsHTTPException(int responseCode) {
		super(responseCode);
		// Without an explicit value, the delay defaults to 60.
		this.retryAfter = 60;
	}

	public TooManyRequestsHTTPException(int responseCode, int retryAfter) {
		super(responseCode);
		this.retryAfter = retryAfter;
	}

	public int getRetryAfter() {
		return retryAfter;
	}

	@Override
	public String getMessage() {
		return "Too Many Requests";
	}

}
