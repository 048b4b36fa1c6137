package nl.quabeno.lowcost.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import org.joda.time.DateTime;

/**
 * Date picker dialog to select date
 */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	
    /**
	 * Specifies for which direction the date is selected
	 */
	public enum DatePickerTarget {INBOUND, OUTBOUND};

	/*
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. 
	 */
    public interface DatePickerDialogListener {
        public void onDatePickerChanged ( DatePickerTarget target, DateTime newDate );
    }
    
    private DatePickerDialogListener mListener;
    private DatePickerTarget target;
    private DateTime initialDate;
    
    /**
     * Creates a new DatePickerDialogFragment
     * @param target specifies in which direction this date belongs
     * @param initialDate specifies the initially selected date
     * @return the new fragment
     */
    static public DatePickerDialogFragment newInstance(DatePickerTarget target, DateTime initialDate) {
    	DatePickerDialogFragment f = new DatePickerDialogFragment();
    	
    	Bundle b = new Bundle();
    	// The arguments live in a Bundle so they survive recreation of the fragment. The enum and
    	// the DateTime are stored as Serializable.
    	b.putSerializable("target", target);
    	b.putSerializable("initialDate", initialDate);
    	f.setArguments(b);
    	return f;
    }
    
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            
        	// Read from the arguments rather than from fields, since a recreated fragment has only
        	// its arguments. initialDate must be non-null, or getYear below throws.
        	this.target = (DatePickerTarget) getArguments().getSerializable("target");
        	this.initialDate = (DateTime) getArguments().getSerializable("initialDate");
        	
        	// Use the initial date as the default date in the picker
            int y = initialDate.getYear();
            // Joda months run 1-12, DatePickerDialog months 0-11: March is 3 here and 2 in the
            // picker.
            int m = initialDate.getMonthOfYear()-1;
            int d = initialDate.getDayOfMonth();

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, y, m, d);
        }

		@Override
		public void onDateSet(DatePicker view, int y, int m, int d ) {
			// Converts back: picker month 2 becomes March. The time is midnight in the default
			// time zone.
			DateTime date = new DateTime(y,m+1,d,0,0);  
			mListener.onDatePickerChanged( target, date );
		}
    
	    @Override
	    public void onAttach(Activity activity) {
	        // A host that lacks the interface fails here at attach time, not later when a date is
	        // set.
	        super.onAttach(activity);
	        // Verify that the host activity implements the callback interface
	        try {
	            // Instantiate the listener so we can send events to the host
	            mListener = (DatePickerDialogListener) activity;
	        } catch (ClassCastException e) {
	            // The activity doesn't implement the interface, throw exception
	            throw new ClassCastException(activity.getClass().getName()
	                    + " must implement " + DatePickerDialogListener.class.getName());
	        }
	    }
}
