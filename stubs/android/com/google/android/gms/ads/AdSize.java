// Stand-in for Google Mobile Ads' banner size (an ad service, not served here): the given width in dp
// and a standard 50 dp banner height.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int width, height;

    private AdSize(int width, int height) { this.width = width; this.height = height; }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) { return new AdSize(width, 50); }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
