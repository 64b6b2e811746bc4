/*
 * Runs as a single JUnit test. The launcher activity is found by asking the package manager for
 * MAIN/LAUNCHER activities within the app's own package and taking the first match. show takes
 * each screen through setup, lets the shared Host settle pending work, prints its visible
 * non-empty texts depth-first, and renders the decor view into a PNG named after the screen class.
 * The optional tap looks for a list row whose text equals the property, clicks that list position,
 * and shows the activity the launcher starts in response.
 */
package com.mivorio.dev842139.app975206;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, with Robolectric as the host: the manifest's launcher screen is
 * created and resumed, its texts printed and a screenshot written to target/; the launcher entry
 * named by -Dapp.tap is tapped and the screen it opens is shown the same way. See the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Shared by both screens; show settles it after each setup, so work queued during creation
     * finishes before printing.
     */
    private final Host host = new Host();

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest must declare at least one launcher activity in this package, since only the
        // first match is used.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The explicit component makes the intent the same one Android delivers when it starts the
        // launcher.
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        Activity launcher = show(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), main);

        String entry = System.getProperty("app.tap");
        // An unset or empty property skips the tap, so only the launcher screen is shown.
        if (entry != null && !entry.isEmpty()) {
            View view = find(launcher.getWindow().getDecorView(), entry);
            if (view == null) {
                throw new IllegalArgumentException("no launcher entry " + entry);
            }
            // The cast holds because find returns only views whose parent is an AdapterView.
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
            // The tap must start an activity with an explicit component, since its class name is
            // loaded directly.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
    }

    private Activity show(Class<? extends Activity> screen, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        host.settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
        print(root);
        // Sized from the decor view after setup's layout, so the screenshot covers the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written into target/ under the screen's simple name, replacing the file left by any
        // earlier run.
        File png = new File("target", screen.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        return activity;
    }

    private static void print(View view) {
        // Views that are INVISIBLE or GONE are skipped together with all of their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static View find(View view, String text) {
        // contentEquals compares character contents, so styled text still matches; the first match
        // in depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.getParent() instanceof AdapterView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
