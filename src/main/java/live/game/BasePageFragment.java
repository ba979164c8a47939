/*
 * Base for plain Fragment pages. It offers the same view helpers as BaseDialog but keeps its own
 * stack of child pages instead of sitting on the DialogManager stack. addFragment commits a child
 * into a container and records it in fragmentStack. handleBackPress calls popFragment, which first
 * lets the topmost child pop its own children and removes that child only once it has none left.
 * The close view dismisses all dialogs through DialogManager, and subclasses must pass their
 * inflated root to setupView before any lookup.
 */
package live.game;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvatra.gamesdk.callback.CallbackMethad;
import cn.zalvatra.gamesdk.home.model.UserInfo;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BasePageFragment extends Fragment implements BackInterceptDialog.BackPressListener{

    /**
     * Fallback container id, used by setupView when no popu_contentview exists.
     */
    public static final int CONTAINER_ID = 3333;

    protected Activity activity;

    protected View rootView;
    private TextView titleView;
    private TextView subTitleView;
    private ViewGroup contentView;

    protected View progressView;
    protected Dialog loadingDialog;
    private int loadingCount = 0;
    protected ContextThemeWrapper themedContext;
    /**
     * Children added by addFragment, in push order; the last element is the one currently on top.
     * The list is created in onCreate, so addFragment and popFragment need onCreate to have run.
     */
    protected LinkedList<BasePageFragment> fragmentStack;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered under getPageTag(); onDestroy unregisters the same tag.
        CallbackBus.getInstance().register(getPageTag(), this);
        fragmentStack = new LinkedList<>();
    }

    /**
     * The child is also put on the FragmentManager back stack under its tag, but back handling
     * here goes through fragmentStack. The commit runs asynchronously, while the list is updated
     * at once.
     */
    protected void addFragment(BasePageFragment fragment,int containerId){
        FragmentTransaction transition = this.getFragmentManager().beginTransaction();
        transition.add(containerId, fragment, fragment.getPageTag());
        transition.addToBackStack(fragment.getPageTag());
        transition.commit();
        fragmentStack.add(fragment);

    }
    /**
     * Works recursively: a child that still holds children pops one of those and returns true, and
     * only when the child returns false is the child itself removed and this page shown. Returns
     * false only when fragmentStack is empty. Example: with A holding B and B holding C, the first
     * back removes C, the second removes B and shows A, and the third returns false.
     */
    protected boolean popFragment(){
        BasePageFragment fragment=null;
        if(!fragmentStack.isEmpty()) {
            fragment =   fragmentStack.getLast();
        }

        if(fragment!=null){
            boolean pop=fragment.popFragment();
            if(!pop){

                FragmentTransaction transition = getFragmentManager().beginTransaction();
                transition.remove(fragment);
                transition.show(this);
                transition.commit();
                fragmentStack.removeLast();
            }

            return true;
        }

        return false;
    }
    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        themedContext = new ContextThemeWrapper(activity, 0);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden page dismisses its loading dialog, which is a window of its own and would
        // otherwise stay on screen.
        if (hidden) {
            // hide dialog;
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // There is no DialogManager pop here, because pages are never pushed onto that stack.
        CallbackBus.getInstance().unregister(getPageTag());
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }



    /**
     * Call with the inflated root before any find helper. The eyo_content view gets an empty click
     * listener so that taps on it are consumed. Unlike BaseDialog, no window animation or
     * background is set here.
     */
    public void setupView(View rootView) {
        this.rootView = rootView;
        contentView = (ViewGroup) findView(ResourceUtils.getIdResId(activity, "popu_contentview"));
        if (contentView == null) {
            contentView = (ViewGroup) findView(CONTAINER_ID);
        }
        progressView = findViewByName("eyo_center_progress");
        View contentContainer=findViewByName("eyo_content");
        if(contentContainer!=null) {
            contentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                 }
            });
        }
        adjustContentWidth();
        bindEvents();
    }


    /**
     * Requires setupView first, because rootView is null before it.
     */
    public View findView(int id) {
        return rootView.findViewById(id);
    }

    public int getResourceId(String name) {
        return ResourceUtils.getIdResId(activity, name);
    }

    public View findViewByName(String name) {
        return rootView.findViewById(ResourceUtils.getIdResId(activity, name));
    }

    /**
     * set activity to fullscreen or back to normal
     * @param fullscreen whether to switch fullscreen on
     */
    public void setFullScreen(boolean fullscreen) {
        if (fullscreen) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.flags |= android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(params);
        } else {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.flags &= (~android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setAttributes(params);
        }

    }


    /**
     * eyo_back goes through onBackClicked(true). The close view calls onBackClicked(false) and
     * then dismisses every dialog that DialogManager tracks.
     */
    public void bindEvents() {
        View backButton = findView(ResourceUtils.getIdResId(activity, "eyo_back"));
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackClicked(true);
                }
            });
        }
        View closeButton = findView(ResourceUtils.getIdResId(activity, "close"));
        if(closeButton!=null)
        {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackClicked(false);
                    DialogManager.getInstance().dismissAll();
                }
            });
        }
        // Returning false leaves key events unconsumed.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                return false;
            }
        });

    }



    public void setTitleText(String title) {
        titleView = (TextView) findView(ResourceUtils.getIdResId(activity, "eyo_title"));
        // Does nothing if the layout has no eyo_title view.
        if (titleView != null) {
           titleView.setText(title);
        }


    }

    public void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The counter is decremented at once but checked only after 80 ms, so a showLoadingDialog in
     * that window keeps the dialog up.
     */
    public void hideLoadingDialog() {
        loadingCount--;
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(loadingCount<=0) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            }
        },80);
    }

    /**
     * The dialog is created once and reused; later calls update its tipTextView and restart the
     * animation. Posting on rootView requires setupView to have run.
     */
    public void showLoadingDialog(final String msg) {
        loadingCount++;
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = DialogUtils2.createLoadingDialog(activity, msg);
                } else {
                    TextView tipTextView = (TextView) loadingDialog.findViewById(ResourceUtils.getIdResId(activity, "tipTextView"));// 提示文字
                    tipTextView.setText(msg);// 设置加载信息
                    DialogUtils2.startLoadingAnimation(loadingDialog, activity);
                }
                loadingDialog.show();
            }
        },80);
    }

    public void showProgress() {
        // Does nothing without an eyo_center_progress view.
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    public UserInfo getUserInfo() {
        return UserManager.getInstance(activity).getUserInfo();
    }

    public void setUserInfo(UserInfo info) {
        UserManager.getInstance(activity).setUserInfo(info);
    }

    /**
     * Any view in the focused window can supply the token.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void adjustContentWidth() {
        if (contentView != null) {
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //prevent parent view click;
                }
            });
            // Orientation is read on every call, so calling this again after a rotation updates
            // the width. The width is 320 dp only in landscape with isWideLayout() true; portrait,
            // or isWideLayout() false, gives WRAP_CONTENT.
            int orientation = activity.getResources().getConfiguration().orientation;
            boolean isLandScape = orientation == Configuration.ORIENTATION_LANDSCAPE;
            contentView.getLayoutParams().width = isLandScape&&isWideLayout() ?DensityUtils.dp2px(activity, 320.0f):  ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Applies the same rules as BaseDialog.addInputFilter. Each inserted chunk is rejected by
     * returning "" or accepted by returning it, and a 16-character LengthFilter follows.
     * setFilters replaces any earlier filters.
     */
    public void addInputFilter(final EditText edittext, final boolean mustStartWithLetters) {

        InputFilter[] inputFilters = null;
        if (edittext == null) {
            return;
        }
        inputFilters = new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
                        //是否只包含ASCII字符
                        Pattern p = Pattern.compile("\\p{ASCII}*");
                        Matcher m = p.matcher(charSequence);
                        boolean isAcsii = m.matches();
                        // Only the chunk's first char is checked, so a single typed space is
                        // rejected but a pasted "a b" passes.
                        boolean containSpace = !TextUtils.isEmpty(charSequence) && charSequence.charAt(0) == ' ';

                        if (containSpace) {
                            showToast("不可输入空格");
                            return "";
                        }

                        if (!isAcsii) {
                            showToast("不能输入中文");
                            return "";
                        }
                        // spanned holds the text before the edit, so the letter rule only affects
                        // the first input into an empty field. For example, "9" typed into an
                        // empty field is rejected with a toast.
                        if (mustStartWithLetters && isAcsii && !containSpace && !TextUtils.isEmpty(charSequence)
                                && TextUtils.isEmpty(spanned)) {
                            char singleChar = charSequence.charAt(0);
                            if (!((singleChar >= 'A' && singleChar <= 'Z') || (singleChar >= 'a' && singleChar <= 'z'))) {
                                showToast("只能输入字母开头");
                                return "";
                            }
                        }

                        return charSequence;
                    }
                }
                ,
                new InputFilter.LengthFilter(16)
        };

        edittext.setFilters(inputFilters);
    }
//back one level;
    @Override
    public boolean handleBackPress() {
        // Returns true while there is a child to pop and false when this page has none, so the
        // caller can fall back to closing the page.
        return  popFragment();

    }

    /**
     * Broadcasts fragmentClickBack on CallbackBus; backPressed is not used here.
     * Subclasses override this to handle back inside the page first.
     */
    public void onBackClicked(boolean backPressed) {
        CallbackBus.getInstance().register("fragmentClickBack",Boolean.valueOf(true));
    }

    /**
     * 方法通过通知调用
     */
    @CallbackMethad(id = "onCloseAll")
    private void onCloseAll(Object... args) {


    }

    public abstract String getPageTag();

    public boolean shouldShowBackground() {
        return true;
    }

    /**
     * Together with landscape orientation, selects the 320 dp width in adjustContentWidth.
     */
    public boolean isWideLayout() {
        return true;
    }
    public void onLoaded() {

    }
    /**
     * TextWatcher that shows clearButton while input has text and makes it INVISIBLE, still taking
     * its space, when input is empty. Attach it to the same EditText with addTextChangedListener.
     */
    public class ClearButtonWatcher implements TextWatcher {

        private EditText input;
        private View clearButton;

        public ClearButtonWatcher(EditText input, View clearButton) {
            this.input = input;
            this.clearButton = clearButton;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Reads input rather than the editable argument; both hold the same text when the
            // watcher is attached to that input.
            boolean isEmpty = TextUtils.isEmpty(input.getText().toString());
            clearButton.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
