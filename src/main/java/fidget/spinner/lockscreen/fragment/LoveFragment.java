/*
 * Shows the love themes stored in the local database as a two-column grid and reacts to taps on
 * them. When the view is created, it warns with a dialog if there is no network, loads the rows
 * for category code 1, marks every row with the ITEM view type and binds LoveListAdapter before
 * adding a click listener. Tapping a theme whose download flag is zero queues it and starts
 * DownloadLoveTheme, but only while online, and any other flag opens ChangeThemeActivity_fidget.
 * Both of those paths also run PrefetchData_cardcount, which posts the theme id to two counter
 * scripts in the background.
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
import fidget.spinner.lockscreen.FragmentAdapter.LoveListAdapter;
import fidget.spinner.lockscreen.ItemClickSupport_fidget;
import fidget.spinner.lockscreen.R;
import fidget.spinner.lockscreen.database.DBHelper;
import fidget.spinner.lockscreen.datamodel.ThemeAllHolderView;
import fidget.spinner.lockscreen.datamodel.Theme_Detail_Item;
import fidget.spinner.lockscreen.filedownload.DownloadLoveTheme;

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

public class LoveFragment extends Fragment {

    /**
     * Shared prefix for both counter requests; each method adds its own script name.
     */
    public static final String HOST_URL = "http://themes.example/lockscreens/fidgetlockscreen/";

    RecyclerView list_theme_love;
    View view;
    Context mContext;
    DBHelper dbHelper;
    LinearLayout lin_all;
    /**
     * Replaced in onCreateView by the rows from the database. The adapter and the tap listener
     * read the same list, so positions line up.
     */
    ArrayList<Theme_Detail_Item> arrCardsItems = new ArrayList<>();
    LoveListAdapter loveListAdapter;
    /**
     * View type written into every slot of the array given to the adapter.
     */
    int ITEM = 0;
    int NATIVE_AD = 1;
    int next_position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_love, container, false);
        // The activity is reused as the context for the helper, the download task and the dialog
        // shown after a tap.
        mContext = getActivity();
        lin_all = (LinearLayout) view.findViewById(R.id.lin_all);

        list_theme_love = (RecyclerView) view.findViewById(R.id.list_theme_love);
        list_theme_love.setHasFixedSize(true);

        // Two columns per row, scrolling vertically. The manager is attached only after the
        // offline check.
        GridLayoutManager llm = new GridLayoutManager(getActivity(), 2);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        // Checked once at view creation. The grid is still filled from the database whether or not
        // the device is online.
        if (!isOnline()) {

            final Dialog dial = new Dialog(getActivity());
            dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dial.setContentView(R.layout.no_internet_dialog);
            dial.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Touching outside the dialog or pressing its button closes it; the button does
            // nothing else.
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

        list_theme_love.setLayoutManager(llm);

        dbHelper = new DBHelper(mContext);

        // Loads the rows stored under category code 1, the same value sent as select_tab when a
        // downloaded theme is opened.
        arrCardsItems = dbHelper.getThemeDetail(1);

        // One slot per row, each set to ITEM. With no rows, the array and the grid are both empty.
        int[] viewTypes = new int[arrCardsItems.size()];
        for (int i = 0; i < arrCardsItems.size(); i++) {
            viewTypes[i] = ITEM;
        }

        loveListAdapter = new LoveListAdapter(getActivity(), arrCardsItems, viewTypes);
        list_theme_love.setAdapter(loveListAdapter);

        // Receives each row tap with the tapped row's adapter position.
        ItemClickSupport_fidget.addTo(list_theme_love).setOnItemClickListener(new ItemClickSupport_fidget.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                next_position = position;

                Theme_Detail_Item cardsItem = arrCardsItems.get(position);

                // A flag of zero leads to a download; any other value opens the theme directly.
                int down_card = cardsItem.getDownload_flag();
                // Wraps the tapped row so the download task can update its selection image.
                ThemeAllHolderView holder = new ThemeAllHolderView(v);

                if (down_card == 0) {

                    // Connectivity is checked again on each tap. Offline, an undownloaded theme
                    // only gets the dialog and is not counted.
                    if (isOnline()) {

                        new PrefetchData_cardcount(String.valueOf(cardsItem.getTheme_id())).execute();

                        // The queued state is set before the task is built, so it holds from the
                        // moment the task starts.
                        cardsItem.setDownloadState(Theme_Detail_Item.DownloadState.QUEUED);

                        DownloadLoveTheme downloadCardTask = new DownloadLoveTheme(mContext, "" + cardsItem.getTheme_id(), cardsItem.getTheme_url(), cardsItem, holder.imgView_select, loveListAdapter, list_theme_love, position);
                        // Runs on the thread pool so the download is not queued behind the counter
                        // task on AsyncTask's serial executor.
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

                    // Opening an already downloaded theme is counted as well.
                    new PrefetchData_cardcount(String.valueOf(cardsItem.getTheme_id())).execute();

                    // The extras carry the tapped position, the background image, the id and the
                    // layout, plus the category and tab that identify this fragment.
                    Intent intent = new Intent(getActivity(), ChangeThemeActivity_fidget.class);
                    intent.putExtra("position", position);
                    intent.putExtra("image_url", arrCardsItems.get(position).getTheme_back());
                    intent.putExtra("theme_id", arrCardsItems.get(position).getTheme_id());
                    intent.putExtra("theme_layout", arrCardsItems.get(position).getTheme_layout());
                    intent.putExtra("category", "love");
                    intent.putExtra("select_tab", 1);
                    // If the target activity is already in the back stack, the activities above it
                    // are closed so it comes to the top.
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
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the theme id as a form field to the first counter script and logs the response body.
     */
    private void updateCardCounter(String card_id) {
        String adurl = HOST_URL + "update_plock_theme_count.php";

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(adurl);
        // A protocol or I/O failure is caught and the method returns, so the caller continues.
        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("theme_id", card_id));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            //Making POST call here and stored the result in variable response
            HttpResponse response = httpclient.execute(httppost);
            // The body is read fully into a string and used only for the log line.
            String result = EntityUtils.toString(response.getEntity());

            Log.i("Response : ", "" + result);

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

    }

    /**
     * Same request to a second script. Both methods run for every counted tap.
     */
    private void updateSingleCardCounter(String card_id) {
        String adurl = HOST_URL + "updatesingle_plock_theme_count.php";

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(adurl);
        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("theme_id", card_id));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            //Making POST call here and stored the result in variable response
            HttpResponse response = httpclient.execute(httppost);
            String result = EntityUtils.toString(response.getEntity());

            Log.i("Response : ", "" + result);

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

    }


    /**
     * Runs both counter posts for one theme id off the UI thread, where Android does not allow
     * blocking network calls. The task returns nothing.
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

        @Override
        protected Void doInBackground(Void... arg0) {

            // The posts run in order. A failure in the first is handled inside it, so the second
            // still runs.
            updateCardCounter(theme_id);

            updateSingleCardCounter(theme_id);

            return null;
        }

        /**
         * No follow-up work is done, and the UI is left unchanged.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }


}
