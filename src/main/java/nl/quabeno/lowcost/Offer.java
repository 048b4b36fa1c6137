/*
 * Turns one search result, packed into several delimited strings, into per-person prices with
 * their offerers and URLs, plus lists of outbound and return flights. The constructor does all the
 * parsing. It splits the prices, moves the cheapest seller to index 0, then passes each leg's
 * segment, ID and duration strings to loadFlightData, which builds the Flight objects. The getters
 * and route helpers only read what the constructor built, and they assume the outbound list holds
 * at least one flight.
 */
package nl.quabeno.lowcost;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Data container for the offers
 */
public class Offer implements Serializable {

	private static final long serialVersionUID = -2877888627423155180L;

	static final int CLASS_ECONOMY = 1;
	static final int CLASS_BUSINESS = 2;

	/**
	 * Price, offerer and url are parallel: the same index in each describes one seller's offer.
	 */
	private List<Integer> price; // price per Person!
	private List<String> offerer;
	private String[] url;
	private List<Flight> toFlights;
	private List<Flight> returnFlights;
	private int classType;
	private String airline;
	private List<Link> links;

	/**
	 * Departure band of the first outbound flight: 0 before hour 9, 1 for 9 to 14, 2 for 15 to 20,
	 * 3 from 21. retRangeClass does the same for the return leg and stays 0 for one-way offers.
	 */
	private int depRangeClass;
	private int retRangeClass;

	public List<Link> getLinks() {
		return links;
	}

	public int getDepRangeClass() {
		return depRangeClass;
	}

	public int getRetRangeClass() {
		return retRangeClass;
	}

	public Offer(String segmentInfo, String priceInfo, String urlInfo, String flightIDInfo, String durationInfo, int passengerCount, List<Link> links) {
		this.links = links;

		price = new ArrayList<Integer>();
		offerer = new ArrayList<String>();
		returnFlights = new ArrayList<Flight>();
		toFlights = new ArrayList<Flight>();

		// URLs are space separated and must follow the price order, since the reorder below swaps
		// them by the same index.
		url = SPACE_PATTERN.split(urlInfo);
		String[] priceStrings = priceInfo.split("\\+");
		for (String priceString : priceStrings) {
			// An entry reads offerer, '-', total price, '-'. For example XY-301-z with 2
			// passengers gives offerer XY and price 150, because integer division truncates.
			int firstPos = priceString.indexOf("-");
			int secondPos = priceString.indexOf("-", firstPos + 1);
			price.add(Integer.valueOf(priceString.substring(firstPos + 1, secondPos)) / passengerCount);
			offerer.add(priceString.substring(0, firstPos));
		}

		// move the cheapest offer to the front
		int lowestPrice = price.get(0);
		// A single pass keeps the smallest price at index 0, swapping offerer and URL along with
		// it. Prices 200, 150, 120 become 150, 200, 120 and then 120, 200, 150.
		for (int i = 1; i < price.size(); i++) {
			if (price.get(i) < lowestPrice) {
				lowestPrice = price.get(i);
				Collections.swap(price, 0, i);
				Collections.swap(offerer, 0, i);
				String tempURL = url[0];
				url[0] =  url[i];
				url[i] = tempURL;
			}
		}

		// A '+' separates the outbound leg from an optional return leg. IDs and durations split
		// the same way and must line up.
		String[] flightStrings = PLUS_PATTERN.split(segmentInfo);
		String[] flightIDStrings = PLUS_PATTERN.split(flightIDInfo);
		String[] durationStrings = PLUS_PATTERN.split(durationInfo);

		loadFlightData(flightStrings[0], flightIDStrings[0], durationStrings[0], toFlights);
		if (flightStrings.length == 2) {
			// do we have a return flight?
			loadFlightData(flightStrings[1], flightIDStrings[1], durationStrings[1], returnFlights);
		}

		Flight toF = toFlights.get(0);
		int hour = toF.getDeparture().getHourOfDay();
		if (hour < 9) {
			depRangeClass = 0; // early morning
		} else if (hour < 15) {
			depRangeClass = 1; // day
		} else if (hour < 21) {
			depRangeClass = 2; // evening
		} else {
			depRangeClass = 3; // night
		}

		if (returnFlights.size() > 0) {
			Flight returnF = returnFlights.get(0);
			hour = returnF.getDeparture().getHourOfDay();

			if (hour < 9) {
				retRangeClass = 0; // early morning
			} else if (hour < 15) {
				retRangeClass = 1; // day
			} else if (hour < 21) {
				retRangeClass = 2; // evening
			} else {
				retRangeClass = 3; // night
			}
		}

	}

	/**
	 * Splits one leg into segments on '-' and reads each segment at fixed offsets. Chars 0-1 are
	 * the airline code, 2-13 the departure and 14-25 the arrival (both yyyyMMddHHmm), 26-28 the
	 * origin and 29-31 the destination. Segment i takes the i-th flight ID and the i-th duration.
	 */
	private void loadFlightData(String flightString, String flightIDString, String durationString, List<Flight> flights) {
		String[] singleFlightString = MINUS_PATTERN.split(flightString);
		String[] singleFlightIDString = MINUS_PATTERN.split(flightIDString);
		String[] duration = MINUS_PATTERN.split(durationString);

		for (int i = 0; i < singleFlightString.length; i++) {
			String singleString = singleFlightString[i];

			String airlineCode = singleString.substring(0, 2);
			// The airline field is shared by both legs. It keeps a code while every segment so far
			// uses that code. At the first differing code it becomes multi, and it stays multi
			// because no two-character code equals that word.
			if (airline == null || airline.equals(airlineCode)) {
				airline = airlineCode;
			} else {
				airline = "multi";
			}

			String flightFrom = singleString.substring(26, 29);
			String flightTo = singleString.substring(29, 32);

			String flightDeparture = singleString.substring(2, 14);
			String flightArrival = singleString.substring(14, 26);

			DateTime departureDate = JSON_DATE_FORMAT.parseDateTime(flightDeparture);
			DateTime arrivalDate = JSON_DATE_FORMAT.parseDateTime(flightArrival);

			Flight flight = new Flight(singleFlightIDString[i], flightFrom, flightTo, airlineCode, departureDate, arrivalDate, Integer.valueOf(duration[i]));
			flights.add(flight);
		}
	}

	public List<Flight> getToFlights() {
		return toFlights;
	}

	public List<Flight> getReturnFlights() {
		return returnFlights;
	}

	public int getClassType() {
		return classType;
	}

	public List<Integer> getPrice() {
		return price;
	}

	public List<String> getOfferer() {
		return offerer;
	}

	public String[] getUrl() {
		return url;
	}

	public class Flight implements Serializable {

		private static final long serialVersionUID = 4424031991035161934L;

		private String flightID;
		private String airline;
		private DateTime arrival;
		private DateTime departure;
		private String from;
		private String to;
		private int duration;
		private String flightString;

		public Flight(String flightID, String from, String to, String airline, DateTime departure, DateTime arrival, int duration) {
			this.flightID = flightID;
			this.from = from;
			this.to = to;
			this.airline = airline;
			this.departure = departure;
			this.arrival = arrival;
			this.duration = duration;
		}

		public String getFlightString() {
			return flightString;
		}

		public int getDuration() {
			return duration;
		}

		public String getFlightID() {
			return flightID;
		}

		public String getAirline() {
			return airline;
		}

		public DateTime getArrival() {
			return arrival;
		}

		public DateTime getDeparture() {
			return departure;
		}

		public String getFrom() {
			return from;
		}

		public String getTo() {
			return to;
		}
	}

	public String getAirline() {
		return airline;
	}

	/**
	 * Formats the leg's first departure and last arrival in the device's time format.
	 */
	public String getToTravelTimeString(Context ctx) {
		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(ctx);
		Date departure = toFlights.get(0).getDeparture().toDate();
		Date arrival = toFlights.get(toFlights.size() - 1).getArrival().toDate();
		return timeFormat.format(departure) + " - " + timeFormat.format(arrival);
	}

	/**
	 * Runs from the first origin to the last destination, with the stop count in brackets when
	 * there is more than one flight. Flights AAA-BBB, BBB-CCC and CCC-DDD give AAA-DDD (2).
	 */
	public String getToTravelString() {
		String route = toFlights.get(0).from + "-" + toFlights.get(toFlights.size() - 1).to;
		if (toFlights.size() > 1) {
			route = route + " (" + (toFlights.size() - 1) + ")";
		}
		return route;
	}

	/**
	 * Works like the outbound version, but get(0) throws on a one-way offer, so check isOneWay
	 * first.
	 */
	public String getReturnTravelTimeString(Context ctx) {
		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(ctx);
		Date departure = returnFlights.get(0).getDeparture().toDate();
		Date arrival = returnFlights.get(returnFlights.size() - 1).getArrival().toDate();
		return timeFormat.format(departure) + " - " + timeFormat.format(arrival);
	}

	public String getReturnTravelString() {
		String route = returnFlights.get(0).from + "-" + returnFlights.get(returnFlights.size() - 1).to;
		if (returnFlights.size() > 1) {
			route = route + " (" + (returnFlights.size() - 1) + ")";
		}
		return route;
	}

	/**
	 * True when segmentInfo held only one leg.
	 */
	public boolean isOneWay() {
		return returnFlights.size() == 0;
	}

	/**
	 * Matches the 12-digit timestamps cut from each segment: year, month, day, hour and minute
	 * with no separators.
	 */
	private static final DateTimeFormatter JSON_DATE_FORMAT = DateTimeFormat.forPattern("yyyyMMddHHmm");
	private static final Pattern PLUS_PATTERN = Pattern.compile("\\+");
	private static final Pattern MINUS_PATTERN = Pattern.compile("-");
	private static final Pattern SPACE_PATTERN = Pattern.compile(" ");
	private static final int DATE_LENGTH = 12;

}
