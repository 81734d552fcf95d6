/*
 * Lets the activity be run by hand: it builds the launching intent from system properties, creates
 * MainActivity once and prints the result code, any returned extras and the latest toast.
 */
package org.x3y.ainformes_pdf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

// The calling app's part, on this machine: starts MainActivity for a result with the AINFORMES_PDF_*
// extras taken from the system properties of the same names, and prints what it hands back.
// Not a test: run it with mvn -B -q test -Dtest=StartMainActivity -DAINFORMES_PDF_ACTION=... (see README.md).
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {

    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Only properties that are set are copied, so an unset property leaves its extra absent
        // instead of present with a null value.
        for (String extra : new String[]{"AINFORMES_PDF_ACTION", "AINFORMES_PDF_INPUT", "AINFORMES_PDF_OUTPUT"}) {
            if (System.getProperty(extra) != null) {
                intent.putExtra(extra, System.getProperty(extra));
            }
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).create().get();

        System.out.println("result code: " + shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Guards against no result intent, or an intent without extras, such as when the activity
        // only cancels.
        if (result != null && result.getExtras() != null) {
            for (String key : result.getExtras().keySet()) {
                System.out.println(key + "=" + result.getStringExtra(key));
            }
        }
        // The latest toast is printed too, because warnings such as a missing background image
        // reach the caller only that way.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
