/*
 * Collects analytics events and error reports in a local AnalyticsDao and uploads them in batches
 * through a Retrofit form POST. addEvent, addError and forceReport count new items under the
 * instance lock and, once the count passes the threshold with the network up, hand reportTask to a
 * single worker thread. The task resets the count, reads the pending rows, posts errors and then
 * events grouped by type, and deletes each row on success or after repeated failures.
 * uploadDeviceInfo is separate and sends device details asynchronously when the cached device id
 * is missing or the channel has changed.
 */
package live.game;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.ta.utdid2.device.UTDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import live.eyo.app.analytics.model.ReportError;
import live.eyo.app.analytics.model.ReportEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.FieldMap;

public class ReportManager {
    private static final String TAG="ReportManager";

    private ReportApi reportApi;
    private static ReportManager instance;
    private AnalyticsDao database;
    private Context context;
    private ScheduledThreadPoolExecutor executor;
    private Runnable reportTask;

    /**
     * Items added since the last run started; guarded by the instance lock and reset by
     * reportTask.
     */
    private int reportCount = 0;
    /**
     * An upload starts when reportCount goes above this, so the fourth item triggers it while
     * counts 1 to 3 only store.
     */
    private final int uploadThreshold = 3;
    /**
     * A row is deleted once its errorCount passes this: failures 1 and 2 keep it with the count
     * saved, failure 3 deletes it, so each row is sent at most three times.
     */
    private final int maxRetryCount = 2;
    /**
     * Volatile so isUploading sees the worker thread's value from other threads.
     */
    private volatile boolean uploading = false;

    /**
     * When set, the worker ends the process with System.exit(0) after finishing a run.
     */
    private boolean exitWhenDone = false;


    /**
     * Parallel holders for one upload: json gets one object per event, events keeps the rows in
     * the same order so the outcome can be applied to each, and name is the form field key.
     */
    class ReportBatch {
        public JSONArray json;
        public List<ReportEvent>events;
        public String name;

        public ReportBatch(String name) {
            json = new JSONArray();
            events = new ArrayList<>();
            this.name = name;
        }
    }

    /**
     * Every upload goes to /app/rpt/ plus a path; this class uses errors, launch, stays, events
     * and device.
     */
    public interface ReportApi {
        @FormUrlEncoded
        @POST("/app/rpt/{path}")
        Call<BaseModel>postReport(@Path("path") String path, @FieldMap Map<String, Object> fields);
    }

    private ReportManager(Context context) {
        this.context = context;
        reportApi = RetrofitClient.getInstance().create(ReportApi.class);
        database = AnalyticsDao.getInstance(context);
        CallbackDispatcher.getInstance().register(this);

        // One worker thread, so runs of reportTask never overlap; runs queued by further adds
        // execute one after another, each reading the database again.
        executor = new ScheduledThreadPoolExecutor(1);

        reportTask = new Runnable() {
            @Override
            public void run() {
                uploading = true;
                synchronized (ReportManager.this) {
                    // Reset at the start, under the same lock addEvent and addError hold, so items
                    // added during the upload count toward the next run.
                    reportCount = 0;
                }

                // Only rows with state 0 are read.
                List<ReportEvent>allEventList = database.queryByState(0, ReportEvent.class);
                List<ReportError>allErrorList = database.queryByState(0, ReportError.class);

                if (allErrorList != null && allErrorList.size() > 0) {
                    sendErrors("errors", allErrorList);
                }
                if (allEventList != null && allEventList.size() > 0) {
                    ReportBatch openBatch = new ReportBatch("opens");
                    ReportBatch activityBatch = new ReportBatch("activitys");
                    ReportBatch customBatch = new ReportBatch("events");

                    // Type 0 goes to "opens" posted to launch, type 1 to "activitys" posted to
                    // stays, type 3 to "events" posted to events; rows of any other type get no
                    // batch and stay in the database untouched.
                    dispatchEvents(allEventList, openBatch, activityBatch, customBatch);
                    if (openBatch.json!=null && openBatch.json.length() > 0) {
                        sendEvents("launch", openBatch);
                    }
                    if (activityBatch.json!=null && activityBatch.json.length() > 0) {
                        sendEvents("stays", activityBatch);
                    }
                    if (customBatch.json!=null && customBatch.json.length() > 0) {
                        sendEvents("events", customBatch);
                    }
                }
                uploading = false;
                if (exitWhenDone) {
                    LogUtils.info("finish exit");
                    System.exit(0);
                }
            }

            // Posts one batch synchronously with the device id and, when the cache holds a
            // non-empty token, that token. A reCode of 200 deletes every row in the batch; any
            // other code or an Exception raises each row's errorCount and deletes the row once it
            // is above maxRetryCount.
            private void sendEvents(String path, ReportBatch batch) {
                Map<String, Object> body = new HashMap<>();
                body.put(batch.name, batch.json);
                String uuid = UTDevice.getUtdid(context);
                body.put("uuid", uuid);

                String token = (String) DataCache.getInstance().get("token");
                if (!TextUtils.isEmpty(token)) {
                    body.put("token", token);
                }
                int reCode;
                try {

                    // A null response body also ends in the Exception branch, through the
                    // NullPointerException from calling getReCode.
                    reCode = reportApi.postReport(path, body).execute().body().getReCode();

                } catch (Exception e) {
                    e.printStackTrace();
                    for (ReportEvent event : batch.events) {
                        event.errorCount++;
                        if (event.errorCount > maxRetryCount) {
                            //delete
                            database.deleteById(event.id, ReportEvent.class);
                        } else {
                            database.updateEvent(event);
                        }
                    }
                    return;
                } catch (Throwable t) {
                    for (ReportEvent event : batch.events) {
                        event.errorCount++;
                        if (event.errorCount > maxRetryCount) {
                            //delete
                            database.deleteById(event.id, ReportEvent.class);
                        } else {
                            database.updateEvent(event);
                        }
                    }
                    throw t;
                }
                if (reCode == 200) {
                    //success,delete
                    for (ReportEvent e : batch.events) {
                        database.deleteById(e.id, ReportEvent.class);
                    }
                } else {
                    //add times error
                    for (ReportEvent e : batch.events) {
                        e.errorCount++;
                        if (e.errorCount > maxRetryCount) {
                            //delete
                            database.deleteById(e.id, ReportEvent.class);
                        } else {
                            database.updateEvent(e);
                        }
                    }
                }
            }


            // Sends all pending errors in one "errors" array with the device id but no token.
            // errorCount is raised for every row before the code is checked; on 200 the rows are
            // deleted regardless, otherwise a row is deleted once its count passes maxRetryCount.
            private void sendErrors(String tag, List<ReportError>errorList) {
                JSONArray jsonArray = new JSONArray();

                for (ReportError error : errorList) {
                    jsonArray.put(buildErrorJson(error));
                }
                Map<String, Object> body = new HashMap<>();
                body.put("uuid", UTDevice.getUtdid(context));
                body.put("errors", jsonArray);
                int reCode;
                try {

                    reCode = reportApi.postReport(tag, body).execute().body().getReCode();

                } catch (Exception e) {
                    e.printStackTrace();
                    for (ReportError error : errorList) {
                        error.errorCount++;
                        if (error.errorCount > maxRetryCount) {
                            //delete
                            database.deleteById(error.id, ReportError.class);
                        } else {
                            database.updateError(error);
                        }
                    }
                    return;
                } catch (Throwable t) {
                    for (ReportError error : errorList) {
                        error.errorCount++;
                        if (error.errorCount > maxRetryCount) {
                            //delete
                            database.deleteById(error.id, ReportError.class);
                        } else {
                            database.updateError(error);
                        }
                    }
                    throw t;
                }
                for (ReportError error : errorList) {
                    error.errorCount++;
                }
                if (reCode == 200) {
                    //success,delete
                    for (ReportError error : errorList) {
                        database.deleteById(error.id, ReportError.class);
                    }
                } else {
                    //add times error
                    for (ReportError error : errorList) {
                        if (error.errorCount > maxRetryCount) {
                            //delete
                            database.deleteById(error.id, ReportError.class);
                        } else {
                            database.updateError(error);
                        }
                    }
                }
            }


        };
    }


    /**
     * Stores the application context, so the singleton holds no activity; later calls ignore their
     * argument.
     */
    public static synchronized ReportManager getInstance(Context context) {
        if (instance == null) {
            instance = new ReportManager(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * Null values are skipped, and a key whose value JSONObject rejects is logged and left out; a
     * null or empty map gives "{}".
     */
    public static String toJsonString(Map<String, Object> map) {

        JSONObject jsonObject = new JSONObject();
        if (null != map) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (null == entry.getValue())
                    continue;
                String key = entry.getKey();
                Object value = entry.getValue();
                try {
                    jsonObject.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObject.toString();
    }
    /**
     * Each event goes to at most one batch, chosen by its type; the same loop fills json and
     * events so their order matches.
     */
    private void dispatchEvents(List<ReportEvent> allEventList, ReportBatch openBatch, ReportBatch activityBatch, ReportBatch customBatch){
          for (ReportEvent event : allEventList) {
            switch (event.type) {
                case 0: {
                    openBatch.json.put(buildOpenJson(event));
                    openBatch.events.add(event);
                    break;
                }
                case 1: {
                    activityBatch.json.put(buildActivityJson(event));
                    activityBatch.events.add(event);
                    break;
                }
                case 3: {
                    customBatch.json.put(buildEventJson(event));
                    customBatch.events.add(event);
                    break;
                }
            }
        }
    }

    /**
     * Each builder catches JSONException from put and returns the fields added before it.
     */
    private JSONObject buildActivityJson( ReportEvent event){
        JSONObject jsonObject = new JSONObject();
        try {
        jsonObject.put("activityName", event.activityName);
        jsonObject.put("duration", event.duration);
        jsonObject.put("packageName", context.getPackageName());
        jsonObject.put("time", event.time);
    } catch (JSONException e) {
        e.printStackTrace();
    }
        return jsonObject;
    }
    private JSONObject buildEventJson(ReportEvent event){
        JSONObject jsonObject = new JSONObject();
        try {
        // eventParams is nested as an object built by mapToJsonObject, which drops null values; a
        // null map gives an empty object.
        jsonObject.put("eventParams", ReportManager.mapToJsonObject(event.eventParams));
        jsonObject.put("time",event.time );
        jsonObject.put("eventId", event.eventId);
        jsonObject.put("eventDuration", event.eventDuration);
    } catch (JSONException e) {
        e.printStackTrace();
    }
        return jsonObject;
    }
    private JSONObject buildOpenJson(ReportEvent event){
        JSONObject jsonObject = new JSONObject();
        try {
        jsonObject.put("packageName", context.getPackageName());
        // action is 1 for every open event.
        jsonObject.put("action", 1);
        jsonObject.put("time", event.time);
        jsonObject.put("activityName", event.activityName);
    } catch (JSONException e) {
        e.printStackTrace();
    }
    return jsonObject;
    }
    private Map<String, Object> buildDeviceInfo(){
        Map<String, Object> body = new HashMap<>();
        String uuid = UTDevice.getUtdid(context);
        body.put("uuid", uuid);
        body.put("channelId", AppMetaData.getChannelId(context));
        body.put("packageName", context.getPackageName());
        body.put("imei", DeviceInfo.getImei(context));
        body.put("imsi", DeviceInfo.getImsi(context));
        body.put("model", Build.MODEL);
        body.put("mac", DeviceInfo.getMacAddress(context));
        body.put("systemVer", Build.VERSION.RELEASE);
        body.put("resolution", DeviceInfo.getScreenResolution(context));
        body.put("devInfo", Build.DEVICE);
        body.put("fingerprint", Build.FINGERPRINT);
        body.put("releId", Build.ID);
        body.put("product", Build.PRODUCT);
        body.put("serial", Build.SERIAL);
        body.put("radioVer", Build.getRadioVersion());
        body.put("releTime", Build.VERSION.RELEASE);
        // A form field map takes no null value (such as imei without the phone permission).
        body.values().removeAll(Collections.singleton(null));
        return body;
    }
    private JSONObject buildErrorJson(ReportError error){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("time", error.time);
            jsonObject.put("errorMsg", error.errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  jsonObject;
    }

    /**
     * Same rules as toJsonString but returns the object itself.
     */
    public static JSONObject mapToJsonObject(Map<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        if (null != map) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (null == entry.getValue())
                    continue;
                String key = entry.getKey();
                Object value = entry.getValue();

                try {
                    jsonObject.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonObject;
    }

    /**
     * The event is stored before it is counted, so a later run picks it up even when no upload
     * starts now.
     */
    public synchronized void addEvent(ReportEvent reportEvent) {
        database.insertEvent(reportEvent);
        reportCount++;
        scheduleReport();
    }

    public synchronized void addError(String errorMsg) {
        ReportError error = new ReportError();
        error.errorMsg = errorMsg;
        error.time = System.currentTimeMillis();
        database.insertError(error);
        reportCount++;
        scheduleReport();
    }

    /**
     * The report text comes from CrashReporter.buildReport and is queued through addError like any
     * other error.
     */
    public void reportThrowable(Throwable e) {
        CrashReporter.getInstance(context);
        String errorMsg = CrashReporter.buildReport(context, e);
        addError(errorMsg);
    }

    /**
     * Sets the count one past the threshold so scheduleReport submits the task at once when the
     * network is available; otherwise nothing is queued until the next add.
     */
    public synchronized void forceReport() {
        reportCount = uploadThreshold + 1;
        scheduleReport();
    }

    /**
     * Callers hold the instance lock. Without a network nothing is queued and the count is kept,
     * so each later add tries again.
     */
    private void scheduleReport() {

        if (reportCount > uploadThreshold) {
            if(NetworkUtils.isNetworkAvailable(context)){

                executor.execute(reportTask);
            }

        }
    }

    public boolean isUploading() {
        return uploading;
    }

    private int failureCount = 0;

    public void uploadDeviceInfo() {
        String uuid = (String) DataCache.getInstance().get("UUID");
        String preChannelId = (String) DataCache.getInstance().get("preChannelId");
        String nextChannelId = AppMetaData.getChannelId(context);
        // Skips the request once a UUID is cached and the channel matches the one stored by the
        // last successful send.
        if (TextUtils.isEmpty(uuid) || !nextChannelId.equals(preChannelId)) {
            Map<String, Object> body = new HashMap<>();
            body = buildDeviceInfo();
            reportApi.postReport("device", body).enqueue(new BaseCallback<BaseModel>() {
                @Override
                public void onSuccess(BaseModel response) {
                    // Only reCode 200 writes the cache; a failed or rejected request writes
                    // nothing, so the next call sends again.
                    if (response.getReCode() == 200) {
                        DataCache.getInstance().put("UUID", UTDevice.getUtdid(context));
                        DataCache.getInstance().put("preChannelId", AppMetaData.getChannelId(context));
                        failureCount = 0;
                    }
                }

                @Override
                public void onError(int code, String msg) {

                }
            });
        }
    }

    public void setExitWhenDone(boolean exit) {
        exitWhenDone = exit;
    }
}
