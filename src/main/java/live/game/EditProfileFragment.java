/*
 * Lets the user edit their avatar, nickname and signature. Text edits go through an InputDialog,
 * are checked or normalized, and are sent with UserApiClient.updateProfile. The reply comes back
 * through the dispatcher ids "successNickname", "successIntroduce" or "error", and a success
 * updates the label and the in-memory userInfo. An avatar change runs from the camera (after the
 * "onAllow" permission callback) or the gallery, through onActivityResult, to a UCrop crop, then
 * an UploadApi upload whose success writes the new icon URL back into the cached "UserInfo". Any
 * successful save sets profileChanged, which makes onDestroy broadcast "updateUserInfo".
 */
package live.game;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragment extends BaseFragment {
    private static final String ARG_DATA = "data";
    /**
     * Both request codes must differ from 69, which onActivityResult() treats as the crop result.
     */
    private static final int REQUEST_CAMERA = 273;
    private static final int REQUEST_GALLERY = 274;

    /**
     * Target of the camera photo; openCamera sets it, and onActivityResult reads it as the crop
     * source.
     */
    private Uri photoUri;
    /**
     * Taken from DataCache in onCreateView; the save callbacks write nickname and introduce into
     * it.
     */
    private UserInfo userInfo;
    /**
     * Set by any successful nickname, signature or avatar save; onDestroy checks it.
     */
    private boolean profileChanged;

    @ViewInject(R.id.avatar)
    private ImageView avatarImage;
    @ViewInject(R.id.edit_nickname_text)
    private TextView nicknameText;
    @ViewInject(R.id.edit_introduce_text)
    private TextView introduceText;
    /**
     * Holds the saved value when its dialog opens. The save methods compare against it to skip
     * unchanged text, then overwrite it with the new text, which the success callbacks apply.
     */
    private String introduce;
    private String nickname;
    /**
     * Built on the first avatar tap and reused afterwards.
     */
    private ChoiceDialog photoDialog;

    public static EditProfileFragment newInstance(int dataType, String url) {
        EditProfileFragment fragment = new EditProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("data", dataType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saveInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_edit_profile, null);
        ViewInjector.inject(this, view);
        CallbackDispatcher.getInstance().register(this);
        // The camera writes into photoUri. It is kept in the saved state (see onSaveInstanceState()) so that onActivityResult() can
        // still crop the photo if the fragment is recreated while the camera is open.
        if (saveInstanceState != null) {
            photoUri = (Uri) saveInstanceState.getParcelable("sourceUri");
        }
        // bindUserInfo reads userInfo right away, so the cache must hold "UserInfo" when the view
        // is created.
        userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        bindUserInfo();
        return view;
    }

    private void bindUserInfo() {
        ImageLoader.loadGif(getActivity()).load(userInfo.usericon).into(avatarImage);
        nicknameText.setText(userInfo.nickname);
        // A null or empty signature shows the placeholder text.
        if (!TextUtils.isEmpty(userInfo.introduce)) {
            introduceText.setText(userInfo.introduce);
        } else {
            introduceText.setText("未完善");
        }
    }

    @ViewClick(values = { R.id.edit_avatar_layout, R.id.edit_nickname_layout, R.id.edit_introduce_layout })
    private void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.edit_introduce_layout:
                // Line widths are given in dp and converted to pixels before they are passed to
                // the dialog: 90dp for the signature here, 60dp for the nickname below.
                int introduceLineWidth = DensityUtils.dpToPx(getActivity(), 90.0f);
                // Reset from userInfo on every open, so saveIntroduce compares against the
                // currently saved signature.
                introduce = userInfo.introduce;
                new InputDialog(getActivity(), introduce, "请输入个性签名", 30, "", introduceLineWidth, new InputDialog.InputCallback() {
                    @Override
                    public void onResult(InputDialog dialog, int which, String text) {
                        if (which == InputDialog.ACTION_CONFIRM) {
                            saveIntroduce(text);
                        }
                    }
                }).showDialog();
                break;
            case R.id.edit_nickname_layout:
                int nicknameLineWidth = DensityUtils.dpToPx(getActivity(), 60.0f);
                nickname = userInfo.nickname;
                new InputDialog(getActivity(), nickname, "请输入昵称", 8, "支持中英文、数字、下划线", nicknameLineWidth, new InputDialog.InputCallback() {
                    @Override
                    public void onResult(InputDialog dialog, int which, String text) {
                        if (which == InputDialog.ACTION_CONFIRM) {
                            // An invalid nickname only shows a toast; no request is sent.
                            if (!isValidNickname(text)) {
                                Toast.makeText(getActivity(), "昵称格式不正确", 0).show();
                            } else {
                                saveNickname(text);
                            }
                        }
                    }
                }).showDialog();
                break;
            case R.id.edit_avatar_layout:
                if (photoDialog == null) {
                    photoDialog = new ChoiceDialog(getActivity(), new ChoiceDialog.ChoiceCallback() {
                        @Override
                        public void onOption(ChoiceDialog dialog, int which) {
                            // The third option asks the host activity (which must be a
                            // BaseActivity for the cast) for camera and storage permissions, and
                            // the camera opens only when "onAllow" fires. The second option opens
                            // the gallery without a permission request. Any other option does
                            // nothing.
                            if (which == ChoiceDialog.ACTION_THIRD) {
                                BaseActivity activity = (BaseActivity) getActivity();
                                String[] permissions;
                                permissions = new String[3];
                                permissions[0] = "android.permission.CAMERA";
                                permissions[1] = "android.permission.WRITE_EXTERNAL_STORAGE";
                                permissions[2] = "android.permission.READ_EXTERNAL_STORAGE";
                                activity.requestPermissions(activity.buildPermissionRequest(permissions, EditProfileFragment.this));
                            } else if (which == ChoiceDialog.ACTION_SECOND) {
                                openGallery();
                            }
                        }
                    });
                }
                photoDialog.showDialog();
                break;
        }
    }

    @CallbackMethod(id = "onAllow")
    public void onPermissionAllowed(Object... params) {
        openCamera();
    }

    private void openGallery() {
        Intent gallery = new Intent();
        gallery.setType("image/*");
        gallery.setAction(Intent.ACTION_GET_CONTENT);
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(gallery, REQUEST_GALLERY);
    }

    private void openCamera() {
        try {
            // Below API 24 the Uri from ImageCropper is handed to the camera directly. From 24 on,
            // passing a file: Uri to another app throws FileUriExposedException, so the file is
            // shared through FileProvider under this authority, which has to match the manifest's
            // provider.
            if (Build.VERSION.SDK_INT < 24) {
                photoUri = ImageCropper.createImageUri(getActivity());
            } else {
                File cropFile = ImageCropper.createImageFile(getActivity());
                photoUri = FileProvider.getUriForFile(getActivity(), "live.eyo.app.FileProvider", cropFile);
            }
            Intent captureIntent = new Intent();
            captureIntent.setAction("android.media.action.IMAGE_CAPTURE");
            captureIntent.putExtra("output", photoUri);
            // 2 and 1 are FLAG_GRANT_WRITE_URI_PERMISSION and FLAG_GRANT_READ_URI_PERMISSION,
            // which let the camera app write to the content Uri. "output" is
            // MediaStore.EXTRA_OUTPUT.
            captureIntent.addFlags(2);
            captureIntent.addFlags(1);
            startActivityForResult(captureIntent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "未找到可用摄像头", 0).show();
        }
    }

    private boolean isValidNickname(String nickname) {
        if (nickname == null) {
            return false;
        }
        // A valid nickname is non-null, at least two characters long, and made only of CJK
        // ideographs U+4E00 to U+9FA5 or word characters [A-Za-z0-9_]. For example, "a" fails,
        // "ab_1" passes and "a b" fails on the space. No upper length limit is checked here.
        if (nickname.length() < 2) {
            return false;
        }
        if (nickname.matches("[一-龥\\w]+")) {
            return true;
        }
        return false;
    }

    private void saveNickname(String text) {
        // Unchanged text sends no request. nickname is updated before the request so that
        // onNicknameSaved can show it.
        if (nickname.equals(text)) {
            return;
        }
        nickname = text;
        showLoading("正在保存");
        // Mode "0" carries the text in the nickname slot with an empty signature; saveIntroduce
        // uses "1" with the signature slot filled instead.
        UserApiClient.getInstance(getActivity()).updateProfile(this, "0", "", text, "successNickname", "error");
    }

    @CallbackMethod(id = "successNickname")
    private void onNicknameSaved(Object... params) {
        hideLoading();
        profileChanged = true;
        Toast.makeText(getActivity(), "保存成功", 0).show();
        nicknameText.setText(nickname);
        userInfo.nickname = nickname;
    }

    @CallbackMethod(id = "error")
    private void onSaveError(Object... params) {
        hideLoading();
        // Both save requests share this handler; the message shown is params[1].
        Toast.makeText(getActivity(), params[1].toString(), 0).show();
    }

    private void saveIntroduce(String text) {
        // Normalizing before the comparison means text that differs only in whitespace sends no
        // request.
        text = normalizeIntroduce(text);
        if (text.equals(introduce)) {
            return;
        }
        introduce = text;
        showLoading("正在保存");
        UserApiClient.getInstance(getActivity()).updateProfile(this, "1", introduce, "", "successIntroduce", "error");
    }

    private String normalizeIntroduce(String text) {
        // Trims the text and collapses every whitespace run into one space, so "  hi\n\n there "
        // becomes "hi there".
        text = text.trim().replaceAll("\\s+", " ");
        text = text.replaceAll("\r|\n|\t", "");
        return text;
    }

    @CallbackMethod(id = "successIntroduce")
    private void onIntroduceSaved(Object... params) {
        hideLoading();
        profileChanged = true;
        Toast.makeText(getActivity(), "保存成功", 0).show();
        // An empty saved signature shows the placeholder, as bindUserInfo does.
        if (!TextUtils.isEmpty(introduce)) {
            introduceText.setText(introduce);
        } else {
            introduceText.setText("未完善");
        }
        userInfo.introduce = introduce;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; cancelled or failed results are ignored.
        if (resultCode == -1) {
            Uri cropDestUri;
            if (requestCode == REQUEST_CAMERA) {
                // The camera and gallery routes both crop into a fresh Uri from ImageCropper. The
                // camera's source is photoUri (restored if the fragment was recreated); the
                // gallery's is the Uri returned in data.
                cropDestUri = ImageCropper.createImageUri(getActivity());
                ImageCropper.startCrop(getActivity(), this, photoUri, cropDestUri, 1);
            } else if (requestCode == REQUEST_GALLERY) {
                cropDestUri = ImageCropper.createImageUri(getActivity());
                ImageCropper.startCrop(getActivity(), this, data.getData(), cropDestUri, 1);
            } else if (requestCode == 69) {
                // cropped image is ready, upload it as the new avatar
                Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    showLoading("正在上传");
                    Map<String, String> params = new HashMap<>();
                    params.put("action", "0");
                    // Uploads the cropped file's path with action "0"; the outcome arrives on
                    // "uploadSuccess" or "uploadError".
                    UploadApi.getInstance(getActivity()).uploadFile(this, params, resultUri.getPath(), "uploadSuccess", "uploadError");
                }
            }
        }
    }

    @CallbackMethod(id = "uploadSuccess")
    private void onUploadSuccess(String response) {
        hideLoading();
        try {
            // optString returns "" when "filefullpath" is missing. Malformed JSON only prints a
            // stack trace: the avatar and cache stay as they were and profileChanged is not set.
            String icon = new JSONObject(response).optString("filefullpath");
            LogUtils.info("头像路径：" + icon);
            ImageLoader.loadPlain(getActivity()).load(icon).into(avatarImage);
            // The new icon URL is written into the cached UserInfo and put back under the same
            // key.
            UserInfo user = (UserInfo) DataCache.getInstance().get("UserInfo");
            user.usericon = icon;
            DataCache.getInstance().put("UserInfo", user);
            profileChanged = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @CallbackMethod(id = "uploadError")
    private void onUploadError(Object... params) {
        hideLoading();
        Toast.makeText(getActivity(), params[1].toString(), 0).show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreateView(); photoUri may be null if the camera was never opened.
        outState.putParcelable("sourceUri", photoUri);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The broadcast goes out only when something was saved, and before unregistering.
        if (profileChanged) {
            CallbackDispatcher.getInstance().invokeCallbacks("updateUserInfo", Boolean.valueOf(true));
        }
        CallbackDispatcher.getInstance().unregister(this);
    }

}
