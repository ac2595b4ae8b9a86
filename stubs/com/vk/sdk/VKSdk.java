// Stand-in for the VK Android SDK (no VK server can be reached here): sign-in is a result that
// the run hands to the app, see README.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

public class VKSdk {

    public static final String ACTION_LOGIN = "com.vk.sdk.LOGIN";
    public static final String EXTRA_USER_ID = "user_id";
    static final int LOGIN_REQUEST_CODE = 0x564B;

    private static VKAccessToken currentToken;

    /** The stand-in keeps its token in memory only, so there is nothing to restore here. */
    public static void initialize(Context context) {
    }

    /**
     * Only starts an intent with ACTION_LOGIN for the run to answer, where the VK SDK opens its
     * own sign-in screen.
     */
    public static void login(Activity activity) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), LOGIN_REQUEST_CODE);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (resultCode != Activity.RESULT_OK) {
            callback.onError(new VKError("Sign-in cancelled"));
        } else if (userId == null) {
            callback.onError(new VKError("Sign-in result has no user id"));
        } else {
            VKAccessToken token = new VKAccessToken(userId);
            setCurrentToken(token);
            callback.onResult(token);
        }
        return true;
    }

    /** Ends the session, as an expired or revoked token does on VK. */
    public static void logout() {
        setCurrentToken(null);
    }

    private static void setCurrentToken(VKAccessToken token) {
        VKAccessToken oldToken = currentToken;
        currentToken = token;
        VKAccessTokenTracker.notifyTrackers(oldToken, token);
    }
}
