/*
 * Prints a readable dump of two screens by walking each view tree with print. print visits only
 * visible views: it writes a TextView's id name, text and hint, recurses into groups, and names
 * other views that have an id. The server is stopped only after both dumps, so requests made while
 * the screens set up can still reach it.
 */
package com.obmemex.sdklibrary;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmemex.sdklibrary.param.SDKParams;
import com.obmemex.sdklibrary.view.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sdkserver.SdkServer;

/**
 * The SDK in its host: starts the server stand-in, points the SDK at it, launches the splash and
 * the login screen under Robolectric and prints what each shows. Run by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        SdkServer server = new SdkServer(0, 0, 5);
        SDKParams.SDK_API_URL = server.apiUrl();

        Robolectric.buildActivity(QLSplashActivity.class).setup();
        // The splash opens its permission notice as a dialog, so the content is read from the
        // dialog's decor view rather than from the activity.
        View notice = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        System.out.println("== QLSplashActivity shows the permission notice:");
        print(notice);

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        QLGameSDK.init(login);
        System.out.println("== LoginActivity shows:");
        print(login.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            // Views without an id have a non-positive getId, so they print an empty name instead
            // of calling a resource lookup that would throw.
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText()
                    + (((TextView) view).getHint() != null ? " (" + ((TextView) view).getHint() + ")" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (view.getId() > 0) {
            System.out.println(view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()));
        }
    }
}
