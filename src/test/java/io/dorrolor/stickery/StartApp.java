package io.dorrolor.stickery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorrolor.stickery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

/**
 * The start, not a test: plays the host. Runs the backend stand-in, installs the keystore
 * stand-in, launches the launcher activity of the manifest, lets the explore tab load, saves a
 * screenshot to target/start.png and prints the screen's visible texts.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.setUp();
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The launcher comes from the manifest, so the activity class is loaded by name rather
        // than hard-coded.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().visible().get();
        // This wait is not asserted; the screenshot is taken either way.
        TestHost.waitFor(() -> {
            RecyclerView explore = activity.findViewById(R.id.exploreParentRecyplerView);
            return explore != null && explore.getChildCount() > 0;
        });
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.mainPager);
        // Page 1, the second tab.
        pager.setCurrentItem(1);
        View root = activity.getWindow().getDecorView();
        // Robolectric draws no frames of its own; the pager scrolls as it is drawn.
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Done once the pager has scrolled exactly one page width, i.e. page 1 is fully in view.
        TestHost.waitFor(() -> {
            root.draw(frame);
            return pager.getScrollX() == pager.getWidth();
        });
        // 1080 x 1920 px is the 360 x 640 dp screen of the config at xxhdpi's factor of 3.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new java.io.File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        for (String text : TestHost.texts(root)) System.out.println("  " + text);
    }
}
