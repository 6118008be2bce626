// INTERIM, branch h4-messages only: the one member of activity.FragmentMainActivity (written in the main-screen slice)
// that NotificationPagerFragment reads, so that it compiles. Delete this file at merge.
package com.brivivex.katalkcapturer.activity;

import androidx.appcompat.app.AppCompatActivity;

public class FragmentMainActivity extends AppCompatActivity {
    public static int currentIndex;
}
