package fidget.spinner.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Preview of a downloaded theme. Apply makes it the lock screen's background (SET_THEME) and goes
 * back to the theme tabs on the tab it came from.
 */
public class ChangeThemeActivity_fidget extends Activity {

    ImageView imgTheme;
    Button btnApply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_theme);
        imgTheme = (ImageView) findViewById(R.id.imgTheme);
        btnApply = (Button) findViewById(R.id.btnApply);

        // image_url carries the stored image bytes, not a URL.
        byte[] image = getIntent().getByteArrayExtra("image_url");
        if (image != null) {
            imgTheme.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        }

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edi = PreferenceManager.getDefaultSharedPreferences(ChangeThemeActivity_fidget.this).edit();
                edi.putInt("SET_THEME", getIntent().getIntExtra("theme_id", 0));
                edi.commit();

                Intent intent = new Intent(ChangeThemeActivity_fidget.this, SetThemeActivity_fidget.class);
                intent.putExtra("select_tab", getIntent().getIntExtra("select_tab", 0));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
