/*
 * Shows every locally stored theme in a two-column grid, and a tap either downloads the theme or
 * opens it for use. onCreateView reads the themes from DBHelper, gives that list to AllListAdapter
 * and adds a click listener; a tap position indexes back into the same list. If the theme's
 * download flag is 0 and a network is up, a DownloadAllTheme task starts; with no network, a
 * no-internet dialog appears instead. Any other flag starts ChangeThemeActivity_fidget with the
 * theme's details. Every tap except the offline one also starts PrefetchData_cardcount, which
 * posts the theme id to two counter scripts off the main thread.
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
import fidget.spinner.lockscreen.FragmentAdapter.AllListAdapter;
import fidget.spinner.lockscreen.ItemClickSupport_fidget;
import fidget.spinner.lockscreen.R;
import fidget.spinner.lockscreen.database.DBHelper;
import fidget.spinner.lockscreen.datamodel.ThemeAllHolderView;
import fidget.spinner.lockscreen.datamodel.Theme_Detail_Item;
import fidget.spinner.lockscreen.filedownload.DownloadAllTheme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AllFragment extends Fragment {

    View view;
    AllListAdapter allThemeAdapter;
    RecyclerView list_theme_all;
    Context mContext;
    DBHelper dbHelper;
    public static final String HOST_URL = "http://themes.example/lockscreens/fidgetlockscreen/";

    /**
     * This list is replaced in onCreateView by the database result. The click handler reads
     * positions from it, so it must stay the same list object the adapter was built with.
     */
    ArrayList<Theme_Detail_Item> arrCardsItems = new ArrayList<>();
    /**
     * View type given to every row. Since no other type is ever set, each adapter position maps
     * one-to-one to a theme.
     */
    int ITEM = 0;
    int NATIVE_AD = 1;

    LinearLayout lin_all;
    int next_position;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_all, container, false);
        mContext = getActivity();
        lin_all = (LinearLayout) view.findViewById(R.id.lin_all);
        list_theme_all = (RecyclerView) view.findViewById(R.id.list_theme_all);
        list_theme_all.setHasFixedSize(true);
        GridLayoutManager llm = new GridLayoutManager(getActivity(), 2);
        llm.setOrientation(GridLayoutManager.VERTICAL);

        // This check only warns the user. The grid below is still built from the local database,
        // so cached themes show even when offline.
        if (!isOnline()) {
            final Dialog dial = new Dialog(getActivity());
            dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dial.setContentView(R.layout.no_internet_dialog);
            dial.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dial.setCanceledOnTouchOutside(true);

            // The try-again button only closes the dialog; it does not check the network again or
            // reload anything.
            Button btnyes = (Button) dial.findViewById(R.id.btn_try_again);
            btnyes.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dial.dismiss();
                }
            });

            dial.show();
        }
        list_theme_all.setLayoutManager(llm);
        dbHelper = new DBHelper(mContext);
        // Assigning the field here, before the adapter is built, is what keeps the tap positions
        // and the adapter rows on the same data.
        arrCardsItems = dbHelper.getAllTheme();

        // There is one view type per theme, in list order. For example, 3 themes give {0, 0, 0},
        // and an empty result gives an empty array and an empty grid.
        int[] viewTypes = new int[arrCardsItems.size()];
        for (int i = 0; i < arrCardsItems.size(); i++) {
            viewTypes[i] = ITEM;
        }

        allThemeAdapter = new AllListAdapter(getActivity(), arrCardsItems, viewTypes);
        list_theme_all.setAdapter(allThemeAdapter);
        ItemClickSupport_fidget.addTo(list_theme_all).setOnItemClickListener(new ItemClickSupport_fidget.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                next_position = position;
                // position comes from the RecyclerView, so it is a valid index as long as
                // arrCardsItems has not changed since the adapter was built.
                Theme_Detail_Item cardsItem = arrCardsItems.get(position);
                int down_card = cardsItem.getDownload_flag();
                // The wrapper is built over the tapped row's view only so that its imgView_select
                // can be handed to the download task.
                ThemeAllHolderView holder = new ThemeAllHolderView(v);
                // A flag of 0 takes the download path; any other value is treated as already
                // downloaded and opens the theme.
                if (down_card == 0) {
                    if (isOnline()) {
                        // execute() puts the counter post on AsyncTask's serial executor, separate
                        // from the download below.
                        new PrefetchData_cardcount(String.valueOf(cardsItem.getTheme_id())).execute();
                        // The item is marked QUEUED before its task is started, so the state is
                        // already set when the task and adapter next read it.
                        cardsItem.setDownloadState(Theme_Detail_Item.DownloadState.QUEUED);
                        DownloadAllTheme downloadCardTask = new DownloadAllTheme(mContext, cardsItem.getTheme_id() + "", cardsItem.getTheme_url(), cardsItem, holder.imgView_select, allThemeAdapter, list_theme_all, position);
                        // The download runs on the thread pool, so it does not wait behind the
                        // serial counter posts or other serial tasks.
                        downloadCardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        final Dialog dial = new Dialog(mContext);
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
                } else {
                    // The counter is posted even if the device is offline. In that case the
                    // request fails inside the update methods and the error is swallowed.
                    new PrefetchData_cardcount(String.valueOf(cardsItem.getTheme_id())).execute();
                    Intent intent = new Intent(getActivity(), ChangeThemeActivity_fidget.class);

                    intent.putExtra("position", position);
                    intent.putExtra("image_url", arrCardsItems.get(position).getTheme_back());
                    intent.putExtra("theme_id", arrCardsItems.get(position).getTheme_id());
                    intent.putExtra("theme_layout", arrCardsItems.get(position).getTheme_layout());
                    // category "all" and select_tab 0 tell the next activity that the tap came
                    // from this unfiltered list.
                    intent.putExtra("category", "all");
                    intent.putExtra("select_tab", 0);
                    // CLEAR_TOP removes any activities above an existing
                    // ChangeThemeActivity_fidget instance instead of stacking a second copy on
                    // top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
        return view;
    }

    /**
     * Returns false when there is no active network (null info) and true when one is connected or
     * still connecting. It calls getActivity(), so the fragment must be attached.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Sends a blocking form-encoded POST with a single theme_id field to the first counter script
     * and logs the response body. It is called only from PrefetchData_cardcount's background
     * thread, because network calls on the main thread throw on Android. Protocol and I/O errors
     * are caught and produce no log.
     */
    private void updateCardCounter(String card_id) {

        String adurl = (HOST_URL + "update_plock_theme_count.php");
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(adurl);

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("theme_id", card_id));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity entity = response.getEntity();
            String result = EntityUtils.toString(entity);
            Log.i("Response : ", "" + result);
        } catch (ClientProtocolException e) {

        } catch (IOException e) {

        }

    }

    /**
     * Same request as updateCardCounter, but sent to the single-count script. A failure here does
     * not depend on whether the first call succeeded.
     */
    private void updateSingleCardCounter(String card_id) {

        String adurl = (HOST_URL + "updatesingle_plock_theme_count.php");
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(adurl);

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("theme_id", card_id));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity entity = response.getEntity();
            String result = EntityUtils.toString(entity);
            Log.i("Response : ", "" + result);
        } catch (ClientProtocolException e) {

        } catch (IOException e) {

        }

    }

    /**
     * Background task that posts both counters for one theme; theme_id holds its id as text.
     */
    private class PrefetchData_cardcount extends AsyncTask<Void, Void, Void> {

        String theme_id;

        public PrefetchData_cardcount(String theme_id) {
            super();
            this.theme_id = theme_id;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The two posts run one after the other on the same worker thread: the general counter
         * first, then the single counter.
         */
        @Override
        protected Void doInBackground(Void... params) {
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
