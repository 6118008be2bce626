/*
 * Lists every installed app except this one, sorted by its label, and hands the labels and package
 * names to showChoices, so the checked package names are kept under the APP_LIST preference key.
 */
package com.brivivex.katalkcapturer.settings.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The installed apps by name; the capture service takes notifications only from the checked ones
 * when any are checked.
 */
public class AppListActivity extends CheckedListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> apps = new ArrayList<>(packageManager.getInstalledApplications(0));
        // This app is left out; the capture service ignores its own notifications in any case.
        apps.removeIf(app -> app.packageName.equals(getPackageName()));
        apps.sort(Comparator.comparing(app -> app.loadLabel(packageManager).toString()));

        // Labels are loaded once for sorting and again here, so labels[i] and packageNames[i]
        // share the sorted order that showChoices pairs by index.
        List<String> labels = new ArrayList<>();
        List<String> packageNames = new ArrayList<>();
        for (ApplicationInfo app : apps) {
            labels.add(app.loadLabel(packageManager).toString());
            packageNames.add(app.packageName);
        }
        showChoices(labels, packageNames, KatalkMoleSettings.APP_LIST);
    }
}
