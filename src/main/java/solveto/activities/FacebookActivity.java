package solveto.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import me.solveto.app.R;

/**
 * Activity used to display a WebView of a Facebook profile.
 */
public class FacebookActivity extends SherlockActivity {
    private WebView	wv;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook);
		
		initSherlock();
		initWebView();
	}
	
	/**
	 * Override default method to intercept click in ActionBar.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean	result = true;
    	
    	switch (item.getItemId()) {
	    	case android.R.id.home:
	    		finish();
	    		break ;
	    		
	    	default:
	    		result = super.onOptionsItemSelected(item);
	    }
    	return (result);
    }
	
	/**
	 * Init the ActionBar.
	 */
	private void initSherlock() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");
	}
	
	/**
	 * Init the WebView with the corresponding Facebook profile.
	 */
	private void initWebView() {
		wv = (WebView)findViewById(R.id.wvFacebook);
	    wv.setWebViewClient(new WebViewClient());
	    // The uid extra is appended straight to the profile URL; getExtras() returns null when the
	    // intent carries no extras, and loading the page then throws.
	    wv.loadUrl("http://facebook.com/" + getIntent().getExtras().getString("uid"));
	    wv.getSettings().setJavaScriptEnabled(true);
	}
}
