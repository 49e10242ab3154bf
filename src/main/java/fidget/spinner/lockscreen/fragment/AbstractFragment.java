/*
 * Shows the locally stored abstract themes (database category 2) in a two-column grid and handles
 * taps on them. A tap on a theme whose image is not stored yet starts a download task, provided
 * the device is online; otherwise it shows a no-internet dialog. A tap on a stored theme opens the
 * theme screen directly. Every tap that gets past the connectivity check first sends two
 * usage-counter POSTs to the server on a separate background task.
 */
package fidget.spinner.lockscreen.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import fidget.spinner.lockscreen.ChangeThemeActivity_fidget;
import fidget.spinner.lockscreen.FragmentAdapter.AbstractListAdapter;
import fidget.spinner.lockscreen.ItemClickSupport_fidget;
import fidget.spinner.lockscreen.R;
import fidget.spinner.lockscreen.database.DBHelper;
import fidget.spinner.lockscreen.datamodel.ThemeAllHolderView;
import fidget.spinner.lockscreen.datamodel.Theme_Detail_Item;
import fidget.spinner.lockscreen.filedownload.DownloadAbstractTheme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AbstractFragment extends Fragment {
	/**
	 * Base address for both usage-counter endpoints posted by the two counter methods.
	 */
	public static final String HOST_URL = "http://themes.example/api/";
	View view;
	ArrayList<Theme_Detail_Item> arrCardsItems = new ArrayList<Theme_Detail_Item>();
	AbstractListAdapter abstractListAdapter;
	LinearLayout lin_all;
	RecyclerView list_theme_abstract;
	DBHelper dbHelper;
	/**
	 * ITEM is the only view type assigned to rows in this fragment.
	 */
	int ITEM = 0;
	int NATIVE_AD = 1;
	int next_position;
	Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_abstract, container, false);
		mContext = getActivity();

		lin_all = (LinearLayout) view.findViewById(R.id.lin_all);
		list_theme_abstract = (RecyclerView) view.findViewById(R.id.list_theme_abstract);
		list_theme_abstract.setHasFixedSize(true);
		final GridLayoutManager llm = new GridLayoutManager(getActivity(), 2);
		llm.setOrientation(GridLayoutManager.VERTICAL);

		// The warning does not stop setup; the grid is still filled from the local database.
		if (!isOnline()) {
			final Dialog dial = new Dialog(getActivity());
			dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dial.setContentView(R.layout.no_internet_dialog);
			dial.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dial.setCanceledOnTouchOutside(true);

			Button btnyes = (Button) dial.findViewById(R.id.btn_try_again);
			btnyes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dial.dismiss();
				}
			});
			dial.show();
		}

		list_theme_abstract.setLayoutManager(llm);
		dbHelper = new DBHelper(mContext);
		arrCardsItems = dbHelper.getThemeDetail(2);
		Log.e("size", arrCardsItems.size() + "");
		// One view type per row, all set to ITEM, passed to the adapter together with the rows.
		int[] viewTypes = new int[arrCardsItems.size()];
		for (int i = 0; i < arrCardsItems.size(); i++) {
			viewTypes[i] = ITEM;
		}
		abstractListAdapter = new AbstractListAdapter(getActivity(), arrCardsItems, viewTypes);
		list_theme_abstract.setAdapter(abstractListAdapter);

		ItemClickSupport_fidget.addTo(list_theme_abstract)
				.setOnItemClickListener(new ItemClickSupport_fidget.OnItemClickListener() {
					@Override
					public void onItemClicked(RecyclerView recyclerView, int position, View v) {
						next_position = position;
						Theme_Detail_Item cardsItem = arrCardsItems.get(position);
						// A flag of 0 means the theme's image is not stored locally yet and must
						// be downloaded before it can be opened.
						final int down_card = cardsItem.getDownload_flag();
						ThemeAllHolderView holder = new ThemeAllHolderView(v);
						if (down_card == 0) {
							if (isOnline()) {
								// execute() runs the counter task on AsyncTask's shared serial
								// executor, while the download below uses the thread pool, so the
								// download does not wait behind the two POSTs.
								new PrefetchData_cardcount(String.valueOf(cardsItem.getTheme_id())).execute();
								// Marked as queued before the download task starts, so the item
								// carries a state from the moment of the tap.
								cardsItem.setDownloadState(Theme_Detail_Item.DownloadState.QUEUED);
								DownloadAbstractTheme downloadCardTask = new DownloadAbstractTheme(
										mContext, cardsItem.getTheme_id() + "",
										cardsItem.getTheme_url(), cardsItem,
										holder.imgView_select, abstractListAdapter,
										list_theme_abstract, position);
								// The task receives the tapped row's image view, the adapter and
								// the list, which it uses to update the grid when it finishes.
								downloadCardTask
										.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								final Dialog dial = new Dialog(mContext);
								dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dial.setContentView(R.layout.no_internet_dialog);
								dial.getWindow().setBackgroundDrawable(
										new ColorDrawable(Color.TRANSPARENT));
								dial.setCanceledOnTouchOutside(true);

								Button btnyes = (Button) dial.findViewById(R.id.btn_try_again);
								btnyes.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dial.dismiss();
									}
								});
								dial.show();
							}
						} else {
							// Downloaded themes are counted on every tap, just like themes being
							// downloaded.
							new PrefetchData_cardcount(String.valueOf(cardsItem.getTheme_id())).execute();
							Intent intent = new Intent(getActivity(), ChangeThemeActivity_fidget.class);
							intent.putExtra("position", position);
							intent.putExtra("image_url", arrCardsItems.get(position).getTheme_back());
							intent.putExtra("theme_id", arrCardsItems.get(position).getTheme_id());
							intent.putExtra("theme_layout", arrCardsItems.get(position).getTheme_layout());
							intent.putExtra("category", "abstract");
							intent.putExtra("select_tab", 2);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}
				});
		return view;
	}

	/**
	 * Returns true only when an active network exists and is connected or connecting; it calls
	 * getActivity(), so the fragment must be attached.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Sends theme_id as a form-encoded POST to the overall counter endpoint and logs the response
	 * body; a protocol or I/O failure is dropped without a retry or any notice.
	 */
	private void updateCardCounter(String card_id) {
		String adurl = HOST_URL + "update_plock_theme_count.php";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(adurl);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("theme_id", card_id));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			String result = EntityUtils.toString(response.getEntity());
			Log.i("Response : ", "" + result);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Same request as updateCardCounter but sent to the single-theme counter endpoint.
	 */
	private void updateSingleCardCounter(String card_id) {
		String adurl = HOST_URL + "updatesingle_plock_theme_count.php";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(adurl);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("theme_id", card_id));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			String result = EntityUtils.toString(response.getEntity());
			Log.i("Response : ", "" + result);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * theme_id holds the theme id string passed from the click handler.
	 */
	private class PrefetchData_cardcount extends AsyncTask<Void, Void, Void> {
		String theme_id;

		public PrefetchData_cardcount(String theme_id) {
			this.theme_id = theme_id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// Posts the theme's usage counter updates to the server
		@Override
		protected Void doInBackground(Void... arg0) {
			// The two requests run one after another; each catches its own I/O errors, so a failed
			// first request does not prevent the second.
			updateCardCounter(theme_id);
			updateSingleCardCounter(theme_id);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}
