package com.miui.voicerecognizer.common.location;

/** Posts a request body to a geolocation service and returns the reply. */
public interface GeocodeLocationHelperInterface {
    /** The reply body, or null when the request failed. */
    String downloadHttpPostAsString(String url, String body);
}
