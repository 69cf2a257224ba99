/*
 * Makes the action bar's up arrow act as Back. setHomeAsUpEnable shows or hides the arrow, and
 * onOptionsItemSelected turns a tap on it into onBackPressed.
 */
package com.quatatec.app;

import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens. Each screen sets its Toolbar as the action bar, then asks here for
 * the up arrow, which acts as Back.
 */
public class BaseActivity extends AppCompatActivity {

    protected void setHomeAsUpEnable(boolean enable) {
        ActionBar actionBar = getSupportActionBar();
        // Until a screen calls setSupportActionBar there is no action bar, and the request is
        // ignored.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
