/*
 * Every command from the bound client that starts or resumes work goes through start(), which
 * records a Task per apkId and hands it to a fixed two-thread pool. The Task streams the response
 * body into a ".part" file beside the target, checks its MD5 when one is given, and renames it to
 * the final name. Progress goes through report(), which stamps the status on the DownloadInfo and
 * sends one DownloadProgressInfo to both the client and a per-download notification. Commands, the
 * network receiver and the worker threads all share three concurrent maps keyed by apkId, and a
 * Task stops only by polling its volatile paused flag.
 */
package live.eyo.app.download.impl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Messenger;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import live.eyo.app.download.DownloadProgressInfo;
import live.game.AppStorage;
import live.game.Binding;
import live.game.CallbackDispatcher;
import live.game.ClientCallback;
import live.game.DatabaseManager;
import live.game.DownloadPathResolver;
import live.game.DownloadService;
import live.game.DownloaderClientMarshaller;
import live.game.DownloaderServiceMarshaller;
import live.game.HashUtils;
import live.game.LogUtils;
import live.game.NetworkUtils;
import live.game.SharedPrefs;

/**
 * The background download service. Clients bind with their Messenger (DownloaderClientMarshaller)
 * and send the DownloadService commands (DownloaderServiceMarshaller); the service downloads each
 * file over HTTP into the download folder, resuming a partial file with a Range request, and
 * reports DownloadProgressInfo to the client and in a notification. Statuses: 198 waiting, 201
 * downloading, 193 paused, 200 done, 491 failed, 492 file error, 493 checksum mismatch, 496
 * network error. The byte counts are kept in the DownloadInfo table, so downloads resume after a
 * restart. When the network goes, the running downloads pause (PAUSE_BY_NETWORK); when it is back
 * they all resume, on mobile data with downloads for Wi-Fi only once Home has asked
 * ("resumeAllAndAlert").
 */
public class DownloaderService extends Service implements DownloadService {

    public static final int STATUS_WAITING = 198;
    public static final int STATUS_RUNNING = 201;
    public static final int STATUS_PAUSED = 193;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_FAILED = 491;
    public static final int STATUS_FILE_ERROR = 492;
    public static final int STATUS_CHECKSUM_ERROR = 493;
    public static final int STATUS_NETWORK_ERROR = 496;

    /** Downloads that run at the same time; later ones wait (198). */
    private static final int PARALLEL_DOWNLOADS = 2;
    /** Least time between two progress reports of one download. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Built in onCreate from this service; its Messenger's binder is what every bind returns.
     */
    private Binding binding;
    /**
     * Volatile because worker threads read it in report() while a new bind can set it on the main
     * thread; it stays null until a client has bound with a Messenger.
     */
    private volatile ClientCallback client;
    private ExecutorService executor;
    private DatabaseManager database;
    /**
     * In-memory records by apkId. find() fills it lazily from the database, so after a restart it
     * holds only the records that have been asked for or merged in by resumeAll().
     */
    private final Map<String, DownloadInfo> downloads = new ConcurrentHashMap<>();
    /**
     * The current run of each download. A finished run removes itself only if it is still the
     * mapped one, so a newer run queued over a paused one is never dropped.
     */
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    /**
     * One notification per apkId, created on the first report and reused for every later one.
     */
    private final Map<String, DownloadNotification> notifications = new ConcurrentHashMap<>();

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver reacts to every connectivity broadcast, including ones where nothing
            // changed; the decision rests only on the current network type.
            String network = NetworkUtils.getNetworkType(context);
            if ("OFFLINE".equals(network)) {
                for (Task task : tasks.values()) {
                    // The mark that lets pausedByNetwork() find these downloads again when the
                    // network returns; the flag then stops each copy loop after its current block.
                    task.info.mControl = DownloadInfo.PAUSE_BY_NETWORK;
                    task.paused = true;
                }
            } else if (pausedByNetwork()) {
                // Mobile data with the Wi-Fi-only preference, which defaults to true when unset:
                // nothing resumes here; the callback hands the choice to the app instead.
                if ("MOBILE".equals(network) && SharedPrefs.getInstance(context).getBoolean("wifiDownload", true)) {
                    CallbackDispatcher.getInstance().invokeCallbacks("resumeAllAndAlert", true);
                } else {
                    resumeAll();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        binding = DownloaderServiceMarshaller.newBinding(this);
        // The pool size caps concurrent transfers; every further Task waits in the executor queue,
        // already reported as waiting.
        executor = Executors.newFixedThreadPool(PARALLEL_DOWNLOADS);
        database = AppStorage.getDataStore(this);
        // Registered for the whole life of the service and unregistered in onDestroy.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without the client extra still gets the service binder but leaves the current
        // client as it is.
        Messenger clientMessenger = intent.getParcelableExtra(DownloaderClientMarshaller.CLIENT_KEY);
        if (clientMessenger != null) {
            updateClientMessenger(clientMessenger);
        }
        return binding.getMessenger().getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Downloads are driven by bound commands, so the system does not recreate the service
        // after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Task task : tasks.values()) {
            // Stops running copies after their current block; queued Tasks see the flag before
            // they start and only save and report paused.
            task.paused = true;
        }
        executor.shutdown();
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    /* ----------------------------------------- commands ----------------------------------------- */

    @Override
    public void updateClientMessenger(Messenger clientMessenger) {
        // The first bind creates the sender; later binds only point it at the new Messenger, so
        // code holding the sender keeps working.
        if (client == null) {
            client = DownloaderClientMarshaller.newEventSender(clientMessenger);
        } else {
            client.setMessenger(clientMessenger);
        }
    }

    @Override
    public void addDownload(DownloadInfo download) {
        if (download == null || TextUtils.isEmpty(download.apkId)) {
            return;
        }
        DownloadInfo stored = find(download.apkId);
        // A partial file of the same address is continued; another address starts over.
        if (stored == null || stored.mUri == null || !stored.mUri.equals(download.mUri)) {
            deleteFiles(download);
            download.resetDownload();
        } else {
            download.mCurrentBytes = stored.mCurrentBytes;
            // A total from the caller wins; the stored total fills in only when the caller has
            // none.
            if (download.mTotalBytes <= 0) {
                download.mTotalBytes = stored.mTotalBytes;
            }
        }
        // The new object replaces any cached one, then it is persisted and queued.
        downloads.put(download.apkId, download);
        save(download);
        start(download);
    }

    @Override
    public void pauseDownload(String apkId) {
        Task task = apkId == null ? null : tasks.get(apkId);
        if (task != null) {
            task.paused = true;
        }
        DownloadInfo info = apkId == null ? null : find(apkId);
        // With no run in progress there is nothing to stop, so the paused state is reported at
        // once; a running Task reports it itself when its loop ends.
        if (task == null && info != null && info.mStatus != STATUS_SUCCESS) {
            report(info, STATUS_PAUSED, 0, 0);
        }
    }

    @Override
    public void resumeDownload(String apkId) {
        DownloadInfo info = apkId == null ? null : find(apkId);
        if (info != null) {
            start(info);
        }
    }

    @Override
    public void resumeAll() {
        // Copies the values so the loop below can add database records without iterating the live
        // map.
        List<DownloadInfo> all = new ArrayList<>(downloads.values());
        try {
            for (DownloadInfo stored : database.findAll(DownloadInfo.class)) {
                if (!downloads.containsKey(stored.apkId)) {
                    downloads.put(stored.apkId, stored);
                    all.add(stored);
                }
            }
        } catch (IOException e) {
            // If the database cannot be read, only the downloads already in memory are resumed.
            e.printStackTrace();
        }
        for (DownloadInfo info : all) {
            if (!isComplete(info)) {
                // Clears the network-pause mark so pausedByNetwork() no longer counts this
                // download.
                info.mControl = 0;
                // start() skips downloads whose run is active, so calling this twice queues
                // nothing extra.
                start(info);
            }
        }
    }

    @Override
    public void deleteDownload(String apkId) {
        if (apkId == null) {
            return;
        }
        Task task = tasks.remove(apkId);
        if (task != null) {
            // deleted keeps the ending run from saving the record again or reporting anything
            // after the row is gone.
            task.deleted = true;
            task.paused = true;
        }
        DownloadInfo info = find(apkId);
        downloads.remove(apkId);
        if (info != null) {
            deleteFiles(info);
        }
        try {
            database.deleteById(DownloadInfo.class, apkId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        DownloadNotification notification = notifications.remove(apkId);
        if (notification != null) {
            // An all-zero progress is the last update the removed notification gets.
            notification.onDownloadProgress(new DownloadProgressInfo(0, 0, 0, 0, 0));
        }
    }

    @Override
    public void getDownloadInfo(String apkId) {
        DownloadInfo info = apkId == null ? null : find(apkId);
        // Unknown ids and a missing client send nothing back.
        if (info != null && client != null) {
            client.onDownloadInfo(info);
        }
    }

    /* ------------------------------------------ helpers ------------------------------------------ */

    private DownloadInfo find(String apkId) {
        DownloadInfo info = downloads.get(apkId);
        if (info == null) {
            try {
                info = database.findById(DownloadInfo.class, apkId);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (info != null) {
                // A record loaded from storage is never running, so it shows as done when its file
                // exists and as paused otherwise.
                info.mStatus = isComplete(info) ? STATUS_SUCCESS : STATUS_PAUSED;
                downloads.put(apkId, info);
            }
        }
        return info;
    }

    private boolean pausedByNetwork() {
        for (DownloadInfo info : downloads.values()) {
            // Downloads already finished do not count, so a network change after they finish
            // resumes nothing.
            if (info.mControl == DownloadInfo.PAUSE_BY_NETWORK && !isComplete(info)) {
                return true;
            }
        }
        return false;
    }

    private boolean isComplete(DownloadInfo info) {
        // The final file existing counts as done even when the stored status says otherwise.
        return info.mStatus == STATUS_SUCCESS || targetFile(info).exists();
    }

    private File targetFile(DownloadInfo info) {
        return new File(DownloadPathResolver.getPath(this, info.mFileName));
    }

    private File partialFile(DownloadInfo info) {
        // The transfer writes beside the target under a ".part" suffix, so a file at the target
        // name is always complete.
        return new File(targetFile(info).getPath() + ".part");
    }

    private void deleteFiles(DownloadInfo info) {
        targetFile(info).delete();
        partialFile(info).delete();
    }

    private void save(DownloadInfo info) {
        try {
            database.saveOrUpdate(info);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the download unless it is already running.
     */
    private synchronized void start(DownloadInfo info) {
        Task running = tasks.get(info.apkId);
        // A paused Task still in the map is replaced; its successor waits on the info lock until
        // it has finished.
        if (running != null && !running.paused) {
            return;
        }
        Task task = new Task(info);
        tasks.put(info.apkId, task);
        // Reported before execute, so a download queued behind two running ones shows as waiting.
        report(info, STATUS_WAITING, 0, 0);
        executor.execute(task);
    }

    /**
     * Sends the state of a download to the client and to its notification.
     */
    private void report(DownloadInfo info, int status, float speedKbPerSecond, long timeRemaining) {
        info.mStatus = status;
        DownloadProgressInfo progress = new DownloadProgressInfo(info.mTotalBytes, info.mCurrentBytes,
                timeRemaining, speedKbPerSecond, status);
        progress.apkId = info.apkId;
        info.mProgressInfo = progress;
        // Reads the volatile field once so a concurrent bind cannot change it between the null
        // check and the call.
        ClientCallback target = client;
        if (target != null) {
            target.onProgress(progress);
        }
        notificationOf(info).onDownloadProgress(progress);
    }

    private DownloadNotification notificationOf(DownloadInfo info) {
        DownloadNotification notification = notifications.get(info.apkId);
        if (notification == null) {
            String name = TextUtils.isEmpty(info.name) ? info.mFileName : info.name;
            notification = new DownloadNotification(this, name, "正在下载 " + name, info.apkId);
            notifications.put(info.apkId, notification);
        }
        return notification;
    }

    /**
     * One run of one download: from the partial file's end to the end of the file, then the
     * checksum and the move to the final name. Pausing or deleting stops it at the next block.
     */
    private class Task implements Runnable {
        final DownloadInfo info;
        /**
         * Volatile because commands, the network receiver and onDestroy set these flags from other
         * threads while the worker reads them in its loop.
         */
        volatile boolean paused;
        volatile boolean deleted;

        Task(DownloadInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            // Runs of one download never overlap: a resumed run waits until the paused one has
            // closed the partial file.
            synchronized (info) {
                try {
                    // A pause that arrived while the Task was queued skips the network entirely.
                    if (!paused) {
                        download();
                    }
                    // A download deleted mid-run is neither saved nor reported, so its row stays
                    // deleted.
                    if (paused && !deleted) {
                        save(info);
                        report(info, STATUS_PAUSED, 0, 0);
                    }
                } catch (FileNotFoundException e) {
                    // Caught before IOException because it is a subclass; it covers a partial file
                    // that cannot be opened and a failed rename.
                    fail(STATUS_FILE_ERROR, e);
                } catch (IOException e) {
                    fail(STATUS_NETWORK_ERROR, e);
                } catch (RuntimeException e) {
                    // Also reached when the server answers with an unexpected status code.
                    fail(STATUS_FAILED, e);
                } finally {
                    tasks.remove(info.apkId, this);
                }
            }
        }

        private void fail(int status, Exception e) {
            LogUtils.error("download " + info.apkId + " failed: " + e);
            if (status == STATUS_NETWORK_ERROR) {
                // A network failure counts as a pause by the network, so the next connectivity
                // broadcast resumes it.
                info.mControl = DownloadInfo.PAUSE_BY_NETWORK;
            }
            if (!deleted) {
                save(info);
                report(info, status, 0, 0);
            }
        }

        private void download() throws IOException {
            File target = targetFile(info);
            File partial = partialFile(info);
            // A finished file from an earlier run completes the download without any request.
            if (target.exists()) {
                info.mCurrentBytes = target.length();
                info.mTotalBytes = target.length();
                save(info);
                report(info, STATUS_SUCCESS, 0, 0);
                return;
            }
            // The resume point is the partial file's length, not the stored byte count.
            long offset = partial.exists() ? partial.length() : 0;
            HttpURLConnection connection = (HttpURLConnection) new URL(info.mUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (offset > 0) {
                // An open-ended range asks for everything from offset on.
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            try {
                int code = connection.getResponseCode();
                boolean append;
                if (code == HttpURLConnection.HTTP_PARTIAL && offset > 0) {
                    // 206 is accepted only when a range was sent; a 206 for a request without one
                    // falls through to the error branch.
                    append = true;
                } else if (code == HttpURLConnection.HTTP_OK) {
                    append = false;
                    // A 200 means the server ignored the range and sent the whole file, so the
                    // partial file is overwritten from byte 0.
                    offset = 0;
                } else {
                    throw new IllegalStateException("HTTP " + code);
                }
                long length = connection.getContentLength();
                // A Content-Length of -1, when it is unknown, keeps the previous total. Example:
                // offset 4000 and a length of 6000 give a total of 10000.
                info.mTotalBytes = length >= 0 ? offset + length : info.mTotalBytes;
                info.mCurrentBytes = offset;
                info.mETag = connection.getHeaderField("ETag");
                info.mLastMod = System.currentTimeMillis();
                // A pause during the request ends the run before anything is written; run() then
                // saves and reports it.
                if (paused) {
                    return;
                }
                save(info);
                report(info, STATUS_RUNNING, 0, 0);
                copy(connection.getInputStream(), partial, append);
            } finally {
                connection.disconnect();
            }
            // The copy loop may have stopped on a pause before the end of the body, so the file is
            // neither checked nor moved.
            if (paused) {
                return;
            }
            // Only checked when the record carries an MD5, compared without regard to case.
            if (!TextUtils.isEmpty(info.md5) && !info.md5.equalsIgnoreCase(HashUtils.hashFile(partial))) {
                partial.delete();
                // The partial file is gone, so the next run requests the file again from byte 0.
                info.mCurrentBytes = 0;
                save(info);
                report(info, STATUS_CHECKSUM_ERROR, 0, 0);
                return;
            }
            // Clears any file at the final name before the rename so the two do not collide.
            target.delete();
            if (!partial.renameTo(target)) {
                throw new FileNotFoundException("cannot move " + partial + " to " + target);
            }
            // The counts are set from the file on disk, so the record matches what was written.
            info.mCurrentBytes = target.length();
            info.mTotalBytes = target.length();
            save(info);
            report(info, STATUS_SUCCESS, 0, 0);
        }

        private void copy(InputStream in, File partial, boolean append) throws IOException {
            // Creates the download folder if it does not exist yet.
            partial.getParentFile().mkdirs();
            // append keeps the bytes of the earlier run; without it the partial file is truncated.
            OutputStream out = new FileOutputStream(partial, append);
            try {
                byte[] buffer = new byte[16 * 1024];
                // Wall-clock time: the transfer's speed is that of the network.
                long lastReport = System.nanoTime() / 1000000;
                long bytesSinceReport = 0;
                int read;
                // paused is checked before every read, so a pause takes effect after at most one
                // 16 KB block.
                while (!paused && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    info.mCurrentBytes += read;
                    bytesSinceReport += read;
                    long now = System.nanoTime() / 1000000;
                    long elapsed = now - lastReport;
                    // Reports at most about twice a second, and the speed covers only the bytes
                    // since the last report.
                    if (elapsed >= PROGRESS_INTERVAL_MS) {
                        float bytesPerMs = (float) bytesSinceReport / elapsed;
                        long remainingBytes = Math.max(0, info.mTotalBytes - info.mCurrentBytes);
                        // Remaining time is in milliseconds. Example: 300000 bytes in 600 ms is
                        // 500 bytes per ms; with 1000000 bytes left that gives 2000 ms and about
                        // 488.3 KB per second.
                        long timeRemaining = bytesPerMs > 0 ? (long) (remainingBytes / bytesPerMs) : 0;
                        // KB per second: bytes per ms * 1000 / 1024.
                        report(info, STATUS_RUNNING, bytesPerMs * 1000f / 1024f, timeRemaining);
                        lastReport = now;
                        bytesSinceReport = 0;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        }
    }
}
