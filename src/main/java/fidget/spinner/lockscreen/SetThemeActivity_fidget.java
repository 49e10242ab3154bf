/*
 * Hosts the theme category fragments in a ViewPager. A FragmentPagerAdapter builds one fragment
 * per position, and titles gives both the page count and each tab's label. The select_tab extra
 * picks the opening page, so callers such as the download tasks return to the tab they started
 * from.
 */
package fidget.spinner.lockscreen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import fidget.spinner.lockscreen.fragment.AbstractFragment;
import fidget.spinner.lockscreen.fragment.AllFragment;
import fidget.spinner.lockscreen.fragment.DiamondFragment;
import fidget.spinner.lockscreen.fragment.HolidayFragment;
import fidget.spinner.lockscreen.fragment.LoveFragment;
import fidget.spinner.lockscreen.fragment.OthersFragment;
import fidget.spinner.lockscreen.fragment.ReligionFragment;
import fidget.spinner.lockscreen.fragment.SeasonFragment;
import fidget.spinner.lockscreen.fragment.SportFragment;

/**
 * The theme catalogue: one tab a category, in the order of their select_tab numbers. It opens on
 * the tab given by the select_tab extra, the first without it.
 */
public class SetThemeActivity_fidget extends FragmentActivity {

    /**
     * The order must match the switch in getItem and the select_tab numbers that callers send.
     * Index 5 is Religion, the tab DownloadReligionTheme returns to.
     */
    String[] titles = {"All", "Love", "Abstract", "Season", "Holiday", "Religion", "Sport", "Others", "Diamond"};
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_theme);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // getItem is called only when the fragment manager holds no fragment for the
                // position. Position 0, and any position outside 1 to 8, falls to the default All
                // fragment.
                switch (position) {
                    case 1:
                        return new LoveFragment();
                    case 2:
                        return new AbstractFragment();
                    case 3:
                        return new SeasonFragment();
                    case 4:
                        return new HolidayFragment();
                    case 5:
                        return new ReligionFragment();
                    case 6:
                        return new SportFragment();
                    case 7:
                        return new OthersFragment();
                    case 8:
                        return new DiamondFragment();
                    default:
                        return new AllFragment();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // A missing extra gives 0, the All tab. ViewPager clamps an out-of-range value to the
        // first or last page.
        viewPager.setCurrentItem(getIntent().getIntExtra("select_tab", 0));
    }
}
