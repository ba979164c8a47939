/*
 * Shows the information list for one game: it reads the gameName and gameId extras, uses the name
 * in the screen title, and on first creation adds an InformationFragment for that gameId into
 * frameLayout. Video playback is paused when the screen leaves the foreground and gets the first
 * claim on back presses.
 */
package live.eyo.app.ui.home.game.detail;

import android.content.Intent;
import android.os.Bundle;

import com.drararia.custom_library.view.ViewUtils.ContentView;

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.game.VideoPlayerManager;
import live.game.InformationFragment;
import androidx.fragment.app.FragmentTransaction;

@ContentView(value = R.layout.activity_frame)
public class GameInformationListActivity extends BaseActivity {

    private String gameName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        gameName = intent.getStringExtra("gameName");
        String gameId = intent.getStringExtra("gameId");
        showMessage(gameName + " - 资讯", 1);

        // On recreation the FragmentManager restores the fragment it already holds, so adding one
        // again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frameLayout, InformationFragment.newInstance(0, "游戏资讯", gameId));
            transaction.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        VideoPlayerManager.getInstance().pause();
    }

    @Override
    public void onBackPressed() {
        if (VideoPlayerManager.getInstance().handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public String getPageName() {
        return gameName + "资讯";
    }
}
