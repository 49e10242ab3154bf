/*
 * Lets the user turn the lock screen password on or off and set its text, saving both to the app's
 * default SharedPreferences under CHK_ENABLE_PWD and SET_PWD. onCreate styles the labels with the
 * asset font and shows the stored enabled state. It wires one row to a toggle and another to a
 * password entry dialog, and each writes its change with commit straight away.
 */
package fidget.spinner.lockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SettingPwdPage_fidget extends Activity {


    RelativeLayout relPwd,relEnable;
    

    SharedPreferences sharedPrefs;
    ImageView btnEna;
    /**
     * TextView ids given the asset font in onCreate; all must exist in settings_page_password.
     */
    int idss[] = {R.id.txtNavText, R.id.txtSetPwdEnT,
            R.id.txtSetPwdEnChk, R.id.txtSetPwd,
            R.id.txtSetPwdChk};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_page_password);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        for (int i = 0; i < idss.length; i++)
        {
            viewTypeface(idss[i]);
        }
        btnEna = (ImageView) findViewById(R.id.btnSetPwdEnOnOff);
        relEnable = (RelativeLayout) findViewById(R.id.relSetPwdEn);


        // Unlike the name and time toggles, a missing key reads as 0, so the password starts
        // disabled.
        int temp = sharedPrefs.getInt("CHK_ENABLE_PWD", 0);
        if (temp == 1) {
            btnEna.setImageResource(R.drawable.check);

        } else {
            btnEna.setImageResource(R.drawable.uncheck);

        }

        relEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edi = sharedPrefs.edit();
                // Reads the stored flag with the same default of 0, so the tap flips what the page
                // showed: absent or 0 becomes 1, and 1 becomes 0.
                int temp = sharedPrefs.getInt("CHK_ENABLE_PWD", 0);
                if (temp == 1) {
                    edi.putInt("CHK_ENABLE_PWD", 0);
                    btnEna.setImageResource(R.drawable.uncheck);
                } else {
                    edi.putInt("CHK_ENABLE_PWD", 1);
                    btnEna.setImageResource(R.drawable.check);

                }
                edi.commit();

            }
        });




        relPwd = (RelativeLayout) findViewById(R.id.relSetPwd);
        relPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPassword();
            }
        });

    }

    public void setPassword() {

        final EditText edtPwd = new EditText(this);
        // The password variation masks the typed characters in the field.
        edtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle("Set Password")
                .setView(edtPwd)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor edi = sharedPrefs.edit();
                        edi.putString("SET_PWD", edtPwd.getText().toString());
                        edi.commit();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

  

    /**
     * True only when an active network is connected or connecting; a null active network gives
     * false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }


    public void viewTypeface(int i) {
        TextView textView = (TextView) findViewById(i);
        Typeface face = Typeface.createFromAsset(getAssets(),
                "FONT1.TTF");
        textView.setTypeface(face);
    }


}
