/*
 * Starts the main activity with a launcher intent, then builds whichever activity it started next
 * from that intent's component class. That second activity is the screen that gets captured. The
 * registration service is run and the test waits for a stored registration id. Then the visible
 * texts are printed depth first and the decor view is rendered into a PNG.
 */
package ru.jalsatix.otdam.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ru.jalsatix.otdam.client.background.RegistrationIntentService;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.client.view.MainActivity_;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn -B test -Dtest=StartApp): the app as Android starts it from the
 * launcher, against the REST server replacement; prints the texts on screen and saves
 * target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity_.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Fails with a NullPointerException if the main activity started nothing, and asSubclass
        // throws ClassCastException if the named class is not an Activity.
        Activity shown = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // The host's part: run the push registration service the application started.
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        // Waiting for a stored registration id means the captured screen reflects finished
        // registration.
        waitFor(() -> PrefsUtil.get().getRegId() != null);
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        // Width and height come from the layout done by setup(); a zero size would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
    }

    private static void printTexts(View view) {
        // isShown is false if the view or any ancestor is hidden, so hidden TextViews and
        // subclasses such as Button are skipped; every other view with children is walked in child
        // order.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
