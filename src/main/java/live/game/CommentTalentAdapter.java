/*
 * Shows a ranked list of commenting users as the child rows of a SectionedRecyclerAdapter, one row
 * per CommentTalentModel. The base class asks getChildCount for the row count,
 * createChildViewHolder for each row view and bindChild to fill a row. bindChild passes the row
 * index to TalentViewHolder as the rank and wires the whole row to open that user's personal page.
 * Taps on the worship button go to the TalentClickListener set through setOnTalentClickListener,
 * if one is set.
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
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.find.model.CommentTalentModel;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;

public class CommentTalentAdapter extends SectionedRecyclerAdapter
{
    private Context       context;
    /**
     * Held by reference as passed in: a null list gives zero rows, and bindChild indexes straight
     * into it by row.
     */
    private List<CommentTalentModel> talents;
    private TalentClickListener listener;

    /**
     * Built once from the context in the constructor and reused for every row's avatar.
     */
    private ImageRequest<Drawable> avatarLoader;

    public CommentTalentAdapter(Context context, CustomRecycler recycler, List<CommentTalentModel> talents)
    {
        super(recycler);
        this.context = context;
        this.talents = talents;
        avatarLoader = ImageLoader.loadGif(context);
    }

    public void setOnTalentClickListener(TalentClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns the same count whatever section index is passed, because bindChild looks only at the
     * row.
     */
    @Override
    public int getChildCount(int index)
    {
        return talents == null ? 0 : talents.size();
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup group, int index)
    {
        return new TalentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_comment_talent, group, false));
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection indexSection)
    {
        // The row number doubles as the rank, so row 0 is shown as "1".
        CommentTalentModel talent = talents.get(indexSection.row);
        TalentViewHolder talentHolder = (TalentViewHolder) holder;
        talentHolder.bind(indexSection.row, talent);

        // 点击进入该用户的个人主页
        holder.itemView.setTag(talent);
        // The handler reads the model back from the tag, so a recycled row opens the user it was
        // most recently bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentTalentModel comment = (CommentTalentModel) v.getTag();
                // context must be a BaseActivity. When isLoggedIn() is false, a login prompt is
                // shown instead of the user's page.
                BaseActivity base = (BaseActivity) CommentTalentAdapter.this.context;
                if (base.isLoggedIn()) {
                    Intent intent = new Intent(CommentTalentAdapter.this.context,PersonalPageActivity.class);
                    // The personal page receives the user id under the "uid" extra.
                    intent.putExtra("uid",comment.userId);
                    CommentTalentAdapter.this.context.startActivity(intent);
                } else {
                    base.showLoginDialog("需要登录账号后才能查看个人主页哦");
                }
            }
        });

    }

    public interface TalentClickListener
    {
        void onTalentClick(CommentTalentModel talent);
    }

    public class TalentViewHolder extends RecyclerView.ViewHolder
    {
        @ViewInject(R.id.tv_rank)           private TextView rankText;
        @ViewInject(R.id.iv_head)           private ImageView avatarView;
        @ViewInject(R.id.tv_nickname)       private TextView nicknameText;
        @ViewInject(R.id.tv_comment_count)  private TextView commentCountText;
        @ViewInject(R.id.btn_worship)       private TextView worshipButton;
        @ViewInject(R.id.tv_worship_count)  private TextView worshipCountText;

        /**
         * Background images for the first three ranks; any position at or past the array's length
         * falls back to plain styling.
         */
        private int[] rankBackgrounds = new int[]
        {
            R.mipmap.ic_rank_1,
            R.mipmap.ic_rank_2,
            R.mipmap.ic_rank_3,
        };

        public TalentViewHolder(@NonNull View itemView)
        {
            super(itemView);
            // Must run before bind, which uses the annotated view fields.
            ViewInjector.inject(this, itemView);
        }

        public void bind(int position, CommentTalentModel talent)
        {
            // Every view is set on each bind because a holder is reused for different talents.
            avatarLoader.load(talent.userIcon).into(avatarView);
            nicknameText.setText(talent.nickname);
            commentCountText.setText(talent.commentCount + "条优质点评");
            worshipCountText.setText(talent.worshipCount + "人膜拜");
            // The worship flag picks the label, background and text colour together. The model is
            // also stored as the button's tag so onWorshipClick can read it.
            worshipButton.setText(talent.worship ? "已膜拜" : "膜拜");
            worshipButton.setBackgroundResource(talent.worship ? R.drawable.btn_stroke_bg : R.drawable.btn_solid_bg);
            worshipButton.setTextColor(context.getResources().getColor(talent.worship ? R.color.text_highlight : R.color.button_text_light));
            worshipButton.setTag(talent);

            // Example: position 0 shows "1" in white on the first rank image, while position 3
            // shows "4" in the hint colour with no background. Clearing the background also
            // removes a rank image left from an earlier bind.
            rankText.setText("" + (position + 1));
            if (position < rankBackgrounds.length)
            {
                rankText.setTextColor(context.getResources().getColor(R.color.white));
                rankText.setBackgroundResource(rankBackgrounds[position]);
            }
            else
            {
                rankText.setTextColor(context.getResources().getColor(R.color.text_hint));
                rankText.setBackgroundDrawable(null);
            }
        }

        @ViewClick(values = R.id.btn_worship)
        public void onWorshipClick(View view)
        {
            switch (view.getId())
            {
                case R.id.btn_worship :
                    // Reads the talent stored by bind; if no listener is set, the tap does
                    // nothing.
                    CommentTalentModel talent = (CommentTalentModel) view.getTag();
                    if (listener != null)
                        listener.onTalentClick(talent);
                    break;
            }
        }
    }
}
