package live.game;

import android.content.Context;

import retrofit2.Call;

public class BaseApiClient {

    protected Context appContext;

    public BaseApiClient(Context context) {
        if (context != null)
            appContext = context.getApplicationContext();
    }

    protected <T> void execute(Call<T> call, BaseCallback<T> callback) {
        call.enqueue(callback);
    }

    /**
     * The name the comment and post repositories call; the same as execute.
     */
    protected <T> void executeForTarget(Call<T> call, BaseCallback<T> callback) {
        execute(call, callback);
    }
}
