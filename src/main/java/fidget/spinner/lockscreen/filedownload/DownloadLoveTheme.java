/*
 * Downloads one love-category theme image in the background while a progress dialog with a
 * circular bar and a Facebook native ad stays on screen, stores the bytes in the theme table, then
 * opens the theme editor on that item. The calls run in AsyncTask order. onPreExecute disables the
 * list and builds the dialog, which fills the shared bar and dialog fields that progress updates
 * and the ad callback use later. doInBackground streams the bytes and writes them through the
 * DBHelper made in onPreExecute. onPostExecute reloads the list, refreshes the adapter and starts
 * ChangeThemeActivity_fidget for the item at position.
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
import fidget.spinner.lockscreen.FragmentAdapter.LoveListAdapter;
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

public class DownloadLoveTheme extends AsyncTask<String, String, String> {
	String theme_id = "";
	String theme_url = "";
	DBHelper dbHelper = null;
	ArrayList<Theme_Detail_Item> arrCardsItems = new ArrayList<Theme_Detail_Item>();
	Theme_Detail_Item mInfo = null;
	Context context = null;

	URL img_url = null;
	/**
	 * Content length reported by the connection; URLConnection gives -1 when the server sends
	 * none, and then no progress is published.
	 */
	int lenghtOfFile = 0;
	/**
	 * Last value read from the stream: a byte from 0 to 255, or -1 at end of stream.
	 */
	int current = 0;
	/**
	 * Count of bytes read so far; as a long, total * 100 stays in range for large files.
	 */
	long total = 0;
	ImageView imgcardallDownload;
	/**
	 * Assigned by createProgressDialog from the dialog layout; onProgressUpdate checks it for
	 * null.
	 */
	CircleProgressBar_fidget bar;
	LoveListAdapter AllThemeListAdapter;
	RecyclerView list_card_all;
	SharedPreferences spref;
	DownloadLoveTheme downloadCardTask ;
	/**
	 * Null after the constructor, so the first onPreExecute builds the dialog.
	 */
	ProgressDialog progressDialog1;
    /**
     * Index of the downloaded theme in the list that onPostExecute reloads; it must be below that
     * list's size or get throws IndexOutOfBoundsException.
     */
    int position;
    /**
     * The dialog built by createProgressDialog; the ad callback looks up its ad containers here.
     */
    ProgressDialog dialog;

	private NativeAd nativeAd;
	private LinearLayout nativeAdContainer;
	private LinearLayout adView;
	
	public DownloadLoveTheme() {

	}

	/**
	 * Keeps the views and adapter to refresh when the download ends; theme_url is the image to
	 * fetch and theme_id picks the database row that receives it.
	 */
	public DownloadLoveTheme(Context context, String theme_id, String theme_url,
			Theme_Detail_Item mInfo, ImageView imgcardallDownload,
			LoveListAdapter AllThemeListAdapter, RecyclerView list_card_all,int position) {
		super();
		this.theme_id = theme_id;
		this.theme_url = theme_url;
		this.mInfo = mInfo;
		this.context = context;
		this.imgcardallDownload = imgcardallDownload;
		this.AllThemeListAdapter = AllThemeListAdapter;
		this.list_card_all = list_card_all;
        spref = PreferenceManager.getDefaultSharedPreferences(context);
        downloadCardTask = new DownloadLoveTheme();
        progressDialog1 = null;
        this.position = position;
	}
	
	/**
	 * Requests a native ad and, once it loads, inflates the ad_unit layout into the dialog's
	 * native_ad_container. The listener reads the dialog field, so this must run after
	 * createProgressDialog; load errors and clicks are ignored.
	 */
	private void showFBNativeAd(){
		
		 nativeAd = new NativeAd(context, fidget_const.FB_NATIVE_AD_PUB_ID);

	        nativeAd.setAdListener(new AdListener() {
	            @Override
	            public void onError(Ad ad, AdError error) {  
	            }

	            @Override
	            public void onAdLoaded(Ad ad) {
	               
	                // Unregister last ad
	                if (nativeAd.isAdLoaded()) {
	                    nativeAd.unregisterView();
	                }
	                // Add the Ad view into the ad container.
	                nativeAdContainer =(LinearLayout) dialog.findViewById(R.id.native_ad_container);
	                LayoutInflater inflater = LayoutInflater.from(context);
	                // Inflate the Ad view.
	                adView = (LinearLayout) inflater.inflate(R.layout.ad_unit, nativeAdContainer, false);
	                nativeAdContainer.addView(adView);

	                // Create native UI using the ad metadata.
	                ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.native_ad_icon);
	                TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
	                MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
	                TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
	                TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
	                Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);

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


	                // Add the AdChoices icon
	                LinearLayout adChoicesContainer =(LinearLayout) dialog.findViewById(R.id.ad_choices_container);
	                AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
	                adChoicesContainer.addView(adChoicesView);

	                // Register the Title and CTA button to listen for clicks.
	                List<View> clickableViews = new ArrayList<>();
	                clickableViews.add(nativeAdTitle);
	                clickableViews.add(nativeAdCallToAction);
	                // Only the title and the call-to-action button are registered as clickable
	                // views for the ad.
	                nativeAd.registerViewForInteraction(nativeAdContainer, clickableViews);


	            }

	            @Override
	            public void onAdClicked(Ad ad) {
	            }

				@Override
				public void onLoggingImpression(Ad ad) {
					
				}
	        });

	        // Request an ad
	        nativeAd.loadAd();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
        // The list stays disabled while the download runs; both branches of onPostExecute enable
        // it again.
        list_card_all.setClickable(false);
        list_card_all.setEnabled(false);
		if(progressDialog1 == null){
			progressDialog1 = createProgressDialog(context,"Downloading...");
			progressDialog1.show();
		}else{
			progressDialog1.show();
		}
		// Started after the dialog exists because the ad callback fills containers inside it.
		showFBNativeAd();
		
		// bar is assigned inside createProgressDialog, so the dialog branch above must run first;
		// progress then runs from 0 to 100 percent.
		bar.setProgress(0.0F);
		bar.setMax(100);
		mInfo.setDownloadState(Theme_Detail_Item.DownloadState.DOWNLOADING);
		// Created on the UI thread here and used later by doInBackground and onPostExecute.
		dbHelper = new DBHelper(context);
	}

	/**
	 * Runs off the main thread. Both exceptions are caught and null is returned, so onPostExecute
	 * knows that the bytes were not saved.
	 */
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

			ByteArrayBuffer baf = new ByteArrayBuffer(500);

			// One byte per read call; the buffered stream keeps each call from going to the
			// network.
			while ((current = bis.read()) != -1) {
				total++;
				// publishing the progress....
				if (lenghtOfFile > 0) {
					// The percentage travels as a String, the task's progress type, and
					// onProgressUpdate parses it back; with a 1000000-byte file and total 250000
					// this publishes "25".
					publishProgress("" + (int) ((total * 100 / lenghtOfFile)));
				}
				baf.append((byte) current);
			}
			Log.d("Byte Array : ", "" + baf.toByteArray());
			ContentValues contentValues = new ContentValues();

			// The whole image goes into theme_back as a blob, and download_flag becomes 1, on the
			// row matched by column theme_id and this task's theme_id.
			contentValues.put("theme_back", baf.toByteArray());
			contentValues.put("download_flag", 1);
			dbHelper.updateRecord("rma_table_theme_detail", contentValues,
					"theme_id", theme_id);
			mInfo.setDownloadState(Theme_Detail_Item.DownloadState.COMPLETE);

			baf.clear();
			is.close();
			bis.close();
			// A non-null result tells onPostExecute that the row was written.
			return theme_id;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		// Runs on the UI thread; bar is null only if the dialog was never built.
		if (bar != null) {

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
		// Reloads the theme rows with argument 1, the same number sent as select_tab below;
		// position indexes into this fresh list, which now carries the stored bytes.
		arrCardsItems = dbHelper.getThemeDetail(1);
		AllThemeListAdapter.updateLoveTheme(arrCardsItems);
        list_card_all.setClickable(true);
        list_card_all.setEnabled(true);
        progressDialog1.dismiss();
        // Opens the theme editor for the downloaded item with its stored image, id and layout;
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance of that
        // activity in the task.
        Intent i = new Intent(context,ChangeThemeActivity_fidget.class);
        i.putExtra("position", position);
        i.putExtra("image_url", arrCardsItems.get(position).getTheme_back());
        i.putExtra("theme_id", arrCardsItems.get(position).getTheme_id());
        i.putExtra("theme_layout", arrCardsItems.get(position).getTheme_layout());
        i.putExtra("category", "love");
        i.putExtra("select_tab", 1);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
	}
	
	/**
	 * Builds the download dialog, stores it in dialog, sets bar from its layout and puts title
	 * into the message text.
	 */
	public ProgressDialog createProgressDialog(Context mContext,String title) {
	    dialog = new ProgressDialog(mContext);
	    dialog.setIndeterminate(false);
	    // A transparent background, so only the custom layout shows.
	    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// show comes before setContentView because a ProgressDialog installs its own layout when
		// first shown, which would replace the custom one. BadTokenException is thrown when the
		// context has no valid window, and it is swallowed here.
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			
		}
	    dialog.setCancelable(true);
	    dialog.setContentView(R.layout.download_progressdialog);
	    bar=(CircleProgressBar_fidget) dialog.findViewById(R.id.progressBar1);
	    TextView txt_msg_progress = (TextView)dialog.findViewById(R.id.txt_msg_progress);
	    txt_msg_progress.setText(title);

	    // Cancelling the dialog returns to the theme list on the love tab.
	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) {
	            // cancel(false) does not interrupt the running read, so the bytes may still be
	            // stored; AsyncTask then calls onCancelled instead of onPostExecute, so neither
	            // the list refresh nor the editor launch happens.
	            DownloadLoveTheme.this.cancel(false);
	            Intent i = new Intent(context, SetThemeActivity_fidget.class);
	            i.putExtra("select_tab", 1);
	            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            context.startActivity(i);
	        }
	    });

	    return dialog;
	}
}
