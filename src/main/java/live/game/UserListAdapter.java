/*
 * Binds a list of user profiles as the rows of a single-section recycler adapter, with a follow
 * button on each row except the signed-in user's own. Every section reports the whole userList,
 * and bindChild puts each model into its row. Follow-button taps go to the listener set by
 * setListener. Taps elsewhere on a row open that user's personal page if the host activity reports
 * a login, and otherwise ask the user to log in.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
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
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.model.UserInfoModel;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;

/**
 * @description 用户列表适配器
 *
 */
public class UserListAdapter extends SectionedRecyclerAdapter {
    private Context context;
    private List<UserInfoModel> userList;
    private ImageRequest<Drawable> imageRequest;
    /**
     * Read once from DataCache under "UserInfo" at construction, so a login or logout after that
     * does not change which row hides its follow button.
     */
    private UserInfo currentUser;

    public UserListAdapter(Context context, CustomRecycler recycler, List<UserInfoModel> userList) {
        super(recycler);
        this.context = context;
        this.userList=userList;
        // One image request, built once and reused for every row's avatar.
        imageRequest = ImageLoader.loadGif(context);
        this.currentUser=(UserInfo) DataCache.getInstance().get("UserInfo");
    }

    /**
     * Non-static, so bind and the click handler can reach imageRequest, currentUser and listener.
     */
    public class UserViewHolder extends RecyclerView.ViewHolder{
        @ViewInject(R.id.avatarView)
        private ImageView avatarView;
        @ViewInject(R.id.certifiedIcon)
        private ImageView certifiedIcon;
        @ViewInject(R.id.nicknameView)
        private TextView nicknameView;
        @ViewInject(R.id.levelView)
        private TextView levelView;
        @ViewInject(R.id.vipView)
        private TextView vipView;
        @ViewInject(R.id.introView)
        private TextView introView;
        @ViewInject(R.id.followButton)
        private TextView followButton;


        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            // Fills the annotated fields and wires onFollowClick to the follow button.
            ViewInjector.inject(this,itemView);
        }

        public void bind(UserInfoModel model){
            imageRequest.load(model.userIcon).into(avatarView);
            certifiedIcon.setVisibility(model.certification?View.VISIBLE:View.GONE);
            nicknameView.setText(model.nickname);
            // For example, expLevel 12 shows "LV.12"; the VIP label below is hidden unless
            // vipLevel is above 0.
            levelView.setText("LV."+model.expLevel);
            vipView.setText("VIP"+model.vipLevel);
            vipView.setVisibility(model.vipLevel>0?View.VISIBLE:View.GONE);
            introView.setText(TextUtils.isEmpty(model.introduce)?"这个人很懒，什么也没留下":model.introduce);
            // Hidden only when a user is cached and its uid equals this row's userId; with no
            // cached user, every row shows the button.
            followButton.setVisibility(currentUser==null||!currentUser.uid.equals(model.userId)?View.VISIBLE:View.GONE);
            followButton.setText(model.isFollowed ? "已关注" : "关注");
            followButton.setBackgroundResource(model.isFollowed ? R.drawable.selector_gray_btn : R.drawable.selector_gift_send_btn);
            // The tag lets onFollowClick find this row's model from the clicked view.
            followButton.setTag(model);
        }

        @ViewClick(values = R.id.followButton)
        private void onFollowClick(View view){
            switch (view.getId()){
                case R.id.followButton:
                    UserInfoModel model= (UserInfoModel) view.getTag();
                    // With no listener set, follow taps do nothing.
                    if (listener!=null){
                        listener.onUserClick(model);
                    }
                    break;

            }
        }

    }



    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int childViewType) {
        View root= LayoutInflater.from(context).inflate(R.layout.item_user_list,parent,false);
        return new UserViewHolder(root);
    }

    @Override
    public int getChildCount(int sectionIndex) {
        // The section index is ignored, so the whole list is returned for whichever section is
        // asked.
        return userList==null?0:userList.size();
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, final IndexSection indexSection) {
        UserViewHolder viewHolder = (UserViewHolder) holder;
        // indexSection.row indexes userList directly, so rows map one to one onto list positions.
        final UserInfoModel model = userList.get(indexSection.row);
        viewHolder.bind(model);
        viewHolder.itemView.setTag(model);
        //用户点击
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserInfoModel userinfo= (UserInfoModel) view.getTag();
                // The adapter's context must be a BaseActivity, or this cast fails on the first
                // row tap.
                BaseActivity activity= (BaseActivity) context;
                if (activity.isLoggedIn()){
                    //进入用户个人主页
                    Intent intent=new Intent(context,PersonalPageActivity.class);
                    intent.putExtra("uid",userinfo.userId);
                    context.startActivity(intent);
                }else {
                    activity.showLoginDialog("需要登录账号后才能查看个人主页哦");
                }
            }
        });
    }

    public interface UserClickListener{
        void onUserClick(UserInfoModel model);
    }

    private UserClickListener listener;

    /**
     * 设置监听器
     */
    public void setListener(UserClickListener listener) {
        // Replaces any earlier listener; passing null turns follow taps off.
        this.listener = listener;
    }
}
