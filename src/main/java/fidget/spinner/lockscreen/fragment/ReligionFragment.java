/*
 * Lists the locally stored themes of one category in a two-column grid, and a tap either starts a
 * download or opens the theme in ChangeThemeActivity_fidget. onCreateView loads the list through
 * DBHelper, hands it to the adapter and attaches a click listener. Adapter and listener work on
 * the same arrCardsItems, so a tapped position maps to the same item shown in the grid. Each tap
 * that downloads or opens a theme also launches PrefetchData_cardcount, which posts the theme id
 * to two server counters on a background thread. isOnline gates network work, and a frameless
 * no-internet dialog is shown whenever it returns false.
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
import fidget.spinner.lockscreen.FragmentAdapter.ReligionListAdapter;
import fidget.spinner.lockscreen.ItemClickSupport_fidget;
import fidget.spinner.lockscreen.R;
import fidget.spinner.lockscreen.database.DBHelper;
import fidget.spinner.lockscreen.datamodel.ThemeAllHolderView;
import fidget.spinner.lockscreen.datamodel.Theme_Detail_Item;
import fidget.spinner.lockscreen.filedownload.DownloadReligionTheme;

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
 * Its view fields are filled in onCreateView and remain null before that call.
 */
public class ReligionFragment extends Fragment {


    /**
     * Base address; each counter method appends its own script name to it.
     */
    public static final String HOST_URL = "http://lockscreen-host.example/lockscreens/fidgetlockscreen/";
    View view;
    DBHelper dbHelper;
    LinearLayout lin_all;

    RecyclerView list_theme_religion;
    Context mContext;
    /**
     * Index of the latest tap, stored by the click listener.
     */
    int next_position;
    ReligionListAdapter religionListAdapter;

    /**
     * Replaced in onCreateView by the rows from the database. The adapter and listener both use
     * that list, so a position in the grid is also an index here.
     */
    ArrayList<Theme_Detail_Item> arrCardsItems = new ArrayList<Theme_Detail_Item>();

    /**
     * Code placed in every slot of viewTypes, telling the adapter how to draw each row.
     */
    int ITEM = 0;
    int NATIVE_AD = 1;

    public ReligionFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, checks connectivity, fills the grid from the database and installs the
     * tap handler. The offline warning comes first, and loading continues underneath it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_religion, container, false);
        mContext = getActivity();

        lin_all = (LinearLayout) view.findViewById(R.id.lin_all);

        list_theme_religion = (RecyclerView) view.findViewById(R.id.list_theme_religion);

        // The list's own size is independent of its contents, so changes from the adapter skip a
        // relayout of the RecyclerView.
        list_theme_religion.setHasFixedSize(true);

        // A span count of 2 with vertical orientation makes two columns that scroll down.
        GridLayoutManager llm = new GridLayoutManager(getActivity(), 2);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        // Being offline here only triggers a warning. The list still loads, since the stored
        // themes need no network.
        if (!isOnline()) {
            final Dialog dial = new Dialog(getActivity());
            // Window features must be requested before any content is set, so this has to precede
            // setContentView.
            dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dial.setContentView(R.layout.no_internet_dialog);
            // With a transparent background only the dialog layout itself is drawn, without the
            // default window frame.
            dial.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dial.setCanceledOnTouchOutside(true);
            Button btnyes = (Button) dial.findViewById(R.id.btn_try_again);

            // Tapping this button just dismisses the dialog. No retry happens until another theme
            // tap.
            btnyes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dial.dismiss();
                }
            });

            dial.show();
        }
        list_theme_religion.setLayoutManager(llm);

        dbHelper = new DBHelper(mContext);

        // The value 5 is passed again as select_tab when the theme activity opens.
        arrCardsItems = dbHelper.getThemeDetail(5);

        // Sized to the list and filled with ITEM. With no stored themes the array is empty and so
        // is the grid.
        int[] viewTypes = new int[arrCardsItems.size()];
        for (int i = 0; i < arrCardsItems.size(); i++) {
            viewTypes[i] = ITEM;
        }

        religionListAdapter = new ReligionListAdapter(getActivity(), arrCardsItems, viewTypes);
        list_theme_religion.setAdapter(religionListAdapter);

        ItemClickSupport_fidget.addTo(list_theme_religion).setOnItemClickListener(new ItemClickSupport_fidget.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View view) {
                next_position = position;
                Theme_Detail_Item cardsItem = arrCardsItems.get(position);

                // A value of 0 means the theme must be downloaded first. Anything else opens it
                // directly.
                int down_card = cardsItem.getDownload_flag();

                // Wraps the clicked row so its select image can be passed to the download task.
                ThemeAllHolderView holder = new ThemeAllHolderView(view);

                if (down_card == 0) {

                    if (isOnline()) {

                        // This task uses AsyncTask's serial executor via execute(). The download
                        // below goes to the thread pool, so it never queues behind the counter
                        // posts.
                        new PrefetchData_cardcount(String.valueOf(cardsItem.getTheme_id())).execute();

                        // The state is set on the UI thread before the task is built, so the item
                        // already reads as queued when background work begins.
                        cardsItem.setDownloadState(Theme_Detail_Item.DownloadState.QUEUED);

                        // Given the item, the row's select image, the adapter, the list and the
                        // position, the task can refresh this exact row when it ends.
                        DownloadReligionTheme downloadCardTask = new DownloadReligionTheme(
                                mContext,
                                cardsItem.getTheme_id() + "",
                                cardsItem.getTheme_url(),
                                cardsItem, holder.imgView_select,
                                religionListAdapter,
                                list_theme_religion,
                                position
                        );

                        downloadCardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // Without a connection nothing is queued and no counter is posted. Another
                        // tap after reconnecting starts the download.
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
                    // Opening a theme that is already downloaded also reports it to the counters.
                    new PrefetchData_cardcount(String.valueOf(cardsItem.getTheme_id())).execute();
                    Intent intent = new Intent(getActivity(), ChangeThemeActivity_fidget.class);
                    intent.putExtra("position", position);
                    // Each extra comes from the item at the tapped position, the same one held in
                    // cardsItem.
                    intent.putExtra("image_url", arrCardsItems.get(position).getTheme_back());
                    intent.putExtra("theme_id", arrCardsItems.get(position).getTheme_id());
                    intent.putExtra("theme_layout", arrCardsItems.get(position).getTheme_layout());
                    intent.putExtra("category", "religion");
                    intent.putExtra("select_tab", 5);

                    // on start the activity first clear the previous stack if applicable
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                }
            }
        });
        return view;
    }

    /**
     * A null active network means no connection and returns false. A network that is only
     * connecting already counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    // Update card count
    private void updateCardCounter(String card_id) {

        // Sends theme_id as a form-encoded POST and waits for the reply, so it cannot run on the
        // main thread. It is called only from doInBackground.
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
            // The whole reply is read into a string for logging. Protocol and I/O errors are
            // caught below, so the method returns normally either way.
            String result = EntityUtils.toString(response.getEntity());
            Log.i("Response : ", "" + result);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

    }

    /**
     * Same request as updateCardCounter sent to another script. It blocks the same way and is
     * called only from the background task.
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
     * Task that returns nothing and is never awaited. One instance reports one theme id to both
     * counters.
     */
    private class PrefetchData_cardcount extends AsyncTask<Void, Void, Void> {

        /**
         * Theme id as a string, set once by the constructor and read in doInBackground.
         */
        String theme_id;

        public PrefetchData_cardcount(String theme_id) {
            this.theme_id = theme_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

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
