/*
 * Produces a local JPEG copy of one image in the app temp folder, either by compressing a local
 * file or by downloading a remote one through ImageLoader. startCompress and startDownload each
 * run the work on a new thread and return at once. The result shows up only in public fields:
 * compressUrl gets the new file path, and downloads also set loadingState. Nothing notifies the
 * caller, so it has to read these fields once the work is done.
 */
package live.eyo.app.ui.home.game.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import live.game.AppStorage;
import live.game.BitmapUtils;
import live.game.HashUtils;
import live.game.ImageLoader;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import live.game.LogUtils;

public class ImageInfo {
    /**
     * Set only by downloadImage: 2 when the bitmap was saved, 1 when loading or saving failed; it
     * keeps its default 0 until then.
     */
    public int loadingState;
    /**
     * Takes the saveToTemp constructor argument; the single-argument constructor sets it false.
     */
    public boolean netUrl; // 要不要下载
    public String url = "";
    /**
     * Path of the finished local copy; stays empty until startCompress's work returns or a
     * download is saved.
     */
    public String compressUrl = "";
    private File tempFolder;
    private Context context;
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes; a first-pass output larger than this gets one more pass
     * at quality 90.
     */
    private static long maxFileSize = 3 * 1024 * 1024;

    public ImageInfo(Context context, String url) {
        this(context, url, false);
    }

    public ImageInfo(Context context, String url, boolean saveToTemp) {
        this.context = context;
        this.url = url;
        this.netUrl = saveToTemp;
        // Resolved once here, so every file this object writes later lands in the same folder.
        tempFolder = AppStorage.getTempDir(this.context);
    }

    /**
     * compressUrl keeps its old value until the thread finishes; a failure inside compressImage
     * ends only this thread and leaves compressUrl unchanged.
     */
    public void startCompress() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                compressUrl = compressImage(url);
            }
        }).start();
    }

    /**
     * Returns at once; read loadingState to learn the outcome.
     */
    public void startDownload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadImage();
            }
        }).start();
    }

    /**
     * Names the file from the current time, e.g. millis 12345 gives <temp>/net_12345_Image.jpg.
     * The Uri only joins folder and name; the value returned is the plain file path, not a uri
     * string.
     */
    public String buildCompressUri() {
        String fileName = String.format("net_%d_Image.jpg", System.currentTimeMillis());
        Uri uri = Uri.fromFile(tempFolder);
        uri = uri.buildUpon().appendPath(fileName).build();
        return uri.getPath();
    }

    /**
     * Results arrive only through the SimpleTarget callbacks, which set loadingState and
     * compressUrl.
     */
    private void downloadImage() {
        ImageLoader.loadBitmap(context).load(url).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // A fresh path for each result; saveBitmap deletes any file already at that path.
                String uri = buildCompressUri();
                if (saveBitmap(uri, resource)) {
                    loadingState = 2;
                    compressUrl = uri;
                } else {
                    loadingState = 1;
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                loadingState = 1;
            }
        });
    }

    /**
     * Writes bitmap as a JPEG at quality 100 to fileUrl, replacing any existing file. Returns true
     * once written and closed, false if opening or writing throws; the finally block also closes
     * the stream on the failure path.
     */
    public boolean saveBitmap(String fileUrl, Bitmap bitmap) {
        File file = new File(fileUrl);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            LogUtils.debug("已经保存" + fileUrl);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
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
     * Hashes the file's content hash joined with the current millis, then keeps the original
     * extension with its dot, e.g. photo.png gives <hash>.png. The name must contain a dot, or
     * substring(-1) throws StringIndexOutOfBoundsException.
     */
    private String getNewFileName(File file) {
        String oldName = file.getName();
        String fileTypeStr = oldName.substring(oldName.lastIndexOf("."));
        String newFileName = HashUtils.hash(HashUtils.hashFile(file) + System.currentTimeMillis());
        newFileName = newFileName + fileTypeStr;
        return newFileName;
    }

    /**
     * Writes a JPEG of the file at url into the temp folder and returns its absolute path. The
     * first pass uses quality 100 and a sample size chosen for a 1080 by 1080 target; if that
     * output exceeds maxFileSize, a second pass re-encodes it at quality 90. If the source cannot
     * be decoded, no file is written, length() reads 0, no second pass runs, and the path returned
     * names a file that does not exist.
     */
    public String compressImage(String url) {
        File fileForInit = new File(url);
        File newfile = new File(tempFolder, getNewFileName(fileForInit));
        String oldName = fileForInit.getName();
        String fileType = oldName.substring(oldName.lastIndexOf("."));
        compressToFile(url, newfile, 100);
        if (newfile.length() > maxFileSize) {
            // Source and target are the same file; compressToFile decodes the whole bitmap before
            // deleting the target, which is what lets this in-place pass work.
            compressToFile(newfile.getAbsolutePath(), newfile, 90);
        }
        return newfile.getAbsolutePath();
    }

    /**
     * Decodes in two passes: first with inJustDecodeBounds to read only the image size, then with
     * the computed inSampleSize to get a reduced bitmap. The target is deleted only after decoding
     * succeeds, so a failed decode leaves an existing target untouched.
     */
    private void compressToFile(String fromFile, File targetFile, int quality) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fromFile, options);
        // Must come after the bounds pass, which fills the size fields in options that this call
        // reads.
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, 1080, 1080);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(fromFile, options);
        if (bitmap == null) {
            // Not a picture: there is nothing to compress (its grid cell says 加载失败, which holds
            // back submitting). Compressing it threw on this thread, which ends the app.
            return;
        }
        if (targetFile.exists()) {
            targetFile.delete();
        }
        FileOutputStream fileOutStr = null;
        try {
            fileOutStr = new FileOutputStream(targetFile);
            // Write failures are printed and not rethrown, so the caller sees them only as a
            // missing or short file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutStr);
            fileOutStr.flush();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutStr != null) {
                try {
                    fileOutStr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
