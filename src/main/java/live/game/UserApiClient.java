/*
 * Wraps the user-account endpoints of a Retrofit service behind one shared client and turns each
 * server reply into named callback events. Each network method builds a Call from the nested
 * UserService and hands it to the inherited execute with a BaseCallback. When the call completes,
 * the callback calls CallbackDispatcher with the caller's success or error event name and target;
 * error events always carry the code and message. Several success paths also update the DataCache
 * entries "UserInfo", "SpinnerUser", "luckDrawBase" or "isSign", so cached profile, wallet,
 * experience and remembered-account data follow the server. login is the hub: it stores the
 * password, caches the user, remembers the account, then triggers fetchWallet and a RetrofitClient
 * refresh.
 */
package live.game;

import android.content.Context;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.Map;

import live.eyo.app.ui.home.usercenter.model.CouponParse;
import live.eyo.app.ui.home.usercenter.model.LotteryDishModel;
import live.eyo.app.ui.home.usercenter.model.LotteryResultModel;
import live.eyo.app.ui.home.usercenter.model.PersonalWalletModel;
import live.eyo.app.ui.home.usercenter.model.PrizeItemParse;
import live.eyo.app.ui.home.usercenter.model.ProxyCurrencyParse;
import live.eyo.app.ui.home.usercenter.model.RealNameInfo;
import live.eyo.app.ui.home.usercenter.model.SignModel;
import live.eyo.app.ui.home.usercenter.model.SpinnerUserInfo;
import live.eyo.app.ui.home.usercenter.model.TaskItemModel;
import live.eyo.app.ui.home.usercenter.model.TransactionRecordParse;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.webviewroute.Response;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Kept as a single static instance reached through getInstance; the Context passed there only goes
 * to BaseApiClient, which keeps that Context's application context, or null when the Context is
 * null.
 */
public class UserApiClient extends BaseApiClient {

    /**
     * Created by the first getInstance call and reused by every later caller.
     */
    private static UserApiClient instance;

    public final int serviceType = 2;

    /**
     * UserService proxy created once in the constructor; every request method starts its Call from
     * it.
     */
    private UserService service;

    /**
     * Reports whether a login request is in flight: login sets the flag before enqueuing, and both
     * of its callbacks clear it.
     */
    public synchronized boolean getLoggingIn() {
        return loggingIn;
    }

    /**
     * Lets callers set or clear the in-flight login flag directly, under the same instance lock as
     * the getter and login.
     */
    public synchronized void setLoggingIn(boolean loggingIn) {
        this.loggingIn = loggingIn;
    }

    /**
     * Starts false and is true from the start of login until that request's success or error
     * callback runs.
     */
    private boolean loggingIn = false;

    /**
     * Private, so instances only come from getInstance; the UserService proxy is built here once
     * and reused by every request method.
     */
    private UserApiClient(Context context) {
        super(context);
        service = RetrofitClient.getInstance().create(UserService.class);
    }

    /**
     * Returns the one shared client and builds it on the first call only. The Context matters only
     * then, so a later call with a different Context still gets the first instance.
     */
    public static synchronized UserApiClient getInstance(Context context) {
        if (instance == null) {
            synchronized (UserApiClient.class) {
                if (instance == null)
                    instance = new UserApiClient(context);
            }
        }

        return instance;
    }

    /**
     * Logins started since the last successful one; BaseCallback stops the silent re-login after 3.
     */
    private int pendingCount = 0;

    /**
     * Read under the instance lock, which login also holds while it increments the count.
     */
    public synchronized int getPendingCount() {
        return pendingCount;
    }

    /**
     * Re-runs login with the credentials cached under "UserInfo". The phone number is preferred
     * and the user name is the fallback; when both are empty nothing is sent. Expects a cached
     * UserInfo, because its fields are read without a null check. The password comes from getPwd,
     * which holds what login or changePassword last stored with setPwd. It passes null for the
     * target and for both event names.
     */
    public void autoLogin() {
        DataCache mDataCache = DataCache.getInstance();
        UserInfo mUserInfo = (UserInfo) mDataCache.get("UserInfo");
        if (!TextUtils.isEmpty(mUserInfo.phone)) {
            login(null,
                    mUserInfo.phone, mUserInfo.getPwd(), null, null);
        } else if (!TextUtils.isEmpty(mUserInfo.uName)) {
            login(null,
                    mUserInfo.uName, mUserInfo.getPwd(), null, null);
        }
    }

    /**
     * Marks a login as running, counts it and enqueues the request. The lock covers only this
     * setup, because execute enqueues and returns before the reply arrives. The callbacks later
     * use the account and password captured as final parameters.
     */
    public synchronized void login(final Object target,
                                   final String account,
                                   final String password,
                                   final String successEvent,
                                   final String errorEvent) {
        loggingIn = true;
        // The count is not reset on error, so consecutive failures keep adding: three failed
        // attempts in a row leave it at 3, and only a later success brings it back to 0.
        ++pendingCount;
        execute(service.login(account, password), new BaseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo result) {
                pendingCount = 0;
                // The typed password is stored on the returned user before caching, because the
                // server reply is not relied on for it and autoLogin reads it back through getPwd.
                result.setPwd(password);
                // Caching comes before the success event so handlers that read "UserInfo" see the
                // new user. It also lets fetchWallet below merge wallet data into this cached
                // object.
                DataCache.getInstance().put("UserInfo", result);
                CallbackDispatcher.getInstance().invokeCallbacks(successEvent,
                        target,
                        true,
                        result);
                // Remembers the account under the string that was typed (phone or name), not a
                // server field, so the remembered list mirrors what was entered.
                saveSpinnerUser(result.uid, account, password);
                loggingIn = false;
                // Runs only after the cache put above, because fetchWallet's callback attaches
                // wallet data to whatever UserInfo is cached when the reply arrives.
                fetchWallet("", "", "");
                // The RetrofitClient refresh is posted to the main thread instead of running
                // inline in this callback.
                CallbackDispatcher.getInstance().postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        RetrofitClient.getInstance().refreshAfterLogin();
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                // Clears the flag before dispatching, so an error handler that checks getLoggingIn
                // sees false; pendingCount is left as it is.
                loggingIn = false;
                CallbackDispatcher.getInstance().invokeCallbacks(errorEvent,
                        target,
                        true,
                        errorCode, message);
                // Mirrors the success path with a main-thread RetrofitClient hook, here
                // refreshAfterError.
                CallbackDispatcher.getInstance().postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        RetrofitClient.getInstance().refreshAfterError();
                    }
                });
            }
        });
    }

    /**
     * Posts arbitrary form fields to /app/{prefix}/{suffix}. The reply body is not read, so
     * success only fires the event for the target, with no payload.
     */
    public void postGenericForm(final Object target,
                                final String prefix,
                                final String suffix,
                                final Map<String, String> params,
                                final String onSuccess,
                                final String onError) {
        execute(service.postForm(prefix, suffix, params), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                CallbackDispatcher.getInstance().invokeCallbacksForTarget(onSuccess,
                        target,
                        true);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * Asks the server to send a code to phoneNumber, with type passed through as the form field
     * "type". Success carries nothing back and nothing is cached.
     */
    public void sendVerifyCode(final Object target,
                               String phoneNumber,
                               final String type,
                               final String onSuccess,
                               final String onError) {
        execute(service.sendVerifyCode(phoneNumber, type), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                CallbackDispatcher.getInstance().invokeCallbacksForTarget(onSuccess,
                        target,
                        true);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * Loads the wallet and folds it into cached state instead of returning it: the success event
     * has no payload, so handlers read the result from DataCache.
     */
    public void fetchWallet(final Object target,
                            final String onSuccess,
                            final String onError) {
        execute(service.getWallet(), new BaseCallback<PersonalWalletModel>() {
            @Override
            public void onSuccess(PersonalWalletModel result) {
                DataCache cache = DataCache.getInstance();
                // luckDrawBase gets its own cache entry, separate from the merged UserInfo, and is
                // stored even when no user is cached.
                cache.put("luckDrawBase", result.luckDrawBase);
                UserInfo mUserInfo = (UserInfo) cache.get("UserInfo");
                // With no cached user, only luckDrawBase is kept; the "UserInfo" entry is still
                // written back with what was read, and the success event still fires.
                if (mUserInfo != null) {
                    mUserInfo.setAccount(result);
                }
                cache.put("UserInfo", mUserInfo);
                CallbackDispatcher.getInstance().invokeCallbacksForTarget(onSuccess,
                        target,
                        true);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * Follows the same cache-merge pattern as fetchWallet: the returned UserInfo is never cached
     * itself and is only passed to setUserLevel on the cached user.
     */
    public void fetchUserLevel(final Object target,
                               final String onSuccess,
                               final String onError) {
        execute(service.getUserLevel(), new BaseCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo result) {
                DataCache cache = DataCache.getInstance();
                UserInfo mUserInfo = (UserInfo) cache.get("UserInfo");
                if (mUserInfo != null) {
                    mUserInfo.setUserLevel(result);
                }
                cache.put("UserInfo", mUserInfo);
                CallbackDispatcher.getInstance().invokeCallbacksForTarget(onSuccess,
                        target,
                        true);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * prefix fills the last path segment under /app/transEyo/, so one method serves several record
     * listings. The parsed page goes to the success event unchanged.
     */
    public void fetchTransactions(final Object target,
                                  final String prefix,
                                  final String gameId,
                                  int pageSize, int pageNumber,
                                  final String onSuccess,
                                  final String onError) {
        execute(service.getTransactionRecords(prefix, gameId, pageSize, pageNumber), new BaseCallback<TransactionRecordParse>() {
            @Override
            public void onSuccess(TransactionRecordParse result) {
                CallbackDispatcher.getInstance().invokeCallbacks(onSuccess,
                        target,
                        true,
                        result);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * A paged list request; pageSize and pageNumber go straight into form fields with no range
     * checks here, and nothing is cached.
     */
    public void fetchProxyCurrency(final Object target,
                                   int pageSize, int pageNumber,
                                   final String onSuccess,
                                   final String onError) {
        execute(service.getProxyCurrencyList(pageSize, pageNumber), new BaseCallback<ProxyCurrencyParse>() {
            @Override
            public void onSuccess(ProxyCurrencyParse result) {
                CallbackDispatcher.getInstance().invokeCallbacks(onSuccess,
                        target,
                        true,
                        result);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * couponUsedType is forwarded unchanged as a form field alongside the paging values; the
     * parsed CouponParse is the event payload.
     */
    public void fetchCoupons(final Object target,
                             int pageSize, int pageNumber,
                             int couponUsedType,
                             final String onSuccess,
                             final String onError) {
        execute(service.getUserCoupons(pageSize, pageNumber, couponUsedType), new BaseCallback<CouponParse>() {
            @Override
            public void onSuccess(CouponParse result) {
                CallbackDispatcher.getInstance().invokeCallbacks(onSuccess,
                        target,
                        true,
                        result);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * Paged like fetchProxyCurrency; the success event receives the whole PrizeItemParse.
     */
    public void fetchPrizes(final Object target,
                            int pageSize, int pageNumber,
                            final String onSuccess,
                            final String onError) {
        execute(service.getUserPrizeList(pageSize, pageNumber), new BaseCallback<PrizeItemParse>() {
            @Override
            public void onSuccess(PrizeItemParse result) {
                CallbackDispatcher.getInstance().invokeCallbacks(onSuccess,
                        target,
                        true,
                        result);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * On success it marks "isSign" in the cache and applies the awarded experience and points
     * locally before the event fires. The event's two ints (experience, then points) are therefore
     * already reflected in the cached user when handlers run.
     */
    public void signIn(final Object target,
                       final String onSuccess,
                       final String onError) {
        execute(service.userSign(), new BaseCallback<SignModel>() {
            @Override
            public void onSuccess(SignModel result) {
                DataCache.getInstance().put("isSign", true);
                addExpAndPoints(result.expValue, result.pointsValue);
                CallbackDispatcher.getInstance().invokeCallbacks(onSuccess,
                        target,
                        true,
                        result.expValue, result.pointsValue);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * A read-only lookup: nothing is cached, and the RealNameInfo goes straight to the success
     * event.
     */
    public void fetchRealNameInfo(final Object target,
                                  final String onSuccess,
                                  final String onError) {
        execute(service.getAuthenticationInfo(), new BaseCallback<RealNameInfo>() {
            @Override
            public void onSuccess(RealNameInfo result) {
                CallbackDispatcher.getInstance().invokeCallbacks(onSuccess,
                        target,
                        true,
                        result);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * Sends name and identity as the form fields realName and idCard. The cached user is not
     * changed on success.
     */
    public void submitRealName(final Object target,
                               String name,
                               String identity,
                               final String onSuccess,
                               final String onError) {
        execute(service.submitAuthentication(name, identity), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                CallbackDispatcher.getInstance().invokeCallbacksForTarget(onSuccess,
                        target,
                        true);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * Neither lottery call caches anything; each hands its parsed model straight to the success
     * event.
     */
    public void fetchLotteryDishes(final Object target,
                                   final String onSuccess,
                                   final String onError) {
        execute(service.getLotteryItems(), new BaseCallback<LotteryDishModel>() {
            @Override
            public void onSuccess(LotteryDishModel result) {
                CallbackDispatcher.getInstance().invokeCallbacks(onSuccess,
                        target,
                        true,
                        result);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * A bodiless POST whose LotteryResultModel is forwarded unchanged.
     */
    public void startLottery(final Object target,
                             final String onSuccess,
                             final String onError) {
        execute(service.startLottery(), new BaseCallback<LotteryResultModel>() {
            @Override
            public void onSuccess(LotteryResultModel result) {
                CallbackDispatcher.getInstance().invokeCallbacks(onSuccess,
                        target,
                        true,
                        result);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * A bodiless POST whose success carries no payload; cached wallet data is left as it was.
     */
    public void exchangeBalance(final Object target,
                                final String onSuccess,
                                final String onError) {
        execute(service.exchangeBalance(), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                CallbackDispatcher.getInstance().invokeCallbacksForTarget(onSuccess,
                        target,
                        true);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * Sends only task.taskId, so task must be non-null. On success, the experience and points
     * added locally come from the task the caller passed, not from the reply, and that same task
     * object is the event payload.
     */
    public void receiveTaskPoints(final Object target,
                                  final TaskItemModel task,
                                  final String onSuccess,
                                  final String onError) {
        execute(service.claimTaskPoints(task.taskId), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                addExpAndPoints(task.expValue, task.pointsValue);
                CallbackDispatcher.getInstance().invokeCallbacks(onSuccess,
                        target,
                        true,
                        task);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * The caller's Response is handed back unchanged as the first event argument on both outcomes,
     * so the handler gets the object it started with. On success, result.data follows it as is.
     */
    public void fetchVipRights(final Object target,
                               final Response response,
                               final String onSuccess,
                               final String onError) {
        execute(service.getVipRights(), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                CallbackDispatcher.getInstance().invokeCallbacks(onSuccess,
                        target,
                        true,
                        response, result.data);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        response, errorCode, message);
            }
        });
    }

    /**
     * Passes only result.data to the success event and leaves its shape to the handler.
     */
    public void fetchWelfareTip(final Object target,
                                final String onSuccess,
                                final String onError) {
        execute(service.getWelfareTip(), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                CallbackDispatcher.getInstance().invokeCallbacks(onSuccess,
                        target,
                        true,
                        result.data);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * level becomes the form field rightsLevel. Otherwise it is shaped like fetchVipRights, with
     * Response first on both outcomes.
     */
    public void receiveVipRights(final Object target,
                                 final Response response,
                                 int level,
                                 final String onSuccess,
                                 final String onError) {
        execute(service.claimVipRights(level), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                CallbackDispatcher.getInstance().invokeCallbacks(onSuccess,
                        target,
                        true,
                        response, result.data);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        response, errorCode, message);
            }
        });
    }

    /**
     * Adds to the cached user's counters, then asks checkExpUpdate whether the change needs an
     * update; for example, expValue 40 with addExp 10 becomes 50 before the check. The cache is
     * rewritten either way, and "ExpUpdate" fires only when the check returns true. Needs a cached
     * UserInfo, because the fields are written without a null check.
     */
    private void addExpAndPoints(int addExp, int addPoints) {
        UserInfo mUserInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        mUserInfo.expValue += addExp;
        mUserInfo.pointsValue += addPoints;
        boolean update = mUserInfo.checkExpUpdate();
        DataCache.getInstance().put("UserInfo", mUserInfo);
        if (update) {
            CallbackDispatcher.getInstance().invokeCallbacksOnThread("ExpUpdate", true);
        }
    }

    /**
     * Checks a code for the given phone and type on the server. Success carries no payload and
     * nothing is cached.
     */
    public void verifySmsCode(final Object target,
                              String phoneNumber,
                              String type,
                              String code,
                              final String onSuccess,
                              final String onError) {
        execute(service.checkSmsCode(phoneNumber, type, code), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                CallbackDispatcher.getInstance().invokeCallbacksForTarget(onSuccess,
                        target,
                        true);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * After the server accepts, the cached user is patched according to type. "updateAccountUI" is
     * then fired before the caller's own success event, so shared account views refresh first.
     */
    public void bindAccount(final Object target,
                            final String account,
                            final String newPassword,
                            final String code,
                            final int type,
                            final String onSuccess,
                            final String onError) {
        execute(service.bindUBind(account, type, newPassword, code), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                UserInfo mUserInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
                // Type 11 stores account as uName and rewrites the matching remembered entry. Type
                // 21 stores account as phone. Type 22 clears phone and rewrites the remembered
                // entry with uName. Any other type changes no field.
                if (type == 11) {
                    mUserInfo.uName = account;
                    updateSpinnerUserPhone(mUserInfo.uid, mUserInfo.uName);
                } else if (type == 21) {
                    mUserInfo.phone = account;
                } else if (type == 22) {
                    mUserInfo.phone = "";
                    updateSpinnerUserPhone(mUserInfo.uid, mUserInfo.uName);
                }
                // Written back for every type, including those that changed nothing; this needs a
                // cached UserInfo, because its fields are set without a null check.
                DataCache.getInstance().put("UserInfo", mUserInfo);
                CallbackDispatcher.getInstance().invokeCallbacksOnThread("updateAccountUI",
                        true);
                CallbackDispatcher.getInstance().invokeCallbacksForTarget(onSuccess,
                        target,
                        true);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * On success, the new password replaces the cached one and the remembered entry is saved again
     * under username, which moves it to the front of the list. With no cached user, only the event
     * fires.
     */
    public void changePassword(final Object target,
                               final String username,
                               String password,
                               final String newPassword,
                               String code,
                               final String onSuccess,
                               final String onError) {
        execute(service.updatePassword(username, password, newPassword, code), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                DataCache mDataCache = DataCache.getInstance();
                UserInfo mUserInfo = (UserInfo) mDataCache.get("UserInfo");
                if (mUserInfo != null) {
                    mUserInfo.setPwd(newPassword);
                    mDataCache.put("UserInfo", mUserInfo);
                    saveSpinnerUser(mUserInfo.uid, username, newPassword);
                }
                CallbackDispatcher.getInstance().invokeCallbacksForTarget(onSuccess,
                        target,
                        true);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * All three fields are sent whatever the action is, but only the one that action selects is
     * applied locally. Any other action still writes the cached user back and fires success.
     */
    public void updateProfile(final Object target,
                              final String action,
                              final String introduction,
                              final String nickname,
                              final String onSuccess,
                              final String onError) {
        execute(service.updateUserInfo(action, introduction, nickname), new BaseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                UserInfo mUserInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
                // action "0" updates the nickname, "1" the introduction
                if ("0".equals(action)) {
                    mUserInfo.nickname = nickname;
                } else if ("1".equals(action)) {
                    mUserInfo.introduce = introduction;
                }
                DataCache.getInstance().put("UserInfo", mUserInfo);
                CallbackDispatcher.getInstance().invokeCallbacksForTarget(onSuccess,
                        target,
                        true);
            }

            @Override
            public void onError(int errorCode, String message) {
                CallbackDispatcher.getInstance().invokeCallbacks(onError,
                        target,
                        true,
                        errorCode, message);
            }
        });
    }

    /**
     * Finds remembered entries equal to a probe built from uid alone and sets their phone to the
     * given value, so matching depends on how SpinnerUserInfo.equals treats a uid-only probe. When
     * nothing matches, the list from getOrDefault is put back unchanged.
     */
    private void updateSpinnerUserPhone(String uid, String uname) {
        DataCache mDataCache = DataCache.getInstance();
        LinkedList<SpinnerUserInfo> users = (LinkedList<SpinnerUserInfo>) mDataCache.getOrDefault("SpinnerUser", new LinkedList<SpinnerUserInfo>());
        SpinnerUserInfo target = new SpinnerUserInfo(uid);
        for (SpinnerUserInfo user : users) {
            if (user.equals(target)) {
                user.setPhone(uname);
            }
        }
        mDataCache.put("SpinnerUser", users);
    }

    // Moves the account to the front of the remembered list, keeping at most 5 entries
    private void saveSpinnerUser(String uid, String username, String password) {
        DataCache mDataCache = DataCache.getInstance();
        LinkedList<SpinnerUserInfo> users = (LinkedList<SpinnerUserInfo>) mDataCache.getOrDefault("SpinnerUser", new LinkedList<SpinnerUserInfo>());
        SpinnerUserInfo user = new SpinnerUserInfo(uid, username, password);
        // Removal uses SpinnerUserInfo.equals, so the entry replaced is whichever one equals the
        // new object; the stored password is the one passed in.
        users.remove(user);
        users.addFirst(user);
        // With remembered A,B,C,D,E, saving C gives C,A,B,D,E and nothing is dropped. Saving a new
        // F gives F,A,B,C,D,E (six entries), and removeLast drops E.
        if (users.size() > 5)
            users.removeLast();
        mDataCache.put("SpinnerUser", users);
    }

    /**
     * Paths start with a slash, so Retrofit resolves them against the host of the base URL and
     * drops any path the base URL has. Methods marked FormUrlEncoded send their Field values as a
     * form body; the rest are POSTs with no body.
     */
    public interface UserService {
        @FormUrlEncoded
        @POST("/app/loginEyo/login")
        Call<UserInfo> login(@Field("uName") String account,
                                @Field("pwd") String password);

        /**
         * Both path segments are substituted into the URL and URL-encoded by Retrofit, because
         * encoded is not set; each map entry becomes one form field.
         */
        @FormUrlEncoded
        @POST("/app/{path1}/{path2}")
        Call<BaseModel> postForm(@Path("path1") String path1,
                                    @Path("path2") String path2,
                                    @FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST("/app/verificationEyo/verifycode")
        Call<BaseModel> sendVerifyCode(@Field("phone") String phoneNumber,
                                          @Field("type") String type);

        @POST("/app/transEyo/myPurse")
        Call<PersonalWalletModel> getWallet();

        @POST("/app/userinfoEyo/getUserLevel")
        Call<UserInfo> getUserLevel();

        /**
         * The path segment picks which /app/transEyo/ listing is fetched, while gameId and the
         * paging values go in the form.
         */
        @FormUrlEncoded
        @POST("/app/transEyo/{path}")
        Call<TransactionRecordParse> getTransactionRecords(@Path("path") String path,
                                                              @Field("gameId") String gameId,
                                                              @Field("pageSize") int pageSize,
                                                              @Field("pageNumber") int pageNumber);

        @FormUrlEncoded
        @POST("/app/transEyo/getProxyCurrencyList")
        Call<ProxyCurrencyParse> getProxyCurrencyList(@Field("pageSize") int pageSize,
                                                         @Field("pageNumber") int pageNumber);

        @FormUrlEncoded
        @POST("/app/user3rd/getUserCoupons")
        Call<CouponParse> getUserCoupons(@Field("pageSize") int pageSize,
                                            @Field("pageNumber") int pageNumber,
                                            @Field("couponUsedType") int couponUsedType);

        @FormUrlEncoded
        @POST("/app/points/getUserPrizeList")
        Call<PrizeItemParse> getUserPrizeList(@Field("pageSize") int pageSize,
                                                 @Field("pageNumber") int pageNumber);

        @POST("/app/taskEyo/userSign")
        Call<SignModel> userSign();

        @FormUrlEncoded
        @POST("/app/user/userAuthentication")
        Call<BaseModel> submitAuthentication(@Field("realName") String realName,
                                                @Field("idCard") String identity);

        @POST("/app/user/getUserAuthenticationInfo")
        Call<RealNameInfo> getAuthenticationInfo();

        @POST("/app/points/getLotteryItem")
        Call<LotteryDishModel> getLotteryItems();

        @POST("/app/points/startLottery")
        Call<LotteryResultModel> startLottery();

        @FormUrlEncoded
        @POST("/app/taskEyo/receivePoints")
        Call<BaseModel> claimTaskPoints(@Field("taskId") String taskId);

        @POST("/app/welfareEyo/exchangeBalancePlatform")
        Call<BaseModel> exchangeBalance();

        @POST("/app/welfareEyo/getWelfareTip")
        Call<BaseModel> getWelfareTip();

        @POST("/app/welfareEyo/vipRights")
        Call<BaseModel> getVipRights();

        @FormUrlEncoded
        @POST("/app/welfareEyo/receiveVipRights")
        Call<BaseModel> claimVipRights(@Field("rightsLevel") int level);

        @FormUrlEncoded
        @POST("/app/verificationEyo/commonCheckSMSCode")
        Call<BaseModel> checkSmsCode(@Field("phone") String phoneNumber,
                                        @Field("type") String type,
                                        @Field("code") String code);

        /**
         * The Java parameter order matches the form fields uName, type, pwd and sCode; the account
         * string is sent as uName whatever the type is.
         */
        @FormUrlEncoded
        @POST("/app/user3rd/bindubind")
        Call<BaseModel> bindUBind(@Field("uName") String uName,
                                     @Field("type") int type,
                                     @Field("pwd") String newPassword,
                                     @Field("sCode") String code);

        /**
         * Sends the old and new passwords plus sCode, which changePassword passes through exactly
         * as given.
         */
        @FormUrlEncoded
        @POST("/app/user/pwdupdate")
        Call<BaseModel> updatePassword(@Field("uName") String username,
                                          @Field("oldPwd") String password,
                                          @Field("newPwd") String newPassword,
                                          @Field("sCode") String code);

        @FormUrlEncoded
        @POST("/app/user/userupdate")
        Call<BaseModel> updateUserInfo(@Field("action") String action,
                                          @Field("introduction") String introduction,
                                          @Field("nickname") String nickname);
    }

}
