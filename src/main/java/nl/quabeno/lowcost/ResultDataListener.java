/*
 * Callbacks for changes to results, filters, sorting or search progress.
 */
package nl.quabeno.lowcost;

public interface ResultDataListener {
	void onFiltersChanged();
	void onProgressUpdate(int value, int maxValue);
	void onResultDataChanged();
	void onSortOptionChanged();
}
