/*
 * Declares three ways to read a licence, from a file, an input stream or a resource named by a
 * string, each able to throw I/O or key-handling exceptions.
 */
package telnolor.licence;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public interface LicenceLoader {

	Licence loadLicence(File file) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException;

	Licence loadLicence(InputStream inputStream) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException;

	Licence loadLicence(String resource) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException;
}
