/*
 * Hosts TopicFragment in a single-fragment layout titled "专题合集"; the right header button opens
 * GameSearchActivity.
 */
package live.eyo.app.ui.home.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drararia.custom_library.view.ViewUtils.ContentView;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.search.GameSearchActivity;
import androidx.fragment.app.FragmentTransaction;
import live.game.R;
import live.game.TopicFragment;

@ContentView(R.layout.activity_single_fragment)
public class TopicListActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        showMessage("专题合集", 9);
        // Adds a new TopicFragment on first creation; a restored one is kept. This page registers no callbacks.
        if (state == null) {
            FragmentTransaction ft = getPageFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, TopicFragment.newInstance(0, "专题"));
            ft.commit();
        }
    }

    @Override
    public void onViewClickListener(View v) {
        super.onViewClickListener(v);
        if (v.getId() == R.id.button_right) {
            startActivity(new Intent(this, GameSearchActivity.class));
        }
    }

    @Override
    public String getPageName() {
        return "专题列表页面";
    }

}
