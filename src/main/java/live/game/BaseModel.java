/*
 * Carries the server envelope each API body shares: a reCode compared against BaseCallback's
 * codes, a message used on error, and a raw data string. BaseCallback also builds one locally to
 * describe transport failures.
 */
package live.game;

import java.io.Serializable;

public class BaseModel implements Serializable {
    private int reCode;
    private String reMsg;
    public String data;

    public BaseModel() {

    }

    public BaseModel(int reCode, String reMsg) {
        this.reCode = reCode;
        this.reMsg = reMsg;

    }

    public String getReMsg() {
        return reMsg;
    }

    public void setReMsg(String reMsg) {
        this.reMsg = reMsg;
    }

    public int getReCode() {
        return reCode;
    }

    public void setReCode(int reCode) {
        this.reCode = reCode;
    }



    @Override
    public String toString() {
        return "BaseModel{" +
                "reCode=" + reCode +
                ", reMsg='" + reMsg + '\'' +
                ", result=" + data +
                '}';
    }
}
