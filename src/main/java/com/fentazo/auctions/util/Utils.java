/*
 * Helpers that read a whole stream as UTF-8 text, convert dp to pixels and check the API level.
 */
package com.fentazo.auctions.util;

import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;

import java.io.InputStream;
import java.util.Scanner;

public class Utils {

    public static String convertStreamToString(InputStream stream) {
        // The \\A delimiter matches only at the start of input, so next returns the whole stream.
        // An empty stream gives "", and closing the scanner closes the stream.
        try (Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    public static int convertDpToPx(int dp) {
        // The cast truncates: 16 dp at density 1.5 gives 24 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics());
    }

    public static boolean isICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
