/*
 * Opens a web sign-in page in a Custom Tab and reports the outcome to the Unity object
 * "WebAuthManager" through UnitySendMessage. openAuthSession records the callback scheme and marks
 * a session as in progress, then launches the tab on the UI thread. isWebAuthCallbackUri tests a
 * URI against that recorded scheme, and handleAuthCallback clears the flag and forwards the URI's
 * query parameters as one string. notifyIfAuthCancelled sends a cancellation only while the flag
 * is still set, so it reports nothing once a callback has cleared it.
 */
package com.obririx.wecc.webauth;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.unity3d.player.UnityPlayer;

public class WebAuthPlugin {
    private static final String TAG = "WebAuthPlugin";
    
    /**
     * Volatile because the fields can be written on one thread, such as the caller of
     * openAuthSession, and read on another; no other synchronization guards them.
     */
    private static volatile boolean isAuthSessionInProgress = false;

    /**
     * Null until the first openAuthSession call, and while it is null no URI matches.
     */
    private static volatile String s_callbackScheme = null;

    public static boolean isWebAuthCallbackUri(Uri uri) {
        return uri != null && uri.getScheme() != null && s_callbackScheme != null
            && uri.getScheme().equals(s_callbackScheme);
    }

    public static void openAuthSession(final String url, final String callbackScheme) {
        // Both fields are set before the activity check, so they stay set even when the method
        // returns early with an error.
        isAuthSessionInProgress = true;
        s_callbackScheme = callbackScheme;
        
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "openAuthSession: currentActivity is null");
            sendErrorToUnity("Activity is null");
            return;
        }

        // The tab is launched from a posted runnable, so this method returns before the tab opens
        // and launch failures reach Unity later as OnAuthError.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    
                    // Older Custom Tabs libraries may lack these builder methods
                    try {
                        builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
                    } catch (NoSuchMethodError e) {
                    }
                    
                    try {
                        builder.setBookmarksButtonEnabled(false);
                    } catch (NoSuchMethodError e) {
                    }
                    
                    try {
                        builder.setDownloadButtonEnabled(false);
                    } catch (NoSuchMethodError e) {
                    }
                    
                    builder.setShowTitle(false);
                    
                    CustomTabsIntent customTabsIntent = builder.build();
                    
                    Uri authUri = Uri.parse(url);
                    customTabsIntent.launchUrl(activity, authUri);
                    
                } catch (Exception e) {
                    Log.e(TAG, "openAuthSession: failed to launch CustomTabsIntent: " + e.getMessage(), e);
                    sendErrorToUnity("Failed to open auth session: " + e.getMessage());
                }
            }
        });
    }

    private static void sendErrorToUnity(final String error) {
        // UnitySendMessage calls the method "OnAuthError" on the Unity object named
        // "WebAuthManager", passing the text as its single string argument.
        UnityPlayer.UnitySendMessage("WebAuthManager", "OnAuthError", error);
    }

    public static void notifyIfAuthCancelled() {
        // The flag is cleared before the message is sent, so repeated calls send at most one
        // cancellation per session.
        if (isAuthSessionInProgress) {
            isAuthSessionInProgress = false;
            UnityPlayer.UnitySendMessage("WebAuthManager", "OnAuthCancelled", "UserCancelled");
        }
    }

    /**
     * uri is dereferenced at once, so it must be non-null; the flag is cleared first so that a
     * later notifyIfAuthCancelled sends nothing.
     */
    public static void handleAuthCallback(final Uri uri) {
        isAuthSessionInProgress = false;
        
        // Each value is decoded by getQueryParameter and appended without being re-encoded; a
        // parameter that is absent yields null and is skipped.
        String sessionId = uri.getQueryParameter("sessionId");
        String verificationId = uri.getQueryParameter("verificationId");
        String status = uri.getQueryParameter("status");
        String result = uri.getQueryParameter("result");
        String code = uri.getQueryParameter("code");
        String error = uri.getQueryParameter("error");
        String errorDescription = uri.getQueryParameter("error_description");

        // Only parameters that are present get appended, joined by "&". If none are present, an
        // empty string is sent. Example: status=ok and sessionId=7 give "status=ok&sessionId=7".
        StringBuilder resultString = new StringBuilder();

        if (status != null) {
            resultString.append("status=").append(status);
        }
        if (result != null) {
            resultString.append(resultString.length() > 0 ? "&result=" : "result=").append(result);
        }
        
        if (sessionId != null) {
            resultString.append("&sessionId=").append(sessionId);
        }
        if (verificationId != null)  {
            resultString.append("&verificationId=").append(verificationId);
        }
        if (code != null) {
            resultString.append(resultString.length() > 0 ? "&code=" : "code=").append(code);
        }
        if (error != null) {
            resultString.append(resultString.length() > 0 ? "&error=" : "error=").append(error);
            // error_description is added only when error is present, so a description on its own
            // is dropped.
            if (errorDescription != null) {
                resultString.append("&error_description=").append(errorDescription);
            }
        }
    
        UnityPlayer.UnitySendMessage("WebAuthManager", "OnAuthCallback", resultString.toString());
    }
}
