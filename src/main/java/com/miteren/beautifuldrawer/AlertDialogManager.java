/*
 * Returns an AlertDialog.Builder preset with the given title and message, not yet shown and with
 * no buttons, so the caller adds its buttons and then shows the dialog.
 */
package com.miteren.beautifuldrawer;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Builds the app's confirmation dialogs with a title and a message. Callers add the buttons.
 */
public class AlertDialogManager {

	public AlertDialog.Builder createDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		return builder;
	}

}
