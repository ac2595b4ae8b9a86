// Stand-in for the VK Android SDK's users.get request: it answers from the JSON array of VK
// profiles in the file that the system property vk.users names, in place of VK's server.
package com.vk.sdk.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VKRequest {

    private final VKParameters parameters;

    VKRequest(VKParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Calls the listener before this method returns, on the caller's thread, while the VK SDK
     * sends the request to VK's server and calls the listener later.
     */
    public void executeWithListener(VKRequestListener listener) {
        String path = System.getProperty("vk.users");
        List<String> keys = new ArrayList<>(Arrays.asList("id", "first_name", "last_name"));
        keys.addAll(Arrays.asList(String.valueOf(parameters.get("fields")).split(",")));
        try {
            if (path == null) {
                throw new IOException("vk.users is not set");
            }
            JSONArray profiles = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            JSONArray answer = new JSONArray();
            for (String id : String.valueOf(parameters.get("user_ids")).split(",")) {
                JSONObject profile = findProfile(profiles, id.trim());
                if (profile == null) {
                    listener.onError(new VKError("Invalid user id: " + id));
                    return;
                }
                JSONObject user = new JSONObject();
                for (String key : keys) {
                    user.putOpt(key, profile.opt(key));
                }
                answer.put(user);
            }
            listener.onComplete(new VKResponse(new JSONObject().put("response", answer)));
        } catch (IOException | JSONException e) {
            listener.onError(new VKError("users.get failed: " + e));
        }
    }

    private static JSONObject findProfile(JSONArray profiles, String id) throws JSONException {
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            if (profile.optString("id").equals(id)) {
                return profile;
            }
        }
        return null;
    }

    public interface VKRequestListener {

        void onComplete(VKResponse response);

        void onError(VKError error);
    }
}
