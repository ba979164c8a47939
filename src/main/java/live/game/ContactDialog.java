/*
 * Presents a centered contact popup whose three clickable views each close it and report a
 * contact-method code to the caller. The first entry's label is set in code, and no other state is
 * kept between clicks.
 */
package live.game;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public class ContactDialog extends BasePopup implements View.OnClickListener {
    /**
     * Codes delivered through ContactCallback.onOption; each click handler picks one of these
     * after dismissing.
     */
    public final static int ACTION_PHONE = 0;
    public final static int ACTION_EMAIL = 1;
    public final static int ACTION_CHAT = 2;

    private ContactCallback callback;

    public ContactDialog(Activity activity, ContactCallback callback) {
        super(activity);
        setContentLayout(R.layout.layout_contact);
        this.callback = callback;
        setAnimStyle(R.style.CenterAnimStyle);

        TextView titleFirst = (TextView) findView(R.id.tv_first);
        // The label text is replaced at construction, so whatever the layout declares for this
        // view is not shown.
        titleFirst.setText("客服电话");

        findView(R.id.tv_cancel).setOnClickListener(this);
        findView(R.id.tv_first).setOnClickListener(this);
        findView(R.id.tv_second).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every branch calls dismiss before the callback. The callback is not null-checked, so it
        // must be supplied.
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                callback.onOption(this, ACTION_PHONE);
                break;
            case R.id.tv_first:
                dismiss();
                callback.onOption(this, ACTION_CHAT);
                break;
            case R.id.tv_second:
                dismiss();
                callback.onOption(this, ACTION_EMAIL);
                break;
        }
    }

    public interface ContactCallback {
        void onOption(ContactDialog dialog, int option);
    }
}
