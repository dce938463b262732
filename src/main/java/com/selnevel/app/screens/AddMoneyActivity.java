/*
 * Hosts a ViewPager2 of add-money pages with a TabLayout above it. AddMoneyPagerAdapter supplies
 * both the pages and the tab titles, and TabLayoutMediator keeps the selected tab and the shown
 * page in step.
 */
package com.selnevel.app.screens;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.selnevel.app.R;
import com.selnevel.app.pager.AddMoneyPagerAdapter;

/**
 * Add money, in two tabs: mobile gateways (addmoney.AddMoney) and bank gateways
 * (addmoney.ManualAddMoney).
 */
public class AddMoneyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);

        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        TabLayout tabLayout = findViewById(R.id.addMoneyTabLayout);
        ViewPager2 viewPager = findViewById(R.id.addMoneyViewPager);
        AddMoneyPagerAdapter adapter = new AddMoneyPagerAdapter(this);
        viewPager.setAdapter(adapter);
        // attach() comes after setAdapter because the mediator builds one tab for each of the
        // adapter's pages and throws if there is no adapter yet.
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(adapter.getTabTitle(position))).attach();
    }
}
