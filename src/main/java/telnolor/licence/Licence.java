package telnolor.licence;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * A loaded licence whose properties are read by key through typed getters. The constants below are
 * the keys the checkers look up.
 */
public interface Licence {

	String APP_ID_KEY = "app-id";
	String BANNED_KEY = "banned";
	String DISPLAY_LICENCE_NOTICE_KEY = "display-licence-notice";
	String SENDING_STATISTICS_KEY = "sendingStatistics";

	/**
	 * Defines maximum number of online users
	 */
	String MAX_ONLINE_USERS_KEY = "max-online-users";

	/**
	 * Defines maximum number of cluster nodes used as part of this licence
	 */
	String MAX_CLUSTER_NODES_KEY = "max-cluster-nodes";

	/**
	 * Signature algorithm name in JCA form: SHA-1 digest signed with RSA.
	 */
	final static String SIGNATURE_ALGO = "SHA1withRSA";
	String VALID_SINCE_KEY = "valid-since";
	String VALID_UNTIL_KEY = "valid-until";
	String VHOST_NAME_KEY = "vhost-name";
	String VHOSTS_KEY = "vhosts";
	/**
	 * Defines percent diff of online users of domain compared to the average value of online users of system which must match to be used as main domain
	 */
	String VHOSTS_DIFF_RATIO_KEY = "vhosts-diff-ratio";

	LicenceValidator.ValidationResult check() throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, ParseException;

	public byte[] getBytes();

	public String getLicenceDigest();

	/**
	 * Getters return boxed types, and callers here compare the result to null before unboxing it.
	 */
	public Boolean getPropertyAsBoolean(String key);

	public Calendar getPropertyAsCalendar(String key) throws ParseException;

	public Date getPropertyAsDate(String key) throws ParseException;

	public Double getPropertyAsDouble(String key);

	public Integer getPropertyAsInteger(String key);

	public String getPropertyAsString(String key);
}
