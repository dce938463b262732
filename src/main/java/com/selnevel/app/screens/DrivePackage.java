/*
 * Uses the same tab-and-pager set-up as AddMoneyActivity, with DrivePagerAdapter given the
 * isRegular flag once, when it is created.
 */
package com.selnevel.app.screens;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.selnevel.app.R;
import com.selnevel.app.pager.DrivePagerAdapter;

/**
 * Drive packages, one tab per operator. The "isRegular" extra picks regular packs (true) or
 * offers (false) and is passed on to every page.
 */
public class DrivePackage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_package);

        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        ViewPager2 viewPager = findViewById(R.id.viewPager);
        // A missing extra defaults to false, which selects offers; the flag is fixed for the
        // adapter's whole life.
        DrivePagerAdapter adapter = new DrivePagerAdapter(this, getIntent().getBooleanExtra("isRegular", false));
        viewPager.setAdapter(adapter);
        // The tab text comes from the adapter, so tabs and pages always line up one to one.
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(adapter.getTabTitle(position))).attach();
    }
}
