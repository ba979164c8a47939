/*
 * Adapter for a horizontal strip of commenting users, built on BaseListAdapter, which receives the
 * context and item list. Each item shows the avatar, nickname, comment count and a worship button
 * styled from the worship flag. Tapping an item opens the user's personal page, or a login prompt
 * when not logged in. Tapping the worship button goes to the TalentSelectListener set through
 * setOnTalentSelectListener, if one is set.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.List;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.find.model.CommentTalentModel;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;

public class TalentHorizontalAdapter extends BaseListAdapter<CommentTalentModel>
{
    /**
     * Built once in the constructor and shared by all items.
     */
    private ImageRequest<Drawable> avatarLoader;
    private TalentSelectListener listener;

    public TalentHorizontalAdapter(Context context, List<CommentTalentModel> items)
    {
        super(context, items);
        avatarLoader = ImageLoader.loadGif(context);
    }

    public void setOnTalentSelectListener(TalentSelectListener listener)
    {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new TalentItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_talent_horizontal, parent, false));
    }

    public interface TalentSelectListener
    {
        void onTalentSelect(CommentTalentModel talent);
    }

    public class TalentItemViewHolder extends BaseListAdapter<CommentTalentModel>.BaseItemHolder
    {
        @ViewInject(R.id.iv_head)           private ImageView avatarView;
        @ViewInject(R.id.tv_nickname)       private TextView nicknameText;
        @ViewInject(R.id.tv_comment_count)  private TextView commentCountText;
        @ViewInject(R.id.btn_worship)       private TextView worshipButton;

        public TalentItemViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }

        @Override
        protected void bindData(CommentTalentModel talent)
        {
            // The base binding runs first. Every view is then set from this talent, because
            // holders are reused.
            super.bindData(talent);
            avatarLoader.load(talent.userIcon).into(avatarView);
            nicknameText.setText(talent.nickname);
            commentCountText.setText(talent.commentCount + "条优质点评");
            // The worship flag picks the label, background and text colour together. The talent is
            // also kept as the button's tag for onWorshipClick.
            worshipButton.setText(talent.worship ? "已膜拜" : "膜拜");
            worshipButton.setBackgroundResource(talent.worship ? R.drawable.btn_stroke_bg : R.drawable.btn_solid_bg);
            worshipButton.setTextColor(context.getResources().getColor(talent.worship ? R.color.text_highlight : R.color.button_text_light));
            worshipButton.setTag(talent);
        }

        @Override
        protected void onItemClick(CommentTalentModel talent)
        {
            // context must be a BaseActivity. When isLoggedIn() is false, a login prompt is shown
            // instead of the user's page.
            BaseActivity base = (BaseActivity) context;
            if (base.isLoggedIn()) {
                Intent intent = new Intent(context,PersonalPageActivity.class);
                // The user id goes under the "uid" extra.
                intent.putExtra("uid",talent.userId);
                context.startActivity(intent);
            } else {
                base.showLoginDialog("需要登录账号后才能查看个人主页哦");
            }
        }

        @ViewClick(values = R.id.btn_worship)
        public void onWorshipClick(View view)
        {
            switch (view.getId())
            {
                case R.id.btn_worship :
                    // Reads the talent set in bindData; if no listener is set, the tap is ignored.
                    CommentTalentModel talent = (CommentTalentModel) view.getTag();
                    if (listener != null)
                        listener.onTalentSelect(talent);
                    break;
            }
        }
    }
}
