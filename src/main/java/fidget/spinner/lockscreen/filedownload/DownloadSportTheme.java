/*
 * Downloads one sport theme image on a background thread while a progress dialog shows a circular
 * bar and, once it loads, a native ad. onPreExecute disables the theme list, builds the dialog
 * (which sets the bar field) and then requests the ad that is placed inside that dialog.
 * doInBackground reads the URL byte by byte, publishes a percentage and, on success, stores the
 * bytes in the theme's database row. onPostExecute reloads the sport list, refreshes the adapter
 * and opens the theme screen for the tapped position. Cancelling the dialog cancels the task and
 * returns to the theme picker on tab 6.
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
import fidget.spinner.lockscreen.FragmentAdapter.SportsListAdapter;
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

public class DownloadSportTheme extends AsyncTask<String, String, String> {

	/**
	 * Replaced after a successful download by a fresh read of category 6 from the database;
	 * onPostExecute takes the tapped theme from it by position.
	 */
	ArrayList<Theme_Detail_Item> arrCardsItems = new ArrayList<Theme_Detail_Item>();
	ProgressDialog dialog;
	SharedPreferences spref;

	Context context;

	/**
	 * lenghtOfFile is the server's Content-Length, which URLConnection reports as -1 when it is
	 * unknown; total counts bytes read so far and current holds the last byte read, or -1 at end
	 * of stream.
	 */
	URL img_url = null;
	int lenghtOfFile = 0;
	int current = 0;
	long total = 0;
	/**
	 * Assigned only inside createProgressDialog, so it stays null until the dialog has been built.
	 */
	CircleProgressBar_fidget bar;
	Theme_Detail_Item mInfo;
	String theme_id, theme_url;
	ImageView imgcardallDownload;
	SportsListAdapter AllThemeListAdapter;
	RecyclerView list_card_all;
	int position;
	DBHelper dbHelper;
	DownloadSportTheme downloadCardTask;
	ProgressDialog progressDialog1;
	private LinearLayout nativeAdContainer;
	private LinearLayout adView;
	private NativeAd nativeAd;

	public DownloadSportTheme() {

	}

	/**
	 * position must index the same theme both in the adapter and in the list reloaded in
	 * onPostExecute; progressDialog1 starts null so that onPreExecute builds the dialog on first
	 * run.
	 */
	public DownloadSportTheme(Context context, String theme_id, String theme_url, Theme_Detail_Item mInfo,
	                          ImageView imgcardsDownload, SportsListAdapter AllThemeListAdapter,
	                          RecyclerView list_card_all, int position) {
		this.theme_id = theme_id;
		this.theme_url = theme_url;
		this.mInfo = mInfo;
		this.context = context;
		this.imgcardallDownload = imgcardsDownload;
		this.AllThemeListAdapter = AllThemeListAdapter;
		this.list_card_all = list_card_all;
		spref = PreferenceManager.getDefaultSharedPreferences(context);
		downloadCardTask = new DownloadSportTheme();
		progressDialog1 = null;
		this.position = position;
	}

	/**
	 * Loading is asynchronous and the ad is inserted into the progress dialog's layout, so dialog
	 * must already exist; onError is empty, which leaves the dialog showing without an ad.
	 */
	private void showFBNativeAd() {
		nativeAd = new NativeAd(context, fidget_const.FB_NATIVE_AD_PUB_ID);
		nativeAd.setAdListener(new AdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
			}

			@Override
			public void onAdLoaded(Ad ad) {
				// Clears any earlier view registration before the ad is bound to new views.
				if (nativeAd.isAdLoaded()) {
					nativeAd.unregisterView();
				}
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

				// Only the title and the call-to-action button react to taps; the rest of the
				// container is display only.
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
		// Blocks further taps while this download runs, so a second task cannot start for the
		// list.
		list_card_all.setClickable(false);
		list_card_all.setEnabled(false);
		// On the first run createProgressDialog builds the dialog and also assigns bar and dialog,
		// which the following lines need.
		if (progressDialog1 == null) {
			progressDialog1 = createProgressDialog(context, "Downloading...");
			progressDialog1.show();
		} else {
			progressDialog1.show();
		}
		// Must follow dialog creation because the ad callback looks up views inside dialog.
		showFBNativeAd();
		bar.setProgress(0);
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

			ByteArrayBuffer baf = new ByteArrayBuffer(500);

			// Reads a single byte per call; the buffered stream keeps this from hitting the
			// network for each byte, and ByteArrayBuffer grows from its initial 500 bytes as
			// needed.
			while ((current = bis.read()) != -1) {
				total++;
				// Progress is published only when the length is known; total is a long, so total *
				// 100 is computed in long arithmetic, e.g. 250 bytes of 1000 gives 25.
				if (lenghtOfFile > 0) {
					publishProgress(String.valueOf((int) (total * 100 / lenghtOfFile)));
				}
				baf.append((byte) current);
			}

			Log.d("Byte Array : ", baf.toByteArray() + "");
			ContentValues contentValues = new ContentValues();
			// The image bytes go into the theme_back column and download_flag 1 marks the row as
			// downloaded, updating the row whose theme_id matches this task's id.
			contentValues.put("theme_back", baf.toByteArray());
			contentValues.put("download_flag", 1);
			dbHelper.updateRecord("rma_table_theme_detail", contentValues, "theme_id", theme_id);
			mInfo.setDownloadState(Theme_Detail_Item.DownloadState.COMPLETE);
			baf.clear();
			is.close();
			bis.close();
			// A non-null id tells onPostExecute the row was stored; any URL or I/O failure falls
			// through to return null.
			return theme_id;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void onProgressUpdate(String... progress) {

		// bar is null if the dialog was never built, so updates are skipped rather than drawn.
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
		// The adapter gets the reloaded rows, so the tapped theme now shows its stored image and
		// downloaded flag.
		arrCardsItems = dbHelper.getThemeDetail(6);
		AllThemeListAdapter.updateAllTheme(arrCardsItems);
		list_card_all.setClickable(true);
		list_card_all.setEnabled(true);
		progressDialog1.dismiss();
		Intent intent = new Intent(context, ChangeThemeActivity_fidget.class);
		intent.putExtra("position", position);
		// The image, id and layout are read from the reloaded list, so position must still be
		// valid in it.
		intent.putExtra("image_url", arrCardsItems.get(position).getTheme_back());
		intent.putExtra("theme_id", arrCardsItems.get(position).getTheme_id());
		intent.putExtra("theme_layout", arrCardsItems.get(position).getTheme_layout());
		intent.putExtra("category", "sport");
		intent.putExtra("select_tab", 6);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Also sets the dialog and bar fields as a side effect, which onPreExecute and showFBNativeAd
	 * depend on.
	 */
	public ProgressDialog createProgressDialog(Context mContext, String title) {
		dialog = new ProgressDialog(mContext);
		dialog.setIndeterminate(false);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		try {
			// The dialog is shown before setContentView so the custom layout replaces the default
			// progress views; a BadTokenException, raised when the window cannot be attached, is
			// ignored.
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
		}
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.download_progressdialog);
		bar = (CircleProgressBar_fidget) dialog.findViewById(R.id.progressBar1);
		TextView txt_msg_progress = (TextView) dialog.findViewById(R.id.txt_msg_progress);
		txt_msg_progress.setText(title);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// cancel(false) does not interrupt doInBackground and the read loop never checks
				// for cancellation, so the download and database write may still finish; AsyncTask
				// then skips onPostExecute, so the theme screen is not opened from here.
				DownloadSportTheme.this.cancel(false);
				Intent intent = new Intent(context, SetThemeActivity_fidget.class);
				intent.putExtra("select_tab", 6);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		});
		return dialog;
	}
}
