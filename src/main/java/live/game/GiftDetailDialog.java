/*
 * Shows one gift's details, taking the GiftModel from PublicCacheManager under giftKey when the
 * view is created. The copy and receive buttons share one handler. A received gift has its code
 * copied; otherwise GiftManager is asked to receive it, with "getSuccess" and "getError" as reply
 * methods. A successful reply updates the gift object in place, redraws, sends "receiveGift" with
 * the gift through CallbackBus and copies the new code.
 */
package live.game;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalvatra.gamesdk.callback.CallbackMethad;
import live.eyo.app.ui.home.game.model.GiftCode;
import cn.zalvatra.gamesdk.home.model.GiftModel;

public class GiftDetailDialog extends BaseDialog implements View.OnClickListener {
    public final static String giftKey = "GIFT";
    private TextView giftTitleView;
    private ImageView iconView;
    private TextView receiveButton;
    private TextView remainView;
    private View giftCodeLayout;
    private TextView codeView;
    private TextView copyButton;
    private TextView detailView;
    private TextView expireView;
    private TextView limitView;
    private TextView functionView;

    private GiftModel gift;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read once per view creation; a null gift makes initViews toast and return before any
        // view field is set.
        gift = (GiftModel) PublicCacheManager.getInstanceIfCreated().get(giftKey);
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "eyo_fragment_gift_detail"),null);
        setupView(view);
        initViews();
        setTitleText("礼包详情");
        return view;
    }

    @Override
    public void onClick(View v) {
        if (gift.isReceive) {
            GiftPackageFragment.copyGiftCode(activity, gift);
        } else {
            // Requests the gift for the current sub-account and shows a loading dialog until a
            // reply method hides it.
            GiftManager.getInstance(activity).receiveGift(getPageTag(), gift.giftId, getUserInfo().getCurrentSubAccount().id, 0, "getSuccess", "getError");
            showLoadingDialog("领取中...");
        }
    }

    @CallbackMethad(id = "getSuccess")
    private void onCloseAll(Object... objects) {
        hideLoadingDialog();
        showToast("领取礼包成功");
        // Expects the first argument to be the GiftCode; the gift is marked received and its
        // remain count drops by one before redrawing.
        GiftCode giftCode = (GiftCode) objects[0];
        gift.isReceive = true;
        gift.giftRemain--;
        gift.giftCode = giftCode.giftCode;
        refreshViews();
        CallbackBus.getInstance().invokeCallback("receiveGift", true, gift);
        GiftPackageFragment.copyGiftCode(activity, gift);
    }

    @CallbackMethad(id = "getError")
    private void onReceiveError(Object... objects) {
        hideLoadingDialog();
        // The error message is expected as the second argument.
        showToast((String) objects[1]);
    }

    public void initViews() {
        if (gift == null) {
            showToast("礼包数据有误");
            return;
        }
        iconView = (ImageView) findViewByName("eyo_iv_icon");
        giftTitleView = (TextView) findViewByName("eyo_tv_title");
        receiveButton = (TextView) findViewByName("eyo_bt_reveive");
        remainView = (TextView) findViewByName("eyo_gift_remain");
        giftCodeLayout = findViewByName("eyo_rl_gift_code_layout");
        codeView = (TextView) findViewByName("eyo_tv_gift_code");
        copyButton = (TextView) findViewByName("eyo_bt_copy");
        detailView = (TextView) findViewByName("eyo_tv_content");
        expireView = (TextView) findViewByName("eyo_tv_expire_date");
        limitView = (TextView) findViewByName("eyo_tv_limit");
        functionView = (TextView) findViewByName("eyo_tv_function");

        refreshViews();


        copyButton.setOnClickListener(this);
        receiveButton.setOnClickListener(this);
    }

    /**
     * Bolds and colours only the number: for text "12" the string is "剩余12份", and both spans cover
     * indices 2 to 4, right after the two-character prefix.
     */
    public static SpannableStringBuilder buildRemainText(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("剩余" + text + "份");

        builder.setSpan(new StyleSpan(Typeface.BOLD), 2, 2 + text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FFDB25")), 2, 2 + text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    private void refreshViews() {
        // Once received, the button is disabled and the code row shown; the other branch only
        // hides the code row.
        if (gift.isReceive) {
            giftCodeLayout.setVisibility(View.VISIBLE);
            receiveButton.setText("已领取");
            receiveButton.setEnabled(false);
        } else {
            giftCodeLayout.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(gift.giftIcon)) {
            // A new loader is made on each redraw, and only when the icon is not empty.
            ImageLoader3.create(1, ImageLoader3.QueueOrder.LIFO).display(gift.giftIcon, iconView, true);
        }
        giftTitleView.setText(gift.giftName);
        remainView.setText(buildRemainText("" + gift.giftRemain));
        codeView.setText(gift.giftCode);
        detailView.setText(gift.giftDetail);
        // expireData is passed to GiftAdapter2.formatTime as milliseconds.
        expireView.setText(GiftAdapter2.formatTime(gift.expireData));
        functionView.setText(gift.giftUsage);
        // An empty condition is written back to the gift itself as "无", so the model keeps it
        // after this call.
        if (TextUtils.isEmpty(gift.receiveCondition)) {
            gift.receiveCondition = "无";
        }
        limitView.setText(gift.receiveCondition);
    }

    @Override
    public String getPageTag() {
        return "BaseFragment";
    }
}
