package com.fentazo.auctions.ui.widget.headerlistview;

/**
 * A list screen under a header that its host floats above the list.
 */
public interface HeaderListFragment {

    void setHeaderViewHeight(float height);

    void setHeaderTouchCallbacks(FakeHeaderGridView.HeaderedListViewListener listener);
}
