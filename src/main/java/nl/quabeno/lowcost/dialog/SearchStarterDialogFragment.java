package nl.quabeno.lowcost.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import nl.quabeno.lowcost.R;

/**
 * Cancelable progress dialog shown while a search starts. Cancelling it notifies the host.
 */
public class SearchStarterDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener {
	/*
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. 
	 */
    public interface SearchStarterDialogListener {
        public void onCancelSearchStarter(DialogFragment dialog);
    }
    
    private SearchStarterDialogListener mListener;
    
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	ProgressDialog pb = new ProgressDialog(getActivity());
        	// A back press cancels the dialog, which ends in onCancel below.
        	pb.setCancelable(true);
        	pb.setOnCancelListener(this);
        	pb.setMessage(getActivity().getText(R.string.starting_search));
        	  	
        	return pb;
        }

		@Override
		public void onCancel(DialogInterface dialog) {
			// The host is told first, then the default cancel handling runs.
			mListener.onCancelSearchStarter(this);
			super.onCancel(dialog);
		
		}
		
	    @Override
	    public void onAttach(Activity activity) {
	        // The host must implement SearchStarterDialogListener, or attaching throws
	        // ClassCastException.
	        super.onAttach(activity);
	        // Verify that the host activity implements the callback interface
	        try {
	            // Instantiate the listener so we can send events to the host
	            mListener = (SearchStarterDialogListener) activity;
	        } catch (ClassCastException e) {
	            // The activity doesn't implement the interface, throw exception
	            throw new ClassCastException(activity.getClass().getName()
	                    + " must implement " + SearchStarterDialogListener.class.getName());
	        }
	    }
}
