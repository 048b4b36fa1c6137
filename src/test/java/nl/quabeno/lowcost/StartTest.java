/*
 * Checks that the launcher activity is SearchActivity and that its form opens with a departure 21
 * days ahead and a return a week later. It also checks the passenger and infant spinner sizes,
 * then draws the window into a bitmap and saves it as PNG.
 */
package nl.quabeno.lowcost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;

import org.joda.time.DateMidnight;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: opens the launcher activity and writes target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void opensSearchFormWithDefaultDates() throws Exception {
        Activity activity = launch().get();
        assertTrue(activity instanceof SearchActivity);

        String format = activity.getString(R.string.datebutton_format);
        DateMidnight departure = new DateMidnight().plusDays(21);
        assertEquals(DateTimeFormat.forPattern(format).print(departure),
                text(activity, R.id.departureDateButton));
        assertEquals(DateTimeFormat.forPattern(format).print(departure.plusDays(7)),
                text(activity, R.id.returnDateButton));
        // The infant spinner is expected to have one more position than the passenger spinner (9
        // against 10).
        assertEquals(9, ((Spinner) activity.findViewById(R.id.passengerCountSpinner)).getCount());
        assertEquals(10, ((Spinner) activity.findViewById(R.id.infantPassengerCountSpinner)).getCount());

        View screen = activity.getWindow().getDecorView();
        // The native graphics mode set on the class is what lets draw() produce real pixels at the
        // decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a missing target folder makes
        // FileOutputStream throw.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screenshot.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
