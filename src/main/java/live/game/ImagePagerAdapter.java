/*
 * Pages through a list of image URLs in a RollPagerView; each page is a zoomable PhotoView inside
 * a full-size LinearLayout. The container's transition name is set to its URL, so a shared-element
 * transition can match a page by URL. URLs ending in .gif (any case) load through a separate
 * configuration without a placeholder. Taps on the image go to the optional click listener, and
 * looping is switched off.
 */
package live.game;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.github.chrisbanes.photoview.PhotoView;
import com.jude.rollviewpager.RollPagerView;

import java.util.List;

import live.eyo.app.R;

public class ImagePagerAdapter extends BaseRollPagerAdapter {

    private Context context;
    private List<String> urls;
    private View.OnClickListener clickListener;

    public ImagePagerAdapter(Context context, RollPagerView view, List<String> urls, View.OnClickListener listener) {
        super(view);
        this.context = context;
        this.urls = urls;
        this.clickListener = listener;
    }

    @Override
    public View getView(ViewGroup container, int position) {

        LinearLayout linearLayout = new LinearLayout(context);
        // Every page container gets the same id; the per-page transition name set below is what
        // tells pages apart.
        linearLayout.setId(R.id.image_container_layout);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));


        PhotoView view = new PhotoView(container.getContext());
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        linearLayout.addView(view);

        String url = urls.get(position);
        ViewCompat.setTransitionName(linearLayout, url);
        // Upper-casing makes the check case-insensitive, so "a.gif" and "a.GIF" both take the GIF
        // path.
        if(url.toUpperCase().endsWith(".GIF")){
            ImageLoader.loadDrawableNoPlaceholder(context).load(url).into(view);
        }else{
            ImageLoader.loadPlain(context).load(url).into(view);
        }
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The wrapper lets a null listener be passed without a null check at the call site.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClick(view);
                }
            }
        });
        return linearLayout;
    }

    @Override
    public int getRealCount() {
        // A null URL list gives zero pages.
        return urls == null ? 0 : urls.size();
    }


    @Override
    protected boolean isLoopEnabled() {
        return false;
    }
}
