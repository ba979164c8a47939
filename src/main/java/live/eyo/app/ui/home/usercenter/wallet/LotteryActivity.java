/*
 * Runs the lucky-draw wheel: it fetches the wheel data (plate image and recent win records), shows
 * the remaining draw count, and on each spin asks the server for a result and rotates the plate to
 * that result's sector. Requests and replies meet through CallbackDispatcher ids: loadDish answers
 * on "successData"/"errorData", and requestLottery on "success"/"error". isImageLoaded and
 * isSpinning gate the spin button and the back key, while lastResult carries the server result to
 * the prize dialog shown after the animation. After a draw that reaches the spin, onDestroy
 * broadcasts "updateBalance".
 */
package live.eyo.app.ui.home.usercenter.wallet;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.ArrayList;
import java.util.List;

import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.ImageLoader;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import live.game.PrizeDialog;
import live.game.R;
import live.game.TableInterpolator;
import live.game.UserApiClient;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.usercenter.model.LotteryDishModel;
import live.eyo.app.ui.home.usercenter.model.LotteryResultModel;
import live.eyo.app.ui.home.usercenter.model.UserInfo;

/**
 * 幸运大转盘
 */

@ContentView(R.layout.activity_lottery)
public class LotteryActivity extends BaseActivity {
    @ViewInject(R.id.view_flipper)
    private ViewFlipper recordFlipper;
    @ViewInject(R.id.plate_image)
    private ImageView plateImage;
    @ViewInject(R.id.remaining_times_text)
    private TextView remainingTimesText;
    @ViewInject(R.id.rules_view)
    private TextView rulesView;

    // 抽奖角度常量定义
    private static final int FULL_CIRCLE_DEGREES = 360;  // 全圈角度
    /**
     * Offsets added to six full turns to stop the plate at each result's sector; the mapping is in
     * onLotteryResult.
     */
    private static final int ANGLE_60 = 60;              // 60度
    private static final int ANGLE_NEG_60 = -60;         // -60度
    private static final int ANGLE_120 = 120;            // 120度
    private static final int ANGLE_NEG_120 = -120;       // -120度
    private static final int ANGLE_180 = 180;            // 180度

    private String rulesContent = "1、零钱每充值100元获得一次抽奖机会；\n" +
            "2、积分、游币、代金券直接发到账号，代金券过期无效，请领取后尽快使用；\n" +
            "3、若抽中实物礼品，则需要填写收货人信息（姓名、地址、联系电话），工作人员核实后将在1-3个工作日为您发货；\n" +
            "4、凡以恶意手段（包括但不限于作弊，攻击系统）参与的用户，平台将有权清空其领取的奖品。";

    /**
     * One inflated record view per win record, each carrying its LotteryRecordHolder under
     * tag_first; the views are rebuilt only when the record count changes.
     */
    private List<View> recordViews = new ArrayList<>();

    private UserInfo userInfo;

    /**
     * True from animation start until the prize dialog appears 500 ms after the animation ends;
     * while true, spin clicks and the back key are ignored.
     */
    private boolean isSpinning;

    private LotteryDishModel dishModel;

    /**
     * Set only once the plate drawable is in place, so a spin never rotates an empty image view.
     */
    private boolean isImageLoaded = false;

    /**
     * Set after a draw result starts a spin; onDestroy reads it to decide whether to broadcast
     * "updateBalance".
     */
    private boolean needBalanceUpdate;

    private LotteryResultModel lastResult;

    /**
     * Both are kept so onDestroy can stop a running spin or a pending prize dialog that would
     * otherwise run after the activity is gone.
     */
    private ObjectAnimator spinAnimator;

    private Runnable showPrizeRunnable;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        CallbackDispatcher.getInstance().register(this);

        showMessage("", 1);

        setupUi();

        rulesView.setText(rulesContent);

        userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");

        getUiHelper().setTransparentMode(true);

        setLoadingVisible(true);
        setLoading(true);

        loadDish();
    }

    private void loadDish() {
        // The two strings are callback ids; the reply arrives at the method of this registered
        // instance annotated with the matching id.
        UserApiClient.getInstance(this).
                fetchLotteryDishes(this, "successData", "errorData");
    }

    @CallbackMethod(id = "successData")
    private void onDishLoaded(LotteryDishModel result) {
        setLoading(false);

        dishModel = result;

        // The raw SimpleTarget hands back an Object, so the resource is cast to Drawable and
        // forwarded.
        ImageLoader.loadPlain(this).load(result.plateImgUrl).into(new SimpleTarget() {
            @Override
            public void onResourceReady(Object resource, Transition transition) {
                onDrawableReady((Drawable) resource, transition);
            }

            public void onDrawableReady(Drawable resource, Transition<? super Drawable> transition) {
                plateImage.setImageDrawable(resource);
                isImageLoaded = true;
            }
        });

        updateRecords(result.lotteryRecordList);

        updateRemainingTimes();
    }

    /**
     * Rebuilds the text from the current userInfo count, so it is called again after each local
     * decrement.
     */
    private void updateRemainingTimes() {
        //update view
        remainingTimesText.setText(buildRemainingText("" + userInfo.luckDrawTimes, Color.parseColor("#ed6b8c")));
    }

    /**
     * Bolds and colours only the inserted number; the span starts at 4 because the prefix "您剩余 "
     * is four characters. Example: text "12" gives "您剩余 12 次抽奖机会" and styles characters 4 to 6,
     * end exclusive.
     */
    public SpannableStringBuilder buildRemainingText(String text, int color) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        String preString = "您剩余 " + text + " 次抽奖机会";
        result.append(preString);

        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        result.setSpan(styleSpan, 4, text.length() + 4, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        result.setSpan(colorSpan, 4, text.length() + 4, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        return result;
    }

    @CallbackMethod(id = "errorData")
    private void onDishError(Object... args) {
        setLoading(false);

        // The error payload is read as positional args, with the message at index 1, and passed to
        // showProgress.
        showProgress(args[1].toString());
    }

    @ViewClick(values = {R.id.spin_button, R.id.my_prize_record})
    private void onSpinClick(View v) {
        switch (v.getId()) {
            case R.id.spin_button:
                if (isImageLoaded) {
                    // A tap while spinning is dropped silently; only a tap before the image loads
                    // gets a toast.
                    if (!isSpinning) {
                        requestLottery();
                    }
                } else {
                    showToast("图片正在加载中，请稍候");
                }
                break;

            case R.id.my_prize_record:
                if (isLoggedIn()) {
                    //我的奖品
                    startActivity(new Intent(this, MyPrizeRecordActivity.class));
                }
                break;
        }
    }

    private void startSpin(float degrees) {
        // The rotation always runs from 0, so a new spin first snaps the plate back to its rest
        // angle, and the final angle depends only on the value passed in.
        ObjectAnimator animator = spinAnimator = ObjectAnimator.ofFloat(plateImage, "rotation", 0f, degrees);
        animator.setInterpolator(new TableInterpolator());
        animator.setDuration(6000);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isSpinning = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Waits 500 ms after the plate stops before showing the dialog; the runnable is
                // stored so onDestroy can remove it, and isSpinning is cleared only inside it.
                plateImage.postDelayed(showPrizeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        //弹出奖品提示对话框
                        new PrizeDialog(LotteryActivity.this, lastResult.lotteryResultType, lastResult.prizeValue).showDialog();

                        isSpinning = false;
                    }
                }, 500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.start();
    }

    public void updateRecords(List<LotteryDishModel.LotteryRecordModel> list) {
        // When the count is unchanged, the existing views are reused and only rebound by the next
        // loop; otherwise every view is inflated anew.
        if (recordViews.size() != list.size()) {
            recordViews.clear();
            for (LotteryDishModel.LotteryRecordModel item : list) {
                View root = View.inflate(this, R.layout.item_win_record, null);
                LotteryRecordHolder holder = new LotteryRecordHolder(root);
                holder.bind(item);

                root.setTag(R.id.tag_first, holder);

                recordViews.add(root);
            }
        }

        for (int i = 0; i < list.size(); i++) {
            LotteryDishModel.LotteryRecordModel item = list.get(i);
            View view = recordViews.get(i);
            LotteryRecordHolder holder = (LotteryRecordHolder) view.getTag(R.id.tag_first);
            holder.bind(item);
        }

        // The flipper's children are replaced and flipping restarted only when their count differs
        // from recordViews, so a same-size refresh leaves the flipper as it is.
        if (recordFlipper.getChildCount() != recordViews.size()) {
            recordFlipper.removeAllViews();

            for (View view : recordViews) {
                recordFlipper.addView(view);
            }

            recordFlipper.startFlipping();
        }
    }

    public class LotteryRecordHolder {
        private TextView nicknameView;
        private TextView prizeNameView;

        public LotteryRecordHolder(View root) {
            nicknameView = (TextView) root.findViewById(R.id.nickname_view);
            prizeNameView = (TextView) root.findViewById(R.id.prize_name_view);
        }

        public void bind(LotteryDishModel.LotteryRecordModel item) {
            nicknameView.setText(item.userNickname);
            prizeNameView.setText(item.prizeName);
        }
    }

    private void requestLottery() {
        if (userInfo.luckDrawTimes > 0) {
            showProgressDialog("正在抽奖");
            UserApiClient.getInstance(this).startLottery(this, "success", "error");
        } else {
            Toast.makeText(this, "抽奖次数用完了哦", Toast.LENGTH_SHORT).show();
        }
    }

    @CallbackMethod(id = "success")
    private void onLotteryResult(LotteryResultModel result) {
        dismissProgressDialog();

        lastResult = result;

        // The local count drops before the result code is checked, so a result of 1 still lowers
        // the shown count by one.
        userInfo.luckDrawTimes--;

        updateRemainingTimes();

        switch (result.lotteryResult) {
            // Result 1 stops here with a toast: there is no spin and no prize dialog, and
            // needBalanceUpdate is left unchanged.
            case 1:
                Toast.makeText(this, "系统错误", Toast.LENGTH_SHORT).show();
                return;
        }

        // Six full turns, 2160 degrees, before the random and per-result offsets are added.
        float degrees = FULL_CIRCLE_DEGREES * 6;

        // Math.random() is in [0, 1), so the offset lies in [-25, 25) degrees and varies the stop
        // point within the sector.
        float offset = (float) ((Math.random() * 2 - 1) * 25);

        degrees += offset;

        // Example: result 0 with an offset of 10 gives 2160 + 10 + 180 = 2350 degrees; results 5,
        // 4 and 2 add -120, -60 and 60, and a value with no case, such as 3, adds nothing.
        switch (result.lotteryResult) {
            case 5:
                degrees += ANGLE_NEG_120;
                break;

            case 4:
                degrees += ANGLE_NEG_60;
                break;

            case 0:
                degrees += ANGLE_180;
                break;

            case 1:
                degrees += ANGLE_120;
                break;

            case 2:
                degrees += ANGLE_60;
                break;
        }

        startSpin(degrees);

        needBalanceUpdate = true;
    }

    @CallbackMethod(id = "error")
    private void onLotteryError(Object... args) {
        dismissProgressDialog();

        showToast(args[1].toString());
    }

    @Override
    public void onNavClick() {
        setLoading(true);

        loadDish();
    }

    @Override
    public void onBackPressed() {
        // The back key is ignored for the whole spin and for the 500 ms wait after it.
        if (!isSpinning) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Listeners are removed before cancel because cancel also fires onAnimationEnd, which
        // would otherwise post the prize dialog.
        if (spinAnimator != null) {
            spinAnimator.removeAllListeners();
            spinAnimator.cancel();
        }
        if (showPrizeRunnable != null) {
            plateImage.removeCallbacks(showPrizeRunnable);
        }

        super.onDestroy();

        CallbackDispatcher.getInstance().unregister(this);
        if (needBalanceUpdate) {
            // Fired after unregistering, so handlers registered for "updateBalance" elsewhere run
            // once this page closes.
            CallbackDispatcher.getInstance().invokeCallbacksOnThread("updateBalance", true);
        }
    }

    @Override
    public String getPageName() {
        return "幸运大转盘页面";
    }
}
