/*
 * Lets the user pick one of their uploaded Facebook photos and returns it to the caller. onCreate
 * builds a session status callback, hands it to a UiLifecycleHelper, lays out the grid and opens
 * the active session if the device is online. When the session is open, the callback asks for the
 * missing user_photos permission, or, once it is granted, fetches /me/photos/uploaded and fills
 * pictures before binding the grid. Tapping a cell finishes with RESULT_OK and the chosen
 * FacebookPicture in the "picture" extra. The lifecycle and activity-result overrides keep the
 * helper in step with the activity.
 */
package solveto.activities;

import android.app.Activity;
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
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import me.solveto.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solveto.adapter.FacebookPicturesAdapter;
import solveto.facebook.FacebookPicture;
import solveto.utils.TypefaceSpan;
import solveto.utils.Utils;

public class FacebookPicturesActivity extends SherlockActivity {
	private GridView gridView;
	/**
	 * Filled by the photos request callback and handed to the adapter. It starts empty, so nothing
	 * shows until a request succeeds.
	 */
	private ArrayList<FacebookPicture> pictures;
	private UiLifecycleHelper uiHelper;
	
	/**
	 * Read permissions that the photo request needs; they are checked against the session's grants
	 * before each fetch.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("user_photos");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pictures = new ArrayList<FacebookPicture>();
		
		Session.StatusCallback sessionStatusCallback = new Session.StatusCallback() {  
		    public void call(Session session, SessionState state, Exception exception)  
		    {  
		            // Only an open session is acted on; other states are ignored.
		            if (session != null && session.isOpened()) {  
		                    List<String> permissions = session.getPermissions();  
		                    // request the missing permissions  
		                    if (!isSubsetOf(PERMISSIONS, permissions)) {  
		                        // The grant updates the session, which reports back through this
		                        // same callback and then takes the fetch branch.
		                        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(FacebookPicturesActivity.this, PERMISSIONS);  
		                        session.requestNewReadPermissions(newPermissionsRequest);  
		                    } 
		                    else {  
				                // GET on the Graph path for photos the user uploaded. Only the
				                // "data" array of this single response is read, with no paging.
				                Request request = new Request(session, "/me/photos/uploaded", null, HttpMethod.GET, new Request.Callback() {        
				                    public void onCompleted(Response response) {   
				                    	// On an error response nothing is shown and the grid stays
				                    	// empty.
				                    	if(response.getError()==null) {
					                    	JSONObject innerJSONObject = response.getGraphObject().getInnerJSONObject();
					                    	try {
					                    		JSONArray jsonPhotos = innerJSONObject.getJSONArray("data");
											    for(int i=0; i<jsonPhotos.length(); i++) {
											    	FacebookPicture picture = new FacebookPicture();
											    	JSONObject jsonPhoto = jsonPhotos.getJSONObject(i);
											    	// The grid uses the small "picture" image, and the
											    	// full "source" image is what the result carries.
											    	picture.setThumbnailUrl(jsonPhoto.getString("picture"));
											    	picture.setUrl(jsonPhoto.getString("source"));
											    	pictures.add(picture);
											    }
											    // The grid is bound only after every entry parses; a
											    // JSONException part-way leaves it unbound.
											    initGridView();
					                    	} catch (JSONException e) {
												e.printStackTrace();
											}
				                    	}      
				                    }       
				                });       
				            Request.executeBatchAsync(request);
		                    }	                    
		            }  
		    }  
		};  
	    
		// The helper holds the status callback. It has to be driven from onCreate, onResume,
		// onPause, onDestroy and onActivityResult below to keep tracking the session.
		uiHelper = new UiLifecycleHelper(this, sessionStatusCallback);
		uiHelper.onCreate(savedInstanceState);
		
		setContentView(R.layout.facebook_pictures);
		initWidgets();
		initSherlock();
		// Called after setContentView and initWidgets because the callback may bind gridView.
		getPicturesFromFacebook();
	}

	@Override  
	protected void onResume()  
	{  
	        super.onResume();  
	        uiHelper.onResume();  
	}  
	@Override  
	protected void onPause()  
	{  
	        super.onPause();  
	        uiHelper.onPause();  
	}  
	@Override  
	protected void onDestroy()  
	{  
	        super.onDestroy();  
	        uiHelper.onDestroy();  
	}  

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the slide-out animation on back, the same pair used by finishWithTransition.
		overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finishWithTransition();
			b = true;
			break;
		default:
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
        super.onActivityResult(requestCode, resultCode, data);
        // Passes login and permission dialog results on to the helper so that the session can
        // complete.
        uiHelper.onActivityResult(requestCode, resultCode, data);      
    }
    
	private void finishWithTransition() {
		finish();
		overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
	}
	
	private void getPicturesFromFacebook() {
		if(Utils.isInternetConnected(this)) {
			// Opens or reuses the active session and allows the login UI. No callback is passed
			// here; the one given to the helper receives the state changes.
			Session.openActiveSession(this, true, null);
		} else {
			Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
		}
	}
	
	private void initWidgets() {
		gridView = (GridView)findViewById(R.id.gvFacebookPictures);
	}
	
	private void initGridView() {
		gridView.setAdapter(new FacebookPicturesAdapter(this, pictures));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent resIntent = new Intent();
				// Returns the tapped picture to the caller under "picture".
				resIntent.putExtra("picture", (FacebookPicture)gridView.getAdapter().getItem(position));
				setResult(Activity.RESULT_OK, resIntent);
				finish();
			}
		});
	}
	
	private void initSherlock() {
		SpannableString s = new SpannableString(getString(R.string.card_design_facebook_photos));
        s.setSpan(new TypefaceSpan(this, "RobotoCondensed-Regular.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setLogo(R.drawable.white_logo);
	}
	
	/**
	 * Returns true when every element of subset is in superset, so an empty subset gives true. For
	 * example, [user_photos] against grants [public_profile, email] gives false and triggers the
	 * permission request.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {  
		boolean b = true;
        for (String string : subset) {  
                if (!superset.contains(string)) {  
                        b = false;  
                        break;  
                }  
        } 
        return b;
	}
}
