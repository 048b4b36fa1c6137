/*
 * A base filter in which a subclass maps each offer to one string key through getItem. totalSet
 * holds every key seen, and allowedSet holds the permitted keys. A key passes when it is allowed
 * or has never been seen. updateFilter adds new keys to both sets, so new values are shown by
 * default while keys the user disallowed stay out. clear restores all known keys to allowed.
 */
package nl.quabeno.lowcost.filters;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import nl.quabeno.lowcost.Offer;

public abstract class SetFilter implements IFilter {
	
	private static final long serialVersionUID = 4611465471328728040L;

	// Complete set of known values
	private Set<String> totalSet = new HashSet<String>();
	// Allowed values
	private Set<String> allowedSet = new HashSet<String>();
	
	
	protected SetFilter() {
		
	}
	
	protected abstract String getItem( Offer offer );
	
	
	public synchronized Collection<String> getTotalSet() {
		return new LinkedList<String>( totalSet );
	}
	
	public synchronized void clear() {
		allowedSet = new HashSet<String>( totalSet );
	}
	
	
	public boolean inFilter( Offer offer ) {
		return isAllowed( getItem(offer) );
	}
	
	
	public void updateFilter( Collection<Offer> newOffers ) {
		synchronized (this) {
			for ( Offer o : newOffers ) {			
				String item = getItem( o );
				
				// The check must come before adding the item to totalSet. A key that is still
				// unknown passes and so enters allowedSet.
				if ( isAllowed( item ) ) {
					allowedSet.add( item );
				}
				
				totalSet.add( item );
			}
		}
	}

	
	
	public synchronized void allow(String item) {
		if ( totalSet.contains(item) ) {
			allowedSet.add( item );
		}
		
	}
	
	public synchronized void allowAll () {
		allowedSet.clear();	
		allowedSet.addAll( totalSet );
	}

	public synchronized void disallowAll () {
		allowedSet.clear();
	}

	public synchronized void disallow(String item) {
		allowedSet.remove( item );
		
	}
	
	/**
	 * For example, with total {X, Y} and allowed {X}: Y is rejected, while a key never seen is
	 * accepted.
	 */
	public synchronized boolean isAllowed(String item) {
		// it is allowed explicitly
		// or it is not forbidden
		return allowedSet.contains(item) || !totalSet.contains(item);
	}
}
