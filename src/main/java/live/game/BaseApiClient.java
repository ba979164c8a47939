package live.game;

import android.content.Context;

public class BaseApiClient {

    protected Context appContext;

    public BaseApiClient(Context context) {
        if (context != null)
            appContext = context.getApplicationContext();
    }

    protected <T> void execute(ApiCall<T> call, BaseCallback<T> callback) {
        call.enqueue(callback);
    }
}
