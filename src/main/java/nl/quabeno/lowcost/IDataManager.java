package nl.quabeno.lowcost;

import java.util.Collection;
import java.util.List;

import nl.quabeno.lowcost.filters.IFilter;

/**
 * Implemented by the activity hosting FilterActivity, which casts getActivity() to this type.
 */
public interface IDataManager extends ResultFetcher.ResultFetcherListener
{

    /**
     * Updates the stored Result
     * 
     * @param result
     */
    public void updateResults(List<Offer> result);

    /**
     * Gets the chaserSession
     */
    public ChaserSession getSession();

    /**
     * Gets the list of results
     * 
     * @return The result objects
     */
    public List<Offer> getResults();

    /**
     * Notifies listeners that a filter has changed
     */
    void notifyFiltersChanged();

    /**
     * Adds a filter to the system
     */
    void addFilter(IFilter filter);

    /**
     * Returns a filter by its class
     */
    IFilter getFilter(Class<? extends IFilter> filterClass);

    /**
     * Returns if the system has a given filter
     */
    boolean hasFilter(Class<? extends IFilter> filterClass);

    /**
     * Returns all filters
     */
    Collection<IFilter> getFilters();

    /**
     * Returns the full name for the given airline code.
     * 
     * @param airlineCode
     */
    String getFullAirlineName(String airlineCode);

    /**
     * Returns the full name for the given airport code.
     * 
     * @param airportCode
     */
    String getFullAirportName(String airportCode);

    /**
     * Adds a data listener to the data manager
     */
    void addDataListener(ResultDataListener listener);

    /**
     * Removes the given data listener
     */
    void removeDataListener(ResultDataListener listener);

    /**
     * Adds an offerer
     * 
     * @param offererID
     * @param offererName
     */
    public void addOfferer(String offererID, String offererName);

    /**
     * Returns the name of the given offerer.
     * 
     * @param offererID
     */
    String getOffererName(String offererID);

    /**
     * Adds an item to the airline cache
     * 
     * @param airlineCode
     * @param airlineName
     */
    void addAirline(String airlineCode, String airlineName);

    /**
     * Adds an airport to the airport cache
     * 
     * @param airportCode
     * @param airportName
     */
    void addAirport(String airportCode, String airportName);

    /**
     * Gets the current result fetcher progress
     */
    int getProgressValue();

    /**
     * Gets the current result fetcher progress target
     */
    int getProgressTarget();

    /**
     * Sets the sort option
     * 
     * @param option
     */
    public void setSortOption(int option);

    /**
     * Gets the sort option
     */
    public int getSortOption();
}
