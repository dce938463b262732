package com.selnevel.app.pager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selnevel.app.addmoney.AddMoney;
import com.selnevel.app.addmoney.ManualAddMoney;

/**
 * Supplies the two pages of a ViewPager2: position 0 builds AddMoney, 1 builds ManualAddMoney, and
 * any other position falls back to AddMoney.
 */
public class AddMoneyPagerAdapter extends FragmentStateAdapter {
    private final String[] tabsName = {"Add Money", "Bank AddMoney"};

    public AddMoneyPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position){
            case 0: return new AddMoney();
            case 1: return new ManualAddMoney();
            default: return new AddMoney();
        }
    }

    @Override
    public int getItemCount() {
        // Must match the length of tabsName, because getTabTitle indexes that array directly.
        return 2;
    }

    public String getTabTitle(int position){
        // Only positions 0 and 1 are valid here; any other index throws
        // ArrayIndexOutOfBoundsException.
        return tabsName[position];
    }
}
