package telnolor.util;

/**
 * Small working replacement of the server's Base64 utility, through java.util.Base64.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
