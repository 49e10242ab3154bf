/*
 * Runs a season-theme download as an AsyncTask in three stages. onPreExecute, on the UI thread,
 * locks the list, builds the dialog with its circular bar and asks for a native ad to show inside
 * that dialog. doInBackground reads the theme URL into memory, publishing a percentage as it goes,
 * and writes the bytes into the theme's table row. onPostExecute reloads the category list and
 * opens the preview. The fields bar, dialog and dbHelper are filled in onPreExecute and read by
 * the later stages; AsyncTask always runs onPreExecute before doInBackground.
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
import fidget.spinner.lockscreen.FragmentAdapter.SeasonListAdapter;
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
 * Downloads one season theme (category 3) into its database row behind the download dialog, then
 * opens ChangeThemeActivity_fidget on it; cancelling the dialog goes back to tab 3.
 */
public class DownloadSeasonTheme extends AsyncTask<String, String, String> {

	/**
	 * Filled in onPostExecute with the category 3 rows reread from the database; its entry at
	 * position supplies the preview extras.
	 */
	ArrayList<Theme_Detail_Item> arrCardsItems = new ArrayList<Theme_Detail_Item>();
	ProgressDialog dialog;
	SharedPreferences spref;

	Context context;

	URL img_url = null;
	/**
	 * Content length reported by the server, or -1 when it is not known, which turns off progress
	 * updates.
	 */
	int lenghtOfFile = 0;
	/**
	 * current holds the last byte read, or -1 at end of stream; total counts the bytes read so far
	 * and is a long, so total * 100 does not overflow on large files.
	 */
	int current = 0;
	long total = 0;
	/**
	 * Set only by createProgressDialog; onPreExecute relies on that call having run before it
	 * calls setProgress.
	 */
	CircleProgressBar_fidget bar;
	Theme_Detail_Item mInfo;
	String theme_id, theme_url;
	ImageView imgcardallDownload;
	SeasonListAdapter AllThemeListAdapter;
	RecyclerView list_card_all;
	int position;
	DBHelper dbHelper;
	DownloadSeasonTheme downloadCardTask;
	ProgressDialog progressDialog1;
	private LinearLayout nativeAdContainer;
	private LinearLayout adView;
	private NativeAd nativeAd;

	public DownloadSeasonTheme() {

	}

	/**
	 * Only stores references; the dialog, bar and DBHelper are made later, in onPreExecute.
	 * position indexes the theme in the category list and is used again to pick its row after the
	 * reload.
	 */
	public DownloadSeasonTheme(Context context, String theme_id, String theme_url, Theme_Detail_Item mInfo,
	                             ImageView imgcardsDownload, SeasonListAdapter AllThemeListAdapter,
	                             RecyclerView list_card_all, int position) {
		this.theme_id = theme_id;
		this.theme_url = theme_url;
		this.mInfo = mInfo;
		this.context = context;
		this.imgcardallDownload = imgcardsDownload;
		this.AllThemeListAdapter = AllThemeListAdapter;
		this.list_card_all = list_card_all;
		spref = PreferenceManager.getDefaultSharedPreferences(context);
		downloadCardTask = new DownloadSeasonTheme();
		// Kept null so the first onPreExecute builds the dialog through createProgressDialog,
		// which also sets bar.
		progressDialog1 = null;
		this.position = position;
	}

	/**
	 * Loads the ad asynchronously. When it arrives, onAdLoaded inflates ad_unit into the download
	 * dialog's native_ad_container, so the dialog's content view must already be set.
	 */
	private void showFBNativeAd() {
		nativeAd = new NativeAd(context, fidget_const.FB_NATIVE_AD_PUB_ID);
		nativeAd.setAdListener(new AdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
			}

			@Override
			public void onAdLoaded(Ad ad) {
				if (nativeAd.isAdLoaded()) {
					// Drops any earlier registration before the views are registered again below.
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

				// Only the title and the call-to-action button react to taps; the icon, media and
				// body do not.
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
		// Switching the list off stops another item from starting a second download while this one
		// runs; both exit paths of onPostExecute turn it back on.
		list_card_all.setClickable(false);
		list_card_all.setEnabled(false);
		if (progressDialog1 == null) {
			progressDialog1 = createProgressDialog(context, "Downloading...");
			progressDialog1.show();
		} else {
			progressDialog1.show();
		}
		// Called after createProgressDialog because the ad is placed inside that dialog.
		showFBNativeAd();
		// The bar works in percent, matching the 0 to 100 values that doInBackground publishes.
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
			// Reads one byte per call, with the BufferedInputStream sparing the network each time,
			// and publishes one progress value per byte. Example: for a 2,000-byte file, after 500
			// bytes the value is 500 * 100 / 2000 = 25.
			while ((current = bis.read()) != -1) {
				total++;
				// With no known length no percentage can be worked out, so the bar stays at 0.
				if (lenghtOfFile > 0) {
					publishProgress(String.valueOf((int) (total * 100 / lenghtOfFile)));
				}
				baf.append((byte) current);
			}

			Log.d("Byte Array : ", baf.toByteArray() + "");
			ContentValues contentValues = new ContentValues();
			// The image bytes themselves go into the row, and download_flag 1 marks it as
			// downloaded; the row is matched by theme_id.
			contentValues.put("theme_back", baf.toByteArray());
			contentValues.put("download_flag", 1);
			dbHelper.updateRecord("rma_table_theme_detail", contentValues, "theme_id", theme_id);
			mInfo.setDownloadState(Theme_Detail_Item.DownloadState.COMPLETE);
			baf.clear();
			is.close();
			bis.close();
			// A non-null result tells onPostExecute that the row was written; a
			// MalformedURLException or IOException falls through to return null.
			return theme_id;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void onProgressUpdate(String... progress) {

		if (bar != null) {
			// The value arrives as a string because the task's progress type is String.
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
		// Rereads every category 3 row so the adapter shows the new download flag; the
		// get(position) calls below assume the theme still sits at the same index.
		arrCardsItems = dbHelper.getThemeDetail(3);
		AllThemeListAdapter.updateAllTheme(arrCardsItems);
		list_card_all.setClickable(true);
		list_card_all.setEnabled(true);
		progressDialog1.dismiss();
		Intent intent = new Intent(context, ChangeThemeActivity_fidget.class);
		intent.putExtra("position", position);
		intent.putExtra("image_url", arrCardsItems.get(position).getTheme_back());
		intent.putExtra("theme_id", arrCardsItems.get(position).getTheme_id());
		intent.putExtra("theme_layout", arrCardsItems.get(position).getTheme_layout());
		intent.putExtra("category", "season");
		intent.putExtra("select_tab", 3);
		// CLEAR_TOP reuses a ChangeThemeActivity_fidget already in the task and closes the
		// activities above it, instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Also sets the dialog and bar fields as side effects, which showFBNativeAd and onPreExecute
	 * depend on.
	 */
	public ProgressDialog createProgressDialog(Context mContext, String title) {
		dialog = new ProgressDialog(mContext);
		dialog.setIndeterminate(false);
		// A transparent window background leaves only the custom layout visible.
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		try {
			// ProgressDialog builds its own layout when first shown, so the custom layout is set
			// after show() to replace it. If the context's window is no longer valid, the
			// BadTokenException is swallowed and setup continues.
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
		}
		// Lets the back key cancel the dialog, which runs the listener below.
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.download_progressdialog);
		bar = (CircleProgressBar_fidget) dialog.findViewById(R.id.progressBar1);
		TextView txt_msg_progress = (TextView) dialog.findViewById(R.id.txt_msg_progress);
		txt_msg_progress.setText(title);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// cancel(false) does not interrupt doInBackground, so the bytes may still be
				// written to the row; AsyncTask then calls onCancelled instead of onPostExecute.
				DownloadSeasonTheme.this.cancel(false);
				Intent intent = new Intent(context, SetThemeActivity_fidget.class);
				intent.putExtra("select_tab", 3);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		});
		return dialog;
	}
}
