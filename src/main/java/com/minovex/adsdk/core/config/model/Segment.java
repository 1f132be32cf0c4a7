/*
 * Parses a segment's integer key and value list, then renders it either as an Android Pair or as a
 * "key:v1,v2" message.
 */
package com.minovex.adsdk.core.config.model;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A mediation segment: one key with its values. JSON: {"key":849,"values":[1,3]}.
 */
public class Segment {
    private int key;
    private final List<Integer> values = new ArrayList<>();

    public Pair<Integer, List<Integer>> toPair() {
        // The Pair holds this Segment's own values list, so changes made through the Pair reach
        // this object.
        return new Pair<>(key, values);
    }

    /**
     * "key:v1,v2", e.g. "849:1,3".
     */
    public String getSegmentMsg() {
        // With no values the message ends at the colon, e.g. "849:".
        return key + ":" + TextUtils.join(",", values);
    }

    public static Segment getFromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        Segment segment = new Segment();
        segment.key = object.optInt("key");
        JSONArray array = object.optJSONArray("values");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optInt turns a non-numeric element into 0, so a bad entry becomes the value 0
                // and is not skipped.
                segment.values.add(array.optInt(i));
            }
        }
        return segment;
    }
}
