package com.ns.cnliuyuan.libs;

import android.content.Context;
import android.widget.Toast;

/**
 * Small helpers shared by the screens.
 */
public class SQZCommonApis {
    public static void showMessage(Context context, String strMessage) {
        Toast.makeText(context, strMessage, Toast.LENGTH_LONG).show();
    }
}
