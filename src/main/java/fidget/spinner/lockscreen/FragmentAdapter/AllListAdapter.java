package fidget.spinner.lockscreen.FragmentAdapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fidget.spinner.lockscreen.R;
import fidget.spinner.lockscreen.datamodel.ThemeAllHolderView;
import fidget.spinner.lockscreen.datamodel.Theme_Detail_Item;

import java.util.ArrayList;

/**
 * Grid cells of the theme tabs: a downloaded theme shows its stored image and the select mark, one
 * not yet downloaded the placeholder. The other tabs' adapters are this one under their names.
 */
public class AllListAdapter extends RecyclerView.Adapter<ThemeAllHolderView> {

    Context mContext;
    ArrayList<Theme_Detail_Item> arrThemeItems;
    int[] viewTypes;

    /**
     * arrThemeItems is the fragment's own list: the fragment's click handler indexes it, and
     * updateAllTheme refills it in place.
     */
    public AllListAdapter(Context mContext, ArrayList<Theme_Detail_Item> arrThemeItems, int[] viewTypes) {
        this.mContext = mContext;
        this.arrThemeItems = arrThemeItems;
        this.viewTypes = viewTypes;
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes[position];
    }

    @Override
    public ThemeAllHolderView onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThemeAllHolderView(LayoutInflater.from(mContext).inflate(R.layout.theme_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ThemeAllHolderView holder, int position) {
        Theme_Detail_Item item = arrThemeItems.get(position);
        if (item.getDownload_flag() == 1 && item.getTheme_back() != null) {
            holder.imgView_theme.setImageBitmap(BitmapFactory.decodeByteArray(item.getTheme_back(), 0, item.getTheme_back().length));
            holder.imgView_select.setVisibility(View.VISIBLE);
        } else {
            holder.imgView_theme.setImageResource(R.drawable.theme_placeholder);
            holder.imgView_select.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return arrThemeItems.size();
    }

    /**
     * Replaces the shown themes with themes, in the same list the fragment handed over, and redraws.
     */
    public void updateAllTheme(ArrayList<Theme_Detail_Item> themes) {
        arrThemeItems.clear();
        arrThemeItems.addAll(themes);
        notifyDataSetChanged();
    }
}
