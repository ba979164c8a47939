package live.game;

/**
 * Pairs a parked call with its callback in RetrofitClient's pending list.
 */
public class CallbackHolder<T> {


    public ApiCall<T> call;
    public BaseCallback<T> callback;


    public CallbackHolder(ApiCall<T> call, BaseCallback<T> callback) {
        this.call = call;
        this.callback = callback;
    }


}
