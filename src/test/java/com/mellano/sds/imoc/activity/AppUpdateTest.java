/*
 * Follows the real launch path with a stored account, from the splash screen through the main
 * screen to the drawer's App Update entry, so the update screen receives the update found at
 * launch. One test downloads the package and expects the installer to start on the saved file. The
 * other changes the served package name and expects the screen back, with the failing URL in a
 * toast.
 */
package com.mellano.sds.imoc.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.mellano.sds.imoc.GatewayTestBase;
import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.SettingsAndTimeZoneTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends GatewayTestBase {

    /** Launches with a stored account, follows the splash to the main screen and opens the drawer's update entry. */
    private ImocAppUpdateActivity openUpdate() throws Exception {
        addAccount("jsmith01", "tok-jsmith01");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final ShadowActivity splash = shadowOf(Robolectric.buildActivity(ImocSplashActivity.class, launcher).setup().get());
        // The splash starts its next screen only after its checks finish, so the test waits for
        // the recorded intent.
        waitFor(() -> splash.peekNextStartedActivity() != null);
        ImocMainActivity main = Robolectric.buildActivity(ImocMainActivity.class, splash.getNextStartedActivity()).setup().get();

        // Reuses the drawer helper from SettingsAndTimeZoneTest.
        Intent update = SettingsAndTimeZoneTest.openFromDrawer(main, "App Update");
        assertEquals(ImocAppUpdateActivity.class.getName(), update.getComponent().getClassName());
        return Robolectric.buildActivity(ImocAppUpdateActivity.class, update).setup().get();
    }

    @Test
    public void downloadFetchesPackageAndStartsInstaller() throws Exception {
        ImocAppUpdateActivity screen = openUpdate();
        assertEquals("New version: 2.0", ((TextView) screen.findViewById(R.id.app_update_new_version_Text)).getText().toString());
        assertEquals("Faster alert lists.\nBug fixes.",
                ((TextView) screen.findViewById(R.id.app_update_release_notes_Text)).getText().toString());

        screen.findViewById(R.id.app_update_download_Button).performClick();
        // During the download, the progress view replaces the main view.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.app_update_download_progress_View).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.app_update_main_View).getVisibility());

        final ShadowActivity shadow = shadowOf(screen);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent installer = shadow.getNextStartedActivity();
        // The package is expected at imoc.apk in the root of external storage.
        File apk = new File(Environment.getExternalStorageDirectory(), "imoc.apk");
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk.getCanonicalFile()), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The saved bytes must equal the file the gateway serves.
        assertArrayEquals(Files.readAllBytes(new File("stubs/gateway/imoc-update.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void failedDownloadShowsMessageAndScreenAgain() throws Exception {
        final ImocAppUpdateActivity screen = openUpdate();
        // The download URL was taken at launch and still names imoc-update.apk; changing the
        // served package name makes that request fail.
        gateway.data.getAsJsonObject("update").addProperty("package", "withdrawn.apk");

        screen.findViewById(R.id.app_update_download_Button).performClick();
        // The main view returning marks the end of the failed attempt.
        waitFor(() -> screen.findViewById(R.id.app_update_main_View).getVisibility() == View.VISIBLE);

        // The toast text is the URL that failed.
        assertEquals(gateway.baseUrl() + "/download/imoc-update.apk", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.app_update_download_progress_View).getVisibility());
        // null means no installer was started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
