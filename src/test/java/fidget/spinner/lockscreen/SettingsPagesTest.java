package fidget.spinner.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Robolectric tests for the name, password and time settings pages. Each test taps a toggle row, a
 * colour row or a text row, answers the dialog that opens through the helpers, and checks the
 * value written to the default SharedPreferences. The toggle helper also checks the check or
 * uncheck icon, and the first expected value of each toggle shows the default it started from.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Taps the toggle row and checks the stored value and the icon. */
    private void toggle(Activity page, int row, int icon, String key, int expected) {
        page.findViewById(row).performClick();
        // -1 is neither 0 nor 1, so a key that was never written fails here.
        assertEquals(expected, prefs.getInt(key, -1));
        int drawable = expected == 1 ? R.drawable.check : R.drawable.uncheck;
        assertEquals(drawable, shadowOf(((ImageView) page.findViewById(icon)).getDrawable()).getCreatedFromResId());
    }

    /** Picks red, green and blue in the open colour picker and presses OK. */
    private static void pickColour(int red, int green, int blue) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view holds the three sliders at children 1 to 3, for red, green and blue;
        // child 0 is not touched.
        ViewGroup sliders = (ViewGroup) shadowOf(dialog).getView();
        ((SeekBar) sliders.getChildAt(1)).setProgress(red);
        ((SeekBar) sliders.getChildAt(2)).setProgress(green);
        ((SeekBar) sliders.getChildAt(3)).setProgress(blue);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper after OK lets the page store the colour before the test reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the open dialog's text field, presses OK and hands the field back. */
    private static EditText type(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so a test can check how the field was set up, such as its input type.
        return field;
    }

    /** The name toggle (on by default), the name's colour and the name itself are stored. */
    @Test
    public void namePage() {
        Activity page = Robolectric.buildActivity(SettingNamePage_fidget.class).setup().get();
        // The first tap stores 0, so the name was on before it.
        toggle(page, R.id.relSetNameEn, R.id.btnSetNameEnOnOff, "CHK_ENABLE_NAME", 0);
        toggle(page, R.id.relSetNameEn, R.id.btnSetNameEnOnOff, "CHK_ENABLE_NAME", 1);
        page.findViewById(R.id.relSetNameColor).performClick();
        pickColour(255, 128, 0);
        // Color.rgb(255, 128, 0) packs full alpha with the three channels, the same int the test
        // expects the picker to store.
        assertEquals(Color.rgb(255, 128, 0), prefs.getInt("SET_NAME_COLOR", 0));
        page.findViewById(R.id.relSetName).performClick();
        type("Ada");
        assertEquals("Ada", prefs.getString("SET_NAME", null));
    }

    /** The password toggle (off by default) and the password, typed in a password field. */
    @Test
    public void passwordPage() {
        Activity page = Robolectric.buildActivity(SettingPwdPage_fidget.class).setup().get();
        // The first tap stores 1, so the password was off before it.
        toggle(page, R.id.relSetPwdEn, R.id.btnSetPwdEnOnOff, "CHK_ENABLE_PWD", 1);
        page.findViewById(R.id.relSetPwd).performClick();
        EditText field = type("1234");
        // Masking with TYPE_MASK_VARIATION drops the text class bits and keeps only the variation,
        // which must be the password one.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertEquals("1234", prefs.getString("SET_PWD", null));
    }

    /** The time toggle, the clock's colour and the 12/24-hour choice, kept when the page reopens. */
    @Test
    public void timePage() {
        Activity page = Robolectric.buildActivity(SettingTimePage_fidget.class).setup().get();
        toggle(page, R.id.relSetTimeEn, R.id.btnSetTimeEnOnOff, "CHK_ENABLE_TIME", 0);
        page.findViewById(R.id.relSetTimeColor).performClick();
        pickColour(0, 0, 255);
        // Picking 0, 0, 255 gives the same int as Color.BLUE, which is opaque pure blue.
        assertEquals(Color.BLUE, prefs.getInt("SET_TIME_COLOR", 0));

        Spinner spinner = page.findViewById(R.id.spinner1);
        assertEquals("12 hours", spinner.getItemAtPosition(0));
        assertEquals("24 hours", spinner.getItemAtPosition(1));
        // Position 1 is "24 hours" and is stored as 1; idling the looper first lets the spinner
        // deliver its selection callback.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("SET_TIME_FORMATE", 0));
        // A fresh page reads SET_TIME_FORMATE back and preselects the matching entry.
        Spinner reopened = Robolectric.buildActivity(SettingTimePage_fidget.class).setup().get().findViewById(R.id.spinner1);
        assertEquals(1, reopened.getSelectedItemPosition());
    }
}
