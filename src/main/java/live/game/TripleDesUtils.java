/*
 * Encrypts and decrypts byte arrays with Triple DES in ECB mode with PKCS5 padding, building a key
 * object from raw bytes on each call, and generateDesKey returns raw key bytes that both methods
 * accept.
 */
package live.game;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public abstract class TripleDesUtils {

    public static final String ALGORITHM = "DESede";
    public static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    private static Key createDesedeKey(byte[] key) throws Exception {
        // DESedeKeySpec uses the first 24 bytes of the array and throws InvalidKeyException when
        // fewer are given.
        DESedeKeySpec spec = new DESedeKeySpec(key);
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(ALGORITHM);
        return secretKeyFactory.generateSecret(spec);
    }

    public static byte[] decrypt3Des(byte[] encrypt, byte[] key) throws Exception {
        Key securekey = createDesedeKey(key);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, securekey);
        // doFinal throws if the input length is not a multiple of 8 or the padding does not check
        // out, as with a wrong key.
        return cipher.doFinal(encrypt);
    }

    public static byte[] encrypt3Des(byte[] src, byte[] key) throws Exception {
        Key securekey = createDesedeKey(key);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, securekey);
        return cipher.doFinal(src);
    }

    public static byte[] generateDesKey() throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM);
        SecretKey secretKey = keyGenerator.generateKey();
        return secretKey.getEncoded();
    }

}
