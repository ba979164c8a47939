package live.game;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * The SDK's small image loader, handed on to Glide, which queues, caches and decodes the images.
 */
public class ImageLoader3 {

    public enum QueueOrder {
        FIFO, LIFO
    }

    private static ImageLoader3 instance;

    /**
     * The shared loader. Glide keeps its own worker threads and order, so threads and order only
     * name what the caller asks for.
     */
    public static synchronized ImageLoader3 create(int threads, QueueOrder order) {
        if (instance == null) {
            instance = new ImageLoader3();
        }
        return instance;
    }

    /**
     * Shows the image at path in the view: a URL when fromNet is set, a local file path otherwise.
     */
    public void display(String path, ImageView imageView, boolean fromNet) {
        if (path == null || imageView == null) {
            return;
        }
        Glide.with(imageView).load(fromNet ? path : new File(path)).into(imageView);
    }
}
