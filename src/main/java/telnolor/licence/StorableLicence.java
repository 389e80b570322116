package telnolor.licence;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;

/**
 * A licence as loaded by DefaultLicenceLoader, which can be written back in its file form.
 */
public class StorableLicence implements Licence {

	static final String SIGNATURE_KEY = "signature";
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private final Map<String, String> properties;
	private final byte[] signature;
	private final PublicKey publicKey;
	private final String licenceDigest;

	StorableLicence(Map<String, String> properties, byte[] signature, PublicKey publicKey) throws NoSuchAlgorithmException {
		this.properties = properties;
		this.signature = signature;
		this.publicKey = publicKey;
		this.licenceDigest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(getBytes()));
	}

	@Override
	public LicenceValidator.ValidationResult check() throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, ParseException {
		return LicenceValidator.check(this, signature, publicKey);
	}

	/**
	 * The signed lines, each as "key = value\n", in UTF-8.
	 */
	@Override
	public byte[] getBytes() {
		StringBuilder sb = new StringBuilder();
		properties.forEach((key, value) -> sb.append(key).append(" = ").append(value).append('\n'));
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String getLicenceDigest() {
		return licenceDigest;
	}

	@Override
	public Boolean getPropertyAsBoolean(String key) {
		String value = properties.get(key);
		return value == null ? null : Boolean.valueOf(value);
	}

	@Override
	public Calendar getPropertyAsCalendar(String key) throws ParseException {
		Date date = getPropertyAsDate(key);
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	@Override
	public Date getPropertyAsDate(String key) throws ParseException {
		String value = properties.get(key);
		return value == null ? null : new SimpleDateFormat(DATE_FORMAT).parse(value);
	}

	@Override
	public Double getPropertyAsDouble(String key) {
		String value = properties.get(key);
		return value == null ? null : Double.valueOf(value);
	}

	@Override
	public Integer getPropertyAsInteger(String key) {
		String value = properties.get(key);
		return value == null ? null : Integer.valueOf(value);
	}

	@Override
	public String getPropertyAsString(String key) {
		return properties.get(key);
	}

	/**
	 * Writes the licence in the form DefaultLicenceLoader reads, so the stored file loads to the same
	 * licence.
	 */
	public void store(Writer writer) throws IOException {
		writer.write(new String(getBytes(), StandardCharsets.UTF_8));
		writer.write(SIGNATURE_KEY + " = " + Base64.getEncoder().encodeToString(signature) + "\n");
	}

	@Override
	public String toString() {
		return "Licence" + properties;
	}
}
