package com.fentazo.auctions;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentazo.auctions.util.AuthController;
import com.fentazo.auctions.util.RESTServerPrefs;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import auctionserver.AuctionServer;

/**
 * Starts the server replacement on a free port and points the app's server setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected AuctionServer mServer;

    /** The data the server starts from; tests that need more change it. */
    protected JsonObject data() throws Exception {
        return AuctionServer.loadData();
    }

    @Before
    public void startServer() throws Exception {
        mServer = new AuctionServer(data());
        RESTServerPrefs.getInstance().setServerURL(mServer.start(0));
        AuthController.getInstance().setAuthToken(null);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** The visible text of a view and its children, each followed by a bar. */
    public static String text(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "|" : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
