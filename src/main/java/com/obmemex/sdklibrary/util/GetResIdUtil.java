/*
 * Looks up resources by name in the host package, so SDK code needs no compiled R ids.
 */
package com.obmemex.sdklibrary.util;

import android.content.Context;

public class GetResIdUtil {
    /**
     * 按类型和名称查找资源 id，找不到时为 0
     */
    public static int getId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
