/*
 * Fragment that shows the data manager's results as a filtered, sorted list and flips to a detail
 * page for the tapped offer. The host activity serves as IDataManager. While its view exists, the
 * fragment is registered as that manager's ResultDataListener. It rebuilds displayOffers when
 * results or filters change and only re-sorts it when the sort option changes. The private adapter
 * reads displayOffers directly, so each rebuild is followed by notifyNewData. The open detail page
 * and the focused offer survive recreation through the saved state bundle.
 */
package nl.quabeno.lowcost;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import nl.quabeno.lowcost.animation.ProgressBarAnimation;
import nl.quabeno.lowcost.dialog.NoFlightsDialogFragment;
import nl.quabeno.lowcost.filters.IFilter;
import nl.quabeno.lowcost.util.AnalyticsHelper;
import nl.quabeno.lowcost.util.OfferOpener;
import nl.quabeno.lowcost.util.SearchHelper;
import nl.quabeno.lowcost.util.SortHelper;
import nl.quabeno.lowcost.util.StringCreator;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This class implements the result view of the search results. Design includes a
 * row-style list for each offer and a detail view when a offer is selected.
 */
public class ResultActivity extends Fragment implements NoFlightsDialogFragment.NoFlightsDialogListener, ResultDataListener {

	private static final String analyticsCategory = "ResultTab";

	private static final String CURRENT_DETAILS_OPEN = "detailsOpen";
	private static final String CURRENT_FOCUSED_OFFER = "focusedOffer";

	public static final String logTag = "ResultActivity";

	private ResultListAdapter resultAdapter;

	/**
	 * Filtered copy shown by the list. filterOffers replaces it and sortOffers reorders it in
	 * place.
	 */
	private ArrayList<Offer> displayOffers;
	
	/**
	 * True while the ViewFlipper shows child 1, the detail page. showDetails and hideDetails keep
	 * the flag and the flipper in step.
	 */
	private boolean detailsOpen = false;
	private Offer focusedOffer;

	private ViewFlipper mViewFlipper;

	private ChaserSession session;
	private IDataManager dm;

	/**
	 * Resets all filters on the offers
	 */
	public void disableFilters(View v) {
		// After each filter is cleared, the list is rebuilt at once so the change shows on screen.
		for (IFilter filter : dm.getFilters()) {
			filter.clear();
		}
		updateOfferList();
	}

	/**
	 * Filters the offers.
	 */
	private void filterOffers() {
		LinkedList<Offer> result = new LinkedList<>();

		// An offer is kept only if every filter accepts it, and checking stops at the first
		// rejection. With no filters, every result is kept in its original order.
		for (Offer offer : dm.getResults()) {
			boolean inFilter = true;
			for (IFilter filter : dm.getFilters()) {
				if (!filter.inFilter(offer)) {
					inFilter = false;
					break;
				}
			}

			if (inFilter) {
				result.add(offer);
			}
		}
		displayOffers = new ArrayList<>(result);
	}

	/**
	 * Hides the details view. Used to navigate back to the offer overview.
	 */
	public void hideDetails(View v) {
		// Without this check a second call would flip again, and because showPrevious wraps
		// around, the detail page would come back.
		if (detailsOpen) {
			mViewFlipper.setInAnimation(getActivity(), R.anim.slide_in_from_left);
			mViewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_to_right);
			mViewFlipper.showPrevious();
			detailsOpen = false;
		}
	}

	/**
	 * Exits this activity (called from a dialog)
	 */
	@Override
	public void onClickNoFlightsDialog() {
		getActivity().finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Initializes the activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		displayOffers = new ArrayList<>();

		// The host activity must implement IDataManager. The session read here later decides
		// whether details show a return leg.
		dm = (IDataManager) getActivity();
		session = dm.getSession();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No container means the fragment is not being placed in a layout, so no view is built.
		if (container == null) {
			return null;
		}
		dm = (IDataManager) getActivity();
		// Restores the state written by onSaveInstanceState. onViewCreated then uses it to reopen
		// the detail page.
		if (savedInstanceState != null) {
			detailsOpen = savedInstanceState.getBoolean(CURRENT_DETAILS_OPEN);
			focusedOffer = (Offer) savedInstanceState.getSerializable(CURRENT_FOCUSED_OFFER);
		}
		View inflated = inflater.inflate(R.layout.results, null);
		mViewFlipper = (ViewFlipper) inflated.findViewById(R.id.detailFlipper);
		ListView resultList = (ListView) inflated.findViewById(R.id.resultList);
		// The footer holds the summary that updateOfferList fills. It is added before setAdapter,
		// as older ListView versions require.
		resultList.addFooterView(View.inflate(getActivity(), R.layout.result_footer, null));
		resultList.setOnItemClickListener(new OfferClickListener());

		resultAdapter = new ResultListAdapter(getActivity());
		resultList.setAdapter(resultAdapter);

		// The listener is removed in onDestroyView, so callbacks only arrive while getView() is
		// non-null, which the listener methods rely on.
		dm.addDataListener(this);

		// If the search has already progressed, the bar starts determinate at the current value
		// instead of waiting for the next update.
		if (dm.getProgressValue() > 0) {
			ProgressBar progressBar = (ProgressBar) inflated.findViewById(R.id.resultsProgress);
			progressBar.setIndeterminate(false);
			progressBar.setMax(dm.getProgressTarget());
			progressBar.setProgress(dm.getProgressValue());
		}
		return inflated;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		dm.removeDataListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		AnalyticsHelper.setScreen(getActivity(), getClass().getSimpleName());
		// Resuming rebuilds the list against the current results, filters and sort option.
		updateOfferList();
	}

	@Override
	public void onStop() {
		super.onStop();
	}


	/**
	 * Shows the details view
	 */
	private void showDetails() {
		// This guard stops a second tap during the slide from flipping the flipper again.
		if (detailsOpen) {
			return;
		}
		detailsOpen = true;
		Offer offer = focusedOffer;
		loadDetailView(offer);
		AnalyticsHelper.logEvent(getContext(), "show_details", offer.getAirline());

		// Opening slides from right to left. hideDetails uses the mirror animations.
		mViewFlipper.setInAnimation(getActivity(), R.anim.slide_in_from_right);
		mViewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_to_left);
		mViewFlipper.showNext();
	}

	/**
	 * Load detail view with data of offer
	 */
	private void loadDetailView(Offer offer) {
		// flights
		loadFlights(R.id.flightlist_outbound, offer.getToFlights());

		// The inbound list is only shown and filled for round-trip sessions, and its heading is
		// switched to the return-flight text.
		if (session.isRoundtrip()) {
			getView().findViewById(R.id.flightlist_inbound).setVisibility(View.VISIBLE);
			loadFlights(R.id.flightlist_inbound, offer.getReturnFlights());
			TextView flightDescriptor = (TextView) getView().findViewById(R.id.flightlist_inbound).findViewById(R.id.flightDescriptor);
			flightDescriptor.setText(R.string.returnFlight);
		}

		// The container is reused for each opened offer, so it is cleared first. Offerer, price
		// and URL are read by the same index, so the first row is the cheapest seller. Link rows
		// follow with an empty price.
		ViewGroup container = (ViewGroup) getView().findViewById(R.id.offererContainer);
		container.removeAllViews();
		for (int i = 0; i < offer.getOfferer().size(); i++) {
			container.addView(makeOffererRow(
					dm.getOffererName(offer.getOfferer().get(i)),
				getString(R.string.offerer_listing_price, offer.getPrice().get(i)),
					offer.getUrl()[i]));
		}

		for (int i = 0; i < offer.getLinks().size(); i++) {
			container.addView(makeOffererRow(
					dm.getOffererName(offer.getLinks().get(i).getCode()),
					"",
					offer.getLinks().get(i).getUrl()));
		}
	}

	private View makeOffererRow(String offererName, String price, String url) {
		View row = View.inflate(getActivity(), R.layout.offer_row, null);
		((TextView) row.findViewById(R.id.offerer_name)).setText(offererName);
		((TextView) row.findViewById(R.id.offerer_price)).setText(price);
		row.setOnClickListener(new OfferOpener(getActivity(), url));
		return row;
	}

	/**
	 * Fills one flight section with a view per flight and puts a stop row between consecutive
	 * flights.
	 */
	private void loadFlights(int containerId, List<Offer.Flight> flights) {
		LinearLayout container = (LinearLayout) getView().findViewById(containerId).findViewById(R.id.flightListingContainer);
		container.removeAllViews();
		DateTimeFormatter dtf = DateTimeFormat.forPattern(getActivity().getString(R.string.flightdetail_dateformat));
		DateTime lastAirDate = null;

		for (Offer.Flight flight : flights) {
			// The first flight has no earlier arrival, so no stop row comes before it.
			if (lastAirDate != null) {
				View stop = View.inflate(getActivity(), R.layout.flightdetail_stop, null);
				TextView stopTime = (TextView) stop.findViewById(R.id.flightdetail_stoptime);
				// Counts layover minutes from the previous arrival to this departure. Arrival
				// 10:15 and departure 12:05 give 110, split into 1 hour and 50 minutes.
				long duration = (flight.getDeparture().getMillis() - lastAirDate.getMillis()) / 1000 / 60;
				long hours = duration / 60;
				long minutes = duration % 60;
				stopTime.setText(getActivity().getString(R.string.flightdetail_stopformat, hours, minutes));
				container.addView(stop);
			}
			View flightView = View.inflate(getActivity(), R.layout.flightlisting, null);

			ImageView airlineImage = (ImageView) flightView.findViewById(R.id.airlineImage);
			airlineImage.setImageResource(SearchHelper.getAirlineImage(flight.getAirline()));

			((TextView) flightView.findViewById(R.id.flight_airline)).setText(dm.getFullAirlineName(flight.getAirline()));

			((TextView) flightView.findViewById(R.id.flight_departureDate)).setText(dtf.print(flight.getDeparture()));
			((TextView) flightView.findViewById(R.id.flight_origin)).setText(dm.getFullAirportName(flight.getFrom()));

			((TextView) flightView.findViewById(R.id.flight_arrivalDate)).setText(dtf.print(flight.getArrival()));
			((TextView) flightView.findViewById(R.id.flight_destination)).setText(dm.getFullAirportName(flight.getTo()));

			((TextView) flightView.findViewById(R.id.flight_duration)).setText(StringCreator.formatDuration(flight.getDuration()));

			container.addView(flightView);
			lastAirDate = flight.getArrival();
		}
	}

	/**
	 * Sorts the offers based on the user-selected option.
	 */
	private void sortOffers() {
		// Maps the data manager's sort option to a SortHelper comparator and sorts displayOffers
		// in place.
		Comparator comparator = null;
		switch (dm.getSortOption()) {
			case SortActivity.SORT_OPTION_PRICE:
				comparator = SortHelper.getPriceComparator();
				break;
			case SortActivity.SORT_OPTION_FLIGHT_DURATION:
				comparator = SortHelper.getDurationComparator();
				break;
			case SortActivity.SORT_OPTION_FLIGHT_STOPS:
				comparator = SortHelper.getStopComparator();
				break;
		}

		Collections.sort(displayOffers, comparator);
	}

	/**
	 *  Filters and sorts the offers and updates the UI.
	 */
	private void updateOfferList() {
		// The order matters because filterOffers replaces displayOffers, so a sort done first
		// would be lost.
		filterOffers();
		sortOffers();

		resultAdapter.notifyNewData();

		// The footer lives inside the ListView, so it is found through the list. The summary gets
		// the shown count, the total count and a plural word chosen by the total.
		ViewGroup container = (ViewGroup) getView().findViewById(R.id.resultList).findViewById(R.id.result_footer);

		((TextView) container.findViewById(R.id.resultfooter_summary)).setText(
				getString(
						R.string.resultfooter_summary,
						resultAdapter.getCount(),
						dm.getResults().size(),
						getResources().getQuantityString(R.plurals.flights, dm.getResults().size())
				)
		);
	}

	/**
	 * If the detail view is opened hide the detail view. Otherwise the
	 * event is left to the caller.
	 *
	 * @return If the event was handled
	 */
	public boolean onBackPressed() {
		if (detailsOpen) {
			hideDetails(null);
			return true;
		}
		return false;
	}

	@Override
	public void onProgressUpdate(int progress, int max) {
		// The maximum is set on every call. The animation only runs for positive progress on a
		// visible bar, and the bar leaves indeterminate mode either way.
		ProgressBar indicator = (ProgressBar) getView().findViewById(R.id.resultsProgress);
		indicator.setMax(max);
		if (progress > 0 && indicator.getVisibility() == View.VISIBLE) {
			ProgressBarAnimation anim = new ProgressBarAnimation(indicator, progress);
			indicator.startAnimation(anim);
		}
		indicator.setIndeterminate(false);
	}

	@Override
	public void onResultDataChanged() {
		updateOfferList();
	}

	@Override
	public void onSortOptionChanged() {
		// A sort change keeps the same offers, so only the order is redone and the footer counts
		// stay valid.
		sortOffers();
		resultAdapter.notifyNewData();
	}

	@Override
	public void onFiltersChanged() {
		updateOfferList();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Animations are cleared so that restoring the displayed child does not slide.
		mViewFlipper.setInAnimation(null);
		mViewFlipper.setOutAnimation(null);

		// Child 1 is reloaded from the restored offer before it is shown. Without a focused offer,
		// the list page is shown even if the flag was set.
		if (detailsOpen && focusedOffer != null) {
			loadDetailView(focusedOffer);
			mViewFlipper.setDisplayedChild(1);
		}
		else {
			mViewFlipper.setDisplayedChild(0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(CURRENT_DETAILS_OPEN, detailsOpen);
		// Offer is Serializable, so the whole focused offer, flights included, goes into the
		// bundle.
		if (focusedOffer != null) {
			outState.putSerializable(CURRENT_FOCUSED_OFFER, focusedOffer);
		}
	}

	private class OfferClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions map straight onto displayOffers because the list has no header views. The
			// footer row comes after the offers and is no offer, so tapping it does nothing.
			if (position >= displayOffers.size()) {
				return;
			}
			focusedOffer = displayOffers.get(position);
			showDetails();
		}
	}

	/**
	 * Adapter over displayOffers that keeps its own observer list. notifyNewData tells each
	 * registered observer that the data changed.
	 */
	private class ResultListAdapter implements ListAdapter {
		private static final int VIEWTYPE_SINGLE = 0;
		private static final int VIEWTYPE_ROUNDTRIP = 1;

		private Activity ctx;
		private LinkedList<DataSetObserver> observers;

		public ResultListAdapter(Activity ctx) {
			this.ctx = ctx;
			this.observers = new LinkedList<>();
		}

		public int getCount() {
			return displayOffers.size();
		}

		public Object getItem(int i) {
			return displayOffers.get(i);
		}

		/**
		 * Ids are positions, and hasStableIds reports false, so ids shift whenever the list is
		 * refiltered or resorted.
		 */
		public long getItemId(int i) {
			return i;
		}

		/**
		 * The two view types match the two layouts in getView, so the ListView only recycles a
		 * view into a row of the same layout.
		 */
		public int getItemViewType(int i) {
			Offer offer = displayOffers.get(i);
			return offer.isOneWay() ? VIEWTYPE_SINGLE : VIEWTYPE_ROUNDTRIP;
		}

		private String getTimeString(List<Offer.Flight> flights) {
			int lastIndex = flights.size() - 1;
			String departure = SearchHelper.TIME_FORMAT.print(flights.get(0).getDeparture());
			String arrival = SearchHelper.TIME_FORMAT.print(flights.get(lastIndex).getArrival());
			return ctx.getString(R.string.timeoverview_format, departure, arrival);
		}

		/**
		 * The plural form is chosen by the flight count, while the printed number is the stop
		 * count: 2 flights give quantity 2 and argument 1.
		 */
		private String getTravelString(List<Offer.Flight> flights) {
			int lastIndex = flights.size() - 1;

			String origin = flights.get(0).getFrom();
			String destination = flights.get(lastIndex).getTo();
			String stops = ctx.getResources().getQuantityString(R.plurals.stop_overview, lastIndex + 1, lastIndex);

			return ctx.getString(R.string.traveloverview_format, origin, destination, stops);
		}

		public View getView(int i, View convertView, ViewGroup viewGroup) {
			// Each row shows the price at index 0, which the Offer constructor makes the cheapest
			// seller's per-person price.
			Offer offer = displayOffers.get(i);

			// A recycled view already has the right layout because getItemViewType uses the same
			// one-way test.
			if (convertView == null) {
				LayoutInflater inflater = ctx.getLayoutInflater();
				convertView = offer.isOneWay() ? inflater.inflate(R.layout.offer_oneway, null) : inflater.inflate(R.layout.offer_roundtrip, null);
			}

			((TextView) convertView.findViewById(R.id.priceLabel)).setText(ctx.getString(R.string.resultrow_price_format, offer.getPrice().get(0)));
			ImageView airline = (ImageView) convertView.findViewById(R.id.airlineImage);
			airline.setImageResource(SearchHelper.getAirlineImage(offer.getAirline()));

			((TextView) convertView.findViewById(R.id.timeview_outbound)).setText(getTimeString(offer.getToFlights()));
			((TextView) convertView.findViewById(R.id.travelview_outbound)).setText(getTravelString(offer.getToFlights()));
			// Inbound fields exist only in the round-trip layout, so they are filled only for
			// offers with a return leg.
			if (!offer.isOneWay()) {
				((TextView) convertView.findViewById(R.id.timeview_inbound)).setText(getTimeString(offer.getReturnFlights()));
				((TextView) convertView.findViewById(R.id.travelview_inbound)).setText(getTravelString(offer.getReturnFlights()));
			}
			return convertView;
		}

		public int getViewTypeCount() {
			return 2;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isEmpty() {
			return displayOffers.size() == 0;
		}

		public void registerDataSetObserver(DataSetObserver dataSetObserver) {
			// Duplicate registrations are ignored, so each observer gets one onChanged per
			// notifyNewData.
			if (!this.observers.contains(dataSetObserver)) {
				this.observers.add(dataSetObserver);
			}
		}

		public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
			this.observers.remove(dataSetObserver);
		}

		public void notifyNewData() {
			for (DataSetObserver observer : this.observers) {
				observer.onChanged();
			}
		}

		public boolean areAllItemsEnabled() {
			return true;
		}

		public boolean isEnabled(int i) {
			return true;
		}
	}
}
