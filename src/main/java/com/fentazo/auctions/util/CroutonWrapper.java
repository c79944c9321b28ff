/*
 * Shows the given text in the activity as a Crouton message in the library's alert style.
 */
package com.fentazo.auctions.util;

import android.app.Activity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class CroutonWrapper {

    public static void showAlert(Activity activity, String text) {
        Crouton.makeText(activity, text, Style.ALERT).show();
    }
}
