/*
 * Checks the app's pure rules under Robolectric without launching an activity: how an Offer
 * decodes its packed segment, seller, flight-number and duration strings, how the result filters
 * accept or reject offers, how StringCreator extracts airport codes and formats durations, and
 * which request JSON a ChaserSession builds. Three fixed segment strings and the offer() helper
 * are shared, so each filter case differs only in its flights.
 */
package nl.quabeno.lowcost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.quabeno.lowcost.filters.AirlineFilter;
import nl.quabeno.lowcost.filters.IncomingDepartureTimeFilter;
import nl.quabeno.lowcost.filters.OriginAirportFilter;
import nl.quabeno.lowcost.filters.StopFilter;
import nl.quabeno.lowcost.util.StringCreator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Each segment is a two-letter airline, departure and arrival stamps as yyyyMMddHHmm, then
     * origin and destination codes. A '-' joins the flights of one leg, so AMS_MAD_BCN is a
     * one-stop outbound leg and the other two are direct.
     */
    private static final String AMS_MAD_BCN =
            "IB202701070620202701070850AMSMAD-IB202701071010202701071125MADBCN";
    private static final String EIN_BCN = "FR202701071350202701071600EINBCN";
    private static final String BCN_AMS = "HV202701142110202701142330BCNAMS";

    /**
     * Fills the seller fields with a single seller quoting 300 EUR for one passenger, so offers
     * built here differ only in their flights, numbers and minutes.
     */
    private static Offer offer(String segments, String ids, String minutes) {
        return new Offer(segments, "bt-300-EUR", "https://bt.example", ids, minutes, 1,
                Collections.<Link>emptyList());
    }

    @Test
    public void offerPutsCheapestSellerFirstWithPricePerPerson() {
        // Three sellers quote totals for 2 passengers in a, b, c order, with their URLs in the
        // same order.
        Offer offer = new Offer(AMS_MAD_BCN + "+" + BCN_AMS, "a-300-EUR+b-250-EUR+c-280-EUR",
                "https://a.example https://b.example https://c.example", "IB3123-IB1700+HV5134",
                "150-75+140", 2, Collections.<Link>emptyList());

        // Only the cheapest seller moves to the front, and the others keep their order. Each total
        // is divided by the 2 passengers: b 250/2 = 125, a 300/2 = 150, c 280/2 = 140. Offerers
        // and URLs are expected to follow the same reordering.
        assertEquals(Arrays.asList(125, 150, 140), offer.getPrice());
        assertEquals(Arrays.asList("b", "a", "c"), offer.getOfferer());
        assertEquals("https://b.example", offer.getUrl()[0]);
        // The trip mixes IB and HV, so no single airline code is expected.
        assertEquals("multi", offer.getAirline());
        // The outbound leg leaves at 06:20 and is expected in range class 0. The return leaves at
        // 21:10 and is expected in class 3.
        assertEquals(0, offer.getDepRangeClass());
        assertEquals(3, offer.getRetRangeClass());
        assertEquals("MAD", offer.getToFlights().get(0).getTo());
        // Durations split per flight as well as per leg: "150-75" gives the second outbound flight
        // 75 minutes.
        assertEquals(75, offer.getToFlights().get(1).getDuration());
        assertFalse(offer.isOneWay());
    }

    /**
     * Each filter is expected to let through values it was never told about, and to judge an offer
     * by every leg and flight in it.
     */
    @Test
    public void filtersPassUnseenValuesAndCheckEveryLeg() {
        Offer viaMadrid = offer(AMS_MAD_BCN + "+" + BCN_AMS, "IB3123-IB1700+HV5134", "150-75+140");
        Offer fromEindhoven = offer(EIN_BCN, "FR8364", "130");
        List<Offer> offers = Arrays.asList(viaMadrid, fromEindhoven);

        OriginAirportFilter origins = new OriginAirportFilter();
        // Only viaMadrid's origins are known when disallowAll runs, so EIN, which was never seen,
        // still passes.
        origins.updateFilter(Collections.singletonList(viaMadrid));
        origins.disallowAll();
        assertFalse(origins.inFilter(viaMadrid));
        assertTrue(origins.inFilter(fromEindhoven));
        // After clear, the origins learned from both offers are expected to be allowed again.
        origins.updateFilter(offers);
        origins.clear();
        assertTrue(origins.inFilter(viaMadrid));

        AirlineFilter airlines = new AirlineFilter();
        airlines.updateFilter(offers);
        // HV flies only viaMadrid's return leg, yet disallowing it is expected to reject the whole
        // offer.
        airlines.disallow("HV");
        assertFalse(airlines.inFilter(viaMadrid));
        assertTrue(airlines.inFilter(fromEindhoven));

        StopFilter stops = new StopFilter();
        // The stop on viaMadrid's outbound leg is enough to reject it once single-stop trips are
        // off, while the direct EIN flight passes.
        stops.set(StopFilter.StopType.SINGLE_STOP, false);
        assertFalse(stops.inFilter(viaMadrid));
        assertTrue(stops.inFilter(fromEindhoven));
        // A StopFilter constructed with true is expected to reject the one-stop offer as well.
        assertFalse(new StopFilter(true).inFilter(viaMadrid));

        IncomingDepartureTimeFilter returnTimes = new IncomingDepartureTimeFilter();
        // Class 3 matches viaMadrid's 21:10 return. The one-way EIN offer has no return leg and is
        // expected to pass.
        returnTimes.set(3, false);
        assertFalse(returnTimes.inFilter(viaMadrid));
        assertTrue(returnTimes.inFilter(fromEindhoven));
    }

    @Test
    public void airportCodesAndDurations() {
        // A bare code is upper-cased, including a two-letter one. A code in parentheses or before
        // " - " is extracted. Text with no recognisable code must throw IllegalArgumentException.
        assertEquals("AMS", StringCreator.getAirportCode("ams"));
        assertEquals("BCN", StringCreator.getAirportCode("Barcelona El Prat (BCN)"));
        assertEquals("GRO", StringCreator.getAirportCode("GRO - Girona"));
        assertEquals("NL", StringCreator.getAirportCode("nl"));
        try {
            StringCreator.getAirportCode("Barcelona");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Minutes format as hours:minutes with two-digit minutes: 78 gives 1:18 and 605 gives
        // 10:05.
        assertEquals("1:18", StringCreator.formatDuration(78));
        assertEquals("10:05", StringCreator.formatDuration(605));
    }

    @Test
    public void requestJsonSendsPassengersAndLegs() throws Exception {
        // No dates are set here, so the return leg's date is checked against the session's own
        // return date through the shared DATE_FORMAT rather than against a fixed string.
        ChaserSession session = new ChaserSession();
        session.setOrigin("AMS");
        session.setDestination("BCN");
        session.setPassengers(4);
        session.setInfants(2);

        JSONObject request = session.getRequestJson();
        assertEquals(4, request.getInt("adults"));
        assertEquals(2, request.getInt("infants"));
        JSONArray legs = request.getJSONArray("legs");
        // A round trip gives two legs, and the second leg starts from the destination.
        assertEquals(2, legs.length());
        assertEquals("BCN", legs.getJSONObject(1).getString("from"));
        assertEquals(StringCreator.DATE_FORMAT.print(session.getReturnDate()),
                legs.getJSONObject(1).getString("date"));

        // With alternative airports set, the return leg is expected to start from the alternative
        // origin GRO rather than from BCN.
        session.setAlternativeOrigin("GRO");
        session.setAlternativeDestination("EIN");
        assertEquals("GRO", session.getRequestJson().getJSONArray("legs").getJSONObject(1).getString("from"));

        // Turning the return flight off leaves only the outbound leg.
        session.setReturnFlight(false);
        assertEquals(1, session.getRequestJson().getJSONArray("legs").length());
    }
}
