/*
 * Downloads one theme image on a worker thread, saves its bytes into the local theme table and
 * then opens the theme screen for that list position. onPreExecute locks the list, builds a
 * progress dialog and starts a native ad load that fills the same dialog. doInBackground reads the
 * URL into a byte buffer, reporting percentages that onProgressUpdate turns into bar progress,
 * then updates the row whose theme_id matches. onPostExecute reloads the rows, refreshes the
 * adapter, unlocks the list and starts ChangeThemeActivity_fidget; on a null result it only
 * unlocks the list and closes the dialog. createProgressDialog sets the dialog and bar fields, so
 * it has to run before the ad callback and progress updates use them.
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
import fidget.spinner.lockscreen.FragmentAdapter.AbstractListAdapter;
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
 * Its result is the stored theme id, or null on failure; progress values travel as decimal percent
 * strings.
 */
public class DownloadAbstractTheme extends AsyncTask<String, String, String> {
    ArrayList<Theme_Detail_Item> arrCardsItems = new ArrayList<>();
    URL img_url = null;
    /**
     * Size reported by the server; getContentLength gives -1 when it is unknown, and then no
     * progress is published at all.
     */
    int lenghtOfFile = 0;
    int current = 0;
    /**
     * Bytes read so far; because this is a long, total * 100 is computed in long arithmetic and
     * cannot overflow on large files.
     */
    long total = 0;
    String theme_id, theme_url;
    Theme_Detail_Item mInfo;
    Context context;
    DBHelper dbHelper;
    ImageView imgcardallDownload;
    AbstractListAdapter AllThemeListAdapter;
    RecyclerView list_card_all;
    SharedPreferences spref;
    DownloadAbstractTheme downloadCardTask;
    /**
     * Assigned by createProgressDialog from the dialog layout; onProgressUpdate skips updates
     * while it is null.
     */
    CircleProgressBar_fidget bar;
    ProgressDialog progressDialog1;
    /**
     * createProgressDialog stores the dialog here and also returns it into progressDialog1, so
     * both fields name one object; the ad callback reads this one.
     */
    ProgressDialog dialog;
    /**
     * Index into the list reloaded in onPostExecute; it picks the item whose details go to the
     * theme screen.
     */
    int position;

    private NativeAd nativeAd;
    private LinearLayout nativeAdContainer;
    private LinearLayout adView;

    public DownloadAbstractTheme() {
        super();
    }

    /**
     * Only keeps references; the dialog, bar and DBHelper are created later in onPreExecute, on
     * the main thread.
     */
    public DownloadAbstractTheme(Context context,
                                 String theme_id, String theme_image_url,
                                 Theme_Detail_Item mInfo,
                                 ImageView imgcardallDownload, AbstractListAdapter AllThemeListAdapter,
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
        this.downloadCardTask = new DownloadAbstractTheme();
        this.progressDialog1 = null;
        this.position = mPosition;
    }

    /**
     * Requests a native ad and, once it loads, inflates it into containers inside the progress
     * dialog, so dialog must already be set. Load errors are ignored, leaving the dialog without
     * an ad.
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
                    // Clears an earlier registration before the views are registered again at the
                    // end of this callback.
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
        // Locked for the whole download and unlocked in both branches of onPostExecute.
        list_card_all.setClickable(false);
        list_card_all.setEnabled(false);
        // The dialog is built once per task; createProgressDialog also sets bar, which the lines
        // below use.
        if (progressDialog1 == null) {
            progressDialog1 = createProgressDialog(context, "Downloading...");
            progressDialog1.show();
        } else {
            progressDialog1.show();
        }
        showFBNativeAd();
        // A range of 0 to 100 matches the percent values that doInBackground publishes.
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
            // 500 is only the starting capacity; append grows the buffer, so the whole file is
            // held in memory.
            ByteArrayBuffer baf = new ByteArrayBuffer(500);
            // Each call reads one byte; the buffered stream batches the actual reads from the
            // connection.
            while ((current = bis.read()) != -1) {
                total++;
                // scale of 0-100
                if (lenghtOfFile > 0) {
                    // Example: with lenghtOfFile 2000, after 500 bytes 500 * 100 / 2000 gives 25,
                    // so "25" is sent; this runs for every byte, so each percent is published many
                    // times.
                    publishProgress("" + (int) ((total * 100 / lenghtOfFile)));
                }
                baf.append((byte) current);
            }
            // Joining a byte[] to a string logs its type and hash, not the image data.
            Log.d("Byte Array : ", "" + baf.toByteArray());
            ContentValues contentValues = new ContentValues();
            contentValues.put("theme_back", baf.toByteArray());
            contentValues.put("download_flag", 1);
            // Writes the image as theme_back and download_flag 1 into the row whose theme_id
            // column equals this task's id.
            dbHelper.updateRecord("rma_table_theme_detail", contentValues, "theme_id", theme_id);

            mInfo.setDownloadState(Theme_Detail_Item.DownloadState.COMPLETE);

            baf.clear();
            is.close();
            bis.close();
            return theme_id;

        } catch (MalformedURLException e) {
            // Errors are only printed; control falls through to the null return.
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
            // Parses the string back; for example, "25" becomes 25 of the maximum 100.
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
        // Rows are read again after the update, and the adapter is given this fresh list.
        arrCardsItems = dbHelper.getThemeDetail(2);
        AllThemeListAdapter.updateAllTheme(arrCardsItems);
        list_card_all.setClickable(true);
        list_card_all.setEnabled(true);
        progressDialog1.dismiss();

        // The extras come from arrCardsItems.get(position), so position must be below the reloaded
        // list's size or get throws.
        Intent mIntent2 = new Intent(context, ChangeThemeActivity_fidget.class);
        mIntent2.putExtra("position", position);
        mIntent2.putExtra("image_url", arrCardsItems.get(position).getTheme_back());
        mIntent2.putExtra("theme_id", arrCardsItems.get(position).getTheme_id());
        mIntent2.putExtra("theme_layout", arrCardsItems.get(position).getTheme_layout());
        mIntent2.putExtra("category", "abstract");
        mIntent2.putExtra("select_tab", 2);
        // CLEAR_TOP closes activities above an existing instance of the target instead of stacking
        // a new one.
        mIntent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mIntent2);

    }

    /**
     * Builds and shows the download dialog; as side effects it sets the dialog and bar fields that
     * showFBNativeAd and onProgressUpdate read.
     */
    public ProgressDialog createProgressDialog(Context mContext, String title) {
        dialog = new ProgressDialog(mContext);
        dialog.setIndeterminate(false);
        // A transparent background, so only the custom layout is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        try {
            // Shown before setContentView so the custom layout replaces the one ProgressDialog
            // sets up when first shown. A BadTokenException, raised when the context can no longer
            // host a window, is swallowed so setup continues.
            dialog.show();
        }catch (WindowManager.BadTokenException e) {

        }

        // Must be cancelable for the back key to reach the cancel listener below.
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.download_progressdialog);
        bar = (CircleProgressBar_fidget) dialog.findViewById(R.id.progressBar1);
        TextView txt_msg_progress = (TextView) dialog.findViewById(R.id.txt_msg_progress);
        txt_msg_progress.setText(title);
        // Cancelling with the back key cancels the task, so onPostExecute does not open the theme,
        // and navigates to SetThemeActivity_fidget on tab 2.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DownloadAbstractTheme.this.cancel(false);
                Intent mIntent2 = new Intent(context, SetThemeActivity_fidget.class);
                mIntent2.putExtra("select_tab", 2);
                mIntent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(mIntent2);
            }
        });
        return dialog;
    }

}
