/*
 * Shows one video post, looked up by the "postId" intent extra, with the same page reused when a
 * new intent arrives. Both onCreate and onNewIntent set the loading state and call requestPost.
 * The repository answers through CallbackDispatcher by calling the @CallbackMethod whose id
 * matches "successPost" or "errorPost", so registering in onCreate is needed for any reply to
 * arrive. A loaded post is kept in post for the fragment to read through getPost. The playback
 * position is saved to DataCache on pause and replayed on resume.
 */
package live.eyo.app.ui.home.find.video;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.find.model.PostModel;
import live.game.CallbackDispatcher;
import live.game.DanmakuManager;
import live.game.DataCache;
import androidx.fragment.app.FragmentTransaction;
import live.game.PostRepository;
import live.game.PostVideoFragment;
import live.game.R;
import live.game.VideoPlayerManager;

@ContentView(R.layout.activity_post_video_detail)
public class PostVideoDetailActivity extends BaseActivity {

    private PostVideoFragment videoFragment;
    private long savedPosition;
    private String postId;
    private boolean wasPaused;
    private PostModel post;

    /**
     * Reloads the post for the new id; showVideoFragment then replaces the fragment already in the
     * container, so the old video is dropped rather than stacked.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so a later getIntent returns the new intent instead of the one the page was
        // created with.
        setIntent(intent);
        postId = intent.getStringExtra("postId");
        setLoading(true);
        requestPost();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        CallbackDispatcher.getInstance().register(this);
        showMessage("", 1);
        setupUi();
        getUiHelper().applyHeaderOffset(this, true);
        getUiHelper().setTransparentMode(true);
        postId = getIntent().getStringExtra("postId");
        setLoading(true);
        requestPost();
    }

    /**
     * Called only after a non-null post arrives, so the fragment can rely on getPost being set.
     */
    private void showVideoFragment() {
        FragmentTransaction ft = getPageFragmentManager().beginTransaction();
        videoFragment = PostVideoFragment.newInstance(-1, -1);
        ft.replace(R.id.fragment_container, videoFragment);

        ft.commit();
    }

    private void requestPost() {
        PostRepository.getInstance(this).loadPostDetail(this, postId, "successPost", "errorPost");
    }

    /**
     * A null result means the post does not exist and shows the empty-state dialog; otherwise the
     * video fragment is attached.
     */
    @CallbackMethod(id = "successPost")
    private void onPostLoaded(PostModel postModel) {
        setLoading(false);
        post = postModel;

        if (post == null) {
            showDialogWithText(R.mipmap.ic_state_empty, "帖子不存在", false);
        } else {
            showVideoFragment();
        }
    }

    /**
     * Code 417 is shown as an empty-state dialog plus a toast with the server message; any other
     * code passes the message to showProgress.
     */
    @CallbackMethod(id = "errorPost")
    private void onPostError(int code, String msg) {
        setLoading(false);
        if (code == 417) {
            showDialogWithText(R.mipmap.ic_state_empty, msg, false);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else {
            showProgress(msg);
        }
    }

    public PostModel getPost() {
        return post;
    }

    /**
     * wasPaused is false on the first resume, so playback is only restarted from the cached
     * position after a real pause, and only if the fragment exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (wasPaused && videoFragment != null) {
            savedPosition = (long) DataCache.getInstance().getOrDefault("curPosition", 0L);
            videoFragment.playFrom(savedPosition);
        }
    }

    /**
     * Saves the player position under "curPosition" before pausing the shared player and stopping
     * danmaku, so onResume can continue from the same point.
     */
    @Override
    public void onPause() {
        super.onPause();
        wasPaused = true;
        if (videoFragment != null && videoFragment.player != null) {
            DataCache.getInstance().put("curPosition", Long.valueOf(videoFragment.player.getCurrentPosition()));
        }
        VideoPlayerManager.getInstance().pause();
        DanmakuManager.getInstance(this).stop();
    }

    /**
     * Back is consumed in order: first the fragment's overlay, then the shared video player; only
     * when neither takes it does the page close.
     */
    @Override
    public void onBackPressed() {
        if (videoFragment == null || !videoFragment.collapseOverlay()) {
            if (VideoPlayerManager.getInstance().handleBackPress())
                return;
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "视频帖子详情";
    }

}
