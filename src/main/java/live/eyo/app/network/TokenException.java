/*
 * Checked exception whose only constructor passes its message to Exception.
 */
package live.eyo.app.network;

public class TokenException extends Exception {
    public TokenException(String msg){
        super(msg);
    }
}
