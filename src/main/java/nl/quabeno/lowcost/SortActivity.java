/*
 * A list fragment that lets the user pick one of three sort criteria for the results. It reads and
 * stores the current choice through the host activity, which onCreate casts to IDataManager, and
 * the adapter built in onCreateView shares that same reference. Each row's check mark is drawn
 * from the stored option, so a click only has to store the new position and ask the list to
 * redraw. onResume reports the screen to analytics under the class's simple name.
 */
package nl.quabeno.lowcost;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import nl.quabeno.lowcost.util.AnalyticsHelper;

/**
 * Sorting UI
 */
public class SortActivity extends Fragment implements AdapterView.OnItemClickListener {
	private static final String analyticsCategory = "SortActivity";
	
	/**
	 * These codes double as list row positions. getView and onItemClick compare positions directly
	 * with the stored option, so the values must stay 0 to 2 and match getCount.
	 */
	static final int SORT_OPTION_PRICE = 0;
	static final int SORT_OPTION_FLIGHT_DURATION = 1;
	static final int SORT_OPTION_FLIGHT_STOPS = 2;
	private IDataManager dm;
	private SortOptionAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v;
		final ListView lv;
		
		v = inflater.inflate(R.layout.sort,null);
		
		lv = (ListView) v.findViewById(R.id.layout_root);
		
		// dm is already set here because onCreate runs before onCreateView in the fragment
		// lifecycle.
		this.adapter = new SortOptionAdapter(this.getActivity(), this.dm);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must implement IDataManager, or this cast throws ClassCastException.
		this.dm = (IDataManager) getActivity();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AnalyticsHelper.setScreen( this.getActivity(), this.getClass().getSimpleName());
		
	}


	// adapter for sort options
	private class SortOptionAdapter extends BaseAdapter implements ListAdapter {
		private IDataManager dm;
		private Context ctx;
		
		public SortOptionAdapter( Context ctx, IDataManager dm ) {
			this.dm = dm;
			this.ctx = ctx;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckedTextView ctv; 
			// Reuses the recycled row when there is one; otherwise it inflates the platform's
			// single-choice row, which is a CheckedTextView.
			if (convertView == null ) {
                final LayoutInflater inflater = (LayoutInflater) ctx
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ctv = (CheckedTextView) inflater.inflate(
                		android.R.layout.select_dialog_singlechoice, null);
            } else {
            	ctv = (CheckedTextView) convertView;
            }
			
			switch ( position ){
				case SORT_OPTION_PRICE:
					ctv.setText(R.string.sort_price);
					break;
				case SORT_OPTION_FLIGHT_DURATION:
					ctv.setText(R.string.sort_duration);
					break;
				case SORT_OPTION_FLIGHT_STOPS:
					ctv.setText(R.string.sort_stops);
					break;
			}
			
			// The check state is recomputed on every call, so a recycled row never keeps a stale
			// mark. For example, a stored option of 1 checks only the duration row.
			if ( position == dm.getSortOption() )  {
				ctv.setChecked(true);
			} else ctv.setChecked(false);
			
			return ctv;
		}
		/**
		 * Must equal the number of sort option constants, because each position maps to one of
		 * them.
		 */
		@Override
		public int getCount() {
			//number of sort options available
			return 3;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the already selected row does nothing. Otherwise the option is stored and
		// notifyDataSetChanged reruns getView, which moves the check mark.
		if (dm.getSortOption() != position) {
			dm.setSortOption(position);
			adapter.notifyDataSetChanged();
		}
	}
}
