package com.fentazo.auctions.util;

import android.app.Fragment;

import com.fentazo.auctions.controller.LotController;

public abstract class BaseFragment extends Fragment {

    /**
     * @return The fragment's name for analytics reporting, or null for none.
     */
    protected abstract String getAnalyticsScreenName();

    protected LotController getLotController() {
        return BaseApplication.getAppInstance().getLotController();
    }
}
