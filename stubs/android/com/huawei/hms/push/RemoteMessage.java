/*
 * Stand-in for Huawei push's RemoteMessage (com.huawei.hms.push, HMS Core Push Kit), which no
 * registry here serves: a received push message, handed to HmsMessageService.onMessageReceived.
 * The app reads none of its members.
 */
package com.huawei.hms.push;

public class RemoteMessage {
}
