/*
 * Downloads one theme file for a list entry in the background, stores its bytes in the local
 * database, and then opens the theme in ChangeThemeActivity_fidget for tryout. The caller builds
 * the task with the list adapter, its RecyclerView, the row's model item and its position, then
 * runs it. onPreExecute locks the list, shows a cancellable progress dialog holding a circular bar
 * and a native ad, and creates the DBHelper that doInBackground writes through. doInBackground
 * streams the URL into memory while publishing percent values that onProgressUpdate draws on the
 * bar. onPostExecute reloads category 8 into the adapter and starts the tryout screen.
 */
package fidget.spinner.lockscreen.filedownload;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import fidget.spinner.lockscreen.FragmentAdapter.DiamondListAdapter;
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

public class DownloadDiamondTheme extends AsyncTask<String, String, String>
    {

        /**
         * theme_id is the key of the row to update and is also the value handed to onPostExecute
         * on success; theme_url is the address that is fetched.
         */
        String theme_id = "", theme_url = "";
        /**
         * Assigned by createProgressDialog from the dialog layout and null until then, so the
         * dialog must be built before the bar is touched.
         */
        CircleProgressBar_fidget bar;
        DBHelper dbHelper = null;
        /**
         * Set by createProgressDialog; the ad listener looks up its containers in this dialog, and
         * progressDialog1 holds the same object once it is created.
         */
        ProgressDialog dialog;
        /**
         * Replaced in onPostExecute by the list freshly read from the database; its entry at
         * position supplies the extras for the tryout screen.
         */
        ArrayList<Theme_Detail_Item> arrCardsItems = new ArrayList<Theme_Detail_Item>();
        Theme_Detail_Item mInfo = null;
        Context context = null;
        URL img_url = null;
        ImageView imgcardallDownload;
        /**
         * Content length reported by the server, or -1 when it sends none; current holds the last
         * byte read, and total counts bytes as a long so total * 100 stays exact past the int
         * range.
         */
        int lenghtOfFile = 0;
        int current = 0;
        long total = 0;

        DiamondListAdapter AllThemeListAdapter;
        RecyclerView list_card_all;
        SharedPreferences spref;
        DownloadDiamondTheme downloadCardTask;
        ProgressDialog progressDialog1;
        /**
         * Index of the tapped row; onPostExecute reads the same index from the reloaded list, so
         * it must be valid there and point at the same theme.
         */
        int position;

        private NativeAd nativeAd;
        private LinearLayout adView;
        private LinearLayout nativeAdContainer;

        public DownloadDiamondTheme()
        {
        }

        /**
         * Only the given values are stored here; bar, dialog and dbHelper stay null until
         * onPreExecute runs, and progressDialog1 starts null so onPreExecute creates the dialog.
         */
        public DownloadDiamondTheme(Context context, String theme_id, String theme_url, Theme_Detail_Item mInfo,
                                    ImageView imgcardallDownload, DiamondListAdapter AllThemeListAdapter,
                                    RecyclerView list_card_all, int position)
        {
            this.theme_id = theme_id;
            this.theme_url = theme_url;
            this.mInfo = mInfo;
            this.context = context;
            this.imgcardallDownload = imgcardallDownload;
            this.AllThemeListAdapter = AllThemeListAdapter;
            this.list_card_all = list_card_all;
            spref = PreferenceManager.getDefaultSharedPreferences(context);

            downloadCardTask = new DownloadDiamondTheme();
            progressDialog1 = null;
            this.position = position;
        }

        /**
         * Requests one native ad; when it arrives, it inflates ad_unit into the progress dialog,
         * fills in the texts, icon and media, adds the AdChoices view and makes the title and
         * button clickable. Loading is asynchronous, so the download does not wait for it, and
         * because onError does nothing, a failed ad only leaves the dialog without one.
         */
        private void showFBNativeAd()
        {
            nativeAd = new NativeAd(context, fidget_const.FB_NATIVE_AD_PUB_ID);
            nativeAd.setAdListener(new AdListener()
            {
                @Override
                public void onError(Ad ad, AdError adError)
                {
                }

                @Override
                public void onAdLoaded(Ad ad)
                {
                    // Unregister last ad
                    if (nativeAd.isAdLoaded())
                    {
                        nativeAd.unregisterView();
                    }

                    // Reads the dialog field, which createProgressDialog has set before
                    // showFBNativeAd is called from onPreExecute.
                    nativeAdContainer = (LinearLayout) dialog.findViewById(R.id.native_ad_container);
                    LayoutInflater inflater = LayoutInflater.from(context);
                    adView = (LinearLayout) inflater.inflate(R.layout.ad_unit, nativeAdContainer, false);
                    nativeAdContainer.addView(adView);

                    ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.native_ad_icon);
                    TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
                    MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
                    TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
                    TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
                    Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);
                    nativeAdTitle.setText(nativeAd.getAdTitle());
                    nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                    nativeAdBody.setText(nativeAd.getAdBody());
                    nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

                    NativeAd.Image adIcon = nativeAd.getAdIcon();
                    NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);
                    nativeAdMedia.setNativeAd(nativeAd);

                    LinearLayout adChoicesContainer = (LinearLayout) dialog.findViewById(R.id.ad_choices_container);
                    AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
                    adChoicesContainer.addView(adChoicesView);

                    List<View> clickableViews = new ArrayList<>();
                    clickableViews.add(nativeAdTitle);
                    clickableViews.add(nativeAdCallToAction);

                    nativeAd.registerViewForInteraction(nativeAdContainer, clickableViews);
                }

                @Override
                public void onAdClicked(Ad ad)
                {

                }

                @Override
                public void onLoggingImpression(Ad ad)
                {

                }
            });

            nativeAd.loadAd();
        }

        /**
         * Runs on the UI thread before doInBackground, and the order matters: createProgressDialog
         * assigns bar, so it must come before bar.setProgress, and dbHelper must exist before the
         * background step writes through it.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Disabling the list stops a second tap from starting another download while this one
            // runs.
            list_card_all.setClickable(false);
            list_card_all.setEnabled(false);
            if (progressDialog1 == null)
            {
                progressDialog1 = createProgressDialog(context, "Downloading...");
                progressDialog1.show();
            }
            else
            {
                progressDialog1.show();
            }

            showFBNativeAd();
            // Starts the bar at 0 on a scale of 100, matching the percent values that
            // doInBackground publishes.
            bar.setProgress(0.0F);
            bar.setMax(100);
            mInfo.setDownloadState(Theme_Detail_Item.DownloadState.DOWNLOADING);
            dbHelper = new DBHelper(context);

        }

        /**
         * Runs on a worker thread and ignores its arguments, using only the fields set in the
         * constructor. It reads the response one byte at a time into a buffer that starts at 500
         * bytes and grows, then writes the bytes as theme_back with download_flag 1 for this
         * theme_id, and returns theme_id.
         */
        @Override
        protected String doInBackground(String... arg0)
        {
            mInfo.setDownloadState(Theme_Detail_Item.DownloadState.DOWNLOADING);
            try
            {

                img_url = new URL(theme_url);
                URLConnection ucon = img_url.openConnection();
                ucon.connect();
                lenghtOfFile = ucon.getContentLength();
                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                ByteArrayBuffer baf = new ByteArrayBuffer(500);
                while ((current = bis.read()) != -1)
                {
                    total++;
                    // progress in percent, only when the length is known
                    if (lenghtOfFile > 0)
                    {
                        // For example, with a 40000 byte file, after 10000 bytes 10000 * 100 /
                        // 40000 = 25, so "25" is posted. An update is posted for every byte, so
                        // each percent value is sent many times.
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    }
                    baf.append((byte) current);
                }
                // write bytes to database
                Log.d("Byte Array : ", "" + baf.toByteArray());
                ContentValues contentValues = new ContentValues();
                // The whole file is held in memory and stored as one blob value.
                contentValues.put("theme_back", baf.toByteArray());
                contentValues.put("download_flag", 1);
                // update theme_detail table
                dbHelper.updateRecord("rma_table_theme_detail", contentValues, "theme_id", theme_id);
                mInfo.setDownloadState(Theme_Detail_Item.DownloadState.COMPLETE);
                baf.clear();
                is.close();
                bis.close();
                return theme_id;
            }
            catch (MalformedURLException e)
            {
                // On a bad URL or an I/O error the row is left unchanged and nothing is rethrown;
                // onPostExecute gets null.
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread with a percent string from doInBackground, an integer from 0 to
         * 100, so parseInt gets a valid number.
         */
        @Override
        protected void onProgressUpdate(String... progress)
        {
            if (bar != null)
            {
                bar.setProgress(Integer.parseInt(progress[0]));
                bar.invalidate();
            }
        }

        /**
         * Runs on the UI thread only when the task was not cancelled; result is theme_id after a
         * stored download, or null after an error.
         */
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            if (result == null)
            {
                // Nothing was stored: the theme stays to download, and the list takes taps again.
                list_card_all.setClickable(true);
                list_card_all.setEnabled(true);
                progressDialog1.dismiss();
                return;
            }
            mInfo.setDownloadState(Theme_Detail_Item.DownloadState.COMPLETE);
            imgcardallDownload.setVisibility(View.VISIBLE);
            // Reloads the entries for 8, the same number sent as select_tab below, so the adapter
            // shows the new state and the tryout extras come from the stored row.
            arrCardsItems = dbHelper.getThemeDetail(8);
            AllThemeListAdapter.updateDiamondTheme(arrCardsItems);
            list_card_all.setClickable(true);
            list_card_all.setEnabled(true);
            progressDialog1.dismiss();

            // Open the downloaded theme for tryout.
            Intent startIntent = new Intent(context, ChangeThemeActivity_fidget.class);
            startIntent.putExtra("position", position);
            // The stored theme_back value travels under the key image_url, together with the id
            // and layout of the row at position.
            startIntent.putExtra("image_url", arrCardsItems.get(position).getTheme_back());
            startIntent.putExtra("theme_id", arrCardsItems.get(position).getTheme_id());
            startIntent.putExtra("theme_layout", arrCardsItems.get(position).getTheme_layout());
            startIntent.putExtra("category", "lockscreen");
            startIntent.putExtra("select_tab", 8);
            // If ChangeThemeActivity_fidget is already in the task, the activities above it are
            // closed so it comes to the front instead of being stacked again.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(startIntent);

        }

        /**
         * Builds and shows the ProgressDialog, swaps its content for download_progressdialog,
         * stores the circular bar in bar, sets the message to title and installs the cancel
         * handler. It also stores the dialog in the dialog field, which the ad code reads.
         */
        public ProgressDialog createProgressDialog(Context mContext, String title)
        {
            dialog = new ProgressDialog(mContext);
            dialog.setIndeterminate(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            try
            {
                // Shown before setContentView because ProgressDialog builds its own layout when it
                // is first shown, which would otherwise replace the custom one. A
                // BadTokenException, raised when the context's window can no longer host a dialog,
                // is ignored and setup goes on.
                dialog.show();
            }
            catch (WindowManager.BadTokenException e)
            {

            }
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.download_progressdialog);
            bar = (CircleProgressBar_fidget) dialog.findViewById(R.id.progressBar1);
            TextView txt_msg_progress = (TextView) dialog.findViewById(R.id.txt_msg_progress);
            txt_msg_progress.setText(title);
            // Cancelling the dialog, for example with Back, opens SetThemeActivity_fidget on tab
            // 8, and cancels the task, so onPostExecute does not open the theme.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // cancel(false) does not interrupt the background read, so the download still
                    // finishes and the row is still written; only onPostExecute is skipped,
                    // because AsyncTask calls onCancelled instead.
                    DownloadDiamondTheme.this.cancel(false);
                    Intent i = new Intent(context, SetThemeActivity_fidget.class);
                    i.putExtra("select_tab", 8);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(i);

                }
            });
            return dialog;
        }

    }
