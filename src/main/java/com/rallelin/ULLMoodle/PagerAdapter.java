/*
 * Supplies three pager pages: the course list, ZimbraFragment and SettingFragment. Page 0 is
 * cached in fragmentAtPos0. click swaps that cached page for a ResourceFragment of the chosen
 * course and calls notifyDataSetChanged. getItemPosition then marks the old CoursesFragment as
 * POSITION_NONE, so the pager drops it and asks getItem(0) again, which returns the new fragment.
 */
package com.rallelin.ULLMoodle;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.quanovex.android.ULMoodle.R;

public class PagerAdapter extends FragmentStatePagerAdapter implements onClick {
    private final FragmentManager fragmentManager;
    private Fragment fragmentAtPos0;
    FragmentActivity theActivity;

    public PagerAdapter(FragmentManager fm, FragmentActivity activity) {
        super(fm);
        this.fragmentManager = fm;
        this.theActivity = activity;
    }

    @Override
    public int getItemPosition(Object object) {
        Log.i("Moodle", "Pos: "+ object.toString());
        // Every other fragment keeps its place, so only the courses page is rebuilt.
        if (object instanceof CoursesFragment && fragmentAtPos0 instanceof ResourceFragment)
            return POSITION_NONE;
        else
            return POSITION_UNCHANGED;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment returnFragment = new Fragment();
        switch (position) {
            case 0:
                if (fragmentAtPos0 == null)
                    fragmentAtPos0 = CoursesFragment.newInstance(this);
                returnFragment = fragmentAtPos0;
                break;
            case 1:
                returnFragment = new ZimbraFragment();
                break;
            case 2:
                returnFragment = new SettingFragment();
                break;
            default:
                returnFragment = new CoursesFragment();
                break;
        }
        return returnFragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
        public void click(CoursesModel cm) {
            // The old page is removed in a back-stack transaction before the field is replaced.
            fragmentManager.beginTransaction().remove(fragmentAtPos0).addToBackStack(null).commit();
            fragmentAtPos0 = new ResourceFragment(cm);

            this.notifyDataSetChanged();
         }



    public void setFragmentAt0(){
        // Makes the pager recheck page positions without changing fragmentAtPos0.
        this.notifyDataSetChanged();
    }

}
