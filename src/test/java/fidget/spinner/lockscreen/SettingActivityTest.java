package fidget.spinner.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric test of the launcher screen SettingActivity_fidget. It prints the screen's texts and
 * icon names, then checks that setup starts the lock service and that tapping the enable row flips
 * CHK_ENABLE between 1 and 0 with the matching icon. Finally it checks that each settings row
 * opens its own page.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** The launcher starts the lock service, toggles CHK_ENABLE with its icon and opens each page. */
    @Test
    public void launcherTogglesTheLockAndOpensEachPage() {
        Activity activity = Robolectric.buildActivity(SettingActivity_fidget.class).setup().get();
        System.out.println("The launcher's screen:");
        print(activity.findViewById(android.R.id.content));
        assertEquals(LockScreenService_fidget.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        ImageView icon = activity.findViewById(R.id.btnEnableOnOff);
        // CHK_ENABLE is unset before the first tap, so the icon starts as uncheck.
        assertEquals(R.drawable.uncheck, shadowOf(icon.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.relEnable).performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("CHK_ENABLE", 0));
        assertEquals(R.drawable.check, shadowOf(icon.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.relEnable).performClick();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("CHK_ENABLE", 1));
        assertEquals(R.drawable.uncheck, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Parallel arrays: tapping rows[i] must start pages[i], and each start is taken off the
        // queue before the next tap.
        int[] rows = {R.id.txtThemes, R.id.txtName, R.id.txtPwd, R.id.txtTime};
        Class<?>[] pages = {SetThemeActivity_fidget.class, SettingNamePage_fidget.class, SettingPwdPage_fidget.class, SettingTimePage_fidget.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(pages[i].getName(), started.getComponent().getClassName());
        }
    }

    /**
     * Walks the tree depth first and prints, for output only, each TextView's text and the
     * resource name each ImageView's drawable was made from. Buttons print too, as they extend
     * TextView; ImageViews without a drawable print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println("  [" + view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()) + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
