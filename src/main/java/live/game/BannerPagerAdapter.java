/*
 * Builds one page per banner for a rolling pager and turns a tap on a page into a navigation. Each
 * page is a LinearLayout wrapping an ImageView whose size is fixed once in the constructor. The
 * image is loaded with rounded corners of radius 6. A tap passes through ClickThrottle, then
 * branches on banner.type: H5 banners open ShowH5Activity with a URL that may carry the cached
 * user's uid, and game banners hand their gameInfo over through DataCache before opening
 * GameDetailActivity. The banners list is held by reference and read again at tap time.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jude.rollviewpager.RollPagerView;

import java.util.List;

import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.model.BannerModel;
import live.eyo.app.ui.home.h5.ShowH5Activity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;

public class BannerPagerAdapter extends BaseRollPagerAdapter {
    /**
     * Values matched against banner.type in the click switch; a banner with any other type does
     * nothing when tapped.
     */
    public static final int TYPE_H5 = 1;
    public static final int TYPE_GAME = 2;
    private Context context;
    private List<BannerModel> banners;
    private final int itemWidth;
    private final int itemHeight;

    public BannerPagerAdapter(Context context, RollPagerView rollPagerView, List<BannerModel> banners) {
        super(rollPagerView);
        this.context = context;
        this.banners = banners;
        // Screen width minus 15dp on each side, at a 2:1 ratio: if dip2px(15) gives 45 on a 1080px
        // screen, the width is 1080 - 90 = 990 and the height is (int)(990 * 0.5) = 495.
        itemWidth = DensityUtils.getScreenWidth(context) - DensityUtils.dip2px(this.context, 15.0F) *2;
        itemHeight = (int)(itemWidth * 0.5F);
    }

    @Override
    public View getView(final ViewGroup container, int position) {
        BannerModel banner = banners.get(position);
        LinearLayout item = new LinearLayout(context);
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        item.setLayoutParams(itemLp);

        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);

        // These margins equal the 15dp taken off each side in the constructor, so the image plus
        // its margins span the screen width.
        lp.leftMargin = DensityUtils.dip2px(context, 15.0F);
        lp.rightMargin = DensityUtils.dip2px(context, 15.0F);
        imageView.setLayoutParams(lp);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        item.addView(imageView);

        ImageLoader.loadRoundedWithRadius(context, 6).load(banner.imagePath).into(imageView);

        // The position is kept as a view tag and read back in onClick, so the banner is looked up
        // from the list when the tap happens.
        item.setTag(position);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ClickThrottle.allowClick()){
                    int position = (Integer)v.getTag();
                    BannerModel banner = banners.get(position);
                    switch (banner.type){
                        case TYPE_H5:
                            Intent intent = new Intent(context, ShowH5Activity.class);
                            UserInfo user = (UserInfo) DataCache.getInstance().get("UserInfo");
                            // With no cached user the URL is used unchanged; otherwise userId is
                            // appended, e.g. "a?x=1" with uid 7 gives "a?x=1&userId=7" and "a"
                            // gives "a?userId=7".
                            String url =  user == null ? banner.url : banner.url + ((banner.url != null && banner.url.contains("?")) ? "&" : "?") + "userId=" + user.uid;
                            intent.putExtra("url", url);
                            intent.putExtra("title", banner.title);
                            context.startActivity(intent);
                            break;
                        case TYPE_GAME:
                            // The game goes to the detail screen through DataCache under
                            // "DetailGameInfo" rather than as an Intent extra.
                            DataCache.getInstance().put("DetailGameInfo", banner.gameInfo);
                            context.startActivity(new Intent(context, GameDetailActivity.class));
                            break;
                    }
                }
            }
        });
        return item;
    }

    @Override
    public int getCount() {
        // A null banner list counts as zero pages.
        return banners == null ? 0 : banners.size();
    }
}
