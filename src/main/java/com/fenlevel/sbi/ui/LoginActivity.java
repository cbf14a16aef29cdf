/*
 * Sends the typed e-mail (trimmed) and the password to the login endpoint while a progress dialog
 * shows. On success it saves the returned records locally, records the user in preferences and
 * Globals, and replaces itself with MainActivity. A refusal shows the server's message in a
 * Snackbar. A network failure shows a generic message and reports the exception.
 */
package com.fenlevel.sbi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.fenlevel.faiconandroid.managers.DialogManager;
import com.fenlevel.sbi.R;
import com.fenlevel.sbi.communication.API;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.managers.SharedManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-in by e-mail and password. The user and its shopping that the server returns are stored,
 * since the sync does not download the shopping, and the user's id is kept as "user_id".
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etEmail;
    private EditText etSenha;
    private Button btEntrar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        configView();
        addListerner();
    }

    private void configView() {
        etEmail = (EditText) findViewById(R.id.et_email);
        etSenha = (EditText) findViewById(R.id.et_senha);
        btEntrar = (Button) findViewById(R.id.bt_entrar);
    }

    private void addListerner() {
        btEntrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                entrar();
            }
        });
    }

    private void entrar() {
        DialogManager.showProgress(this, "Aguarde", "Entrando");

        // Only the e-mail is trimmed, so spaces in the password are sent as typed. The callbacks
        // below run on the main thread because of the executor set in API.
        API.getApi().login(etEmail.getText().toString().trim(), etSenha.getText().toString()).enqueue(new Callback<API.Login>() {
            @Override
            public void onResponse(Call<API.Login> call, Response<API.Login> response) {
                DialogManager.dismissProgress();

                if (response.isSuccessful()) {
                    API.Login login = response.body();
                    // Both records are saved before getId is read, and the id stored under
                    // "user_id" is the one the saved user has.
                    login.shopping.save();
                    login.usuario.save();
                    SharedManager.edit().putLong("user_id", login.usuario.getId()).apply();
                    // Globals is set as well as the preference, since the next screens read the
                    // user from Globals.
                    Globals.usuario = login.usuario;

                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // finish removes the sign-in from the back stack, so Back from the menu does
                    // not return to it.
                    finish();
                } else {
                    // parseError never returns a null message, so the Snackbar always has text,
                    // e.g. "Erro 401 no servidor." when the body has no message.
                    Snackbar.make(btEntrar, API.parseError(response).message(), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<API.Login> call, Throwable t) {
                DialogManager.dismissProgress();
                Snackbar.make(btEntrar, getResources().getString(R.string.generic_server_error), Snackbar.LENGTH_LONG).show();
                // Only the transport failure is reported; server refusals are shown to the user
                // but not reported.
                Crashlytics.getInstance().core.logException(t);
            }
        });
    }
}
