/*
 * Callback that handles a single intent passed to it whole.
 */
package com.ns.cnliuyuan.libs;

import android.content.Intent;

public interface SQZInterfaceIntentHandler
{
    void onIntent(Intent intent);
}
