/*
 * Builds the activity through Host, makes it visible and lets it settle, then prints the action
 * bar title, one line per RecyclerView child marked (current) when activated, and the texts of
 * music_controls. It then draws the window's decor view into an ARGB_8888 bitmap and saves it as a
 * PNG, failing the test when compress fails.
 */
package com.soldetro.bazziminenewsongs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher intent with Robolectric as its host, prints what the screen
 * shows and writes target/screen.png. Run by Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity activity = host.launch().visible().get();
        host.settle();
        System.out.println("title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the rows laid out on screen are children, so rows past the visible area are not
        // printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("row " + i + (row.isActivated() ? " (current)" : "") + ": " + texts(row));
        }
        System.out.println("controls: " + texts(activity.findViewById(R.id.music_controls)));
        View decor = activity.getWindow().getDecorView();
        // The decor view has the screen size that the Config qualifiers give, 360 by 640 dp at
        // xhdpi.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream throws when the target folder does
        // not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    // the texts of the visible views, and the descriptions of the visible buttons
    private static String texts(View view) {
        // A view that is invisible or gone is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Checked before ViewGroup; a Button is a TextView and prints its text, while an
        // image-only button falls through to its content description.
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "] ";
        }
        if (view instanceof ViewGroup) {
            StringBuilder texts = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
            return texts.toString();
        }
        return null != view.getContentDescription() ? "<" + view.getContentDescription() + "> " : "";
    }
}
