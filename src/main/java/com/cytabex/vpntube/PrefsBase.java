/*
 * Gives the preference helpers one shared Gson instance and a lookup of named private
 * SharedPreferences files.
 */
package com.cytabex.vpntube;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

class PrefsBase {
    static Gson gson = new Gson();

    static SharedPreferences getPrefs(Context context, String prefsName) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }
}
