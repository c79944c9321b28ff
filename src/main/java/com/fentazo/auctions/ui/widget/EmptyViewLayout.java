/*
 * Builds, in code, a centered message above a hidden, button-styled TextView, with 16 dp padding.
 * Helper puts one of the fixed empty or error messages into the view and makes it visible. setInfo
 * always hides the button, so a caller who wants the button calls setButtonText after setInfo or
 * after a Helper display call, never before.
 */
package com.fentazo.auctions.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentazo.auctions.R;
import com.fentazo.auctions.util.Utils;

/**
 * The message that stands in for an empty or failed list, with an optional button text; a tap
 * anywhere on the view is its click.
 */
public class EmptyViewLayout extends LinearLayout {
    private final TextView mMessage;
    private final TextView mButton;

    public EmptyViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Converted with the system display metrics: at density 2.0, 16 dp is 32 px, and the
        // button's vertical padding is 32 / 4 = 8 px.
        int padding = Utils.convertDpToPx(16);
        setPadding(padding, padding, padding, padding);
        mMessage = new TextView(context);
        mMessage.setGravity(Gravity.CENTER);
        addView(mMessage);
        mButton = new TextView(context);
        mButton.setBackgroundResource(R.drawable.button_background);
        mButton.setTextColor(getResources().getColor(R.color.button_text));
        mButton.setPadding(padding, padding / 4, padding, padding / 4);
        // Stays hidden until setButtonText, so a message without a button leaves no room for one.
        mButton.setVisibility(GONE);
        addView(mButton);
    }

    /**
     * Shows the info's message, without a button.
     */
    public void setInfo(EmptyResultsInfo info) {
        mMessage.setText(info.getMessageTextResId());
        mButton.setVisibility(GONE);
    }

    public void setButtonText(int resId) {
        mButton.setText(resId);
        mButton.setVisibility(VISIBLE);
    }

    public static class Helper {

        /**
         * Each call builds a fresh EmptyResultsInfo, so any button shown earlier is hidden again.
         */
        private static void display(EmptyViewLayout view, int messageTextResId) {
            view.setInfo(new EmptyResultsInfo(messageTextResId));
            view.setVisibility(View.VISIBLE);
        }

        public static void displayEmptySearchResults(EmptyViewLayout view) {
            display(view, R.string.empty_search_results);
        }

        public static void displayZeroLotItems(EmptyViewLayout view) {
            display(view, R.string.empty_zero_lots);
        }

        public static void displayZeroWonLotItems(EmptyViewLayout view) {
            display(view, R.string.empty_zero_won_lots);
        }

        public static void displayZeroLostLotItems(EmptyViewLayout view) {
            display(view, R.string.empty_zero_lost_lots);
        }

        public static void displayConnectivityError(EmptyViewLayout view) {
            display(view, R.string.empty_connectivity_error);
        }

        public static void displayUnknownError(EmptyViewLayout view) {
            display(view, R.string.empty_unknown_error);
        }

        /**
         * Only hides the view; the message text stays until the next display call.
         */
        public static void hide(EmptyViewLayout view) {
            view.setVisibility(View.GONE);
        }
    }
}
