/*
 * Holds one process-wide SharedPreferences file opened in private mode. setContext must run before
 * get, edit or clear, otherwise getInstance throws an Error. Each setContext call replaces the
 * instance with a new one.
 */
package com.fenlevel.sbi.managers;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedManager {

    private SharedPreferences sharedPreferences;

    private static SharedManager instance;

    private SharedManager(Context context) {
        sharedPreferences = context.getSharedPreferences("com.faicon.sbi", Context.MODE_PRIVATE);
    }

    static synchronized SharedManager getInstance() {
        if (instance == null) {
            throw new Error("Use o método setContext antes do primeiro uso.");
        }

        return instance;
    }

    public static SharedPreferences get() {
        return SharedManager.getInstance().sharedPreferences;
    }

    /**
     * Returns a new editor on every call; its changes take effect only once the caller applies or
     * commits it.
     */
    public static SharedPreferences.Editor edit() {
        return SharedManager.getInstance().sharedPreferences.edit();
    }

    public static void clear() {
        SharedManager.getInstance().sharedPreferences.edit().clear().apply();
    }

    public static void setContext(Context context) {
        instance = new SharedManager(context);
    }
}
