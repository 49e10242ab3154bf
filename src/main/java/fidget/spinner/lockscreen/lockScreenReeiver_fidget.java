/*
 * Reacts to screen and boot broadcasts by opening MainActivity_fidget when the CHK_ENABLE
 * preference is 1, and records in a static flag whether the screen was last turned on or off.
 */
package fidget.spinner.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class lockScreenReeiver_fidget extends BroadcastReceiver {
	/**
	 * Static, so it is shared across receiver instances for the life of the process.
	 */
	public static boolean wasScreenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key reads as 0, so nothing happens until the preference is set to 1.
		int temp = prefs.getInt("CHK_ENABLE", 0);
		
		if(temp==1){
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				wasScreenOn = false;

				Intent i = new Intent(context, MainActivity_fidget.class);

				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// NEW_TASK is needed because a receiver's Context is not an Activity; CLEAR_TOP
				// brings an existing instance to the top instead of stacking another.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
				

			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				wasScreenOn = true;

				Intent i = new Intent(context, MainActivity_fidget.class);

				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			

			} else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

				Intent i = new Intent(context, MainActivity_fidget.class);

				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			
			}
		}

	}
}
