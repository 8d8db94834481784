package com.rallelin.ULLMoodle;

import android.content.Context;

public class ApiConfig {
    // -Dullmoodle.base points the app at another backend, such as the stand-in in stubs/
    public static final String BASE = System.getProperty("ullmoodle.base", "https://moodle-backend.example/api/");

    public static final String LOGIN = BASE + "login";
    public static final  String GET_RESOURCES = BASE + "course/%d/resource";
    public static final String GRADES = "https://moodle2.louisiana.edu/grade/report/user/index.php?id=";

    private static UllApi mApi;

    private ApiConfig() {
        // No instances
    }

    public static UllApi getApi(final Context pContext) {
        if(mApi == null) {
            mApi = new UllApi(pContext);
        }
        return mApi;
    }
}
