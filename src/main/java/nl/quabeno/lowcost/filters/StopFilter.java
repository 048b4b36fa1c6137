/*
 * Filters offers by stop count using three flags: non-stop, one stop, and two or more stops. Stops
 * are counted on whichever leg has more flights. The default constructor and clear allow all
 * three. set, toggle and get address a flag through StopType, and updateFilter does nothing
 * because the flags do not depend on the offers.
 */
package nl.quabeno.lowcost.filters;

import java.util.Collection;

import nl.quabeno.lowcost.Offer;

public class StopFilter implements IFilter {
	
	private static final long serialVersionUID = -6703909618114734286L;
	
	public static final String filterID = "stopfilter";
	
	// values for direct flights, one stop flights, 
	// and multi-stop flights
	private boolean allowNonStop;
	private boolean allowSingleStop;
	private boolean allowMultiStop;

	
	public enum StopType {
		NON_STOP, SINGLE_STOP, MULTI_STOP
	}
	
	
	public StopFilter() {
		clear();
	}
	
	/**
	 * Filter with only non-stop value
	 * @param allowNonStop whether non-stop flights are allowed
	 */
	public StopFilter( boolean allowNonStop ) {
		// This constructor lets only non-stop flights through, and only if the argument is true.
		allowMultiStop = false;
		allowSingleStop = false;
		this.allowNonStop = allowNonStop;
	}


	public void clear() {
		allowNonStop = true;
		allowSingleStop = true;
		allowMultiStop = true;
	}
	
	
	public boolean inFilter(Offer offer) {
		// For example, an outbound leg of 2 flights and a return leg of 1 gives max(2, 1) − 1 = 1,
		// so the single-stop flag decides.
		int numStops = Math.max(offer.getToFlights().size(), offer.getReturnFlights().size()) -1;
		
		switch ( numStops ) {
			case 0 : 
				return allowNonStop;
			case 1 :
				return allowSingleStop;
			// Any count of two or more stops falls into the multi-stop flag.
			default :
				return allowMultiStop;
		}
	}


	public void updateFilter(Collection<Offer> newOffers) {
		// empty implementation, nothing to do...
	}
	
	
	public void set ( StopType stops, boolean value ) {
		switch ( stops ) {
			case NON_STOP:
				allowNonStop = value;
				break;
			case SINGLE_STOP:
				allowSingleStop = value;
				break;
			case MULTI_STOP:
				allowMultiStop = value;
				break;
		}
	}
	
	public void toggle ( StopType stops ) {
		switch ( stops ) {
			case NON_STOP:
				// XOR with true inverts the flag.
				allowNonStop ^= true;
				break;
			case SINGLE_STOP:
				allowSingleStop ^= true;
				break;
			case MULTI_STOP:
				allowMultiStop ^= true;
				break;
		}
	}
	
	public boolean get ( StopType stops ) {
		boolean val = false;
		switch ( stops ) {
			case NON_STOP:
				val = allowNonStop;
				break;
			case SINGLE_STOP:
				val = allowSingleStop;
				break;
			case MULTI_STOP:
				val = allowMultiStop;
				break;
		}
		
		return val;
			
	}

    @Override
    public String getID() {
        return filterID;
    }

}
