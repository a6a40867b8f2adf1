/*
 * Shows one text-input child fragment for each text area in the card editor, and lets the user add
 * free-text areas. Arguments are read in onCreate; onCreateView then finds the widgets, including
 * the editor from the hosting activity, sets fonts and click handlers, and creates the inputs only
 * when the container holds none yet. Each input receives the text, a hint, the Area and the id of
 * its TextAreaView, which links the input to the view on the card. Adding free text creates a new
 * Area and a matching view in the editor, adds the area to the card design and opens an input for
 * it.
 */
package solveto.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

import me.solveto.app.R;

import solveto.db.Area;
import solveto.db.CardDesign;
import solveto.db.PersonalCard;
import solveto.editor.CardDesignHelper;
import solveto.editor.FrameLayoutEditor;
import solveto.editor.TextAreaView;
import solveto.utils.ViewUtils;

/**
 * Personal Card design, text step.
 */
public class CardDesignTextFragment extends SherlockFragment {
	private View		 view;
	private TextView	tvNoDataMandatory;
	private TextView	 tvAddFreeText;
	private ImageView    ivAddFreeText;

	private FrameLayoutEditor	flEditor;
	private CardDesign			cardDesign;
	private PersonalCard		card;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Either field stays null when its key or the whole bundle is missing; initAreas needs the
		// card when a full-name area exists, and addFreeText always needs the design.
		this.getArgs();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		this.view = inflater.inflate(R.layout.card_design_text, container, false);

		this.initWidgets();
		this.initFont();
		this.initButtons();
		// Inputs added before are kept by this fragment while it is hidden, and come back with it.
		if (this.getChildFragmentManager().findFragmentById(R.id.llCardDesignTextInputs) == null)
			this.initAreas();

		return this.view;
	}

	/**
	 * Gets all arguments needed.
	 */
	private void getArgs() {
		final Bundle args = this.getArguments();
		if (args != null) {
			if (args.containsKey("perso_card")) {
				this.card = (PersonalCard) args.getSerializable("perso_card");
			}
			if (args.containsKey("card_design")) {
				this.cardDesign = (CardDesign) args.getSerializable("card_design");
			}
		}
	}

	/**
	 * Initializes TextView areas.<br>
	 * Put value, hint and TextView id, launch the text fragment (for input).
	 */
	private void initAreas() {

		final ArrayList<TextAreaView> tvs = this.flEditor.getTextAreaViews();

		// Adds one input per area view, in the editor's list order; an editor with no areas gets
		// no inputs.
		for (final TextAreaView textArea : tvs) {
			final Area area = textArea.getArea();
			final Bundle args = new Bundle();
			final CardDesignTextInputFragment frag = new CardDesignTextInputFragment();

			String text = textArea.getArea().getData();
			String hint = null;
			// Fields not matched below leave the hint null, and that null is still put in the
			// arguments.
			if (area.getField().equals("job_title")) {
				hint = this.getString(R.string.edit_card_data_job_title);
			} else if (area.getField().equals("fullname")) {
				// A full-name area is loaded into the card, whose first name fills the first input
				// while the last name and its hint go to a second input flagged by "double".
				this.card.setFromName(area.getData());
				text = this.card.getFirstName();

				hint = this.getString(R.string.edit_card_data_first_name);
				args.putBoolean("double", true);
				args.putString("hint2", this.getString(R.string.edit_card_data_last_name));
				args.putString("text2", this.card.getLastName());
			} else if (area.getField().equals("company_name")) {
				hint = this.getString(R.string.edit_card_data_company);
			} else if (area.getField().equals("first_name")) {
				hint = this.getString(R.string.edit_card_data_first_name);
			} else if (area.getField().equals("last_name")) {
				hint = this.getString(R.string.edit_card_data_last_name);
			} else if (area.getField().equals("email")) {
				hint = this.getString(R.string.edit_card_data_email);
			} else if (area.getField().equals("website")) {
				hint = this.getString(R.string.edit_card_data_website);
			} else if (area.getField().equals("mobile_phone")) {
				hint = this.getString(R.string.edit_card_data_phone);
			} else if (area.getField().equals("second_phone")) {
				hint = this.getString(R.string.edit_card_data_phone);
			} else if (area.getField().equals("free")) {
				hint = this.getString(R.string.design_card_free_text);
			}

			args.putString("text", text);
			// The view id identifies which TextAreaView in the editor this input belongs to.
			args.putInt("tv_area", textArea.getId());
			args.putString("hint", hint);
			args.putSerializable("area", area);

			frag.setArguments(args);

			this.launchFragmentText(frag, R.id.llCardDesignTextInputs);
		}
	}

	/**
	 * Initializes buttons views.<br>
	 */
	private void initButtons() {

		this.ivAddFreeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				CardDesignTextFragment.this.addFreeText();

			}
		});

		this.tvAddFreeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				CardDesignTextFragment.this.addFreeText();

			}
		});

	}

	/**
	 * Creates the new textView free text into layout frameLayout.
	 */
	private void addFreeText() {
		/* Creates the new area */
		final Area newArea = new Area();

		/* No apriori size */
		final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		/* offsets */
		final int offsetX = (int) ViewHelper.getX(this.flEditor);
		final int offsetY = (int) ViewHelper.getY(this.flEditor);

		// Ratios of 1016 and 643 to the editor's current size; for example, an editor 508 px wide
		// gives ratioX 2.0. A zero width or height gives an infinite float ratio, not an
		// exception.
		final float ratioX = 1016.f / this.flEditor.getWidth();
		final float ratioY = 643.f / this.flEditor.getHeight();

		final TextAreaView tv = new TextAreaView(this.flEditor, this.getActivity(), newArea, offsetX, offsetY,	this.flEditor.getWidth(), this.flEditor.getLayoutParams().height);
		tv.setLayoutParams(lp);
		tv.setSingleLine();
		// The fresh id is set before the view is registered and before it is put in the input's
		// arguments, so both refer to the same view.
		tv.setId(ViewUtils.generateViewId());
		this.flEditor.addTextAreaView(tv);
		CardDesignHelper.initTextViewFromArea(this.getActivity(), tv, newArea, "","", ratioX, ratioY, this.flEditor.getWidth());
		
		/* Add new "free" area into card design */
		this.cardDesign.addArea(newArea);

		/* Construct a text to launch fragment text for edition */
		final CardDesignTextInputFragment frag = new CardDesignTextInputFragment();
		final Bundle args = new Bundle();

		// The new input starts empty with the free-text hint, matching the area that has no data
		// yet.
		args.putInt("tv_area", tv.getId());
		args.putString("text", "");
		args.putString("hint", this.getString(R.string.design_card_free_text));
		args.putSerializable("area", newArea);

		frag.setArguments(args);
		this.launchFragmentText(frag, R.id.llCardDesignTextInputs);
	}

	/**
	 * Launch the input text fragment.<br>
	 * Add the given fragment in the given id of the layout
	 */
	private void launchFragmentText(final Fragment frag, final int containerId) {
		// Each call adds another fragment to the container and never replaces the existing ones,
		// so running initAreas again would duplicate the inputs. They are this fragment's
		// children, so they go with it.
		final FragmentTransaction trans = this.getChildFragmentManager().beginTransaction();
		trans.add(containerId, frag);
		// commit only schedules the transaction, so the added fragment is not found by
		// findFragmentById until it has run.
		trans.commit();
	}

	private void initWidgets() {
		this.tvNoDataMandatory = (TextView) this.view.findViewById(R.id.tvCardDesignNoMandatoryInfo);
		this.tvAddFreeText = (TextView) this.view.findViewById(R.id.tvCardDesignAddFreeText);
		this.ivAddFreeText = (ImageView) this.view.findViewById(R.id.ivCardDesignAddFreeText);
		// Taken from the hosting activity, not this fragment's view; the activity layout must
		// contain this editor when the view is created.
		this.flEditor = (FrameLayoutEditor) this.getActivity().findViewById(R.id.flCardDesignFrontEditor);
	}

	private void initFont() {
		// Both typefaces are loaded from assets again on every onCreateView.
		final Typeface fontRobotoLightItalic = Typeface.createFromAsset(this.getSherlockActivity().getAssets(),
				"Roboto-LightItalic.ttf");
		final Typeface fontRobotoLight = Typeface.createFromAsset(this.getSherlockActivity().getAssets(),
				"Roboto-Light.ttf");
		this.tvNoDataMandatory.setTypeface(fontRobotoLightItalic);
		this.tvAddFreeText.setTypeface(fontRobotoLight);
	}
}
