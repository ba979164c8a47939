package live.game;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ta.utdid2.device.UTDevice;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import live.eyo.app.App;
import live.eyo.app.ui.home.usercenter.LoginActivity;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * The app's one Retrofit: base URL from ApiConfig, the common form fields added to every form
 * POST, each reply's {reCode, reMsg, data, sign} envelope opened into the service method's model,
 * and callbacks run on the main thread. Calls answered with 401/402 are parked here and sent again
 * once the silent re-login succeeds.
 */
public class RetrofitClient {

    private static RetrofitClient instance;

    private final Retrofit retrofit;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<CallbackHolder<?>> pendingCalls = new ArrayList<>();

    public static synchronized RetrofitClient getInstance() {
        if (instance == null) {
            instance = new RetrofitClient();
        }
        return instance;
    }

    private RetrofitClient() {
        rememberDeviceIds();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        return chain.proceed(addCommonParams(chain.request()));
                    }
                })
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(ApiConfig.getApiBaseUrl())
                .client(client)
                .addConverterFactory(new EnvelopeConverterFactory())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();
    }

    public <S> S create(Class<S> service) {
        return retrofit.create(service);
    }

    /**
     * Parks a call answered with 401/402 until the re-login ends.
     */
    public void addPendingCall(CallbackHolder<?> holder) {
        synchronized (pendingCalls) {
            pendingCalls.add(holder);
        }
    }

    /**
     * After a successful login: sends every parked call again (with the new token).
     */
    public void refreshAfterLogin() {
        for (CallbackHolder<?> holder : takePendingCalls()) {
            resend(holder);
        }
    }

    /**
     * After a failed login: the parked calls fail, and the user is sent to log in.
     */
    public void refreshAfterError() {
        List<CallbackHolder<?>> calls = takePendingCalls();
        if (calls.isEmpty()) {
            return;
        }
        for (CallbackHolder<?> holder : calls) {
            holder.callback.onError(BaseCallback.CODE_TOKEN_EXPIRED, "登录状态过期");
        }
        handleLoginExpired();
    }

    /**
     * Forgets the login and opens the login screen. Runs on the main thread.
     */
    public void handleLoginExpired() {
        DataCache.getInstance().remove("token");
        DataCache.getInstance().remove("UserInfo");
        Context context = App.getAppContext();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private List<CallbackHolder<?>> takePendingCalls() {
        synchronized (pendingCalls) {
            List<CallbackHolder<?>> calls = new ArrayList<>(pendingCalls);
            pendingCalls.clear();
            return calls;
        }
    }

    private static <T> void resend(CallbackHolder<T> holder) {
        holder.call.clone().enqueue(holder.callback);
    }

    /**
     * The device id and channel that the common fields (and UploadApi) read from DataCache.
     */
    private static void rememberDeviceIds() {
        Context context = App.getAppContext();
        DataCache cache = DataCache.getInstance();
        if (context == null || cache == null) {
            return;
        }
        if (TextUtils.isEmpty((String) cache.get("HeaderUUID"))) {
            cache.put("HeaderUUID", UTDevice.getUtdid(context));
        }
        cache.put("channelId", AppMetaData.getChannelId(context));
    }

    /**
     * A form POST (or a POST with no body) gets token, uuid, channelId, apiVer and gamePlatform,
     * unless it carries them itself. Multipart bodies add their own (UploadApi).
     */
    static Request addCommonParams(Request request) throws IOException {
        RequestBody body = request.body();
        if (!"POST".equals(request.method())
                || (body != null && !(body instanceof FormBody) && body.contentLength() != 0)) {
            return request;
        }
        FormBody.Builder form = new FormBody.Builder();
        Set<String> names = new HashSet<>();
        if (body instanceof FormBody) {
            FormBody fields = (FormBody) body;
            for (int i = 0; i < fields.size(); i++) {
                form.addEncoded(fields.encodedName(i), fields.encodedValue(i));
                names.add(fields.name(i));
            }
        }
        for (Map.Entry<String, String> field : commonParams().entrySet()) {
            if (!names.contains(field.getKey())) {
                form.add(field.getKey(), field.getValue());
            }
        }
        return request.newBuilder().post(form.build()).build();
    }

    private static Map<String, String> commonParams() {
        DataCache cache = DataCache.getInstance();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("token", cache == null ? "" : (String) cache.get("token", ""));
        params.put("uuid", cache == null ? "" : (String) cache.get("HeaderUUID", ""));
        params.put("channelId", cache == null ? "" : (String) cache.get("channelId", ""));
        params.put("apiVer", "1");
        params.put("gamePlatform", "android");
        return params;
    }

    /**
     * Opens a reply envelope as ApiResponse.parseResponse does (3DES key from the RSA sign, with
     * the server's public key) and gives the service method's model, carrying reCode, reMsg and
     * the decrypted data text.
     */
    static class EnvelopeConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                                Retrofit retrofit) {
            final Class<?> modelType = getRawType(type);
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody body) throws IOException {
                    try {
                        return open(body.string(), modelType);
                    } finally {
                        body.close();
                    }
                }
            };
        }

        static Object open(String json, Class<?> modelType) throws IOException {
            ApiResponse envelope = new ApiResponse();
            envelope.parseResponse(json, modelType);
            Object model = envelope.parsedData;
            if (model == null) {
                try {
                    model = modelType.newInstance();
                } catch (Exception e) {
                    throw new IOException("no model " + modelType.getName(), e);
                }
            }
            if (model instanceof BaseModel) {
                BaseModel baseModel = (BaseModel) model;
                baseModel.setReCode(envelope.resultCode);
                baseModel.setReMsg(envelope.message);
                baseModel.data = envelope.data;
            }
            return model;
        }
    }
}
