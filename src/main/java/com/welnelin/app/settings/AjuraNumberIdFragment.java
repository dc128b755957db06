/*
 * Shows the rows of the ajura number table as a single-choice list and lets the user pick one as
 * caller id. onCreateView inflates the layout, renders the verification text as HTML and calls
 * setupList, which starts loader 0 and attaches an adapter with no cursor. onCreateLoader queries
 * the provider, and onLoadFinished and onLoaderReset swap the cursor in and out. A tap stores the
 * row's number in selectedNumber and posts it to the caller-id endpoint; the callback saves it
 * with status 2 or 1 depending on the reply, and bindView checks the row whose number equals the
 * saved caller id.
 */
package com.welnelin.app.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.database.calllog.AjuraNumberTable;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AjuraNumberIdFragment extends Fragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener{ 
	private ListView ajuraNumberList;
	private SimpleCursorAdapter adapter;
	private TextView conditionText;
	/**
	 * Read by the reply callback when it saves, so it holds whichever row was tapped last at the
	 * moment the reply arrives.
	 */
	private String selectedNumber = null;
	
	private void setupList(){
		
		// Only the number column is bound automatically; the radio state, the label suffix and the
		// flag are set by hand in bindView.
		String[] fromColumns={
				AjuraNumberColumns.COL_AJURA_NUMBER,
			};
		
		int[] toViews={
				R.id.ajuraNumber,
		};
		// start loading data from provider
		getLoaderManager().initLoader(0, null,this);
		// The adapter starts with a null cursor and shows nothing until onLoadFinished swaps in
		// the loaded one.
		adapter = new AjuraNumberAdapter(
				getActivity(),
				R.layout.row_settings_ajura_number_ids,
				null,
				fromColumns,
				toViews,
				0);
		
		ajuraNumberList.setAdapter(adapter);
	}

	public void showCursor(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor returns the old cursor without closing it, leaving that to the loader; a null
		// cursor empties the list.
		adapter.swapCursor(cursor);
	}
	
	public void updateCallerId(String numberId){
		// isGlobalNumber "1" marks an ajura number, where CallerIdFragment sends "0" for the
		// registered number; tnumber is the stored user id.
		JSONObject json = new JSONObject();
		try {
			json.put("tnumber", AppSharedPreferences.getUserId(getActivity()));
			json.put("callerId", numberId);
			json.put("isGlobalNumber", "1");
		} catch (JSONException e) {
			// A JSONException is only logged, and the post still goes out with whatever fields
			// were already put.
			AppLog.logWarning(5, "AjuraNumberIdFragment", e);
		}
		
		ProgressDialog progress = HttpPostTask.createProgressDialog(getActivity());
		// Each request gets a new callback, and the progress dialog is handed to the post task
		// with it.
		HttpPostTask.startPost(getActivity(), new AjuraNumberCallback(),
		progress, json, ApiEndpoints.setCallerIdUrl);
	}

	class AjuraNumberCallback implements HttpPostTask.PostResultListener {

		// Taken while the fragment is attached, so the reply can still be stored after it detaches.
		private final Context appContext = getActivity().getApplicationContext();

		@Override
		public void onRequestComplete(boolean isError, String result) {
			AppLog.logDebug(5, "AjuraNumberIdFragment", "result:"+result);
			if(isError){
				// No dialog is shown if the fragment has been detached, since the dialog and its
				// strings need the activity.
				if(getActivity() == null) return;
				AppUtils.showOkDialog(
						getActivity(),
						getActivity().getString(R.string.title_connectivity_issue),
						getActivity().getString(R.string.connection_error_message));

			}else{
				// The reply is compared case-insensitively: "success" saves status 2, "PENDING"
				// saves status 1, and anything else, including null, shows a server error and
				// saves nothing.
				if((result!=null)&&(result.equalsIgnoreCase("success"))){
					
					AppSharedPreferences.saveCallerId(
							appContext,
							selectedNumber);
					//2-activated
					AppSharedPreferences.saveCallerIdStatus(appContext,2);
					// Redraws the rows so bindView rereads the saved caller id and status and
					// appends the matching label.
					adapter.notifyDataSetChanged();

				}else if((result!=null)&&(result.equalsIgnoreCase("PENDING"))){
					
					AppSharedPreferences.saveCallerId(
							appContext,
							selectedNumber);
					//1-pending for activation
					AppSharedPreferences.saveCallerIdStatus(appContext,1);
					adapter.notifyDataSetChanged();
					
					
					// Only the pending branch logs this analytics event.
					Map<String, String> campaignParams = new HashMap<String, String>();
			        campaignParams.put("Action", "Update");
			        campaignParams.put("Type", "Ajura Global Number");
			        AnalyticsTracker.logEvent("Caller Id", campaignParams);
				}
				else{
					if(getActivity() == null) return;
					AppUtils.showOkDialog(
							getActivity(),
							getActivity().getString(R.string.title_server_error),
							getActivity().getString(R.string.server_error));
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list is set in onCreateView, which runs before onActivityCreated, so click handling
		// is attached here.
		if(ajuraNumberList != null){
			ajuraNumberList.setOnItemClickListener(this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		/*
		 * Loads the list of ajura numbers from the provider, sorted by id
		 */

		CursorLoader cursorLoader = null;
		// With a null selection and no arguments the query returns all rows of the table.
		cursorLoader = new CursorLoader(
				getActivity(),
				AjuraNumberTable.CONTENT_URI,
				AjuraNumberColumns.projection,
				AjuraNumberColumns.selection,
				null,
					"_id asc");

		return cursorLoader;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View contentView = inflater.inflate(
				R.layout.settings_ajura_numbers_list, container, false);
		ajuraNumberList = (ListView) contentView.findViewById(R.id.ajuraNumberIds);
		conditionText=(TextView)contentView.findViewById(R.id.textCondition);
		 
		// FROM_HTML_MODE_LEGACY exists only from API 24; earlier versions fall back to the
		// one-argument fromHtml.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			conditionText.setText(Html.fromHtml(getString(R.string.caller_id_verification_text),Html.FROM_HTML_MODE_LEGACY));
		}else{
			conditionText.setText(Html.fromHtml(getString(R.string.caller_id_verification_text)));
		}
		
		setupList();
		return contentView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Cursor tempCursor = adapter.getCursor();
		// The position maps straight to a cursor row because the adapter shows one list row per
		// cursor row.
		tempCursor.moveToPosition(position);
		selectedNumber = tempCursor.getString(tempCursor.getColumnIndexOrThrow(AjuraNumberColumns.COL_AJURA_NUMBER));
		AppLog.logDebug(5, "AjuraNumberIdFragment", "selectedNumber : "+selectedNumber);
		updateCallerId(selectedNumber);
		// This redraw happens before the server replies, so the radio marks still follow the
		// previously saved caller id until the callback redraws again.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Keeps its own copies of the constructor arguments; the cursor field holds the constructor's
	 * cursor (null here) and is not changed by swapCursor, so bindView works from its parameter.
	 */
	private class AjuraNumberAdapter extends SimpleCursorAdapter{
		LayoutInflater inflater;
		Cursor cursor;
		int flags, layoutId;
		Context context;

		public AjuraNumberAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			this.layoutId = layout;
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.cursor = c;
			this.flags = flags;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			
			super.bindView(view, context, cursor);
			// The holder comes from the tag set in newView, but its three views are looked up
			// again on every bind.
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.ajuraNumberText = (TextView) view.findViewById(R.id.ajuraNumber);
			holder.checkState = (RadioButton) view.findViewById(R.id.checkState); 
			holder.flagImage = (ImageView) view.findViewById(R.id.flagImageView);
			String number = cursor.getString(cursor.getColumnIndexOrThrow(AjuraNumberColumns.COL_AJURA_NUMBER));
			// A null or empty number leaves whatever text super.bindView set; otherwise "60123"
			// becomes "+60123".
			if ((number != null) && (!(number.length() == 0))) {
				holder.ajuraNumberText.setText("+"+number);	
			}
			
			String currentId = AppSharedPreferences.getCallerId(getActivity());
			AppLog.logDebug(5, "AjuraNumberIdFragment", "CallerId : "+AppSharedPreferences.getCallerId(getActivity()));
			// Only the row equal to the saved caller id is checked. Status 1 appends the pending
			// label and status 2 the activated label, so a saved "60123" with status 1 shows
			// "+60123(" followed by res_pending and ")"; status 0 leaves the plain number.
			if ((currentId != null) && (TextUtils.equals(currentId, number))){
				holder.checkState.setChecked(true);
				if(AppSharedPreferences.getCallerIdStatus(getActivity())==1){
					holder.ajuraNumberText.setText("+"+currentId+"("+getString(R.string.res_pending)+")");
				}
				if(AppSharedPreferences.getCallerIdStatus(getActivity())==2){
					holder.ajuraNumberText.setText("+"+currentId+"("+getString(R.string.res_activated)+")");
				}
				
			} else {
				holder.checkState.setChecked(false);
				
			}
			 
			String countryCode = cursor
					.getString(cursor
							.getColumnIndexOrThrow(AjuraNumberColumns.COL_AJURA_COUNTRY_ISO));

			/*
			 * Looks up the flag drawable from the country ISO code and the
			 * country name.
			 */
			holder.flagImage.setVisibility(View.VISIBLE);
			String country=countryCode;
			String countryName= AppUtils.getCountryName(
					context, country);
			
			String flagResource = "drawable/" + AppUtils.normalizeKey(country, countryName);
			// getIdentifier resolves the "drawable/name" string by name at runtime in the app
			// package and returns 0 when no such drawable exists.
			int resourceId = getResources().getIdentifier(flagResource, null, AppUtils.getAppPackageName(getActivity()));
			
			// A 0 identifier falls back to the noflag drawable, so every row shows some image.
			if(resourceId!=0){
				holder.flagImage.setImageResource(resourceId);
			}else{
				holder.flagImage.setImageResource(R.drawable.noflag);
			}

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = inflater.inflate(R.layout.row_settings_ajura_number_ids, parent,
					false);
			ViewHolder holder = new ViewHolder();
			holder.ajuraNumberText = (TextView) view.findViewById(R.id.subsAjuraNumber);
			holder.checkState = (RadioButton) view.findViewById(R.id.checkState);
			holder.flagImage = (ImageView) view.findViewById(R.id.flagImageView);
			// Stored as the view tag so bindView can fetch the holder from recycled rows.
			view.setTag(holder);

			return view;
		}

		private class ViewHolder {
			TextView ajuraNumberText;
			RadioButton checkState;
			ImageView flagImage;
			
		}

	}
	
	@Override
	public void onLoadFinished(Loader loader, Object data) {

		// The raw LoaderCallbacks types hand the data over as Object, so it is cast to Cursor
		// here.
		showCursor(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the cursor before the loader closes it, so the adapter never reads a closed
		// cursor.
		adapter.swapCursor(null);
	}
	
	// Columns and selection used to query the ajura numbers
	public static interface AjuraNumberColumns {
		/**
		 * A null selection makes the loader return every row.
		 */
		public static final String selection = null;

		/**
		 * Includes _id, which a cursor adapter requires in its cursor.
		 */
		public static final String[] projection = { 
		AjuraNumberColumns._Id,
		AjuraNumberColumns.COL_AJURA_NUMBER,
		AjuraNumberColumns.COL_AJURA_COUNTRY_ISO,
		};

		public static final String COL_AJURA_COUNTRY_ISO = "ajura_country_iso";
		public static final String COL_AJURA_NUMBER = "ajura_number";
		public static final String _Id = "_id";

	}

	
}
