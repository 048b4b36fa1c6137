package nl.quabeno.lowcost.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import nl.quabeno.lowcost.R;

/**
 * "Did you mean" dialog. One suggestion is offered as a yes/cancel question; several are shown as
 * a pick list.
 */
public class SuggestionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	/**
	 * Specifies for which text field the suggestion is provided
	 */
	public enum SuggestionTarget {ORIGIN, DESTINATION, ALTERNATIVE_ORIGIN, ALTERNATIVE_DESTINATION};
	
	/*
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. 
	 */
    public interface SuggestionDialogListener {
        public void onSelectSuggestion(SuggestionTarget target, String suggestion);
        public void onCancelSelectionDialog( SuggestionTarget target );
    }
    
    
    private SuggestionDialogListener mListener;
    private SuggestionTarget target;
    private String originalText;
    private String[] suggestions;

    /**
     * Creates a new instance of a suggestion dialog
     * @param target specifies which the target text field for the suggestion
     * @param originalText the text input into the text field
     * @param suggestions the actual suggestions
     * @return the new fragment
     */
    static public SuggestionDialogFragment newInstance(SuggestionTarget target, String originalText, String[] suggestions) {
    	SuggestionDialogFragment f = new SuggestionDialogFragment();
    	
    	Bundle b = new Bundle();
    	// Stored as arguments so the dialog can be rebuilt after the fragment is recreated.
    	b.putString("original", originalText);
    	b.putStringArray( "suggestions", suggestions);
    	b.putSerializable( "target", target);
    	f.setArguments(b);
    	return f;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
    	target = (SuggestionTarget) getArguments().getSerializable("target");
        originalText = getArguments().getString("original");
        suggestions = getArguments().getStringArray("suggestions");
        
    	// Build the dialog and set up the button click handlers
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setOnCancelListener(this);
    	
    	builder.setTitle(R.string.did_you_mean);
    	
    	// Exactly one suggestion gets the yes/cancel form; any other count gets the list. An empty
    	// array shows an empty list, and a null array throws here.
    	if ( suggestions.length == 1 ) {
    		// single suggestion
    		builder.setMessage( String.format(getActivity().getString(R.string.message_single_suggestion), originalText, suggestions[0]));
    		builder.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The negative button dismisses rather than cancels, so onCancel does not
					// fire. The host is told explicitly here.
					mListener.onCancelSelectionDialog(target);
				}
            });
    		builder.setPositiveButton(android.R.string.yes, new Dialog.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				mListener.onSelectSuggestion(target, suggestions[0]);
    			}
    		});

    	}
    	else {
    		// multiple options
    		builder.setItems(suggestions ,this);
    	}
    	
    	return builder.create();
    }
    

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the row index from setItems, so it lines up with the suggestions array.
		mListener.onSelectSuggestion(target, suggestions[which]);
	};
	

	@Override
	public void onCancel(DialogInterface dialog) {
		// Fires for back-press cancellation in both forms of the dialog, with the target telling
		// the host which field is still unresolved.
		mListener.onCancelSelectionDialog(target);
	};
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            mListener = (SuggestionDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.getClass().getName()
                    + " must implement " + SuggestionDialogListener.class.getName());
        }
    }
}
