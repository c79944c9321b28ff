/*
 * Shows lots as square-sized image tiles in a grid, on top of the base adapter's item lookup and
 * paging. The first instance creates a Volley image loader with an in-memory bitmap cache and
 * keeps it in a static field that all later instances share. Each loaded lot's image comes from
 * the image base URL plus the entry's image path. Fake entries for pages not loaded yet get no URL
 * and keep the placeholder color.
 */
package com.fentazo.auctions.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.fentazo.auctions.R;
import com.fentazo.auctions.svc.AuctionsApiURLs;
import com.fentazo.auctions.svc.node.AuctionLotSummaryEntry;

/**
 * A grid of lot images, loaded from the server's image URL.
 */
public class LotImagesAdapter extends BaseLotAdapter {
    /**
     * LruCache with the default sizeOf counts entries rather than bytes, so at most 40 bitmaps are
     * kept whatever their size.
     */
    private static final int CACHE_SIZE = 40;
    private static ImageLoader sImageLoader;

    private int mImageSize = AbsListView.LayoutParams.WRAP_CONTENT;

    public LotImagesAdapter(Context context) {
        super(context);
        if (sImageLoader == null) {
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_SIZE);
            // The request queue is built on the application context because it outlives the
            // instance that creates it.
            sImageLoader = new ImageLoader(Volley.newRequestQueue(context.getApplicationContext()),
                    new ImageLoader.ImageCache() {
                        @Override
                        public Bitmap getBitmap(String url) {
                            return cache.get(url);
                        }

                        @Override
                        public void putBitmap(String url, Bitmap bitmap) {
                            cache.put(url, bitmap);
                        }
                    });
        }
    }

    public void setImageSize(int px) {
        mImageSize = px;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NetworkImageView image = (NetworkImageView) convertView;
        if (image == null) {
            image = new NetworkImageView(mContext);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setDefaultImageResId(R.color.list_pressed);
        }
        // The layout params are set on every bind, so a recycled tile takes the current size from
        // setImageSize.
        image.setLayoutParams(new AbsListView.LayoutParams(mImageSize, mImageSize));
        AuctionLotSummaryEntry entry = getItem(position);
        image.setContentDescription(entry.title);
        // A null URL for a fake entry cancels any pending load on a recycled tile and shows the
        // default placeholder instead.
        image.setImageUrl(entry.isFake() ? null : AuctionsApiURLs.getImageURL() + entry.image, sImageLoader);
        return image;
    }
}
