package com.fentazo.auctions.ui.widget;

/**
 * What an {@link EmptyViewLayout} tells when a list has nothing to show.
 */
public class EmptyResultsInfo {
    private final int mMessageTextResId;

    public EmptyResultsInfo(int messageTextResId) {
        mMessageTextResId = messageTextResId;
    }

    public int getMessageTextResId() {
        return mMessageTextResId;
    }
}
