/*
 * Adapter for one theme tab that adds nothing of its own: binding, counting and updateAllTheme all
 * come from AllListAdapter.
 */
package fidget.spinner.lockscreen.FragmentAdapter;

import android.content.Context;

import fidget.spinner.lockscreen.datamodel.Theme_Detail_Item;

import java.util.ArrayList;

public class OtherListAdapter extends AllListAdapter {

    public OtherListAdapter(Context mContext, ArrayList<Theme_Detail_Item> arrThemeItems, int[] viewTypes) {
        super(mContext, arrThemeItems, viewTypes);
    }
}
