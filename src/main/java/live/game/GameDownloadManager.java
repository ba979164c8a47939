/*
 * Tracks which games are queued, completed, pending update or grouped, and keeps each GameInfo's
 * state in step with the downloader service, the local database and package install and remove
 * events. The constructor binds the service, fills the lists from stored records and the
 * non-system installed packages, then starts the service. Pause, cancel, resume and addDownload
 * need onServiceBound to have set the request sender first; startDownload does nothing until then.
 * Progress arrives through onProgress or from local actions and goes through notifyProgress to the
 * ProgressListener. dispatchProgressTo then writes it onto every GameInfo with the same id, saves
 * the state on a background executor, and notifyStateChanged sends it to every StatusListener.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import live.eyo.app.analytics.model.EventInfo;
import live.eyo.app.download.DownloadProgressInfo;
import live.eyo.app.download.impl.DownloadInfo;
import live.eyo.app.download.impl.DownloaderService;
import live.eyo.app.ui.home.game.model.GameInfo;

import org.xutils.db.ex.DbException;

@SuppressWarnings({"unused", "StringEquality"})
public class GameDownloadManager implements ClientCallback {
    // Action codes for batchOperate; with any other value batchOperate does nothing.
    public static int ACTION_DELETE = 2;
    public static int ACTION_PAUSE = 3;
    // Single shared instance; release and destroy both set it back to null.
    private static GameDownloadManager instance;
    // Non-system packages read from the package manager at construction, then kept current by
    // updatePackageState.
    public ArrayList<GameInfo> installedGames = new ArrayList<>();
    // Stored games in unclassified states, plus each new download, which is put at the front.
    public List<GameInfo> queuedGames = new ArrayList<>();
    // Stored games in state 200 whose package is not installed, plus queued grouped games that
    // reach state 200 in dispatchProgressTo.
    public List<GameInfo> completedGames = new ArrayList<>();
    // Counted with queuedGames by getDownloadCount and searched last by refreshStates.
    public List<GameInfo> activeDownloads = new ArrayList<>();
    // Games whose package is installed (state 202) and games in the state refreshStates gives to
    // h5 games.
    public List<GameInfo> pendingUpdates = new ArrayList<>();
    // Scratch list that updatePackageState and dispatchProgressTo each clear on entry, so its
    // contents only hold for the current call.
    private List<GameInfo> matchedGames = new ArrayList<>();
    // Caller-supplied lists keyed by int id; progress and package updates scan them along with the
    // shared lists.
    private SparseArray<List<GameInfo>> groupedGames = new SparseArray<>();
    // Last count sent through "setDownCount"; it is reset to 0 on status 200, so the next
    // notifyProgress sends the count again.
    int downloadCount = 0;
    private Context context;
    // Keyed by caller url; adding under an existing key replaces that listener.
    private Map<String, StatusListener> listeners;
    private ProgressListener progressListener;
    // Null until onServiceBound builds the request sender.
    DownloadService service;
    private Binding serviceConnection;
    private DatabaseManager database;
    private Intent serviceIntent;
    private ThreadPoolExecutor executor;
    private Handler handler;

    private GameDownloadManager(Context context) {
        this.context = context;
        // Registration lets the dispatcher call this manager back; release and destroy undo it.
        CallbackDispatcher.getInstance().register(this);
        this.serviceConnection = DownloaderClientMarshaller.newBinding(this,
                DownloaderService.class);
        this.serviceConnection.bind(context);
        // Used only by saveState, so state writes do not block the calling thread.
        executor = new ScheduledThreadPoolExecutor(3);
        // Handler() binds to the calling thread's Looper, so the first getInstance call must come
        // from a thread that has one.
        handler = new Handler();

        // Lists fill here, on the calling thread, so they are complete when getInstance returns.
        database = AppStorage.getDataStore(context);
        loadFromDatabase();

        listeners = new HashMap<>();
        serviceIntent = new Intent(context, DownloaderService.class);
        context.startService(serviceIntent);
    }

    // Synchronized so only one instance is built; the application context is kept rather than the
    // caller's, and later calls ignore their argument.
    public static synchronized GameDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new GameDownloadManager(context.getApplicationContext());
        }

        return instance;
    }

    public static void release() {
        // Drops the instance, its dispatcher registration and its service binding; unlike destroy
        // it does not stop the service.
        if (instance != null) {
            instance.serviceConnection.unbind(instance.context);
        }
        CallbackDispatcher.getInstance().unregister(instance);
        instance = null;
    }

    private void loadFromDatabase() {
        // Installed packages must be loaded first because the classification below checks them.
        loadInstalledGames();

        try {
            List<GameInfo> games = database.findAll(GameInfo.class);
            if (games == null) {
                return;
            }
            Collections.reverse(games);

            if (games != null && games.size() > 0) {
                for (GameInfo game : games) {
                    // Example: a stored game in state 200 whose package is installed becomes 202
                    // and goes to pendingUpdates; if it is not installed it stays 200 in
                    // completedGames.
                    if (game.state == 200) {
                        if (containsPackage(installedGames, game.gamePackage)) {
                            game.state = 202;
                            pendingUpdates.add(game);
                        } else {
                            completedGames.add(game);
                        }
                    } else if (game.state == 202) {
                        // 是否需要更新
                        if (containsPackage(installedGames, game.gamePackage)) {
                            // A stored 202 game whose package is no longer installed is not put in
                            // any list.
                            pendingUpdates.add(game);
                        }
                    } else if (game.state == 20181123) {
                        pendingUpdates.add(game);
                    } else {
                        // Any other state: if a stored DownloadInfo has the same id, the game is
                        // forced to 193 with its stored bytes, e.g. 50 of 100 bytes. The game is
                        // queued either way.
                        DownloadInfo downloadInfo = database.findById(DownloadInfo.class, game.gameId);
                        if (downloadInfo != null) {
                            game.state = 193;
                            DownloadProgressInfo progressInfo = new DownloadProgressInfo(
                                    downloadInfo.mTotalBytes,
                                    downloadInfo.mCurrentBytes,
                                    0,
                                    0,
                                    game.state);
                            progressInfo.apkId = game.gameId;
                            downloadInfo.mProgressInfo = progressInfo;
                            game.downloadInfo = downloadInfo;
                        }

                        queuedGames.add(game);
                    }
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void loadInstalledGames() {
        // Flags 0 asks for basic package info only; packages with FLAG_SYSTEM are skipped, and any
        // package that throws is logged and skipped.
        List<PackageInfo> installedPackageInfos = context.getPackageManager().getInstalledPackages(0);

        for (int i = 0; i < installedPackageInfos.size(); i++) {
            PackageInfo packageInfo = installedPackageInfos.get(i);
            GameInfo gameInfo = new GameInfo();
            try {
                gameInfo.gameName =
                        packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                gameInfo.gamePackage = packageInfo.packageName;
                gameInfo.gameVersion = packageInfo.versionName;
                gameInfo.versionCode = packageInfo.versionCode;
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    installedGames.add(gameInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Builds a fresh DownloadInfo for the game, marks it 198, shows it in the lists, then hands it
    // to the service.
    public void startDownload(GameInfo game) {
        if (service != null) {
            DownloadInfo downloadInfo = new DownloadInfo(
                    game.gameId,
                    game.gameName,
                    game.gamePackage,
                    game.md5);
            downloadInfo.name = game.gameName;
            downloadInfo.mUri = game.downloadUrl;
            downloadInfo.mTotalBytes = game.gameSize;
            game.downloadInfo = downloadInfo;
            game.state = 198;

            // 通知UI
            DownloadProgressInfo progressInfo = new DownloadProgressInfo(
                    game.gameSize,
                    0,
                    0,
                    0,
                    game.state);
            // downloadInfo was just assigned, so this always runs and copies mCurrentBytes from
            // the new DownloadInfo.
            if (game.downloadInfo != null) {
                progressInfo.mOverallProgress = game.downloadInfo.mCurrentBytes;
            }
            progressInfo.apkId = game.gameId;
            // contains uses equals, so a game already queued keeps its place.
            if (!queuedGames.contains(game)) {
                queuedGames.add(0, game);
            }
            // With replace false the game leaves completedGames, pendingUpdates and
            // activeDownloads, and it is saved.
            updateGameList(game, false);
            // The UI sees state 198 before the service gets the request.
            dispatchProgress(progressInfo);
            service.addDownload(downloadInfo);
        }
    }

    // replace true adds the game to pendingUpdates if it is absent; false removes it from the
    // three non-queue lists. The game is saved either way, and a database error is only logged.
    public void updateGameList(GameInfo game, boolean replace) {
        if (replace) {
            if (!pendingUpdates.contains(game)) {
                pendingUpdates.add(game);
            }
        } else {
            completedGames.remove(game);
            pendingUpdates.remove(game);
            activeDownloads.remove(game);
        }

        try {
            database.saveOrUpdate(game);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void addDownload(DownloadInfo info) {
        service.addDownload(info);
    }

    public void pauseDownload(GameInfo game) {
        // Only states 198 and 201 become 193; any other state is sent on unchanged.
        if (game.state == 198 || game.state == 201) {
            game.state = 193;
        }

        service.pauseDownload(game.gameId);

        // Total starts as gameSize and is replaced by the DownloadInfo byte counts when there is
        // one.
        DownloadProgressInfo progressInfo = new DownloadProgressInfo(
                game.gameSize,
                0,
                0,
                0,
                game.state);
        if (game.downloadInfo != null) {
            progressInfo.mOverallTotal = game.downloadInfo.mTotalBytes;
            progressInfo.mOverallProgress = game.downloadInfo.mCurrentBytes;
        }
        progressInfo.apkId = game.gameId;
        dispatchProgress(progressInfo);

        // onProgress runs the full notifyProgress path (listener, count, status handling), which
        // applies the same info to the lists again.
        onProgress(progressInfo);
    }

    // Removes the game from the queue, completedGames, the service and the database, then sends
    // its reset state out like progress.
    public void cancelDownload(GameInfo game) {
        queuedGames.remove(game);
        completedGames.remove(game);
        service.deleteDownload(game.gameId);
        try {
            database.deleteById(GameInfo.class, game.gameId);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // 202, the state onPackageAdded sets, is kept; every other state drops to 0.
        if (game.state != 202) {
            game.state = 0;
        }

        // 通知UI
        DownloadProgressInfo progressInfo = new DownloadProgressInfo(
                0,
                0,
                0,
                0,
                game.state);
        if (game.downloadInfo != null) {
            progressInfo.mOverallTotal = game.downloadInfo.mTotalBytes;
            progressInfo.mOverallProgress = game.downloadInfo.mCurrentBytes;
        }
        progressInfo.apkId = game.gameId;
        dispatchProgress(progressInfo);

        onProgress(progressInfo);
    }

    public void resumeAll() {
        service.resumeAll();
    }

    public void batchOperate(List<GameInfo> list, int action, boolean force) {
        // Iterates a copy because the loop removes from list, and cancelDownload may remove from
        // the same list.
        List<GameInfo> retry = new ArrayList<>();
        retry.addAll(list);
        for (GameInfo info : retry) {
            if (action == ACTION_DELETE) {
                // Delete takes only selected games unless force is set, and clears the selection
                // flag; pause takes every game regardless of selection or force.
                if (info.isSelect || force) {
                    info.isSelect = false;
                    cancelDownload(info);
                    list.remove(info);
                }
            } else if (action == ACTION_PAUSE) {
                pauseDownload(info);
            }
        }
        retry.clear();
    }

    public List<GameInfo> getQueuedGames() {
        return queuedGames;
    }

    public List<GameInfo> getCompletedGames() {
        return completedGames;
    }

    public List<GameInfo> getPendingUpdates() {
        return pendingUpdates;
    }

    public List<GameInfo> getActiveDownloads() {
        return activeDownloads;
    }

    public void addListener(String url, StatusListener listener) {
        listeners.put(url, listener);
    }

    public void removeListener(String url) {
        listeners.remove(url);
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }


    // Every registered listener gets every change, whatever url it was added under.
    public void notifyStateChanged(String id, int state) {
        for (String url : listeners.keySet()) {
            StatusListener listener = listeners.get(url);
            listener.onStatusChanged(id, state);
        }
    }

    // Sets each game's state from its status, its platform, the cached lists and the installed
    // packages. Example: cached versionCode 3 with state 200 and incoming versionCode 4 gives
    // state 0; if versionCode 3 is installed, resolveInstallState then makes it 204.
    public void refreshStates(List<GameInfo> gameInfos) {
        if (gameInfos == null) {
            return;
        }
        for (GameInfo game : gameInfos) {
            if (game.gameStatus == 5) {
                game.state = game.reservation ? 207 : 206;
            } else if (game.gamePlatform.equals("h5")) {
                game.state = 20181123;
            } else {
                // Lists are searched in this order and the first hit wins.
                GameInfo cachedGame = findGameById(queuedGames, game.gameId);
                if (cachedGame == null) {
                    cachedGame = findGameById(completedGames, game.gameId);
                }
                if (cachedGame == null) {
                    cachedGame = findGameById(pendingUpdates, game.gameId);
                }
                if (cachedGame == null) {
                    cachedGame = findGameById(activeDownloads, game.gameId);
                }
                if (cachedGame != null) {
                    game.state = game.versionCode != cachedGame.versionCode ?
                            0 : cachedGame.state;
                    // Download info is copied only when the cached state is kept.
                    if (game.state != 0) {
                        game.downloadInfo = cachedGame.downloadInfo;
                    }
                }
                if (containsPackage(installedGames, game.gamePackage) && game.state == 0) {
                    resolveInstallState(game);
                }
            }
        }
    }

    // Wraps the single game in a list so it takes the same path.
    public void refreshState(GameInfo game) {
        List<GameInfo> temp = new ArrayList<>();
        temp.add(game);
        refreshStates(temp);
    }

    // Linear scan returning the first match; every element needs a non-null gameId.
    public GameInfo findGameById(List<GameInfo> gameInfos, String id) {
        for (GameInfo game : gameInfos) {
            if (game.gameId.equals(id)) {
                return game;
            }
        }

        return null;
    }

    // Only acts when cachedList holds the id: a higher versionCode removes the cached entry (item
    // is not added); an equal or lower one appends item to onceList.
    public void replaceIfNewer(List<GameInfo> onceList, List<GameInfo> cachedList, GameInfo item) {
        GameInfo removal = findGameById(cachedList, item.gameId);
        if (removal != null) {
            if (item.versionCode > removal.versionCode) {
                cachedList.remove(removal);
            } else {
                onceList.add(item);
            }
        }
    }

    public void onPackageAdded(String packageName) {
        updatePackageState(packageName, 202);
    }

    // Runs updatePackageState with 203 on the handler's thread after 2600 ms.
    public void scheduleRemoval(final String packageName) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updatePackageState(packageName, 203);
            }
        }, 2600);

    }

    private void updatePackageState(String packageName, int state) {
        matchedGames.clear();

        // Grouped games are scanned once per group; the shared lists and everything after them
        // are handled once per call.
        for (int i = 0, size = groupedGames.size(); i < size; i++) {
            int key = groupedGames.keyAt(i);
            for (GameInfo game : groupedGames.get(key)) {
                updateMatchingGame(packageName, state, game);
            }
        }

            for (GameInfo game : queuedGames) {
                updateMatchingGame(packageName, state, game);
            }
            for (GameInfo game : completedGames) {
                updateMatchingGame(packageName, state, game);
            }
            for (GameInfo game : pendingUpdates) {
                updateMatchingGame(packageName, state, game);
            }

            // 202: matched games leave every list and join pendingUpdates unless that package is
            // already there or the id is empty. 203: only games still listed as pending or active
            // move, to the front of completedGames if updateStateFromFile set 200, otherwise to
            // the front of queuedGames.
            for (GameInfo game : matchedGames) {
                if (state == 202) {
                    removeFromAllLists(game);

                    if (!containsPackage(pendingUpdates, game.gamePackage)) {
                        if (!TextUtils.isEmpty(game.gameId)) {
                            pendingUpdates.add(game);
                        }
                    }
                } else if (state == 203) {
                    if (containsPackage(pendingUpdates, game.gamePackage) ||
                            containsPackage(activeDownloads, game.gamePackage)) {
                        removeFromAllLists(game);

                        if (game.state == 200) {
                            if (!containsPackage(completedGames, game.gamePackage)) {
                                completedGames.add(0, game);
                            }
                        } else {
                            if (!containsPackage(queuedGames, game.gamePackage)) {
                                queuedGames.add(0, game);
                            }
                        }
                    }
                }
            }

            // On install the stored analytics event for the package is reported as "30", deleted,
            // and sent at once; on removal every installedGames entry with the package is dropped.
            if (state == 202) {
                EventInfo eventInfo = AnalyticsStore.getInstance(context).findEvent(packageName);
                if (eventInfo != null) {
                    Map<String, Object> params = AnalyticsStore.getInstance(context).toSimpleMap(eventInfo);
                    StatsReporter.report(context, "30", params);
                    AnalyticsStore.getInstance(context).deleteEvent(eventInfo.packageName);
                    ReportManager.getInstance(context).forceReport();
                }
            } else {
                removeByPackage(installedGames, packageName);
            }

            // Only the first matched game updates installedGames and is sent to the status
            // listeners.
            if (matchedGames.size() > 0) {
                GameInfo info = matchedGames.get(0);
                if (state == 202) {
                    installedGames.add(info);
                } else {
                    installedGames.remove(info);
                }
                notifyStateChanged(matchedGames.get(0).gameId, matchedGames.get(0).state);
            }
    }

    private void removeByPackage(List<GameInfo> list, String pkg) {
        // Iterator removal avoids ConcurrentModificationException while deleting during the scan.
        Iterator<GameInfo> iterator = list.iterator();
        while(iterator.hasNext()) {
            GameInfo info = iterator.next();
            if (info.gamePackage.equals(pkg)) {
                iterator.remove();
            }
        }
    }

    // Matches by package, sets the new state, and writes it onto the game through applyProgress,
    // which also saves it.
    private void updateMatchingGame(String packageName, int state, GameInfo game) {
        if (packageName.equals(game.gamePackage)) {
            matchedGames.add(game);

            if (state == 202) {
                game.state = state;
            } else if (state == 203) {
                // Removal resets to 0 first; updateStateFromFile raises it to 200 only if the
                // downloaded file is still there.
                game.state = 0;
                updateStateFromFile(game, state);
            }
            applyProgress(buildProgressInfo(game), game);
        }
    }

    private void updateStateFromFile(GameInfo game, int state) {
        // Example: name "Foo" and id "12" give "Foo12.apk", resolved by DownloadPathResolver.
        String fullPath = game.gameName + game.gameId + ".apk";
        String filePath = DownloadPathResolver.getPath(context, fullPath);
        File file = new File(filePath);
        if (!file.exists()) {
            game.state = 0;
        } else {
            if (!TextUtils.isEmpty(game.gameId)) {
                game.state = 200;
            }
        }
    }

    private DownloadProgressInfo buildProgressInfo(GameInfo game) {
        DownloadProgressInfo progressInfo;

        // The game's existing progress object is reused and its status changed in place, so anyone
        // holding it sees the new state.
        if (game.downloadInfo != null && game.downloadInfo.mProgressInfo != null) {
            progressInfo = game.downloadInfo.mProgressInfo;
            progressInfo.mStatus = game.state;
        } else {
            progressInfo = new DownloadProgressInfo(
                    game.gameSize,
                    0,
                    0,
                    0,
                    game.state);
            progressInfo.apkId = game.gameId;
        }
        return progressInfo;
    }

    private boolean containsPackage(List<GameInfo> list, String packageName) {
        boolean result = false;

        // True if any entry has the package; every element needs a non-null gamePackage.
        for (GameInfo game : list) {
            if (game.gamePackage.equals(packageName)) {
                result = true;
            }
        }
        return result;
    }

    private void resolveInstallState(GameInfo info) {
        GameInfo installed = null;
        for (GameInfo game : installedGames) {
            if (info.gamePackage.equals(game.gamePackage)) {
                installed = game;
                break;
            }
        }

        // Example: installed versionCode 3 and game versionCode 4 with state 0 gives 204;
        // installed 4 gives 202.
        if (installed != null &&
                installed.versionCode < info.versionCode &&
                info.state == 0) {
            info.state = 204;
        } else {
            info.state = 202;
        }
    }


    // Null when no record exists or the database throws.
    public DownloadInfo getDownloadInfo(String id) {
        try {
            return database.findById(DownloadInfo.class, id);
        } catch (DbException e) {
            e.printStackTrace();
        }

        return null;
    }

    public int getDownloadCount() {
        return queuedGames.size() + activeDownloads.size();
    }

    public void refreshProgress(GameInfo game) {
        DownloadProgressInfo progressInfo = buildProgressInfo(game);

        onProgress(progressInfo);
    }

    // Entry point for progress from the service; no per-game callback.
    @Override
    public void onProgress(DownloadProgressInfo progressInfo) {
        notifyProgress(progressInfo, null);
    }

    // Order: progress listener, download-count broadcast, status handling, then the lists and the
    // status listeners get the possibly rewritten status.
    public void notifyProgress(DownloadProgressInfo progressInfo, GameCallback callback) {
        if (progressListener != null) {
            progressListener.onProgress(progressInfo);
        }
        int count = getDownloadCount();
        if (count != downloadCount) {
            downloadCount = count;
            CallbackDispatcher.getInstance().invokeCallbacksWithArgs("setDownCount",
                    true, count);
        }
        LogUtils.debug(progressInfo.toString());
        switch (progressInfo.mStatus) {
            // Finished download: report the stored event as "20" and send it at once; if
            // auto-install is set, pass the file's absolute path to "checkPackageInstalls", or
            // show a short toast when the file is missing.
            case 200: {
                downloadCount = 0;
                DownloadInfo downloadInfo = getDownloadInfo(progressInfo.apkId);
                EventInfo eventInfo = downloadInfo != null
                        ? AnalyticsStore.getInstance(context).findEvent(downloadInfo.packageName) : null;
                if (eventInfo != null) {
                    Map<String, Object> params = AnalyticsStore.getInstance(context).toReportMap(eventInfo);
                    StatsReporter.report(context, "20", params);
                    ReportManager.getInstance(context).forceReport();
                }
                if (downloadInfo != null && downloadInfo.isAutoInstall == 1) {
                    String filePath = downloadInfo.mFileName;
                    File file = new File(DownloadPathResolver.getPath(context, filePath));
                    if (file.exists()) {
                        CallbackDispatcher.getInstance().invokeCallbacksWithArgs("checkPackageInstalls",
                                true, file.getAbsolutePath());
                    } else {
                        Toast.makeText(context, "安装包不存在", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
            // Known statuses pass through unchanged.
            case 201:
            case 202:
            case 20181123:
            case 207:
            case 206:
            case 204:
            case 0:
            case 193:
            case 198:
                break;
            // Any other status shows its mapped message if there is one, and is rewritten to 193
            // before it reaches the lists.
            default: {
                String message = ErrorMessages.getErrorMessage(progressInfo.mStatus);
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                progressInfo.mStatus = 193;
            }
        }

        dispatchProgressTo(progressInfo, callback);

        notifyStateChanged(progressInfo.apkId, progressInfo.mStatus);
    }

    @Override
    public void onDownloadInfo(DownloadInfo info) {

    }

    @Override
    public void setMessenger(Messenger messenger) {

    }

    @Override
    public void onServiceBound(Messenger m) {
        // Gives the service this client's messenger so progress can come back through onProgress.
        service = DownloaderServiceMarshaller.newRequestSender(m);
        service.updateClientMessenger(serviceConnection.getMessenger());
    }

    // Cancels every game in queued, completed and pending lists (ACTION_DELETE with force), which
    // also deletes their database records.
    public void pauseAll() {
        batchOperate(queuedGames, ACTION_DELETE, true);
        batchOperate(completedGames, ACTION_DELETE, true);
        batchOperate(pendingUpdates, ACTION_DELETE, true);
    }

    public void removeFromAllLists(GameInfo game) {
        completedGames.remove(game);
        queuedGames.remove(game);
        pendingUpdates.remove(game);
        activeDownloads.remove(game);
    }

    // Pauses every queued game before the lists are cleared, then unbinds, stops the service and
    // drops the instance.
    public void destroy() {
        batchOperate(queuedGames, ACTION_PAUSE, true);
        groupedGames.clear();
        listeners.clear();
        installedGames.clear();
        completedGames.clear();
        queuedGames.clear();
        pendingUpdates.clear();
        serviceConnection.unbind(context);
        context.stopService(serviceIntent);
        CallbackDispatcher.getInstance().unregister(this);
        // shutdown lets state saves already submitted finish but accepts no new ones.
        executor.shutdown();
        instance = null;
    }

    // Called for every scanned game before progress is applied, whether or not its id matches.
    public interface GameCallback {
        void onGameChanged(GameInfo game);
    }

    private void dispatchProgress(final DownloadProgressInfo download) {
        dispatchProgressTo(download, null);
    }

    // Writes only the state column, in the background; the task reads the game object when it
    // runs, so it stores whatever state the game has at that moment.
    public void saveState(final GameInfo source) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    database.update(source, "state");
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Appends to an existing group or stores a copy of games; null is ignored.
    public void addGroup(int id, List<GameInfo> games) {
        if (games == null) {
            return;
        }
        List<GameInfo> list = groupedGames.get(id);
        if (list != null) {
            list.addAll(games);
        } else {
            List<GameInfo> once = new ArrayList<>();
            once.addAll(games);
            groupedGames.put(id, once);
        }
    }

    public void addToGroup(int id, GameInfo game) {
        List<GameInfo> temp = new ArrayList<>();
        temp.add(game);

        addGroup(id, temp);
    }

    public void removeGroup(int id) {
        groupedGames.remove(id);
    }

    // Applies one progress update to every grouped and listed game with the same id. Grouped games
    // that end in state 200 are then moved from the queue to the front of completedGames unless
    // that package is already there.
    private void dispatchProgressTo(final DownloadProgressInfo download, GameCallback callback) {
        matchedGames.clear();

        for (int i = 0, size = groupedGames.size(); i < size; i++) {
            int key = groupedGames.keyAt(i);
            for (GameInfo game : groupedGames.get(key)) {
                if (callback != null) {
                    callback.onGameChanged(game);
                }
                applyProgress(download, game);
                if (game.state == 200) {
                    matchedGames.add(game);
                }
            }
        }

        for (GameInfo game : queuedGames) {
            if (callback != null) {
                callback.onGameChanged(game);
            }
            applyProgress(download, game);
        }
        for (GameInfo game : completedGames) {
            if (callback != null) {
                callback.onGameChanged(game);
            }
            applyProgress(download, game);
        }
        for (GameInfo game : pendingUpdates) {
            if (callback != null) {
                callback.onGameChanged(game);
            }
            applyProgress(download, game);
        }

        for (GameInfo game : matchedGames) {
            queuedGames.remove(game);
            if (!containsPackage(completedGames, game.gamePackage)) {
                completedGames.add(0, game);
            }
        }
    }

    // Only the game with the same id changes; apkId must not be null. A missing DownloadInfo is
    // created, and the progress object is stored by reference, not copied.
    private void applyProgress(DownloadProgressInfo progressInfo, GameInfo game) {
        if (progressInfo.apkId.equals(game.gameId)) {
            game.state = progressInfo.mStatus;
            LogUtils.debug(game.toString());
            if (game.downloadInfo == null) {
                game.downloadInfo = new DownloadInfo(
                        game.gameId,
                        game.gameName,
                        game.gamePackage,
                        game.md5);
                game.downloadInfo.name = game.gameName;
                game.downloadInfo.mUri = game.downloadUrl;
            }
            game.downloadInfo.mProgressInfo = progressInfo;
            saveState(game);
        }
    }
}
