/*
 * Adapter for one theme tab that binds exactly like AllListAdapter; updateDiamondTheme only
 * forwards to updateAllTheme, which refills the fragment's shared list.
 */
package fidget.spinner.lockscreen.FragmentAdapter;

import android.content.Context;

import fidget.spinner.lockscreen.datamodel.Theme_Detail_Item;

import java.util.ArrayList;

public class DiamondListAdapter extends AllListAdapter {

    public DiamondListAdapter(Context mContext, ArrayList<Theme_Detail_Item> arrThemeItems, int[] viewTypes) {
        super(mContext, arrThemeItems, viewTypes);
    }

    public void updateDiamondTheme(ArrayList<Theme_Detail_Item> themes) {
        updateAllTheme(themes);
    }
}
