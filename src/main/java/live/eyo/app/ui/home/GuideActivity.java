/*
 * Runs a swipeable first-run guide of full-screen images and then hands over to HomeActivity.
 * onCreate fills pageViews through buildPageViews, and GuidePagerAdapter serves those same
 * prebuilt views by index, adding them to and removing them from the pager container. There are
 * four ways out: the skip button, a tap on the last image page, the back key, and a swipe onto the
 * trailing blank page. Each one starts HomeActivity and finishes this activity.
 */
package live.eyo.app.ui.home;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import androidx.viewpager.widget.PagerAdapter;
import live.game.R;
import live.eyo.app.base.BaseActivity;

public class GuideActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private List<View> pageViews;
    /**
     * Starts as the image count and is capped at 5 in buildPageViews. The page listener compares
     * positions against the capped value, so the pages and the positions stay in step.
     */
    private int pageCount;

    /**
     * These are listed in page order. Only the first pageCount entries are used, and the last of
     * those is shown on the inflated, tappable page.
     */
    private int[] guideImages = new int[] {
            R.mipmap.splash_guide_one,
            R.mipmap.splash_guide_two,
            R.mipmap.splash_guide_three,
            R.mipmap.splash_guide_four,
            R.mipmap.splash_guide_five
    };
    private View skipButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        viewPager = (ViewPager) findViewById(R.id.id_guide_vp);
        pageCount = guideImages.length;
        skipButton = findViewById(R.id.id_confirm_btn);
        skipButton.setOnClickListener(this);
        // Order matters here. pageCount must be set before buildPageViews reads it, and pageViews
        // must be filled before setAdapter, because getCount returns pageViews.size().
        buildPageViews();

        viewPager.setAdapter(new GuidePagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Positions follow the list built in buildPageViews(). With 5 images there are 6 pages,
            // numbered 0 to 5. Position 4 is the last image and hides the skip button; position 5
            // is the blank page and leaves.
            @Override
            public void onPageSelected(int position) {
                // 滑到最后的空白页时直接进入首页
                if (position == pageCount) {
                    // onClick never reads its argument, so passing null here starts HomeActivity
                    // just as the skip button does.
                    onClick(null);
                }
                else if(position == pageCount -1){
                    skipButton.setVisibility(View.GONE);
                }
                else{
                    skipButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not return to the previous screen; it skips the guide exactly like the skip
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void buildPageViews(){
        pageViews = new ArrayList<>();
        if (pageCount > 5) {    // 如果向导页数超过预先设定的页数，则只取预先设定的页数
            pageCount = 5;
        }
        // 为前面的向导页创建图片视图，放入列表中
        for (int i = 0; i < pageCount - 1; i++) {
            ImageView inflate = new ImageView(this);
            inflate.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            inflate.setScaleType(ImageView.ScaleType.CENTER_CROP);
            inflate.setImageResource(guideImages[i]);

            pageViews.add(inflate);
        }

        // The last image sits on an inflated layout whose own click listener is this activity, so
        // a tap anywhere on that page opens home.
        RelativeLayout inflate = (RelativeLayout) View.inflate(this, R.layout.fragment_guide, null);
        inflate.setOnClickListener(this);
        ImageView iv = (ImageView) inflate.findViewById(R.id.id_fragment_guide_iv);
        iv.setImageResource(guideImages[pageCount - 1]);
        pageViews.add(inflate);

        // This blank page is never meant to be viewed. Swiping onto it makes onPageSelected see
        // position == pageCount and leave.
        ImageView endPage = new ImageView(this);
        endPage.setBackgroundColor(Color.parseColor("#282828"));
        pageViews.add(endPage);
    }

    // 向导页的适配器
    class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }
    }

    /**
     * Shared by the skip button, the last image page and the page listener, which passes null.
     */
    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public String getPageName() {
        return "新手引导页面";
    }
}
