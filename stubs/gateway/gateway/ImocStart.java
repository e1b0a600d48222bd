// The start of the app on this host: does the host's part and no more. It starts the gateway
// stand-in with its data file, points the app at it, launches the launcher activity under
// Robolectric, starts the screen the splash hands on to, then prints that screen and writes a PNG
// of it to target/imoc-start.png. Run it with: mvn -q test -Dtest=ImocStart
package gateway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellano.sds.imoc.PreferenceKey;
import com.mellano.sds.imoc.activity.ImocSplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The test waits for the splash by idling the main looper and checking for a started activity
 * every 20 ms, for up to 30 seconds, and throws if none comes. The gateway is stopped in a finally
 * block even when that fails. The text output walks the decor view recursively and skips hidden
 * subtrees, printing each TextView's text, or its hint when the text is empty.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImocStart {

    @Test
    public void start() throws Exception {
        EdsGateway gateway = EdsGateway.start(new File("stubs/gateway/gateway.json"));
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(PreferenceKey.GATEWAY_URL.name(), gateway.baseUrl()).commit();

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ShadowActivity splash = shadowOf(Robolectric.buildActivity(ImocSplashActivity.class, launcher).setup().get());
            Intent next = null;
            for (long end = System.currentTimeMillis() + 30000; next == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                next = splash.peekNextStartedActivity();
            }
            if (next == null) {
                throw new IllegalStateException("the splash screen handed on to no screen");
            }

            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen: " + screen.getClass().getName());
            System.out.println("Title: " + screen.getTitle());
            printTexts(screen.getWindow().getDecorView());

            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/imoc-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            gateway.stop();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
