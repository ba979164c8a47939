/*
 * Shows GameTagFragment in a single container under a fixed tag, with a header button that opens
 * game search. onCreate and onNewIntent both call showTagFragment, which removes any fragment
 * already under that tag and adds a fresh one in the same transaction. As a result, a restored or
 * earlier fragment is replaced and only one is ever shown.
 */
package live.eyo.app.ui.home.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.drararia.custom_library.view.ViewUtils.ContentView;

import live.eyo.app.base.RefreshLimitActivity;
import live.eyo.app.ui.home.search.GameSearchActivity;
import live.game.CallbackDispatcher;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import live.game.GameTagFragment;
import live.game.R;

@ContentView(R.layout.activity_single_fragment)
public class GameTagListActivity extends RefreshLimitActivity {

    private static final String FRAGMENT_TAG = "fragment";

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updated before showTagFragment so the new fragment is built while the new intent is
        // current.
        setIntent(intent);
        showTagFragment();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        showMessage("分类", 9);
        CallbackDispatcher.getInstance().register(this);
        showTagFragment();
    }

    @Override
    public void onViewClickListener(View v) {
        super.onViewClickListener(v);
        if (v.getId() == R.id.button_right) {
            startActivity(new Intent(this, GameSearchActivity.class));
        }
    }

    /**
     * Finding the old fragment by FRAGMENT_TAG and adding the new one under the same tag keeps the
     * container to one instance across relaunches and restores.
     */
    private void showTagFragment() {
        FragmentManager fm = getPageFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null)
            ft.remove(fragment);
        ft.add(R.id.fragment_container, GameTagFragment.newInstance(0, "分类"), FRAGMENT_TAG);
        ft.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "分类详情页面";
    }

}
