package live.game;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.jude.rollviewpager.RollPagerView;

/**
 * Base of the pager adapters shown in a {@link RollPagerView}: a subclass makes each page's view
 * in {@link #getView(ViewGroup, int)} and gives its page count either as {@link #getRealCount()}
 * or by overriding {@link #getCount()}. With looping on, the real pages repeat so the pager can
 * be swiped on past the last one. The views in the pager can be looked up by position.
 */
public abstract class BaseRollPagerAdapter extends PagerAdapter {

    /** How many times a looping adapter repeats its real pages. */
    private static final int LOOP_ROUNDS = 100;

    protected final RollPagerView rollPagerView;
    private final SparseArray<View> views = new SparseArray<>();

    public BaseRollPagerAdapter(RollPagerView rollPagerView) {
        this.rollPagerView = rollPagerView;
    }

    public abstract View getView(ViewGroup container, int position);

    /** The number of pages, for subclasses that do not override getCount(). */
    public int getRealCount() {
        return 0;
    }

    /** Whether the real pages repeat; off unless a subclass turns it on. */
    protected boolean isLoopEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        int real = getRealCount();
        return isLoopEnabled() && real > 1 ? real * LOOP_ROUNDS : real;
    }

    /** The view of the page at the position while it is in the pager, else null. */
    public View getViewAt(int position) {
        return views.get(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        int real = getRealCount();
        View view = getView(container, real > 0 ? position % real : position);
        container.addView(view);
        views.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        views.remove(position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
