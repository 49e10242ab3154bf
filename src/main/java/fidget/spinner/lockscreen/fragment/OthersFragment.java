/*
 * Shows the stored themes of one category in a two-column grid and, on a tap, either downloads the
 * theme or opens it in ChangeThemeActivity_fidget. onCreateView reads the list from DBHelper,
 * builds the adapter and installs the click listener. The adapter and the listener share
 * arrCardsItems, so a tapped position indexes the same list the grid draws. Each tap that
 * downloads or opens a theme also starts a PrefetchData_cardcount task, whose background thread
 * posts the theme id to two server counter scripts in turn. Connectivity is checked through
 * isOnline, and a borderless no-internet dialog appears whenever it returns false.
 */
package fidget.spinner.lockscreen.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import fidget.spinner.lockscreen.ChangeThemeActivity_fidget;
import fidget.spinner.lockscreen.FragmentAdapter.OtherListAdapter;
import fidget.spinner.lockscreen.ItemClickSupport_fidget;
import fidget.spinner.lockscreen.R;
import fidget.spinner.lockscreen.database.DBHelper;
import fidget.spinner.lockscreen.datamodel.ThemeAllHolderView;
import fidget.spinner.lockscreen.datamodel.Theme_Detail_Item;
import fidget.spinner.lockscreen.filedownload.DownloadOthersTheme;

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

/**
 * View fields are assigned in onCreateView, so they stay null until the fragment's view is
 * created.
 */
public class OthersFragment extends Fragment {


    /**
     * Base address to which both counter methods append their script name.
     */
    public static final String HOST_URL = "http://lockscreen-host.example/lockscreens/fidgetlockscreen/";
    View view;
    DBHelper dbHelper;
    LinearLayout lin_all;

    RecyclerView list_theme_others;
    Context mContext;
    /**
     * Position of the most recent tap, written by the click listener.
     */
    int next_position;
    OtherListAdapter otherListAdapter;

    /**
     * Starts empty and is replaced in onCreateView by the database result. The adapter and the
     * click listener both work on that replacement list, so grid positions and indexes here match.
     */
    ArrayList<Theme_Detail_Item> arrCardsItems = new ArrayList<Theme_Detail_Item>();

    /**
     * View-type code given to every row; the adapter receives it through the viewTypes array built
     * in onCreateView.
     */
    int ITEM = 0;
    int NATIVE_AD = 1;

    public OthersFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the grid from the database, warns if offline, and wires taps. The connectivity check
     * happens before the list loads, so the dialog shows on top of a grid that still fills.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_others, container, false);
        mContext = getActivity();

        lin_all = (LinearLayout) view.findViewById(R.id.lin_all);

        list_theme_others = (RecyclerView) view.findViewById(R.id.list_theme_others);

        // The RecyclerView's size does not depend on its contents, so adapter changes do not force
        // a relayout of the list itself.
        list_theme_others.setHasFixedSize(true);

        // Two spans laid out vertically give two columns that scroll downward.
        GridLayoutManager llm = new GridLayoutManager(getActivity(), 2);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        // Offline at start is only a notice: the method still loads the list, because the database
        // read needs no network.
        if (!isOnline()) {
            final Dialog dial = new Dialog(getActivity());
            // Android requires window features to be requested before content is set, so this call
            // must stay ahead of setContentView.
            dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dial.setContentView(R.layout.no_internet_dialog);
            // A transparent window background lets the dialog layout's own shape show without the
            // default frame.
            dial.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dial.setCanceledOnTouchOutside(true);
            Button btnyes = (Button) dial.findViewById(R.id.btn_try_again);

            // The button only closes the dialog. Nothing is retried until the user taps a theme
            // again.
            btnyes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dial.dismiss();
                }
            });

            dial.show();
        }
        list_theme_others.setLayoutManager(llm);

        dbHelper = new DBHelper(mContext);

        // The same value 7 is also sent to the theme activity as select_tab.
        arrCardsItems = dbHelper.getThemeDetail(7);

        // One entry per item, each set to ITEM. An empty list gives a zero-length array and an
        // empty grid.
        int[] viewTypes = new int[arrCardsItems.size()];
        for (int i = 0; i < arrCardsItems.size(); i++) {
            viewTypes[i] = ITEM;
        }

        otherListAdapter = new OtherListAdapter(getActivity(), arrCardsItems, viewTypes);
        list_theme_others.setAdapter(otherListAdapter);

        ItemClickSupport_fidget.addTo(list_theme_others).setOnItemClickListener(new ItemClickSupport_fidget.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View view) {

                next_position = position;
                Theme_Detail_Item cardsItem = arrCardsItems.get(position);

                // A flag of 0 takes the download path. Any other value opens the theme straight
                // away.
                int down_card = cardsItem.getDownload_flag();

                // Wraps the tapped row view so its select image can be handed to the download
                // task.
                ThemeAllHolderView holder = new ThemeAllHolderView(view);

                if (down_card == 0) {

                    if (isOnline()) {

                        // execute() runs on AsyncTask's serial executor, while the download below
                        // uses the thread pool, so the download does not wait behind the counter
                        // posts.
                        new PrefetchData_cardcount(String.valueOf(cardsItem.getTheme_id())).execute();

                        // Marked queued on the UI thread before the task exists, so the item's
                        // state has changed before any background work starts.
                        cardsItem.setDownloadState(Theme_Detail_Item.DownloadState.QUEUED);

                        // The task gets the item, the row's select image, the adapter, the list
                        // and the position, which lets it update this row when it finishes.
                        DownloadOthersTheme downloadCardTask = new DownloadOthersTheme(mContext, cardsItem.getTheme_id() + "", cardsItem.getTheme_url(), cardsItem, holder.imgView_select, otherListAdapter, list_theme_others, position);

                        downloadCardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // Offline on an undownloaded theme: nothing is queued and no counter is
                        // sent; the user must tap again once connected.
                        final Dialog dial = new Dialog(mContext);
                        dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dial.setContentView(R.layout.no_internet_dialog);
                        dial.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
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
                    // Already-downloaded themes are counted too before the activity opens.
                    new PrefetchData_cardcount(String.valueOf(cardsItem.getTheme_id())).execute();
                    Intent intent = new Intent(getActivity(), ChangeThemeActivity_fidget.class);
                    intent.putExtra("position", position);
                    // Extras are read from the list at the tapped position, the same item held in
                    // cardsItem.
                    intent.putExtra("image_url", arrCardsItems.get(position).getTheme_back());
                    intent.putExtra("theme_id", arrCardsItems.get(position).getTheme_id());
                    intent.putExtra("theme_layout", arrCardsItems.get(position).getTheme_layout());
                    intent.putExtra("category", "others");
                    intent.putExtra("select_tab", 7);

                    // on start the activity first clear the previous stack if applicable
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                }
            }
        });
        return view;
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, and that case counts as
     * offline. A network that is still connecting counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    // Update card count
    private void updateCardCounter(String card_id) {

        // Posts theme_id as a form-encoded body and blocks until the reply arrives, so it must run
        // off the main thread. Its only caller is doInBackground.
        String adurl = HOST_URL + "update_plock_theme_count.php";

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(adurl);

        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("theme_id", card_id));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            // Reads the whole reply body into a string for the log. Protocol and I/O errors are
            // caught below, so the caller carries on either way.
            String result = EntityUtils.toString(response.getEntity());
            Log.i("Response : ", "" + result);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

    }

    /**
     * Same request shape as updateCardCounter, sent to a different script. It blocks in the same
     * way and runs only from the background task.
     */
    private void updateSingleCardCounter(String card_id) {

        String adurl = HOST_URL + "updatesingle_plock_theme_count.php";

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(adurl);

        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("theme_id", card_id));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            String result = EntityUtils.toString(response.getEntity());
            Log.i("Response : ", "" + result);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

    }

    /**
     * Fire-and-forget task with no result. Each instance carries one theme id and reports it to
     * both counters.
     */
    private class PrefetchData_cardcount extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the theme id string from the click handler.
         */
        String theme_id;

        public PrefetchData_cardcount(String theme_id) {
            this.theme_id = theme_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The two posts run one after another on the same worker thread. Because each method
         * catches its own errors, a failed first post does not stop the second.
         */
        @Override
        protected Void doInBackground(Void... args) {
            // Report the theme use to both server counters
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
