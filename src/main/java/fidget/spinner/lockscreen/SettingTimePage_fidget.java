/*
 * Lets the user set up the clock on the lock screen: whether it shows, its 12 or 24 hour format
 * and its color. These are saved in the default SharedPreferences under CHK_ENABLE_TIME,
 * SET_TIME_FORMATE and SET_TIME_COLOR. onCreate styles the labels and restores the toggle icon and
 * spinner position from the stored values. It then attaches listeners that write each change with
 * commit, while the color row opens a picker whose OK result is stored directly.
 */
package fidget.spinner.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import yuku.ambilwarna.AmbilWarnaDialog;

public class SettingTimePage_fidget extends Activity {


    RelativeLayout relColor,relEnable;
       private Spinner spinner1;

    SharedPreferences sharedPrefs;
    ImageView btnEna;
   /**
    * Labels restyled with the asset font; each id must be a TextView in settings_page_time.
    */
   int idss[] = {R.id.txtNavText, R.id.txtSetTimeEnT,
            R.id.txtSetTimeEnChk, R.id.txtSetTimeColor,
            R.id.txtSetTimeColorChk};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_page_time);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        for (int i = 0; i < idss.length; i++)
        {
            viewTypeface(idss[i]);
		}
        btnEna = (ImageView) findViewById(R.id.btnSetTimeEnOnOff);
        relEnable = (RelativeLayout) findViewById(R.id.relSetTimeEn);


        // A missing key reads as 1, so the time is shown until switched off.
        int temp = sharedPrefs.getInt("CHK_ENABLE_TIME", 1);
        if (temp == 1) {
            btnEna.setImageResource(R.drawable.check);

        } else {
            btnEna.setImageResource(R.drawable.uncheck);

        }

        relEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edi = sharedPrefs.edit();
                // Uses the same default of 1 as the initial read, so the icon and the stored flag
                // stay in step when the key has never been written.
                int temp = sharedPrefs.getInt("CHK_ENABLE_TIME", 1);
                if (temp == 1) {
                    edi.putInt("CHK_ENABLE_TIME", 0);
                    btnEna.setImageResource(R.drawable.uncheck);
                } else {
                    edi.putInt("CHK_ENABLE_TIME", 1);
                    btnEna.setImageResource(R.drawable.check);

                }
                edi.commit();

            }
        });




        relColor = (RelativeLayout) findViewById(R.id.relSetTimeColor);  
		// Index 0 is 12 hours and index 1 is 24 hours, and the stored format is this index.
		String[] spinnerValues = {"12 hours","24 hours"};

		spinner1 = (Spinner) findViewById(R.id.spinner1);
		spinner1.setAdapter(new MyAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinnerValues));
        // Restores the saved index before the listener is attached; with no saved value it selects
        // 0, which is 12 hours.
        spinner1.setSelection(sharedPrefs.getInt("SET_TIME_FORMATE",0));
	    spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			
			// A Spinner also reports its initial selection after layout, so this may run once on
			// open and store the restored index again.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				
				SharedPreferences.Editor edi = sharedPrefs.edit();
                
				  // position is the selected entry, so entry order in the spinner fixes what each
				  // stored number means.
				  edi.putInt("SET_TIME_FORMATE",position);
                  edi.commit();
			      
			
				
			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	  

	  
        relColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorpicker();
            }
        });

    }

    public void colorpicker() {

        // Opens on blue regardless of the saved color; a cancelled dialog leaves SET_TIME_COLOR as
        // it was.
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, Color.BLUE, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // color is the color selected by the user.
                SharedPreferences.Editor edi = sharedPrefs.edit();
                edi.putInt("SET_TIME_COLOR", color);
                edi.commit();
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                // cancel was selected by the user

            }


        });

        dialog.show();
    }

  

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
     * ArrayAdapter subclass that renders the given strings with the default ArrayAdapter views and
     * keeps a reference to the array it was built with.
     */
    public class MyAdapter extends ArrayAdapter<String> {

		String[] spinnerValues = null;

		public MyAdapter(Context ctx, int txtViewResourceId, String[] objects) {
			super(ctx, txtViewResourceId, objects);

			spinnerValues = objects;
		}

		

	}

    /**
     * Creates a fresh Typeface from FONT1.TTF for each label it styles.
     */
    public void viewTypeface(int i) {
        TextView textView = (TextView) findViewById(i);
        Typeface face = Typeface.createFromAsset(getAssets(),
                "FONT1.TTF");
        textView.setTypeface(face);
    }



}
