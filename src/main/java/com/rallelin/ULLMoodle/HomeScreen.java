package com.rallelin.ULLMoodle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.quanovex.android.ULMoodle.R;

/**
 * The signed-in user's home: courses, webmail and settings tabs.
 */
public class HomeScreen extends FragmentActivity {
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter(getSupportFragmentManager(), this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The purchase screen is started by the settings tab: its result goes there
        ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).onActivityResult(requestCode, resultCode, data);
    }
}
