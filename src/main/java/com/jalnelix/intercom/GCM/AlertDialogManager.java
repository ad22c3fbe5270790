package com.jalnelix.intercom.GCM;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalnelix.intercom.R;

public class AlertDialogManager {

	/**
	 * Shows a dialog with an OK button; status picks the success or fail icon, null shows none.
	 */
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// OK only closes the dialog; the caller gets no callback and no result.
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// The Boolean is unboxed only after the null check, so a null status never throws here.
		if (status != null)
			builder.setIcon(status ? R.drawable.success : R.drawable.fail);
		builder.show();
	}
}
