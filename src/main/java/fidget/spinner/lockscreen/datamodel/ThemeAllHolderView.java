package fidget.spinner.lockscreen.datamodel;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import fidget.spinner.lockscreen.R;

/**
 * One cell of the theme grids (layout theme_item): the theme's image and the mark shown once the
 * theme is downloaded.
 */
public class ThemeAllHolderView extends RecyclerView.ViewHolder {

    public ImageView imgView_theme;
    public ImageView imgView_select;

    public ThemeAllHolderView(View itemView) {
        super(itemView);
        imgView_theme = (ImageView) itemView.findViewById(R.id.imgView_theme);
        imgView_select = (ImageView) itemView.findViewById(R.id.imgView_select);
    }
}
