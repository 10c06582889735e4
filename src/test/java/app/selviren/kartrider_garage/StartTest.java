/*
 * Checks the launcher's first screen: the nickname field's own visibility flag, then that search
 * is shown through all its ancestors, and finally draws the whole decor view into a bitmap saved
 * under the working directory.
 */
package app.selviren.kartrider_garage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: launches the launcher activity with the site stand-in up and writes a picture
 * of its screen to target/screenshots/main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheMainScreen() throws Exception {
        MainActivity main = launch(MainActivity.class);
        View screen = main.getWindow().getDecorView();
        assertEquals(View.VISIBLE, main.findViewById(R.id.input_nick).getVisibility());
        assertTrue(main.findViewById(R.id.search).isShown());

        // Bitmap.createBitmap throws on a zero width or height, so the decor view must already be
        // laid out here.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screenshots/main.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
