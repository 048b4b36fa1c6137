/*
 * Non-instantiable holder of three shared Offer comparators for sorting results. Each sorts in
 * ascending order, by price, by total flying time, or by number of flight legs. The last two break
 * ties by price, so equal offers still come out cheapest first. All three read the first element
 * of getPrice().
 */
package nl.quabeno.lowcost.util;

import java.util.Comparator;

import nl.quabeno.lowcost.Offer;

public class SortHelper {
    private SortHelper() {

    }

    /**
     * Ascending by the first entry of getPrice(), computed by subtraction: 120 against 95 returns
     * 25, so the 95 offer comes first.
     */
    private static final Comparator<Offer> mPriceComparator = new Comparator<Offer>() {
        @Override
        public int compare(Offer o1, Offer o2) {
            return o1.getPrice().get(0) - o2.getPrice().get(0);
        }
    };

    private static final Comparator<Offer> mDurationComparator = new Comparator<Offer>() {
        @Override
        public int compare(Offer o1, Offer o2) {

            // Adds up the durations of the outbound and the return flights; for example 90 + 60
            // outbound and 120 back gives 270, so it ranks ahead of an offer totalling 300.
            int dur1 = 0;
            for (Offer.Flight flight : o1.getToFlights())
                dur1 += flight.getDuration();
            for (Offer.Flight flight : o1.getReturnFlights())
                dur1 += flight.getDuration();

            int dur2 = 0;
            for (Offer.Flight flight : o2.getToFlights())
                dur2 += flight.getDuration();
            for (Offer.Flight flight : o2.getReturnFlights())
                dur2 += flight.getDuration();

            if (dur1 != dur2)
                return dur1 - dur2;

            return o1.getPrice().get(0) - o2.getPrice().get(0);
        }
    };

    private static final Comparator<Offer> mStopComparator = new Comparator<Offer>() {
        @Override
        public int compare(Offer o1, Offer o2) {

            // Counts flights in both directions: one out and one back gives 2, which sorts before
            // two out and one back (3).
            int stops1 = o1.getToFlights().size() + o1.getReturnFlights().size();
            int stops2 = o2.getToFlights().size() + o2.getReturnFlights().size();

            if (stops1 != stops2) {
                return stops1 - stops2;
            }

            return o1.getPrice().get(0) - o2.getPrice().get(0);
        }
    };

    public static final Comparator<Offer> getPriceComparator() {
        return mPriceComparator;
    }

    public static final Comparator<Offer> getDurationComparator() {
        return mDurationComparator;
    }

    public static final Comparator<Offer> getStopComparator() {
        return mStopComparator;
    }

}
