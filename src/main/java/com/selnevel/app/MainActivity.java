/*
 * Hosts the two top-level pages behind a bottom navigation bar. onCreate loads the dashboard only
 * on a fresh start and then attaches onNavItem, which sends each tap to showPage. showPage clears
 * any back stack and replaces whatever sits in nav_container, so exactly one page is shown and it
 * is never on the back stack.
 */
package com.selnevel.app;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selnevel.app.fragments.BkashDashboardFragment;
import com.selnevel.app.fragments.HistoryFragment;

/**
 * Home after login. The bottom navigation swaps the dashboard and the history list inside
 * nav_container; the screen opens on the dashboard.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView bottomNavView = findViewById(R.id.bottomNavView);

        // On a recreation the fragment manager restores the shown page itself. The Home item is
        // marked before the listener is attached, so marking it does not load a page twice.
        if (savedInstanceState == null) {
            bottomNavView.setSelectedItemId(R.id.nav_home);
            showPage(new BkashDashboardFragment());
        }
        // R ids are not constants, so the items are told apart with if/else.
        bottomNavView.setOnItemSelectedListener(this::onNavItem);
    }

    private boolean onNavItem(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.nav_home) {
            showPage(new BkashDashboardFragment());
            return true;
        } else if (itemId == R.id.nav_history) {
            showPage(new HistoryFragment());
            return true;
        }
        // Any other item id returns false, which tells the navigation view not to mark that item
        // as selected.
        return false;
    }

    /**
     * Shows a top-level page. Pages pushed on the back stack from the dashboard (such as the
     * automatic add-money page) are dropped first, so back from a tab leaves the app.
     */
    private void showPage(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // A null name with the inclusive flag pops every entry, not just the top one.
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The replace is committed without addToBackStack, so switching tabs never adds an entry
        // that back could return to.
        manager.beginTransaction()
                .replace(R.id.nav_container, fragment)
                .commit();
    }
}
