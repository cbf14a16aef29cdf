/*
 * Builds the landing menu for the user's shopping centre. It shows the logo, name, floor and
 * sector counts, and a status bar that depends on the number of pending problems. The counts are
 * read once in onCreateView. The problem count is kept in a field, so the "all problems" click can
 * either open the per-floor tabs or show an alert. Navigation goes through the host's
 * FragmentCall, which onAttach requires.
 */
package com.fenlevel.sbi.ui.shopping.menu;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlevel.sbi.R;
import com.fenlevel.sbi.extras.FragmentCall;
import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.managers.DialogManager;
import com.fenlevel.sbi.models.Shopping;
import com.fenlevel.sbi.ui.shopping.ShoppingPisoFragment;
import com.fenlevel.sbi.ui.shopping.allproblems.ShoppingPendenciaAbasFragment;
import com.koushikdutta.ion.Ion;

public class ShoppingMenuFragment extends Fragment {

	private FragmentCall fragmentCall;

	private LinearLayout selectFloor;
	private LinearLayout allProblems;
	private LinearLayout inputCode;

	private ImageView shoppingLogo;
	private TextView shoppingNome;

	/**
	 * Set in onCreateView and read later by the click handler, so the click decision uses the
	 * count from when the view was built.
	 */
	private Long quantidadeProblemas;
	private TextView setores;
	private TextView pisos;

	private LinearLayout statusBar;
	private ImageView statusBarIcon;
	private TextView statusBarMessage;

	private void addListerner() {
		selectFloor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the literal "vertical" as the direction, which the host compares to
				// choose the slide animation.
				fragmentCall.replaceFragment(new ShoppingPisoFragment(), "vertical");
			}
		});

		allProblems.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With zero problems no tab screen is opened, so the tabs never start with an
				// empty pager.
				if (quantidadeProblemas>0)
					fragmentCall.replaceFragment(new ShoppingPendenciaAbasFragment(), "vertical");
				else
					DialogManager.alertaSemPendencias(getContext());
			}
		});

		inputCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_shopping_menu, container, false);

		selectFloor = view.findViewById(R.id.select_floor);
		allProblems = view.findViewById(R.id.all_problems);
		inputCode = view.findViewById(R.id.input_code);
		shoppingLogo = view.findViewById(R.id.shopping_logo);
		shoppingNome = view.findViewById(R.id.shopping_nome);
		setores = view.findViewById(R.id.setores);
		pisos = view.findViewById(R.id.pisos);
		statusBar = view.findViewById(R.id.status_bar);
		statusBarIcon = view.findViewById(R.id.status_bar_icon);
		statusBarMessage = view.findViewById(R.id.status_bar_message);

		// Needs Globals.usuario to be set before the menu is shown.
		Shopping shopping = Globals.usuario.getShopping();

		// The logo address is BASE_URL + "/upload/" + the shopping's path.
		String url = Globals.BASE_URL + "/upload/" + shopping.path;

		quantidadeProblemas = shopping.quantidadeProblemas();
		Long quantidadePisos = shopping.quantidadePisos();
		Long quantidadeSetores = shopping.quantidadeSetores();

		// Ion loads the bitmap asynchronously and puts it into the view when it arrives, so the
		// menu shows before the logo does.
		Ion.with(this)
				.load(url)
				.withBitmap()
				.intoImageView(shoppingLogo);

		shoppingNome.setText(shopping.nomeShopping);

		// The quantity picks the plural form and is also the format argument. For example, 1
		// selects the singular form of R.plurals.piso and 3 selects the plural form.
		pisos.setText(getResources().getQuantityString(R.plurals.piso,quantidadePisos.intValue(),quantidadePisos.intValue()));

		setores.setText(getResources().getQuantityString(R.plurals.setor,quantidadeSetores.intValue(),quantidadeSetores.intValue()));

		// Any positive count shows the warning colour, icon and pluralised count, and zero shows
		// the all-clear message.
		if (quantidadeProblemas > 0) {
			statusBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorProblem));
			statusBarIcon.setImageResource(R.drawable.fc_warning);
			statusBarMessage.setText(getResources().getQuantityString(R.plurals.pendOcorrencias,quantidadeProblemas.intValue(),quantidadeProblemas.intValue()));
		} else {
			statusBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorOk));
			statusBarIcon.setImageResource(R.drawable.fc_happy);
			statusBarMessage.setText(getResources().getString(R.string.ocorrenciasOk));
		}

		addListerner();
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof FragmentCall) {
			// The cast keeps the host for navigation. A host without FragmentCall fails right away
			// instead of on the first click.
			fragmentCall = (FragmentCall) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		fragmentCall = null;
	}
}
