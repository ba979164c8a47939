/*
 * Base for full-window DialogFragment pages. In onCreate each instance registers itself on
 * CallbackBus under getPageTag() and is pushed onto the DialogManager stack; onDestroy unregisters
 * it and pops it. onAttach runs before onCreate and stores the activity, which every lookup by
 * resource name needs. Subclasses inflate their layout and pass it to setupView, which finds the
 * content and progress views, applies the shade background and content width, and wires the back
 * view. The back key and the back view both end in handleBackPress, and a shared counter
 * coordinates the delayed loading dialog.
 */
package live.game;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvatra.gamesdk.callback.CallbackMethad;
import cn.zalvatra.gamesdk.home.model.UserInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseDialog extends DialogFragment implements BackInterceptDialog.BackPressListener {

    /**
     * Fallback id for the content container, which setupView looks up when the layout has no view
     * named popu_contentview.
     */
    public static final int CONTAINER_ID = 3333;
    /**
     * Orientation of the Activity, read from its {@link android.content.res.Configuration#orientation} when the view is set up.
     */
    protected int orientation;

    /**
     * Set in onAttach. Every lookup by name goes through it, so the helpers below only work after
     * the fragment is attached.
     */
    protected Activity activity;
    protected ViewGroup contentView;
    protected View rootView;
    private TextView titleView;
    private TextView subTitleView;

    protected View progressView;
    protected Dialog loadingDialog;

    private BackListener backListener;
    protected ContextThemeWrapper themedContext;
    
    /**
     * Counts showLoadingDialog calls not yet matched by hideLoadingDialog. The delayed runnables
     * read it, so a hide followed quickly by another show keeps the dialog up.
     */
    private int loadingCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is looked up by name at runtime, which relies on activity having been set in
        // onAttach.
        setStyle(STYLE_NORMAL, ResourceUtils.getStyleId(activity, "eyo_hostdialog"));
        // Registered under getPageTag(); onDestroy unregisters by the same tag.
        CallbackBus.getInstance().register(getPageTag(), this);

        // Pushing may schedule the dialog below to be hidden (see DialogManager.push).
        DialogManager.getInstance().push(this);

    }

    /**
     * Sets the shade colour as the window background in two cases: when this dialog is the only
     * entry on the DialogManager stack, or whenever shouldShowBackground() returns false, whatever
     * the stack size. For example, with two dialogs stacked and shouldShowBackground() true,
     * nothing is set. DialogManager.pop calls this again on the dialog that becomes the top.
     */
    protected void applyBackground() {
        if (getDialog() != null && DialogManager.getInstance().getStackSize() == 1 ||
                !shouldShowBackground()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(ShopMessages.SHADE_COLOR));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BackInterceptDialog d = new BackInterceptDialog(getActivity(), getTheme());
        // Makes this fragment the dialog's BackPressListener, so the back key reaches
        // handleBackPress.
        d.setBackPressListener(this);
        return d;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // DialogManager hides lower dialogs with a fragment transaction. When that happens, the
        // loading dialog, which is a window of its own, is dismissed so it does not stay over the
        // newer page.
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
        CallbackBus.getInstance().unregister(getPageTag());
        // Popping shows the next dialog again if it uses a background. The loading dialog is
        // dismissed here because it would otherwise outlive this page.
        DialogManager.getInstance().pop(this);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Subclasses must call this with their inflated root before using findView, since every lookup
     * goes through rootView. Inside, contentView is found before adjustContentWidth uses it, and
     * rootView is set before bindEvents.
     */
    public void setupView(View rootView) {
        // getDialog() is null when the fragment is embedded rather than shown as a dialog, so the
        // animation is only set for real dialogs.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(getAnimStyle());
        }
        this.rootView = rootView;
        contentView = (ViewGroup) findView(ResourceUtils.getIdResId(activity, "popu_contentview"));
        progressView = findViewByName("eyo_center_progress");
        // Layouts built in code without the named view use CONTAINER_ID instead.
        if (contentView == null) {
            contentView = (ViewGroup) findView(CONTAINER_ID);
        }
        // Read once here, so a later rotation is not reflected unless setupView runs again.
        orientation = activity.getResources().getConfiguration().orientation;
        applyBackground();
        adjustContentWidth();
        bindEvents();
    }

    /**
     * Subclasses override this to change the window animation that setupView applies.
     */
    protected int getAnimStyle() {
        return ResourceUtils.getStyleId(activity, "eyo_popwin_anim_style");
    }

    public void setBackListener(BackListener listener) {
        backListener = listener;
    }

    /**
     * Throws NullPointerException if called before setupView, because rootView is still null.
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
     * Toggles FLAG_FULLSCREEN on the host activity's window, not on this dialog's window. Other
     * flags are kept, because only that bit is OR-ed in or masked out.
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
     * Identified by the CallbackMethad id rather than called directly. It dismisses this dialog
     * wherever it sits in the stack.
     */
    @CallbackMethad(id = "onCloseAll")
    private void onCloseAll(Object... args) {
        dismiss();
    }

    public void showProgress() {
        // Does nothing when the layout has no eyo_center_progress view.
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * The optional eyo_back view takes the same path as the back key, handleBackPress.
     */
    public void bindEvents() {
        View backButton = findView(ResourceUtils.getIdResId(activity, "eyo_back"));
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleBackPress();
                }
            });
        }
        // Returning false leaves every key event unconsumed, so normal key handling continues.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                return false;
            }
        });

    }

    public void setTitleText(String title) {
        titleView = (TextView) findView(ResourceUtils.getIdResId(activity, "eyo_title"));
        // Does nothing when the layout lacks an eyo_title view.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
    /**
     * The counter is decremented at once (floored at 0) but checked only after 80 ms, so a show
     * issued in between keeps the dialog. Example: show, hide, show in quick succession gives
     * counts 1, 0, 1; the hide's runnable then sees 1 and does not dismiss.
     */
    public  void hideLoadingDialog(){

        loadingCount--;
        if (loadingCount < 0) {
            loadingCount = 0;
        }

        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(loadingCount<=0){
                    if(loadingDialog != null){
                        loadingDialog.dismiss();
                    }
                }
            }
        },80);
    }
    /**
     * The dialog is created on first use and reused afterwards: later calls only update its
     * tipTextView and restart the animation. Posting on rootView requires setupView to have run,
     * and the 80 ms delay pairs with the one in hideLoadingDialog.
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

    public UserInfo getUserInfo() {
        return UserManager.getInstance(activity).getUserInfo();
    }

    public void setUserInfo(UserInfo info) {
        UserManager.getInstance(activity).setUserInfo(info);
    }

    /**
     * The view only supplies the window token, so any view in the focused window works.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void adjustContentWidth() {
        if (contentView != null) {
            // consume clicks so they do not reach the root view;
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Width is 270 dp, converted to pixels by DensityUtils, when isFixedWidth() is true;
            // otherwise it is WRAP_CONTENT. The params object from inflation is edited in place.
            contentView.getLayoutParams().width = isFixedWidth() ? DensityUtils.dp2px(activity, 270.0f) : ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Installs two filters: a custom one followed by a 16-character LengthFilter. setFilters
     * replaces any filters already on the field. The custom filter sees each inserted chunk, not
     * the whole text; returning "" rejects the chunk and returning it unchanged accepts it. Checks
     * run in this order: leading space, then non-ASCII, then the letter rule.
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
                        // Only the first char of the inserted chunk is tested, so a typed space is
                        // rejected but a pasted "a b" passes this check.
                        boolean containSpace = !TextUtils.isEmpty(charSequence) && charSequence.charAt(0) == ' ';

                        if (containSpace) {
                            showToast("不可输入空格");
                            return "";
                        }

                        if (!isAcsii) {
                            showToast("不能输入中文");
                            return "";
                        }
                        // spanned is the field's text before the edit, so the letter rule applies
                        // only to the first input into an empty field. Example: typing "1" into an
                        // empty field is rejected, while typing "1" after "a" is accepted.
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
    /**
     * Notifies the optional BackListener before dismissing, and always returns true so the back
     * press counts as handled.
     */
    @Override
    public boolean handleBackPress() {
        if (backListener != null) {
            backListener.onBack();
        }
        dismiss();
        return true;
    }

    /**
     * DialogManager reads this on two dialogs. On the dialog below a new push, true means it gets
     * hidden; on the new top after a pop, true means it is shown again. applyBackground also reads
     * it.
     */
    public boolean shouldShowBackground() {
        return true;
    }

    /**
     * Selects the 270 dp width in adjustContentWidth.
     */
    public boolean isFixedWidth(){
        return true;
    }

    public void onLoaded() {

    }

    public interface BackListener {
        public void onBack();
    }

    /**
     * Key used for both CallbackBus registration and unregistration, so it must stay the same for
     * the dialog's whole life.
     */
    public abstract String getPageTag();
}
