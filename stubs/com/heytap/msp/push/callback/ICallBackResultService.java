/*
 * Stand-in for OPPO's push SDK (callback side): the six answers that the app's registration callbacks implement.
 */
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int responseCode, String registerId, String packageName, String callbackParam);

    void onUnRegister(int responseCode, String packageName, String callbackParam);

    void onError(int responseCode, String message, String packageName, String callbackParam);

    void onGetPushStatus(int responseCode, int status);

    void onGetNotificationStatus(int responseCode, int status);

    void onSetPushTime(int responseCode, String pushTime);
}
