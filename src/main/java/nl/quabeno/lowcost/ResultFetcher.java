/*
 * Polls a search session in the background until its providers finish or the time limit passes,
 * and hands the parsed offers to the data manager. Every two seconds it reads a progress document
 * and keeps each provider's last status in progress. Only when some status is new or changed does
 * it download the full results. The results are stream-parsed: name tables go straight into the
 * data manager, while offers collect in a fresh list that replaces ofCache before publishProgress.
 * onPreExecute must run first, since it sets startTime, which both wait loops measure against;
 * onPostExecute reports the end through onSearchFinish.
 */
package nl.quabeno.lowcost;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.quabeno.lowcost.util.AnalyticsHelper;
import nl.quabeno.lowcost.util.StringCreator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ResultFetcher extends ConcurrentAsyncTask<Void, Void, Void> {

	/**
	 * Read for the session id and written with name tables, offer lists, progress and the finish
	 * signal.
	 */
	private IDataManager mDM;
	/**
	 * Provider name to last reported status; drives both change detection and chaserDone.
	 */
	private Map<String, Double> progress;
	/**
	 * Last complete offer list, read by onProgressUpdate.
	 */
	private List<Offer> ofCache;
	private long startTime;
	/**
	 * The whole search, its result retries included, ends this long after onPreExecute: 60 s.
	 */
	private static final long TIME_LIMIT = 60000L;

	private String analyticsCategory = "resultFetcher";
	/**
	 * Reset in onPreExecute so first_results_received is logged once per run.
	 */
	private boolean firstProgressReceived;
	/**
	 * Copied from the progress document but forwarded only with a results update, so a progress
	 * change that yields no result objects is not shown.
	 */
	private int progressValue;
	private int progressTarget;
	private Context context;


	public ResultFetcher(Context context, IDataManager mDM) {
		super();
		this.mDM = mDM;
		this.context = context;
		progress = new HashMap<String, Double>();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(Void... arg0) {
		String jsonString;

		// Runs until every provider is done or TIME_LIMIT has passed since onPreExecute. A
		// continue jumps straight to that condition, so skipped rounds still count toward the time
		// limit.
		do {
			try {
				// The sleep comes first, so the first poll happens two seconds after start; an
				// interrupt here ends the task.
				Thread.sleep(2000);
				String url = StringCreator.getProgressURL(mDM.getSession()
						.getSessionID());
				jsonString = HTTPHelper.HTTPGet(url);

				// A null or empty body skips the round but still counts against the time limit.
				if (jsonString == null || jsonString.equals("")) {
					continue;
				}

				if (!firstProgressReceived) {
					firstProgressReceived = true;
					AnalyticsHelper.logEvent(context, "first_results_received", System.currentTimeMillis() - startTime);
				}

				boolean newResults = false;

				try {
					JSONObject json = new JSONObject(jsonString);

					// A missing key throws JSONException, which ends the task below.
					progressTarget = json.getInt("target");
					progressValue = json.getInt("current");

					JSONArray chaserProgress = json.getJSONArray("voortgang");

					for (int i = 0; i < chaserProgress.length(); i++) {
						JSONObject offerer = chaserProgress.getJSONObject(i);
						String provider = offerer.getString("aanbieder");
						Double status = offerer.getDouble("status");
						// Double.equals compares values: with A stored as 3.0, a new 5.0 is stored
						// and flags new results, while another 3.0 changes nothing.
						if (progress.containsKey(provider)) {
							if (!progress.get(provider).equals(status)) {
								progress.put(provider, status);
								newResults = true;
							}
						} else {
							progress.put(provider, status);
							newResults = true;
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Ends the whole task at once, so the search_finish event is not logged.
					return null;
				}

				// Results are downloaded only after a status change, which keeps idle rounds to
				// one small request.
				if (!newResults)
					continue;

				long parseStart = System.currentTimeMillis();
				try {
					JsonFactory factory = new JsonFactory();
					String response = null;
					// Retries every 50 ms until the results request returns a body or TIME_LIMIT
					// has passed.
					while (System.currentTimeMillis() - startTime < TIME_LIMIT) {
						Thread.sleep(50);
						String resultURL = StringCreator
								.getResultsURL(mDM.getSession().getSessionID());
						response = HTTPHelper.HTTPGet(resultURL);
						if (response != null) {
							break;
						}
					}
					// Time ran out with no body; the loop condition then ends the search.
					if (response == null) {
						continue;
					}
					JsonParser parser = factory.createJsonParser(response);
					JsonToken current = parser.nextToken();
					// Any body that is not a JSON object ends the task.
					if (current != JsonToken.START_OBJECT) {
						return null;
					}
					// Filled here and handed to ofCache only when complete, so onProgressUpdate
					// never sees a half-filled list.
					List<Offer> parsedOffers = new LinkedList<Offer>();

					int resultCount = 0;
					do {
						current = parser.nextToken();
						if (current == JsonToken.FIELD_NAME) {

							String fieldname = parser.getCurrentName();
							// The first nextToken skips the array start; each following field
							// becomes one table entry, so "airline":[{"k":"v"}] gives
							// addAirline("k","v").
							if (fieldname.equals("airline")) {
								current = parser.nextToken();
								while (true) {
									current = parser.nextToken();
									if (current == JsonToken.END_ARRAY)
										break;
									if (current == JsonToken.FIELD_NAME) {
										String key = parser.getCurrentName();
										String value = parser.nextTextValue();
										mDM.addAirline(key, value);
									}
								}
							}
							if (fieldname.equals("aanbieder")) {
								current = parser.nextToken();
								while (true) {
									current = parser.nextToken();
									if (current == JsonToken.END_ARRAY)
										break;
									if (current == JsonToken.FIELD_NAME) {
										String key = parser.getCurrentName();
										String value = parser.nextTextValue();
										mDM.addOfferer(key, value);
									}
								}
							}
							if (fieldname.equals("stad")) {
								current = parser.nextToken();
								while (true) {
									current = parser.nextToken();
									if (current == JsonToken.END_ARRAY)
										break;
									if (current == JsonToken.FIELD_NAME) {
										String key = parser.getCurrentName();
										String value = parser.nextTextValue();
										mDM.addAirport(key, value);
									}
								}
							}
							// Matched ignoring case, unlike the other keys; a value that is not an
							// array ends the task.
							if (fieldname.equalsIgnoreCase("results")) {
								current = parser.nextToken();
								if (current != JsonToken.START_ARRAY) {
									return null;
								}
								while (current != JsonToken.END_ARRAY) {
									current = parser.nextToken();
									if (current == JsonToken.START_OBJECT) {
										// Counts every result object, including ones later dropped
										// as incomplete.
										resultCount++;
										ArrayList<Link> links = new ArrayList<Link>();
										String unique = null;
										String offerer = null;
										String link = null;
										String flightNumbers = null;
										String durations = null;
										// Stays 1 when the object has no "a" field.
										int passengerCount = 1;
										while (true) {
											current = parser.nextToken();
											if (current == JsonToken.FIELD_NAME) {

												String key = parser.getCurrentName();
												// nextTextValue gives null when the value is not a
												// string; for "links" the array is then read by the
												// loop below.
												String value = parser.nextTextValue();
												if (key.equals("uniek")) {
													unique = value;
												}
												if (key.equals("URL")) {
													link = value;
												}
												if (key.equals("aanb")) {
													offerer = value;
												}
												if (key.equals("vlnr")) {
													flightNumbers = value;
												}
												if (key.equals("vldrel")) {
													durations = value;
												}
												if (key.equals("links")) {
													while (true) {
														JsonToken linkToken = parser.nextToken();
														if (linkToken == JsonToken.END_ARRAY)
															break;
														if (linkToken == JsonToken.START_OBJECT) {
															String linkUrl = null;
															String code = null;
															while (true) {
																linkToken = parser.nextToken();
																if (linkToken == JsonToken.END_OBJECT)
																	break;
																if (linkToken == JsonToken.FIELD_NAME) {
																	key = parser.getCurrentName();
																	value = parser.nextTextValue();
																	if (key.equals("code")) {
																		code = value;
																	}
																	if (key.equals("url")) {
																		linkUrl = value;
																	}
																}
															}
															// A link is kept only when it has both a code and a
															// url.
															if (code != null && linkUrl != null) {
																links.add(new Link(code, linkUrl));
															}
														}

													}
												}
												// A value that is not a number throws here; the
												// generic catch then drops this whole parse round
												// and ofCache keeps its previous list.
												if (key.equals("a")) {
													passengerCount = Integer
															.valueOf(value);
												}
											}
											if (current == JsonToken.END_OBJECT)
												break;
										}
										// An offer needs all five string fields; objects lacking
										// one are skipped.
										if (offerer != null && unique != null
												&& link != null
												&& flightNumbers != null
												&& durations != null) {
											parsedOffers.add(new Offer(unique,
													offerer, link,
													flightNumbers, durations,
													passengerCount, links));
										}
									}
								}
								// The time includes the results retries, since parseStart is taken
								// before them.
								Log.d(analyticsCategory, "Parsing took "
										+ (System.currentTimeMillis() - parseStart));
							}
						}
					} while (current != null);
					// An empty results array keeps the previous offers instead of publishing an
					// empty list.
					if (resultCount != 0) {
						ofCache = parsedOffers;
						publishProgress((Void) null);
					}

				} catch (InterruptedException e) {
					// A cancel(true) during the retry sleep ends the task too.
					return null;
				} catch (Exception e) {
					// Other failures are only printed; polling goes on with the next round.
					e.printStackTrace();
				}
			} catch (InterruptedException e1) {
				return null;
			}

		} while (!chaserDone() && System.currentTimeMillis() - startTime < TIME_LIMIT);



		AnalyticsHelper.logEvent(context, "search_finish", System.currentTimeMillis() - startTime);

		return null;
	}

	/**
	 * Checks if all chasers are finished or not successful
	 */
	private boolean chaserDone() {
		// An empty map means no status has arrived yet, so polling continues.
		if (progress.size() == 0) {
			return false;
		}

		Collection<Double> chaserProgress = progress.values();
		for (Double status : chaserProgress) {
			// A status strictly between 0 and 10 means still running: {A:10.0, B:0.0} is done,
			// {A:10.0, B:4.5} is not.
			if (status < 10 && status > 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPostExecute(Void arg0) {
		// Lets the data manager react to the end of the search, for instance when no offers were
		// found.
		mDM.onSearchFinish();
	}

	@Override
	protected void onPreExecute() {
		firstProgressReceived = false;
		// Starts each run with an empty list and the clock used for TIME_LIMIT.
		ofCache = new LinkedList<Offer>();
		startTime = System.currentTimeMillis();
	}

	@Override
	protected void onProgressUpdate(Void... params) {
		// Progress is passed before results, both taken from this task's fields.
		mDM.onProgressUpdate(progressValue, progressTarget);

		mDM.updateResults(ofCache);
	}

	/**
	 * The two callbacks a listener needs for progress and for the end of the search.
	 */
	public interface ResultFetcherListener {
		public void onProgressUpdate(int progressValue, int progressTarget);
		public void onSearchFinish();
	}



}
