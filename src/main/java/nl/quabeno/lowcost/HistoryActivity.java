/*
 * Lists earlier search sessions that were saved as files and returns the chosen one to the calling
 * activity. On creation, each session file from FileManager is parsed with Simple XML into a
 * ChaserSession and added to the list, and any file that fails to parse is deleted. A tap places
 * the selected session in the result intent under SearchHelper.EXTRA_PREV_SESSION and finishes the
 * activity. The adapter draws round-trip and one-way sessions with two different row layouts.
 */
package nl.quabeno.lowcost;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import nl.quabeno.lowcost.util.FileManager;
import nl.quabeno.lowcost.util.SearchHelper;
import nl.quabeno.lowcost.util.StringCreator;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class HistoryActivity extends ListActivity implements AdapterView.OnItemClickListener
{
    static final String logTag = "HistoryActivity";

    /**
     * This list is filled in onCreate and is the adapter's only data source, so list positions map
     * one-to-one onto its entries.
     */
    private List<ChaserSession> items;

    private HistoryAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        items = new LinkedList<ChaserSession>();
        ListView lv = getListView();

        // Set up the history adapter for the list
        mAdapter = new HistoryAdapter();
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);

        // Resurrect history
        Serializer serializer = new Persister();
        // Files are parsed one by one; a bad file is logged and deleted, so it is not retried on
        // the next launch and does not stop the remaining files from loading.
        for (File f : FileManager.getInstance(this).getChaserSessionFiles())
        {
            try
            {
                // Try to parse the file
                ChaserSession session = serializer.read(ChaserSession.class, f);

                // Add it to the collection
                session.updateTimestamp();
                items.add(session);
            }
            catch (Exception e)
            {
                Log.w(logTag, "Exception while parsing session data.", e);
                f.delete();
            }
        }

        // Notify
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long row)
    {
        // Create intent
        Intent returnIntent = new Intent();

        // Set data
        returnIntent.putExtra(SearchHelper.EXTRA_PREV_SESSION, items.get(pos));

        // Set result
        setResult(RESULT_OK, returnIntent);
        // Finishing returns RESULT_OK together with the chosen session to the activity that
        // started this one.
        finish();
    }

    private class HistoryAdapter extends BaseAdapter
    {
        private static final int ITEM_TYPE_ROUNDTRIP = 0;
        private static final int ITEM_TYPE_ONEWAY = 1;

        private final DateTimeFormatter historyDateFormat;

        public HistoryAdapter()
        {
            // The date pattern comes from a string resource and is compiled once per adapter, then
            // reused for every row.
            historyDateFormat = DateTimeFormat.forPattern(getString(R.string.history_dateFormat));
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public ChaserSession getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Sessions read back from file carry no session ID, so the position serves as the ID
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup listParent)
        {
            // Get the history item
            ChaserSession item = getItem(position);

            // If this isnt a history item view yet, make one
            if (convertView == null)
            {
                LayoutInflater inflater = getLayoutInflater();

                // Because getViewTypeCount is 2, the list recycles only views of the same type. A
                // reused round-trip row therefore always contains the return date field read
                // below.
                if (this.getItemViewType(position) == ITEM_TYPE_ROUNDTRIP)
                    convertView = inflater.inflate(R.layout.history_item_roundtrip, null);
                else
                    convertView = inflater.inflate(R.layout.history_item_oneway, null);
            }

            // Get the TextView references
            TextView departureDate = (TextView) convertView.findViewById(R.id.history_departureDate);
            departureDate.setText(historyDateFormat.print(item.getDepartureDate()));
            // One-way rows have no return date field, so the return date is only looked up for
            // round trips.
            if (item.isRoundtrip())
            {
                TextView returnDate = (TextView) convertView.findViewById(R.id.history_returnDate);
                returnDate.setText(historyDateFormat.print(item.getReturnDate()));
            }

            TextView destinationField = (TextView) convertView.findViewById(R.id.history_destination);
            // Origin and destination are shown as airport codes that StringCreator derives from
            // the session's values.
            destinationField.setText(StringCreator.getAirportCode(item.getDestination()));

            TextView originField = (TextView) convertView.findViewById(R.id.history_origin);
            originField.setText(StringCreator.getAirportCode(item.getOrigin()));

            return convertView;
        }

        @Override
        public int getItemViewType(int pos)
        {
            boolean roundTrip = this.getItem(pos).isRoundtrip();

            if (roundTrip)
                return ITEM_TYPE_ROUNDTRIP;
            else
                return ITEM_TYPE_ONEWAY;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }
    }
}
