/*
 * Shows a list of tasks, each with its progress, its rewards and an action button whose look
 * depends on the cached user and the task's status. onCreateViewHolder and onBindViewHolder only
 * delegate to createTaskHolder and bindTask. bindTask stores the task as the button's tag, and the
 * click handler reads that tag back to hand the task to an optional TaskClickListener.
 */
package live.game;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.List;

import live.eyo.app.ui.home.usercenter.model.TaskItemModel;
import live.eyo.app.ui.home.usercenter.model.UserInfo;

public class TaskAdapter extends RecyclerView.Adapter {
    private List<TaskItemModel> tasks;
    private Context context;
    private TaskClickListener listener;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // viewType is ignored and every row is a TaskViewHolder, which is why the cast in
        // onBindViewHolder holds.
        return createTaskHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        bindTask((TaskViewHolder) viewHolder, i);
    }

    public TaskAdapter(Context context, List<TaskItemModel> tasks) {
        this.context = context;
        this.tasks = tasks;
    }

    public void setListener(TaskClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    public TaskViewHolder createTaskHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = View.inflate(context, R.layout.layout_my_task_list_item, null);
        return new TaskViewHolder(view);
    }

    public void bindTask(@NonNull TaskViewHolder viewHolder, int i) {
        TaskItemModel task = tasks.get(i);
        viewHolder.bindModel(task);
        // The tag tells onRewardClicked which task a recycled button now belongs to.
        viewHolder.actionView.setTag(task);
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows.
        return tasks == null ? 0 : tasks.size();
    }

    public class TaskViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.reward_name)
        private TextView titleView;

        @ViewInject(R.id.reward_info)
        private TextView rewardView;

        @ViewInject(R.id.reward_action)
        private LinearLayout actionView;

        @ViewInject(R.id.reward_action_status)
        private TextView statusView;

        @ViewInject(R.id.reward_lock)
        private ImageView lockIcon;

        public TaskViewHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }

        public void bindModel(TaskItemModel model) {
            // UserInfo is read from DataCache on every bind, so each row reflects the cached user
            // at bind time.
            UserInfo user = (UserInfo) DataCache.getInstance().get("UserInfo");
            // Progress reads like "name (2/5)" when taskFinishCount is 2 and taskNumber is 5.
            titleView.setText(model.taskName + " (" + model.taskFinishCount + "/" + model.taskNumber + ")");
            rewardView.setText("经验+" + model.expValue + "，积分+" + model.pointsValue);

            // A null user, or a user with an empty phone, gets the locked look. Otherwise
            // taskStatus decides the button.
            if (user != null) {
                if (TextUtils.isEmpty(user.phone)) {
                    lockIcon.setVisibility(View.VISIBLE);
                    actionView.setBackgroundResource(R.mipmap.ic_task_btn_bg2);
                    statusView.setTextColor(context.getResources().getColor(R.color.color_c4c4c4));
                    statusView.setText("未解锁");
                }else{
                    // The lock icon is hidden explicitly because a recycled holder may still show
                    // it from a locked row.
                    lockIcon.setVisibility(View.GONE);
                    // Status 1 and status 2 each have their own background and label. Every other
                    // value, including 0 and unknown codes, gets the default style.
                    if (model.taskStatus == 1) {
                        actionView.setBackgroundResource(R.mipmap.ic_task_btn_bg3);
                        statusView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        statusView.setText("领取奖励");
                    } else if (model.taskStatus == 2) {
                        actionView.setBackgroundResource(R.mipmap.ic_task_btn_bg2_done);
                        statusView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        statusView.setText("已完成");
                    } else {
                        actionView.setBackgroundResource(R.mipmap.ic_task_btn_bg1);
                        statusView.setTextColor(context.getResources().getColor(R.color.color_ffca29));
                        statusView.setText("去完成");
                    }
                }
            }else{
                lockIcon.setVisibility(View.VISIBLE);
                actionView.setBackgroundResource(R.mipmap.ic_task_btn_bg2);
                statusView.setTextColor(context.getResources().getColor(R.color.color_c4c4c4));
                statusView.setText("未解锁");
            }
        }

        @ViewClick(values = R.id.reward_action)
        private void onRewardClicked(View view) {
            if (view.getId() == R.id.reward_action) {
                TaskItemModel task = (TaskItemModel) view.getTag();
                if (listener != null) {
                    listener.onTaskClick(task);
                }
            }
        }
    }

    public interface TaskClickListener {
        /**
         * Receives the task whose action button was tapped.
         */
        void onTaskClick(TaskItemModel task);
    }
}
