/*
 * An activity that shares a web link to QQ, Qzone, a WeChat chat or the WeChat timeline. onCreate
 * reads the title, URL, description, image URL and channel from the intent extras, shows a loading
 * dialog and starts loading the image. The load callback puts the image on a white background,
 * keeps the result in iconBitmap, writes it to a temp file whose path goes into iconPath, then
 * posts the "getAfterIcon" key to CallbackDispatcher. onAfterIcon carries that id in its
 * annotation; it closes the dialog and lets shareByStyle pick the channel. QQ and Qzone results
 * come back through onActivityResult to qqListener, while WeChat shares finish as soon as the
 * request is sent.
 */
package live.eyo.app.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drararia.custom_library.callback.CallbackMethod;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import live.game.CallbackDispatcher;
import live.game.AppStorage;
import live.game.DialogUtils;
import live.game.ImageLoader;
import live.game.ShareChannel;
import live.game.R;

public class ShareToTencent extends Activity {
    private static final String appId = "YOUR_QQ_APP_ID";
    /**
     * Public and static, so each onCreate replaces the instance held for the whole process.
     */
    public static Tencent tencent;
    private String wxAppId = "YOUR_WX_APP_ID";
    private Bundle shareParams;
    /**
     * Empty until the icon file is written; shareByStyle refuses a Qzone share while it is still
     * empty.
     */
    private String iconPath = "";
    /**
     * The rendered icon; shareToWeixin recycles it after taking the thumbnail, and onDestroy
     * recycles it when it is non-null.
     */
    private Bitmap iconBitmap = null;
    private Dialog progressDialog;
    private ShareChannel shareStyle;
    private File iconDir;
    private String iconFileName;
    private String shareTitle;
    private String defaultIconUrl="http://cdn.example/static/images/ic_launcher.png";
    private String shareDesc;
    private String shareUrl;
    private String iconUrl;
    private IWXAPI wxApi;
    /**
     * Shared by QQ and Qzone shares: completion and cancel just close the activity, while an error
     * shows the SDK's error message and then closes.
     */
    IUiListener qqListener= new IUiListener() {
                @Override
                public void onComplete(Object o) {
                    finish();
                }

                @Override
                public void onError(UiError uiError) {
                    showToastAndFinish(ShareToTencent.this,"分享失败！"+uiError.errorMessage);
                }

                @Override
                public void onCancel() {
                    finish();
                }
            };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tencent = Tencent.createInstance(appId,this);
        // Registered here, before shareByStyle checks isWXAppInstalled or sends a request.
        wxApi = WXAPIFactory.createWXAPI(this, wxAppId);
        wxApi.registerApp(wxAppId);
        if (tencent ==null){
            tencent = Tencent.createInstance(appId,this);
        }
        // Registered so the dispatcher can find this activity's @CallbackMethod handler;
        // unregistered in onDestroy.
        CallbackDispatcher.getInstance().register(this);
        // extras is used without a null check, and "Style" must hold a ShareChannel for the cast
        // to succeed.
        Bundle extras = getIntent().getExtras();
                    shareTitle = extras.getString("webTitle");
                    shareUrl = extras.getString("webUrl");
                    shareStyle = (ShareChannel) extras.get("Style");
                    shareDesc =  extras.getString("Desc");
                    iconUrl =  extras.getString("imageurl");
                    // The dialog stays up until the icon is saved and onAfterIcon runs, or until
                    // the load fails.
                    progressDialog = DialogUtils.createLoadingDialog(this,"正在唤起分享");
                    progressDialog.show();
                    // A missing or empty image URL falls back to the default launcher icon, so
                    // every share has an image.
                    if (TextUtils.isEmpty(iconUrl)){
                        iconUrl=defaultIconUrl;
                    }
                    loadIcon(iconUrl);
    }
    /**
     * Loads the URL asynchronously through ImageLoader into a SimpleTarget; all later work happens
     * in its callbacks.
     */
    public void loadIcon(String iconUrl){
        ImageLoader.loadPlain(this)
                                .load(iconUrl)
                                .into(new SimpleTarget() {

                                    @Override
                                    public void onLoadFailed(@Nullable Drawable drawable) {
                                        // On failure the share is dropped: the dialog closes, a
                                        // toast is shown and the activity finishes.
                                        progressDialog.dismiss();
                                        Toast.makeText(ShareToTencent.this, "参数错误",
                                                Toast.LENGTH_SHORT).show();
                                        finish();
                                    }

                                    // Expects a BitmapDrawable; the cast throws ClassCastException
                                    // for any other drawable type.
                                    public void saveIconDrawable(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                        Bitmap bitmap =((BitmapDrawable)resource).getBitmap();
                                        iconBitmap = renderBitmap(bitmap);
                                        iconDir = AppStorage.getTempDir(ShareToTencent.this);
                                        // The name comes from the iconUrl field, which onCreate
                                        // set to the same URL. For example, a URL ending in
                                        // /images/logo.png gives logo.png, saved as
                                        // <tempDir>/logo.png.
                                        iconFileName = new File(ShareToTencent.this.iconUrl).getName();
                                        iconPath = iconDir.getAbsolutePath()+"/"+iconFileName;
                                        // A trailing slash is added because saveBitmap joins the
                                        // directory and the name by plain concatenation.
                                        saveBitmap(iconDir.getAbsolutePath() + "/", iconFileName,iconBitmap);
                                        // Posted only after iconBitmap and iconPath are set and
                                        // the file is written; the key matches onAfterIcon's
                                        // annotation id.
                                        CallbackDispatcher.getInstance().registerKeyed("getAfterIcon",true);
                                    }

                                    @Override
                                    public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
                                        // The target is untyped, so the resource is cast to
                                        // Drawable before it is saved.
                                        saveIconDrawable((Drawable) resource, transition);
                                    }
                                });
    }
    @CallbackMethod(id = "getAfterIcon")
    private void onAfterIcon(Object...args) {
        progressDialog.dismiss();
        shareByStyle();
    }

    /**
     * These are separate ifs, but shareStyle can equal only one channel, so at most one branch
     * runs. Each branch first checks that the target app is installed and otherwise shows a toast
     * and finishes; a style matching none of the four runs no branch.
     */
    private void shareByStyle(){
        if (shareStyle ==ShareChannel.QQ) {
            if (!isQqInstalled(this)) {
                showToastAndFinish(this, "未安装QQ客户端");
            } else {
                shareToQQ();
            }
        }
        if (shareStyle ==ShareChannel.QQ_ZONE) {
            if (!isQqInstalled(this)) {
                showToastAndFinish(this, "未安装QQ客户端");
            } else if(TextUtils.isEmpty(iconPath)){
                showToastAndFinish(this, "分享失败");
            } else {
                shareToQzone();
            }

        }
        if (shareStyle == ShareChannel.WEIXIN) {
            if (!wxApi.isWXAppInstalled()) {
                showToastAndFinish(this, "未安装微信客户端！");
            } else {
                // 0 selects a one-to-one chat and 1 the timeline (see shareToWeixin).
                shareToWeixin(0,iconBitmap);
            }

        }
        if (shareStyle == ShareChannel.WEIXIN_FRIENDS) {
            if (!wxApi.isWXAppInstalled()) {
                showToastAndFinish(this, "未安装微信客户端！");
            } else {
                shareToWeixin(1,iconBitmap);
            }
        }
    }
    /**
     * The image is sent as imageUrl using the local file path, not the remote URL; the result
     * comes back to qqListener.
     */
    public void shareToQQ() {
        Bundle bundle = new Bundle();
        //分享类型
        bundle.putInt("req_type", 1);
        bundle.putString("title", shareTitle);
        //分享的摘要
        bundle.putString("summary", shareDesc);
        //应用名称的字符串资源id
        bundle.putString("appName",String.valueOf(R.string.app_name));
        //这条分享消息被好友点击后的跳转URL。
        bundle.putString("targetUrl",shareUrl);
        //分享的图片URL
        bundle.putString("imageUrl",iconPath);
        tencent.shareToQQ(this,bundle,qqListener);
    }
    private void shareToQzone() {
            shareParams = new Bundle();
            shareParams.putInt("req_type", 1);
            shareParams.putString("title", shareTitle);
            shareParams.putString("summary", shareDesc);
            shareParams.putString("appName", String.valueOf(R.string.app_name));
            shareParams.putString("targetUrl",shareUrl);
            // Qzone takes its images as a string list, which here holds only the local icon path.
            ArrayList<String> imageUrl = new ArrayList<>();
            imageUrl.add(iconPath);
            shareParams.putStringArrayList("imageUrl",imageUrl);
            tencent.shareToQzone(this,shareParams,qqListener);
    }
    private void shareToWeixin(int wxStyle,Bitmap icon) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareTitle;
        msg.description = shareDesc;
        // The thumbnail is always 150x150 whatever the source's aspect ratio, and it must be made
        // before the source is recycled on the next line.
        Bitmap thumb = Bitmap.createScaledBitmap(icon, 150, 150, true);
        msg.setThumbImage(thumb);
        icon.recycle();
            SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds, as a decimal string, serves as the transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        if(wxStyle==0){
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        wxApi.sendReq(req);
        // The activity closes right after sending and does not wait for a reply from WeChat.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * 给图标加上背景色后转成Bitmap
     */
    public Bitmap renderBitmap(Bitmap bitmap) {
        // The ImageView is never attached to a window; it only draws the bitmap over a white
        // background.
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        imageView.setBackgroundColor(getResources().getColor(R.color.white));
        return viewToBitmap(imageView);
    }

    /**
     * View转Bitmap
     */

    public Bitmap viewToBitmap(View view){
        if(view==null){
            return null;
        }
        view.setDrawingCacheEnabled(true);
        // getWidth and getHeight are 0 before layout, but UNSPECIFIED mode ignores the size
        // argument, so the view measures to the size of its bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(),
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(view.getHeight(), View.MeasureSpec.UNSPECIFIED));
        // Laid out at the measured size so that the drawing cache and the fallback canvas get
        // non-zero dimensions.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        // If no drawing cache was built, the view is drawn into a new ARGB_8888 bitmap of its
        // laid-out size, shifted by any scroll offset.
        if(bitmap==null){
            view.setDrawingCacheEnabled(true);
            Bitmap bmp = Bitmap.createBitmap(view.getWidth(),
                    view.getHeight() , Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.translate(-view.getScrollX(), -view.getScrollY());
            view.draw(canvas);
            return bmp;
        }else{
            return bitmap;
        }
    }

    /**
     * 按文件扩展名的格式把Bitmap保存到文件
     */
    public static void saveBitmap(String savePath, String bitName, Bitmap mBitmap) {
        // Creates the directory if needed and deletes any older file with the same name before
        // writing.
        File file = new File(savePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        File fileImage = new File(savePath +bitName);
        if (fileImage.exists()) {
            fileImage.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileImage);
            // This check runs after the stream is opened; the return still goes through finally,
            // which closes the stream.
            if (bitName == null || "".equals(bitName)) {
                return;
            }
            // The format follows the extension, ignoring case. png and unknown extensions give PNG
            // at quality 100, while jpg, jpeg and gif give JPEG at 75. So logo.JPG gives JPEG at
            // 75, and a name with no dot or ending in a dot gives PNG.
            int position = bitName.lastIndexOf(".");
            if (position != -1 && position < (bitName.length() - 1)) {
                String type = bitName.substring(position + 1).toLowerCase();
                if ("png".equals(type)) {
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else if ("jpg".equals(type) || "jpeg".equals(type)) {
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                } else if ("gif".equals(type)) {
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                } else {
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } else {
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 显示一个Toast并关闭当前页面
     */
    private void showToastAndFinish(Context curActivity, String msg) {
        // Uses the application context because this activity is finished on the next line.
        Toast.makeText(curActivity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * 检测是否安装QQ
     */
    public boolean isQqInstalled(Context context){
        PackageManager pManager = context.getPackageManager();
        // Scans every installed package for the QQ package name; a null list counts as not
        // installed.
        List<PackageInfo> packageInfo = pManager.getInstalledPackages(0);
        if(packageInfo !=null){
            for(int i = 0;i < packageInfo.size();i++){
                String pName = packageInfo.get(i).packageName;
                if(pName.equals("com.tencent.mobileqq")){
                    return true;
                }
            }
        }
        return false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the dispatcher registration made in onCreate.
        CallbackDispatcher.getInstance().unregister(this);
        if (iconBitmap != null) {
            iconBitmap.recycle();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the SDK with qqListener; for the one request code
        // and three result codes checked below, the data also goes to handleResultData.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        if (requestCode == 10100 && (resultCode == 10103 || resultCode == 10104 || resultCode == 11103)) {
            Tencent.handleResultData(data, qqListener);
        }
    }
}
