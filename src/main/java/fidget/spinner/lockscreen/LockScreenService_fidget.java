/*
 * Keeps a screen off/on receiver alive. onCreate registers it at run time and onDestroy
 * unregisters the same instance. START_STICKY asks the system to recreate the service after it has
 * been killed.
 */
package fidget.spinner.lockscreen;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps lockScreenReeiver_fidget registered for screen off and on, which reach only receivers
 * registered at run time.
 */
public class LockScreenService_fidget extends Service {

    lockScreenReeiver_fidget receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        receiver = new lockScreenReeiver_fidget();
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // This pairs with the registration in onCreate: unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
