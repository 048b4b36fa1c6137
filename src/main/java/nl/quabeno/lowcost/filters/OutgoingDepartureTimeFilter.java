/*
 * A time filter keyed by the outbound departure's time class. getDepRangeClass must return an
 * index from 0 to 3.
 */
package nl.quabeno.lowcost.filters;

import nl.quabeno.lowcost.Offer;

public class OutgoingDepartureTimeFilter extends TimeFilter implements IFilter {

	private static final long serialVersionUID = -3631240157599776382L;
	
	@Override
	protected int getTimeCode(Offer offer) {
		return offer.getDepRangeClass();
	}

    @Override
    public String getID() {
        return "OutgoingDepartureFilter";
    }

}
