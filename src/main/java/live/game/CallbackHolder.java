/*
 * Pairs a Retrofit call with its callback so BaseCallback can queue it during re-login.
 */
package live.game;

import retrofit2.Call;

public class CallbackHolder<T> {


    public Call<T> call;
    public BaseCallback<T> callback;


    public CallbackHolder(Call<T> call, BaseCallback<T> callback) {
        this.call = call;
        this.callback = callback;
    }


}
