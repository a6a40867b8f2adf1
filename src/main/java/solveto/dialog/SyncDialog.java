/*
 * Shows the progress and outcome of a sync run by a SynchroThread. The thread object is held so
 * that Hide can post a message to its handler and Cancel can interrupt it, each closing the dialog
 * afterwards. Callers report progress with updateProgress and end the run with setSuccess or one
 * of the setFail variants. These hide the action buttons and the progress bar, and the variants
 * also show a reason in tvState.
 */
package solveto.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.solveto.app.R;

import solveto.thread.SynchroThread;

public class SyncDialog extends Dialog {

    private Button btnClose;
    private TextView tvTitle;
    private TextView tvState;
    private Button btnHide;
    private Button btnCancel;
    private ProgressBar pb;
    private LinearLayout llPb;
    private LinearLayout llSeparator;

    private Context context;
    /**
     * Used only by the Hide and Cancel handlers.
     */
    private SynchroThread thread;

    public SyncDialog(Context context, SynchroThread th) {
        super(context, R.style.DialogSyncTheme);
        setContentView(R.layout.sync_dialog);

        this.context = context;
        thread = th;

        initWidgets();
        initButtons();
        initFont();
    }

    private void initButtons() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncDialog.this.dismiss();
            }
        });
        btnHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty message from the thread's own handler is sent to that handler. What the
                // thread does with it is up to the handler.
                Message msg = thread.getHandler().obtainMessage();
                thread.getHandler().sendMessage(msg);

                SyncDialog.this.dismiss();
            }
        });
        // Cancel stops the sync where it stands.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thread.interrupt();
                SyncDialog.this.dismiss();
            }
        });
    }

    private void initWidgets() {
        btnClose = (Button) findViewById(R.id.btnSyncDialogClose);
        tvTitle = (TextView) findViewById(R.id.tvSyncDialogTitle);
        tvState = (TextView) findViewById(R.id.tvSyncDialogState);
        btnHide = (Button) findViewById(R.id.btnSyncDialogHide);
        btnCancel = (Button) findViewById(R.id.btnSyncDialogCancel);
        pb = (ProgressBar) findViewById(R.id.pbSync);
        llPb = (LinearLayout) findViewById(R.id.llSyncDialogPB);
        llSeparator = (LinearLayout) findViewById(R.id.llSyncDialogSeparator);
    }

    private void initFont() {
        Typeface fontRobotoLight = Typeface.createFromAsset(
                context.getAssets(), "Roboto-Light.ttf");
        Typeface fontRobotoRegular = Typeface.createFromAsset(
                context.getAssets(), "Roboto-Regular.ttf");

        tvTitle.setTypeface(fontRobotoLight);
        tvState.setTypeface(fontRobotoLight);
        btnHide.setTypeface(fontRobotoRegular);
        btnCancel.setTypeface(fontRobotoRegular);
    }

    public void updateProgress(int progress, int total) {
        // The first call turns the bar from indeterminate into a measured bar. For example,
        // progress 3 and total 10 set max 10 and position 3, and show "3/10 " followed by the
        // sync_state string.
        pb.setIndeterminate(false);
        pb.setMax(total);
        pb.setProgress(progress);
        tvState.setText(progress + "/" + total + " "
                + context.getString(R.string.sync_state));
    }

    public void setSuccess() {
        tvTitle.setText(context.getString(R.string.sync_success));
        // Both actions are hidden because the run is over. btnClose is not touched here, so the
        // dialog can still be closed.
        btnCancel.setVisibility(View.GONE);
        btnHide.setVisibility(View.GONE);
        llPb.setVisibility(View.GONE);
        llSeparator.setVisibility(View.GONE);
    }

    public void setFail() {
        tvTitle.setText(context.getString(R.string.sync_fail));
        btnCancel.setVisibility(View.GONE);
        btnHide.setVisibility(View.GONE);
        llPb.setVisibility(View.GONE);
        llSeparator.setVisibility(View.GONE);
    }

    public void setFailTimeOut() {
        // Each setFail variant runs the shared setFail first to hide the controls. It then makes
        // tvState visible and puts its own message string in it.
        setFail();
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(context.getString(R.string.error_time_out));
    }

    public void setFail503() {
        setFail();
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(context.getString(R.string.http_error_503));
    }

    public void setFailInvalidToken() {
        setFail();
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(context.getString(R.string.pls_reconnect));
    }

    public void setFail500() {
        setFail();
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(context.getString(R.string.server_error));
    }

    /**
     * Takes any string resource id, so callers can report a failure reason that the named variants
     * do not cover.
     */
    public void setFail(int idString) {
        setFail();
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(context.getString(idString));
    }
}
