/*
 * Plays a post's comments as danmaku over a DanmakuView on a background thread. start() stops any
 * earlier task, then builds a DanmakuTask that configures and prepares the view, and submits it to
 * a single-thread executor. run() waits for the view to be prepared and starts it. It then posts
 * one comment at a time, with a random pause scaled by text length. When five or fewer comments
 * remain unshown, it asks the owner through CallbackDispatcher to load more. stop() ends the loop
 * and releases the view under the task's lock, which addDanmaku shares.
 */
package live.game;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import live.eyo.app.ui.home.find.model.PostModel;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

public class DanmakuManager {
    /**
     * Created once by getInstance. The Context from that first call is kept, and Context arguments
     * on later calls are ignored.
     */
    private static DanmakuManager instance;

    private Context context;
    private ThreadPoolExecutor executor;

    private DanmakuTask task;
    private Object owner;

    public ThreadPoolExecutor createExecutor() {
        // One core thread, one maximum thread and an unbounded queue, so tasks run strictly one
        // after another. A task queued by start() begins only after the previous run() returns.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        return executor;
    }

    private DanmakuManager(Context context) {
        this.context = context;
        this.executor = createExecutor();
    }

    public static synchronized DanmakuManager getInstance(Context context) {
        if (instance == null) {
            instance = new DanmakuManager(context);
        }
        return instance;
    }

    public void start(Object owner, DanmakuView dv, PostModel p) {
        if (dv != null && p != null) {
            // Stopping first makes the old run() leave its loop after its current sleep, which
            // frees the single executor thread for the new task.
            stop();
            // Kept as the target of the loadCommentList callback that run() fires when more
            // comments are needed.
            this.owner = owner;
            this.task = new DanmakuTask(dv, p);
            this.executor.execute(this.task);
        }
    }

    public void stop() {
        if (this.task != null) {
            // running is volatile, so the worker thread sees this write. release() then nulls the
            // view under the task's lock.
            this.task.running = false;
            this.task.release();
        }
    }


    public class DanmakuTask implements Runnable {

        public volatile boolean running = true;
        public boolean finished = false;

        private DanmakuView view;

        private DanmakuContext danmakuContext;
        /**
         * The parser yields an empty collection, so the view starts with no danmaku and every item
         * arrives through addDanmaku.
         */
        private BaseDanmakuParser parser = new BaseDanmakuParser() {
            @Override
            protected IDanmakus parse() {
                return new Danmakus();
            }
        };

        private PostModel post;

        public DanmakuTask(DanmakuView dv, PostModel p) {
            this.view = dv;
            this.post = p;

            setup();
        }

        public void setup() {
            view.enableDanmakuDrawingCache(true);

            danmakuContext = DanmakuContext.create();
            HashMap<Integer, Integer> maxLinesPair = new HashMap<>();
            maxLinesPair.put(1, 2);
            HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<>();
            overlappingEnablePair.put(1, true);
            overlappingEnablePair.put(5, true);
            danmakuContext.setMaximumLines(maxLinesPair)
                    .setDuplicateMergingEnabled(false).setScrollSpeedFactor(1.5f)
                    .preventOverlapping(overlappingEnablePair);

            view.prepare(parser, danmakuContext);
        }

        @Override
        public void run() {
            int nextIndex = 0;
            // Loops until view.isPrepared(), then calls start() once before any item is posted.
            while (this.running) {
                if (this.view != null &&
                        this.view.isPrepared()) {
                    this.view.start();
                    break;
                }
            }

            while (this.running) {
                // Example: with 12 comments held and nextIndex at 7, 5 remain, so one load is
                // requested. While loadingFlag stays true, no second request is made.
                if (!post.finalPage && !post.loadingFlag && post.danmakuCommentList.size() - nextIndex <= 5) {
                    post.loadingFlag = true;
                    CallbackDispatcher.getInstance().invokeCallbacksForTarget("loadCommentList", owner, true);
                }
                // The base pause is 200 to 499 ms. When no new comment is available, this unscaled
                // pause is the polling interval.
                int interval = new Random().nextInt(300) + 200;
                if (nextIndex < post.danmakuCommentList.size()) {
                    LogUtils.debug("content:" + post.danmakuCommentList.get(nextIndex).content);
                    String content = "";
                    // Text longer than 30 characters is cut to its first 30 plus an ellipsis, so a
                    // shown item has at most 33 characters.
                    if(post.danmakuCommentList.get(nextIndex).content.length()>30)
                    {
                        content = post.danmakuCommentList.get(nextIndex).content.substring(0,30)+"...";
                    }else {
                        content = post.danmakuCommentList.get(nextIndex).content;
                    }
                    addDanmaku(content, false);
                    // scale the delay by the text length
                    interval *= content.length() * 0.3;
                    // The compound multiply above truncates back to int. A 300 ms base with 10
                    // characters gives 900 ms, while 1 character gives 90 ms.
                    ++nextIndex;
                }

                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * Synchronized with release(), so the null check and the addition cannot interleave with
         * the view being released. The item is stamped with the view's current time. Items marked
         * self get a green border.
         */
        public synchronized void addDanmaku(String content, boolean self) {
            if (this.view == null) {
                return;
            }
            BaseDanmaku danmaku = this.danmakuContext.mDanmakuFactory.createDanmaku(1);
            danmaku.text = content;
            danmaku.padding = 10;
            danmaku.textSize = DensityUtils.toPx(context, 14f);
            danmaku.textColor = Color.WHITE;
            danmaku.setTime(this.view.getCurrentTime());
            if (self) {
                danmaku.borderColor = Color.GREEN;
            }
            this.view.addDanmaku(danmaku);
        }

        /**
         * After this the view is null, so addDanmaku returns without effect, and only a new task
         * can show danmaku again.
         */
        private synchronized void release() {
            if (this.view != null) {
                view.release();
                view = null;
            }
        }


    }

}
