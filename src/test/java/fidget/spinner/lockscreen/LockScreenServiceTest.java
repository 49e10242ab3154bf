/*
 * Robolectric tests for LockScreenService_fidget and the boot receiver. Each sends a system
 * broadcast, runs the main looper and checks which activity, if any, was started, with the
 * CHK_ENABLE preference deciding whether the lock screen appears.
 */
package fidget.spinner.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LockScreenServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper delivers the broadcast to its receivers before the started activity
     * is read; a null result means nothing was started.
     */
    private Intent broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void enable(int value) {
        // commit writes synchronously, so the receivers see the new value at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("CHK_ENABLE", value).commit();
    }

    /** With the lock on, screen-off (through the service's receiver) and boot (manifest) lock the screen. */
    @Test
    public void screenOffAndBootStartTheLockScreenWhenEnabled() {
        // Creating the service registers its screen-off receiver; the lock is switched on only
        // after that.
        ServiceController<LockScreenService_fidget> service = Robolectric.buildService(LockScreenService_fidget.class).create();
        enable(1);
        Intent lock = broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(MainActivity_fidget.class.getName(), lock.getComponent().getClassName());
        // NEW_TASK is required when an activity is started from a context that is not an activity,
        // such as a receiver.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(MainActivity_fidget.class.getName(), broadcast(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
        assertNull(broadcast(Intent.ACTION_SCREEN_ON));

        // After destroy the service's receiver is gone, so screen-off starts nothing.
        service.destroy();
        assertNull(broadcast(Intent.ACTION_SCREEN_OFF));
    }

    @Test
    public void nothingStartsWhileTheLockIsOff() {
        Robolectric.buildService(LockScreenService_fidget.class).create();
        // CHK_ENABLE has not been written yet, so this checks the unset default as well as the
        // explicit 0 below.
        assertNull(broadcast(Intent.ACTION_SCREEN_OFF));
        enable(0);
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
    }
}
