package live.game;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests as lowercase hex. Passwords go to the server as hash(password).
 */
public class HashUtils {

    public static String hash(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return CipherUtil.bytesToHex(md5.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The digest of a file's bytes; "" when it cannot be read.
     */
    public static String hashFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md5.update(buffer, 0, n);
            }
            return CipherUtil.bytesToHex(md5.digest());
        } catch (Exception e) {
            LogUtils.error("hashFile: " + e.getMessage());
            return "";
        }
    }
}
