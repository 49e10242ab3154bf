/*
 * Fetches one holiday theme file on a worker thread, saves its bytes into the theme detail table
 * and then opens it in ChangeThemeActivity_fidget under the holiday category. The caller passes
 * the adapter, the RecyclerView, the row's item and its index, then executes the task.
 * onPreExecute disables the list, shows a cancellable dialog with a circular bar and a native ad,
 * and creates the DBHelper used later by doInBackground. Percent values published during the read
 * go to onProgressUpdate for the bar. onPostExecute reloads category 4 into the adapter and
 * launches the tryout screen.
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
import fidget.spinner.lockscreen.FragmentAdapter.HolidayListAdapter;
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

public class DownloadHolidayTheme extends AsyncTask<String, String, String>
    {

        /**
         * theme_id selects the row to update and is returned to onPostExecute after a stored
         * download; theme_url is the address that is read.
         */
        String theme_id, theme_url;
        /**
         * Filled in by createProgressDialog from the dialog layout and null before that, so the
         * dialog has to exist before the bar is used.
         */
        CircleProgressBar_fidget bar;
        DBHelper dbHelper;
        /**
         * Set in createProgressDialog; the ad listener finds its containers in this dialog, and
         * progressDialog1 points to the same object afterwards.
         */
        ProgressDialog dialog;
        /**
         * Replaced in onPostExecute by the list reloaded from the database; the entry at position
         * provides the tryout extras.
         */
        ArrayList<Theme_Detail_Item> arrCardsItems = new ArrayList<Theme_Detail_Item>();
        Theme_Detail_Item mInfo;
        Context context;
        URL img_url = null;
        ImageView imgcardallDownload;
        /**
         * Server-reported size, or -1 when none is sent; current is the byte just read, and total
         * is a long byte count, so total * 100 cannot overflow.
         */
        int lenghtOfFile = 0;
        int current = 0;
        long total = 0;

        HolidayListAdapter AllThemeListAdapter;
        RecyclerView list_card_all;
        SharedPreferences spref;
        DownloadHolidayTheme downloadCardTask;
        ProgressDialog progressDialog1;
        /**
         * Row index of the tapped theme; onPostExecute looks up the same index in the reloaded
         * list, so it has to be valid there and name the same theme.
         */
        int position;

        private NativeAd nativeAd;
        private LinearLayout adView;
        private LinearLayout nativeAdContainer;

        public DownloadHolidayTheme()
        {
        }

        /**
         * Stores the given values only; bar, dialog and dbHelper remain null until onPreExecute,
         * and progressDialog1 begins null so that onPreExecute builds the dialog.
         */
        public DownloadHolidayTheme(Context context, String theme_id, String theme_url, Theme_Detail_Item mInfo,
                                    ImageView imgcardallDownload, HolidayListAdapter AllThemeListAdapter,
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

            downloadCardTask = new DownloadHolidayTheme();
            progressDialog1 = null;
            this.position = position;
        }

        /**
         * Starts loading one native ad; once loaded, it inflates ad_unit into the progress dialog,
         * sets the title, social context, body, call to action, icon and media, adds the AdChoices
         * view and registers the title and button for clicks. The download runs without waiting
         * for the ad, and an ad error just leaves the dialog without one, since onError is empty.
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

                    // Depends on the dialog field, which createProgressDialog sets before
                    // onPreExecute calls showFBNativeAd.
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
         * Runs on the UI thread ahead of doInBackground, and the order is required: bar is
         * assigned inside createProgressDialog, and dbHelper must be ready before the worker
         * thread writes through it.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // With the list disabled, another tap cannot launch a second download while this one
            // is running.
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
            // Zero on a scale of 100, the range of the percent values that doInBackground sends.
            bar.setProgress(0.0F);
            bar.setMax(100);
            mInfo.setDownloadState(Theme_Detail_Item.DownloadState.DOWNLOADING);
            dbHelper = new DBHelper(context);

        }

        /**
         * Runs on a worker thread and does not read its arguments. It copies the response byte by
         * byte into a buffer that starts at 500 bytes and grows, stores it as theme_back with
         * download_flag 1 for theme_id, and returns theme_id.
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
                        // For example, with a 20000 byte file, after 5000 bytes 5000 * 100 / 20000
                        // = 25, so "25" is sent. An update goes out for every byte, so the same
                        // percent repeats many times.
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    }
                    baf.append((byte) current);
                }
                // write bytes to database
                Log.d("Byte Array : ", "" + baf.toByteArray());
                ContentValues contentValues = new ContentValues();
                // The full file sits in memory and is saved as a single blob value.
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
                // Errors are only printed. The row stays unchanged, and onPostExecute gets null.
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Called on the UI thread with a percent string from 0 to 100 built in doInBackground, so
         * parseInt receives a valid number.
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
         * Called on the UI thread only if the task was not cancelled; result is theme_id when the
         * bytes were stored and null after an error.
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
            // Reloads the entries for 4, matching select_tab below, so the adapter reflects the
            // download and the extras come from the stored row.
            arrCardsItems = dbHelper.getThemeDetail(4);
            AllThemeListAdapter.updateAllTheme(arrCardsItems);
            list_card_all.setClickable(true);
            list_card_all.setEnabled(true);
            progressDialog1.dismiss();

            // Open the downloaded theme for tryout.
            Intent startIntent = new Intent(context, ChangeThemeActivity_fidget.class);
            startIntent.putExtra("position", position);
            // The stored theme_back value is passed under the key image_url, with the id and
            // layout of the row at position.
            startIntent.putExtra("image_url", arrCardsItems.get(position).getTheme_back());
            startIntent.putExtra("theme_id", arrCardsItems.get(position).getTheme_id());
            startIntent.putExtra("theme_layout", arrCardsItems.get(position).getTheme_layout());
            startIntent.putExtra("category", "holiday");
            startIntent.putExtra("select_tab", 4);
            // If ChangeThemeActivity_fidget is already in the task, the activities above it are
            // closed and it is brought forward rather than stacked again.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(startIntent);

        }

        /**
         * Creates and shows the ProgressDialog, replaces its content with download_progressdialog,
         * keeps the circular bar in bar, sets the message text and installs the cancel handler. It
         * also keeps the dialog in the dialog field for the ad code.
         */
        public ProgressDialog createProgressDialog(Context mContext, String title)
        {
            dialog = new ProgressDialog(mContext);
            dialog.setIndeterminate(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            try
            {
                // Shown before setContentView because ProgressDialog installs its own layout on
                // first show, which would otherwise overwrite the custom one. A BadTokenException,
                // thrown when the context's window cannot host a dialog any more, is ignored and
                // setup continues.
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
            // Cancelling the dialog returns to SetThemeActivity_fidget on tab 4 and cancels the
            // task, so onPostExecute does not open the theme later.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // cancel(false) leaves the background read running, so the file is still
                    // stored in the database; AsyncTask then calls onCancelled rather than
                    // onPostExecute.
                    DownloadHolidayTheme.this.cancel(false);
                    Intent i = new Intent(context, SetThemeActivity_fidget.class);
                    i.putExtra("select_tab", 4);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(i);

                }
            });
            return dialog;
        }

    }
