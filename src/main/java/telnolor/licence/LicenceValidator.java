package telnolor.licence;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import telnolor.licence.utils.VHostsRetriever;
import telnolor.xmpp.jid.JID;

/**
 * The check behind {@link Licence#check()}: the dates, then the server's vhosts, then the signature.
 */
public class LicenceValidator {

	public enum ValidationResult {
		valid,
		invalidDates,
		invalidVHosts,
		invalidSignature
	}

	/**
	 * An absent date bound is not checked; without a vhosts value any vhost is allowed.
	 */
	static ValidationResult check(Licence licence, byte[] signature, PublicKey publicKey)
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, ParseException {
		Date now = new Date();
		Date validSince = licence.getPropertyAsDate(Licence.VALID_SINCE_KEY);
		Date validUntil = licence.getPropertyAsDate(Licence.VALID_UNTIL_KEY);
		if ((validSince != null && now.before(validSince)) || (validUntil != null && now.after(validUntil))) {
			return ValidationResult.invalidDates;
		}

		String vhosts = licence.getPropertyAsString(Licence.VHOSTS_KEY);
		if (vhosts != null) {
			List<String> licencedVHosts = Arrays.asList(vhosts.split("\\s*,\\s*"));
			for (JID vhost : VHostsRetriever.getManagedVHosts()) {
				if (!licencedVHosts.contains(vhost.toString())) {
					return ValidationResult.invalidVHosts;
				}
			}
		}

		Signature verifier = Signature.getInstance(Licence.SIGNATURE_ALGO);
		verifier.initVerify(publicKey);
		verifier.update(licence.getBytes());
		return verifier.verify(signature) ? ValidationResult.valid : ValidationResult.invalidSignature;
	}
}
