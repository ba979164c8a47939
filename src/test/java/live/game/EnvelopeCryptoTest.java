/*
 * Replays both ends of the response envelope. seal plays the server: it RSA-encrypts the 3DES key
 * with the private key into sign, 3DES-encrypts the UTF-8 JSON into data, and Base64-encodes both.
 * open undoes these steps in reverse, recovering the key from sign with the public key and then
 * decrypting data with it. The first test round-trips JSON that holds non-ASCII text; the second
 * expects opening to throw when sign was made with a different key pair.
 */
package live.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

/** The response envelope's crypto, the steps ApiResponse.parseResponse takes to open "sign" and "data". */
public class EnvelopeCryptoTest {

    private static String[] seal(String json, byte[] privateKey, byte[] desKey) throws Exception {
        String sign = Base64Codec.encode(RsaUtils.encryptWithPrivateKey(desKey, privateKey));
        String data = Base64Codec.encode(TripleDesUtils.encrypt3Des(json.getBytes(StandardCharsets.UTF_8), desKey));
        return new String[]{sign, data};
    }

    private static String open(String sign, String data, byte[] publicKey) throws Exception {
        // The recovered key passes through String with the platform charset and back to bytes,
        // which returns the same 24 bytes here only because the key is ASCII.
        String des = new String(RsaUtils.decryptWithPublicKey(Base64Codec.decode(sign), publicKey));
        return new String(TripleDesUtils.decrypt3Des(Base64Codec.decode(data), des.getBytes()), StandardCharsets.UTF_8);
    }

    @Test
    public void dataSealedByTheServerOpensWithItsPublicKey() throws Exception {
        Map<String, Object> keys = RsaUtils.generateKeyPair();
        // 24 ASCII bytes, the key length three-key 3DES uses.
        byte[] desKey = "0123456789abcdefghijklmn".getBytes();
        String json = "{\"userId\":7,\"nickName\":\"玩家\"}";
        String[] sealed = seal(json, RsaUtils.getPrivateKeyBytes(keys), desKey);

        assertEquals(json, open(sealed[0], sealed[1], RsaUtils.getPublicKeyBytes(keys)));
    }

    @Test
    public void aSignFromAnotherKeyIsRefused() throws Exception {
        Map<String, Object> server = RsaUtils.generateKeyPair();
        Map<String, Object> other = RsaUtils.generateKeyPair();
        String[] sealed = seal("{}", RsaUtils.getPrivateKeyBytes(other), "0123456789abcdefghijklmn".getBytes());
        try {
            open(sealed[0], sealed[1], RsaUtils.getPublicKeyBytes(server));
            // fail throws an AssertionError, which is not an Exception, so the catch below cannot
            // swallow it.
            fail("a sign made with another private key must not open");
        } catch (Exception expected) {
            // BadPaddingException: the 3DES key can't be recovered
        }
    }
}
