/*
 * Lets the user set up the name shown on the lock screen: whether it is enabled, its text and its
 * color. Each setting is saved to the app's default SharedPreferences under CHK_ENABLE_NAME,
 * SET_NAME and SET_NAME_COLOR. onCreate inflates the layout, applies the asset font to the labels
 * and shows the stored enabled state. It then wires three rows to a toggle, a text dialog and a
 * color picker. Every change is written with commit as soon as the user acts, so there is no
 * separate save step.
 */
package fidget.spinner.lockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import yuku.ambilwarna.AmbilWarnaDialog;

public class SettingNamePage_fidget extends Activity {


    RelativeLayout relSetName,relColor, relEnable;

    SharedPreferences sharedPrefs;
    ImageView btnEna;
  

    /**
     * Label ids restyled with the asset font in onCreate; each must exist in settings_page_name as
     * a TextView, or viewTypeface fails.
     */
    int idss[] = {R.id.txtNavText, R.id.txtSetNameEnT,
            R.id.txtSetNameEnChk, R.id.txtSetName,
            R.id.txtSetNameChk, R.id.txtSetNameColor, R.id.txtSetNameColorChk};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_page_name);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        for (int i = 0; i < idss.length; i++)
        {
            viewTypeface(idss[i]);
		}
        relSetName = (RelativeLayout) findViewById(R.id.relSetName);
        relColor = (RelativeLayout) findViewById(R.id.relSetNameColor);

        btnEna = (ImageView) findViewById(R.id.btnSetNameEnOnOff);
        relEnable = (RelativeLayout) findViewById(R.id.relSetNameEn);


        // A missing key reads as 1, so the name counts as enabled until the user turns it off.
        int temp = sharedPrefs.getInt("CHK_ENABLE_NAME", 1);
        if (temp == 1) {
            btnEna.setImageResource(R.drawable.check);

        } else {
            btnEna.setImageResource(R.drawable.uncheck);

        }


        relEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edi = sharedPrefs.edit();
                // Re-reads the stored flag with the same default of 1 instead of trusting the
                // icon, so the first tap on a fresh install writes 0 and shows the unchecked icon.
                int temp = sharedPrefs.getInt("CHK_ENABLE_NAME", 1);
                if (temp == 1) {
                    edi.putInt("CHK_ENABLE_NAME", 0);
                    btnEna.setImageResource(R.drawable.uncheck);
                } else {
                    edi.putInt("CHK_ENABLE_NAME", 1);
                    btnEna.setImageResource(R.drawable.check);

                }
                // commit writes synchronously, so anything reading the key right afterwards sees
                // the new value.
                edi.commit();

            }
        });

      
       

        relColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorpicker();
            }
        });

        relSetName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setName();
            }
        });

    }

    /**
     * Shows an input dialog where only OK saves, replacing any earlier name with the typed text;
     * Cancel leaves the stored value untouched.
     */
    public void setName() {

        final EditText edtName = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("Set Name")
                .setView(edtName)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor edi = sharedPrefs.edit();
                        edi.putString("SET_NAME", edtName.getText().toString());
                        edi.commit();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public void colorpicker() {

        // The picker opens on blue rather than on the saved color, and onOk stores the chosen
        // color as an ARGB int.
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, Color.BLUE, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // color is the color selected by the user.
                SharedPreferences.Editor edi = sharedPrefs.edit();
                edi.putInt("SET_NAME_COLOR", color);
                edi.commit();
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                // cancel was selected by the user

            }


        });

        dialog.show();
    }

   

    /**
     * Returns true only when an active network exists and is connected or connecting; with no
     * active network getActiveNetworkInfo gives null and the result is false.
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


    /**
     * Loads FONT1.TTF from assets on each call, so onCreate creates one Typeface per label.
     */
    public void viewTypeface(int i) {
        TextView textView = (TextView) findViewById(i);
        Typeface face = Typeface.createFromAsset(getAssets(),
                "FONT1.TTF");
        textView.setTypeface(face);
    }



}
