/*
 * Links a physical card to the user's account. While the activity is in front it receives NFC tag
 * intents, takes a UID from the tag and sends it to the card web service in a background
 * AssociationTask. onResume turns on foreground dispatch with a single-top PendingIntent so that
 * discovered tags reach onNewIntent on this same instance, and onPause turns it off. The UID comes
 * from an NDEF payload, either a vCard or a fallback parser, or, for IsoDep tags, from
 * NFCCardReader. On success the task stores the card and its design locally, starts a resource
 * download, keeps the card in myCard and fades in the linked panel; an error code fades in the
 * error panel instead.
 */
package solveto.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.solveto.app.R;

import org.apache.http.HttpStatus;

import solveto.cards.NDEFCard;
import solveto.cards.NFCCardReader;
import solveto.db.ContactCard;
import solveto.db.DAOCardDesign;
import solveto.db.DAOPersonalCard;
import solveto.db.JSONParser;
import solveto.db.PersonalCard;
import solveto.exception.GatewayTimeOutException;
import solveto.exception.InternalServerErrorException;
import solveto.exception.ServiceUnavailableException;
import solveto.exception.UnauthorizedException;
import solveto.thread.ResourceDownloaderThread;
import solveto.utils.Logger;
import solveto.utils.POPCardUtils;
import solveto.utils.TypefaceSpan;
import solveto.utils.UtilText;
import solveto.utils.Utils;
import solveto.vcard.VCard;
import solveto.webservice.CardAPI;
import solveto.webservice.ResponseParser;

public class LinkCardActivity extends SherlockActivity 
{
	/**
	 * Prompt texts plus the texts of the linked and error panels; initFont gives every one of them
	 * the light font.
	 */
	private TextView 			tvCongrat, tvText, 
								tvLinkedTitle, tvLinkedText, tvLinkedError, tvLinkedFail, tvLinkedHelp;
    private Button 				btnHelp;
    /**
     * viewLinkCard is the starting prompt panel; viewCardLinked and viewLinkedError are the two
     * outcome panels, hidden in onCreate and later faded in by crossfade or crossfadeError.
     */
    private View				viewLinkCard, viewCardLinked;
    private View 				viewLinkedError;
	/**
	 * Stays null on a device without NFC, and onResume and onPause then skip the dispatch calls.
	 */
	private NfcAdapter 			adapter = null;
	private PendingIntent 		pendingIntent = null;
	/**
	 * Duration in milliseconds shared by both crossfades.
	 */
	private int 				longAnimDuration;
	/**
	 * Set from the background task through setMyCard and read when the linked text is tapped to
	 * open the card editor.
	 */
	private PersonalCard		myCard;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_card);
        
        initWidgets();
        initSherlock();
        initFont();
        initButtons();
        
        // Both result panels start hidden, so only the link prompt shows until a task reports
        // back.
        viewCardLinked.setVisibility(View.GONE);
        viewLinkedError.setVisibility(View.GONE);

        // The fade length uses the platform's long animation time.
        longAnimDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
        
        // getDefaultAdapter returns null when the device has no NFC hardware.
        adapter = NfcAdapter.getDefaultAdapter(this);
    }
    
    /**
     * Action performed when the back button is pressed.
     */
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    	overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
    }

	private void initButtons() 
	{
		btnHelp.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Both help controls open an app chooser for an email addressed to the support
				// mailbox.
				startActivity(createContactEmailIntent());
			}
		});
		
		tvLinkedHelp.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				startActivity(createContactEmailIntent());
			}
		});
	}
	
	private Intent createContactEmailIntent() 
	{
		final Intent email = new Intent(android.content.Intent.ACTION_SEND) ;
		email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"help@support.example"});
		
		// The message/rfc822 type makes the chooser offer mail clients; the chooser title comes
		// from the ask_email string.
		email.setType("message/rfc822") ;
		
		return Intent.createChooser(email, getString(R.string.ask_email));
	}
	
	@Override
	public void onNewIntent(final Intent intent) 
	{
		// Intents without an action are ignored.
		if (intent != null && intent.getAction() != null)
		{
			final String action = intent.getAction();
			// An NDEF_DISCOVERED intent already carries an NDEF payload, so it is read directly;
			// the tech and tag actions below first check which technologies the tag supports.
			if(action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED))
			{
				Utils.vibrate(this, 100);
				// An empty UID means the tag could not be read or held none, and then no server
				// call is made.
				String uid = readUIDFromNDEF(action, intent);
				
				if(!uid.equals(""))
				{
				    AssociationTask task = new AssociationTask(this, uid);
				    task.execute();					
				}
	        }
			else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
	        {
				Utils.vibrate(this, 100);
				
				Logger.debugLog("Reader mode: TECH DISCOVERED");
				Tag tagExtra = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				// Lists the tag's technologies for the debug log and checks whether IsoDep is one
				// of them; IsoDep tags are read as MPCOS cards, the others as NDEF tags.
				String[] techList = tagExtra.getTechList();
				boolean bIsoCard = false;
				String cardTechnoList = "";
				// The match lowercases each entry before comparing, so only the full class name
				// android.nfc.tech.IsoDep sets the flag; every entry is still added to the log
				// string.
				for(int j=0;j<techList.length;j++)
				{
					cardTechnoList+= UtilText.getClassName(techList[j]) + ",";
					if(!bIsoCard)
	            	{
						if(techList[j].toLowerCase(Locale.getDefault()).compareTo("android.nfc.tech.isodep") == 0)
		            	{
		            		bIsoCard = true;
		            	}
	            	}
				}
				// Drops the trailing comma appended after the last technology name.
				cardTechnoList = cardTechnoList.substring(0, cardTechnoList.length()-1);
				Logger.debugLog("Tag Techno List: " + cardTechnoList);

            	if(bIsoCard)
            	{
					try
					{
						// Any exception thrown while reading the IsoDep tag or using its result is
						// caught below, logged, and reported with the card_unreadable toast.
						ContactCard c = NFCCardReader.readFromMCOS(IsoDep.get(tagExtra), this);
						String uid = c.getUID();
						
						if(!uid.equals(""))
						{
						    AssociationTask task = new AssociationTask(this, uid);
						    task.execute();					
						}
					}
					catch (Exception e)
					{
						Logger.debugLog("processISO() Exception: " + e.getMessage());
						Toast.makeText(this, getString(R.string.card_unreadable), Toast.LENGTH_LONG).show();
					}
            	}
            	else
            	{
            		// Without filters the dispatch sends NDEF tags here too.
            		String uid = readUIDFromNDEF(action, intent);
            		if(!uid.equals(""))
            		{
            			AssociationTask task = new AssociationTask(this, uid);
            			task.execute();
            		}
            	}
	        }
		}
    }
	
	/**
	 * Returns the card UID found in an NDEF tag, or an empty string if there is none. With a Tag
	 * extra it reads the tag directly; otherwise it reads the NDEF messages carried in the intent.
	 * The first data record is parsed as a vCard, and if that gives no UID the whole data set goes
	 * to POPCardUtils.parseUID. If no data comes back it shows the unreadable toast and returns
	 * "". The action parameter is not used.
	 */
	public String readUIDFromNDEF(String action, Intent intent)
	{
		NDEFCard card = new NDEFCard();
		byte[][] data = null;
		String uid = "";
		
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if(tag != null)
		{
			data = card.readData(tag);
		}
		else
		{
			Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			data = card.readDataFromNDEFMessage(rawMsgs);
		}
		
		if(data != null)
		{
			ContactCard contact = VCard.parseVCard(new String(data[0]));
			uid = contact.getUID();
			if(uid.equals(""))
				uid = POPCardUtils.parseUID(data);
		}
		else
		{
			Toast.makeText(this, getString(R.string.card_unreadable), Toast.LENGTH_LONG).show();
		}
		
		return uid;
	}

	@Override
    public void onResume()
    {
    	super.onResume();
    	if(adapter != null)
	    {
		    // FLAG_ACTIVITY_SINGLE_TOP makes a dispatched tag intent reuse this instance and
		    // arrive in onNewIntent instead of starting a new activity.
		    pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
		    getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		    // With null filters and null tech lists, every tag discovered while this activity is
		    // in front is sent here.
		    adapter.enableForegroundDispatch(this, pendingIntent, null, null);
	    }
    }
	
    @Override
    public void onPause()
    {
    	super.onPause();
    	// Pairs with the enable call in onResume; foreground dispatch must be turned off before
    	// the activity leaves the foreground.
    	if(adapter != null)
    		adapter.disableForegroundDispatch(this);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean ret = false;
		switch(item.getItemId())
		{
			case android.R.id.home:
			{
				finish();
				LinkCardActivity.this.overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
				ret = true;
				break;
			}
			default:
			{
				ret = super.onOptionsItemSelected(item);
				break;
			}
		}
	    
	    return ret;
	}
	
	private void initWidgets() 
	{
		tvCongrat = (TextView) findViewById(R.id.tvLinkCardTitle);
		tvText = (TextView) findViewById(R.id.tvLinkCardText);
		tvLinkedTitle = (TextView) findViewById(R.id.tvCardLinkedTitle);
		tvLinkedText = (TextView) findViewById(R.id.tvCardLinkedText);
		tvLinkedError = (TextView) findViewById(R.id.tvCardLinkedError);
		tvLinkedFail = (TextView) findViewById(R.id.tvCardLinkedFail);
		tvLinkedHelp = (TextView) findViewById(R.id.tvCardLinkedHelp);
		btnHelp = (Button) findViewById(R.id.btnLinkCardHelp);
		viewLinkCard = findViewById(R.id.rlLinkCard);
		viewCardLinked = findViewById(R.id.rlCardLinked);
		viewLinkedError = findViewById(R.id.llCardLinkedError);
	}
	
	private void initSherlock()
	{
        SpannableString s = new SpannableString(getString(R.string.link_card_title));
        s.setSpan(new TypefaceSpan(this, "RobotoCondensed-Regular.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setLogo(R.drawable.white_logo);
	}
	
	private void initFont() 
	{
		Typeface fontRobotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf"); 
		tvCongrat.setTypeface(fontRobotoLight);
		tvText.setTypeface(fontRobotoLight);
		tvLinkedTitle.setTypeface(fontRobotoLight);
		tvLinkedText.setTypeface(fontRobotoLight);
		btnHelp.setTypeface(fontRobotoLight);
		tvLinkedError.setTypeface(fontRobotoLight);
		tvLinkedFail.setTypeface(fontRobotoLight);
		tvLinkedHelp.setTypeface(fontRobotoLight);
	}
	
	/**
	 * Shows the success panel: viewCardLinked fades in while viewLinkCard fades out, both over
	 * longAnimDuration, and viewLinkCard is set to GONE when its fade ends. It then makes the
	 * linked text open EditCardDataActivity with myCard as the perso_card extra and create set to
	 * false. The task's onPostExecute calls it on the UI thread after a code of 0.
	 */
	private void crossfade()
	{
        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
		ViewHelper.setAlpha(viewCardLinked, 0f);
		viewCardLinked.setVisibility(View.VISIBLE);

        // Animate the content view to 100% opacity, and clear any animation
        // listener set on the view.
        ViewPropertyAnimator.animate(viewCardLinked)
                .alpha(1f)
                .setDuration(longAnimDuration)
                .setListener(null);

        // Animate the loading view to 0% opacity. After the animation ends,
        // set its visibility to GONE as an optimization step (it won't
        // participate in layout passes, etc.)
        ViewPropertyAnimator.animate(viewLinkCard)
                .alpha(0f)
                .setDuration(longAnimDuration)
                .setListener(new AnimatorListenerAdapter() 
                {
                    @Override
                    public void onAnimationEnd(Animator animation) 
                    {
                        viewLinkCard.setVisibility(View.GONE);
                    }
                });
        
        // Edit Card
		tvLinkedText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(LinkCardActivity.this, EditCardDataActivity.class);
				i.putExtra("perso_card", myCard);
				i.putExtra("create", false);
				startActivityForResult(i, 4);
				
				LinkCardActivity.this.overridePendingTransition(R.anim.right_to_left, R.anim.right_to_left_going_out);
				// Finishes right after starting the editor, so the edit screen takes this
				// activity's place in the back stack.
				LinkCardActivity.this.finish();
			}
		});
	}
	
	/**
	 * Same fade as crossfade, but it shows the error panel with the given message and leaves the
	 * linked panel hidden.
	 */
	private void crossfadeError(String error)
	{
    	tvLinkedError.setText(error);
    	
        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
		ViewHelper.setAlpha(viewLinkedError, 0f);
		viewLinkedError.setVisibility(View.VISIBLE);

        // Animate the content view to 100% opacity, and clear any animation
        // listener set on the view.
        ViewPropertyAnimator.animate(viewLinkedError)
                .alpha(1f)
                .setDuration(longAnimDuration)
                .setListener(null);

        // Animate the loading view to 0% opacity. After the animation ends,
        // set its visibility to GONE as an optimization step (it won't
        // participate in layout passes, etc.)
        ViewPropertyAnimator.animate(viewLinkCard)
                .alpha(0f)
                .setDuration(longAnimDuration)
                .setListener(new AnimatorListenerAdapter() 
                {
                    @Override
                    public void onAnimationEnd(Animator animation) 
                    {
                        viewLinkCard.setVisibility(View.GONE);
                    }
                });
	}
	
	/**
	 * Called from the task's background thread; the value is read only later, when the user taps
	 * the linked text.
	 */
	public void setMyCard(PersonalCard myCard)
	{
		this.myCard = myCard;
	}
	
	/**
	 * Runs the association off the UI thread and keeps its outcome in the integer field code
	 * rather than in the returned Boolean, which is always true. It holds the activity only
	 * through a WeakReference so a destroyed activity can be collected. doInBackground and
	 * onPostExecute each skip their work when the reference has been cleared.
	 */
	static class AssociationTask extends AsyncTask<Void, Integer, Boolean> 
	{
		private WeakReference<LinkCardActivity> activity = null;
		private String uid;
	    private String res;
    	private Integer code;

		public AssociationTask(LinkCardActivity act, String uid)
		{
			this.uid=uid;
			
			link(act);
		}
		
		@Override 
		protected void onPreExecute()
		{

		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			LinkCardActivity act = activity.get();
	        if (act != null)
	        {
				try 
				{
					// The code parsed from the server reply decides the rest; only 0 goes on to
					// fetch and store the full card.
					res = CardAPI.associateCard(uid);
			    	code = ResponseParser.parseCode(res);
			    	if(code == 0)
			    	{
			    		// Fetches the card's full JSON by UID and parses it into a PersonalCard.
			    		res = CardAPI.getCard(uid);
			    		PersonalCard card = JSONParser.parsePersCard(res);
			    		// Database update
			    		DAOPersonalCard dao = DAOPersonalCard.getInstance(act);
			    		Integer id = null;
			    		synchronized (dao)
			    		{
			    			dao.open();
			    			dao.create(card);
			    			// After the insert, the row is read back to learn the database id it
			    			// was given.
			    			PersonalCard tmpCard = dao.get(card);
			    			if(tmpCard != null)
			    			{
			    				id = tmpCard.getIdDB();
			    				// The card is handed on to the edit screen with its database id.
			    				card.setIdDB(id);
			    			}
			    			dao.close();
			    		}
			    		
			    		// The design row is stored against the card's database id, so it is saved
			    		// only when both the design and that id exist.
			    		if(card.getCardDesign() != null && id != null)
			    		{
							DAOCardDesign daocd = DAOCardDesign.getInstance(act);
							synchronized (daocd)
							{
								daocd.open();
								daocd.create(card.getCardDesign(), id, "Card");
								daocd.close();
							}
			    		}
			    		
			    		ArrayList<PersonalCard> list = new ArrayList<PersonalCard>();
			    		act.setMyCard(card);
			    		list.add(card);
			    		// Starts a separate thread that downloads resources for the one-card list;
			    		// the task does not wait for it to finish.
			    		ResourceDownloaderThread th = new ResourceDownloaderThread(null, list, act);
			    		th.start();
			    	}
				}
				catch (InternalServerErrorException e) 
				{
					// Each server exception becomes its matching HTTP status code so that
					// onPostExecute can pick a message; an IOException becomes -1.
					code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
				} 
				catch (ServiceUnavailableException e) 
				{
					code = HttpStatus.SC_SERVICE_UNAVAILABLE;
				} 
				catch (GatewayTimeOutException e) 
				{
					code = HttpStatus.SC_GATEWAY_TIMEOUT;
				}
				catch (IOException e) 
				{
					code = -1;
				} 
				catch (UnauthorizedException e) 
				{
	        		code = HttpStatus.SC_UNAUTHORIZED;
				}
	        }
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			LinkCardActivity act = activity.get();
	        if (act != null)
	        {
				// Code 0 shows the linked panel, and each other listed API code or HTTP status
				// shows its own error message. A code that matches no case leaves the prompt panel
				// on screen.
				switch(code)
				{
					case 0:
					{
						act.crossfade();
						break;
					}
					case 1:
					{
				    	act.crossfadeError(act.getString(R.string.error_params_missing));
						break;
					}
					case 2:
					{
				    	act.crossfadeError(act.getString(R.string.card_linked_already));
						break;
					}
					case 3:
					{
				    	act.crossfadeError(act.getString(R.string.card_linked_already_other));
						break;
					}
					case 4:
					{
				    	act.crossfadeError(act.getString(R.string.error_card_not_exist));
						break;
					}
					case 5:
					{
				    	act.crossfadeError(act.getString(R.string.pls_reconnect));
						break;
					}
					case -1:
					{
						act.crossfadeError(act.getString(R.string.error_communicate_server));
						break;
					}
					case HttpStatus.SC_UNAUTHORIZED:
					{
						act.crossfadeError(act.getString(R.string.pls_reconnect));
						break;
					}
					case HttpStatus.SC_SERVICE_UNAVAILABLE:
					{
						act.crossfadeError(act.getString(R.string.http_error_503));
						break;
					}
					case HttpStatus.SC_GATEWAY_TIMEOUT:
					{
						act.crossfadeError(act.getString(R.string.http_error_504));
						break;
					}
					case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					{
						act.crossfadeError(act.getString(R.string.server_error));
						break;
					}
				}
	        }
		}
		
	    /**
	     * Binds the task to an activity through a new weak reference; the constructor uses it for
	     * the first binding.
	     */
	    public void link(LinkCardActivity act) 
	    {
	         activity = new WeakReference<LinkCardActivity>(act);
	    }
	}
}
