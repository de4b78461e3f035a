/*
 * Stand-in for Huawei's ApiException (com.huawei.hms.common, HMS Core), which no registry here
 * serves: the failure of an HMS call, such as HmsInstanceId.getToken.
 */
package com.huawei.hms.common;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
