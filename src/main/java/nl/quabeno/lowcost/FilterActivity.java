/*
 * Shows the flight-result filters as an expandable list inside a fragment, and turns each tap on a
 * row into a change to the matching filter object. The host activity serves as the IDataManager:
 * onCreate registers five filters with it, and the nested FilterAdapter reads those same filters
 * back to draw labels and check marks. After every toggle the fragment refreshes the adapter and
 * calls notifyFiltersChanged on the data manager. The group and child positions in FilterAdapter
 * are the shared key between drawing a row and handling its click. The static expand helper builds
 * a height animation for a view.
 */
package nl.quabeno.lowcost;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.quabeno.lowcost.filters.AirlineFilter;
import nl.quabeno.lowcost.filters.IFilter;
import nl.quabeno.lowcost.filters.IncomingDepartureTimeFilter;
import nl.quabeno.lowcost.filters.OriginAirportFilter;
import nl.quabeno.lowcost.filters.OutgoingDepartureTimeFilter;
import nl.quabeno.lowcost.filters.StopFilter;
import nl.quabeno.lowcost.filters.TimeFilter;
import nl.quabeno.lowcost.util.AnalyticsHelper;
import nl.quabeno.lowcost.util.SearchHelper;

/**
 * Registers as a ResultDataListener while its view exists, so new result data can rebuild the
 * airport and airline rows.
 */
public class FilterActivity extends Fragment implements ExpandableListView.OnChildClickListener, ResultDataListener
{
    private static final String analyticsCategory = "FilterActivity";

    private IDataManager dm;

    private FilterAdapter mAdapter;

    /**
     * Builds an animation that grows a view from zero to its natural height when expand is true,
     * or shrinks it from that height to zero and then hides it. The caller must still start the
     * returned animation.
     */
    public static Animation expand(final View v, boolean expand)
    {
        try
        {
            // onMeasure is protected, so reflection is used to force a measure pass that gives the
            // view's full natural height before any animation starts.
            Method onMeasure = v.getClass().getDeclaredMethod("onMeasure", int.class, int.class);
            onMeasure.setAccessible(true);
            // The width may be at most the parent's measured width, and the height is UNSPECIFIED,
            // so the view reports the height it needs. If reflection fails, the stack trace is
            // printed and getMeasuredHeight below returns the view's previous measurement.
            onMeasure.invoke(v, View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getMeasuredWidth(),
                            View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        final int initialHeight = v.getMeasuredHeight();

        // The starting height is set before the view is made visible, so an expanding view does
        // not appear at full size for one frame.
        if (expand)
            v.getLayoutParams().height = 0;
        else
            v.getLayoutParams().height = initialHeight;

        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                int newHeight;
                // For example, with initialHeight 200 and interpolatedTime 0.5, the height is 100
                // px whether expanding or collapsing; at time 0.25 an expanding view is 50 px and
                // a collapsing one is 150 px.
                if (expand)
                    newHeight = (int) (initialHeight * interpolatedTime);
                else
                    newHeight = (int) (initialHeight * (1 - interpolatedTime));

                v.getLayoutParams().height = newHeight;
                v.requestLayout();

                // A collapsed view is only set to GONE on the final frame, so it stops taking
                // space in the layout once its height has reached zero.
                if (interpolatedTime == 1 && !expand)
                    v.setVisibility(View.GONE);
            }

            @Override
            public boolean willChangeBounds()
            {
                // Returning true tells the animation framework that the view's bounds change
                // during the animation.
                return true;
            }
        };

        // The duration in milliseconds equals the height in pixels, so taller views animate for
        // longer: a 300 px view takes 300 ms.
        a.setDuration(initialHeight);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        return a;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // dm was already set in onCreate, which runs before onCreateView, so the adapter can read
        // the session and filters at once.
        View rootView = inflater.inflate(R.layout.filter, null);

        // Set up the list
        ExpandableListView lv = (ExpandableListView) rootView.findViewById(R.id.filter_list);
        mAdapter = new FilterAdapter(getActivity(), dm);

        lv.setAdapter(mAdapter);
        lv.setOnChildClickListener(this);
        // This is paired with removeDataListener in onDestroyView. Without that pairing, result
        // updates would reach an adapter whose view no longer exists.
        dm.addDataListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Set the list adapter null
        super.onDestroyView();
        // The adapter is dropped with the view. onResume and onResultDataChanged use mAdapter, so
        // they rely on being called only while the view exists.
        mAdapter = null;
        dm.removeDataListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The host activity must implement IDataManager, or this cast throws ClassCastException.
        dm = (IDataManager) getActivity();

        // Create the filter objects
        dm.addFilter(new StopFilter());
        dm.addFilter(new OutgoingDepartureTimeFilter());
        dm.addFilter(new IncomingDepartureTimeFilter());
        dm.addFilter(new OriginAirportFilter());
        dm.addFilter(new AirlineFilter());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshing here clears the adapter's cached airport and airline lists, so filter sets
        // that changed while the fragment was paused are shown.
        mAdapter.notifyDataSetChanged();

        // Analytics tracking
        AnalyticsHelper.setScreen(getActivity(), getClass().getSimpleName());
    }

    /**
     * Maps a tapped child to its filter by group position, toggles or sets that filter, then
     * refreshes the list and tells the data manager. The child positions must match the rows
     * FilterAdapter produces.
     */
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        dm = (IDataManager) getActivity();

        // If its a filter on the stop count
        if (groupPosition == FilterAdapter.INDEX_FILTER_STOPS)
        {
            // Children 0, 1 and 2 of the stops group are the non-stop, single-stop and multi-stop
            // rows, in the same order that getChild and getChildView use.
            StopFilter filter = (StopFilter) dm.getFilter(StopFilter.class);

            switch (childPosition)
            {
                case 0:
                    filter.set(StopFilter.StopType.NON_STOP, !filter.get(StopFilter.StopType.NON_STOP));
                    break;
                case 1:
                    filter.set(StopFilter.StopType.SINGLE_STOP, !filter.get(StopFilter.StopType.SINGLE_STOP));
                    break;
                case 2:
                    filter.set(StopFilter.StopType.MULTI_STOP, !filter.get(StopFilter.StopType.MULTI_STOP));
                    break;
            }
        }

        if (groupPosition == FilterAdapter.INDEX_FILTER_OUTBOUND_AIRPORT)
        {
            OriginAirportFilter filter = (OriginAirportFilter) dm.getFilter(OriginAirportFilter.class);

            // Children 0 and 1 are the enable-all and disable-all rows. Every later child is an
            // airport, offset by two: child 4 toggles mAdapter.airports.get(2).
            if (childPosition == 0) filter.allowAll();
            else if (childPosition == 1) filter.disallowAll();
            else
            {
                // The index refers to the sorted list that getChildrenCount built, so the taps
                // line up with the rows on screen.
                String airport = mAdapter.airports.get(childPosition - 2);
                if (filter.isAllowed(airport))
                    filter.disallow(airport);
                else
                    filter.allow(airport);
            }
        }

        if (groupPosition == FilterAdapter.INDEX_FILTER_AIRLINES)
        {
            AirlineFilter filter = (AirlineFilter) dm.getFilter(AirlineFilter.class);

            if (childPosition == 0) filter.allowAll();
            else if (childPosition == 1) filter.disallowAll();
            else
            {
                // The same offset of two applies to airlines, taken from the adapter's sorted
                // airline list.
                String airline = mAdapter.airlines.get(childPosition - 2);
                if (filter.isAllowed(airline))
                    filter.disallow(airline);
                else
                    filter.allow(airline);
            }
        }

        // If it's a time filter
        if (groupPosition == FilterAdapter.INDEX_FILTER_DEPARTURETIME_INBOUND
                        || groupPosition == FilterAdapter.INDEX_FILTER_DEPARTURETIME_OUTBOUND)
        {
            TimeFilter filter = null;
            if (groupPosition == FilterAdapter.INDEX_FILTER_DEPARTURETIME_INBOUND) filter = (TimeFilter) dm.getFilter(IncomingDepartureTimeFilter.class);
            else filter = (TimeFilter) dm.getFilter(OutgoingDepartureTimeFilter.class);

            // The child position is passed directly as the TimeFilter slot index, so rows 0 to 3
            // must stay in the order of the time strings in getChild.
            filter.set(childPosition, !filter.get(childPosition));
        }

        // Update views and notify FragmentActivity
        mAdapter.notifyDataSetChanged();
        // The adapter refresh redraws the check marks and clears the cached lists;
        // notifyFiltersChanged then passes the new filter state to the data manager.
        dm.notifyFiltersChanged();

        // Returning false reports the click as not handled by this listener.
        return false;
    }

    /**
     * Adapter that derives every row from the group and child position. The stops and time groups
     * have fixed rows, while the airport and airline groups show two bulk-action rows followed by
     * sorted codes that are cached until the next notifyDataSetChanged.
     */
    private static class FilterAdapter extends BaseExpandableListAdapter
    {
        /**
         * These indices double as the group positions in the list. Inbound time has to stay the
         * highest index, because a one-way count of four leaves it out.
         */
        public static final int INDEX_FILTER_STOPS = 0;
        public static final int INDEX_FILTER_OUTBOUND_AIRPORT = 1;
        public static final int INDEX_FILTER_AIRLINES = 2;
        public static final int INDEX_FILTER_DEPARTURETIME_OUTBOUND = 3;
        public static final int INDEX_FILTER_DEPARTURETIME_INBOUND = 4;

        private final static int GROUPCOUNT_ONEWAY = 4;
        private final static int GROUPCOUNT_ROUNDTRIP = 5;

        private final Activity mContext;
        private final IDataManager dm;

        private final int groupCount;

        /**
         * Sorted copies of the filters' total sets are filled lazily by getChildrenCount and read
         * by getChild and onChildClick, so they may be null until the list has asked for that
         * group's child count.
         */
        public List<String> airlines;
        public List<String> airports;

        public FilterAdapter(Activity c, IDataManager dataManager)
        {
            this.mContext = c;
            this.dm = dataManager;

            // One-way searches show only the first four groups, so the inbound time group is
            // never requested.
            if (dm.getSession().isRoundtrip())
                groupCount = GROUPCOUNT_ROUNDTRIP;
            else
                groupCount = GROUPCOUNT_ONEWAY;
        }

        @Override
        public int getGroupCount()
        {
            return groupCount;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            if (groupPosition == INDEX_FILTER_STOPS)
                return 3;

            if (groupPosition == INDEX_FILTER_OUTBOUND_AIRPORT)
            {
                // l counts every code known to the filter; the two extra children are the
                // enable-all and disable-all rows, so three airports give five children.
                int l = ((OriginAirportFilter) dm.getFilter(OriginAirportFilter.class)).getTotalSet().size();

                // The list is rebuilt only when it is missing or shorter than the current set. A
                // smaller set is picked up only after notifyDataSetChanged has set the list to
                // null.
                if (airports == null || airports.size() < l)
                {
                    airports = new ArrayList<String>(((OriginAirportFilter) dm.getFilter(OriginAirportFilter.class)).getTotalSet());
                    // The list is sorted with a comparator built from the data manager, so the row
                    // order stays stable across rebuilds.
                    Collections.sort(airports, SearchHelper.getAirportComparator(dm));
                }

                return l + 2;
            }
            if (groupPosition == INDEX_FILTER_AIRLINES)
            {
                int l = ((AirlineFilter) dm.getFilter(AirlineFilter.class)).getTotalSet().size();

                if (airlines == null || airlines.size() < l)
                {
                    airlines = new ArrayList<String>(((AirlineFilter) dm.getFilter(AirlineFilter.class)).getTotalSet());
                    Collections.sort(airlines, SearchHelper.getAirlineComparator(dm));
                }

                return l + 2;
            }

            if (groupPosition == INDEX_FILTER_DEPARTURETIME_OUTBOUND
                            || groupPosition == INDEX_FILTER_DEPARTURETIME_INBOUND)
                return 4;

            // Any group position outside the known indices has no children.
            return 0;
        }

        @Override
        public IFilter getGroup(int groupPosition)
        {
            return null;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            // The two-line row is reused when the list supplies one; text1 holds the group title
            // and text2 its description.
            if (convertView == null)
                convertView = mContext.getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_2, null);

            TextView tv1 = (TextView) convertView.findViewById(android.R.id.text1);
            TextView tv2 = (TextView) convertView.findViewById(android.R.id.text2);

            if (groupPosition == INDEX_FILTER_STOPS)
            {
                tv1.setText(R.string.stops);
                tv2.setText(R.string.filter_stops_desc);
            }

            else if (groupPosition == INDEX_FILTER_OUTBOUND_AIRPORT)
            {
                tv1.setText(R.string.filter_departure_cities);
                tv2.setText(R.string.filter_origin_desc);
            }

            else if (groupPosition == INDEX_FILTER_AIRLINES)
            {
                tv1.setText(R.string.filter_airline);
                tv2.setText(R.string.filter_airline_desc);
            }

            else if (groupPosition == INDEX_FILTER_DEPARTURETIME_OUTBOUND)
            {
                tv1.setText(R.string.filter_departure_time);
                tv2.setText(R.string.filter_departure_time_desc);
            }

            else if (groupPosition == INDEX_FILTER_DEPARTURETIME_INBOUND)
            {
                tv1.setText(R.string.filter_return_time);
                tv2.setText(R.string.filter_departure_time_desc);
            }

            return convertView;
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            // Group ids are multiples of 5000, and child ids add childPosition + 1. Group 2 child
            // 3 gets id 10004, which stays distinct from group ids while a group has fewer than
            // 4999 children.
            return groupPosition * 5000;
        }

        @Override
        public String getChild(int groupPosition, int childPosition)
        {
            // Stop count filters
            if (groupPosition == INDEX_FILTER_STOPS) switch (childPosition)
            {
                case 0:
                    return mContext.getString(R.string.option_nonstop);
                case 1:
                    return mContext.getString(R.string.option_singlestop);
                case 2:
                    return mContext.getString(R.string.option_doublestop);
            }

            // Airports
            else if (groupPosition == INDEX_FILTER_OUTBOUND_AIRPORT)
            {
                if (childPosition == 0) return mContext.getString(R.string.enable_all);
                else if (childPosition == 1) return mContext.getString(R.string.disable_all);
                else return airports.get(childPosition - 2);
            }

            // Airlines
            else if (groupPosition == INDEX_FILTER_AIRLINES)
            {
                if (childPosition == 0) return mContext.getString(R.string.enable_all);
                else if (childPosition == 1) return mContext.getString(R.string.disable_all);
                else return airlines.get(childPosition - 2);
            }

            // Time
            else if (groupPosition == INDEX_FILTER_DEPARTURETIME_OUTBOUND
                            || groupPosition == INDEX_FILTER_DEPARTURETIME_INBOUND) switch (childPosition)
            {
                case 0:
                    return mContext.getString(R.string.time_0009);
                case 1:
                    return mContext.getString(R.string.time_0915);
                case 2:
                    return mContext.getString(R.string.time_1521);
                case 3:
                    return mContext.getString(R.string.time_2100);
            }

            return "";
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return groupPosition * 5000 + childPosition + 1;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                        ViewGroup parent)
        {
            // The enable-all and disable-all rows return a plain TextView. When such a view is
            // offered back for reuse, this class check makes sure a CheckedTextView is inflated
            // instead of being cast wrongly below.
            if (convertView == null || convertView.getClass() != CheckedTextView.class)
                convertView = mContext.getLayoutInflater().inflate(android.R.layout.simple_list_item_checked, null);

            final boolean allRow = (groupPosition == INDEX_FILTER_AIRLINES
                            || groupPosition == INDEX_FILTER_OUTBOUND_AIRPORT) && childPosition < 2;

            // The two bulk-action rows are inflated fresh each time, without a check mark, because
            // they are commands rather than filter states.
            if (allRow)
            {
                // Create new text item and return it
                TextView tv = (TextView) mContext.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);

                if (childPosition == 0)
                    tv.setText(mContext.getText(R.string.enable_all));
                else
                    tv.setText(mContext.getText(R.string.disable_all));

                return tv;
            }

            CheckedTextView tv = (CheckedTextView) convertView;

            // Get the row data
            String rowData = this.getChild(groupPosition, childPosition);

            // Handle the airlines
            if (groupPosition == INDEX_FILTER_AIRLINES)
            {
                AirlineFilter filter = (AirlineFilter) dm.getFilter(AirlineFilter.class);

                // The row stores the airline code; the data manager turns it into a full name for
                // display, while the check state is looked up by code.
                tv.setText(dm.getFullAirlineName(rowData));

                if (filter != null) tv.setChecked(filter.isAllowed(rowData));
            }

            // Handle the departure cities
            else if (groupPosition == INDEX_FILTER_OUTBOUND_AIRPORT)
            {
                OriginAirportFilter filter = (OriginAirportFilter) dm.getFilter(OriginAirportFilter.class);

                tv.setText(dm.getFullAirportName(rowData));

                if (filter != null) tv.setChecked(filter.isAllowed(rowData));
            }

            else
            {
                // Stop filter
                if (groupPosition == INDEX_FILTER_STOPS)
                {
                    StopFilter filter = (StopFilter) dm.getFilter(StopFilter.class);

                    // NON_STOP is the default so that type is always assigned. Only children 0 to
                    // 2 exist in this group.
                    StopFilter.StopType type = StopFilter.StopType.NON_STOP;
                    switch (childPosition)
                    {
                        case 0:
                            type = StopFilter.StopType.NON_STOP;
                            break;
                        case 1:
                            type = StopFilter.StopType.SINGLE_STOP;
                            break;
                        case 2:
                            type = StopFilter.StopType.MULTI_STOP;
                            break;
                    }

                    if (filter != null) tv.setChecked(filter.get(type));
                }

                // Time filters
                if (groupPosition == INDEX_FILTER_DEPARTURETIME_OUTBOUND)
                {
                    OutgoingDepartureTimeFilter filter = (OutgoingDepartureTimeFilter) dm
                                    .getFilter(OutgoingDepartureTimeFilter.class);
                    if (filter != null) tv.setChecked(filter.get(childPosition));
                }
                if (groupPosition == INDEX_FILTER_DEPARTURETIME_INBOUND)
                {
                    IncomingDepartureTimeFilter filter = (IncomingDepartureTimeFilter) dm
                                    .getFilter(IncomingDepartureTimeFilter.class);
                    if (filter != null) tv.setChecked(filter.get(childPosition));
                }

                // Set text
                tv.setText(rowData);
            }

            // Give the tv
            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

        @Override
        public void notifyDataSetChanged()
        {
            // Clearing both caches makes the next getChildrenCount rebuild them from the filters'
            // current sets, including sets that have shrunk.
            airports = null;
            airlines = null;

            super.notifyDataSetChanged();
        }
    }

    @Override
    public void onResultDataChanged()
    {
        // New results can add or remove airports and airlines, so the cached lists are dropped and
        // the rows are rebuilt.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFiltersChanged()
    {}

    @Override
    public void onProgressUpdate(int value, int maxValue)
    {}

    @Override
    public void onSortOptionChanged()
    {}
}
