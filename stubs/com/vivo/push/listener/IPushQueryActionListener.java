/*
 * Stand-in for vivo's push SDK: the answer to a regId query.
 */
package com.vivo.push.listener;

public interface IPushQueryActionListener {
    void onSuccess(String regId);

    void onFail(Integer state);
}
