/*
 * Supplies the default licence loader; the private constructor prevents instantiation.
 */
package telnolor.licence;

public class LicenceLoaderFactory {

	public static LicenceLoader create() {
		return new DefaultLicenceLoader();
	}

	private LicenceLoaderFactory() {
	}
}
