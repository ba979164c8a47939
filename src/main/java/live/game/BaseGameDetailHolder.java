/*
 * Fills a game detail page from a GameInfo: a collapsible HTML description, a strip of
 * screenshots, up to two server rows, and horizontal lists of information, videos, goods, players
 * and related games. bind() registers the holder with CallbackDispatcher under TAG, stores the
 * GameInfo, sets the description and rebuilds the screenshots. The other public bind* methods read
 * the stored gameInfo, so they are meant to run after bind(). A screenshot click hands the list
 * and index to ScreenShotsActivity through DataCache. On return, the "onActivityReenter" callback
 * scrolls the strip so the returning image is visible, and unregisterCallbacks() drops the
 * registration.
 */
package live.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hw.ycshareelement.transition.ShareElementInfo;
import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import live.eyo.app.ui.home.game.detail.GameInformationListActivity;
import live.eyo.app.ui.home.game.detail.ScreenShotsActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GameNewServerModel;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class BaseGameDetailHolder extends RecyclerView.ViewHolder {
    /**
     * Key under which bind() registers this holder with CallbackDispatcher and
     * unregisterCallbacks() removes it; every instance uses the same key.
     */
    public static final String TAG = "BaseGameDetailHolder";

    @ViewInject(R.id.game_desc)
    protected TextView descText;
    @ViewInject(R.id.expand_text)
    protected TextView expandButton;

    @ViewInject(R.id.screenshot_scroll)
    protected HorizontalScrollView screenshotScroll;
    @ViewInject(R.id.screenshot_layout)
    protected LinearLayout screenshotLayout;

    @ViewInject(R.id.service_section)
    protected View serviceSection;
    @ViewInject(R.id.service1_container)
    protected View service1Container;
    @ViewInject(R.id.service1_name)
    protected TextView service1Name;
    @ViewInject(R.id.service1_time)
    protected TextView service1Time;
    @ViewInject(R.id.service2_container)
    protected View service2Container;
    @ViewInject(R.id.service2_name)
    protected TextView service2Name;
    @ViewInject(R.id.service2_time)
    protected TextView service2Time;
    @ViewInject(R.id.service_more)
    protected LinearLayout serviceMore;

    @ViewInject(R.id.inform_layout)
    protected LinearLayout informLayout;
    @ViewInject(R.id.inform_more)
    protected TextView informMore;
    @ViewInject(R.id.inform_recycler)
    protected RecyclerView informRecycler;

    @ViewInject(R.id.video_layout)
    protected LinearLayout videoLayout;
    @ViewInject(R.id.video_more)
    protected TextView videoMore;
    @ViewInject(R.id.video_recycler)
    protected RecyclerView videoRecycler;

    @ViewInject(R.id.goods_layout)
    protected LinearLayout goodsLayout;
    @ViewInject(R.id.goods_more)
    protected TextView goodsMore;
    @ViewInject(R.id.goods_recycler)
    protected RecyclerView goodsRecycler;

    @ViewInject(R.id.play_layout)
    protected LinearLayout playLayout;
    @ViewInject(R.id.play_more)
    protected TextView playMore;
    @ViewInject(R.id.play_recycler)
    protected RecyclerView playRecycler;

    @ViewInject(R.id.related_layout)
    protected LinearLayout relatedLayout;
    @ViewInject(R.id.related_more)
    protected TextView relatedMore;
    @ViewInject(R.id.related_recycler)
    protected RecyclerView relatedRecycler;

    /**
     * True while the description shows all of its lines; onViewClick flips it, and the delayed
     * layout check in bind() resets it to false when it collapses the text.
     */
    protected boolean expanded = false;
    protected GameInfo gameInfo;
    protected Activity activity;

    /**
     * Index of the screenshot last tapped, or the one reported back by the reenter callback; the
     * shared-element provider reads it only when the transition is built, so it picks the view at
     * the index current at that moment.
     */
    private int currentPosition = 0;

    /**
     * Created on the first tap of the server "more" button from the services list of that moment,
     * then reused for later taps.
     */
    private ServerListDialog serviceDialog;

    /**
     * Binds the annotated view fields from the given view; the activity is kept for dp conversion,
     * image loading and starting screens.
     */
    public BaseGameDetailHolder(View view, Activity activity) {
        super(view);
        ViewInjector.inject(this, view);
        this.activity = activity;
    }

    public void bind(GameInfo bean) {
        // Registration happens before the null check, so the holder is registered even when the
        // bean is null.
        CallbackDispatcher.getInstance().registerKeyed(TAG, this);
        this.gameInfo = bean;

        // Without data or a description view nothing else is bound, including the screenshots.
        if (gameInfo == null || descText == null) {
            return;
        }

        descText.setText(Html.fromHtml(gameInfo.gameDesc));
        // Collapse long descriptions to three lines once the text has been laid out
        descText.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getLineCount() only holds the real value after layout, hence the 30 ms post. For
                // example, 5 lines are capped to 3 and the button shows the collapsed label that
                // onViewClick also uses, while 3 or fewer lines hide the button.
                if (descText.getLineCount() > 3) {
                    descText.setMaxLines(3);
                    expanded = false;
                    expandButton.setText("更多");
                    expandButton.setVisibility(View.VISIBLE);
                } else {
                    expandButton.setVisibility(View.GONE);
                }
            }
        }, 30);

        // The screenshots are rebuilt on every bind, from the stored activity and gameInfo.
        bindScreenshots();
    }

    public void bindScreenshots() {
        loadScreenshots(activity, gameInfo, screenshotScroll, screenshotLayout);
    }

    /**
     * Builds one ImageView per screenshot URL at a fixed height of 150dp with 5dp side margins,
     * and shows the container only when at least one URL exists. Each image is sized once its
     * drawable arrives, and a tap opens the full-screen viewer.
     */
    public void loadScreenshots(
            final Activity activity,
            final GameInfo info,
            View container,
            final LinearLayout layout) {
        // convertScreenshot() fills info.screenshots, so it must run before the list is read.
        info.convertScreenshot();
        // Clearing first keeps a rebind from appending a second copy of the strip.
        layout.removeAllViews();
        if (info.screenshots.size() > 0) {
            final int height = DensityUtils.dp2px(activity, 150f);
            final int margin = DensityUtils.dp2px(activity, 5f);
            for (int i = 0; i < info.screenshots.size(); i++) {
                String url = info.screenshots.get(i);
                final ImageView imageView = new ImageView(activity);
                final int index = i;
                // The URL doubles as the transition name, which pairs this view with its
                // counterpart in the viewer.
                ViewCompat.setTransitionName(imageView, url);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The image goes into a SimpleTarget rather than straight into the view, so the
                // width can be worked out from the drawable's intrinsic size before it is shown.
                ImageLoader.loadPlain(activity)
                        .load(url)
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                showImage(resource, transition);
                            }

                            public void showImage(Drawable resource, Transition<? super Drawable> transition) {
                                int imageWidth = resource.getIntrinsicWidth();
                                int imageHeight = resource.getIntrinsicHeight();

                                // Keep the aspect ratio at a fixed height
                                int displaywidth = (int) (height * imageWidth * 1.0f / imageHeight);

                                // For a height of 300px and a 1080x1920 image, the width is 300 *
                                // 1080 / 1920 = 168px; the float factor keeps the division from
                                // truncating to zero.
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(displaywidth, height);
                                lp.setMargins(margin, 0, margin, 0);
                                imageView.setLayoutParams(lp);

                                imageView.setImageDrawable(resource);
                            }
                        });
                // Views are added in URL order right away, so the strip order does not depend on
                // which image loads first; until an image arrives, the view keeps the layout's
                // default params.
                layout.addView(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ClickThrottle drops rapid repeat taps.
                        if (!ClickThrottle.allowClick()) {
                            return;
                        }
                        // Set before the options are built, because the provider below looks up
                        // the view at currentPosition.
                        currentPosition = index;
                        // The list and index travel through DataCache under these keys rather than
                        // as intent extras, so the reading screen must use the same keys.
                        DataCache.getInstance().put("screenShotData", info.screenshots);
                        DataCache.getInstance().put("screenShotPosition", index);
                        Intent intent = new Intent(activity, ScreenShotsActivity.class);
                        // The provider returns the strip child at currentPosition, which the
                        // reenter callback may later change to the image the viewer ended on.
                        Bundle options = ShareElementHelper.buildOptions(activity, new ShareElementInfoProvider() {
                            @Override
                            public ShareElementInfo[] getShareElementInfos() {
                                return new ShareElementInfo[]{
                                        new ShareElementInfo(layout.getChildAt(currentPosition))
                                };
                            }
                        });
                        activity.startActivityForResult(intent, 3333, options);
                    }

                });
            }
            // The container is hidden when the list is empty, so no blank strip shows.
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }
    }

    public void bindServices() {
        // The section starts hidden, so it stays hidden when services is null or empty.
        serviceSection.setVisibility(View.GONE);

        if (gameInfo.services == null || gameInfo.services.size() <= 0) {
            return;
        }
        serviceSection.setVisibility(View.VISIBLE);

        // All three rows are reset first, so a rebind with fewer services leaves no stale row
        // visible.
        service1Container.setVisibility(View.GONE);
        service2Container.setVisibility(View.GONE);
        serviceMore.setVisibility(View.GONE);

        GameNewServerModel service;
        // The cases fall through on purpose. With 3 or more services, default shows "more", then
        // row 2 gets index 1 and row 1 gets index 0. With 2 services, both rows are filled, and
        // with 1 only row 1 is.
        switch (gameInfo.services.size()) {
            default:
                serviceMore.setVisibility(View.VISIBLE);
            case 2:
                service2Container.setVisibility(View.VISIBLE);
                service = gameInfo.services.get(1);
                service2Name.setText(service.serviceName);
                service2Time.setText(DateUtils.formatShortDayTime(service.opentime));
            case 1:
                service1Container.setVisibility(View.VISIBLE);
                service = gameInfo.services.get(0);
                service1Name.setText(service.serviceName);
                service1Time.setText(DateUtils.formatShortDayTime(service.opentime));
                break;
        }
    }

    public void bindInformation() {
        // The layout manager is rebuilt on each call. With nested scrolling off, the horizontal
        // list does not take part in its parent's nested scrolling.
        informRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        informRecycler.setLayoutManager(layoutManager);
        informRecycler.setNestedScrollingEnabled(false);

        if (gameInfo.informItemList == null || gameInfo.informItemList.size() <= 0) {
            informLayout.setVisibility(View.GONE);
        } else {
            informLayout.setVisibility(View.VISIBLE);
            // The "more" link appears only above 9 items: 10 items show it and 9 do not.
            informMore.setVisibility(gameInfo.informItemList.size() > 9 ? View.VISIBLE : View.GONE);

            // The adapter is created once. Later binds hand the new list to the existing adapter
            // through setItems, and the cast assumes this recycler only ever holds an
            // InformationAdapter.
            if (informRecycler.getAdapter() == null) {
                InformationAdapter adapter = new InformationAdapter(activity, gameInfo.informItemList);
                informRecycler.setAdapter(adapter);
            } else {
                InformationAdapter adapter = (InformationAdapter) informRecycler.getAdapter();
                adapter.setItems(gameInfo.informItemList);
            }
        }
    }

    /**
     * Same pattern as bindInformation for postVideoList, with a PostAdapter and no "more" link.
     */
    public void bindVideos() {
        videoRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        videoRecycler.setLayoutManager(layoutManager);
        videoRecycler.setNestedScrollingEnabled(false);

        if (gameInfo.postVideoList == null || gameInfo.postVideoList.size() <= 0) {
            videoLayout.setVisibility(View.GONE);
        } else {
            videoLayout.setVisibility(View.VISIBLE);

            if (videoRecycler.getAdapter() == null) {
                PostAdapter adapter = new PostAdapter(activity, gameInfo.postVideoList);
                videoRecycler.setAdapter(adapter);
            } else {
                PostAdapter adapter = (PostAdapter) videoRecycler.getAdapter();
                adapter.setItems(gameInfo.postVideoList);
            }
        }
    }

    /**
     * Same pattern as bindInformation for goodsList with a GoodsAdapter; its "more" link appears
     * only above 10 items.
     */
    public void bindGoods() {
        goodsRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        goodsRecycler.setLayoutManager(layoutManager);
        goodsRecycler.setNestedScrollingEnabled(false);

        if (gameInfo.goodsList == null || gameInfo.goodsList.size() <= 0) {
            goodsLayout.setVisibility(View.GONE);
        } else {
            goodsLayout.setVisibility(View.VISIBLE);
            goodsMore.setVisibility(gameInfo.goodsList.size() > 10 ? View.VISIBLE : View.GONE);

            if (goodsRecycler.getAdapter() == null) {
                GoodsAdapter adapter = new GoodsAdapter(activity, gameInfo.goodsList);
                goodsRecycler.setAdapter(adapter);
            } else {
                GoodsAdapter adapter = (GoodsAdapter) goodsRecycler.getAdapter();
                adapter.setItems(gameInfo.goodsList);
            }
        }
    }

    /**
     * Same pattern as bindInformation for usrPlayList with a UserAdapter and no "more" link.
     */
    public void bindPlayList() {
        playRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        playRecycler.setLayoutManager(layoutManager);
        playRecycler.setNestedScrollingEnabled(false);

        if (gameInfo.usrPlayList == null || gameInfo.usrPlayList.size() <= 0) {
            playLayout.setVisibility(View.GONE);
        } else {
            playLayout.setVisibility(View.VISIBLE);

            if (playRecycler.getAdapter() == null) {
                UserAdapter adapter = new UserAdapter(activity, gameInfo.usrPlayList);
                playRecycler.setAdapter(adapter);
            } else {
                UserAdapter adapter = (UserAdapter) playRecycler.getAdapter();
                adapter.setItems(gameInfo.usrPlayList);
            }
        }
    }

    /**
     * Same pattern as bindInformation for relatedGameList with a GameAdapter and no "more" link.
     */
    public void bindRelated() {
        relatedRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        relatedRecycler.setLayoutManager(layoutManager);
        relatedRecycler.setNestedScrollingEnabled(false);

        if (gameInfo.relatedGameList == null || gameInfo.relatedGameList.size() <= 0) {
            relatedLayout.setVisibility(View.GONE);
        } else {
            relatedLayout.setVisibility(View.VISIBLE);

            if (relatedRecycler.getAdapter() == null) {
                GameAdapter adapter = new GameAdapter(activity, gameInfo.relatedGameList);
                relatedRecycler.setAdapter(adapter);
            } else {
                GameAdapter adapter = (GameAdapter) relatedRecycler.getAdapter();
                adapter.setItems(gameInfo.relatedGameList);
            }
        }
    }

    /**
     * Turns off clicks on the current screenshot views only; loadScreenshots creates new views
     * with listeners, so a later bind makes them clickable again.
     */
    public void disableTagClicks() {
        if (screenshotLayout != null) {
            for (int index = 0; index < screenshotLayout.getChildCount(); index++) {
                screenshotLayout.getChildAt(index).setClickable(false);
            }
        }
    }

    /**
     * The annotation routes these four view ids here; the video, player and related "more" links
     * are not among them.
     */
    @ViewClick(values = {
            R.id.expand_text,
            R.id.inform_more, R.id.goods_more,
            R.id.service_more})
    public void onViewClick(View view) {
        if (view.getId() == R.id.expand_text) {
            expanded = !expanded;
            // Expanding lifts the line cap to Integer.MAX_VALUE, and collapsing restores the same
            // 3-line cap and label that bind() uses.
            if (expanded) {
                expandButton.setText("收起");
                descText.setMaxLines(Integer.MAX_VALUE);
            } else {
                expandButton.setText("更多");
                descText.setMaxLines(3);
            }
        } else if (view.getId() == R.id.goods_more) {
            onMorePlaceholder();
        } else if (view.getId() == R.id.inform_more) {
            openInformationList();
        } else if (view.getId() == R.id.service_more) {
            if (serviceDialog == null) {
                serviceDialog = new ServerListDialog(activity, gameInfo.services);
            }
            serviceDialog.showDialog();
        }
    }

    /**
     * Removes the keyed registration made in bind(), which stops reenter callbacks from reaching
     * this holder.
     */
    public void unregisterCallbacks() {
        CallbackDispatcher.getInstance().unregisterKeyed(TAG);
    }

    // Scrolls the returning screenshot back into view after the shared element transition
    @CallbackMethod(id = "onActivityReenter")
    private void restoreScrollPosition(ShareElementInfo info) {
        // The position comes from info.h(). The visible window runs from scrollX to scrollX plus
        // the width minus both paddings, and the child's left edge is pulled in by 15dp of slack.
        currentPosition = info.h();
        int scrollX = screenshotScroll.getScrollX();
        int scrollStart = scrollX;
        int scrollEnd = scrollX + screenshotScroll.getWidth()
                - screenshotScroll.getPaddingLeft()
                - screenshotScroll.getPaddingRight();
        int left = screenshotLayout.getChildAt(currentPosition).getLeft()
                - DensityUtils.dp2px(activity, 15f);
        int right = screenshotLayout.getChildAt(currentPosition).getRight();
        // If the child starts left of the window, its adjusted left edge becomes the scroll
        // position. If it ends past the window, the strip scrolls right by the overhang: with a
        // window of 0..1000 and a child right edge of 1200, it scrolls by 200.
        if (scrollStart > left) {
            screenshotScroll.scrollTo(left, 0);
        } else if (scrollEnd < right) {
            screenshotScroll.scrollBy(right - scrollEnd, 0);
        }
    }

    private void onMorePlaceholder() {
    }

    /**
     * Opens the full information list for this game, passing its id and name as extras.
     */
    private void openInformationList() {
        Intent intent = new Intent(activity, GameInformationListActivity.class);
        intent.putExtra("gameId", gameInfo.gameId);
        intent.putExtra("gameName", gameInfo.gameName);
        activity.startActivity(intent);
    }
}
