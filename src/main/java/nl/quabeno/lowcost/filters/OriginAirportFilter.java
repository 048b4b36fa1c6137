/*
 * A set filter keyed by the departure airport of the first outbound flight. It requires each offer
 * to have at least one outbound flight.
 */
package nl.quabeno.lowcost.filters;

import nl.quabeno.lowcost.Offer;

public class OriginAirportFilter extends SetFilter {
	
	private static final long serialVersionUID = -6621998790818234116L;

	@Override
	protected String getItem( Offer offer ) {
		return offer.getToFlights().get(0).getFrom(); 	
	}
	
    @Override
    public String getID() {
        return "OriginAirportFilter";
    }
}
