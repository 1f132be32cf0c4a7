package com.drarania.usertag.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class GsonUtils {

    private static final Gson sGson = new Gson();

    /**
     * A JSON array of strings, or null when the text is empty or not such an array.
     */
    public static List<String> fromJson(String json) {
        try {
            return sGson.fromJson(json, new TypeToken<List<String>>() {
            }.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }
}
