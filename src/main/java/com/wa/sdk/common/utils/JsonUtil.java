package com.wa.sdk.common.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON helpers.
 */
public class JsonUtil {

    private JsonUtil() {
    }

    /**
     * @return a new Gson with the default settings
     */
    public static Gson createGson() {
        return new GsonBuilder().create();
    }
}
