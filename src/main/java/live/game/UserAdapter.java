/*
 * Binds users into item_user rows with an avatar and nickname and, on a tap, opens that user's
 * personal page or asks for login. Avatars load through the request from ImageLoader.loadGif,
 * built once in the constructor and shared by every holder. Each bind appends a fixed image query
 * string to usericon before loading.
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

import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.List;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;

public class UserAdapter extends BaseListAdapter<UserInfo> {

    /**
     * Declared final, so the same request serves every holder for the adapter's lifetime.
     */
    private final ImageRequest<Drawable> imageLoader;

    public UserAdapter(Context context, List<UserInfo> list) {
        super(context, list);
        imageLoader = ImageLoader.loadGif(context);
    }

    @NonNull
    @Override
    public BaseListAdapter<UserInfo>.BaseItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_user, parent, false);
        return new UserViewHolder(view);
    }

    public class UserViewHolder extends BaseListAdapter<UserInfo>.BaseItemHolder {

        @ViewInject(R.id.iconImage)
        private ImageView avatar;

        @ViewInject(R.id.nicknameText)
        private TextView nicknameText;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        protected void bindData(UserInfo userInfo){
            super.bindData(userInfo);
            // The query suffix is appended to usericon as is; GameAdapter appends the same suffix
            // to game icons.
            imageLoader.load(userInfo.usericon + "?imageView2/2/w/160/h/160").into(avatar);
            nicknameText.setText(userInfo.nickname);
        }

        @Override
        protected void onItemClick(UserInfo model) {
            // context must be a BaseActivity. When isLoggedIn is false, a login prompt replaces
            // navigation to the profile page.
            BaseActivity baseActivity = (BaseActivity)context;
            if(baseActivity.isLoggedIn()) {
                Intent intent = new Intent(context, PersonalPageActivity.class);
                // The profile page receives only the user's uid, as the uid extra.
                intent.putExtra("uid", model.uid);
                context.startActivity(intent);
            }else{
                baseActivity.showLoginDialog("需要登录账号后才能查看个人主页哦");
            }

        }
    }



}
