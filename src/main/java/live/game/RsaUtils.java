/*
 * Wraps JCA RSA operations on keys passed as encoded bytes: public keys as X.509
 * SubjectPublicKeyInfo and private keys as PKCS#8. All four cipher methods use
 * RSA/ECB/PKCS1Padding and build a fresh KeyFactory and Cipher on every call. generateKeyPair
 * returns a two-entry map. getPublicKeyBytes and getPrivateKeyBytes turn its entries into the
 * bytes these methods accept.
 */
package live.game;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public abstract class RsaUtils {
    public static final String ALGORITHM = "RSA";
    private static final String PUBLIC_KEY_ENTRY = "RSAPublicKey";
    private static final String PRIVATE_KEY_ENTRY = "RSAPrivateKey";
    /**
     * A 2048-bit key has a 256-byte modulus, so with PKCS#1 v1.5 padding one call encrypts at most
     * 256 − 11 = 245 bytes, and every ciphertext is 256 bytes. ECB here does no chunking, so
     * longer input makes doFinal throw.
     */
    private static final int KEY_SIZE = 2048;

    /**
     * 用私钥解密
     *
     * @param encryptedData 加密的数据
     * @param privateKey    私钥
     */
    public static byte[] decryptWithPrivateKey(byte[] encryptedData, byte[] privateKey) throws Exception {
        //取得私钥
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKey);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        Key privateK = keyFactory.generatePrivate(pkcs8KeySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateK);
        // Reverses encryptWithPublicKey; a wrong key or damaged data fails the padding check and
        // doFinal throws.
        return cipher.doFinal(encryptedData);
    }

    /**
     * 用公钥解密
     *
     * @param encryptedData 加密的数据
     * @param publicKey     公钥
     */
    public static byte[] decryptWithPublicKey(byte[] encryptedData, byte[] publicKey) throws Exception {//得到公钥
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        Key publicK = keyFactory.generatePublic(x509KeySpec);
        //对数据解密
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicK);
        // Reverses encryptWithPrivateKey; ApiResponse uses it to recover the key text from a
        // reply's sign field.
        return cipher.doFinal(encryptedData);
    }

    /**
     * 用公钥加密
     *
     * @param data      待加密的数据
     * @param publicKey 公钥
     */
    public static byte[] encryptWithPublicKey(byte[] data, byte[] publicKey) throws Exception {
        //得到公钥
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        Key publicK = keyFactory.generatePublic(x509KeySpec);
        // 对数据加密
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicK);
        return cipher.doFinal(data);
    }

    /**
     * 用私钥加密
     *
     * @param data       待加密的数据
     * @param privateKey 密钥
     * @return byte[] 加密数据
     */
    public static byte[] encryptWithPrivateKey(byte[] data, byte[] privateKey) throws Exception {

        // 取得私钥
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKey);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        Key privateK = keyFactory.generatePrivate(pkcs8KeySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, privateK);
        return cipher.doFinal(data);
    }


    public static byte[] getPrivateKeyBytes(Map<String, Object> keyMap) throws Exception {
        // Reads the entry stored by generateKeyPair and returns its PKCS#8 encoding; a map without
        // that entry leaves key null and getEncoded throws NullPointerException.
        Key key = (Key) keyMap.get(RsaUtils.PRIVATE_KEY_ENTRY);
        return key.getEncoded();

    }


    public static byte[] getPublicKeyBytes(Map<String, Object> keyMap) throws Exception {
        // Returns the X.509 encoding, the form that encryptWithPublicKey and decryptWithPublicKey
        // accept.
        Key key = (Key) keyMap.get(RsaUtils.PUBLIC_KEY_ENTRY);
        return key.getEncoded();

    }

    /**
     * 初始化密钥
     *
     * @return Map 密钥 key
     */
    public static Map<String, Object> generateKeyPair() throws Exception {
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(ALGORITHM);
        keyPairGen.initialize(KEY_SIZE);
        KeyPair keyPair = keyPairGen.generateKeyPair();
        // 公钥
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        // 私钥
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        // Capacity 2 fits the two entries; PUBLIC_KEY_ENTRY and PRIVATE_KEY_ENTRY are the only
        // keys the getters look up.
        Map<String, Object> keyMap = new HashMap<String, Object>(2);
        keyMap.put(PUBLIC_KEY_ENTRY, publicKey);
        keyMap.put(PRIVATE_KEY_ENTRY, privateKey);
        return keyMap;
    }
}
