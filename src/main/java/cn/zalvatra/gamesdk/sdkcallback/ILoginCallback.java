/*
 * Callbacks for login success with user details, for logout, and for login failure with a code.
 */
package cn.zalvatra.gamesdk.sdkcallback;

public interface ILoginCallback {

    void loginSuccess(String uid,String phone,boolean isRegister,String token);

    void onLogout();

    void loginError(int errorCode, String errorInfo);
}
