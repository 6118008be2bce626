/*
 * Checks that MigrationHelpActivity starts without finishing, that app_name resolves to
 * KatalkCapturer, and that the application's theme is R.style.AppTheme.
 */
package com.brivivex.katalkcapturer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brivivex.katalkcapturer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MigrationHelpActivityTest {
    @Test
    public void startsFromItsManifestEntryWithTheLinkedResources() throws Exception {
        MigrationHelpActivity activity = Robolectric.setupActivity(MigrationHelpActivity.class);

        assertFalse(activity.isFinishing());
        assertEquals("KatalkCapturer", activity.getString(R.string.app_name));
        // The theme is read from the ApplicationInfo of the app's own package.
        assertEquals(R.style.AppTheme, activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), 0).theme);
    }
}
