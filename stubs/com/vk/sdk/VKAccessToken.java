// Stand-in for the VK Android SDK's access token: only the user id that the app reads.
package com.vk.sdk;

public class VKAccessToken {

    public final String userId;

    VKAccessToken(String userId) {
        this.userId = userId;
    }
}
