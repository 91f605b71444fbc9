/*
 * Launches the app under Robolectric as a device would, going from the launcher activity through
 * the splash into Headlines against a live app server. Robolectric records the intent the splash
 * starts but does not open it, so Headlines is built by hand from that intent once the splash is
 * finishing. The run waits until the category strip, the top headline and the grid all hold
 * content, then waits a fixed two seconds for images. It prints the texts and renders the decor
 * view into a PNG under target.
 */
package com.valtelin.geodost;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtelin.geodost.ui.Headlines;
import com.valtelin.geodost.utils.BaseAdapterItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test (mvn test does not run it): Robolectric plays the device. It launches the
 * app's launcher activity against the app server already running on port 80 (see the README),
 * lets the splash hand over to Headlines, prints what the screen shows and saves it as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartExample {
    @Test
    public void start() throws Exception {
        AppWindow splash = Robolectric.buildActivity(AppWindow.class).setup().get();
        Feeds.waitFor(splash::isFinishing);
        // getNextStartedActivity hands back the intent the splash recorded, so Headlines gets the
        // same extras the splash put in.
        Headlines headlines = Robolectric.buildActivity(Headlines.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        LinearLayout tabs = (LinearLayout) headlines.findViewById(R.id.cat_strip);
        TextView top = (TextView) headlines.findViewById(R.id.report_title);
        GridView grid = (GridView) headlines.findViewById(R.id.videosGridView);
        // All three must be non-empty before reading, or the printout below would miss the tabs,
        // the top title or the grid rows.
        Feeds.waitFor(() -> tabs.getChildCount() > 0 && top.getText().length() > 0 && grid.getCount() > 0);
        // A fixed two-second deadline on the wall clock gives thumbnail requests time to finish
        // before drawing; nothing checks that they did.
        long imagesArrive = System.currentTimeMillis() + 2000;
        Feeds.waitFor(() -> System.currentTimeMillis() > imagesArrive);

        StringBuilder shown = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getChildCount(); i++)
            shown.append(i == 0 ? " " : " | ").append(((TextView) tabs.getChildAt(i)).getText());
        shown.append("\nTop headline: ").append(top.getText()).append("\nHeadlines:");
        for (int i = 0; i < grid.getCount(); i++)
            shown.append("\n  ").append(((BaseAdapterItem) grid.getItemAtPosition(i)).getTitle());
        System.out.println(shown);

        View window = headlines.getWindow().getDecorView();
        // Measuring and laying out the decor view at its own current size, both EXACTLY, gives
        // every child bounds before draw.
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight());
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png.getAbsolutePath());
    }
}
