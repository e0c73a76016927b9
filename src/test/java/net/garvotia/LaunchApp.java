package net.garvotia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import net.garvotia.backend.BackendServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the program under Robolectric: creates the Application named in the manifest, launches the
 * launcher activity, MainActivity (or the one of -Dlaunch.activity, on the tab of -Dlaunch.tab), prints
 * the view tree of what the screen shows and writes a PNG of it to app/target/launch.png. The back-end
 * stand-in server runs meanwhile. Not matched by surefire's *Test pattern; the README gives the command.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // the back-end stand-in (stubs/server): the app's base URLs and signing key point at it
        try (BackendServer backend = BackendServer.start()) {
            System.out.println("back-end stand-in at " + backend.url());
            launchApp();
        }
    }

    private void launchApp() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // -Dlaunch.activity=<class> starts another screen; -Dlaunch.tab=<bookmarks|map|itineraries|routes|traffic>
        // opens MainActivity on that tab, as its EXTRA_SECTION_ID extra does.
        String other = System.getProperty("launch.activity");
        // An empty property counts as absent, as it does for launch.tab.
        if (other != null && !other.isEmpty()) launch = new Intent().setClassName(context, other);
        String tab = System.getProperty("launch.tab");
        if (tab != null && !tab.isEmpty()) {
            // An unknown tab name has no such id, and getIdentifier gives 0.
            launch.putExtra("net.garvotia.EXTRA_SECTION_ID",
                    context.getResources().getIdentifier("navigation_" + tab, "id", context.getPackageName()));
        }
        // Throws when the package has no launcher activity, or when the named class is not an
        // Activity.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Frames come as the clock moves, one frame delay apart: an endless animation (a progress
        // indicator, the line map's dot) would otherwise draw frames at one instant for ever.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // Loads (the bookmarks) run on background threads in real time: wait a second of both clocks.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        System.out.println("=== " + context.getClass().getName() + " / " + activity.getClass().getName() + " ===");
        View decor = activity.getWindow().getDecorView();
        dump(decor, 0);

        // createBitmap throws if the decor was laid out with a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Drawn outside a frame, the drawing time stands still: the view animations that this first draw
        // started (a list's fade-in) would stay at their start. End them, then draw the screen again.
        endAnimations(decor);
        // Lets the ended animations settle and any posted work run before the second draw.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Clears the first drawing so none of it shows through transparent parts.
        bitmap.eraseColor(0);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory, so it is app/target only when run from the app
        // module.
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getAbsolutePath());
    }

    private static void endAnimations(View v) {
        v.clearAnimation();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) endAnimations(((ViewGroup) v).getChildAt(i));
        }
    }

    private static void dump(View v, int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // An id without a resource name throws here, and the name is then left out.
            try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (Exception ignored) { }
        }
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
          .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
