/*
 * Reads and toggles the CHK_ENABLE preference and shows it as a check or uncheck image. It also
 * starts LockScreenService_fidget and wires four rows, through openOnClick, to open the theme
 * catalogue and the name, password and time settings pages.
 */
package fidget.spinner.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The launcher: switches the lock screen on and off (CHK_ENABLE) and opens the themes and the
 * name, password and time pages.
 */
public class SettingActivity_fidget extends Activity {

    RelativeLayout relEnable;
    ImageView btnEna;
    SharedPreferences sharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The service is started whenever the settings open, whatever the value of CHK_ENABLE.
        startService(new Intent(this, LockScreenService_fidget.class));

        btnEna = (ImageView) findViewById(R.id.btnEnableOnOff);
        relEnable = (RelativeLayout) findViewById(R.id.relEnable);

        // The lock screen stays off until switched on.
        int temp = sharedPrefs.getInt("CHK_ENABLE", 0);
        if (temp == 1) {
            btnEna.setImageResource(R.drawable.check);
        } else {
            btnEna.setImageResource(R.drawable.uncheck);
        }

        relEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edi = sharedPrefs.edit();
                // The stored value is read again on each tap instead of being kept in a field, so
                // the toggle always flips what is in preferences: 1 becomes 0, and any other value
                // becomes 1.
                int temp = sharedPrefs.getInt("CHK_ENABLE", 0);
                if (temp == 1) {
                    edi.putInt("CHK_ENABLE", 0);
                    btnEna.setImageResource(R.drawable.uncheck);
                } else {
                    edi.putInt("CHK_ENABLE", 1);
                    btnEna.setImageResource(R.drawable.check);
                }
                // commit writes synchronously, so the new value is in the preferences before the
                // click handler returns.
                edi.commit();
            }
        });

        openOnClick(R.id.txtThemes, SetThemeActivity_fidget.class);
        openOnClick(R.id.txtName, SettingNamePage_fidget.class);
        openOnClick(R.id.txtPwd, SettingPwdPage_fidget.class);
        openOnClick(R.id.txtTime, SettingTimePage_fidget.class);
    }

    /**
     * Makes the TextView with the given id open page through a plain Intent. page is final so the
     * anonymous listener can capture it.
     */
    void openOnClick(int id, final Class<?> page) {
        TextView row = (TextView) findViewById(id);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity_fidget.this, page));
            }
        });
    }
}
