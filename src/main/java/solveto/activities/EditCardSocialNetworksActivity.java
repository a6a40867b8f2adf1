/*
 * Lets the user link or unlink four social networks on the PersonalCard received in the
 * "perso_card" extra, shown as cells of a grid. Tapping a cell either clears that network's stored
 * identifier, when one is set, or starts its connect flow: a Facebook session, the LinkedIn
 * helper, Twitter OAuth on background threads, or the Skype dialog. Each flow writes into the
 * shared card field and then calls refreshGV so the grid redraws. The edited card is returned as
 * the activity result on back or up navigation.
 */
package solveto.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.code.linkedinapi.client.enumeration.ProfileField;
import com.google.code.linkedinapi.schema.EmailAddress;
import com.google.code.linkedinapi.schema.Person;

import java.util.Arrays;
import java.util.HashSet;

import me.solveto.app.R;

import solveto.adapter.SocialNetworksAdapter;
import solveto.db.PersonalCard;
import solveto.dialog.LinkedinDialog;
import solveto.dialog.SkypeDialog;
import solveto.dialog.TwitterDialog;
import solveto.helper.LinkedinConnectHelper;
import solveto.utils.TypefaceSpan;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Activity used to show social networks to the user.
 * It shows the state of the network, being disconnected or connected.
 */
public class EditCardSocialNetworksActivity extends SherlockActivity {
	public	static	final	int		REQUEST_CODE = 2;
	private	GridView				gridView;
	private SocialNetworksAdapter	adapter;
	private PersonalCard			card;
	/**
	 * Set by the first Twitter thread and read again by the verifier thread, so both Twitter
	 * fields live on the activity rather than in one closure.
	 */
	private Twitter					twitter;
	private RequestToken			tToken;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_card_social_networks);
		
		// Must run before initGridView, because the adapter is built from the card read here.
		getExtra();
		initWidgets();
		initSherlock();
		initGridView();
	}
	
	/**
	 * Save current card inside an Intent.
	 */
	private void saveCard() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("perso_card", card);
		// setResult only records the card; it reaches the caller when the activity finishes, so
		// this must run before finish or super.onBackPressed.
		setResult(Activity.RESULT_OK, resultIntent);
	}
	
	@Override
	public void onBackPressed() {
		// Called before super.onBackPressed, which finishes the activity, so the edited card is
		// the result the caller receives.
		saveCard();
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
	}
	
	/**
	 * Override default method to intercept click in ActionBar.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean	result = true;
    	
    	switch (item.getItemId()) {
	    	case android.R.id.home:
	    		saveCard();
	    		finishWithTransition();
	    		break ;
	    		
	    	default:
	    		result = super.onOptionsItemSelected(item);
	    }
    	return (result);
    }

	/**
	 * Called when returning from another Activity.
	 * Get the result of the Facebook Authorization.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login screen opened by facebookConnect returns here; forwarding the result lets the
		// session finish opening and run its StatusCallback.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Finish activity with a transition.
	 */
	private void finishWithTransition() {
		finish();
		overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
	}
	
	/**
	 * Show the Skype dialog and refresh the grid once it is dismissed.
	 */
	private void skypeConnect() {
		SkypeDialog	dialog = new SkypeDialog(this, card);
		
		dialog.show();
		// After dismissal the grid is rebuilt from the card, so it shows whatever SkypeDialog
		// stored in it.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				refreshGV();
			}
		});
	}
	
	/**
	 * Connection to Twitter through OAuth, storing the screen name in the card.
	 */
	private void twitterConnect() {
		// Network calls run off the main thread, and every dialog, toast or grid update is posted
		// back with runOnUiThread.
		Thread	twitterThread = new Thread(new Runnable() {
			private String	url;
			
			@Override
			public void run() {
				ConfigurationBuilder	builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
				builder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
				Configuration	configuration = builder.build();

				TwitterFactory factory = new TwitterFactory(configuration);
				twitter = factory.getInstance();
				
				try {
					// The request token is kept in tToken because the access-token exchange later
					// needs the same token together with the verifier.
					tToken = twitter.getOAuthRequestToken("x-oauthflow-twitter://callback");
					url = tToken.getAuthenticationURL();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TwitterDialog	dialog = new TwitterDialog(EditCardSocialNetworksActivity.this, url);
							
							dialog.show();
							dialog.setVerifierListener(new LinkedinDialog.OnVerifyListener() {
								@Override
								public void onVerify(final String verifier) {
									// A null verifier means the user gave no authorization, so
									// nothing is fetched and the grid stays unchanged.
									if (verifier != null) {
										Thread twitterGetInfoThread = new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													// If the exchange or the screen-name lookup throws,
													// the card keeps its old Twitter value, but the grid
													// is still refreshed below.
													AccessToken accessToken = twitter.getOAuthAccessToken(tToken, verifier);
													twitter.setOAuthAccessToken(accessToken);
													card.setTwitter(twitter.getScreenName());
												} catch (TwitterException e) {
													e.printStackTrace();
												}
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														refreshGV();
													}
												});
											}
										});
										twitterGetInfoThread.start();
									}
								}
							});
						}
					});
				} catch (TwitterException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(EditCardSocialNetworksActivity.this, getString(R.string.error_communicate_server),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});
		twitterThread.start();
	}

	/**
	 * Connection to Linkedin, storing the public profile url in the card.
	 */
	private void linkedinConnect() {
		LinkedinConnectHelper	helper = new LinkedinConnectHelper(this);
		
		// Only the public profile URL is requested, since it is the only LinkedIn value stored on
		// the card.
		helper.performLinkedinConnect(new HashSet<ProfileField>(Arrays.asList(new ProfileField[]{ProfileField.PUBLIC_PROFILE_URL})), new LinkedinConnectHelper.LinkedinConnectCallback() {
			@Override
			public void onSuccess(Person person, EmailAddress email) {
				card.setLinkedinProfileUrl(person.getPublicProfileUrl());
				card.setLinkedin(true);
				// The grid is refreshed through runOnUiThread, so the callback may arrive on any
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshGV();
					}
				});
			}
		});
	}
	
	/**
	 * Connection to Facebook.
	 */
	private void facebookConnect() {
		// Passing true allows the login UI to be shown; the callback runs on session state
		// changes, and only an opened session triggers the request for the user's id.
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@Override
			public void call(final Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					Request.newMeRequest(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							// The isFinishing check stops a late response from changing the card
							// after the activity has started to close.
							if (user != null && !isFinishing()) {
								String	uid = user.getId();
								if (uid != null) {
									card.setFacebookUid(uid);
									card.setFacebook(true);
									refreshGV();
								}
							}
						}
					}).executeAsync();
				}
			}
		});
	}
	
	/**
	 * Get information from previous activity.
	 */
	private void getExtra() {
		Intent	intent = getIntent();
		
		if (intent != null) {
			Bundle	extras = intent.getExtras();
			if (extras != null) {
				card = (PersonalCard)extras.get("perso_card");
			}
		}
	}
	
	/**
	 * Init widgets.
	 */
	private void initWidgets() {
		gridView = (GridView) findViewById(R.id.gvSocialNetworks);
	}

	/**
	 * Init the GridView.
	 */
	private void initGridView() {
		adapter = new SocialNetworksAdapter(this, card);
		gridView.setAdapter(adapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Positions are fixed: 0 Facebook, 1 LinkedIn, 2 Twitter, 3 Skype; any other
				// position does nothing.
				switch (position) {
					case 0:	{
						// A non-empty id counts as connected, so a tap disconnects: with uid "123"
						// it becomes "" and the flag false, and the next tap starts
						// facebookConnect.
						if (card.getFacebookUid() != null && !card.getFacebookUid().isEmpty()) {
							card.setFacebookUid("");
							card.setFacebook(false);
							refreshGV();
						}
						else
							facebookConnect();
						break ;
					}

					case 1:	{
						if (card.getLinkedinProfileUrl() != null && !card.getLinkedinProfileUrl().isEmpty()) {
							card.setLinkedin(false);
							card.setLinkedinProfileUrl("");
							refreshGV();
						}
						else
							linkedinConnect();
						break ;
					}

					case 2:	{
						if (card.getTwitter() != null && !card.getTwitter().isEmpty()) {
							// Twitter and Skype have no separate flag, so clearing the string
							// alone marks them disconnected.
							card.setTwitter("");
							refreshGV();
						}
						else
							twitterConnect();
						break ;
					}
					
					case 3:
						if (card.getSkype() != null && !card.getSkype().isEmpty()) {
							card.setSkype("");
							refreshGV();
						}
						else
							skypeConnect();
						break ;
				}
			}
		});
	}
	
	/**
	 * Refresh adapter for SocialNetworks.
	 */
	private void refreshGV() {
		// The adapter is given the current card before being notified, so its cells are rebuilt
		// from the latest values.
		adapter.refresh(card);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Init the ActionBar.
	 */
	private void initSherlock() {
		SpannableString s = new SpannableString(getString(R.string.edit_card_data_networks));
		// The span covers the whole title, from 0 to its length, so the entire title uses the
		// condensed font.
		s.setSpan(new TypefaceSpan(this, "RobotoCondensed-Regular.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setLogo(R.drawable.white_logo);
	}
}
