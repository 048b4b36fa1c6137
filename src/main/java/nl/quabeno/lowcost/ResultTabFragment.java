/*
 * Hosts the flight search results as three tabs (results, filters, sorting) and acts as the data
 * manager that the fetcher and the tab pages share. It holds the offers, the filters keyed by
 * class, name tables for offerers, airports and airlines, the sort option and the search progress.
 * It tells registered listeners when results, filters or sorting change. A ResultFetcher started
 * in onCreate fills this state through updateResults, the add methods and onProgressUpdate; it is
 * cancelled in onStop and replaced in onRestart while the search is unfinished. Across recreation
 * most state goes through the bundle, but offers go through a static field.
 */
package nl.quabeno.lowcost;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.quabeno.lowcost.dialog.NoFlightsDialogFragment;
import nl.quabeno.lowcost.filters.IFilter;
import nl.quabeno.lowcost.filters.StopFilter;
import nl.quabeno.lowcost.util.AnalyticsHelper;
import nl.quabeno.lowcost.util.SearchHelper;
import nl.quabeno.lowcost.util.SortHelper;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ResultTabFragment extends FragmentActivity implements IDataManager, NoFlightsDialogFragment.NoFlightsDialogListener {


	/**
	 * Tab tags; the current one is saved under CURRENT_TAB and restored through
	 * setCurrentTabByTag.
	 */
	public static String TAB_RESULTS = "resultTab";
	public static String TAB_FILTERS = "filterTab";
	public static String TAB_SORTING = "sortTab";

	private static final String CURRENT_TAB = "tab";
	private static final String CURRENT_FILTERS = "currentFilters";
	private static final String CURRENT_OFFERERS = "currentOfferers";
	private static final String CURRENT_AIRPORTS = "currentAirports";
	private static final String CURRENT_AIRLINES = "currentAirlines";
	private static final String CURRENT_CHASER_SESSION = "currentChaserSession";
	private static final String CURRENT_PROGRESS_VALUE = "currentProgressValue";
	private static final String CURRENT_PROGRESS_TARGET = "currentProgressTarget";
	private static final String CURRENT_SORT_OPTION = "currentSortOption";
	private static final String NO_FLIGHTS_FOUND_DIALOG_TAG = "noFlightsFoundDialogTag";

	/**
	 * Offers survive recreation through this static field rather than the bundle. It is written in
	 * onSaveInstanceState and read in onCreate; after the process was killed it is null, and the
	 * screen starts with no offers.
	 */
	private static List<Offer> offersCache;

	private TabHost mTabHost;
	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;

	private List<Offer> offers;
	private ChaserSession mSession;
	/**
	 * At most one filter per concrete class, since addFilter keeps the first of each class.
	 */
	private Map<Class<? extends IFilter>, IFilter> mFilters;
	private Map<String, String> offerers;

	private Map<String, String> airlines;
	private Map<String, String> airports;
	private int mSortOption;
	private ResultFetcher fetcher;

	private List<ResultDataListener> resultDataListeners;

	/**
	 * Reported progress, saved in the bundle and returned by the getters for pages created later.
	 */
	private int progressValue = 0;
	private int progressTarget = 1;
	/**
	 * Set by onSearchFinish and read by onRestart; not saved, so it is false again after
	 * recreation.
	 */
	private boolean searchFinished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Intent intent = getIntent();

		resultDataListeners = new LinkedList<ResultDataListener>();

		setContentView(R.layout.fragment_tabs_pager);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);

		mTabHost.setup();

		// Restoring: filters, name tables, session, progress and sort option come from the bundle,
		// offers from offersCache, or empty if that is null.
		if (savedInstanceState != null) {

			mTabHost.setCurrentTabByTag(savedInstanceState.getString(CURRENT_TAB));
			
			mFilters = (Map<Class<? extends IFilter>, IFilter>) savedInstanceState
							.getSerializable(CURRENT_FILTERS);
			
			offers = offersCache != null ? offersCache : Collections.<Offer>emptyList();
			
			airlines = (Map<String, String>) savedInstanceState
					.getSerializable(CURRENT_AIRLINES);
			
			offerers = (Map<String, String>) savedInstanceState
					.getSerializable(CURRENT_OFFERERS);
			
			airports = (Map<String, String>) savedInstanceState
					.getSerializable(CURRENT_AIRPORTS);
			
			mSession = (ChaserSession) savedInstanceState.getSerializable(CURRENT_CHASER_SESSION);
			progressValue  = savedInstanceState.getInt(CURRENT_PROGRESS_VALUE);
			progressTarget = savedInstanceState.getInt(CURRENT_PROGRESS_TARGET);
			mSortOption = savedInstanceState.getInt(CURRENT_SORT_OPTION);
		}

		else {
			mFilters = new HashMap<Class<? extends IFilter>, IFilter>();
			offers = Collections.emptyList();
			airlines = new HashMap<String, String>();
			offerers = new HashMap<String, String>();
			airports = new HashMap<String, String>();
			// On a fresh start the session comes from the intent, and every table starts empty.
			mSession = (ChaserSession) intent.getSerializableExtra(SearchHelper.EXTRA_SESSION);
		}

		// After restoring, the saved map may already hold a StopFilter; addFilter then keeps that
		// one, with its state.
		if (mSession.isPreferNonstop())
			addFilter(new StopFilter(true));

		// The data fields are all set before super.onCreate, which recreates any saved fragments.
		super.onCreate(savedInstanceState);

		mViewPager = (ViewPager) findViewById(R.id.pager);

		// The adapter's constructor attaches itself to both the pager and the tab host.
		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);

		// Tabs are added in pager order, so results is position 0, which returnToResults and
		// onBackPressed rely on.
		mTabsAdapter.addTab(
				mTabHost.newTabSpec(TAB_RESULTS).setIndicator(
						getResources().getString(R.string.tab_flights),
						getResources().getDrawable(R.drawable.ic_tab_results)),
						ResultActivity.class, null);

		mTabsAdapter.addTab(
				mTabHost.newTabSpec(TAB_FILTERS).setIndicator(
						getResources().getString(R.string.tab_filters),
						getResources().getDrawable(R.drawable.ic_tab_filter)),
						FilterActivity.class, null);

		mTabsAdapter.addTab(
				mTabHost.newTabSpec(TAB_SORTING).setIndicator(
						getResources().getString(R.string.tab_sort),
						getResources().getDrawable(R.drawable.ic_tab_sort)),
						SortActivity.class, null);


		// For an old session no fetcher runs, and fetcher stays null, so onStop and onRestart do
		// nothing.
		if (!mSession.isOld()) {
			fetcher = new ResultFetcher(this, this);
			fetcher.execute();
		}
		setupActionBar();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar(){
		// getActionBar exists only from Honeycomb on, hence the version check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(CURRENT_TAB, mTabHost.getCurrentTabTag());

		outState.putSerializable(CURRENT_CHASER_SESSION, mSession);

		// Offers are kept in the static field instead of the bundle.
		offersCache = offers;
		outState.putSerializable(CURRENT_OFFERERS, (Serializable) offerers);
		outState.putSerializable(CURRENT_AIRPORTS, (Serializable) airports);
		outState.putSerializable(CURRENT_AIRLINES, (Serializable) airlines);
		outState.putSerializable(CURRENT_FILTERS, (Serializable) mFilters);

		outState.putInt(CURRENT_PROGRESS_VALUE, progressValue);
		outState.putInt(CURRENT_PROGRESS_TARGET, progressTarget);
		outState.putInt(CURRENT_SORT_OPTION, mSortOption);
	}

	public void onFinishEngineRequest() {
	}

	/*  Only called via on click */
	public void returnToResults(View view) {
		mViewPager.setCurrentItem(0, true);
	}


	@Override
	public List<Offer> getResults() {
		// A copy, so callers can sort or change it without touching the stored offers.
		return new ArrayList<Offer>(this.offers);
	}

	@Override
	public void updateResults(List<Offer> offers) {
		// Stores its own copy, hands the given list to each filter so it can update itself, then
		// tells listeners.
		this.offers = new LinkedList<Offer>(offers);
		for (IFilter filter : getFilters()) {
			filter.updateFilter(offers);
		}
		for (ResultDataListener listener : resultDataListeners) {
			listener.onResultDataChanged();
		}
	}


	/**
	 * Matches by class, not by instance: any StopFilter counts when a StopFilter is registered.
	 */
	public boolean hasFilter(IFilter filter) {
		return mFilters.containsKey(filter.getClass());
	}

	/**
	 * Linear search over the filters' IDs.
	 */
	public boolean hasFilter(String ID) {
		for (IFilter filter : mFilters.values()) {
			if (filter.getID().equals(ID))
				return true;
		}
		return false;
	}

	@Override
	public void addFilter(IFilter filter) {
		if (!mFilters.containsKey(filter.getClass()))
			mFilters.put(filter.getClass(), filter);
	}

	@Override
	public Collection<IFilter> getFilters() {
		// A live view of the map's values, so later additions show up in it.
		return mFilters.values();
	}

	@Override
	public String getFullAirportName(String key) {
		// Returns null for a key never added.
		return airports.get(key);
	}

	@Override
	public String getFullAirlineName(String key) {
		return airlines.get(key);
	}


	@Override
	public ChaserSession getSession() {
		return mSession;
	}

	@Override
	public int getSortOption() {
		return mSortOption;
	}

	/**
	 * Sorting changes reuse the onFiltersChanged callback.
	 */
	@Override
	public void setSortOption(int sortOption) {
		mSortOption = sortOption;
		for (ResultDataListener listener : resultDataListeners) {
			listener.onFiltersChanged();
		}
	}

	@Override
	public void notifyFiltersChanged() {
		for (ResultDataListener listener : resultDataListeners) {
			listener.onFiltersChanged();
		}
	}

	@Override
	public String getOffererName(String offererID) {
		return offerers.get(offererID);
	}

	@Override
	public void addOfferer(String key, String value) {
		offerers.put(key, value);
	}

	@Override
	public void addAirport(String key, String value) {
		airports.put(key, value);
	}

	@Override
	public void addAirline(String key, String value) {
		airlines.put(key, value);
	}

	@Override
	public IFilter getFilter(Class<? extends IFilter> ID) {
		return mFilters.get(ID);
	}

	@Override
	public boolean hasFilter(Class<? extends IFilter> ID) {
		return mFilters.containsKey(ID);
	}


	@Override
	public void onBackPressed() {
		// On the results tab the page may handle back itself; the activity goes back only when it
		// returns false. On other tabs back returns to results.
		if (mTabHost.getCurrentTab() == 0) {
			ResultActivity fragment = (ResultActivity) mTabsAdapter.getRegisteredFragment(0);
			if (!fragment.onBackPressed()) {
				super.onBackPressed();
			}
		} else {
			mViewPager.setCurrentItem(0, true);
		}
	}


	/**
	 * This is a helper class that implements the management of tabs and all
	 * details of connecting a ViewPager with associated TabHost. It relies on a
	 * trick. Normally a tab host has a simple API for supplying a View or
	 * Intent that each tab will show. This is not sufficient for switching
	 * between pages. So instead the TabsAdapter supplies its own dummy
	 * view to show as the tab content. It listens to changes in tabs, and takes
	 * care of switch to the correct paged in the ViewPager whenever the selected
	 * tab changes.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter
	implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		private final Context mContext;
		private final TabHost mTabHost;
		private final ViewPager mViewPager;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		private final SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

		/**
		 * Only the class and arguments are kept; the tag is not stored.
		 */
		static final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				clss = _class;
				args = _args;
			}
		}

		/**
		 * Gives each tab an empty, zero-sized view, since the pages are shown by the ViewPager,
		 * not by the tab host.
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			// The adapter listens to both sides: tab changes move the pager, page changes move the
			// tab.
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			// TabHost.addTab needs the content set first.
			tabSpec.setContent(new DummyTabFactory(mContext));
			String tag = tabSpec.getTag();

			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);
			mTabHost.addTab(tabSpec);
			// Updates the pager's count after each new tab.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// Makes a new fragment by class name; FragmentPagerAdapter calls this only when no
			// fragment for the position exists yet.
			return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}

		@Override
		public void onTabChanged(String tabId) {
			// Setting the item that is already current does nothing, so this and onPageSelected do
			// not call each other in a loop.
			int position = mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			/*
			 * NOT needed
			 */
		}

		@Override
		public void onPageSelected(int position) {
			// Unfortunately when TabHost changes the current tab, it kindly
			// also takes care of putting focus on it when not in touch mode.
			// The jerk.
			// This hack tries to prevent this from pulling focus out of our
			// ViewPager.
			TabWidget widget = mTabHost.getTabWidget();
			int oldFocusability = widget.getDescendantFocusability();
			// Descendant focus is blocked only around setCurrentTab, then the old setting is put
			// back.
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			mTabHost.setCurrentTab(position);
			widget.setDescendantFocusability(oldFocusability);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			/*
			 * NOT needed
			 */
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Keeps mFragments to the fragments that are currently attached.
			mFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment f = (Fragment) super.instantiateItem(container, position);
			mFragments.put(position, f);
			return f;
		}

		public Fragment getRegisteredFragment(int position) {
			// Null for a position whose fragment has not been made or has been destroyed.
			return mFragments.get(position);
		}
	}

	@Override
	public void addDataListener(ResultDataListener listener) {
		// A listener already in the list is not added twice.
		if (!resultDataListeners.contains(listener))
			resultDataListeners.add(listener);
	}

	@Override
	public void removeDataListener(ResultDataListener listener) {
		resultDataListeners.remove(listener);

	}

	public void onEngineRequestException(Throwable ex) {
		// Logs, shows an error and closes the screen.
		AnalyticsHelper.logError(ResultTabFragment.this, "Unknown exception in servletRequest");

		Toast.makeText(ResultTabFragment.this, R.string.unknown_server_error, Toast.LENGTH_LONG).show();
		finish();
	}

	public void onFailEngineRequest(String reason) {
		// Already closing: no second error message or log.
		if (isFinishing()) {
			return;
		}

		Toast.makeText(ResultTabFragment.this, R.string.unknown_server_error, Toast.LENGTH_LONG).show();
		AnalyticsHelper.logError(ResultTabFragment.this, "Engine exception in servlet request: \n" + reason);
		finish();
	}

	@Override
	public void onSearchFinish() {
		// The count comes from a copy of the offers; with none, a dialog whose click closes the
		// screen is shown.
		searchFinished = true;
		int resultAmount = getResults().size();

		if (resultAmount == 0) {
			NoFlightsDialogFragment dialog = new NoFlightsDialogFragment();
			dialog.show(getSupportFragmentManager(), NO_FLIGHTS_FOUND_DIALOG_TAG);
		}
	}

	@Override
	public void onProgressUpdate(int value, int target) {
		for (ResultDataListener listener : resultDataListeners) {
			listener.onProgressUpdate(value, target);
		}
		// Stored after the listeners are told, so the getters and the saved state match the last
		// update.
		this.progressValue = value;
		this.progressTarget = target;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (fetcher != null) {
			// cancel(true) interrupts the fetcher's sleep and ends its polling. onRestart starts
			// a new one.
			fetcher.cancel(true);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A search stopped before it finished goes on with a new fetcher.
		if (fetcher != null && !searchFinished) {
			fetcher = new ResultFetcher(this, this);
			fetcher.execute();
		}
	}

	@Override
	public void onClickNoFlightsDialog() {
		finish();
	}

	@Override
	public int getProgressTarget() {
		return progressTarget;
	}

	@Override
	public int getProgressValue() {
		return progressValue;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_results, menu);
		return true;
	}

	/** Handle the "home", share and feedback menu actions. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.menopt_share:
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			// A sorted copy, so the stored order is untouched; the first entry is the cheapest
			// under the price comparator.
			List<Offer> sortedOffers = new LinkedList<Offer>(offers);
			Collections.sort(sortedOffers, SortHelper.getPriceComparator());
			if (sortedOffers.size() > 0) {
				Offer offer = sortedOffers.get(0);

				// The route runs from the first leg's origin to the last leg's destination, both
				// looked up by name in the airport table.
				String from = airports.get(offer.getToFlights().get(0).getFrom());
				String to = airports.get(offer.getToFlights().get(offer.getToFlights().size()-1).getTo());

				DateTimeFormatter fmt = DateTimeFormat.forPattern(getString(R.string.share_dateformat));
				String dep = fmt.print(mSession.getDepartureDate());
				// ret is null for one-way trips; both format strings get the same five arguments.
				String ret = mSession.isRoundtrip() ? fmt.print(mSession.getReturnDate()) : null;

				int price = offer.getPrice().get(0);
				String string;
				if (!mSession.isRoundtrip()) {
					string = this.getString(R.string.share_oneway, from, to, dep, ret, price);
				} else {
					string = this.getString(R.string.share_roundtrip, from, to, dep, ret, price);
				}
				intent.putExtra(android.content.Intent.EXTRA_TEXT, string);

				startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
			}
			return true;
		case R.id.menopt_feedback:

			SearchHelper.sendFeedbackMail(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Filters are cleared in place and stay registered; listeners are then told to reapply them.
	 */
	public void resetFilters(View view) {
		for (IFilter filter : mFilters.values()) {
			filter.clear();
		}

		for (ResultDataListener listener : resultDataListeners) {
			listener.onFiltersChanged();
		}
	}

}
