/*
 * A vertical pager of video posts where each page is a PostVideoFragment and the first batch comes
 * from DataCache. posts and fragments are parallel lists that appendPosts extends together, so
 * index i in one matches index i in the other. Nearing the end of the list requests the next page
 * through PostRepository. The reply comes back via the keyed CallbackDispatcher registration to
 * onPageLoaded or onPageError, and loadingMore keeps only one request in flight. A one-time swipe
 * hint is animated on first use, and the playback position is cached across pause and resume.
 */
package live.eyo.app.ui.home.find.video;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.VerticalViewPager;
import androidx.viewpager.widget.ViewPager;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.find.model.PostModel;
import live.eyo.app.ui.home.find.model.PostModelParse;
import live.game.CallbackDispatcher;
import live.game.DanmakuManager;
import live.game.DataCache;
import live.game.DensityUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import live.game.LogUtils;
import live.game.PostRepository;
import live.game.PostVideoFragment;
import live.game.R;
import live.game.SharedPrefs;
import live.game.VideoPlayerManager;

@ContentView(R.layout.activity_post_video_pager)
public class PostVideoPagerActivity extends BaseActivity {

    @ViewInject(R.id.video_pager)
    private VerticalViewPager pager;

    @ViewInject(R.id.hint_layout)
    private FrameLayout hintLayout;

    /**
     * 提示手势滑动
     */
    @ViewInject(R.id.hint_arrow)
    private ImageView hintArrow;

    /**
     * Pre-built fragments are handed out by position, so this adapter's count is always
     * fragments.size().
     */
    private PostVideoPagerAdapter pagerAdapter;
    private List<PostModel> initialPosts;

    private List<PostVideoFragment> fragments;
    private List<PostModel> posts;

    /**
     * Seeded from the "canLoadMore" extra and afterwards replaced by each page reply's pageNext
     * flag.
     */
    private boolean canLoadMore = true;
    private boolean loadingMore;
    /**
     * Number of the last page already held; with 30 handed-over posts and pageSize 15 it starts at
     * 2, so the first load asks for page 3.
     */
    private int page = 1;
    private int pageSize = 15;

    private int startPosition;
    private boolean reachedEnd;

    private boolean wasPaused;
    private long savedPosition;
    private float hintDistance;
    private float hintSpeed = 0.44f;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The "PostVideoPager" key is also the one passed to loadVideoList and unregistered in
        // onDestroy. All three must stay identical.
        CallbackDispatcher.getInstance().registerKeyed("PostVideoPager", this);
        showMessage("", 1);
        getUiHelper().applyHeaderOffset(this, true);
        getUiHelper().setTransparentMode(true);
        // Index of the post to open first; it is also passed to every fragment created in
        // appendPosts.
        startPosition = getIntent().getIntExtra("position", 0);
        canLoadMore = getIntent().getBooleanExtra("canLoadMore", true);

        // The list is handed over through DataCache under "VideoList". If it is missing or empty,
        // a toast is shown and the page closes.
        initialPosts = (List<PostModel>) DataCache.getInstance().get("VideoList");
        if (initialPosts != null && initialPosts.size() != 0) {
            page = initialPosts.size() / pageSize;
            initPager();
        } else {
            showToast("参数错误");
            finish();
            return;
        }

        hintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintLayout.setVisibility(View.GONE);
            }
        });

        // Defaults to false, so the hint shows until the flag is written as true below, which
        // happens the first time it is shown.
        boolean first = SharedPrefs.getInstance(this).getBoolean("FirstOpen", false);
        if (!first) {
            hintLayout.setVisibility(View.VISIBLE);

            // The arrow moves up by 110dp at hintSpeed px per ms; at a density of 3 that is 330px
            // over 330 / 0.44 = 750ms.
            hintDistance = DensityUtils.dpToPx(this, 110.0F);
            ValueAnimator translateAnimator = ValueAnimator.ofFloat(0, -hintDistance).setDuration((long) (hintDistance / hintSpeed));
            translateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                    // Stops the looping animation once a tap has hidden the hint layout.
                    if (hintLayout.getVisibility() == View.GONE)
                        animation.cancel();
                    LogUtils.debug("value:" + animation.getAnimatedValue());
                    hintArrow.setTranslationY((float) animation.getAnimatedValue());
                }
            });
            // With RESTART each repeat jumps the arrow back to 0 and slides it up again.
            translateAnimator.setRepeatCount(10000);
            translateAnimator.setRepeatMode(ValueAnimator.RESTART);
            translateAnimator.start();
            SharedPrefs.getInstance(this).putBoolean("FirstOpen", true);
        } else {
            hintLayout.setVisibility(View.GONE);
        }
    }

    private void initPager() {
        posts = new ArrayList<>();
        fragments = new ArrayList<>();
        // Must run before the adapter is set, since getCount reads fragments.size().
        appendPosts(initialPosts);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Loads ahead when five or fewer posts remain after the selected one; with 30
                // posts, selecting index 25 triggers it.
                if (canLoadMore && !loadingMore && posts.size() - position <= 5) {
                    loadingMore = true;
                    loadNextPage();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is the idle state, so playback of the page in view starts only after a
                // swipe settles.
                if (state == 0) {
                    PostVideoFragment current = fragments.get(pager.getCurrentItem());
                    current.startPlayback();
                }
            }
        });

        pagerAdapter = new PostVideoPagerAdapter(getPageFragmentManager());
        //去除滑动到头屏幕变蓝光效果
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Keeps five pages on each side alive, so nearby fragments are not recreated while
        // swiping.
        pager.setOffscreenPageLimit(5);
        pager.setAdapter(pagerAdapter);
        // Jumps straight to the requested post without a scroll animation.
        pager.setCurrentItem(startPosition, false);
    }

    /**
     * The page is advanced before the request; onPageError undoes the step so a retry asks for the
     * same page.
     */
    private void loadNextPage() {
        ++page;
        PostRepository.getInstance(this).loadVideoList("PostVideoPager", pageSize, page, "success", "error");
    }

    /**
     * New posts get fragments and the adapter is told to refresh; an empty list adds nothing but
     * still clears loadingMore and takes the server's pageNext.
     */
    @CallbackMethod(id = "success")
    private void onPageLoaded(PostModelParse model) {
        if (model.itemList != null && model.itemList.size() > 0) {

            appendPosts(model.itemList);
            pagerAdapter.notifyDataSetChanged();
        }
        loadingMore = false;
        canLoadMore = model.pageNext;
    }

    /**
     * Rolls the page number back, but never below 1, and frees loadingMore so the next page
     * selection can try again.
     */
    @CallbackMethod(id = "error")
    private void onPageError(Object... params) {
        if (page > 1) page--;
        loadingMore = false;
    }

    /**
     * The loop bound is evaluated before addAll, so adding 15 posts to 30 creates fragments for
     * indexes 30 to 44, each holding its absolute index.
     */
    private void appendPosts(List<PostModel> other) {
        for (int i = posts.size(); i < other.size() + posts.size(); i++) {
            PostVideoFragment fragment = PostVideoFragment.newInstance(i, startPosition);
            fragments.add(fragment);
        }
        posts.addAll(other);
    }

    /**
     * Returns null for any index outside the list instead of throwing.
     */
    public PostModel getPostAt(int position) {
        if (position >= 0 && position < posts.size())
            return posts.get(position);
        else return null;
    }

    /**
     * Skipped on the first resume; after a pause it replays the current page from the position
     * cached in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (wasPaused) {
            savedPosition = (long) DataCache.getInstance().getOrDefault("curPosition", 0L);
            PostVideoFragment fragment = fragments.get(pager.getCurrentItem());
            fragment.playFrom(savedPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        wasPaused = true;
        // The current page's fragment position is stored under "curPosition" before the shared
        // player pauses and danmaku stops.
        PostVideoFragment fragment = fragments.get(pager.getCurrentItem());
        if (fragment != null && fragment.player != null) {
            DataCache.getInstance().put("curPosition", Long.valueOf(fragment.player.getCurrentPosition()));
        }
        VideoPlayerManager.getInstance().pause();
        DanmakuManager.getInstance(this).stop();
    }

    /**
     * Same order as a single video page: the current fragment's overlay first, then the shared
     * player, then the default back action.
     */
    @Override
    public void onBackPressed() {
        PostVideoFragment current = fragments.get(pager.getCurrentItem());
        if (!current.collapseOverlay()) {
            if (VideoPlayerManager.getInstance().handleBackPress())
                return;
            super.onBackPressed();
        }
    }

    /**
     * Forwards the lock flag to the pager; does nothing if the view was not injected.
     */
    public void setPagerLocked(boolean locked) {
        if (pager != null)
            pager.setLayoutFrozen(locked);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must use the same key that onCreate registered, or replies for this page would still be
        // dispatched after it is gone.
        CallbackDispatcher.getInstance().unregisterKeyed("PostVideoPager");
    }

    @Override
    public String getPageName() {
        return "社区视频详情滚动页面";
    }

    public class PostVideoPagerAdapter extends FragmentPagerAdapter {

        public PostVideoPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @Override
        @NonNull
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

}
