package com.fenlevel.sbi.ui.shopping.menu;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.FragmentCall;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.managers.DialogManager;
import com.fenlevel.sbi.models.ShoppingRonda;
import com.fenlevel.sbi.models.Vistoria;
import com.fenlevel.sbi.ui.shopping.ShoppingConcluirRondaFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Fragments cast their context to these two host interfaces to navigate and to end the round.
 */
public class ShoppingActivity extends AppCompatActivity
		implements FragmentCall, ShoppingConcluirRondaFragment.FragmentCall {

	Toolbar toolbar;
	/**
	 * Seconds shown on the round clock. setupRonda sets it from the round's start time, and each
	 * timer tick displays it and then adds one.
	 */
	Integer count = 1;
	TextView tempoVistoria;
	ImageButton finalizarRonda, iniciarRonda;

	/**
	 * Timer that drives the clock. It stays null until a round is set up.
	 */
	Timer rondaTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_shopping);

		// An inspection already in memory is kept, and a new one is made only when none exists.
		if (Globals.vistoria == null)
			Globals.vistoria = new Vistoria();

		toolbar = findViewById(R.id.toolbar);
		tempoVistoria = findViewById(R.id.tempo_vistoria);
		finalizarRonda = findViewById(R.id.finalizar_ronda);
		iniciarRonda = findViewById(R.id.iniciar_ronda);

		// Configura a Toolbar como ActionBar
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// An open round from the database is loaded only when memory holds none, so a round
		// already in memory takes priority.
		if (Globals.rondaQRCode || ShoppingRonda.temRondaEmAberto()) {
			if (Globals.shoppingRonda == null && ShoppingRonda.temRondaEmAberto())
				Globals.shoppingRonda = ShoppingRonda.rondaEmAberto();
			setupRonda();
		}

		// The menu is not added to the back stack, so a back stack count of zero means the menu is
		// showing.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, new ShoppingMenuFragment()).commit();
		addListerner();
	}

	private void addListerner() {
		finalizarRonda.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays hidden while the conclusion screen is up. Back and Up make it
				// visible again while a round exists.
				finalizarRonda.setVisibility(View.GONE);
				replaceFragment(new ShoppingConcluirRondaFragment(), VERTICAL);
			}
		});

		iniciarRonda.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setupRonda();
			}
		});
	}

	@Override
	public void replaceFragment(Fragment fragment, String direcao) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

		// Any other direction value replaces the fragment with no custom animation.
		if (direcao.equals(HORIZONTAL))
			fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		else
		if (direcao.equals(VERTICAL))
			fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up, R.anim.slide_in_down, R.anim.slide_out_down);

		// Adding to the back stack lets Back and Up undo this replace.
		fragmentTransaction
				.replace(R.id.fragment_content, fragment)
				.addToBackStack(null)
				.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer of a round still open stops with its screen. A new screen starts its own.
		if (rondaTimer != null)
			rondaTimer.cancel();
	}

	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			if (Globals.shoppingRonda!=null)
				finalizarRonda.setVisibility(View.VISIBLE);
			super.onBackPressed();
		} else {
			// At the root, the screen closes only when DialogManager.rondaFinalizada returns true.
			if(DialogManager.rondaFinalizada(this))
				super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			if (Globals.shoppingRonda!=null)
				finalizarRonda.setVisibility(View.VISIBLE);
			getSupportFragmentManager().popBackStack();
		} else {
			if(DialogManager.rondaFinalizada(this))
				finish();
		}
		// Returning true marks every item as handled, including the Up arrow.
		return true;
	}

	public void setupRonda() {
		// Se não existe uma ronda em memória, cria uma nova ronda no banco
		if (Globals.shoppingRonda == null) {
			// Coloca uma nova Ronda na memória
			Globals.shoppingRonda = new ShoppingRonda();

			// Coloca a Ronda no banco de dados
			Globals.shoppingRonda.save();
		}

		setTitle(getResources().getString(R.string.em_ronda));
		iniciarRonda.setVisibility(View.GONE);
		finalizarRonda.setVisibility(View.VISIBLE);
		tempoVistoria.setVisibility(View.VISIBLE);

		// Muda a cor da ActionBar e da StatusBar para as cores de ronda
		toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.rondaColor));
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.rondaColorDark));
		}

		// Calcula os segundos decorridos desde o início da ronda
		Date now = Calendar.getInstance().getTime();
		// Example: a round that started 125000 ms ago gives 125 seconds, and the first tick shows
		// "2:05".
		Long diff = now.getTime() - Globals.shoppingRonda.inicioRonda.getTime();
		count = (int) Math.round(TimeUnit.MILLISECONDS.toSeconds(diff));

		// Cria o Timer
		rondaTimer = new Timer();
		// The first run has no delay and later runs come every 1000 ms. The task runs on the
		// Timer's own thread, so view updates go through runOnUiThread.
		rondaTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						int mins = count / 60;
						int segs = count % 60;
						tempoVistoria.setText(String.format("%d:%02d", mins, segs));
						count++;
					}
				});
			}
		}, 0, 1000);
	}

	@Override
	public void resetRonda() {
		setTitle(getResources().getString(R.string.meu_shopping));
		tempoVistoria.setText("0:00");
		// A cancelled Timer can't be scheduled again, so the next setupRonda creates a new one.
		count = 0;
		rondaTimer.cancel();
		iniciarRonda.setVisibility(View.VISIBLE);
		finalizarRonda.setVisibility(View.GONE);
		tempoVistoria.setVisibility(View.GONE);
		toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
		}
		// Clearing the global makes the next setupRonda create and save a new round.
		Globals.shoppingRonda = null;
	}
}
