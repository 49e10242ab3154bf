/*
 * Fetches a theme image from its URL in the background, writes the bytes into the local theme
 * table and then shows the downloaded theme for the "all" category on tab 0. onPreExecute disables
 * the list, creates the progress dialog and loads a native ad into it. doInBackground streams the
 * file into memory while publishing percent strings that onProgressUpdate feeds to the circular
 * bar, then updates the row matching theme_id. onPostExecute reloads every theme, refreshes the
 * adapter, re-enables the list and launches ChangeThemeActivity_fidget for the stored position; a
 * null result only re-enables the list and closes the dialog. The dialog and bar fields are filled
 * by createProgressDialog and read by the ad listener and by the progress updates.
 */
package fidget.spinner.lockscreen.filedownload;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import fidget.spinner.lockscreen.ChangeThemeActivity_fidget;
import fidget.spinner.lockscreen.CircleProgressBar_fidget;
import fidget.spinner.lockscreen.FragmentAdapter.AllListAdapter;
import fidget.spinner.lockscreen.R;
import fidget.spinner.lockscreen.SetThemeActivity_fidget;
import fidget.spinner.lockscreen.database.DBHelper;
import fidget.spinner.lockscreen.datamodel.Theme_Detail_Item;
import fidget.spinner.lockscreen.fidget_const;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * The result is the theme id once stored, or null when the download failed; progress is a percent
 * in string form.
 */
public class DownloadAllTheme extends AsyncTask<String, String, String> {
    ArrayList<Theme_Detail_Item> arrCardsItems = new ArrayList<>();
    URL img_url = null;
    /**
     * Length from the response headers, or -1 when unknown, in which case the bar never advances
     * during the read.
     */
    int lenghtOfFile = 0;
    int current = 0;
    /**
     * Running byte count; being a long, it keeps total * 100 from overflowing for large downloads.
     */
    long total = 0;
    String theme_id, theme_url;
    Theme_Detail_Item mInfo;
    Context context;
    DBHelper dbHelper;
    ImageView imgcardallDownload;
    AllListAdapter AllThemeListAdapter;
    RecyclerView list_card_all;
    SharedPreferences spref;
    DownloadAllTheme downloadCardTask;
    /**
     * Comes from the dialog layout via createProgressDialog, and onProgressUpdate checks it for
     * null.
     */
    CircleProgressBar_fidget bar;
    ProgressDialog progressDialog1;
    /**
     * Same object as progressDialog1 once createProgressDialog returns; the ad listener looks up
     * its containers in this one.
     */
    ProgressDialog dialog;
    /**
     * Position in the list that getAllTheme returns in onPostExecute; it chooses which theme's
     * details are passed on.
     */
    int position;

    private NativeAd nativeAd;
    private LinearLayout nativeAdContainer;
    private LinearLayout adView;

    public DownloadAllTheme() {
        super();
    }

    /**
     * Stores references only; dialog, bar and DBHelper come later from onPreExecute.
     */
    public DownloadAllTheme(Context context,
                            String theme_id, String theme_image_url,
                            Theme_Detail_Item mInfo,
                            ImageView imgcardallDownload, AllListAdapter AllThemeListAdapter,
                            RecyclerView list_card_all, int mPosition
    ) {
        this.theme_id = theme_id;
        this.theme_url = theme_image_url;
        this.mInfo = mInfo;
        this.context = context;
        this.imgcardallDownload = imgcardallDownload;
        this.AllThemeListAdapter = AllThemeListAdapter;
        this.list_card_all = list_card_all;
        spref = PreferenceManager.getDefaultSharedPreferences(context);
        this.downloadCardTask = new DownloadAllTheme();
        this.progressDialog1 = null;
        this.position = mPosition;
    }

    /**
     * Starts an ad request whose listener, on success, puts the ad views into the progress dialog,
     * so dialog has to be set first. A failed load changes nothing.
     */
    private void showFBNativeAd() {
        nativeAd = new NativeAd(context, fidget_const.FB_NATIVE_AD_PUB_ID);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Prepare the Native Ad ViewGroup
                if(nativeAd.isAdLoaded()) {
                    // Releases a previous view registration, which registerViewForInteraction at
                    // the end of this callback replaces.
                    nativeAd.unregisterView();
                }

                nativeAdContainer = (LinearLayout) dialog.findViewById(R.id.native_ad_container);
                LayoutInflater inflater = LayoutInflater.from(context);
                // Add the Native Ad View to your ad container
                adView = (LinearLayout) inflater.inflate(R.layout.ad_unit, nativeAdContainer, false);
                nativeAdContainer.addView(adView);

                // Create native UI using the ad metadata.
                ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
                MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
                TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
                TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
                final Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);

                // Set the Text.
                nativeAdTitle.setText(nativeAd.getAdTitle());
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                nativeAdBody.setText(nativeAd.getAdBody());

                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

                // Download and display the ad icon.
                NativeAd.Image adIcon = nativeAd.getAdIcon();
                NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

                // Download and display the cover image.
                nativeAdMedia.setNativeAd(nativeAd);

                // Add the Ad Choices icon
                LinearLayout adChoicesContainer = (LinearLayout) dialog.findViewById(R.id.ad_choices_container);
                AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
                adChoicesContainer.addView(adChoicesView);

                // Register the Title and CTA button to listen for clicks.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdCallToAction);
                nativeAd.registerViewForInteraction(nativeAdContainer, clickableViews);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeAd.loadAd();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Kept disabled until onPostExecute, which enables it again on both success and failure.
        list_card_all.setClickable(false);
        list_card_all.setEnabled(false);
        // There is one dialog per task; creating it also assigns bar, which is used just below.
        if (progressDialog1 == null) {
            progressDialog1 = createProgressDialog(context, "Downloading...");
            progressDialog1.show();
        } else {
            progressDialog1.show();
        }
        showFBNativeAd();
        // Range 0 to 100, the scale of the published percentages.
        bar.setProgress(0.0F);
        bar.setMax(100);
        mInfo.setDownloadState(Theme_Detail_Item.DownloadState.DOWNLOADING);
        dbHelper = new DBHelper(context);
    }

    @Override
    protected String doInBackground(String... arg0) {
        mInfo.setDownloadState(Theme_Detail_Item.DownloadState.DOWNLOADING);
        try {
            img_url = new URL(theme_url);
            URLConnection ucon = img_url.openConnection();
            ucon.connect();
            lenghtOfFile = ucon.getContentLength();
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            // Starts at 1024 bytes; the buffer expands on append, so the full image sits in memory
            // before it is written.
            ByteArrayBuffer baf = new ByteArrayBuffer(1024);
            // Single-byte reads are served from the BufferedInputStream's block, not from the
            // connection each time.
            while ((current = bis.read()) != -1) {
                total++;
                // scale of 0-100
                if (lenghtOfFile > 0) {
                    // Example: lenghtOfFile 4000 and total 1000 give 1000 * 100 / 4000 = 25,
                    // published as "25"; a value goes out on every byte, so each percent repeats
                    // many times.
                    publishProgress("" + (int) ((total * 100 / lenghtOfFile)));
                }
                baf.append((byte) current);
            }
            Log.d("Byte Array : ", "" + theme_id);
            ContentValues contentValues = new ContentValues();
            contentValues.put("theme_back", baf.toByteArray());
            contentValues.put("download_flag", 1);
            // Saves the bytes to theme_back and sets download_flag to 1 on the row matched by the
            // theme_id column.
            dbHelper.updateRecord("rma_table_theme_detail", contentValues, "theme_id", theme_id);

            mInfo.setDownloadState(Theme_Detail_Item.DownloadState.COMPLETE);

            baf.clear();
            is.close();
            bis.close();
            return theme_id;

        } catch (MalformedURLException e) {
            // Only printed; the method then reaches the null return.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // null tells onPostExecute that nothing was stored.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {

        if (bar != null) {
            // The string from doInBackground becomes an int; for example, "25" out of 100.
            bar.setProgress(Integer.parseInt(progress[0]));
            bar.invalidate();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result == null) {
            // Nothing was stored: the theme stays to download, and the list takes taps again.
            list_card_all.setClickable(true);
            list_card_all.setEnabled(true);
            progressDialog1.dismiss();
            return;
        }
        mInfo.setDownloadState(Theme_Detail_Item.DownloadState.COMPLETE);
        imgcardallDownload.setVisibility(View.VISIBLE);
        // Reads all themes again after the update, hands them to the adapter, then asks it to
        // redraw.
        arrCardsItems = dbHelper.getAllTheme();
        AllThemeListAdapter.updateAllTheme(arrCardsItems);
        AllThemeListAdapter.notifyDataSetChanged();
        list_card_all.setClickable(true);
        list_card_all.setEnabled(true);
        progressDialog1.dismiss();

        // The extras read arrCardsItems.get(position), which throws if position is not below the
        // list's size.
        Intent mIntent2 = new Intent(context, ChangeThemeActivity_fidget.class);
        mIntent2.putExtra("position", position);
        mIntent2.putExtra("image_url", arrCardsItems.get(position).getTheme_back());
        mIntent2.putExtra("theme_id", arrCardsItems.get(position).getTheme_id());
        mIntent2.putExtra("theme_layout", arrCardsItems.get(position).getTheme_layout());
        mIntent2.putExtra("category", "all");
        mIntent2.putExtra("select_tab", 0);
        // With CLEAR_TOP, a target that is already running is brought forward and the activities
        // above it are closed.
        mIntent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mIntent2);

    }

    /**
     * Builds and shows the download dialog, setting the dialog and bar fields that the ad listener
     * and onProgressUpdate depend on.
     */
    public ProgressDialog createProgressDialog(Context mContext, String title) {
        dialog = new ProgressDialog(mContext);
        dialog.setIndeterminate(false);
        // Transparent, so the custom layout shows with no dialog background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        try {
            // Showing first lets ProgressDialog set up its own layout, which setContentView then
            // swaps for the custom one. A BadTokenException, thrown when the context has no valid
            // window, is ignored and setup goes on.
            dialog.show();
        }catch (WindowManager.BadTokenException e) {

        }

        // Cancelable, so the back key triggers the cancel listener set below.
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.download_progressdialog);
        bar = (CircleProgressBar_fidget) dialog.findViewById(R.id.progressBar1);
        TextView txt_msg_progress = (TextView) dialog.findViewById(R.id.txt_msg_progress);
        txt_msg_progress.setText(title);
        // Back cancels the dialog and the task, so onPostExecute does not fire, and returns to
        // SetThemeActivity_fidget on tab 0.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DownloadAllTheme.this.cancel(false);
                Intent mIntent2 = new Intent(context, SetThemeActivity_fidget.class);
                mIntent2.putExtra("select_tab", 0);
                mIntent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(mIntent2);
            }
        });
        return dialog;
    }

}
