/*
 * Loads the user whose id is stored under "user_id" in preferences each time it is created, and
 * sets Globals.usuario to it. With no stored id, 0 is looked up, and if no user is found the
 * sign-in opens and this screen ends before any layout is inflated. Otherwise it shows
 * MenuFragment and, while "syncValid" is false, opens SincronizarActivity on top with the extra
 * "sync" set to true.
 */
package com.fenlevel.sbi.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.managers.SharedManager;
import com.fenlevel.sbi.models.Usuario;
import com.fenlevel.sbi.services.UploadLocalDbService;
import com.fenlevel.sbi.ui.sync.SincronizarActivity;

/**
 * Launcher: hosts the main menu for the user kept in "user_id". Without one it opens the sign-in,
 * and until a full sync has set "syncValid" it opens the sync screen over the menu.
 */
public class MainActivity extends AppCompatActivity {

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Globals.usuario = Usuario.findById(SharedManager.get().getLong("user_id", 0L));

        if (Globals.usuario == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            // Returning here skips setContentView, so nothing below may run without a user.
            return;
        }

        setContentView(R.layout.activity_main);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.app_name);
        mToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(mToolbar);

        // After a recreation the FragmentManager restores the menu fragment itself, so it is only
        // added on the first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, new MenuFragment()).commit();
        }

        // This check runs on every creation, rotations included, so the sync screen opens again
        // until a sync sets the flag.
        if (!SharedManager.get().getBoolean("syncValid", false)) {
            Intent sync = new Intent(this, SincronizarActivity.class);
            sync.putExtra("sync", true);
            startActivity(sync);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_upload_db) {
            // The upload service is started and runs with no result reported back to this screen;
            // true is returned for every menu item.
            startService(new Intent(this, UploadLocalDbService.class));
        }

        return true;
    }
}
