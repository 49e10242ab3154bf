/*
 * Static helpers that convert dp to pixels and measure a view's offset from the activity content
 * root.
 */
package fidget.spinner.lockscreen;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

public class Utils_fidget {

    /**
     * Truncates toward zero: 3.5dp at density 1.5 is 5.25px and returns 5.
     */
    public static int dpToPx(float dp, Resources resources) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
        return (int) px;
    }

    /**
     * Sums getTop up the parent chain through the content view: top 10 inside a parent at 50 in
     * content at 0 gives 60.
     */
    public static int getRelativeTop(View myView) {
        if (myView.getId() == android.R.id.content)
        {
            return myView.getTop();
        }
        else
        {
            return myView.getTop() + getRelativeTop((View) myView.getParent());
        }
    }

    /**
     * Same walk as getRelativeTop, using getLeft.
     */
    public static int getRelativeLeft(View myView) {
        if (myView.getId() == android.R.id.content)
        {
            return myView.getLeft();
        }
        else
        {
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
        }
    }


}
