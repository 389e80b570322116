package telnolor.licence;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;

import telnolor.xml.Element;

/**
 * Test helpers: licences signed with a throwaway key, which the built-in public key refuses, and a
 * component callback.
 */
final class Licences {

	static String signed(String... lines) throws Exception {
		String body = String.join("\n", lines) + "\n";
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		Signature signer = Signature.getInstance(Licence.SIGNATURE_ALGO);
		signer.initSign(generator.generateKeyPair().getPrivate());
		signer.update(body.getBytes(StandardCharsets.UTF_8));
		return body + "signature = " + Base64.getEncoder().encodeToString(signer.sign()) + "\n";
	}

	static Licence load(String text) throws Exception {
		return LicenceLoaderFactory.create().loadLicence(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * A component's callback with its own warning and metrics, which rejects every licence by throwing.
	 */
	static class Callback implements LicenceCheckerUpdateCallback {

		@Override
		public Element getComponentAdditionalData() {
			return null;
		}

		@Override
		public Optional<Map<String, String>> getServerVerifiableMetrics() {
			return Optional.of(Map.of("users", "say \"5\""));
		}

		@Override
		public String getMissingLicenseWarning() {
			return "Buy a licence";
		}

		@Override
		public boolean additionalValidation(Licence lic) {
			throw new IllegalStateException("rejected");
		}
	}
}
