/*
 * Shows the season themes stored in the local database as a two-column grid and reacts to taps on
 * them. onCreateView reads the rows through DBHelper, builds a view-type array and hands both to
 * SeasonListAdapter. A tap on a theme whose download flag is 0 starts a DownloadSeasonTheme task,
 * and a tap on any other theme opens ChangeThemeActivity_fidget. Every tap that gets past the
 * network check also starts a PrefetchData_cardcount task, which posts the theme id to two counter
 * scripts off the main thread. isOnline gates both the startup warning dialog and the download
 * path.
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
import fidget.spinner.lockscreen.FragmentAdapter.SeasonListAdapter;
import fidget.spinner.lockscreen.ItemClickSupport_fidget;
import fidget.spinner.lockscreen.R;
import fidget.spinner.lockscreen.database.DBHelper;
import fidget.spinner.lockscreen.datamodel.ThemeAllHolderView;
import fidget.spinner.lockscreen.datamodel.Theme_Detail_Item;
import fidget.spinner.lockscreen.filedownload.DownloadSeasonTheme;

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

public class SeasonFragment extends Fragment {



    View view;
    RecyclerView list_theme_season;
    LinearLayout lin_all;

    /**
     * Replaced in onCreateView by the database result. The click listener looks items up here by
     * adapter position, so this list and the one given to the adapter must line up index for
     * index.
     */
    ArrayList<Theme_Detail_Item> arrCardsItems = new ArrayList<>();
    Context mContext;
    SeasonListAdapter seasonListAdapter;
    DBHelper dbHelper;
    /**
     * Base address for both counter requests; updateCardCounter and updateSingleCardCounter each
     * append their own script name.
     */
    public static final String HOST_URL = "http://themes.example/lockscreens/fidgetlockscreen/";
    /**
     * Written by the click listener with the position of the most recent tap.
     */
    int next_position;
    /**
     * View-type codes for the adapter; onCreateView assigns ITEM to every row.
     */
    int ITEM = 0;
    int NATIVE_AD = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_season, container, false);

        // The hosting activity serves as the context for the database helper, the dialogs and the
        // download tasks created later.
        mContext = getActivity();

        lin_all = (LinearLayout) view.findViewById(R.id.lin_all);

        list_theme_season = (RecyclerView) view.findViewById(R.id.list_theme_season);
        // Lets the RecyclerView skip re-measuring itself when the adapter's contents change.
        list_theme_season.setHasFixedSize(true);

        // Two columns, scrolling vertically.
        final GridLayoutManager llm = new GridLayoutManager(getActivity(), 2);
        llm.setOrientation(LinearLayoutManager.VERTICAL);


        // Warns once at startup when there is no network, but the grid is still built from local
        // data below.
        if (!isOnline()) {

            final Dialog dial = new Dialog(getActivity());
            dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dial.setContentView(R.layout.no_internet_dialog);
            // A transparent window background lets the custom layout draw its own shape without
            // the default dialog frame.
            dial.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dial.setCanceledOnTouchOutside(true);

            // Try again only dismisses the dialog; it does not check the network again.
            Button btnyes = (Button) dial.findViewById(R.id.btn_try_again);

            btnyes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dial.dismiss();
                }
            });

            dial.show();
        }



        list_theme_season.setLayoutManager(llm);


        dbHelper = new DBHelper(mContext);
        // Loads the theme rows for the value 3; the same value is sent as the select_tab extra
        // when a downloaded theme is opened.
        arrCardsItems = dbHelper.getThemeDetail(3);

        // One view type per row, all ITEM: five rows give {0, 0, 0, 0, 0}. An empty result gives
        // an empty array and an empty grid.
        int[] viewTypes = new int[arrCardsItems.size()];
        for (int i = 0; i < arrCardsItems.size(); i++) {

            viewTypes[i] = ITEM;
        }

        seasonListAdapter = new SeasonListAdapter(getActivity(),arrCardsItems,viewTypes);
        list_theme_season.setAdapter(seasonListAdapter);

        ItemClickSupport_fidget.addTo(list_theme_season).setOnItemClickListener(new ItemClickSupport_fidget.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                next_position = position;
                // The position comes from the adapter and indexes arrCardsItems directly.
                Theme_Detail_Item cardsItem = arrCardsItems.get(position);

                // A flag of 0 means the theme still has to be fetched; any other value is treated
                // as already downloaded and opens the theme.
                int down_card = cardsItem.getDownload_flag();

                // Wraps the tapped cell so its imgView_select can be handed to the download task.
                ThemeAllHolderView holder = new ThemeAllHolderView(v);

                if (down_card == 0) {

                    // The network is checked again at tap time, because it may have changed since
                    // the fragment was created.
                    if (isOnline()) {
                        new PrefetchData_cardcount(String.valueOf(cardsItem.getTheme_id())).execute();
                        // The item is marked QUEUED before its task starts, so its state shows the
                        // pending download.
                        cardsItem.setDownloadState(Theme_Detail_Item.DownloadState.QUEUED);
                        DownloadSeasonTheme downloadCardTask = new DownloadSeasonTheme(mContext, "" + cardsItem.getTheme_id(), cardsItem.getTheme_url(), cardsItem,holder.imgView_select,seasonListAdapter,list_theme_season,position);
                        // Runs on the thread pool, so the download does not wait behind the
                        // counter tasks started with execute().
                        downloadCardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {

                        // The same dialog as at startup, built from the mContext captured in
                        // onCreateView.
                        final Dialog dial = new Dialog(mContext);
                        dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dial.setContentView(R.layout.no_internet_dialog);
                        dial.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dial.setCanceledOnTouchOutside(true);

                        Button btnyes = (Button) dial.findViewById(R.id.btn_try_again);

                        btnyes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dial.dismiss();
                            }
                        });

                        dial.show();
                    }

                } else {

                    // The counter is posted for already downloaded themes as well.
                    new PrefetchData_cardcount(String.valueOf(cardsItem.getTheme_id())).execute();
                    Intent intent = new Intent(getActivity(), ChangeThemeActivity_fidget.class);
                    intent.putExtra("position", position);
                    intent.putExtra("image_url",arrCardsItems.get(position).getTheme_back());
                    intent.putExtra("theme_id", arrCardsItems.get(position).getTheme_id());
                    intent.putExtra("theme_layout", arrCardsItems.get(position).getTheme_layout());
                    intent.putExtra("category", "season");
                    intent.putExtra("select_tab", 3);
                    // If the activity is already in the task, the activities above it are finished
                    // and it is brought forward instead of a second copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                }


            }

        });




        return view;
    }

    /**
     * Returns true while a network is connected or still connecting, and false when there is no
     * active network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }


    /**
     * Posts theme_id=card_id as a form body to the counter script and logs the reply body. The
     * call blocks the calling thread, and this class calls it only from
     * PrefetchData_cardcount.doInBackground. A protocol or I/O failure ends the method with
     * nothing logged.
     */
    private void updateCardCounter(String card_id) {

        String adurl = HOST_URL+"update_plock_theme_count.php";
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(adurl);
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("theme_id",card_id));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            String result = EntityUtils.toString(response.getEntity());
            Log.i("Response : ", ""+result);

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

    }

    /**
     * Sends the same request as updateCardCounter, but to the single-count script.
     */
    private void updateSingleCardCounter(String card_id) {

        String adurl = HOST_URL+"updatesingle_plock_theme_count.php";
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(adurl);
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("theme_id",card_id));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            String result = EntityUtils.toString(response.getEntity());
            Log.i("Response : ", ""+result);

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }


    }


    /**
     * The theme_id field holds the theme id string passed to the constructor. Started with
     * execute(), so these tasks run serially.
     */
    private class PrefetchData_cardcount extends AsyncTask<Void,Void,Void> {


        String theme_id;


        public PrefetchData_cardcount(String theme_id) {
            this.theme_id = theme_id;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected Void doInBackground(Void... arg0) {

            // The two posts run one after the other on the task's background thread; the second
            // waits until the first returns or fails.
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
