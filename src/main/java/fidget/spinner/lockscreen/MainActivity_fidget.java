/*
 * Shows the lock screen and decides when it goes away. onCreate reads the default shared
 * preferences for the background theme, the clock and the name, and starts
 * LockScreenService_fidget. The touch listener turns finger movement around the spinner's centre
 * into a running angle and rotates the spinner by the same steps. Once the total reaches a whole
 * turn in either direction, unlock finishes the activity, either at once or after a matching
 * password.
 */
package fidget.spinner.lockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import fidget.spinner.lockscreen.database.DBHelper;
import fidget.spinner.lockscreen.datamodel.Theme_Detail_Item;

/**
 * The lock screen: the applied theme, the clock and the name as the settings pages keep them, and a
 * fidget spinner that unlocks after one whole turn of the finger around its centre (behind the
 * password when CHK_ENABLE_PWD is 1).
 */
public class MainActivity_fidget extends Activity {

    RelativeLayout relMain;
    TextClock txtClock;
    TextView txtName;
    ImageView imgSpinner;
    SharedPreferences sharedPrefs;
    /**
     * lastAngle is the finger's angle at the previous touch event, in degrees from atan2 (-180 to
     * 180).
     */
    float lastAngle;
    /**
     * turned is the signed sum of rotation since the last ACTION_DOWN or the last unlock.
     */
    float turned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Starting the service from the lock screen as well means its screen receiver is
        // registered once this activity has run.
        startService(new Intent(this, LockScreenService_fidget.class));

        relMain = (RelativeLayout) findViewById(R.id.relMain);
        txtClock = (TextClock) findViewById(R.id.txtClock);
        txtName = (TextView) findViewById(R.id.txtName);
        imgSpinner = (ImageView) findViewById(R.id.imgSpinner);

        // Without an applied, downloaded theme the layout's plain background stays.
        int themeId = sharedPrefs.getInt("SET_THEME", 0);
        // Every theme is scanned, and a matching theme with no stored image is skipped. With the
        // default id 0, the background changes only if a row with theme_id 0 has an image.
        for (Theme_Detail_Item theme : new DBHelper(this).getAllTheme()) {
            if (theme.getTheme_id() == themeId && theme.getTheme_back() != null) {
                relMain.setBackground(new BitmapDrawable(getResources(),
                        BitmapFactory.decodeByteArray(theme.getTheme_back(), 0, theme.getTheme_back().length)));
            }
        }

        // CHK_ENABLE_TIME and CHK_ENABLE_NAME default to 1, so the clock and the name show until 0
        // is stored.
        if (sharedPrefs.getInt("CHK_ENABLE_TIME", 1) == 1) {
            // SET_TIME_FORMATE is the spinner position: 0 is "12 hours", 1 is "24 hours".
            String format = sharedPrefs.getInt("SET_TIME_FORMATE", 0) == 1 ? "HH:mm" : "hh:mm a";
            // The same pattern is set for both modes, so the device's 24-hour setting can't
            // override the chosen format.
            txtClock.setFormat12Hour(format);
            txtClock.setFormat24Hour(format);
            txtClock.setTextColor(sharedPrefs.getInt("SET_TIME_COLOR", Color.WHITE));
        } else {
            txtClock.setVisibility(View.GONE);
        }

        if (sharedPrefs.getInt("CHK_ENABLE_NAME", 1) == 1) {
            txtName.setText(sharedPrefs.getString("SET_NAME", ""));
            txtName.setTextColor(sharedPrefs.getInt("SET_NAME_COLOR", Color.WHITE));
        } else {
            txtName.setVisibility(View.GONE);
        }

        relMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The finger and the spinner's centre, both measured from the content view.
                float x = Utils_fidget.getRelativeLeft(relMain) + event.getX();
                float y = Utils_fidget.getRelativeTop(relMain) + event.getY();
                float centreX = Utils_fidget.getRelativeLeft(imgSpinner) + imgSpinner.getWidth() / 2f;
                float centreY = Utils_fidget.getRelativeTop(imgSpinner) + imgSpinner.getHeight() / 2f;
                // atan2 gives the angle from the centre to the finger, in the range -180 to 180.
                // Zero points right, and angles grow clockwise on screen because y grows downward.
                float angle = (float) Math.toDegrees(Math.atan2(y - centreY, x - centreX));

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A new touch restarts the count. lastAngle is set below on this DOWN event,
                    // so the first MOVE is measured from the DOWN position.
                    turned = 0;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Wrapping the step into -180..180 stops a crossing of the ±180 line from
                    // counting as a near-full turn. Going from 170 to -170 gives a raw step of
                    // -340, which becomes +20.
                    float delta = angle - lastAngle;
                    if (delta > 180) {
                        delta -= 360;
                    } else if (delta < -180) {
                        delta += 360;
                    }
                    // turned is signed, so turning back undoes progress; only net rotation counts
                    // toward the whole turn.
                    turned += delta;
                    // The spinner follows the finger by the same step, so its rotation accumulates
                    // across gestures.
                    imgSpinner.setRotation(imgSpinner.getRotation() + delta);
                    // The count resets before unlock, so if the password dialog is dismissed the
                    // next attempt starts fresh, and another full turn opens another dialog.
                    if (Math.abs(turned) >= 360) {
                        turned = 0;
                        unlock();
                    }
                }
                // lastAngle is updated on every event type, including DOWN and UP, so the next
                // step is measured from the last position seen.
                lastAngle = angle;
                // Returning true consumes the touch, so the layout keeps receiving the MOVE events
                // of the gesture.
                return true;
            }
        });
    }

    /**
     * Finishes at once unless CHK_ENABLE_PWD is 1. Otherwise it asks for the password and finishes
     * only on an exact match.
     */
    void unlock() {
        if (sharedPrefs.getInt("CHK_ENABLE_PWD", 0) != 1) {
            finish();
            return;
        }
        final EditText edtPwd = new EditText(this);
        edtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle("Password")
                .setView(edtPwd)
                .setPositiveButton("Unlock", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is compared as plain text against SET_PWD. A wrong entry only
                        // shows a toast; the button closes the dialog anyway, and another full
                        // turn reopens it.
                        if (edtPwd.getText().toString().equals(sharedPrefs.getString("SET_PWD", ""))) {
                            finish();
                        } else {
                            Toast.makeText(MainActivity_fidget.this, "Wrong password", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }
}
