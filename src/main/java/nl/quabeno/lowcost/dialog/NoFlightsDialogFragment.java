package nl.quabeno.lowcost.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import nl.quabeno.lowcost.R;

/**
 * Tells that a search ended without offers. Its button notifies the host.
 */
public class NoFlightsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	/*
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 */
    public interface NoFlightsDialogListener {
        public void onClickNoFlightsDialog();
    }

    private NoFlightsDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.no_flights_found)
                .setPositiveButton(android.R.string.ok, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mListener.onClickNoFlightsDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            mListener = (NoFlightsDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName()
                    + " must implement " + NoFlightsDialogListener.class.getName());
        }
    }
}
