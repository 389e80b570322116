package telnolor.licence;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a licence in its file form: one "key = value" a line, blank lines skipped, and the last line
 * "signature = <Base64 signature>". The licence is checked against the built-in public key.
 */
public class DefaultLicenceLoader implements LicenceLoader {

	/**
	 * X.509 form, in Base64, of the RSA public key that licences must be signed for.
	 */
	private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnc1cw0fJLglDVsEcF2Aydn5v3d5RYKveSOtONSJeQnphTTbW5yLRFqhsPLz+pC1S3fcPbImEmSRObefppAV1+dFEXzSzqu88Trbt6CcvLrVoIBGDbQTKu5dyJPwUiFWK1yxMxc6D/sml0HctqpqfXF10OVUrSEHCMr8chxmnRLRMDonwgIcFlVqCGz6Ke2JBwy67khogDQO6XxCGo4DIQ+x+koVIJXqsIZtEUr/bZovyPY9KWLWRRFqfpOOyhNDHWvIPNGx7yJ5/hYyZnXH0mY5zlkbGsuLwzAyvUFu83k+1rKZGLhFZdnxLCg1zNOD8I+3PUtyv/+cL+8Sl9hGlyQIDAQAB";

	@Override
	public Licence loadLicence(File file) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		try (InputStream in = new FileInputStream(file)) {
			return loadLicence(in);
		}
	}

	@Override
	public Licence loadLicence(InputStream inputStream) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		Map<String, String> properties = new LinkedHashMap<>();
		String signature = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
		for (String line = reader.readLine(); line != null && signature == null; line = reader.readLine()) {
			if (!line.isBlank()) {
				int separator = line.indexOf('=');
				if (separator < 0) {
					throw new IOException("Not a licence line: " + line);
				}
				String key = line.substring(0, separator).trim();
				String value = line.substring(separator + 1).trim();
				if (StorableLicence.SIGNATURE_KEY.equals(key)) {
					signature = value;
				} else {
					properties.put(key, value);
				}
			}
		}
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
		return new StorableLicence(properties, signature == null ? new byte[0] : Base64.getDecoder().decode(signature), publicKey);
	}

	/**
	 * A classpath resource; a missing one throws FileNotFoundException.
	 */
	@Override
	public Licence loadLicence(String resource) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		try (InputStream in = DefaultLicenceLoader.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				throw new FileNotFoundException("Missing licence resource: " + resource);
			}
			return loadLicence(in);
		}
	}
}
