package telnolor.licence;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time password (RFC 6238: HMAC-SHA1, 30-second steps, six digits) sent with each
 * request to the licence server.
 */
public class TOTP {

	private static final String ALGORITHM = "HmacSHA1";
	private static final byte[] secret = "licence-library".getBytes(StandardCharsets.UTF_8);
	private static final long timeStepSeconds = 30;

	public String generateTOTP() {
		byte[] counter = ByteBuffer.allocate(Long.BYTES).putLong(System.currentTimeMillis() / 1000 / timeStepSeconds).array();
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(secret, ALGORITHM));
			byte[] hash = mac.doFinal(counter);
			int offset = hash[hash.length - 1] & 0xf;
			int code = ByteBuffer.wrap(hash, offset, Integer.BYTES).getInt() & 0x7fffffff;
			return String.format("%06d", code % 1000000);
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
