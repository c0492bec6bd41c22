package com.privinia.drinkcola;

import android.content.Context;
import android.content.SharedPreferences;

/** Named values kept in SharedPreferences, so they last across restarts. */
public class SFun {

    private SharedPreferences preferences;

    public SFun(Context context) {
        preferences = context.getSharedPreferences("SFun", Context.MODE_PRIVATE);
    }

    /** Returns the stored value, or "" when none is stored. */
    public String getVar(String name) {
        return preferences.getString(name, "");
    }

    public void setVar(String name, String value) {
        preferences.edit().putString(name, value).apply();
    }
}
