/*
 * Stand-in for the AmbilWarna colour picker library, which no registry reachable here serves: a
 * small working picker (red, green and blue sliders over a preview) with the members the app calls.
 */
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class AmbilWarnaDialog {

    public interface OnAmbilWarnaListener {
        void onCancel(AmbilWarnaDialog dialog);

        void onOk(AmbilWarnaDialog dialog, int color);
    }

    private final AlertDialog dialog;
    private final SeekBar[] channels = new SeekBar[3];
    private final View preview;

    public AmbilWarnaDialog(Context context, int color, final OnAmbilWarnaListener listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new View(context);
        layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 120);
        // Picks the colour with red, green and blue sliders from 0 to 255, seeded from the given
        // colour, where the library's own dialog picks it on a hue strip and a saturation and
        // value square.
        int[] start = {Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 3; i++) {
            channels[i] = new SeekBar(context);
            channels[i].setMax(255);
            channels[i].setProgress(start[i]);
            channels[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    preview.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(channels[i]);
        }
        preview.setBackgroundColor(getColor());
        final AmbilWarnaDialog self = this;
        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onOk(self, getColor());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onCancel(self);
                    }
                })
                .create();
    }

    private int getColor() {
        return Color.rgb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress());
    }

    public void show() {
        dialog.show();
    }
}
