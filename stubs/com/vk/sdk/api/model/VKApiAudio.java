// Stand-in for VK's Android SDK: one track of an audio.get answer (see VKRequest).
package com.vk.sdk.api.model;

public class VKApiAudio {
    public String artist;
    public String title;
    /** seconds */
    public int duration;
    public String url;
}
