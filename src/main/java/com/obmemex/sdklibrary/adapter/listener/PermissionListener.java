/*
 * Callback for a permission request: all granted, some denied, or a rationale needed.
 */
package com.obmemex.sdklibrary.adapter.listener;

import java.util.List;

public interface PermissionListener {
    void onGranted();

    void onDenied(List<String> deniedList);

    void onShouldShowRationale(List<String> deniedList);
}
