/*
 * Shows the points and growth gained as "+N" labels. The confirm area closes the popup and opens
 * the task center.
 */
package live.game;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import live.eyo.app.ui.home.usercenter.welfare.TaskCenterActivity;

public class RewardDialog extends BasePopup {

    public RewardDialog(final Activity activity, int points, int growth) {
        super(activity);
        setContentLayout(R.layout.layout_reward_dialog);
        setAnimStyle(R.style.CenterAnimStyle);

        TextView pointsView = (TextView) findView(R.id.tv_points);
        TextView growthView = (TextView) findView(R.id.tv_growth);

        // The values are appended as they are, so a negative number shows as "+-5".
        pointsView.setText("积分+" + points);
        growthView.setText("经验+" + growth);

        findView(R.id.rl_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before starting the activity from the captured host activity.
                dismiss();
                activity.startActivity(new Intent(activity, TaskCenterActivity.class));
            }
        });
    }
}
