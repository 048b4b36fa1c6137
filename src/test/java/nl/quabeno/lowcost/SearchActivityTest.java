/*
 * Drives SearchActivity under Robolectric as a user would: typing in the airport fields, picking
 * dates in the date-picker dialog, ticking the two-way and more-options boxes, choosing passenger
 * counts and submitting. It then checks field errors, toasts, dialogs, the results Intent and the
 * saved session. The private helpers find dialogs by their fragment tags and poll with waitFor,
 * because suggestions, dialogs and started activities only appear after the search round trip.
 * Several tests rely on the order of their steps, each fixing the previous failure so that the
 * next check is reached.
 */
package nl.quabeno.lowcost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;

import nl.quabeno.lowcost.util.AsyncHttpHelper;
import nl.quabeno.lowcost.util.FileManager;

import org.joda.time.DateMidnight;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends AppTest {

    /**
     * Formats with the app's own button pattern resource, so the asserts track whatever pattern
     * and locale the buttons use.
     */
    private static String date(SearchActivity activity, DateMidnight date) {
        return DateTimeFormat.forPattern(activity.getString(R.string.datebutton_format)).print(date);
    }

    /**
     * Clicks the button, then flushes pending fragment transactions so the tagged picker fragment
     * and its dialog exist. It then sets the date and confirms with the positive button.
     */
    private static void pickDate(SearchActivity activity, int button, DateMidnight date) {
        activity.findViewById(button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("datePickerDialogTag")).getDialog();
        // Joda months run 1 to 12, while the picker's run 0 to 11, hence the minus one.
        dialog.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /**
     * Opens the advanced options only when they are closed, because another click would hide them.
     * Adult spinner position 0 means one adult, hence adults - 1, while the child and infant
     * positions equal their counts.
     */
    static void choosePassengers(SearchActivity activity, int adults, int children, int infants) {
        CheckBox moreOptions = activity.findViewById(R.id.moreOptionsButton);
        if (!moreOptions.isChecked()) {
            moreOptions.performClick();
        }
        ((Spinner) activity.findViewById(R.id.adultPassengerCountSpinner)).setSelection(adults - 1);
        ((Spinner) activity.findViewById(R.id.childPassengerCountSpinner)).setSelection(children);
        ((Spinner) activity.findViewById(R.id.infantPassengerCountSpinner)).setSelection(infants);
    }

    private static AlertDialog suggestionDialog(SearchActivity activity) {
        DialogFragment[] dialog = new DialogFragment[1];
        // The one-element array lets the lambda hand back the fragment it found. A non-null
        // getDialog() is also required, because a DialogFragment can be attached before its dialog
        // has been created.
        waitFor(() -> (dialog[0] = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("suggestionDialogTag")) != null && dialog[0].getDialog() != null);
        return (AlertDialog) dialog[0].getDialog();
    }

    private static String toastAfterSearch(SearchActivity activity, String from, String to) {
        // Clearing the recorded toasts first stops getLatestToast() from returning a toast left by
        // an earlier search.
        ShadowToast.reset();
        submit(activity, from, to);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void suggestsAirportsFromThreeLettersAndHidesKeyboardOnPick() throws Exception {
        SearchActivity activity = launchSearch();
        AutoCompleteTextView field = activity.findViewById(R.id.destinationAutoComplete);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Two letters are expected to give no suggestions at all, not even an empty adapter.
        type(activity, R.id.destinationAutoComplete, "lo");
        waitFor(() -> true);
        assertNull(field.getAdapter());

        type(activity, R.id.destinationAutoComplete, "lon");
        // The keyboard is shown first so that the final assert proves the item click hid it.
        imm.showSoftInput(field, 0);
        waitFor(field::isPopupShowing);
        // "lon" is expected to match two airports, with Gatwick first.
        assertEquals(2, field.getAdapter().getCount());
        assertEquals("London Gatwick (LGW)", field.getAdapter().getItem(0));

        // The listener is called directly with a null parent, so it must not rely on its
        // AdapterView argument.
        field.getOnItemClickListener().onItemClick(null, field, 0, 0);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void departureDateMovesReturnDateAlongAndReturnDateMovesAlone() throws Exception {
        SearchActivity activity = launchSearch();
        DateMidnight departure = new DateMidnight().plusDays(30);

        pickDate(activity, R.id.departureDateButton, departure);
        assertEquals(date(activity, departure), text(activity, R.id.departureDateButton));
        // Picking a departure is expected to set the return a week later.
        assertEquals(date(activity, departure.plusDays(7)), text(activity, R.id.returnDateButton));

        // Picking a return leaves the departure unchanged.
        pickDate(activity, R.id.returnDateButton, departure.plusDays(3));
        assertEquals(date(activity, departure), text(activity, R.id.departureDateButton));
        assertEquals(date(activity, departure.plusDays(3)), text(activity, R.id.returnDateButton));

        DateTimeZone zone = DateTimeZone.getDefault();
        // In this zone the first two picks lie on either side of the switch to summer time, so
        // their gap measured in milliseconds is one hour short of seven days. The last assert
        // still expects a return a full seven days after the new departure.
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Amsterdam"));
        try {
            pickDate(activity, R.id.departureDateButton, new DateMidnight(2027, 3, 25));
            pickDate(activity, R.id.returnDateButton, new DateMidnight(2027, 4, 1));
            pickDate(activity, R.id.departureDateButton, new DateMidnight(2027, 4, 8));
            assertEquals(date(activity, new DateMidnight(2027, 4, 15)), text(activity, R.id.returnDateButton));
        } finally {
            // Restored in finally so that a failure here cannot leave other tests running in a
            // different default zone.
            DateTimeZone.setDefault(zone);
        }
    }

    @Test
    public void twoWayAndMoreOptionsBoxesToggleTheForm() throws Exception {
        SearchActivity activity = launchSearch();
        View table = activity.findViewById(R.id.search_layout_advanced_options_table);
        assertEquals(View.GONE, table.getVisibility());

        ((CheckBox) activity.findViewById(R.id.moreOptionsButton)).performClick();
        assertEquals(View.VISIBLE, table.getVisibility());
        // Opening more options enables the separate adult, child and infant spinners and disables
        // the single passenger spinner. Closing it reverses both.
        assertTrue(activity.findViewById(R.id.adultPassengerCountSpinner).isEnabled());
        assertTrue(activity.findViewById(R.id.infantPassengerCountSpinner).isEnabled());
        assertFalse(activity.findViewById(R.id.passengerCountSpinner).isEnabled());

        ((CheckBox) activity.findViewById(R.id.moreOptionsButton)).performClick();
        assertFalse(activity.findViewById(R.id.adultPassengerCountSpinner).isEnabled());
        assertTrue(activity.findViewById(R.id.passengerCountSpinner).isEnabled());
        assertEquals(View.GONE, table.getVisibility());

        ((CheckBox) activity.findViewById(R.id.twowayCheckbox)).performClick();
        // Unticking two-way is expected to make the return button unclickable and to hide its row
        // with an animation.
        assertFalse(activity.findViewById(R.id.returnDateButton).isClickable());
        assertNotNull(activity.findViewById(R.id.returnDateRow).getAnimation());
        assertEquals(View.GONE, activity.findViewById(R.id.returnDateRow).getVisibility());

        Intent results = search(activity, "AMS", "BCN");
        assertFalse(session(results).isRoundtrip());
        // The default of true makes a missing extra fail, not just a true one.
        assertFalse(results.getBooleanExtra("returnFlight", true));
    }

    @Test
    public void formChecksShowTheirMessages() throws Exception {
        SearchActivity activity = launchSearch();
        TextView departure = activity.findViewById(R.id.departureAutoComplete);
        TextView destination = activity.findViewById(R.id.destinationAutoComplete);

        // With both fields empty, only the departure error is expected, so the departure is
        // checked before the destination.
        activity.onClickSearch(null);
        assertEquals(activity.getString(R.string.error_empty_departure), departure.getError().toString());

        type(activity, R.id.departureAutoComplete, "AMS");
        activity.onClickSearch(null);
        assertEquals(activity.getString(R.string.error_empty_destination), destination.getError().toString());

        type(activity, R.id.destinationAutoComplete, "BCN");
        // A return two days ahead falls before the default departure, which is 21 days ahead on a
        // fresh form, so the dates are expected to mismatch.
        pickDate(activity, R.id.returnDateButton, new DateMidnight().plusDays(2));
        activity.onClickSearch(null);
        assertEquals(activity.getString(R.string.error_date_mismatch), ShadowToast.getTextOfLatestToast());

        pickDate(activity, R.id.returnDateButton, new DateMidnight().plusDays(60));

        // A departure five days in the past is expected to be refused as an invalid date.
        pickDate(activity, R.id.departureDateButton, new DateMidnight().minusDays(5));
        activity.onClickSearch(null);
        assertEquals(activity.getString(R.string.error_invalid_date), ShadowToast.getTextOfLatestToast());

        pickDate(activity, R.id.departureDateButton, new DateMidnight().plusDays(10));
        // This is 5 + 3 + 2 = 10 passengers. Because only an alternative departure is filled in,
        // the missing alternative destination is reported first. The passenger-count toast appears
        // only after EIN fills that field.
        choosePassengers(activity, 5, 3, 2);
        type(activity, R.id.alternativeDepartureAutoComplete, "GRO");
        activity.onClickSearch(null);
        TextView alternativeDestination = activity.findViewById(R.id.alternativeDestinationAutoComplete);
        assertEquals(activity.getString(R.string.error_empty_alternative_destination),
                alternativeDestination.getError().toString());

        type(activity, R.id.alternativeDestinationAutoComplete, "EIN");
        activity.onClickSearch(null);
        assertEquals(activity.getString(R.string.error_too_many_passengers), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void searchSendsChildrenInfantsAndReturnAirportsOnlyFromMoreOptions() throws Exception {
        SearchActivity activity = launchSearch();
        choosePassengers(activity, 2, 1, 1);
        type(activity, R.id.alternativeDepartureAutoComplete, "GRO");
        type(activity, R.id.alternativeDestinationAutoComplete, "RTM");
        JSONObject multiCity = session(search(activity, "AMS", "BCN")).getRequestJson();
        assertEquals(1, multiCity.getInt("children"));
        assertEquals("GRO", multiCity.getJSONArray("legs").getJSONObject(1).getString("from"));

        ((CheckBox) activity.findViewById(R.id.moreOptionsButton)).performClick();
        // After more options is closed, the request is expected to carry one adult, no children or
        // infants and the plain return leg from BCN, even though the spinners and fields still
        // hold values.
        JSONObject plain = session(search(activity, "AMS", "BCN")).getRequestJson();
        assertEquals(1, plain.getInt("adults"));
        assertEquals(0, plain.getInt("children"));
        assertEquals(0, plain.getInt("infants"));
        assertEquals("BCN", plain.getJSONArray("legs").getJSONObject(1).getString("from"));

        ((CheckBox) activity.findViewById(R.id.moreOptionsButton)).performClick();
        // With more options reopened but both alternative fields empty, the alternative origin is
        // expected to be null rather than empty text, and the return leg to start from BCN again.
        type(activity, R.id.alternativeDepartureAutoComplete, "");
        type(activity, R.id.alternativeDestinationAutoComplete, "");
        ChaserSession withoutReturnAirports = session(search(activity, "AMS", "BCN"));
        assertEquals(1, withoutReturnAirports.getChildren());
        assertNull(withoutReturnAirports.getAlternativeOrigin());
        assertEquals("BCN", withoutReturnAirports.getRequestJson().getJSONArray("legs").getJSONObject(1).getString("from"));
    }

    @Test
    public void searchOpensResultsWithSessionAndSavesIt() throws Exception {
        SearchActivity activity = launchSearch();
        // choosePassengers(3, 0, 2) is expected to give getPassengers() 3, so that getter counts
        // adults only, not all 5 travellers.
        choosePassengers(activity, 3, 0, 2);

        Intent results = search(activity, "Amsterdam Schiphol (AMS)", "BCN - Barcelona");

        assertEquals(ResultTabFragment.class.getName(), results.getComponent().getClassName());
        ChaserSession session = session(results);
        assertEquals(session.getSessionID(), results.getStringExtra("SearchID"));
        assertEquals(3, session.getPassengers());
        assertEquals("BCN - Barcelona", session.getDestination());
        // Takes the first file found, so this relies on this search's session being the only one
        // saved.
        File saved = FileManager.getInstance(activity).getChaserSessionFiles().iterator().next();
        assertEquals(session.getSessionID() + ".xml", saved.getName());
        assertEquals(session, ChaserSession.getSessionFromFile(saved));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheSearch() throws Exception {
        SearchActivity activity = launchSearch();
        submit(activity, "AMS", "BCN");
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment progress = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SearchStarterDialog");
        assertTrue(progress.getDialog().isShowing());

        ((DialogInterface.OnCancelListener) progress).onCancel(progress.getDialog());
        // Waits 1.5 s of wall-clock time so that an uncancelled search would have had time to open
        // the results before the assert.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The second half cancels a progress dialog that was restored by recreate(). It passes as
        // long as that onCancel call does not throw.
        ActivityController<SearchActivity> controller =
                org.robolectric.Robolectric.buildActivity(SearchActivity.class).setup();
        submit(controller.get(), "AMS", "BCN");
        SearchActivity rotated = controller.recreate().get();
        DialogFragment restored = (DialogFragment) rotated.getSupportFragmentManager()
                .findFragmentByTag("SearchStarterDialog");
        ((DialogInterface.OnCancelListener) restored).onCancel(restored.getDialog());
    }

    @Test
    public void serverErrorsShowTheirMessages() throws Exception {
        SearchActivity activity = launchSearch();
        assertEquals(activity.getString(R.string.error_departure_airport), toastAfterSearch(activity, "XQZ", "BCN"));
        assertEquals(activity.getString(R.string.error_destination_airport), toastAfterSearch(activity, "AMS", "QQQ"));
        // The label's code in parentheses makes both fields name the same airport.
        assertEquals(activity.getString(R.string.error_same_airport),
                toastAfterSearch(activity, "AMS", "Amsterdam Schiphol (AMS)"));

        // 5 adults and 5 children are 10 passengers. Later, 1 adult with 2 infants means more
        // babies than adults.
        choosePassengers(activity, 5, 5, 0);
        assertEquals(activity.getString(R.string.error_number_of_passengers), toastAfterSearch(activity, "AMS", "BCN"));
        choosePassengers(activity, 1, 0, 2);
        assertEquals(activity.getString(R.string.error_more_babies_than_adults),
                toastAfterSearch(activity, "AMS", "BCN"));

        // A status code the activity has no message for is expected to show the raw number, here
        // #99, in the toast.
        activity.onSearchResponse(new JSONObject().put("statusCode", 99));
        assertEquals("Server gaf foutcode terug: #99", ShadowToast.getTextOfLatestToast());

        SearchActivity offline = launchSearch();
        submit(offline, "AMS", "BCN");
        offline.getSupportFragmentManager().executePendingTransactions();
        // The cancelAll filter is used only to capture the JSON request in flight. The assignment
        // stores it, and the comparison with null is then false, so nothing is cancelled there.
        Request<?>[] sent = new Request<?>[1];
        AsyncHttpHelper.getQueue().cancelAll(request -> request instanceof JsonObjectRequest && (sent[0] = request) == null);
        // A NoConnectionError is delivered by hand to act as a lost connection. Cancelling
        // afterwards keeps Volley from also delivering the real response.
        sent[0].deliverError(new NoConnectionError());
        sent[0].cancel();
        offline.getSupportFragmentManager().executePendingTransactions();
        // After a failed connection, the generic error toast is expected and the progress dialog
        // must be gone.
        assertEquals(offline.getString(R.string.unknown_server_error), ShadowToast.getTextOfLatestToast());
        assertNull(offline.getSupportFragmentManager().findFragmentByTag("SearchStarterDialog"));
    }

    @Test
    public void didYouMeanChoiceSearchesAgainAndCancelMarksTheField() throws Exception {
        SearchActivity activity = launchSearch();
        submit(activity, "Amsterdm", "BCN");
        // Declining the suggestion is expected to leave a departure error on the field instead of
        // searching.
        suggestionDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertEquals(activity.getString(R.string.error_departure_airport),
                ((TextView) activity.findViewById(R.id.departureAutoComplete)).getError().toString());

        activity.onClickSearch(null);
        // Accepting the suggestion is expected to fill in the suggested label and search again
        // without another click.
        suggestionDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("Amsterdam Schiphol (AMS)", text(activity, R.id.departureAutoComplete));
        Intent[] started = new Intent[1];
        // The repeated search finishes asynchronously, so the started activity is polled for
        // rather than read once.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ResultTabFragment.class.getName(), started[0].getComponent().getClassName());

        // "London" matches two airports, so a list dialog with two items is expected.
        type(activity, R.id.destinationAutoComplete, "London");
        activity.onClickSearch(null);
        AlertDialog list = suggestionDialog(activity);
        assertEquals(2, list.getListView().getCount());
        // Picking item 1 is expected to put Stansted's label in the field and to search with that
        // label as the destination.
        shadowOf(list).clickOnItem(1);
        assertEquals("London Stansted (STN)", text(activity, R.id.destinationAutoComplete));
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("London Stansted (STN)",
                session(started[0]).getDestination());
    }

    @Test
    public void menuOpensAboutFeedbackHistoryAndPrivacy() throws Exception {
        SearchActivity activity = launchSearch();

        shadowOf(activity).clickMenuItem(R.id.menopt_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // Robolectric does not run started Intents, so the about Intent is built into its own
        // activity to read the text shown there.
        AboutActivity aboutActivity = org.robolectric.Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about text is expected to be the first child of the content view.
        TextView aboutText = (TextView) ((ViewGroup) aboutActivity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(aboutText.getText().toString().startsWith(activity.getString(R.string.app_name)));

        shadowOf(activity).clickMenuItem(R.id.menopt_feedback);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());

        shadowOf(activity).clickMenuItem(R.id.menopt_history);
        // History is expected to be started for a result, unlike the other entries.
        assertEquals(HistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.menopt_privacy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(activity.getString(R.string.privacy_url), privacy.getDataString());
    }

    @Test
    public void rotationKeepsSessionAndMoreOptions() throws Exception {
        ActivityController<SearchActivity> controller =
                org.robolectric.Robolectric.buildActivity(SearchActivity.class).setup();
        DateMidnight departure = new DateMidnight().plusDays(40);
        pickDate(controller.get(), R.id.departureDateButton, departure);
        ((CheckBox) controller.get().findViewById(R.id.moreOptionsButton)).performClick();
        ((CheckBox) controller.get().findViewById(R.id.twowayCheckbox)).performClick();

        // The state set above on the old instance must come back in the recreated one.
        SearchActivity rotated = controller.recreate().get();

        assertEquals(date(rotated, departure), text(rotated, R.id.departureDateButton));
        assertEquals(date(rotated, departure.plusDays(7)), text(rotated, R.id.returnDateButton));
        assertEquals(View.VISIBLE,
                rotated.findViewById(R.id.search_layout_advanced_options_table).getVisibility());
        assertTrue(rotated.findViewById(R.id.adultPassengerCountSpinner).isEnabled());
        // The unticked two-way box must stay unticked, with its row hidden and its button
        // unclickable, not just reset to the layout defaults.
        assertFalse(((CheckBox) rotated.findViewById(R.id.twowayCheckbox)).isChecked());
        assertFalse(rotated.findViewById(R.id.returnDateRow).isShown());
        assertFalse(rotated.findViewById(R.id.returnDateButton).isClickable());

        ((CheckBox) rotated.findViewById(R.id.twowayCheckbox)).performClick();
        // Ticking it again is expected to show the row and make the button clickable.
        assertTrue(rotated.findViewById(R.id.returnDateRow).isShown());
        assertTrue(rotated.findViewById(R.id.returnDateButton).isClickable());
    }
}
