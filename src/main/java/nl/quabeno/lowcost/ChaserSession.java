/*
 * Holds the parameters of one flight search: airports, dates and passenger counts. It is stored as
 * XML through Simple's annotations, compared field by field in equals, and turned into a JSON
 * request body by getRequestJson. sessionID must be set before save, and updateTimestamp must be
 * called before isOld, since neither value is written to the XML.
 */
package nl.quabeno.lowcost;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import nl.quabeno.lowcost.util.FileManager;
import nl.quabeno.lowcost.util.StringCreator;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

@Root
public class ChaserSession implements Serializable {

	private static final long serialVersionUID = 8625491462599609456L;

	/**
	 * Maximum age in milliseconds: 24 hours (24 x 60 x 60 x 1000).
	 */
	private static final int MAX_AGE = 86400000;

	@Attribute
	private int passengers = 1;

	@Attribute
	private int adults = 1;

	@Attribute
	private int children = 0;

	@Attribute
	private int infants = 0;

	@Attribute
	private boolean returnFlight = true;

	@Attribute
	private boolean preferNonstop = false;

	@Element
	private String origin;
	@Element
	private String destination;

	@Element(required = false)
	private String alternativeOrigin;
	@Element(required = false)
	private String alternativeDestination;

	@Element
	private Date departureDate = new DateMidnight().toDateTime().plusDays(21).toDate();
	@Element
	private Date returnDate = new DateTime(departureDate).plusDays(7).toDate();

	/**
	 * sessionID and timestamp have no Simple annotation, so a session read by getSessionFromFile
	 * has both null.
	 */
	private String sessionID;
	private Date timestamp;

	@Attribute
	private boolean isMultiCity = false;

	/**
	 * Parses an XML file written for this class into a new instance; any parse failure is thrown
	 * as Exception.
	 */
	public static ChaserSession getSessionFromFile(File file) throws Exception {
		Persister persister = new Persister();
		return persister.read(ChaserSession.class, file);
	}

	public boolean isMultiCity() {
		return isMultiCity;
	}

	public void setMultiCity(boolean isMultiCity) {
		this.isMultiCity = isMultiCity;
	}

	@Override
	public boolean equals(Object other) {

		if (other == this) {
			return true;
		}
		if ((other == null) || (other.getClass() != this.getClass())) {
			return false;
		}
		ChaserSession otherSession = (ChaserSession) other;
		// Returns true only when none of the fields below differ. Airports are compared by
		// getAirportCode, ignoring case. Alternative airports also match when both are null.
		// isMultiCity, sessionID and timestamp take no part.
		return !(!sameAirport(alternativeDestination, otherSession.getAlternativeDestination())
				|| !sameAirport(alternativeOrigin, otherSession.getAlternativeOrigin())
				|| children != otherSession.getChildren()
				|| !departureDate.equals(otherSession.getDepartureDate().toDate())
				|| !StringCreator.getAirportCode(destination)
						.equalsIgnoreCase(
								StringCreator.getAirportCode(otherSession
										.getDestination()))
				|| infants != otherSession.getInfants()
				|| adults != otherSession.getAdults()
				|| !StringCreator.getAirportCode(origin).equalsIgnoreCase(
						StringCreator.getAirportCode(otherSession.getOrigin()))
				|| passengers != otherSession.getPassengers()
				|| preferNonstop != otherSession.isPreferNonstop()
				|| !returnDate.equals(otherSession.getReturnDate().toDate())
				|| returnFlight != otherSession.isRoundtrip());
	}

	/**
	 * True when both are null (the == check) or both are non-null with equal airport codes
	 * ignoring case; exactly one null gives false.
	 */
	private static boolean sameAirport(String airport, String other) {
		return airport == other || (airport != null && other != null
				&& StringCreator.getAirportCode(airport).equalsIgnoreCase(StringCreator.getAirportCode(other)));
	}

	/**
	 * Requires setSessionID first; otherwise throws IllegalStateException before any file is
	 * written.
	 */
	public void save(Context context) {
		if (sessionID == null) {
			throw new IllegalStateException("No id generated yet");
		}
		FileManager.getInstance(context).saveChaserSession(this);
	}

	public String getSessionID() {
		return sessionID;
	}

	public boolean isPreferNonstop() {
		return preferNonstop;
	}

	public void setPreferNonstop(boolean preferNonstop) {
		this.preferNonstop = preferNonstop;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getAlternativeOrigin() {
		return alternativeOrigin;
	}

	public void setAlternativeOrigin(String alternativeOrigin) {
		this.alternativeOrigin = alternativeOrigin;
	}

	public String getAlternativeDestination() {
		return alternativeDestination;
	}

	public void setAlternativeDestination(String alternativeDestination) {
		this.alternativeDestination = alternativeDestination;
	}

	/**
	 * Dates are stored as java.util.Date for serialization and wrapped into a new DateTime on each
	 * get.
	 */
	public DateTime getDepartureDate() {
		return new DateTime(departureDate);
	}

	public void setDepartureDate(DateTime departureDate) {
		this.departureDate = departureDate.toDate();
	}

	public DateTime getReturnDate() {
		return new DateTime(returnDate);
	}

	public void setReturnDate(DateTime returnDate) {
		this.returnDate = returnDate.toDate();
	}

	public int getPassengers() {
		return passengers;
	}

	public void setPassengers(int passengers) {
		this.passengers = passengers;
	}

	public int getChildren() {
		return children;
	}

	public void setChildren(int children) {
		this.children = children;
	}

	public int getInfants() {
		return infants;
	}

	public void setInfants(int infants) {
		this.infants = infants;
	}

	public int getAdults() {
		return adults;
	}

	public void setAdults(int adults) {
		this.adults = adults;
	}

	public boolean isRoundtrip() {
		return returnFlight;
	}

	public void setReturnFlight(boolean returnFlight) {
		this.returnFlight = returnFlight;
	}

	public void setSessionID(String id) {
		sessionID = id;
	}

	/**
	 * True once more than 24 hours have passed since updateTimestamp; calling it before
	 * updateTimestamp leaves timestamp null and throws NullPointerException.
	 */
	public boolean isOld() {
		return new Date().getTime() - timestamp.getTime() > MAX_AGE;
	}

	public void updateTimestamp() {
		this.timestamp = new Date();
	}

	/**
	 * Builds the request: the adults key carries the passengers count, and the first leg is always
	 * origin to destination on the departure date. A return leg is added only for round trips; it
	 * uses the alternative airports only when both are set, otherwise it reverses the outbound
	 * leg. For example, with only alternativeOrigin set, the return leg still runs destination to
	 * origin.
	 */
	public JSONObject getRequestJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("adults", passengers);
		object.put("children", children);
		object.put("infants", infants);
		object.put("home", "https://www.flightsearch.example");
		JSONArray legs = new JSONArray();
		legs.put(createLeg(origin, destination, getDepartureDate()));
		if (isRoundtrip()) {
			if (alternativeOrigin != null) {
				if (alternativeDestination != null) {
					legs.put(createLeg(alternativeOrigin,
							alternativeDestination, getReturnDate()));
				} else {
					legs.put(createLeg(destination, origin, getReturnDate()));
				}
			} else {
				legs.put(createLeg(destination, origin, getReturnDate()));
			}
		}
		object.put("legs", legs);
		System.out.println(object);
		return object;
	}

	private JSONObject createLeg(String origin, String destination,
			DateTime date) throws JSONException {
		JSONObject leg = new JSONObject();
		leg.put("from", origin);
		leg.put("to", destination);
		// The date is sent as text in StringCreator.DATE_FORMAT.
		leg.put("date", StringCreator.DATE_FORMAT.print(date));
		return leg;
	}
}
