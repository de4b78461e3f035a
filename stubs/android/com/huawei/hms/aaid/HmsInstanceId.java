/*
 * Stand-in for Huawei's HmsInstanceId (com.huawei.hms.aaid, HMS Core), which no registry here
 * serves: it asks HMS Core for this app's push token. HMS Core does not exist here, so this
 * behaves as on a phone without HMS Core: getToken has no push service to register with and
 * throws ApiException (the app then keeps its own WebSocket notifications, NotifyService).
 */
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {

    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    /** The push token for appId and scope ("HCM"); fails without HMS Core. */
    public String getToken(String appId, String scope) throws ApiException {
        throw new ApiException("HMS Core is not available: no push service to get a token from");
    }
}
