/*
 * Wraps one JSON object from the provider's lists and reads each field by its server key on every
 * call, so every getter returns text and never null.
 */
package com.synolix.thegoattv.model;

import org.json.JSONObject;

/** One item of the provider's lists (live stream, movie or series), kept as the server sent it. */
public class LiveStream {
    private final JSONObject json;

    public LiveStream(JSONObject json) {
        this.json = json;
    }

    /** The field as text, "" when the server gave none or null. */
    public String get(String key) {
        // isNull is true for a missing key as well as for JSON null, so both give ""; a number
        // such as 101 comes back as "101" through optString.
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    public String getNum() { return get("num"); }
    public String getName() { return get("name"); }
    public String getStreamType() { return get("stream_type"); }
    public String getStreamId() { return get("stream_id"); }
    public String getStreamIcon() { return get("stream_icon"); }
    public String getEpgChannelId() { return get("epg_channel_id"); }
    public String getAdded() { return get("added"); }
    public String getCategoryId() { return get("category_id"); }
    public String getCustomSid() { return get("custom_sid"); }
    public String getTvArchive() { return get("tv_archive"); }
    public String getDirectSource() { return get("direct_source"); }
    public String getTvArchiveDuration() { return get("tv_archive_duration"); }
}
