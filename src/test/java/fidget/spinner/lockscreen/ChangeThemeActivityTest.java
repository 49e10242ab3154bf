/*
 * Robolectric test that opens ChangeThemeActivity_fidget with theme extras and checks the preview
 * image. It then presses apply and checks the stored preference, the intent back to the theme list
 * and that the activity finishes.
 */
package fidget.spinner.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangeThemeActivityTest {

    /** The preview shows the stored bytes; apply stores SET_THEME and goes back to the tab. */
    @Test
    public void previewAndApply() {
        // image_url carries raw image bytes here, the same PNG the main-screen test uses, and the
        // preview decodes them into a BitmapDrawable.
        Intent intent = new Intent().putExtra("image_url", MainActivityTest.PNG).putExtra("theme_id", 7).putExtra("select_tab", 2);
        Activity activity = Robolectric.buildActivity(ChangeThemeActivity_fidget.class, intent).setup().get();
        assertTrue(((ImageView) activity.findViewById(R.id.imgTheme)).getDrawable() instanceof BitmapDrawable);

        activity.findViewById(R.id.btnApply).performClick();
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(activity).getInt("SET_THEME", 0));
        // select_tab is passed through from the incoming intent, so the 2 sent in comes back as 2.
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetThemeActivity_fidget.class.getName(), back.getComponent().getClassName());
        assertEquals(2, back.getIntExtra("select_tab", 0));
        assertTrue(activity.isFinishing());
    }
}
