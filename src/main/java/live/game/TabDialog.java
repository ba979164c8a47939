/*
 * Popup with three tab entries; the selected one is marked by an icon and a highlight color.
 * selectTab updates the look, and a click dismisses the popup and reports tab index 0, 1 or 2.
 * Every dismissal that reaches onDismissed reports onRefresh. setTopMargin shifts the top view and
 * the container by the same margin.
 */
package live.game;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TabDialog extends BasePopup implements View.OnClickListener {

    /**
     * Optional; both callback methods are guarded by null checks.
     */
    private TabCallback callback;

    /**
     * The top view and the container share the margin set by setTopMargin.
     */
    private View topView;
    private LinearLayout scrollContainer;
    private RelativeLayout tabOne;
    private RelativeLayout tabTwo;
    private RelativeLayout tabThree;
    private TextView labelOne;
    private TextView labelTwo;
    private TextView labelThree;
    private ImageView iconOne;
    private ImageView iconTwo;
    private ImageView iconThree;

    public TabDialog(Activity activity, TabCallback callback) {
        super(activity);
        setContentLayout(R.layout.layout_tab_dialog);
        setAnimStyle(0);

        this.callback = callback;

        topView = findView(R.id.view_top);
        scrollContainer = (LinearLayout) findView(R.id.ll_container);

        tabOne = (RelativeLayout) findView(R.id.rl_buy);
        tabTwo = (RelativeLayout) findView(R.id.rl_my_rent);
        tabThree = (RelativeLayout) findView(R.id.rl_my_sell);

        labelOne = (TextView) findView(R.id.tv_label_buy);
        labelTwo = (TextView) findView(R.id.tv_label_my_rent);
        labelThree = (TextView) findView(R.id.tv_label_my_sell);

        iconOne = (ImageView) findView(R.id.iv_icon_buy);
        iconTwo = (ImageView) findView(R.id.iv_icon_my_rent);
        iconThree = (ImageView) findView(R.id.iv_icon_my_sell);

        tabOne.setOnClickListener(this);
        tabTwo.setOnClickListener(this);
        tabThree.setOnClickListener(this);
    }

    /**
     * Resets all three tabs to a hidden icon and the secondary color, then highlights one. The
     * value 2 highlights the third tab, 1 the second, and any other value, including negatives,
     * the first; for example selectTab(5) highlights the first tab.
     */
    public void selectTab(int tab) {
        iconOne.setVisibility(View.GONE);
        iconTwo.setVisibility(View.GONE);
        iconThree.setVisibility(View.GONE);

        labelOne.setTextColor(activity.getResources().getColor(R.color.color_text_main_66));
        labelTwo.setTextColor(activity.getResources().getColor(R.color.color_text_main_66));
        labelThree.setTextColor(activity.getResources().getColor(R.color.color_text_main_66));

        if (tab == 2) {
            iconThree.setVisibility(View.VISIBLE);
            labelThree.setTextColor(activity.getResources().getColor(R.color.color_FF4800));
        } else if (tab == 1) {
            iconTwo.setVisibility(View.VISIBLE);
            labelTwo.setTextColor(activity.getResources().getColor(R.color.color_FF4800));
        } else {
            iconOne.setVisibility(View.VISIBLE);
            labelOne.setTextColor(activity.getResources().getColor(R.color.color_FF4800));
        }
    }

    /**
     * Both params are edited in place with the same value. The casts require both views to sit in
     * a FrameLayout.
     */
    public void setTopMargin(int margin) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) topView.getLayoutParams();
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) scrollContainer.getLayoutParams();
        params.topMargin = margin;
        containerParams.topMargin = margin;
    }

    @Override
    public void onClick(View v) {
        // Any tab click dismisses the popup.
        dismiss();
        // rl_buy matches no case and keeps the default 0.
        int tab = 0;
        switch (v.getId()) {
            case R.id.rl_my_rent:
                tab = 1;
                break;
            case R.id.rl_my_sell:
                tab = 2;
                break;
        }
        if (callback != null) {
            callback.onTabSelected(tab);
        }
    }

    @Override
    public void onDismissed() {
        // Runs on dismissal, including the dismissal caused by a tab click.
        if (callback != null) {
            callback.onRefresh();
        }
    }

    public interface TabCallback {
        void onRefresh();
        void onTabSelected(int tab);
    }
}
