/*
 * Lists gift packs grouped by game. Each game is a section whose header shows the game's icon,
 * name and gift count, and whose rows are that game's gifts. Every header is filled by
 * bindHeaderView, which the list headers share with an optional pinned header view wrapped in
 * headerHolder; onSectionChanged rebinds that pinned one. Sections other than the last get a
 * divider footer. Tapping a header or a gift stores the chosen objects in DataCache before
 * starting a detail screen, and neither intent carries extras.
 */
package live.game;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.core.app.ActivityOptionsCompat;

import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.game.detail.GameDetailActivity;
import live.eyo.app.ui.home.game.detail.GiftDetailActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GiftModel;

public class GiftGroupAdapter extends SectionedRecyclerAdapter {
    /**
     * View type constants returned by getHeaderViewType and getFooterViewType and checked by the
     * matching create methods.
     */
    public final static int TYPE_HEADER = 5000;
    public final static int TYPE_FOOTER = 5001;
    private BaseActivity activity;
    private List<GameInfo> games;

    /**
     * Holder for the pinned header view passed to the constructor; stays null when none was
     * passed.
     */
    private HeaderViewHolder headerHolder;
    /**
     * Rounded-image request, created once and reused for every header icon.
     */
    private ImageRequest<Drawable> imageLoader;

    public GiftGroupAdapter(BaseActivity activity, CustomRecycler customRecycler, List<GameInfo> games, FrameLayout headerView) {
        super(customRecycler, headerView);
        this.activity = activity;
        this.games = games;

        if (headerView != null) {
            headerHolder = new HeaderViewHolder(headerView);
        }

        imageLoader = ImageLoader.loadRounded(activity);
    }

    public void setGames(List<GameInfo> games) {
        // Replaces the list, then calls the base rebuildSections; the section and row counts below
        // read the new list.
        this.games = games;
        rebuildSections();
    }

    @Override
    public int getChildCount(int section) {
        // A game whose gifts list is null yields zero rows instead of failing.
        return games.get(section).gifts == null ? 0 : games.get(section).gifts.size();
    }

    @Override
    public int getSectionCount() {
        // A null list and an empty list both give 0 sections.
        return (games == null || games.size() == 0) ? 0 : games.size();
    }

    @Override
    public int getFooterViewType(int section) {
        // Every section except the last gets the divider footer. With 3 games, sections 0 and 1
        // get TYPE_FOOTER and section 2 falls back to the base type.
        if(section != games.size() - 1){
            return TYPE_FOOTER;
        }

        return super.getFooterViewType(section);
    }

    @Override
    public RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        if (TYPE_FOOTER == viewType) {
            // Builds the footer in code: a full-width vertical container holding one 10dp-tall
            // divider in color_f0f0f0.
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams footerParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(footerParams);

            View v = new View(activity);
            v.setBackgroundColor(activity.getResources().getColor(R.color.color_f0f0f0));
            ViewGroup.LayoutParams dividerParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(activity, 10f));
            v.setLayoutParams(dividerParams);
            linearLayout.addView(v);

            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(linearLayout) {
            };
        }

        return super.createFooterViewHolder(parent, viewType);
    }

    @Override
    public int getHeaderViewType(int section) {
        // Every section uses the same header type, so createHeaderViewHolder always takes its
        // first branch for this adapter's headers.
        return TYPE_HEADER;
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = View.inflate(activity, R.layout.layout_home_game_gift_appgroup, null);
            return new HeaderViewHolder(view);
        }

        return super.createHeaderViewHolder(parent, viewType);
    }

    @Override
    public void bindHeader(RecyclerView.ViewHolder holder, IndexSection indexSection) {
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
        // Uses the same binding as onSectionChanged, so the list header and the pinned header
        // render alike.
        bindHeaderView(headerViewHolder, indexSection);
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(activity, R.layout.layout_home_game_gift_list_item, null);
        return new GiftViewHolder(activity, view);
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection indexSection) {
        GiftViewHolder ghHolder = (GiftViewHolder) holder;

        final GameInfo game = games.get(indexSection.section);
        // Captured as finals for the click listener. row indexes the gift list of that section's
        // game.
        final GiftModel gift = games.get(indexSection.section).gifts.get(indexSection.row);
        ghHolder.bind(gift);
        ghHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent carries no extras, so the game and the gift are handed over only
                // through these two DataCache keys. A later tap overwrites them.
                DataCache.getInstance().put("GIFT_GAMEINFO", game);
                DataCache.getInstance().put("GIFT", gift);
                activity.startActivity(new Intent(activity, GiftDetailActivity.class));
            }
        });
    }

    @Override
    public void onSectionChanged(IndexSection currentSection) {
        // Rebinds the pinned header only when the Integer tag on its root view equals the section
        // now reported. The tag is unboxed directly, so it must already hold an Integer when this
        // is called.
        if (((Integer) headerHolder.rootView.getTag()).intValue() == currentSection.section) {
            bindHeaderView(headerHolder, currentSection);
        }
    }

    private void bindHeaderView(HeaderViewHolder headerViewHolder, IndexSection indexSection) {
        // Fills one header from the game at indexSection.section and rewires its click every time,
        // since the same holder may be rebound for another game.
        final GameInfo game = games.get(indexSection.section);
        headerViewHolder.nameView.setText(game.gameName);

        if (game.gifts == null || game.gifts.size() == 0) {
            // A null gift list and an empty one both show the fixed no-gifts text.
            headerViewHolder.infoView.setText("该游戏暂无礼包");
        } else {
            // The prefix "已领 " is three characters long, matching start 3, so the bold colored
            // span lands on the count. For example, 6 gifts gives "已领 6 款礼包", with the span
            // covering index 3 (3 to 4).
            SpannableStringBuilder ss = buildGiftCountText(game.gifts.size() + "", "已领 ", 3, activity.getResources().getColor(R.color.color_ff8f1d));
            headerViewHolder.infoView.setText(ss);
        }

        // the name view's tag remembers which icon is already loaded
        if (!game.gameIcon.equals(headerViewHolder.nameView.getTag())) {
            // A fixed query string is appended to the icon URL. The tag is updated right after the
            // load is issued, so rebinding the same game skips a second request.
            imageLoader.load(game.gameIcon + "?imageView2/2/w/160/h/160").into(headerViewHolder.iconView);
            headerViewHolder.nameView.setTag(game.gameIcon);
        }

        // Kept in a final local for the listener, which needs the icon view as the shared element
        // of the transition.
        final HeaderViewHolder _viewHolder = headerViewHolder;
        headerViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps rejected by ClickThrottle.allowClick do nothing.
                if (!ClickThrottle.allowClick()) {
                    return;
                }

                // The game is handed over through DataCache under DetailGameInfo. The options
                // bundle pairs the icon view with the transition name shareAnim.
                DataCache.getInstance().put("DetailGameInfo", game);
                Intent intent = new Intent(activity, GameDetailActivity.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        activity, TransitionNameUtils.create(_viewHolder.iconView, "shareAnim")
                );

                ActivityLauncher.startActivity(activity, intent, options.toBundle());
            }
        });

    }

    /**
     * start must equal prefix.length() for the styling to cover exactly the count, because both
     * spans run from start to start + count.length().
     */
    public SpannableStringBuilder buildGiftCountText(String count, String prefix, int start, int color) {
        // 已领 6 款礼包
        SpannableStringBuilder ss = new SpannableStringBuilder();
        ss.append(prefix + count + " 款礼包");

        // 设置加粗
        StyleSpan blod_span = new StyleSpan(Typeface.BOLD);
        // With SPAN_EXCLUSIVE_INCLUSIVE, text inserted at the span's end joins the span, but text
        // inserted at its start does not.
        ss.setSpan(blod_span, start, start + count.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // 前景色
        ForegroundColorSpan fc_span = new ForegroundColorSpan(color);
        ss.setSpan(fc_span, start, start + count.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return ss;
    }

    /**
     * Holder built with plain findViewById. It serves both the list headers and the pinned header
     * passed to the constructor.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private TextView infoView;
        private View rootView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            // rootView is itemView itself. It carries the header click listener and the tag that
            // onSectionChanged reads.
            rootView = itemView;
            iconView = (ImageView) itemView.findViewById(R.id.app_icon);
            nameView = (TextView) itemView.findViewById(R.id.app_name);
            infoView = (TextView) itemView.findViewById(R.id.app_info);
        }
    }

    public static class GiftViewHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.gift_name)
        private TextView giftNameView;

        @ViewInject(R.id.gift_detail)
        private TextView giftDetailView;

        @ViewInject(R.id.gift_code)
        private TextView codeView;

        @ViewInject(R.id.gift_status)
        private TextView statusView;

        @ViewInject(R.id.gift_received_mask)
        private RelativeLayout receivedMask;

        private BaseActivity activity;

        public GiftViewHolder(BaseActivity activity, View itemView) {
            super(itemView);
            this.activity = activity;
            ViewInjector.inject(this, itemView);
        }

        /**
         * Tags the status and code views with the current gift, replacing any gift left from an
         * earlier bind of this recycled holder. It also passes the status view to
         * GiftUtils.bindGiftButton.
         */
        public void bind(GiftModel gift) {
            giftNameView.setText(gift.giftName);
            giftDetailView.setText(gift.giftDetail);
            statusView.setTag(gift);
            GiftUtils.bindGiftButton(activity, statusView, gift);
            codeView.setTag(gift);
            codeView.setText("激活码：" + gift.giftCode);

            // The mask shows only for gifts already received and is hidden otherwise, so recycled
            // rows do not keep it.
            receivedMask.setVisibility(gift.isReceive ? View.VISIBLE : View.GONE);
        }
    }
}
