/*
 * Prepares temp output locations and launches the uCrop screen to crop an image. Callers first get
 * a destination from one of the create methods, then pass the source and destination to startCrop.
 * startCrop turns a mode into CropOptions and copies those settings into uCrop's request. Only
 * CROP_MODE changes the defaults; every other mode, COMPRESS_MODE included, uses CropOptions as
 * constructed.
 */
package live.game;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

import com.yalantis.ucrop.UCrop;

import java.io.File;

/**
 * 图片裁剪/压缩工具
 */
public class ImageCropper {

    public static final int CROP_MODE = 1;
    public static final int COMPRESS_MODE = 2;
    private static final String VIEW_TAG = "viewTag";

    /**
     * 创建裁剪输出 Uri
     */
    public static Uri createImageUri(Context context) {
        File dir = AppStorage.getTempDir(context);
        // Names carry the current millisecond, so two calls within the same millisecond produce
        // the same file name in the temp directory.
        String name = String.format("imagecrop_%d.jpg", System.currentTimeMillis());
        return Uri.fromFile(dir).buildUpon().appendPath(name).build();
    }

    /**
     * 创建裁剪输出文件
     */
    public static File createImageFile(Context context) {
        File dir = AppStorage.getTempDir(context);
        String name = String.format("imagecrop_%d.jpg", System.currentTimeMillis());
        return new File(dir, name);
    }

    /**
     * 创建压缩输出 Uri
     */
    public static Uri createCompressOutputUri(Context context) {
        File dir = AppStorage.getTempDir(context);
        String name = String.format("compressImage_%d.jpg", System.currentTimeMillis());
        return Uri.fromFile(dir).buildUpon().appendPath(name).build();
    }

    /**
     * 构建裁剪参数
     */
    private static CropOptions buildCropOptions(int mode) {
        CropOptions options = new CropOptions();

        // CROP_MODE gives a square, freely adjustable crop capped at 400x400, with the frame shown
        // and no grid or circle. Otherwise the defaults stand: 1:1, 1080x1920, fixed aspect, and
        // grid and circle overlay on.
        if (mode == CROP_MODE) {
            options.freeCrop = true;
            options.aspectX = 1;
            options.aspectY = 1;
            options.showFrame = true;
            options.showGrid = false;
            options.showCircle = false;
            options.outputHeight = 400;
            options.outputWidth = 400;
        }

        return options;
    }

    /**
     * 启动裁剪（Activity）
     */
    public static void startCrop(Activity activity, Uri sourceUri, Uri destUri, int mode) {
        startCrop(activity, null, sourceUri, destUri, mode);
    }

    /**
     * 启动裁剪（Fragment）
     */
    public static void startCrop(Activity activity, Fragment fragment, Uri sourceUri, Uri destUri, int mode) {
        UCrop helper = UCrop.of(sourceUri, destUri);
        CropOptions options = buildCropOptions(mode);

        // The aspect ratio is 1:1 in both modes. withMaxResultSize limits the saved image, for
        // example to at most 400x400 pixels in CROP_MODE.
        helper.withAspectRatio((float) options.aspectX, (float) options.aspectY);
        helper.withMaxResultSize(options.outputWidth, options.outputHeight);

        UCrop.Options builder = new UCrop.Options();
        builder.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        builder.setAllowedGestures(1, 0, 0);
        // Quality 100 comes from the defaults in both modes, because buildCropOptions never
        // changes it, and the output is always JPEG.
        builder.setCompressionQuality(options.compressQuality);
        builder.setFreeStyleCropEnabled(options.freeCrop);
        builder.setShowCropGrid(options.showGrid);
        builder.setShowCropFrame(options.showFrame);
        builder.setCircleDimmedLayer(options.showCircle);
        builder.setToolbarColor(options.toolbarColor);
        builder.setActiveWidgetColor(options.progressColor);
        builder.setStatusBarColor(options.statusBarColor);

        helper.withOptions(builder);

        // With a fragment, uCrop is started through it, so the crop result is delivered to that
        // fragment rather than to the activity.
        if (fragment == null) {
            helper.start(activity);
        } else {
            helper.start(activity, fragment);
        }
    }

    /**
     * 裁剪参数配置
     */
    public static class CropOptions {
        public int maxOutputHeight;
        /** 宽高比 X */
        public int aspectX = 1;
        /** 宽高比 Y */
        public int aspectY = 1;
        /** 输出宽度 */
        public int outputWidth = 1080;
        /** 输出高度 */
        public int outputHeight = 1920;
        /** 是否自由裁剪 */
        public boolean freeCrop = false;
        /** 压缩质量 */
        public int compressQuality = 100;
        /** 是否显示边框 */
        public boolean showFrame = true;
        /** 是否显示网格 */
        public boolean showGrid = true;
        /** 是否圆形裁剪 */
        public boolean showCircle = true;

        @ColorInt
        public int statusBarColor = Color.parseColor("#282828");
        @ColorInt
        public int toolbarColor = Color.parseColor("#FFDB25");
        @ColorInt
        public int progressColor = Color.parseColor("#FFDB25");

        public void setAspectRatio(int x, int y) {
            aspectX = x;
            aspectY = y;
        }

        public void setOutputSize(int width, int height) {
            outputHeight = height;
            outputWidth = width;
        }
    }
}
