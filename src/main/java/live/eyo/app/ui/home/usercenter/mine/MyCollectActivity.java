/*
 * Hosts one collect-list fragment and an edit toggle in the title bar's subtitle. initFragment
 * adds the fragment to R.id.container and keeps it in a list typed as SelectionBarListener. The
 * subtitle's own text records the mode, so each accepted click flips it between "编辑" and "取消" and
 * shows or hides the fragment's edit bar. Pausing pauses the shared video player, and Back is
 * ignored while that player is full screen.
 */
package live.eyo.app.ui.home.usercenter.mine;

import android.os.Bundle;
import android.view.View;

import com.drararia.custom_library.view.ViewUtils.ContentView;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.game.CallbackDispatcher;
import live.game.VideoPlayerManager;
import live.game.CollectListFragment;
import live.game.SelectionBarListener;
import live.game.ClickThrottle;
import androidx.fragment.app.FragmentTransaction;

/**
 * 我的收藏
 */
@ContentView(R.layout.activity_my_collect)
public class MyCollectActivity extends BaseActivity {

    /**
     * Filled in initFragment; click handling reads index 0, so it must hold the fragment before
     * any subtitle click arrives.
     */
    private List<SelectionBarListener> fragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);
        showMessageWithButton("", "", "编辑", 1);
        initFragment();
    }

    private void initFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        CollectListFragment fragment = CollectListFragment.newInstance(0, "", 1);
        transaction.add(R.id.container, fragment);
        transaction.commit();

        fragments = new ArrayList<>();
        fragments.add(fragment);
    }


    @Override
    public void onViewClickListener(View view) {
        super.onViewClickListener(view);
        // Acts only when ClickThrottle.allowClick() returns true.
        if (view.getId() == R.id.subtitle_text && ClickThrottle.allowClick()) {
            // The trimmed text is the only mode flag: "编辑" means not editing, so this branch
            // enters edit mode and any other text leaves it.
            if ("编辑".equals(getCountText())) {
                setCountText("取消");
                fragments.get(0).showEditBar();
            } else {
                setCountText("编辑");
                fragments.get(0).hideEditBar();
            }
        }
    }

    public void setCountVisibility(int count) {
        // Zero or negative counts hide the subtitle with GONE, which also frees its layout space.
        if (count > 0) {
            getUiHelper().subtitleText.setVisibility(View.VISIBLE);
        } else {
            getUiHelper().subtitleText.setVisibility(View.GONE);
        }
    }

    public void setCountText(String text) {
        getUiHelper().subtitleText.setText(text);
    }

    public String getCountText() {
        // Trimmed so surrounding whitespace cannot make the "编辑" comparison fail.
        return getUiHelper().subtitleText.getText().toString().trim();
    }

    @Override
    public void onPause() {
        super.onPause();
        VideoPlayerManager.getInstance().pause();
    }

    @Override
    public void onBackPressed() {
        // Returning without calling super swallows Back while the player is full screen, so the
        // activity stays open.
        if (VideoPlayerManager.getInstance().isFullScreen()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "我的收藏页面";
    }
}
