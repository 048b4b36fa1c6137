package nl.quabeno.lowcost;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import nl.quabeno.lowcost.dialog.DatePickerDialogFragment;
import nl.quabeno.lowcost.dialog.SearchStarterDialogFragment;
import nl.quabeno.lowcost.dialog.SuggestionDialogFragment;
import nl.quabeno.lowcost.util.AnalyticsHelper;
import nl.quabeno.lowcost.util.AsyncHttpHelper;
import nl.quabeno.lowcost.util.SearchHelper;
import nl.quabeno.lowcost.util.StringCreator;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Activity class. This class takes the user input to generate a Chaser session. This session
 * is validated by the API and then passed to the ResultTabFragment class in order to display
 * the search results.
 */
public class SearchActivity extends FragmentActivity
        implements SearchStarterDialogFragment.SearchStarterDialogListener, DatePickerDialogFragment.DatePickerDialogListener, SuggestionDialogFragment.SuggestionDialogListener {

    /**
     * Request code for starting HistoryActivity.
     */
    private static final int REQUEST_CODE_PREV_SESSION = 1;

    /**
     * Tag for the SearchStarterDialogFragment.
     */
    private static final String searchStarterDialogTag = "SearchStarterDialog";

    private static final String CURRENT_SESSION = "currentSession";
    private static final String ADVANCED_OPTIONS_VISIBLE = "advancedOptionsCollapsed";

    /**
     * Chaser session which contains all the information of the current session.
     */
    private ChaserSession session;

    /**
     * Volley request used to validate the search.
     */
    private static JsonObjectRequest request;

    /**
     * Tag for the suggestion dialog.
     */
    private static final String SUGGESTION_DIALOG_TAG = "suggestionDialogTag";

    /**
     * Tag for the date picker dialog.
     */
    private static final String DATE_PICKER_DIALOG_TAG = "datePickerDialogTag";

    /**
     * Spinner for the passenger count when advanced options are disabled.
     */
    private Spinner mPassengerCount;

    /**
     * Spinner for the adult passenger count in advanced options.
     */
    private Spinner mAdultPassengerCount;

    /**
     * Spinner for the child passenger count in advanced options.
     */
    private Spinner mChildPassengerCount;

    /**
     * Spinner for the infant passenger count in advanced options.
     */
    private Spinner mInfantPassengerCount;

    /**
     * EditText containing the alternative departure airport in advanced options.
     */
    private AutoCompleteTextView alternativeDepartureText;

    /**
     * EditText containing the alternative arrival airport in advanced options.
     */
    private AutoCompleteTextView alternativeDestinationText;

    /**
     * CheckBox used to toggle the advanced options panel (with multi-city and passenger count
     * options).
     */
    private CheckBox mMoreOptionsButton;

    /**
     * Contains the advanced options layout.
     */
    private TableLayout mAdvancedOptionsTable;

    /**
     * One instance is shared by all four airport fields and hides the keyboard once a suggestion
     * is picked from the drop-down.
     */
    private class HideKeyboardOnClickListener implements AdapterView.OnItemClickListener {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            System.out.println("Hide input");
        }
    }

    public void onClickAdvancedOptions(View v) {
        boolean advancedOptionsEnabled = mMoreOptionsButton.isChecked();

        enableAdvancedOptions(advancedOptionsEnabled);

        // The table is made visible before slide_in starts, so the animation has something to
        // show, and gone once slide_out has started, which still draws it out.
        if (advancedOptionsEnabled) {
            mAdvancedOptionsTable.setVisibility(View.VISIBLE);
            mAdvancedOptionsTable.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.slide_in));
        } else {
            mAdvancedOptionsTable.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.slide_out));
            mAdvancedOptionsTable.setVisibility(View.GONE);
        }
    }

    /**
     * Exactly one way of entering passengers is active at a time: either the single total spinner
     * or the three advanced spinners.
     */
    private void enableAdvancedOptions(boolean advancedOptionsEnabled) {
        mAdultPassengerCount.setEnabled(advancedOptionsEnabled);
        mChildPassengerCount.setEnabled(advancedOptionsEnabled);
        mInfantPassengerCount.setEnabled(advancedOptionsEnabled);
        mPassengerCount.setEnabled(!advancedOptionsEnabled);
    }

    /**
     * Called when this activity is created. Here the UI elements are initialised.
     * @param savedInstanceState The saved instance state, if any.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        
        // The queue is set before any request is made, because startRequest adds its request
        // through AsyncHttpHelper.getQueue().
        AsyncHttpHelper.setQueue(this);

        mPassengerCount = ((Spinner) findViewById(R.id.passengerCountSpinner));
        initializePassengerCountSpinner(mPassengerCount, "passengers", false);

        mAdultPassengerCount =
                ((Spinner) findViewById(R.id.adultPassengerCountSpinner));
        initializePassengerCountSpinner(mAdultPassengerCount, "adults", false);

        mChildPassengerCount =
                ((Spinner) findViewById(R.id.childPassengerCountSpinner));
        initializePassengerCountSpinner(mChildPassengerCount, "children", true);

        mInfantPassengerCount =
                ((Spinner) findViewById(R.id.infantPassengerCountSpinner));
        initializePassengerCountSpinner(mInfantPassengerCount, "infants", true);

        // The advanced spinners start disabled. This has to come before the saved-state restore
        // below, which may enable them again.
        mAdultPassengerCount.setEnabled(false);
        mChildPassengerCount.setEnabled(false);
        mInfantPassengerCount.setEnabled(false);

        HideKeyboardOnClickListener clickListener = new HideKeyboardOnClickListener();

        alternativeDepartureText =
            ((AutoCompleteTextView) findViewById(R.id.alternativeDepartureAutoComplete));
        alternativeDepartureText.setOnItemClickListener(clickListener);
        alternativeDestinationText =
            ((AutoCompleteTextView) findViewById(R.id.alternativeDestinationAutoComplete));
        alternativeDestinationText.setOnItemClickListener(clickListener);

        mMoreOptionsButton = (CheckBox) findViewById(R.id.moreOptionsButton);
        mAdvancedOptionsTable = (TableLayout) findViewById(
                R.id.search_layout_advanced_options_table);

        // A non-null bundle means the activity is being recreated. Both keys are always written in
        // onSaveInstanceState, so the Boolean unboxing finds a value.
        if (savedInstanceState != null) {
            session = (ChaserSession) savedInstanceState.getSerializable(CURRENT_SESSION);
            final boolean advancedVisible =
                    (Boolean) savedInstanceState.getSerializable(ADVANCED_OPTIONS_VISIBLE);
            mAdvancedOptionsTable.setVisibility(advancedVisible ? View.VISIBLE : View.GONE);
            enableAdvancedOptions(advancedVisible);
            // A one-way trip keeps its return date row hidden and its button unclickable, as
            // onClickTwoway left them.
            if (!session.isRoundtrip()) {
                findViewById(R.id.returnDateRow).setVisibility(View.GONE);
                findViewById(R.id.returnDateButton).setClickable(false);
            }
        } else {
            session = new ChaserSession();
        }

        AutoCompleteTextView departureText =
                (AutoCompleteTextView) findViewById(R.id.departureAutoComplete);
        departureText.addTextChangedListener(new AutoCompleteWatcher(departureText, this.getApplicationContext()));
        departureText.setOnItemClickListener(clickListener);

        AutoCompleteTextView destinationText =
                (AutoCompleteTextView) findViewById(R.id.destinationAutoComplete);
        destinationText.addTextChangedListener(new AutoCompleteWatcher(destinationText, this.getApplicationContext()));
        destinationText.setOnItemClickListener(clickListener);

        alternativeDepartureText.addTextChangedListener(
                new AutoCompleteWatcher(alternativeDepartureText,
                        this.getApplicationContext()));
        alternativeDestinationText.addTextChangedListener(
                new AutoCompleteWatcher(alternativeDestinationText,
                        this.getApplicationContext()));

        // This relies on session being set just above on both branches; on a fresh start it shows
        // the new ChaserSession's default dates.
        setDateAsText(R.id.departureDateButton, session.getDepartureDate());
        setDateAsText(R.id.returnDateButton, session.getReturnDate());
    }

    private void initializePassengerCountSpinner(final Spinner spinner,
                                                 final String countType,
                                                 final boolean offset) {
        // Children and infants use the list that starts at zero, since they may be absent. Adults
        // and the simple total use the list that starts at one.
        ArrayAdapter<String> passengerCountAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, getResources().getStringArray(
                        offset ? R.array.passenger_count_list_0_indexed
                                : R.array.passenger_count_list));
        passengerCountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(passengerCountAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the default entry and is not logged. The logged value is the
                // passenger count: in the one-based list position 2 means 3, and in the zero-based
                // list position 2 means 2.
                if (position != 0) {
                    AnalyticsHelper.logEvent(SearchActivity.this,
                            "change_" + countType, position + (offset ? 0 : 1));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sets the day, formatted via a data format specified by the "datebutton_format" value in the
     * /res/values/strings.xml file, on a specific field.
     * @param viewID The ID of the view to set the date on.
     * @param d The date to display.
     */
    private void setDateAsText(final int viewID, final DateTime d) {
        // The pattern comes from the string resources, so the button text follows the app's
        // resource configuration.
        DateTimeFormatter dtf = DateTimeFormat.forPattern(getString(R.string.datebutton_format));

        TextView tw = ((TextView) findViewById(viewID));

        tw.setText(dtf.print(d));
    }

    /**
     * Called when the user presses the two-way checkbox.
     * @param view The view that called this method.
     */
    public void onClickTwoway(View view) {
        CheckBox twowayCheckbox = (CheckBox) view;

        View returnDateRow = findViewById(R.id.returnDateRow);

        View returnDateButton = findViewById(R.id.returnDateButton);
        // The return date can only be picked while the trip is two-way.
        returnDateButton.setClickable(twowayCheckbox.isChecked());

        if (twowayCheckbox.isChecked()) {
            AnalyticsHelper.logEvent(this, "search_change_twoway", 1L);
            returnDateRow.setVisibility(View.VISIBLE);
            returnDateRow.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in));
        } else {
            AnalyticsHelper.logEvent(this, "search_change_twoway", 0L);
            returnDateRow.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out));
            returnDateRow.setVisibility(View.GONE);
        }

        // The session follows the checkbox, so the two-way state survives saving and restoring the
        // session.
        session.setReturnFlight(twowayCheckbox.isChecked());
    }

    /**
     * Called when the user presses either the departure or return date button.
     * @param view The view that called this method.
     */
    public void onClickDate(View view) {
        DateTime dateTime;
        DatePickerDialogFragment.DatePickerTarget dpTarget;
        // Only the departure and return date buttons may call this handler; any other view throws.
        switch (view.getId()) {
            case R.id.departureDateButton:
                dateTime = session.getDepartureDate();
                dpTarget = DatePickerDialogFragment.DatePickerTarget.OUTBOUND;
                break;
            case R.id.returnDateButton:
                dateTime = session.getReturnDate();
                dpTarget = DatePickerDialogFragment.DatePickerTarget.INBOUND;
                break;
            default:
                throw new IllegalArgumentException("Illegal date picker requested.");
        }

        DatePickerDialogFragment.newInstance(dpTarget, dateTime)
                .show(getSupportFragmentManager(), DATE_PICKER_DIALOG_TAG);
    }

    /**
     * Checks the user input for errors.
     * @return True if the form is valid, False if not.
     */
    private boolean validateForm() {
        // Check for empty fields, return date before departure date, etc.
        CheckBox twowayCheckbox = (CheckBox) findViewById(R.id.twowayCheckbox);

        TextView dep = (TextView) findViewById(R.id.departureAutoComplete);
        TextView dest = (TextView) findViewById(R.id.destinationAutoComplete);
        DateMidnight cur = new DateMidnight();

        // Checks run in this order and stop at the first failure, so only one error is shown per
        // attempt. The return date is compared only when the trip is two-way.
        if (twowayCheckbox.isChecked() && session.getReturnDate().isBefore(session.getDepartureDate())) {
            Toast.makeText(getApplicationContext(), R.string.error_date_mismatch,
                    Toast.LENGTH_LONG).show();
            return false;
        } else if (dep.getText().toString().equals("")) {
            dep.setError(getString(R.string.error_empty_departure));
            dep.requestFocus();
            return false;
        } else if (dest.getText().toString().equals("")) {
            dest.setError(getString(R.string.error_empty_destination));
            dest.requestFocus();
            return false;
        } else if (cur.isAfter(session.getDepartureDate())) {
            Toast.makeText(SearchActivity.this, R.string.error_invalid_date, Toast.LENGTH_LONG).show();
            return false;
        }

        if (session.isMultiCity()) {
            if (!alternativeDepartureText.getText().toString().isEmpty() &&
                    alternativeDestinationText.getText().toString().isEmpty()) {
                alternativeDestinationText.setError(
                        getString(R.string.error_empty_alternative_destination));
                alternativeDestinationText.requestFocus();
                return false;
            } else if (alternativeDepartureText.getText().toString().isEmpty() &&
                    !alternativeDestinationText.getText().toString().isEmpty()) {
                alternativeDepartureText.setError(
                        getString(R.string.error_empty_alternative_departure));
                alternativeDepartureText.requestFocus();
                return false;
            }

            // Each spinner item is a numeric string, so Integer.valueOf parses it. Example: 5
            // adults + 3 children + 2 infants = 10, which is rejected. This total is only checked
            // for a multi-city search.
            final int totalPassengerCount =
                    Integer.valueOf((String) mAdultPassengerCount.getSelectedItem()) +
                            Integer.valueOf((String) mChildPassengerCount.getSelectedItem()) +
                            Integer.valueOf((String) mInfantPassengerCount.getSelectedItem());

            if (totalPassengerCount > 9) {
                Toast.makeText(SearchActivity.this, R.string.error_too_many_passengers,
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }

        return true;
    }

    /**
     * Called when the user presses the 'Search' button.
     * @param view The view that called this method.
     */
    public void onClickSearch(View view) {
        initSearch();
    }

    private void initSearch() {
        // Multi-city has to be set before validateForm(), which reads isMultiCity() to decide
        // whether to check the alternative airports and the passenger total.
        session
                .setMultiCity(mMoreOptionsButton.isChecked() && (!alternativeDepartureText.getText().toString().isEmpty() ||
                                                        !alternativeDestinationText.getText().toString().isEmpty()));

        if (!validateForm()) {
            return;
        }

        try {
            startRequest(session);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menopt_about:
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);

                return true;
            case R.id.menopt_feedback:
                SearchHelper.sendFeedbackMail(this);

                return true;
            case R.id.menopt_history:
                Intent historyIntent = new Intent(this, HistoryActivity.class);
                startActivityForResult(historyIntent, REQUEST_CODE_PREV_SESSION);

                return true;
            case R.id.menopt_privacy:
                Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url)));
                startActivity(privacyIntent);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCancelSearchStarter(final DialogFragment dialog) {
        request.cancel();
    }

    @Override
    public void onDatePickerChanged(final DatePickerDialogFragment.DatePickerTarget target, final DateTime dateTime) {
        switch (target) {
            case OUTBOUND:
                // Shift the return date by the same number of days as the departure date, so the
                // length of the trip stays the same.
                final int daysMoved = Days.daysBetween(
                        session.getDepartureDate().toLocalDate(), dateTime.toLocalDate()).getDays();
                session.setReturnDate(session.getReturnDate().plusDays(daysMoved));
                session.setDepartureDate(dateTime);
                break;
            case INBOUND:
                session.setReturnDate(dateTime);
                break;
        }

        setDateAsText(R.id.departureDateButton, session.getDepartureDate());
        setDateAsText(R.id.returnDateButton, session.getReturnDate());
    }

    @Override
    public void onCancelSelectionDialog(final SuggestionDialogFragment.SuggestionTarget suggestionTarget) {
        // Every SuggestionTarget value needs a case; otherwise toFocus stays null and requestFocus
        // at the end throws.
        TextView toFocus = null;
        switch (suggestionTarget) {
            case ALTERNATIVE_DESTINATION:
                alternativeDestinationText.setError(getString(R.string.error_destination_airport));
                toFocus = alternativeDestinationText;
                break;
            case ALTERNATIVE_ORIGIN:
                alternativeDepartureText.setError(getString(R.string.error_departure_airport));
                toFocus = alternativeDepartureText;
                break;
            case DESTINATION:
                toFocus = (EditText) findViewById(R.id.destinationAutoComplete);
                toFocus.setError(getString(R.string.error_destination_airport));
                break;
            case ORIGIN:
                toFocus = (EditText) findViewById(R.id.departureAutoComplete);
                toFocus.setError(getString(R.string.error_departure_airport));
                break;
        }

        toFocus.requestFocus();
    }

    @Override
    public void onSelectSuggestion(final SuggestionDialogFragment.SuggestionTarget suggestionTarget, final String airport) {
        // As in onCancelSelectionDialog, every target needs a case, or setText on a null toFocus
        // throws.
        TextView toFocus = null;

        switch (suggestionTarget) {
            case DESTINATION:
                toFocus = (EditText) findViewById(R.id.destinationAutoComplete);
                break;
            case ORIGIN:
                toFocus = (EditText) findViewById(R.id.departureAutoComplete);
                break;
            case ALTERNATIVE_DESTINATION:
                toFocus = alternativeDestinationText;
                break;
            case ALTERNATIVE_ORIGIN:
                toFocus = alternativeDepartureText;
                break;
        }

        toFocus.setText(airport);
        // Choosing a suggestion puts the corrected airport in the field and starts the search
        // again straight away.
        initSearch();
    }

    /**
     * Fills the UI elements with settings from the current session.
     */
   public void fillFormFromSession() {

        // Origin.
        TextView originField = (TextView) findViewById(R.id.departureAutoComplete);
        // Errors left over from a failed search are cleared before the form is refilled.
        originField.setError(null);

        if (session.getOrigin() != null) {
            originField.setText(session.getOrigin());
        }

        // Destination.
        TextView destinationField = (TextView) findViewById(R.id.destinationAutoComplete);
        destinationField.setError(null);

        if (session.getDestination() != null) {
            destinationField.setText(session.getDestination());
        }

        // The return airports are emptied when the session has none, as setText(null) does.
        TextView alternativeOriginField = (TextView) findViewById(
                R.id.alternativeDepartureAutoComplete);
        alternativeOriginField.setText(session.getAlternativeOrigin());

        TextView alternativeDestinationField = (TextView) findViewById(
                R.id.alternativeDestinationAutoComplete);
        alternativeDestinationField.setText(session.getAlternativeDestination());

        // Departure date.
        setDateAsText(R.id.departureDateButton, session.getDepartureDate());

        // Return date.
        CheckBox twowayCheckbox = (CheckBox) findViewById(R.id.twowayCheckbox);
        setDateAsText(R.id.returnDateButton, session.getReturnDate());

        // performClick is used instead of setChecked, so the same click handling as a user tap
        // runs and the checkbox ends up matching session.isRoundtrip().
        if (twowayCheckbox.isChecked() != session.isRoundtrip()) {
            twowayCheckbox.performClick();
        }

        // Passenger count.
        final Spinner passengerSpinner = (Spinner) findViewById(R.id.passengerCountSpinner);
        // The non-zero-based passenger list has one passenger at index 0, so a session with 3
        // passengers selects index 2.
        passengerSpinner.setSelection(session.getPassengers() - 1);

        // More options: ticked the way a tap would when the session has return airports,
        // children or infants. The adults come from the passenger count, as in onPreExecute.
        final boolean advanced =
                session.isMultiCity() || session.getChildren() > 0 || session.getInfants() > 0;
        if (mMoreOptionsButton.isChecked() != advanced) {
            mMoreOptionsButton.performClick();
        }
        mAdultPassengerCount.setSelection(session.getPassengers() - 1);
        mChildPassengerCount.setSelection(session.getChildren());
        mInfantPassengerCount.setSelection(session.getInfants());
    }

    /**
     * Called when the search history activity has been closed. Restores the previous session
     * selected there, if any.
     * @param requestCode The request code, used to identify which activity called back.
     * @param resultCode Whether the activity was successful.
     * @param data The resulting data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PREV_SESSION:
                if (resultCode == RESULT_OK) {
                    ChaserSession prevSession = (ChaserSession) data.getSerializableExtra(SearchHelper.EXTRA_PREV_SESSION);

                    // Without a session in the result, the current form and session stay as they
                    // are.
                    if (prevSession == null) {
                        break;
                    }

                    session = prevSession;
                    fillFormFromSession();

                }

                break;
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both entries are read back in onCreate; the Boolean is unboxed there, so it must always
        // be written.
        outState.putSerializable(CURRENT_SESSION, session);
        outState.putSerializable(ADVANCED_OPTIONS_VISIBLE, mMoreOptionsButton.isChecked());
    }

    private void startRequest(final ChaserSession session) throws JSONException {
        // This must run before the request is built, because the request body comes from
        // session.getRequestJson(), and that reads the origin, destination, passenger counts and
        // timestamp this call copies from the form.
        onPreExecute();

        // The request is kept in a static field so that cancelling the progress dialog can cancel
        // it in onCancelSearchStarter, also after the activity was recreated.
        request = new JsonObjectRequest(Request.Method.POST,
                StringCreator.searchUrl,
                session.getRequestJson(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    onSearchResponse(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                // There is no response body when the request failed before reaching the server.
                if (error.networkResponse != null) {
                    System.out.println(new String(error.networkResponse.data));
                }

                dismissSearchStarterDialog();
                Toast.makeText(SearchActivity.this, R.string.unknown_server_error,
                        Toast.LENGTH_LONG).show();
            }
        });

        // Access the RequestQueue through your singleton class.
        AsyncHttpHelper.getQueue().add(request);
    }

    protected void onPreExecute() {
        AnalyticsHelper.logEvent(this, "prepare_search", null);

        SearchStarterDialogFragment ssdf = new SearchStarterDialogFragment();
        ssdf.show(getSupportFragmentManager(), searchStarterDialogTag);


        EditText departureAirportText = (EditText) findViewById(R.id.departureAutoComplete);
        session.setOrigin(departureAirportText.getText().toString());

        EditText arrivalAirportText = (EditText) findViewById(R.id.destinationAutoComplete);
        session.setDestination(arrivalAirportText.getText().toString());

        CheckBox nonstopCheckbox = (CheckBox) findViewById(R.id.nonstopCheckbox);
        session.setPreferNonstop(nonstopCheckbox.isChecked());

        // With advanced options on, the adult spinner supplies the passenger count and children
        // and infants are set separately; otherwise the single spinner gives the total. Children,
        // infants and the return airports come only from the advanced options.
        session.setChildren(0);
        session.setInfants(0);
        session.setAlternativeOrigin(null);
        session.setAlternativeDestination(null);
        if (mMoreOptionsButton.isChecked()) {
            session.setPassengers(Integer.valueOf((String) mAdultPassengerCount.getSelectedItem()));
            session.setChildren(Integer.valueOf((String) mChildPassengerCount.getSelectedItem()));
            session.setInfants(Integer.valueOf((String) mInfantPassengerCount.getSelectedItem()));
            if (!alternativeDepartureText.getText().toString().isEmpty() &&
                    !alternativeDestinationText.getText().toString().isEmpty()) {
                session.setAlternativeOrigin(alternativeDepartureText.getText().toString());
                session.setAlternativeDestination(alternativeDestinationText.getText().toString());
            }
        } else {
            session.setPassengers(Integer.valueOf((String) mPassengerCount.getSelectedItem()));
        }

        session.updateTimestamp();
    }

    /**
     * The progress dialog is dismissed before branching, so it is gone on both the success and
     * error paths.
     */
    void onSearchResponse(final JSONObject res) throws JSONException {
        dismissSearchStarterDialog();

        // A statusCode of 0 means the session was accepted; every other value goes to onError,
        // which reads the same field again.
        final int errorCode = res.getInt("statusCode");

        if (errorCode == 0) {
            onSuccess(res);
        } else {
            onError(res);
        }
    }

    /**
     * The lookup returns null when no fragment with that tag is attached.
     */
    private void dismissSearchStarterDialog() {
        final DialogFragment ssdFragment =
                (DialogFragment) getSupportFragmentManager().findFragmentByTag(searchStarterDialogTag);

        if (ssdFragment != null) {
            ssdFragment.dismiss();
        }
    }

    void onSuccess(final JSONObject res) throws JSONException {
        // Store the session ID.
        session.setSessionID(res.getString("sid"));

        Intent i = new Intent(getApplicationContext(), ResultTabFragment.class);
        i.putExtra(SearchHelper.EXTRA_SESSION_ID, session.getSessionID());
        i.putExtra(SearchHelper.EXTRA_SESSION, session);

        CheckBox twowayCheckbox = (CheckBox) findViewById(R.id.twowayCheckbox);
        i.putExtra("returnFlight", twowayCheckbox.isChecked());

        CheckBox nonstopCheckbox = (CheckBox) findViewById(R.id.nonstopCheckbox);
        i.putExtra("preferNonstop", nonstopCheckbox.isChecked());

        startActivity(i);

        // Store this session in the history.
        session.save(this.getApplicationContext());
    }

    private void onError(final JSONObject res) throws JSONException {
        // Handle error messages from the API.

        int error = res.getInt("statusCode");
        // A missing legIndex becomes -1. Only legIndex 0 maps codes 21 and 22 to the main fields;
        // any other value, including -1, maps them to the alternative fields.
        int legIndex = res.has("legIndex") ? res.getInt("legIndex") : -1;

        CharSequence text;

        switch (error) {
            case SearchHelper.ERROR_FROM_AIRPORT: // Invalid departure location.
                text = getString(R.string.error_departure_airport);
                break;
            case SearchHelper.ERROR_DESTINATION_AIRPORT: // Invalid arrival location.
                text = getString(R.string.error_destination_airport);
                break;
            case SearchHelper.ERROR_DEPARTURE_SUGGESTIONS: // Invalid origin location.
            case SearchHelper.ERROR_DESTINATION_SUGGESTIONS: { // Invalid destination location.
                String airport = null;
                SuggestionDialogFragment.SuggestionTarget target = null;
                if (legIndex == 0) {
                    if (error == SearchHelper.ERROR_DEPARTURE_SUGGESTIONS) {
                        airport =
                        ((TextView) findViewById(R.id.departureAutoComplete)).getText().toString();
                        target = SuggestionDialogFragment.SuggestionTarget.ORIGIN;
                    } else {
                        airport =
                       ((TextView) findViewById(R.id.destinationAutoComplete)).getText().toString();
                        target = SuggestionDialogFragment.SuggestionTarget.DESTINATION;
                    }
                } else {
                    if (error == SearchHelper.ERROR_DEPARTURE_SUGGESTIONS) {
                        airport =
                        alternativeDepartureText.getText().toString();
                        target = SuggestionDialogFragment.SuggestionTarget.ALTERNATIVE_ORIGIN;
                    } else {
                        airport =
                        alternativeDestinationText.getText().toString();
                        target = SuggestionDialogFragment.SuggestionTarget.ALTERNATIVE_DESTINATION;
                    }
                }

                // getJSONArray throws when "suggestions" is missing. The exception reaches the
                // catch in onResponse after the dialog has already been dismissed.
                JSONArray airportSuggestions = res.getJSONArray("suggestions"); // Suggested airports as a JSON Array.
                String[] airports = new String[airportSuggestions.length()];

                for (int i = 0; i < airportSuggestions.length(); i++) {
                    airports[i] = airportSuggestions.getString(i);
                }

                SuggestionDialogFragment.newInstance(target, airport, airports)
                        .show(getSupportFragmentManager(), SUGGESTION_DIALOG_TAG);
                // Returning here skips the toast; the suggestion dialog takes its place.
                return;
            }
            case SearchHelper.ERROR_SAME_ROUTE: // Departure and arrival location are (practically) the same.
                text = getString(R.string.error_same_airport);
                break;
            case SearchHelper.ERROR_NUMBER_OF_PASSENGERS: // Number of passengers incorrect.
                text = getString(R.string.error_number_of_passengers);
                break;
            case SearchHelper.ERROR_MORE_BABIES_THAN_ADULTS: // Number of lap infants is larger than the number of adults.
                text = getString(R.string.error_more_babies_than_adults);
                break;
            default:
                text = "Server gaf foutcode terug: #" + error;
                break;
        }

        Toast.makeText(this.getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
}
