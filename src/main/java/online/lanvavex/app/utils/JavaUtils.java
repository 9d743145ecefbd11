/*
 * Computes the MD5 digest of a file's contents and returns it as a 32-character lowercase hex
 * string.
 */
package online.lanvavex.app.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class JavaUtils {
    public static String calculateMD5(File updateFile) throws Exception{
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream is;
        is = new FileInputStream(updateFile);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = is.read(buffer)) > 0) {
            digest.update(buffer, 0, read);
        }
        byte[] md5sum = digest.digest();
        BigInteger bigInt = new BigInteger(1, md5sum);
        // BigInteger drops leading zero bytes, so a digest starting with 0x0a gives only 31 hex
        // digits; padding to 32 with zeros puts the leading 0 back.
        String md5 = String.format("%32s", bigInt.toString(16)).replace(' ','0');
        is.close();
        return md5;
    }
}
