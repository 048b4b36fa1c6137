package nl.quabeno.lowcost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Collection;

import nl.quabeno.lowcost.util.FileManager;

import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class HistoryTest extends AppTest {

    @Test
    public void pickingASavedSearchFillsTheForm() throws Exception {
        SearchActivity activity = launchSearch();
        ChaserSession roundTrip = (ChaserSession) search(activity, "AMS", "BCN").getSerializableExtra("session");
        ((CheckBox) activity.findViewById(R.id.twowayCheckbox)).performClick();
        ChaserSession oneWay = (ChaserSession) search(activity, "EIN", "Barcelona Girona (GRO)")
                .getSerializableExtra("session");

        SearchActivity form = launchSearch();
        shadowOf(form).clickMenuItem(R.id.menopt_history);
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, request.intent).setup().get();
        ListView list = history.getListView();
        assertTrue(list.getCount() >= 2);

        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("EIN", ((TextView) newest.findViewById(R.id.history_origin)).getText().toString());
        assertEquals("GRO", ((TextView) newest.findViewById(R.id.history_destination)).getText().toString());
        assertEquals(DateTimeFormat.forPattern(history.getString(R.string.history_dateFormat))
                        .print(oneWay.getDepartureDate()),
                ((TextView) newest.findViewById(R.id.history_departureDate)).getText().toString());
        View older = list.getAdapter().getView(1, null, list);
        assertEquals("BCN", ((TextView) older.findViewById(R.id.history_destination)).getText().toString());
        assertEquals(DateTimeFormat.forPattern(history.getString(R.string.history_dateFormat))
                        .print(roundTrip.getReturnDate()),
                ((TextView) older.findViewById(R.id.history_returnDate)).getText().toString());

        list.performItemClick(newest, 0, list.getItemIdAtPosition(0));
        assertTrue(history.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(history).getResultIntent());

        assertEquals("EIN", text(form, R.id.departureAutoComplete));
        assertEquals("Barcelona Girona (GRO)", text(form, R.id.destinationAutoComplete));
        assertFalse(((CheckBox) form.findViewById(R.id.twowayCheckbox)).isChecked());
    }

    @Test
    public void savedSessionsReadBackKeepTwentyAndReplaceTwins() throws Exception {
        Activity context = launch().get();
        FileManager files = FileManager.getInstance(context);
        for (int i = 0; i < 22; i++) {
            ChaserSession session = new ChaserSession();
            session.setOrigin("AMS");
            session.setDestination("DUB");
            session.setDepartureDate(session.getDepartureDate().plusDays(i));
            session.setSessionID("day" + i);
            session.save(context);
        }
        assertEquals(20, files.getChaserSessionFiles().size());

        ChaserSession twin = new ChaserSession();
        twin.setOrigin("Amsterdam Schiphol (AMS)");
        twin.setDestination("dub");
        twin.setDepartureDate(twin.getDepartureDate().plusDays(21));
        twin.setAlternativeOrigin("STN");
        twin.setSessionID("twin");
        twin.save(context);
        ChaserSession copy = ChaserSession.getSessionFromFile(new File(files.getChaserSessionFiles().iterator().next()
                .getParentFile(), "twin.xml"));
        assertEquals(twin, copy);
        assertEquals("STN", copy.getAlternativeOrigin());
        assertEquals(null, copy.getSessionID());

        twin.setSessionID("again");
        twin.save(context);
        Collection<File> kept = files.getChaserSessionFiles();
        assertEquals(20, kept.size());
        assertTrue(kept.stream().anyMatch(f -> f.getName().equals("again.xml")));
        assertFalse(kept.stream().anyMatch(f -> f.getName().equals("twin.xml")));
    }
}
