/*
 * Pages through the templates that TemplatesAdapter supplies, showing a one-based counter, the
 * template name and previous and next arrows, and offers a button that starts a design from
 * scratch in CardDesignFrontActivity. onCreate finds the views first, then sets the title, fonts,
 * click handlers and the pager, because each later step uses those views. The design screen is
 * started with request code 42, and an OK result is passed back with its data to this screen's
 * caller before it closes, so a finished card unwinds the stack.
 */
package solveto.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import me.solveto.app.R;

import solveto.adapter.TemplatesAdapter;
import solveto.utils.TypefaceSpan;

/**
 * User could choose a template to design a popcard. He could also
 * choose to create from scratch.
 */
public class ChooseTemplateActivity extends SherlockFragmentActivity {
	/**
	 * Also read directly for template names and by the arrow logic, so it must be the same
	 * instance that is set on vp.
	 */
	private TemplatesAdapter	adapter;
	private ViewPager			vp;
	private TextView			tvCount, tvHead, tvName;
	private ImageView			ivNextCard, ivPreviousCard;
	private Button				btnFreeTemplate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_template);

		initWidgets();
		initSherlock();
		initFont();
		initButtons();
		initViewPager();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 42
				&& resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_enter,
				R.anim.left_to_right_going_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				finishWithTransition();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * finishing activity with another anim.
	 */
	private void finishWithTransition() {
		finish();
		overridePendingTransition(R.anim.left_to_right_enter,
				R.anim.left_to_right_going_out);
	}

	/**
	 * The viewpager way to get all templates in respose.
	 */
	private void initViewPager() {
		adapter = new TemplatesAdapter(this);
		// With no templates the pager gets no adapter and no listener, so the counter, name and
		// arrows keep whatever the layout shows.
		if (adapter.getCount() > 0) {
			vp.setAdapter(adapter);

			vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {

				}

				@Override
				public void onPageScrolled(int position, float posOffset,
						int posOffsetPx) {
					// Runs on every scroll callback, not only on selection; the counter is
					// one-based, so the first of 5 templates reads 1/5. During a drag, position is
					// the leftmost visible page, while the name comes from getCurrentItem.
					tvCount.setText(new StringBuilder()
							.append(position + 1)
							.append("/")
							.append(vp.getAdapter().getCount()).toString());
					tvName.setText(adapter.get(vp.getCurrentItem()).getName());
					refreshPersCardsArrows();
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		}
	}

	/**
	 * Initialization of the different widgets
	 */
	private void initWidgets() {
		btnFreeTemplate = (Button) findViewById(R.id.btnChooseTemplateFree);
		vp = (ViewPager) findViewById(R.id.vpChooseTemplates);
		tvCount = (TextView) findViewById(R.id.tvChooseTemplateCount);
		tvHead = (TextView) findViewById(R.id.tvChooseTemplatePOP);
		tvName = (TextView) findViewById(R.id.tvChooseTemplateName);
		ivNextCard = (ImageView) findViewById(R.id.ivChooseTemplateNextArrow);
		ivPreviousCard = (ImageView) findViewById(R.id.ivChooseTemplatePreviousArrow);
	}

	/**
	 * Change arrows positions depending of the cards indexed.
	 */
	private void refreshPersCardsArrows() {
		// At index 0 the previous arrow is hidden; at the last index (current + 1 == count, for
		// example 4 + 1 == 5) the next arrow is hidden. With a single template both are hidden.
		if (vp.getCurrentItem() == 0) {
			ivPreviousCard.setVisibility(View.GONE);
		} else {
			ivPreviousCard.setVisibility(View.VISIBLE);
		}
		if (vp.getCurrentItem() + 1 == adapter.getCount()) {
			ivNextCard.setVisibility(View.GONE);
		} else {
			ivNextCard.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Initialization of the different buttons
	 * like launching CardDesign.
	 */
	private void initButtons() {
		btnFreeTemplate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The create extra is set to true, and request code 42 matches the check in
				// onActivityResult, which relays only an OK result.
				Intent i = new Intent(ChooseTemplateActivity.this, CardDesignFrontActivity.class);
				i.putExtra("create", true);
				startActivityForResult(i, 42);
				overridePendingTransition(R.anim.right_to_left,
						R.anim.right_to_left_going_out);

			}
		});

		ivNextCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves one page with smooth scrolling; refreshing straight away works because
				// setCurrentItem updates the current item at once, before the animation ends.
				vp.setCurrentItem(vp.getCurrentItem() + 1, true);
				refreshPersCardsArrows();
			}
		});

		ivPreviousCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vp.setCurrentItem(vp.getCurrentItem() - 1, true);
				refreshPersCardsArrows();
			}
		});
	}

	/**
	 * Initialization of Appcompat Sherlock text.
	 */
	private void initSherlock() {
		SpannableString s = new SpannableString(
				getString(R.string.design_card_choose_template));
		s.setSpan(
				new TypefaceSpan(this,
						"RobotoCondensed-Regular.ttf"), 0,
				s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setLogo(R.drawable.white_logo);
	}

	/**
	 * Set all fonts to selected TextView.
	 */
	private void initFont() {
		// Two asset fonts: light for the button, counter and header, and light italic for the
		// template name.
		Typeface fontRobotoLight = Typeface.createFromAsset(getAssets(),
				"Roboto-Light.ttf");
		Typeface fontRobotoLightItalic = Typeface.createFromAsset(getAssets(),
				"Roboto-LightItalic.ttf");
		btnFreeTemplate.setTypeface(fontRobotoLight);
		tvCount.setTypeface(fontRobotoLight);
		tvHead.setTypeface(fontRobotoLight);
		tvName.setTypeface(fontRobotoLightItalic);
	}
}
