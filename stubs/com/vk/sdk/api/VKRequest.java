// Stand-in for VK's Android SDK. A request reads its answer from the system property vk.api, a base
// URL on this machine (file: or http:), followed by the method's name, e.g. file:stubs/sample/audio.get.
package com.vk.sdk.api;

import com.vk.sdk.api.model.VKApiAudio;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class VKRequest {

    public enum VKProgressType { Download, Upload }

    /**
     * In this stub executeWithListener calls only onComplete or onError, once, and a failed read
     * is not retried; onProgress and attemptFailed are never called, unlike VK's SDK, which can
     * report progress and failed attempts.
     */
    public interface VKRequestListener {
        void onComplete(VKResponse response);
        void onError(VKError error);
        void onProgress(VKProgressType progressType, long bytesLoaded, long bytesTotal);
        void attemptFailed(VKRequest request, int attemptNumber, int totalAttemptsCount);
    }

    private final String method;

    VKRequest(String method) {
        this.method = method;
    }

    /** Answers on another thread, as VK does. */
    public void executeWithListener(final VKRequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String base = System.getProperty("vk.api");
                if (base == null) {
                    listener.onError(new VKError("vk.api is not set"));
                    return;
                }
                try (InputStream in = new URL(base + method).openStream()) {
                    JSONObject answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    if (answer.has("error")) {
                        listener.onError(new VKError(answer.getJSONObject("error").getString("error_msg")));
                        return;
                    }
                    JSONArray items = answer.getJSONObject("response").getJSONArray("items");
                    List<VKApiAudio> audios = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        VKApiAudio audio = new VKApiAudio();
                        audio.artist = item.optString("artist", null);
                        audio.title = item.optString("title", null);
                        audio.duration = item.optInt("duration");
                        audio.url = item.optString("url", null);
                        audios.add(audio);
                    }
                    VKResponse response = new VKResponse();
                    response.parsedModel = audios;
                    listener.onComplete(response);
                } catch (Exception e) {
                    listener.onError(new VKError(base + method + ": " + e));
                }
            }
        }).start();
    }
}
