/*
 * Binds a list of GameInfo records to banner rows that show an icon, a name, an optional discount,
 * an expected launch date, and either a static banner image or an inline video player. The three
 * image request configurations are built once in the constructor, and every holder bind reuses
 * them. bindData forwards to bindGame, which chooses the video or the image branch for each item.
 * Tapping a row puts the GameInfo into DataCache under "DetailGameInfo" and then starts
 * PreviewGameDetailActivity, so the record travels through the cache rather than through Intent
 * extras.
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.xiao.nicevideoplayer.NiceVideoPlayer;

import java.util.List;

import live.eyo.app.R;
import live.eyo.app.ui.home.game.detail.PreviewGameDetailActivity;
import live.eyo.app.ui.home.game.model.GameInfo;

public class GameBannerAdapter extends BaseListAdapter<GameInfo> {

    private ImageRequest<Drawable> iconRequest;
    private ImageRequest<Drawable> bannerRequest;
    private final ImageRequest<Drawable> videoCoverRequest;

    public GameBannerAdapter(Context context, List<GameInfo> games) {
        super(context, games);
        // Icons use rounded loading, banners use rounded corners with radius 6, and video covers
        // load without a transform.
        this.iconRequest = ImageLoader.loadRounded(context);
        this.bannerRequest = ImageLoader.loadRoundedWithRadius(context, 6);
        this.videoCoverRequest = ImageLoader.loadPlain(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attach lets RecyclerView add the row itself, while the parent's layout
        // params still apply.
        View view = LayoutInflater.from(this.context).inflate(R.layout.include_game_banner_item, parent, false);
        return new GameBannerHolder(view);
    }

    /**
     * Inner (non-static) so binding can use the adapter's context and shared image requests.
     */
    public class GameBannerHolder extends BaseItemHolder {

        @ViewInject(R.id.item_banner_image)
        private ImageView bannerImage;

        @ViewInject(R.id.item_icon_image)
        private ImageView iconImage;

        @ViewInject(R.id.item_publish_profile)
        private TextView publishText;

        @ViewInject(R.id.item_discount_profile)
        private TextView discountText;

        @ViewInject(R.id.item_game_name)
        private TextView nameText;

        @ViewInject(R.id.video_player)
        private NiceVideoPlayer videoPlayer;

        @Override
        protected void bindData(GameInfo data) {
            bindGame(data);
        }

        public GameBannerHolder(@NonNull View itemView) {
            super(itemView);
        }

        protected void bindGame(GameInfo game) {
            // Calls the base bindData directly; calling this class's bindData would loop back into
            // bindGame forever.
            super.bindData(game);
            iconRequest.load(game.gameIcon).into(iconImage);
            nameText.setText(game.gameName);
            discountText.setText(game.gameDiscount);
            // A null or empty discount hides the label entirely, so it takes no space in the row.
            discountText.setVisibility(TextUtils.isEmpty(game.gameDiscount)? View.GONE: View.VISIBLE);
            publishText.setText("预计" + DateUtils.formatDayMonthTime(game.uploadingTime) + "上线");
            boolean hasVideo = false;
            // A game flagged as video but with an empty video URL falls back to the banner-image
            // branch.
            if(game.isVideo && !TextUtils.isEmpty(game.gameBannerVideo)){
                hasVideo = true;
            }
            if(hasVideo){
                // Both views have their visibility set in each branch because holders are
                // recycled, and a row that last showed video would otherwise keep its player
                // visible.
                videoPlayer.setVisibility(View.VISIBLE);
                bannerImage.setVisibility(View.GONE);
                // A fresh controller on each bind keeps the cover, size text and length of one
                // game from carrying over to the next.
                VideoController back = new VideoController(context);
                videoCoverRequest.load(game.gameCoverImg).into(back.getCoverTarget());
                back.setVideoSize("播放将消耗" + FileUtils.formatSize(game.videoSize) + "流量");
                // A zero duration leaves the controller's length unset instead of showing 0.
                if (game.videoDuration != 0)
                    back.setLength(game.videoDuration);

                videoPlayer.setController(back);
                // Requires the adapter's context to be an AppCompatActivity; any other context
                // throws ClassCastException here.
                videoPlayer.setActivity((AppCompatActivity)context);
                videoPlayer.setUp(game.gameBannerVideo);
            }else{
                videoPlayer.setVisibility(View.GONE);
                bannerImage.setVisibility(View.VISIBLE);
                bannerRequest.load(game.gameBanner).into(bannerImage);
            }
        }

        @Override
        protected void onItemClick(GameInfo info) {
            DataCache.getInstance().put("DetailGameInfo", info);
            context.startActivity(new Intent(context, PreviewGameDetailActivity.class));
        }
    }
}
