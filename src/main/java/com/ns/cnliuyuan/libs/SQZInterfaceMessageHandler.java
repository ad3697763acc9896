/*
 * Callback that SQZActivity's handler calls with a Message chosen by its what code.
 */
package com.ns.cnliuyuan.libs;

import android.os.Message;

public interface SQZInterfaceMessageHandler {
    void onMessage(Message msg);
}
