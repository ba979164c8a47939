/*
 * Shows game screenshots full screen in a paging view, starting at the list and position a caller
 * stored in DataCache. It takes part in a shared-element transition through ShareElementHelper:
 * bind in onCreate, a short posted prepareTransition, and unbind in finishAfterTransition, while
 * getShareElementInfos hands back the page currently shown. The adapter gets this activity as its
 * click listener, and a click goes back.
 */
package live.eyo.app.ui.home.game.detail;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.hw.ycshareelement.transition.ShareElementInfo;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.jude.rollviewpager.RollPagerView;

import java.util.List;

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.game.ShareElementHelper;
import live.game.ShareElementInfoProvider;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.ImagePagerAdapter;

@ContentView(R.layout.activity_screen_shots)
public class ScreenShotsActivity extends BaseActivity implements View.OnClickListener, ShareElementInfoProvider {

    @ViewInject(R.id.activity_screen_shots_pager)
    private RollPagerView pager;//ViewPager
    private ImagePagerAdapter pagerAdapter;//PagerAdapter

    //游戏详情截图数据key
    @ViewInject(R.id.activity_dialog_pager)
    public static final String SCREEN_SHOT_DATA_KEY = "screenShotData";
    //游戏详情截图位置key
    public static final String SCREEN_SHOT_POSITION_KEY = "screenShotPosition";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareElementHelper.bind(this, this);
        List screenshots = (List) DataCache.getInstance().get(SCREEN_SHOT_DATA_KEY);
        // The position must have been stored, because unboxing a missing value throws.
        int position = (Integer) DataCache.getInstance().get(SCREEN_SHOT_POSITION_KEY);

        pagerAdapter = new ImagePagerAdapter(this, pager, screenshots, this);
        // Both offscreen limits equal the screenshot count, so every page stays created while the
        // user swipes.
        pager.getViewPager().setOffscreenPageLimit(screenshots.size());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentPosotion(position);
        pager.setOffscreenPageLimit(screenshots.size());
        // Preparing the transition is posted 10 ms later, so it runs after onCreate has set the
        // adapter and position.
        CallbackDispatcher.getInstance().postOnMainDelayed(new Runnable() {
            @Override
            public void run() {
                ShareElementHelper.prepareTransition(ScreenShotsActivity.this);
            }
        }, 10);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        DataCache.getInstance().remove(SCREEN_SHOT_DATA_KEY);
    }

    @Override
    public void onClick(View v) {
        // The check stops repeated taps from pressing back again while the screen is already
        // finishing.
        if (!isFinishing()) {
            onBackPressed();
        }
    }

    @Override
    public void finishAfterTransition() {
        ShareElementHelper.unbind(this, this);
        super.finishAfterTransition();
    }

    @Override
    public ShareElementInfo[] getShareElementInfos() {
        // Returns one element: the view of the current page, with its index stored in h.
        View v = pagerAdapter.getViewAt(pager.getViewPager().getCurrentItem());
        ShareElementInfo<?> info = new ShareElementInfo<>(v);
        info.h = pager.getViewPager().getCurrentItem();
        return new ShareElementInfo[]{info};
    }

    @Override
    public String getPageName() {
        return "游戏详情截图页面";
    }
}
