/*
 * Tests search history in two ways: searches saved by the form and picked back through
 * HistoryActivity, and the storage rules of saved ChaserSession files. pick drives the round trip
 * by hand. It clicks the history menu item, builds HistoryActivity from the captured request
 * intent, clicks the row with the wanted origin, and feeds HistoryActivity's result intent back
 * into the form. The tests then check the form's fields, the history rows and the files kept on
 * disk.
 */
package nl.quabeno.lowcost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Collection;

import nl.quabeno.lowcost.util.FileManager;

import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class HistoryTest extends AppTest {

    /** Picks the newest saved search from the origin in the history, and hands the result back. */
    private static HistoryActivity pick(SearchActivity form, String origin) {
        shadowOf(form).clickMenuItem(R.id.menopt_history);
        // Robolectric records the startActivityForResult call instead of starting anything, so the
        // request intent is taken here and the activity is built from it by hand.
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, request.intent).setup().get();
        ListView list = history.getListView();
        int i = 0;
        // Scans from row 0, which the test below shows is the newest search; the loop has no
        // bound, so the origin must be in the list.
        while (!((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.history_origin))
                .getText().toString().equals(origin)) {
            i++;
        }
        list.performItemClick(list, i, list.getItemIdAtPosition(i));
        // Hands the picked row's result intent to the form as its activity result; this is what
        // fills the form's fields.
        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        return history;
    }

    @Test
    public void pickingASavedSearchFillsTheForm() throws Exception {
        SearchActivity activity = launchSearch();
        ChaserSession roundTrip = session(search(activity, "AMS", "BCN"));
        ((CheckBox) activity.findViewById(R.id.twowayCheckbox)).performClick();
        // The two-way box was clicked between the searches, so this second search is one-way, as
        // the last assert on the box confirms.
        ChaserSession oneWay = session(search(activity, "EIN", "Barcelona Girona (GRO)"));

        // A fresh form, so anything filled in afterwards can only come from the picked history
        // entry.
        SearchActivity form = launchSearch();
        HistoryActivity history = pick(form, "EIN");
        ListView list = history.getListView();
        assertTrue(list.getCount() >= 2);

        // Row 0 is the EIN search made last, so newest comes first; the row shows only the code
        // GRO from the typed destination text.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("EIN", ((TextView) newest.findViewById(R.id.history_origin)).getText().toString());
        assertEquals("GRO", ((TextView) newest.findViewById(R.id.history_destination)).getText().toString());
        assertEquals(DateTimeFormat.forPattern(history.getString(R.string.history_dateFormat))
                        .print(oneWay.getDepartureDate()),
                ((TextView) newest.findViewById(R.id.history_departureDate)).getText().toString());
        View older = list.getAdapter().getView(1, null, list);
        assertEquals("BCN", ((TextView) older.findViewById(R.id.history_destination)).getText().toString());
        // The older round trip row also shows its return date.
        assertEquals(DateTimeFormat.forPattern(history.getString(R.string.history_dateFormat))
                        .print(roundTrip.getReturnDate()),
                ((TextView) older.findViewById(R.id.history_returnDate)).getText().toString());

        assertTrue(history.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        assertEquals("EIN", text(form, R.id.departureAutoComplete));
        assertEquals("Barcelona Girona (GRO)", text(form, R.id.destinationAutoComplete));
        // The box ends up unchecked because the picked search was one-way.
        assertFalse(((CheckBox) form.findViewById(R.id.twowayCheckbox)).isChecked());
    }

    @Test
    public void pickingASavedSearchSetsMoreOptionsFromIt() throws Exception {
        // The first search is one-way EIN to DUB with default options; the box is then clicked
        // back to two-way, and AMS to BCN is searched with extra passengers and alternative
        // airports, so the two picks must set More options differently.
        SearchActivity form = launchSearch();
        ((CheckBox) form.findViewById(R.id.twowayCheckbox)).performClick();
        search(form, "EIN", "DUB");
        ((CheckBox) form.findViewById(R.id.twowayCheckbox)).performClick();
        SearchActivityTest.choosePassengers(form, 2, 1, 1);
        type(form, R.id.alternativeDepartureAutoComplete, "GRO");
        type(form, R.id.alternativeDestinationAutoComplete, "RTM");
        ChaserSession multiCity = session(search(form, "AMS", "BCN"));

        pick(form, "EIN");
        // Picking the plain EIN search clears the advanced options left over from the AMS setup.
        assertFalse(((CheckBox) form.findViewById(R.id.moreOptionsButton)).isChecked());
        assertEquals("", text(form, R.id.alternativeDepartureAutoComplete));
        // Searching again proves the defaults were restored: one passenger, no children or
        // infants, and one leg in the request JSON.
        ChaserSession oneWay = session(search(form, "EIN", "DUB"));
        assertEquals(1, oneWay.getPassengers());
        assertEquals(0, oneWay.getChildren() + oneWay.getInfants());
        assertEquals(1, oneWay.getRequestJson().getJSONArray("legs").length());

        pick(form, "AMS");
        assertTrue(((CheckBox) form.findViewById(R.id.moreOptionsButton)).isChecked());
        assertEquals(View.VISIBLE, form.findViewById(R.id.search_layout_advanced_options_table).getVisibility());
        assertEquals("1", ((Spinner) form.findViewById(R.id.infantPassengerCountSpinner)).getSelectedItem());
        assertEquals("RTM", text(form, R.id.alternativeDestinationAutoComplete));
        // The repeated AMS search equals the saved multi-city one, so every option came back from
        // history.
        assertEquals(multiCity, session(search(form, "AMS", "BCN")));
    }

    @Test
    public void savedSessionsReadBackKeepTwentyAndReplaceTwins() throws Exception {
        // Any launched activity serves as the context for file storage.
        Activity context = launch().get();
        FileManager files = FileManager.getInstance(context);
        // 22 saves on distinct departure days leave only 20 files, so the store keeps at most
        // twenty.
        for (int i = 0; i < 22; i++) {
            ChaserSession session = new ChaserSession();
            session.setOrigin("AMS");
            session.setDestination("DUB");
            session.setDepartureDate(session.getDepartureDate().plusDays(i));
            session.setSessionID("day" + i);
            session.save(context);
        }
        assertEquals(20, files.getChaserSessionFiles().size());

        // The twin equals the day-21 session apart from the spelling of its airports and the
        // alternative origin, and its file comes back equal; saving it again under a new ID then
        // removes twin.xml while the count stays at 20, so an equal session replaces the saved
        // one.
        ChaserSession twin = new ChaserSession();
        twin.setOrigin("Amsterdam Schiphol (AMS)");
        twin.setDestination("dub");
        twin.setDepartureDate(twin.getDepartureDate().plusDays(21));
        twin.setAlternativeOrigin("STN");
        twin.setSessionID("twin");
        twin.save(context);
        // Reads the file from the directory the other session files live in; the session ID is not
        // restored from the content, so it comes back null.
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

        // A truncated file placed in the same directory must not stop a later save from going
        // through.
        java.nio.file.Files.write(new File(kept.iterator().next().getParentFile(), "cut.xml").toPath(),
                "<chaserSession><origin>AM".getBytes());
        twin.setSessionID("afterCut");
        twin.save(context);
        assertTrue(files.getChaserSessionFiles().stream().anyMatch(f -> f.getName().equals("afterCut.xml")));
    }
}
