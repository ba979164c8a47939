/*
 * Base fragment that hands its title bar, state panel, download badge and status-bar offset work
 * to one PageViewHelper created in onCreate, and adds shared loading and login-prompt dialogs. The
 * helper reports clicks on its views back through onViewClickListener, which handles back and
 * retry. Subclasses must call the setup methods with their inflated root before the show, state or
 * badge methods, because those act on views the helper only finds during setup.
 */
package live.game;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import live.eyo.app.ui.home.usercenter.LoginActivity;

public abstract class BaseFragment extends Fragment implements PageViewHelper.ViewClickListener {
    /**
     * Created lazily by showLoading and reused on every later call; hideLoading only dismisses it.
     */
    protected Dialog loadingDialog;
    /**
     * Becomes true in onCreate, as soon as the helper exists, which is before onCreateView has
     * run.
     */
    private boolean viewCreated = false;
    private PageViewHelper viewHelper;
    private Dialog confirmDialog;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewHelper = new PageViewHelper(getActivity(), this);

        viewCreated = true;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public boolean isViewCreated() {
        return viewCreated;
    }

    public PageViewHelper getViewHelper() {
        return viewHelper;
    }

    /**
     * flags is the bit set that PageViewHelper.bindTitleBar reads to choose which title bar views
     * show; 0 keeps the current visibility and only updates texts.
     */
    protected void setupTitleBar(View root, String title, String searchKeyword, String subTitle, int flags) {
        viewHelper.bindTitleBar(root, title, searchKeyword, subTitle, flags);
    }


    /**
     * Must run before showRefreshError, showEmptyState or the content and placeholder setters,
     * which all write views found here.
     */
    protected void setupStatusView(View root) {
        viewHelper.bindStateView(root);

    }

    protected void setupHeaderOffset(View root, boolean immerse) {
        viewHelper.applyStatusBarOffset(root, getActivity(), immerse);
    }

    /**
     * Acts only from API 23 (M); it sets or clears just the light-status-bar bit and keeps the
     * other system UI flags, so true gives dark status bar icons.
     */
    public void setLightStatusBar(boolean isLightStatusBar) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            View decorView = getActivity().getWindow().getDecorView();
            if (decorView != null) {
                int vis = decorView.getSystemUiVisibility();
                if (isLightStatusBar) {
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(vis);
            }
        }
    }


    protected void showRefreshError(String msg) {
        viewHelper.showError(msg);
    }

    protected void showEmptyState(int imgId, String content, boolean btnVisible) {
        viewHelper.showState(imgId, content, btnVisible);

    }

    protected void showEmptyStateWithAction(int imgId, String content, boolean btnVisible, String actionText, String actionTag) {
        viewHelper.showStateWithAction(imgId, content, btnVisible, actionText, actionTag);
    }

    /**
     * Shows or hides the placeholder panel by way of showPlaceholder, which also hides the content
     * view.
     */
    protected void setContentState(boolean visible) {
        viewHelper.showPlaceholder(visible);
    }

    /**
     * Shows or hides the content view by way of showContent, which also hides the placeholder.
     */
    protected void setPlaceholderState(boolean visible) {
        viewHelper.showContent(visible);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the badge on each resume from the download manager's current count; the helper
        // caps the text at "9+".
        setBadgeCount(GameDownloadManager.getInstance(getActivity()).getDownloadCount());
    }

    public void setBadgeCount(int count) {
        viewHelper.setBadgeCount(count);
    }

    public boolean isLoggedIn() {
        return viewHelper.isLoggedIn();
    }

    public void setContentTranslationY(int offSet) {
        viewHelper.setTranslationY(offSet);
    }


    /**
     * The dialog is built once with the first msg; later calls show that same dialog and do not
     * apply a new msg. Confirming opens LoginActivity.
     */
    public void showConfirmDialog(String msg) {
        if (confirmDialog == null) {
            confirmDialog = DialogUtils.createDefaultDialog(getActivity(), msg, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogUtils.CONFIRM) {
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    }
                }
            });
        }
        confirmDialog.show();
    }

    public void showLoading(String msg) {
        if (loadingDialog == null) {
            loadingDialog = DialogUtils.createLoadingDialog(getActivity(), msg);
        } else {
            TextView textView = loadingDialog.findViewById(R.id.longto_loading_dialog_title);
            textView.setText(msg);
            DialogUtils.playIconAnimation(loadingDialog, getActivity());
        }

        loadingDialog.show();

    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }


    @Override
    public void onViewClickListener(View view) {
        // Only the back layout and the state panel's action are handled here; clicks from the
        // other title bar views the helper wires up fall through with no action.
        switch (view.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.state_action:
                onRetry();
                break;
        }

    }

    /**
     * Called when the state panel's action is clicked and its tag is empty, as after
     * showRefreshError; does nothing by default.
     */
    protected void onRetry() {

    }

    /**
     * Pagers with the user-visible-hint behaviour call this as the page is shown and hidden;
     * onUserVisibleChanged is its other name.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        onUserVisibleChanged(isVisibleToUser);
    }

    /**
     * Overrides should call through to this method so that super.setUserVisibleHint still stores
     * the hint that isUserVisible reads.
     */
    public void onUserVisibleChanged(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    public boolean isUserVisible() {
        return getUserVisibleHint();
    }

}
