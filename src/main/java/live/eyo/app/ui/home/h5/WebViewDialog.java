/*
 * Shows an H5 page in a dialog fragment with a cancel and an agree button. The tag given to show()
 * decides, through hasAction, whether both buttons appear and what agree does. newInstance stores
 * the url in the arguments. onCreateView loads the url and wires both buttons to onClick, and
 * onStart sizes the window once the dialog exists. Every button press dismisses the dialog first;
 * only agree under one of the two action tags then does more.
 */
package live.eyo.app.ui.home.h5;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import live.eyo.app.ui.home.transaction.seller.GoodsInformationActivity;
import live.game.CallbackDispatcher;
import live.game.R;

/**
 * A notice or rules page shown over the current screen before an action. What agreeing does
 * depends on the tag the dialog is shown with: "TransactionBuyPopup" places the order
 * ("startPlaceOrder" to the goods screen), "TransactionSalePopup" opens the form to publish an
 * account for sale; with any other tag the page is only read and closed.
 */
public class WebViewDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG_BUY = "TransactionBuyPopup";
    public static final String TAG_SALE = "TransactionSalePopup";
    private static final String ARG_URL = "url";

    /**
     * The url travels in the arguments bundle and is read back in onCreateView; a null url leaves
     * the page blank.
     */
    public static WebViewDialog newInstance(Context context, String url) {
        WebViewDialog dialog = new WebViewDialog();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * True only for the two action tags; any other tag, null included, gives the read-only form.
     */
    private boolean hasAction() {
        return TAG_BUY.equals(getTag()) || TAG_SALE.equals(getTag());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the dialog's title bar so only the inflated layout shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_web_view, container, false);
        WebView webView = (WebView) view.findViewById(R.id.dialog_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links the page opens inside this view instead of handing
        // them to a browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;
        if (url != null) {
            webView.loadUrl(url);
        }
        TextView cancel = (TextView) view.findViewById(R.id.dialog_cancel);
        TextView agree = (TextView) view.findViewById(R.id.dialog_agree);
        cancel.setOnClickListener(this);
        agree.setOnClickListener(this);
        // Read-only: only the agree button stays, relabelled, and pressing it just closes the
        // dialog.
        if (!hasAction()) {
            cancel.setVisibility(View.GONE);
            agree.setText("我知道了");
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            // Clears the default window background so only the layout's own background shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 85% of the screen width, so 1080 px gives 918 px; the height follows the content.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag and the activity are taken before dismiss. Both buttons dismiss; a cancel press,
        // or a fragment with no activity, stops there.
        String tag = getTag();
        Context context = getActivity();
        dismiss();
        if (v.getId() != R.id.dialog_agree || context == null) {
            return;
        }
        if (TAG_BUY.equals(tag)) {
            CallbackDispatcher.getInstance().invokeCallbacksOnThread("startPlaceOrder", true);
        } else if (TAG_SALE.equals(tag)) {
            // A new goods: the form publishes with action 0 and no goodsId yet.
            context.startActivity(new Intent(context, GoodsInformationActivity.class).putExtra("action", "0").putExtra("goodsId", ""));
        }
    }
}
