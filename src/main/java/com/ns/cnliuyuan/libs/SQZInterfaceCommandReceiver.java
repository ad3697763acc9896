/*
 * Callback for one local broadcast command, given its context and intent.
 */
package com.ns.cnliuyuan.libs;

import android.content.Context;
import android.content.Intent;

public interface SQZInterfaceCommandReceiver {
    void onCommandReceived(Context context, Intent intent);
}
