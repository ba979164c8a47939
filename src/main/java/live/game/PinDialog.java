/*
 * A numeric keypad popup that builds a digit string one key at a time and reports the whole string
 * after every change. Digits are kept in a linked list, and append, delete and clear each rebuild
 * the string from that list. currentText holds the last string reported by a key press. The
 * callback is optional and is not told when the popup closes.
 */
package live.game;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.LinkedList;

public class PinDialog extends BasePopup implements View.OnClickListener {

    private PinCallback callback;

    /**
     * The last string produced by a key press; starts empty.
     */
    private String currentText = "";

    /**
     * One entry per pressed key, in press order; the tail is the most recent digit.
     */
    private LinkedList<String> digits = new LinkedList<>();

    public PinDialog(Activity activity, PinCallback callback) {
        super(activity);
        setContentLayout(R.layout.layout_pin_dialog);
        this.callback = callback;

        findView(R.id.btn_0).setOnClickListener(this);
        findView(R.id.btn_1).setOnClickListener(this);
        findView(R.id.btn_2).setOnClickListener(this);
        findView(R.id.btn_3).setOnClickListener(this);
        findView(R.id.btn_4).setOnClickListener(this);
        findView(R.id.btn_5).setOnClickListener(this);
        findView(R.id.btn_6).setOnClickListener(this);
        findView(R.id.btn_7).setOnClickListener(this);
        findView(R.id.btn_8).setOnClickListener(this);
        findView(R.id.btn_9).setOnClickListener(this);
        findView(R.id.btn_delete).setOnClickListener(this);
    }

    private String deleteLast() {
        // Deleting from an empty list does nothing and yields "".
        if (digits.size() > 0) {
            digits.removeLast();
        }
        return joinDigits();
    }

    private String appendDigit(String digit) {
        digits.add(digit);
        return joinDigits();
    }

    /**
     * Concatenates the entries in order; for example ["1","2","3"] gives "123".
     */
    private String joinDigits() {
        StringBuffer buffer = new StringBuffer();
        for (String digit : digits) {
            buffer.append(digit);
        }
        return buffer.toString();
    }

    /**
     * Empties the list and returns "" without notifying the callback.
     */
    public String clear() {
        digits.clear();
        return joinDigits();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_0:
            case R.id.btn_1:
            case R.id.btn_2:
            case R.id.btn_3:
            case R.id.btn_4:
            case R.id.btn_5:
            case R.id.btn_6:
            case R.id.btn_7:
            case R.id.btn_8:
            case R.id.btn_9:
                // The digit comes from the button's own label, so each digit button's text must be
                // exactly the digit it enters. No length limit applies.
                currentText = appendDigit(((TextView) v).getText().toString());
                if (callback != null) {
                    callback.onInputChanged(currentText);
                }
                break;
            case R.id.btn_delete:
                // Example: after pressing 1, 2 and 3 and then delete once, the callback receives
                // "12".
                currentText = deleteLast();
                if (callback != null) {
                    callback.onInputChanged(currentText);
                }
                break;
        }
    }

    public interface PinCallback {
        void onInputChanged(String string);
    }
}
