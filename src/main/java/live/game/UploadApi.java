/*
 * Sends multipart form uploads: a game comment with pictures, a product with pictures, or a single
 * file. Each public method builds a MultipartBody from a string map plus file paths, posts it
 * through UploadService, and relays the result through CallbackDispatcher to the named success or
 * error action. Every body receives the same common fields (token, uuid, channelId, apiVer,
 * gamePlatform), read from DataCache at build time and added before the file parts.
 */
package live.game;

import android.content.Context;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 游戏上传相关
 */
public class UploadApi extends BaseApiClient {

    /**
     * Shared instance created by the first getInstance call, using that call's Context.
     */
    private static UploadApi instance;
    private UploadService uploadService;

    private UploadApi(Context context) {
        super(context);
        uploadService = RetrofitClient.getInstance().create(UploadService.class);
    }

    /**
     * Only the first call constructs the client; later Contexts are not used.
     */
    public synchronized static UploadApi getInstance(Context context) {
        if (instance == null) {
            synchronized (UploadApi.class) {
                if (instance == null) {
                    instance = new UploadApi(context);
                }
            }
        }
        return instance;
    }

    /**
     * Pictures become parts pic0, pic1, and so on in list order; success passes only target.
     */
    public void submitGameComment(final Object target, Map<String, String> map, List<String> pathList, final String successAction, final String errorAction) {
        execute(uploadService.postGameComment(buildPicBody(map, pathList)), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel model) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    public void submitProduct(final Object target, Map<String, String> map, List<String> mListPath, final String successAction, final String errorAction) {
        execute(uploadService.postProduct(buildPicBody(map, mListPath)), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel model) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * Unlike the two picture uploads, success forwards model.data, so the handler receives
     * whatever the server returns in data.
     */
    public void uploadFile(final Object target, Map<String, String> params, String filePic, final String successAction, final String errorAction) {
        execute(uploadService.uploadFile(buildFileBody(params, filePic)), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel model) {
                CallbackDispatcher.getInstance().invokeCallbacks(successAction, target, true, model.data);
            }

            @Override
            public void onError(int status, String error) {
                CallbackDispatcher.getInstance().invokeCallbacks(errorAction, target, true, status, error);
            }
        });
    }

    /**
     * Form fields come first, then one part named file, whose filename is the path's last segment
     * and whose content type is guessed from that name.
     */
    private MultipartBody buildFileBody(Map<String, String> params, String path) {
        MultipartBody.Builder TypedFile = new MultipartBody.Builder().setType(MultipartBody.FORM);
        buildTypedFile(TypedFile, params);
        File picFile = new File(path);
        RequestBody picFileBody = RequestBody.create(MediaType.parse(guessMimeType(picFile.getName())), picFile);
        TypedFile.addFormDataPart("file", picFile.getName(), picFileBody);
        return TypedFile.build();
    }


    /**
     * Parts are numbered by list index, so paths a.jpg and b.png become pic0 and pic1 with those
     * filenames; an empty list adds no file parts.
     */
    private MultipartBody buildPicBody(Map<String, String> map, List<String> mPathList) {
        MultipartBody.Builder TypedFile = new MultipartBody.Builder().setType(MultipartBody.FORM);
        buildTypedFile(TypedFile, map);
        for (int i = 0; i < mPathList.size(); i++) {
            File picFile = new File(mPathList.get(i));
            RequestBody picFileBody = RequestBody.create(MediaType.parse(guessMimeType(picFile.getName())), picFile);
            TypedFile.addFormDataPart("pic" + i, picFile.getName(), picFileBody);
        }
        return TypedFile.build();
    }

    /**
     * A null map is replaced by an empty HashMap so the common fields are still sent; a non-null
     * map is modified in place, and the caller sees the added keys afterwards.
     */
    private void buildTypedFile(MultipartBody.Builder builder, Map<String, String> map) {
        if (map == null) {
            map = new HashMap<>();
        }
        map = addCommonParams(map);
        String key;
        for (Object o : map.keySet()) {
            key = (String) o;
            // Each field becomes a bare form-data part with only a Content-Disposition header and
            // no content type.
            builder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""),
                    RequestBody.create(null, map.get(key)));
        }
    }

    /**
     * These puts overwrite any caller value under the same five keys, so the values below always
     * win in the sent body.
     */
    private Map<String, String> addCommonParams(Map<String, String> map) {
        String token = (String) DataCache.getInstance().get("token", "");
        String uuid = (String) DataCache.getInstance().get("HeaderUUID", "");
        String channel = (String) DataCache.getInstance().get("channelId", "");
        map.put("token", token);
        map.put("uuid", uuid);
        map.put("channelId", channel);
        map.put("apiVer", "1");
        map.put("gamePlatform", "android");
        return map;
    }

    /**
     * 获取文件MimeType
     *
     * @param fileUrl 文件名
     * @return MimeType，无法识别时为 application/octet-stream
     */
    private String guessMimeType(String fileUrl) {
        // The JDK file-name map decides by the name alone; the file's content is never read.
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentTypeFor = fileNameMap.getContentTypeFor(fileUrl);
        if (contentTypeFor == null) {
            contentTypeFor = "application/octet-stream";
        }
        return contentTypeFor;
    }

    /**
     * 游戏上传接口
     */
    public interface UploadService {
        /**
         * 发布商品
         */
        @POST("/app/gameFour/publishProduct")
        Call<BaseModel> postProduct(@Body MultipartBody body);

        /**
         * 发布游戏评论
         */
        @POST("/app/game3rd/publishGameComment")
        Call<BaseModel> postGameComment(@Body MultipartBody body);

        /**
         * 上传文件
         */
        @POST("/app/user/upload")
        Call<BaseModel> uploadFile(@Body MultipartBody body);
    }
}
