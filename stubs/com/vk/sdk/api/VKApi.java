// Stand-in for VK's Android SDK, which talks only to VK's servers after a VK sign-in: see VKRequest.
package com.vk.sdk.api;

public class VKApi {

    public static AudioMethods audio() {
        return new AudioMethods();
    }

    public static class AudioMethods {
        public VKRequest get() {
            return new VKRequest("audio.get");
        }
    }
}
