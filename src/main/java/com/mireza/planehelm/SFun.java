package com.mireza.planehelm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named string values kept in SharedPreferences, so they survive a restart of the app.
 */
public class SFun {

    private SharedPreferences prefs;

    public SFun(Context context) {
        prefs = context.getSharedPreferences("SFun", Context.MODE_PRIVATE);
    }

    /**
     * Returns "" for a name that was never set.
     */
    public String getVar(String name) {
        return prefs.getString(name, "");
    }

    public void setVar(String name, String value) {
        prefs.edit().putString(name, value).commit();
    }
}
