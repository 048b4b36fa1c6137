/*
 * Tests smaller app parts that need no search flow. It checks the pixels AspectScaledBackground
 * draws. It checks how HTTPHelper reads plain, gzipped and missing pages from a local HttpServer.
 * It also checks the route and time summaries an Offer builds from its flight string.
 */
package nl.quabeno.lowcost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aspectScaledBackgroundFillsTheCentredSquare() {
        // On a 200x100 canvas the centred square spans x 50 to 150, so the centre and points near
        // its corners (65,15 and 135,85) are filled while x 45 and 155 stay transparent.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        new AspectScaledBackground(RuntimeEnvironment.getApplication(), R.drawable.ic_tab_results)
                .draw(new Canvas(bitmap));

        int blue = bitmap.getPixel(100, 50);
        assertEquals(0xff2196f3, blue);
        assertEquals(blue, bitmap.getPixel(65, 15));
        assertEquals(blue, bitmap.getPixel(135, 85));
        assertEquals(0, bitmap.getPixel(45, 50));
        assertEquals(0, bitmap.getPixel(155, 50));
    }

    @Test
    public void httpHelperReadsPagesPlainAndGzipped() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/plain", exchange -> {
            // Non-ASCII text checks that the body is decoded as UTF-8.
            byte[] body = "plain page, Düsseldorf".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/packed", exchange -> {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            // try-with-resources closes the gzip stream before size() is read, so the trailer is
            // written and the sent length matches the body.
            try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                gzip.write("packed page".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, packed.size());
            exchange.getResponseBody().write(packed.toByteArray());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("plain page, Düsseldorf", HTTPHelper.HTTPGet(base + "/plain"));
            assertEquals("packed page", HTTPHelper.HTTPGet(base + "/packed"));
            // No context serves /missing, so the server answers 404 and the helper gives null
            // instead of throwing.
            assertNull(HTTPHelper.HTTPGet(base + "/missing"));
            try (InputStream stream = HTTPHelper.HttpGetStream(base + "/packed")) {
                assertEquals("packed page", HTTPHelper.streamToString(stream, "UTF-8"));
            }
            assertNull(HTTPHelper.HttpGetStream(base + "/missing"));
        } finally {
            // Stopping in finally frees the port even when an assert fails.
            server.stop(0);
        }
    }

    @Test
    public void offerTravelStrings() {
        Offer offer = new Offer(
                "IB202701070620202701070850AMSMAD-IB202701071010202701071125MADBCN+HV202701142110202701142330BCNAMS",
                "tv-400-EUR", "https://seller.example/a", "IB3123-IB1700+HV5134", "150-75+140", 2,
                new ArrayList<Link>());
        // Pins the 24-hour clock setting so the times print as 06:20 rather than in 12-hour form.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.TIME_12_24, "24");

        // The outbound part joins two flights with a dash, so the summary names the route ends and
        // one stop; the part after the plus is a single return flight.
        assertEquals("AMS-BCN (1)", offer.getToTravelString());
        assertEquals("BCN-AMS", offer.getReturnTravelString());
        assertEquals("06:20 - 11:25", offer.getToTravelTimeString(RuntimeEnvironment.getApplication()));
        assertEquals("21:10 - 23:30", offer.getReturnTravelTimeString(RuntimeEnvironment.getApplication()));
    }
}
