/*
 * Filters offers by the airline of each outbound flight and, for return trips, each return flight.
 * totalSet records every airline seen through updateFilter, and allowedSet holds those the user
 * permits. An airline passes if it is allowed or has never been seen. Newly seen airlines are
 * added to the allowed set, so they show by default, while airlines the user disallowed stay
 * excluded.
 */
package nl.quabeno.lowcost.filters;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import nl.quabeno.lowcost.Offer;
import nl.quabeno.lowcost.Offer.Flight;

public class AirlineFilter implements IFilter {
	
	private static final long serialVersionUID = 534726302739163554L;
	
	// Complete set of known values
	private Set<String> totalSet = new HashSet<String>();
	// Allowed values
	private Set<String> allowedSet = new HashSet<String>();
	
	
	public AirlineFilter() {
		
	}
	
	
	/**
	 * Returns a copy, so callers can iterate it without holding the lock.
	 */
	public synchronized Collection<String> getTotalSet() {
		return new LinkedList<String>(totalSet);
	}
	
	public synchronized void clear() {
		allowedSet = new HashSet<String>( totalSet );
	}
	
	public boolean inFilter(Offer offer) {
		// A single disallowed airline on any leg rejects the whole offer.
		for ( Flight f : offer.getToFlights() ) {
			if ( !isAllowed(f.getAirline()) ) {
				return false;
			}			
		}
		
		if ( !offer.isOneWay() ) {
			for ( Flight f : offer.getReturnFlights() ) {
				if ( !isAllowed(f.getAirline()) ) {
					return false;
				}
			}
		}
		return true;
		
	}
	
	
	public void updateFilter(Collection<Offer> offers) {
		for ( Offer o : offers ) {			
			addAirlines(o.getToFlights());

			// Return flights can be null here, for example on one-way offers, so they are skipped.
			if ( o.getReturnFlights() != null ) {
				addAirlines(o.getReturnFlights());
			}
		}
	}
	
	
	private void addAirlines ( Collection<Flight> flights ) {
		synchronized( this ) {
			for ( Flight f : flights ) {
			
				// isAllowed must run before totalSet.add. An unseen airline passes as unknown and
				// is therefore added to allowed. If the order were reversed, every new airline
				// would count as known and disallowed.
				if ( isAllowed( f.getAirline(  ) ) ) {
					allowedSet.add( f.getAirline() );
				}
				
				totalSet.add( f.getAirline() );
			}
		}
	}
	
	
	/**
	 * For example, with total {A, B} and allowed {A}: A is true, B is false, and an unseen C is
	 * true.
	 */
	public synchronized boolean isAllowed(String airline) {
		// it is allowed explicitly
		// or it is not forbidden
		return allowedSet.contains(airline) || !totalSet.contains(airline);
		
	}


	/**
	 * Unknown airlines are ignored because they already pass as unseen.
	 */
	public synchronized void allow(String airline) {
		if ( totalSet.contains(airline) ) {
			allowedSet.add( airline );
		}
		
	}
	
	public synchronized void allowAll () {
		allowedSet.clear();	
		allowedSet.addAll( totalSet );
	}

	public synchronized void disallowAll () {
		allowedSet.clear();
	}

	public synchronized void disallow(String airline) {
		allowedSet.remove( airline );
		
	}
	
    @Override
    public String getID() {
        return "AirlineFilter";
    }

}
