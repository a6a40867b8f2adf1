/*
 * Runs a Twitter OAuth web login inside a dialog and passes the verifier it returns to registered
 * listeners. The constructor loads the given URL into a WebView, and MyViewClient watches each
 * navigation. When the callback URL appears, its oauth_verifier parameter goes to every listener
 * and the dialog is cancelled. Other URLs load in the same WebView. Listeners use the
 * LinkedinDialog.OnVerifyListener type and are kept in registration order.
 */
package solveto.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import me.solveto.app.R;

public class TwitterDialog extends Dialog {
    private WebView wv;

    private String url;

    private Context context;

    /**
     * Several listeners can be added, and each one is called once for each callback URL seen.
     */
    private ArrayList<LinkedinDialog.OnVerifyListener> listeners = new ArrayList<LinkedinDialog.OnVerifyListener>();

    public TwitterDialog(Context context, String url) {
        super(context, R.style.DialogSyncTheme);
        // The layout shared with the LinkedIn dialog is reused here, so the WebView is found by
        // its wvLinkedin id.
        setContentView(R.layout.dialog_linkedin);

        this.context = context;
        this.url = url;
        initWidgets();
        setWebView();
    }

    private void initWidgets() {
        wv = (WebView) findViewById(R.id.wvLinkedin);
    }

    private void setWebView() {
        wv.loadUrl(url);
        wv.setWebViewClient(new MyViewClient());
    }

    public void setVerifierListener(LinkedinDialog.OnVerifyListener data) {
        listeners.add(data);
    }

    class MyViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This is a substring match, so the callback prefix anywhere in the URL triggers the
            // verifier path.
            if (url.contains("x-oauthflow-twitter://callback")) {
                Uri uri = Uri.parse(url);
                // If the parameter is absent, getQueryParameter returns null and the listeners
                // receive null.
                String verifier = uri.getQueryParameter("oauth_verifier");

                for (LinkedinDialog.OnVerifyListener d : listeners) {
                    d.onVerify(verifier);
                }
                // cancel rather than dismiss is used, so any cancel listener set on the dialog
                // also fires.
                cancel();
                return true;
            } else {
                // Returning true after loading the URL by hand keeps every other page inside this
                // WebView.
                view.loadUrl(url);
                return true;
            }

        }
    }
}
