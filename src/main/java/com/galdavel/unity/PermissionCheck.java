/*
 * Returns true only when checkCallingOrSelfPermission reports the named permission as granted to
 * the calling process or to this app.
 */
package com.galdavel.unity;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionCheck {
    /**
     * 校验传递过来的是否有这个权限
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean result = true;
        int perm = context.checkCallingOrSelfPermission(permission);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            result = false;
        }
        return result;
    }
}
