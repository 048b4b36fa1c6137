/*
 * Filters return trips by the time class of their return departure. One-way offers always pass,
 * because the short-circuit skips the time lookup entirely.
 */
package nl.quabeno.lowcost.filters;

import nl.quabeno.lowcost.Offer;

public class IncomingDepartureTimeFilter extends TimeFilter {
	private static final long serialVersionUID = 4907293027877413573L;

	@Override
	protected int getTimeCode(Offer offer) {
		return offer.getRetRangeClass();
	}
	
	@Override
	public boolean inFilter(Offer offer) {
		return offer.isOneWay() || super.inFilter(offer);
	}
	
    @Override
    public String getID() {
        return "IncomingDepartureTimeFilter";
    }
}
