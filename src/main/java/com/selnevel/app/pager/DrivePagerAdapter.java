package com.selnevel.app.pager;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnevel.app.drive.Airtel;
import com.selnevel.app.drive.Banglalink;
import com.selnevel.app.drive.Grammen;
import com.selnevel.app.drive.Robi;

/**
 * Supplies four operator pages to a ViewPager2, each a new fragment given the same isRegular flag
 * through its arguments Bundle. Positions 0 to 3 map to Robi, Grammen, Banglalink and Airtel, and
 * any other position falls back to Robi; tab titles come from tabsName, which uses the same order.
 */
public class DrivePagerAdapter extends FragmentStateAdapter {
    private final String[] tabsName = {"Robi", "Grameen", "Banglalink", "Airtel"};
    /**
     * Fixed at construction and copied into every page this adapter creates.
     */
    private boolean isRegular;

    public DrivePagerAdapter(@NonNull FragmentActivity fragmentActivity, boolean isRegular) {
        super(fragmentActivity);
        this.isRegular = isRegular;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        switch (position){
            case 0: fragment = new Robi(); break;
            case 1: fragment = new Grammen(); break;
            case 2: fragment = new Banglalink(); break;
            case 3: fragment = new Airtel(); break;
            default: fragment = new Robi();
        }

        // Each page reads the flag from its arguments under the key "isRegular"; arguments are
        // used because they are kept when the framework recreates a fragment.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isRegular", isRegular);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getItemCount() {
        return 4;
    }

    public String getTabTitle(int position){
        // Valid for positions 0 to 3 only, matching getItemCount.
        return tabsName[position];
    }
}
