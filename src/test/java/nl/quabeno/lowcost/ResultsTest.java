/*
 * Drives the results screen, ResultTabFragment, end to end against FareApiStub. Each test runs a
 * search from the search screen, builds the results activity from the intent that search started,
 * and waits for the offers to come in. Helpers read the shown list without its footer, switch tab
 * pages (list 0, filters 1, sort 2), click filter rows and labelled buttons, and open an offer's
 * detail view. After each UI action, waitFor(() -> true) only idles the main looper once, so
 * queued work runs before the asserts.
 */
package nl.quabeno.lowcost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ResultsTest extends AppTest {

    /** Searches on the search screen and opens the results screen with what it started. */
    private static ActivityController<ResultTabFragment> results(String from, String to) throws Exception {
        // Robolectric only records the intent the search screen starts, so the results activity is
        // built from that intent here.
        Intent intent = search(launchSearch(), from, to);
        ActivityController<ResultTabFragment> controller =
                Robolectric.buildActivity(ResultTabFragment.class, intent).setup();
        waitFor(() -> true);
        return controller;
    }

    private static void waitForAllSellers(ResultTabFragment activity) {
        // Done once the target is above 1 and progress has reached it, so a start state where
        // value equals target is not taken as the end.
        waitFor(() -> activity.getProgressTarget() > 1
                && activity.getProgressValue() == activity.getProgressTarget());
    }

    private static ListView list(ResultTabFragment activity) {
        return activity.findViewById(R.id.resultList);
    }

    private static List<Offer> shown(ResultTabFragment activity) {
        ListView list = list(activity);
        List<Offer> offers = new ArrayList<>();
        // Subtracts footers so the footer row is never cast to Offer; this relies on the footer
        // coming after all offers.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            offers.add((Offer) list.getAdapter().getItem(i));
        }
        return offers;
    }

    private static String footer(ResultTabFragment activity) {
        return ((TextView) activity.findViewById(R.id.resultfooter_summary)).getText().toString();
    }

    private static void showPage(ResultTabFragment activity, int page) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(page);
        waitFor(() -> true);
    }

    private static int currentPage(ResultTabFragment activity) {
        return ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTab();
    }

    private static void clickFilter(ResultTabFragment activity, int group, int child) {
        ExpandableListView filters = activity.findViewById(R.id.filter_list);
        filters.expandGroup(group);
        filters.performItemClick(filters,
                filters.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        waitFor(() -> true);
    }

    /** Clicks the button with the given label on the shown pages. */
    private static void clickButton(ResultTabFragment activity, int label) {
        // Looks through every touchable view in the window, not one page, and clicks the first
        // whose text equals the label; get() throws if none matches.
        activity.findViewById(R.id.filter_list).getRootView().getTouchables().stream()
                .filter(view -> view instanceof TextView && ((TextView) view).getText().toString()
                        .equals(activity.getString(label)))
                .findFirst().get().performClick();
        waitFor(() -> true);
    }

    /** Opens the details of the first offer shown that matches the outbound and return flight counts. */
    private static Offer openDetails(ResultTabFragment activity, int outboundFlights, String returnAirline) {
        List<Offer> offers = shown(activity);
        for (int i = 0; i < offers.size(); i++) {
            Offer offer = offers.get(i);
            // Matches on the outbound flight count and on the first return flight's airline code.
            if (offer.getToFlights().size() == outboundFlights
                    && offer.getReturnFlights().get(0).getAirline().equals(returnAirline)) {
                list(activity).performItemClick(list(activity), i, i);
                waitFor(() -> true);
                return offer;
            }
        }
        throw new AssertionError("No such offer");
    }

    private static int detailPage(ResultTabFragment activity) {
        return ((ViewFlipper) activity.findViewById(R.id.detailFlipper)).getDisplayedChild();
    }

    @Test
    public void fetchesProgressAndOffersIntoTheList() throws Exception {
        ResultTabFragment activity = results("AMS", "BCN").get();
        ProgressBar progress = activity.findViewById(R.id.resultsProgress);
        // Before the first seller answers, the bar is indeterminate.
        assertTrue(progress.isIndeterminate());

        waitFor(() -> !shown(activity).isEmpty());
        // The first batch holds 2 offers, and the bar turns determinate once results arrive.
        assertEquals(2, shown(activity).size());
        assertFalse(progress.isIndeterminate());

        waitForAllSellers(activity);
        // With every seller in, 20 offers are shown and the bar's max is 30.
        assertEquals(20, shown(activity).size());
        assertEquals(30, progress.getMax());
        // Idling one second of looper time lets delayed progress updates land before the value is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(30, progress.getProgress());
        assertEquals("Barcelona El Prat", activity.getFullAirportName("BCN"));
        assertEquals("Transavia", activity.getFullAirlineName("HV"));
    }

    @Test
    public void searchStoppedMidwayGoesOnWhenTheScreenComesBack() throws Exception {
        ActivityController<ResultTabFragment> controller = results("AMS", "BCN");
        waitFor(() -> !shown(controller.get()).isEmpty());
        // Stopping the screen mid-search and bringing it back must still end with all 20 offers.
        controller.pause().stop();
        controller.restart().resume();
        waitForAllSellers(controller.get());
        assertEquals(20, shown(controller.get()).size());
    }

    @Test
    public void searchWithoutOffersEndsInNoFlightsDialog() throws Exception {
        // This route yields no offers, so the screen shows the no-flights dialog under the tag
        // noFlightsFoundDialogTag.
        ResultTabFragment activity = results("AMS", "OSL").get();
        DialogFragment[] dialog = new DialogFragment[1];
        // Waits for both the fragment and its dialog, since a DialogFragment can be found before
        // its dialog has been created.
        waitFor(() -> (dialog[0] = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("noFlightsFoundDialogTag")) != null && dialog[0].getDialog() != null);
        assertTrue(shown(activity).isEmpty());

        ((AlertDialog) dialog[0].getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // The dialog's OK button finishes the results screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowsShowPriceLogoTimesAndRouteWithFooterCount() throws Exception {
        ResultTabFragment activity = results("AMS", "BCN").get();
        waitForAllSellers(activity);

        ListView list = list(activity);
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is the cheapest offer, priced per person.
        assertEquals("€163 p.p.", ((TextView) row.findViewById(R.id.priceLabel)).getText().toString());
        assertEquals(R.drawable.airline_hv,
                shadowOf(((ImageView) row.findViewById(R.id.airlineImage)).getDrawable()).getCreatedFromResId());
        assertEquals("07:10 – 09:25", ((TextView) row.findViewById(R.id.timeview_outbound)).getText().toString());
        assertEquals("AMS – BCN, direct", ((TextView) row.findViewById(R.id.travelview_outbound)).getText().toString());
        assertEquals("21:10 – 23:30", ((TextView) row.findViewById(R.id.timeview_inbound)).getText().toString());
        assertEquals("20 of 20 flights shown", footer(activity));
        // The footer sits at position 20 after the 20 offers, and clicking it leaves the detail
        // view closed.
        list.performItemClick(activity.findViewById(R.id.result_footer), 20, 20);
        assertEquals(0, detailPage(activity));

        showPage(activity, 1);
        // The first filter in group 0 cuts the list to 11 of 20 offers; the footer still counts
        // against all 20.
        clickFilter(activity, 0, 0);
        View stopRow = list.getAdapter().getView(0, null, list);
        assertEquals("AMS – BCN, 1 stop(s)", ((TextView) stopRow.findViewById(R.id.travelview_outbound)).getText().toString());
        assertEquals(R.drawable.airline_multi,
                shadowOf(((ImageView) stopRow.findViewById(R.id.airlineImage)).getDrawable()).getCreatedFromResId());
        assertEquals("11 of 20 flights shown", footer(activity));
    }

    @Test
    public void detailsShowFlightsLayoversSellersAndLinks() throws Exception {
        ResultTabFragment activity = results("AMS", "BCN").get();
        waitForAllSellers(activity);

        Offer offer = openDetails(activity, 2, "KL");
        assertEquals(1, detailPage(activity));
        ViewGroup outbound = activity.findViewById(R.id.flightlist_outbound).findViewById(R.id.flightListingContainer);
        // Two outbound flights give three rows: flight, layover, flight.
        assertEquals(3, outbound.getChildCount());
        String layover = ((TextView) outbound.getChildAt(1).findViewById(R.id.flightdetail_stoptime)).getText().toString();
        // Two layover lengths are accepted, since which matching offer is shown first is not
        // pinned down here.
        assertTrue(layover, layover.equals("Layover 1 h 20 min") || layover.equals("Layover 2 h 30 min"));
        assertEquals("Amsterdam Schiphol",
                ((TextView) outbound.getChildAt(0).findViewById(R.id.flight_origin)).getText().toString());
        View inbound = activity.findViewById(R.id.flightlist_inbound);
        assertEquals(View.VISIBLE, inbound.getVisibility());
        TextView returnAirline = inbound.findViewById(R.id.flight_airline);
        assertEquals("KLM", returnAirline.getText().toString());

        ViewGroup sellers = activity.findViewById(R.id.offererContainer);
        // Two sellers are listed; the second shows an empty price.
        assertEquals(2, sellers.getChildCount());
        assertEquals("BudgetTickets", ((TextView) sellers.getChildAt(0).findViewById(R.id.offerer_name)).getText().toString());
        assertEquals("KLM.com", ((TextView) sellers.getChildAt(1).findViewById(R.id.offerer_name)).getText().toString());
        assertEquals("", ((TextView) sellers.getChildAt(1).findViewById(R.id.offerer_price)).getText().toString());

        // Clicking a seller opens the offer's first URL with ACTION_VIEW.
        sellers.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(offer.getUrl()[0], opened.getDataString());

        // Back closes the detail view first instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(0, detailPage(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void filtersNarrowTheListAndResetShowsAll() throws Exception {
        ResultTabFragment activity = results("AMS", "BCN").get();
        waitForAllSellers(activity);
        showPage(activity, 1);

        // A filter click toggles, so clicking the same child again undoes it.
        clickFilter(activity, 0, 1);
        assertEquals(9, shown(activity).size());
        clickFilter(activity, 0, 1);

        // With no offers shown, the list still counts one row: the footer.
        clickFilter(activity, 1, 1);
        assertTrue(shown(activity).isEmpty());
        assertEquals(1, list(activity).getCount());
        // Child 0 of a group brings back all 20 offers after that group's narrowing.
        clickFilter(activity, 1, 0);
        assertEquals(20, shown(activity).size());

        clickFilter(activity, 2, 1);
        assertTrue(shown(activity).isEmpty());
        clickFilter(activity, 2, 0);
        ExpandableListView filters = activity.findViewById(R.id.filter_list);
        // The airline children are searched from index 2 until the one for code KL; excluding it
        // leaves 12 offers, none with KL as airline.
        int klm = 2;
        while (!filters.getExpandableListAdapter().getChild(2, klm).equals("KL")) {
            klm++;
        }
        clickFilter(activity, 2, klm);
        assertEquals(12, shown(activity).size());
        for (Offer offer : shown(activity)) {
            assertFalse(offer.getAirline().equals("KL"));
        }
        clickFilter(activity, 2, 0);

        // Group 3's first child leaves 12 offers, and group 4's second child then leaves 3.
        clickFilter(activity, 3, 0);
        assertEquals(12, shown(activity).size());
        clickFilter(activity, 4, 1);
        assertEquals(3, shown(activity).size());

        // The reset button, found by its label, brings back all 20 offers.
        clickButton(activity, R.string.reset_filters);
        assertEquals(20, shown(activity).size());
    }

    /**
     * Total flight minutes over both directions, the key the duration order is checked against.
     */
    private static int duration(Offer offer) {
        int minutes = 0;
        for (Offer.Flight flight : offer.getToFlights()) {
            minutes += flight.getDuration();
        }
        for (Offer.Flight flight : offer.getReturnFlights()) {
            minutes += flight.getDuration();
        }
        return minutes;
    }

    private static void assertInDurationOrder(List<Offer> offers) {
        for (int i = 1; i < offers.size(); i++) {
            assertTrue(duration(offers.get(i - 1)) <= duration(offers.get(i)));
        }
    }

    @Test
    public void sortPageOrdersByPriceDurationAndStops() throws Exception {
        ResultTabFragment activity = results("AMS", "BCN").get();
        waitForAllSellers(activity);
        List<Offer> byPrice = shown(activity);
        for (int i = 1; i < byPrice.size(); i++) {
            // The default order is ascending by the first price.
            assertTrue(byPrice.get(i - 1).getPrice().get(0) <= byPrice.get(i).getPrice().get(0));
        }
        showPage(activity, 2);
        ListView options = activity.findViewById(R.id.layout_root);

        // Sort option 1 orders by total duration.
        options.performItemClick(options, 1, 1);
        waitFor(() -> true);
        assertInDurationOrder(shown(activity));

        // Option 2 orders by flight count: 2 in total at the top, 4 for the last of the 20.
        options.performItemClick(options, 2, 2);
        waitFor(() -> true);
        List<Offer> byStops = shown(activity);
        assertEquals(2, byStops.get(0).getToFlights().size() + byStops.get(0).getReturnFlights().size());
        assertEquals(4, byStops.get(19).getToFlights().size() + byStops.get(19).getReturnFlights().size());
    }

    @Test
    public void menuSharesCheapestOfferAndNavigatesBack() throws Exception {
        ResultTabFragment activity = results("AMS", "BCN").get();
        waitForAllSellers(activity);
        ChaserSession session = activity.getSession();

        shadowOf(activity).clickMenuItem(R.id.menopt_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share wraps the text intent in a chooser; the text names both airports, both dates in
        // share_dateformat and the cheapest price.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        DateTimeFormatter format = DateTimeFormat.forPattern(activity.getString(R.string.share_dateformat));
        assertEquals("Fly from Amsterdam Schiphol to Barcelona El Prat on "
                        + format.print(session.getDepartureDate()) + " and back on "
                        + format.print(session.getReturnDate()) + " from €163 per person.",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.menopt_feedback);
        // Feedback starts an ACTION_SEND intent.
        assertStarted(activity, Intent.ACTION_SEND);

        openDetails(activity, 1, "HV");
        // Home closes the open details instead of leaving the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(0, detailPage(activity));

        showPage(activity, 2);
        // Back on the sort page returns to the list page.
        activity.onBackPressed();
        waitFor(() -> true);
        assertEquals(0, currentPage(activity));

        showPage(activity, 1);
        // The show-results button on the filter page also returns to the list page.
        clickButton(activity, R.string.show_results);
        assertEquals(0, currentPage(activity));

        assertFalse(activity.isFinishing());
        // Home with no details open finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsPageFiltersSortOffersProgressAndDetails() throws Exception {
        // Sets state in every area before recreation: open details, duration sort, a filter, and
        // the filter page left showing.
        ActivityController<ResultTabFragment> controller = results("AMS", "BCN");
        waitForAllSellers(controller.get());
        openDetails(controller.get(), 2, "KL");
        showPage(controller.get(), 2);
        ListView options = controller.get().findViewById(R.id.layout_root);
        options.performItemClick(options, 1, 1);
        showPage(controller.get(), 1);
        clickFilter(controller.get(), 0, 0);

        // recreate keeps the same process, so page, filter, sort, progress and details must all
        // come back.
        ResultTabFragment activity = controller.recreate().get();
        waitFor(() -> true);

        assertEquals(1, currentPage(activity));
        assertEquals(11, shown(activity).size());
        // getResults still holds all 20 offers while the filter shows 11.
        assertEquals(20, activity.getResults().size());
        assertEquals(1, activity.getSortOption());
        assertInDurationOrder(shown(activity));
        assertTrue(((CheckedTextView) ((ListView) activity.findViewById(R.id.layout_root))
                .getAdapter().getView(1, null, null)).isChecked());
        ProgressBar progress = activity.findViewById(R.id.resultsProgress);
        assertFalse(progress.isIndeterminate());
        assertEquals(30, progress.getMax());
        assertEquals(1, detailPage(activity));
        assertEquals("KLM", ((TextView) activity.findViewById(R.id.flightlist_inbound)
                .findViewById(R.id.flight_airline)).getText().toString());

        // After the process was killed, only the bundle is left and the search is fetched again.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // offersCache is static, hence the null target; clearing it leaves the new activity only
        // the bundle, and it must fetch all 20 offers again.
        java.lang.reflect.Field offersCache = ResultTabFragment.class.getDeclaredField("offersCache");
        offersCache.setAccessible(true);
        offersCache.set(null, null);
        // setup(saved) hands the bundle to the new activity as a restore would.
        ResultTabFragment restored = Robolectric.buildActivity(ResultTabFragment.class, controller.getIntent())
                .setup(saved).get();
        waitFor(() -> restored.getResults().size() == 20);
    }
}
