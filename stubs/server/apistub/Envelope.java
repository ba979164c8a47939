/*
 * Stand-in for the app's API server, which can't be had: the reply envelope and its crypto.
 */
package apistub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Wraps every reply as {"reCode","reMsg","data","sign"}. A reply with a payload gets a fresh
 * 24-character ASCII 3DES key: data = Base64(DESede/ECB/PKCS5Padding(utf8 json)) and
 * sign = Base64(RSA/ECB/PKCS1Padding of the key, encrypted with the private key), which the app
 * opens with the public key. Errors and bare acknowledgements carry an empty data and sign.
 */
final class Envelope {

    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom random = new SecureRandom();
    private final KeyPair keys;

    Envelope() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        keys = generator.generateKeyPair();
    }

    /** The public key as Base64 of its X.509 (DER) encoding, the form the app's setting holds. */
    String publicKeyBase64() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    String wrap(Reply reply) throws GeneralSecurityException {
        JSONObject envelope = new JSONObject(true);
        envelope.put("reCode", reply.code);
        envelope.put("reMsg", reply.msg);
        if (reply.data == null) {
            envelope.put("data", "");
            envelope.put("sign", "");
        } else {
            String json = JSON.toJSONString(reply.data, SerializerFeature.DisableCircularReferenceDetect);
            String key = randomKey();
            Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede")
                    .generateSecret(new DESedeKeySpec(key.getBytes(StandardCharsets.US_ASCII))));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
            Base64.Encoder base64 = Base64.getEncoder();
            envelope.put("data", base64.encodeToString(des.doFinal(json.getBytes(StandardCharsets.UTF_8))));
            envelope.put("sign", base64.encodeToString(rsa.doFinal(key.getBytes(StandardCharsets.US_ASCII))));
        }
        return envelope.toJSONString();
    }

    /**
     * Opens what the game SDK sends in its headers: sign = Base64(RSA/ECB/PKCS1Padding of a raw
     * 3DES key, encrypted with the public key) and token = Base64(3DES of the JSON parameters),
     * both URL-encoded. Null when they are missing or don't open.
     */
    JSONObject open(String token, String sign) {
        if (token == null || sign == null || sign.isEmpty()) {
            return null;
        }
        try {
            Base64.Decoder base64 = Base64.getMimeDecoder();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] key = rsa.doFinal(base64.decode(URLDecoder.decode(sign, StandardCharsets.UTF_8)));
            Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            des.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)));
            byte[] json = des.doFinal(base64.decode(URLDecoder.decode(token, StandardCharsets.UTF_8)));
            return JSON.parseObject(new String(json, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private String randomKey() {
        StringBuilder key = new StringBuilder(24);
        for (int i = 0; i < 24; i++) {
            key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        return key.toString();
    }
}
