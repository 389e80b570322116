package telnolor.stats.collector;

import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the server's HMAC signer of uploaded statistics; the stand-in uploader sends
 * nothing, so nothing is signed.
 */
public class DefaultElementSigner implements ElementSigner {

	private final SecretKeySpec keySpec;

	public DefaultElementSigner(SecretKeySpec keySpec) {
		this.keySpec = keySpec;
	}
}
