// Stand-in for the VK Android SDK's method groups: only users.get.
package com.vk.sdk.api;

public class VKApi {

    public static Users users() {
        return new Users();
    }

    public static class Users {

        public VKRequest get(VKParameters parameters) {
            return new VKRequest(parameters);
        }
    }
}
