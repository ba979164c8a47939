/*
 * Shows the download queue as a list and keeps it in step with GameDownloadManager. onCreate
 * builds the list over the manager's queued games and registers the adapter as a listener and the
 * queue as a group. It then registers with CallbackDispatcher and starts an update check, whose
 * results arrive at the "success" and "error" methods. A successful check redraws the list and
 * broadcasts the new download count. onDestroy undoes the listener, group and dispatcher
 * registrations before dropping the adapter and list.
 */
package live.eyo.app.ui.home.downloadmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;

import live.game.ActivityLauncher;
import live.game.CallbackDispatcher;
import live.game.ConfigService;
import live.game.DensityUtils;
import live.game.DividerDecoration;
import live.game.DownloadListAdapter;
import live.game.GameDownloadManager;
import live.game.R;
import live.eyo.app.base.RefreshLimitActivity;

public class DownloadManagerActivity extends RefreshLimitActivity implements DownloadListAdapter.EmptyListener {

    public static final int REQUEST_DOWNLOAD = 505;
    public static final int REQUEST_DOWNLOAD_COUNT = 506;
    private final String TAG = DownloadManagerActivity.class.getSimpleName();
    private DownloadListAdapter downloadAdapter;
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it instead of the one that
        // launched the activity.
        setIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * 设置ContentView
         */
        setContentView(R.layout.activity_download_manager);
        setupUi();
        initViews(savedInstanceState);
        initDownloadList();

        showMessage("下载管理", 1);
        // Registration comes before the update check so the check's callback ids can be routed to
        // this instance's annotated methods.
        CallbackDispatcher.getInstance().register(this);
        ConfigService.getInstance(this).checkGameUpdates(this,REQUEST_DOWNLOAD,"success","error");
    }

    @Override
    public String getPageName() {
        return  "下载管理页面";
    }



    @CallbackMethod(id = "success")
    private void onCountUpdated(Object... args) {
        // Redraws the list from the adapter's data, then broadcasts "setDownCount" with true and
        // the manager's current count. The arguments passed in from the check are not read.
        downloadAdapter.refreshData();
        int downloadCount = GameDownloadManager.getInstance(this).getDownloadCount();
        CallbackDispatcher.getInstance().invokeCallbacksWithArgs("setDownCount", true, downloadCount);
    }

    @CallbackMethod(id = "error")
    private void onDownloadError(Object... args) {
        // Expects at least two arguments, with the message to show in the second; fewer would
        // throw.
        Toast.makeText(this, args[1].toString(), Toast.LENGTH_SHORT).show();
    }

    private void initDownloadList() {
        refreshLayout.setEnabled(false);
        recyclerView.addItemDecoration(new DividerDecoration(this, 0,
                1, DensityUtils.dp2px(this, 15), ActivityLauncher.getColor(this, R.color.content_bg)));
        FrameLayout emptyFl = (FrameLayout)findViewById(R.id.empty_fl);
        downloadAdapter = new DownloadListAdapter(this, recyclerView,
                GameDownloadManager.getInstance(this).getQueuedGames(), emptyFl,this);

        // The listener key must match the one removed in onDestroy, or the manager would keep
        // calling an adapter whose activity is gone.
        GameDownloadManager.getInstance(this).addListener("DownloadManagerActivity", downloadAdapter);


        GameDownloadManager.getInstance(this).addGroup(REQUEST_DOWNLOAD_COUNT, GameDownloadManager.getInstance(this).getQueuedGames());
        recyclerView.setAdapter(downloadAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GameDownloadManager.getInstance(this).removeListener("DownloadManagerActivity");
        GameDownloadManager.getInstance(this).removeGroup(REQUEST_DOWNLOAD);
        GameDownloadManager.getInstance(this).removeGroup(REQUEST_DOWNLOAD_COUNT);
        CallbackDispatcher.getInstance().unregister(this);
        // Nulled only after the listener is removed, so the manager no longer holds the adapter.
        downloadAdapter = null;
        recyclerView = null;
    }

    @Override
    public void onEmptyChanged(boolean isEmpty) {
        // An empty queue shows the placeholder dialog and hides the list; a non-empty one clears
        // the loading state and shows the list.
        if (isEmpty) {
            showDialogWithText(R.mipmap.ic_dialog_empty, "您还没有下载任务哦~", false);
        } else {
            setLoadingState(false);
        }
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }
}
