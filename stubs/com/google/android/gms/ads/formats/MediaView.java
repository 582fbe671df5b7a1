// Stand-in for Google Mobile Ads 19.x com.google.android.gms.ads.formats.MediaView (the SDK is
// not available here): the frame that would hold a native ad's image or video.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {
    private ImageView.ScaleType imageScaleType;

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This stub only stores the scale type, while the SDK scales the image it shows with it.
     */
    public void setImageScaleType(ImageView.ScaleType scaleType) {
        this.imageScaleType = scaleType;
    }
}
