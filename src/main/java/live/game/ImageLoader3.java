package live.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * The SDK's small image loader: a few worker threads take load requests from a queue, newest
 * first (LIFO) or oldest first (FIFO), and put the decoded bitmap into the ImageView if the view
 * still waits for that image. Bitmaps stay in a memory cache; network images are also kept as files
 * in the app's cache folder.
 */
public class ImageLoader3 {

    public enum QueueOrder {
        FIFO, LIFO
    }

    private static ImageLoader3 instance;

    private final LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<>();
    private final QueueOrder order;
    private final LruCache<String, Bitmap> memoryCache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The shared loader. The first call sets the number of threads and the queue order.
     */
    public static synchronized ImageLoader3 create(int threads, QueueOrder order) {
        if (instance == null) {
            instance = new ImageLoader3(threads, order);
        }
        return instance;
    }

    private ImageLoader3(int threads, QueueOrder order) {
        this.order = order;
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        for (int i = 0; i < Math.max(1, threads); i++) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Runnable task = ImageLoader3.this.order == QueueOrder.LIFO
                                    ? queue.takeLast() : queue.takeFirst();
                            task.run();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }, "ImageLoader3-" + i);
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * Shows the image at path in the view: a URL when fromNet is set, a local file path otherwise.
     */
    public void display(final String path, final ImageView imageView, final boolean fromNet) {
        if (path == null || imageView == null) {
            return;
        }
        imageView.setTag(path);
        Bitmap cached = memoryCache.get(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        final File cacheDir = new File(imageView.getContext().getCacheDir(), "imageloader");
        final int width = Math.max(imageView.getWidth(), 0);
        final int height = Math.max(imageView.getHeight(), 0);
        queue.add(new Runnable() {
            @Override
            public void run() {
                File file = fromNet ? fetch(path, cacheDir) : new File(path);
                final Bitmap bitmap = file != null && file.exists() ? decode(file, width, height) : null;
                if (bitmap == null) {
                    return;
                }
                memoryCache.put(path, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * The cached file of a URL, downloaded first when missing; null when the download fails.
     */
    private static File fetch(String url, File cacheDir) {
        cacheDir.mkdirs();
        File file = new File(cacheDir, Integer.toHexString(url.hashCode()) + "_" + url.length());
        if (file.exists() && file.length() > 0) {
            return file;
        }
        HttpURLConnection connection = null;
        File partial = new File(file.getPath() + ".part");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return partial.renameTo(file) ? file : null;
        } catch (Exception e) {
            e.printStackTrace();
            partial.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Decodes the file, sampled down to the view's size when that is known.
     */
    private static Bitmap decode(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
