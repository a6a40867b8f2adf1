/*
 * Shows a web page for an OAuth sign-in and passes the verifier to registered listeners. Every
 * navigation is intercepted. A URL containing the callback marker is parsed for its oauth_verifier
 * parameter, then the dialog is cancelled and each listener receives the value. Any other URL is
 * loaded in the same view.
 */
package solveto.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import me.solveto.app.R;

public class LinkedinDialog extends Dialog {
	
	private WebView wv;
	private ArrayList<OnVerifyListener> listeners = new ArrayList<OnVerifyListener>();
	private Context context;
	private String url;
	
	public LinkedinDialog(Context context, String url) {
		super(context, R.style.DialogSyncTheme);
		setContentView(R.layout.dialog_linkedin);
		this.context = context;
		this.url = url;
		initWidgets();
		setWebView();
	}

	private void initWidgets() {
		wv = (WebView)findViewById(R.id.wvLinkedin);
	}
	
	private void setWebView() {
        wv.loadUrl(url);
        wv.setWebViewClient(new MyViewClient());
	}
	
    /**
     * Listeners accumulate, so adding the same listener twice means it is called twice.
     */
    public void setVerifierListener(OnVerifyListener data) {
        listeners.add(data);
    }	
	
	public interface OnVerifyListener {
		public void onVerify(String verifier);
	}
	
	class MyViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.contains("x-oauthflow-linkedin://callback")) {
				// getQueryParameter returns null when the parameter is missing, and in that case
				// the listeners receive null.
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				cancel();
		    	for(OnVerifyListener data : listeners)
		    		data.onVerify(verifier);					
			} else {
				view.loadUrl(url);
			}
			return true;
		} 
	}
}
