// Stand-in for VK's Android SDK: see VKRequest.
package com.vk.sdk.api;

public class VKResponse {
    public Object parsedModel;
}
