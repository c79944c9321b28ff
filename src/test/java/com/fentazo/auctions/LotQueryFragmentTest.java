package com.fentazo.auctions;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fentazo.auctions.util.RESTServerPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;

public class LotQueryFragmentTest extends ServerTestBase {

    private static String text(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "|" : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                text.append(text(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void launcherShowsUpcomingLots() throws Exception {
        LotQueryActivity activity = Robolectric.setupActivity(LotQueryActivity.class);
        final GridView grid = activity.findViewById(R.id.list);
        waitFor(() -> grid.getChildCount() > 0);
        assertEquals(5, grid.getCount());
        assertEquals("Harbour at Dawn|Lot 1 · 1200.00|", text(grid.getChildAt(0)).substring(0, 32));
    }

    @Test
    public void launcherWithoutServerShowsConnectivityError() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        RESTServerPrefs.getInstance().setServerURL("http://127.0.0.1:" + port);
        LotQueryActivity activity = Robolectric.setupActivity(LotQueryActivity.class);
        final View empty = activity.findViewById(R.id.emptyViewLayout);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No connection. Tap to retry.|", text(empty));
    }
}
