/*
 * A base filter for departure time classes, holding one boolean per class indexed by the TIMECLASS
 * codes 0 to 3. A subclass supplies each offer's code through getTimeCode. All four classes are
 * allowed initially and after clear.
 */
package nl.quabeno.lowcost.filters;

import java.util.Collection;

import nl.quabeno.lowcost.Offer;

public abstract class TimeFilter implements IFilter {
	
    
	private static final long serialVersionUID = -169124676570458294L;
	
	public static final int TIMECLASS_NIGHT= 0;
	public static final int TIMECLASS_MORNING= 1;
	public static final int TIMECLASS_AFTERNOON = 2;
	public static final int TIMECLASS_EVENING = 3;
	
	private boolean[] timefilter;
	
	
	public TimeFilter() {
		this.clear();
	}
	
	protected abstract int getTimeCode( Offer offer );


	public void clear() {
		timefilter = new boolean[]{true,true,true,true};
	}
	
	
	public boolean inFilter(Offer offer) {
		// getTimeCode must return 0 to 3, or the array index throws.
		return timefilter[ getTimeCode(offer) ];
	}

	
    public boolean get ( int id ) {
        return timefilter[id];
    }

    
	/**
	 * id must be 0 to 3, one of the TIMECLASS constants.
	 */
	public void set(int id, boolean isSelected) {
		timefilter[id] = isSelected;
	}

	
	public void updateFilter(Collection<Offer> newOffers) {
		// nothing to do
	}
}
