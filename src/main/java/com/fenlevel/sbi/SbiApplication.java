package com.fenlevel.sbi;

import android.app.Application;

import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.managers.SharedManager;
import com.fenlevel.sbi.models.Usuario;
import com.orm.SugarContext;

/**
 * Sets up Sugar ORM (database, version and domain package come from the manifest) and the
 * preferences, and reads the server settings: the preferences "base_url" and "photo_url", with
 * the values of res/values/settings.xml as defaults, and the signed-in user.
 */
public class SbiApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
        SharedManager.setContext(this);

        Globals.BASE_URL = SharedManager.get().getString("base_url", getString(R.string.base_url));
        Globals.PHOTO_URL = SharedManager.get().getString("photo_url", getString(R.string.photo_url));
        // A process restored on an inner screen gets the signed-in user back, as MainActivity
        // reads it.
        Globals.usuario = Usuario.findById(SharedManager.get().getLong("user_id", 0L));
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }
}
