/*
 * Fetches completion suggestions for an AutoCompleteTextView whenever the first three characters
 * of its text change. afterTextChanged filters edits, findAutoComplete sends the request, and its
 * callback hands the body to onSuccess, which replaces the adapter and opens or closes the
 * dropdown.
 */
package nl.quabeno.lowcost;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import nl.quabeno.lowcost.util.AsyncHttpHelper;
import nl.quabeno.lowcost.util.StringCreator;

import org.json.JSONArray;
import org.json.JSONException;

public class AutoCompleteWatcher implements TextWatcher {

	private AutoCompleteTextView view;
	private Context context;
	/**
	 * Prefix last sent to the server; it starts empty, so the first text of three or more
	 * characters always triggers a request.
	 */
	private String start = "";

	public AutoCompleteWatcher(AutoCompleteTextView view, Context context) {
		this.view = view;
		this.context = context;
	}

	public AutoCompleteTextView getView() {
		return view;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Shorter text returns before start is touched, so deleting back to two characters and
		// retyping the same prefix sends no new request.
		if (s.length() < 3) {
			return;
		}
		String old = s.toString();
		// Only query again when the first three characters change
		if (start.equals(old.substring(0, 3))) {
			return;
		}
		start = old.substring(0, 3);

		findAutoComplete(start);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	private void findAutoComplete(String query) {
		AsyncHttpHelper.get(StringCreator.getAutocompleteURL(query),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							onSuccess(response);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error.getCause() != null) {
							error.getCause().printStackTrace();
						} else {
							error.printStackTrace();
						}
					}
				});
	}

	/**
	 * Expects a JSON array of objects with a completion field. The dropdown opens only when there
	 * are suggestions, the first is non-empty and differs from the current text, and the view has
	 * focus; typing the exact first suggestion closes it.
	 */
	public void onSuccess(String response) throws JSONException {
		List<String> suggestions = new ArrayList<String>();
		JSONArray jsonArray = new JSONArray(response);
		for (int i = 0; i < jsonArray.length(); i++) {
			suggestions.add(jsonArray.getJSONObject(i)
					.getString("completion"));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				R.layout.autocomplete_suggestion, suggestions);
		view.setAdapter(adapter);
		if (suggestions.size() > 0
				&& !view.getText().toString()
						.equals(suggestions.get(0))
				&& !suggestions.get(0).contentEquals("")
				&& view.hasFocus()) {
			view.showDropDown();
		} else {
			view.dismissDropDown();
		}
	}
}
