/*
 * A contract for serializable offer filters. inFilter tests one offer, updateFilter learns values
 * from new offers, clear resets to the default, and getID names the filter.
 */
package nl.quabeno.lowcost.filters;

import java.io.Serializable;
import java.util.Collection;

import nl.quabeno.lowcost.Offer;

public interface IFilter extends Serializable {
	
    void clear();
    boolean inFilter( Offer offer );
    void updateFilter( Collection<Offer> newOffers );
    String getID ();
}
