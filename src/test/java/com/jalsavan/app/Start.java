package com.jalsavan.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: runs MainActivity in its host, Robolectric, and prints what the home screen
 * shows. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() { print(Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView()); }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        else if (!(view instanceof ViewGroup) && view.getContentDescription() != null && view.isShown()) System.out.println("[" + view.getContentDescription() + "]");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
