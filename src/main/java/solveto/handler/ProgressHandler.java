/*
 * Routes messages to status changes on a SyncDialog, on the thread whose Looper was current at
 * construction; with no dialog, messages are dropped.
 */
package solveto.handler;

import android.os.Handler;
import android.os.Message;

import me.solveto.app.R;

import solveto.dialog.SyncDialog;

public class ProgressHandler extends Handler {
	SyncDialog syncDialog;

	public ProgressHandler(SyncDialog sd) {
		super();
		syncDialog = sd; // get a link to the info dialog
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		if (syncDialog == null)
			return;

		// Code 0 passes arg1 and arg2 through as progress; codes 1 to 7 select an outcome, and any
		// other code is ignored.
		switch (msg.what) {
		case 0:
			syncDialog.updateProgress(msg.arg1, msg.arg2);
			break;
		case 1:
			syncDialog.setSuccess();
			break;
		case 2:
			syncDialog.setFail();
			break;
		case 3:
			syncDialog.setFailTimeOut();
			break;
		case 4:
			syncDialog.setFail503();
			break;
		case 5:
			syncDialog.setFailInvalidToken();
			break;
		case 6:
			syncDialog.setFail500();
			break;
		case 7:
			syncDialog.setFail(R.string.error_communicate_server);
			break;
		default:
			break;
		}
	}
}
