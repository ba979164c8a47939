/*
 * Turns a JSON server reply into a result code, message and data string, then maps the data onto a
 * caller-supplied class. When the data field is present, it is decrypted first. The sign field is
 * Base64-decoded and decrypted with the RSA public key to give key text. The bytes of that key
 * text then decrypt the Base64-decoded data with Triple DES.
 */
package live.game;

import android.text.TextUtils;

import org.json.JSONObject;

public class ApiResponse {

    public int resultCode;
    public String message = "";

    public String data = "";

    public Object parsedData;

    public String rawJson = "";
    public int defaultCode;
    public String sign;

    public void parseResponse(String jsonString, Class dataType) {

        this.rawJson = jsonString;
        // The result code starts as defaultCode, so an empty or null reply keeps it, with message
        // and data left as empty strings.
        this.resultCode = defaultCode;

        if (!TextUtils.isEmpty(jsonString)) {

            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                this.message = jsonObject.optString("reMsg");
                this.data = jsonObject.optString("data");
                if (!TextUtils.isEmpty(this.data)) {
                    this.sign = jsonObject.optString("sign");
                    byte[] signEncoded = Base64Codec.decode(sign);
                    //用公钥把sign解出，获得DES秘钥
                    String des = new String(RsaUtils.decryptWithPublicKey(signEncoded, ApiConfig.getSecretKey()));
                    //公钥解密成功后，用DES秘钥解密data数据
                    this.data = new String(TripleDesUtils.decrypt3Des(Base64Codec.decode(this.data), des.getBytes()));

                }

                // Read only after decryption succeeds; a failure above jumps to the outer catch,
                // which sets 1000 instead.
                this.resultCode = jsonObject.optInt("reCode");

                LogUtils.error(this.data);

                // With no target class the decrypted text stays in data and parsedData is left
                // untouched.
                if (dataType == null) {
                    return;
                }
                try {
                    this.parsedData = JsonUtils.fromJson(this.data, dataType);

                } catch (Exception ex) {
                    try {
                        this.parsedData = JsonUtils.fromJsonLenient(this.data, dataType);
                    } catch (Exception lenientEx) {
                        // A list reply (a JSON array) is left to the caller, which reads it as a List.
                        if (!this.data.trim().startsWith("[")) {
                            // A non-array failure reaches the outer catch, so the reply ends with
                            // code 1000 and the parse-error message.
                            throw lenientEx;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                this.resultCode = 1000;
                this.message = "解析错误";
            }
        }
    }
}
