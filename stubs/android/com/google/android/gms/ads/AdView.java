// Stand-in for Google Mobile Ads' banner view (an ad service, not served here): a plain view of its
// AdSize that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private AdSize size;

    public AdView(Context context) { super(context); setBackgroundColor(Color.LTGRAY); }

    public void setAdUnitId(String id) {}

    public void setAdSize(AdSize size) { this.size = size; requestLayout(); }

    public void loadAd(AdRequest request) {}

    public void pause() {}

    public void resume() {}

    public void destroy() {}

    @Override protected void onMeasure(int width, int height) {
        float density = getResources().getDisplayMetrics().density;
        if (size == null) setMeasuredDimension(0, 0);
        else setMeasuredDimension(Math.round(size.getWidth() * density), Math.round(size.getHeight() * density));
    }
}
