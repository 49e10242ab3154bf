/*
 * Robolectric tests for the lock screen MainActivity_fidget. Preferences and a theme row are
 * written first, then the activity is built and its views are checked for the clock, name and
 * background they should show. The drag helper feeds touch events around the spinner, so the
 * unlock by one full turn, and the password dialog it can raise, are driven as a user would drive
 * them.
 */
package fidget.spinner.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.Base64;

import fidget.spinner.lockscreen.database.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Drags the finger around the spinner's centre through the given number of degrees. */
    private static void drag(MainActivity_fidget activity, int degrees) {
        View root = activity.findViewById(R.id.relMain);
        View spinner = activity.findViewById(R.id.imgSpinner);
        float cx = spinner.getLeft() + spinner.getWidth() / 2f;
        float cy = spinner.getTop() + spinner.getHeight() / 2f;
        // Places one point every 30 degrees on a circle of radius 100; with y growing downwards,
        // the angle turns clockwise. For 270 degrees that is 10 points (0, 30, ..., 270), and for
        // 360 it is 13, ending where it began.
        for (int a = 0; a <= degrees; a += 30) {
            int action = a == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            double r = Math.toRadians(a);
            // The event time is simply the angle, which keeps the times increasing.
            root.dispatchTouchEvent(MotionEvent.obtain(0, a, action, cx + 100 * (float) Math.cos(r), cy + 100 * (float) Math.sin(r), 0));
        }
        // Lifting the finger at the centre ends the gesture.
        root.dispatchTouchEvent(MotionEvent.obtain(0, degrees + 1, MotionEvent.ACTION_UP, cx, cy, 0));
    }

    /** The stored settings show, the spinner turns with the finger and a whole turn unlocks. */
    @Test
    public void showsTheSettingsAndUnlocksAfterOneWholeTurn() {
        prefs.edit().putInt("SET_TIME_FORMATE", 1).putInt("SET_TIME_COLOR", Color.YELLOW)
                .putString("SET_NAME", "Ada").putInt("SET_NAME_COLOR", Color.RED).commit();
        MainActivity_fidget activity = Robolectric.buildActivity(MainActivity_fidget.class).setup().get();

        TextClock clock = activity.findViewById(R.id.txtClock);
        // SET_TIME_FORMATE 1 selects the 24-hour form, so there is no AM/PM suffix; the clock text
        // is passed as the message to show what was found.
        assertTrue(clock.getText().toString(), clock.getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(Color.YELLOW, clock.getCurrentTextColor());
        TextView name = activity.findViewById(R.id.txtName);
        assertEquals("Ada", name.getText().toString());
        assertEquals(Color.RED, name.getCurrentTextColor());
        // No SET_THEME is stored, so the background is a plain colour rather than an image.
        assertTrue(activity.findViewById(R.id.relMain).getBackground() instanceof ColorDrawable);

        drag(activity, 270);
        // The spinner's rotation follows the finger exactly; 270 degrees is short of a whole turn,
        // so the activity stays open.
        assertEquals(270f, activity.findViewById(R.id.imgSpinner).getRotation(), 0.01f);
        assertFalse(activity.isFinishing());
        drag(activity, 360);
        assertTrue(activity.isFinishing());
    }

    /** A 1x1 PNG, as the theme server sends. */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNoUEgAAAIkAQG/DwHhAAAAAElFTkSuQmCC");

    /** The applied theme's stored image is the background; a 12-hour clock; the name hidden. */
    @Test
    public void appliedThemeTwelveHourClockAndHiddenName() {
        ContentValues values = new ContentValues();
        values.put("theme_back", PNG);
        values.put("download_flag", 1);
        // Stores the bytes in theme 5's row the same way DownloadSeasonTheme does after a
        // download.
        new DBHelper(RuntimeEnvironment.getApplication()).updateRecord("rma_table_theme_detail", values, "theme_id", "5");
        prefs.edit().putInt("CHK_ENABLE_NAME", 0).putInt("SET_THEME", 5).commit();
        MainActivity_fidget activity = Robolectric.buildActivity(MainActivity_fidget.class).setup().get();

        assertTrue(activity.findViewById(R.id.relMain).getBackground() instanceof BitmapDrawable);
        TextClock clock = activity.findViewById(R.id.txtClock);
        // SET_TIME_FORMATE is left unset, and the clock shows the 12-hour form with AM or PM.
        assertTrue(clock.getText().toString(), clock.getText().toString().matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals(View.GONE, activity.findViewById(R.id.txtName).getVisibility());
    }

    /** With the password on, the turn asks for it; a wrong one says so and stays locked. */
    @Test
    public void passwordGuardsTheUnlock() {
        prefs.edit().putInt("CHK_ENABLE_PWD", 1).putString("SET_PWD", "1234").putInt("CHK_ENABLE_TIME", 0).commit();
        MainActivity_fidget activity = Robolectric.buildActivity(MainActivity_fidget.class).setup().get();
        // CHK_ENABLE_TIME 0 hides the clock.
        assertEquals(View.GONE, activity.findViewById(R.id.txtClock).getVisibility());

        // With CHK_ENABLE_PWD set to 1, a whole turn opens the password dialog instead of
        // finishing.
        drag(activity, 360);
        assertFalse(activity.isFinishing());
        enterPassword("4321");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The wrong entry left the screen locked, so another whole turn is needed to raise the
        // dialog again.
        drag(activity, 360);
        enterPassword("1234");
        assertTrue(activity.isFinishing());
    }

    /**
     * Fills the latest dialog's text field, presses OK and runs the main looper so the check and
     * any toast take effect.
     */
    private static void enterPassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
