package com.zalvotra.modealcards.util;

import android.content.Context;
import android.util.AttributeSet;

import pl.droidsonroids.gif.GifImageView;

/**
 * View that plays an animated GIF resource, through the GIF library's image view.
 */
public class GIFView extends GifImageView {

    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGIFResource(int resId) {
        setImageResource(resId);
    }
}
