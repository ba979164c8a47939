/*
 * Hosts NewGameFragment in a single-fragment layout under the "新游" title; the right header button
 * opens GameSearchActivity.
 */
package live.eyo.app.ui.home.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drararia.custom_library.view.ViewUtils.ContentView;

import live.eyo.app.base.RefreshLimitActivity;
import live.eyo.app.ui.home.search.GameSearchActivity;
import androidx.fragment.app.FragmentTransaction;
import live.game.NewGameFragment;
import live.game.R;

@ContentView(R.layout.activity_single_fragment)
public class NewGameActivity extends RefreshLimitActivity {

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        showMessage("新游", 9);
        // Adds a fresh NewGameFragment only on first creation; a restored one is kept. Unlike the other pages, this one
        // registers no callbacks.
        if (state == null) {
            FragmentTransaction ft = getPageFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, NewGameFragment.newInstance(0, "新游"));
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
        return "新游页面";
    }

}
