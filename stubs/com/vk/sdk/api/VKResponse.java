// Stand-in for the VK Android SDK's response: the JSON that the method answered.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {

    public final JSONObject json;

    VKResponse(JSONObject json) {
        this.json = json;
    }
}
