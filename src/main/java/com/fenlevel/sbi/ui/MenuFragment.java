/*
 * Builds the main menu screen. onCreateView binds the layout's views, wires each tile to open
 * another activity and fills everything through updateViews, which onResume runs again.
 * updateViews first calls refreshShopping, which stores the user's Shopping in the shopping field,
 * colors the sync bar by the age of that record and loads its logo. refreshSyncDelay reads that
 * same field, both right away and from a main-thread timer, so it relies on refreshShopping having
 * run first. Globals.usuario must be set before the view is created.
 */
package com.fenlevel.sbi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlevel.faiconandroid.utils.DateTimeUtils;
import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.models.Revistoria;
import com.fenlevel.sbi.models.Shopping;
import com.fenlevel.sbi.ui.schedule.CronogramaActivity;
import com.fenlevel.sbi.ui.shopping.menu.ShoppingActivity;
import com.fenlevel.sbi.ui.stores.LojaListVistoriaActivity;
import com.fenlevel.sbi.ui.sync.SincronizarActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.koushikdutta.ion.Ion;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class MenuFragment extends Fragment {

    private LinearLayout vistorias, btnqr, statusBar, sincronizacao, cronograma, meuShopping, syncBar;
    private TextView statusBarMessage, syncTime;
    private TextView tvNome, tvEmail;

    private ImageView statusBarIcon;

    private ImageView shoppingLogo;

    /**
     * Assigned by refreshShopping and read by refreshSyncDelay on every timer tick; it stays null
     * until the first updateViews call.
     */
    Shopping shopping;
    /**
     * A new handler is made in each onCreateView; onDestroyView clears everything queued on it.
     */
    private Handler someHandler;
    public MenuFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        tvNome = (TextView) view.findViewById(R.id.tv_nome);
        tvEmail = (TextView) view.findViewById(R.id.tv_email);

        statusBarMessage = (TextView) view.findViewById(R.id.status_bar_message);
        syncTime = (TextView) view.findViewById(R.id.sync_time);

        shoppingLogo = (ImageView) view.findViewById(R.id.shopping_logo);
        statusBarIcon = (ImageView) view.findViewById(R.id.status_bar_icon);

        vistorias = (LinearLayout) view.findViewById(R.id.vistorias);
        sincronizacao = (LinearLayout) view.findViewById(R.id.sincronizacao);
        cronograma = (LinearLayout) view.findViewById(R.id.cronograma);
        btnqr = (LinearLayout) view.findViewById(R.id.btn_qr);
        meuShopping = (LinearLayout) view.findViewById(R.id.meu_shopping);

        statusBar = (LinearLayout) view.findViewById(R.id.status_bar);
        syncBar = (LinearLayout) view.findViewById(R.id.sync_bar);



        // updateViews runs before the timer is posted, so shopping is already assigned when the
        // first tick, 10 ms later, reads shopping.updatedAt.
        addListerner();
        updateViews();

        someHandler = new Handler(Looper.getMainLooper());
        // Updates the sync-age text after 10 ms, then every 30 seconds by reposting the same
        // Runnable on the main looper, until onDestroyView removes it. refreshSyncDelay checks
        // getActivity(), so a tick while detached writes nothing.
        someHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshSyncDelay();
                someHandler.postDelayed(this, 30000);
            }
        }, 10);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending callback and message on this handler, which ends the
        // 30-second loop together with the view it writes to.
        someHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on each return to the menu, so the counts and the sync age reflect changes
        // made while another activity was in front.
        updateViews();
    }

    public void refreshShopping(){
        String imgPath;

        shopping = Globals.usuario.getShopping();
        // The logo URL is BASE_URL followed by "/upload/" and the shopping's stored path.
        imgPath = Globals.BASE_URL + "/upload/" + shopping.path;


        Calendar now = Calendar.getInstance();
        // Math.abs makes an updatedAt in the future count as age too. toHours truncates, so 12 h
        // 59 min gives 12 and keeps the normal color; 13 h 30 min gives 13, which is over 12 and
        // turns the bar to the warning color.
        long diff = Math.abs(shopping.updatedAt.getTime() - now.getTime().getTime());
        long diffHours = TimeUnit.MILLISECONDS.toHours(diff);

        if(diffHours > 12){
            syncBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.syncWarning));
        } else {
            syncBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.syncNormal));
        }


        // Updates the age text at once, so it agrees with the bar color just chosen instead of
        // waiting for the next timer tick.
        refreshSyncDelay();


        Ion.with(this).load(imgPath).withBitmap().intoImageView(shoppingLogo);
    }


    public void updateViews(){

        refreshShopping();

        tvNome.setText(Globals.usuario.name);
        tvEmail.setText(Globals.usuario.email);

        // Counts the incomplete re-surveys for the user's shopping; this count decides the status
        // bar before anything else.
        Long qtdRevistoriasIncompletas = Revistoria.countByShopping(Globals.usuario.shoppingId);

        // The bar is first reset to the OK look on every call, so a warning from an earlier call
        // is cleared once nothing is pending.
        statusBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorOk));
        statusBarIcon.setImageResource(R.drawable.fc_happy);
        statusBarMessage.setText(getResources().getString(R.string.tudoOk));
        if(qtdRevistoriasIncompletas > 0) {
            statusBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorWarning));
            statusBarIcon.setImageResource(R.drawable.fc_warning);
            // The count is passed twice, once to pick the plural form and once as the format
            // argument; for 3 the plural form for 3 is chosen and 3 is put into it. The Long is
            // narrowed with intValue.
            statusBarMessage.setText(getResources().getQuantityString(R.plurals.pendRevistoria, qtdRevistoriasIncompletas.intValue(),  qtdRevistoriasIncompletas.intValue()));
        } else {
            // Unsent surveys are only counted when no re-survey is pending, so the re-survey
            // warning takes precedence over this one.
            Long qtdVistoriasNaoEnviadas = Globals.usuario.countNaoEnviadas();
            if(qtdVistoriasNaoEnviadas > 0) {
                statusBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorWarning));
                statusBarIcon.setImageResource(R.drawable.fc_warning);
                statusBarMessage.setText(getResources().getQuantityString(R.plurals.pendEnvio, qtdVistoriasNaoEnviadas.intValue(),  qtdVistoriasNaoEnviadas.intValue()));
            }
        }



    }


    public void refreshSyncDelay(){
        // getActivity is null while the fragment is detached, and getResources would then throw,
        // so a timer tick in that state is skipped.
        if(getActivity() != null){
            // The literal placeholder "{time}" in the syncStatus string is replaced with the
            // relative time that DateTimeUtils.getTimeAgo gives for shopping.updatedAt.
            syncTime.setText(getResources().getString(R.string.syncStatus).replace("{time}", DateTimeUtils.getTimeAgo(shopping.updatedAt, this.getActivity())));
        }

    }



    /**
     * Each tile opens its screen with a plain startActivity, so no result comes back to this
     * fragment from any of them.
     */
    private void addListerner(){
        vistorias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MenuFragment.this.getActivity(),LojaListVistoriaActivity.class));
            }
        });

        sincronizacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MenuFragment.this.getActivity(), SincronizarActivity.class));
            }
        });

        cronograma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MenuFragment.this.getActivity(), CronogramaActivity.class));
            }
        });

        btnqr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MenuFragment.this.getActivity(), ScanCodeActivity.class));
            }
        });

        meuShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MenuFragment.this.getActivity(), ShoppingActivity.class));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not from an IntentIntegrator scan.
        // A non-null result with null contents means the scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                alert("Cancelled");
            }
        }
    }

    private void alert(String msg){
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }
}
