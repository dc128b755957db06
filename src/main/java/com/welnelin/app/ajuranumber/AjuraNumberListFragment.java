/*
 * Shows the user's subscribed numbers as a list read from the number table through a loader, or,
 * when the table is empty, an offer screen that at once replaces itself with the country picker.
 * onCreateView counts rows first and picks a layout from that count. In the list case,
 * loadAjuraNumbers starts loader 0, and the cursor it delivers reaches the adapter through
 * onLoadFinished and onCursorLoaded; onLoaderReset clears it. The inner adapter fills each row
 * with the number, the forward target or an app label, the renewal date, and country flags and
 * names derived from each number's ISO code. Tapping a row opens a detail fragment for that row's
 * content URI, and both buy buttons open the country picker.
 */
package com.welnelin.app.ajuranumber;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppRateReminder;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.database.calllog.AjuraNumberTable;

import java.util.Locale;

public class AjuraNumberListFragment extends Fragment implements	LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Assigned only in the list branch of onCreateView, so it stays null when there are no rows;
	 * onActivityCreated checks for that.
	 */
	ListView ajuraListView;
	Button buyAnotherAjuraButton, buyNowButton;
	private SimpleCursorAdapter cursorAdapter;
    /**
     * These four fields are scratch space written by the adapter's bindView for whichever row it
     * is binding, so between calls they hold only the last bound row's values.
     */
    private String ajuraNumber = null;
    private String forwardNumber = null;
	private String renewalDate = null;
    private int priority= 0;

    public static boolean sVisible = false;

	/**
	 * Shared by the buy buttons of both layouts. Each click replaces the container with a new
	 * country picker tagged "SetCountryForAjura" and pushes a back-stack entry, so Back returns to
	 * this screen.
	 */
	View.OnClickListener buyClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			SetCountryFragment setCountryFragment = new SetCountryFragment();
			setCountryFragment.setArguments(new Bundle());
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.container, setCountryFragment, "SetCountryForAjura");
			ft.addToBackStack(null);
			ft.commit();
		}
	};

	/**
	 * The two arrays are paired by index: ajura_number fills subsAjuraNumber, the forward number
	 * fills subsLocalNumber and the renewal date fills renewalDate. The adapter starts with a null
	 * cursor, so rows appear only after the loader delivers data.
	 */
	private void loadAjuraNumbers()
	{
		String[] columns = new String[] { "ajura_number", "ajura_forward_nubmer", "ajura_renewal_date"};
		int[] to = new int[] { R.id.subsAjuraNumber, R.id.subsLocalNumber, R.id.renewalDate };
		getLoaderManager().initLoader(0, null, this);
		cursorAdapter = new AjuraNumberCursorAdapter(getActivity(), R.layout.row_subscribed_ajura_numer, null, columns, to, 0);
		ajuraListView.setAdapter(cursorAdapter);
	}

	/**
	 * swapCursor hands back the old cursor without closing it, which leaves closing to the
	 * CursorLoader that owns the cursors it delivers.
	 */
	public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
		cursorAdapter.swapCursor(data);
	}
	
	/**
	 * Item clicks are wired only when the list layout was inflated; the empty-state layout has no
	 * list.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (ajuraListView != null) {
			ajuraListView.setOnItemClickListener(this);
		}
	}

	/**
	 * Disables the navigation drawer while this screen is shown. If the host is not MainActivity,
	 * the cast throws and is only logged, so the fragment still opens.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
		    MainActivity activity=(MainActivity)getActivity();
		    activity.setDrawerEnabled(false);
		}catch(Exception e)
		{
			AppLog.logWarning(5,"AJURA_NUMBER_LIST",e);
		}
	}
	
	/**
	 * A null selection returns every row of the number table with all six columns, sorted by
	 * ascending _id, so list positions follow _id order.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
	{
		return new CursorLoader(getActivity(), AjuraNumberTable.CONTENT_URI,
				AjuraNumberColumns.COLUMNS, AjuraNumberColumns.selection, null,
				"_id asc");
	}

	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View fragmentView;
        // The row count is read synchronously, before any loader runs, and it alone picks the
        // layout. For example, 0 rows gives the offer layout and the redirect below, while 3 rows
        // gives the list.
        int count= AjuraNumberUtils.countRows(getActivity());
        if(count>0){
            fragmentView = inflater.inflate(R.layout.fragment_ajura_number_list,
                    container, false);
            ajuraListView = (ListView) fragmentView
                    .findViewById(R.id.listView);
            buyAnotherAjuraButton = (Button) fragmentView
                    .findViewById(R.id.buyAnotherAjuraNo);
            buyAnotherAjuraButton.setOnClickListener(buyClickListener);
            // Must run after ajuraListView is found, because it attaches the adapter to that view.
            loadAjuraNumbers();
			AppRateReminder.onNumberViewed(getActivity());
        }else
        {
            fragmentView= inflater.inflate(R.layout.ajuranumber, container, false);
            buyNowButton=(Button)fragmentView.findViewById(R.id.btn_buynow);
            buyNowButton.setOnClickListener(buyClickListener);
            // With no numbers, the fragment swaps itself for the country picker straight away.
            // popBackStack is queued before commit, so the current top back-stack entry is popped
            // first and then the picker transaction runs.
            SetCountryFragment setCountryFragment = new SetCountryFragment();
            setCountryFragment.setArguments(new Bundle());
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.container, setCountryFragment, "SetCountryForAjura");
            ft.addToBackStack(null);
            fragmentManager.popBackStack();
            ft.commit();
        }
		return fragmentView;
	}

	/**
	 * newView inflates the row layout and stores its views in a holder tag. bindView lets
	 * SimpleCursorAdapter write the three mapped columns as raw text, then overwrites them with
	 * formatted values and sets the flags and country names.
	 */
	private class AjuraNumberCursorAdapter extends SimpleCursorAdapter
	{
		private Context context;
        private int layout;
        private final LayoutInflater inflater;
        private Cursor cursor;
        private int flags;

		public AjuraNumberCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
            this.layout = layout;
			this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.cursor=c;
            this.flags= flags;
		}

		private class AjuraNumberViewHolder
        {
			TextView ajuraNumberText, localNumberText, ajuraCountryNameText, localCountryNameText, renewalDateText;
			ImageView ajuraFlagImage, localFlagImage;
		}

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // super.bindView writes raw column text into the three mapped views. The code below
            // replaces it with "+"-prefixed or formatted text only when the value is present, so a
            // null or empty column keeps what super wrote.
            super.bindView(view, context, cursor);
            // The holder comes from the tag set in newView; its views are looked up again below on
            // every bind.
            AjuraNumberViewHolder holder = (AjuraNumberViewHolder) view.getTag();

            holder.localNumberText = (TextView) view.findViewById(R.id.subsLocalNumber);
            holder.ajuraNumberText = (TextView) view.findViewById(R.id.subsAjuraNumber);
            holder.renewalDateText = (TextView) view.findViewById(R.id.renewalDate);
            holder.ajuraFlagImage = (ImageView) view.findViewById(R.id.ajuraNumberCountryFlag);
            holder.localFlagImage = (ImageView) view.findViewById(R.id.localNumberCountryFlag);
            holder.ajuraCountryNameText = (TextView) view.findViewById(R.id.ajuraCountryName);
            holder.localCountryNameText = (TextView) view.findViewById(R.id.localCountryName);

            //ajuranumber
            ajuraNumber = cursor.getString(cursor
                    .getColumnIndexOrThrow("ajura_number"));
            // The "+" prefix makes stored digits display as an international number; the same "+"
            // form is what toIso3Country receives.
            if (ajuraNumber != null && ajuraNumber.length() != 0)
                holder.ajuraNumberText.setText("+"+ajuraNumber);

            //priority and ajura forward number
            priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
            forwardNumber = cursor.getString(cursor
                    .getColumnIndexOrThrow("ajura_forward_nubmer"));
            // The local flag and country name are reset first because recycled row views keep the
            // previous row's state. A row with priority 0 and no forward number therefore shows no
            // local flag or name.
            holder.localFlagImage.setVisibility(View.INVISIBLE);
            holder.localCountryNameText.setText("");
            // Priority 1 is the value AjuraPriorityUpdater reports as "APP"; such rows show the
            // app label instead of a forward number.
            if(priority==1) {
                holder.localFlagImage.setVisibility(View.INVISIBLE);
                holder.localNumberText.setText(getString(R.string.ajura_app));
                holder.localCountryNameText.setText("");
            }
            else if (forwardNumber != null && forwardNumber.length() != 0) {
                holder.localNumberText.setText("+"+forwardNumber);
                String localNumberISO = AppUtils.toIso3Country("+"+forwardNumber);
                AppLog.logDebug(5,"AJURA_NUMBER_LIST","localNumberISO : "+localNumberISO);
                // The flag drawable is looked up by the lowercased ISO code, e.g. "XYZ" becomes
                // "drawable/xyz". getIdentifier returns 0 when no such drawable exists, and noflag
                // is used instead.
                if(localNumberISO != null && !localNumberISO.isEmpty()){
                    holder.localFlagImage.setVisibility(View.VISIBLE);
                    // Locale.ENGLISH keeps the lowercase form independent of the device locale, so
                    // resource names match on every locale.
                    String flagName="drawable/"+ localNumberISO.toLowerCase(Locale.ENGLISH);
                    int localNumberRes = getResources().getIdentifier(flagName, null, AppUtils.getAppPackageName(getActivity()));
                    AppLog.logDebug(5,"AJURA_NUMBER_LIST","localNumberRes : "+localNumberRes);
                    if(localNumberRes!=0)
                        holder.localFlagImage.setImageResource(localNumberRes);
                    else
                        holder.localFlagImage.setImageResource(R.drawable.noflag);
                    holder.localCountryNameText.setText(AppUtils.getCountryName(this.context,localNumberISO));
                }
            }

            //renewal date
            renewalDate = cursor.getString(cursor
                    .getColumnIndexOrThrow("ajura_renewal_date"));
            // With a null renewal date, the view keeps whatever super.bindView wrote.
            if(renewalDate!=null){
                renewalDate=getString(R.string.renewal_date)+" : "+AppUtils.formatDateDisplay(renewalDate);
                holder.renewalDateText.setText(renewalDate);
            }

            //flag and country name for ajura_number
            String ajuraNumberIso=null;
            // If the ISO lookup throws or finds no ISO3 code, ajuraNumberIso ends up empty.
            try {
                ajuraNumberIso= AppUtils.toIso3Country("+"+ajuraNumber);
            } catch (Exception e) {
                AppLog.logWarning(5,"AJURA_NUMBER_LIST",e);
            }
            // Turning null into "" keeps the toLowerCase call below from throwing.
            if (ajuraNumberIso == null)
                ajuraNumberIso = "";

            // Unlike the local flag, the number's flag view is always made visible, showing either
            // a country flag or noflag.
            holder.ajuraFlagImage.setVisibility(View.VISIBLE);
            String ajuraFlagName="drawable/"+ ajuraNumberIso.toLowerCase(Locale.ENGLISH);
            int ajuraNumberRes = getResources().getIdentifier(ajuraFlagName, null, AppUtils.getAppPackageName(getActivity()));
            if(ajuraNumberRes!=0)
                holder.ajuraFlagImage.setImageResource(ajuraNumberRes);
            else
                holder.ajuraFlagImage.setImageResource(R.drawable.noflag);
            holder.ajuraCountryNameText.setText(AppUtils.getCountryName(this.context,ajuraNumberIso));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates the row layout directly; the holder built here is what bindView reads back
            // through getTag.
            View view = inflater.inflate(R.layout.row_subscribed_ajura_numer, parent, false);
            AjuraNumberViewHolder holder = new AjuraNumberViewHolder();
            holder.ajuraNumberText = (TextView) view.findViewById(R.id.subsAjuraNumber);
            holder.localNumberText = (TextView) view.findViewById(R.id.subsLocalNumber);
            holder.renewalDateText = (TextView) view.findViewById(R.id.renewalDate);
            holder.ajuraFlagImage = (ImageView) view.findViewById(R.id.ajuraNumberCountryFlag);
            holder.localFlagImage = (ImageView) view.findViewById(R.id.localNumberCountryFlag);
            holder.ajuraCountryNameText = (TextView) view.findViewById(R.id.ajuraCountryName);
            holder.localCountryNameText = (TextView) view.findViewById(R.id.localCountryName);
            view.setTag(holder);
            return view;
        }
    }

	/**
	 * COLUMNS is the loader's projection and must include every column bindView reads, including
	 * priority, or getColumnIndexOrThrow fails.
	 */
	public interface AjuraNumberColumns {
		/* @formatter:off */
		String[] COLUMNS = {
				"_id",
				"ajura_number",
				"ajura_forward_nubmer",
				"ajura_renewal_date",
				"ajura_country_iso",
                "priority" };

		String selection = null;
		/* @formatter:on */
	}

    /**
     * Returns false so a long press is left unconsumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    /**
     * The clicked position is also the cursor row, because the list is backed by this cursor. The
     * row's _id is appended to the table URI, e.g. _id 7 gives CONTENT_URI + "/7", and passed to
     * the detail fragment as "uri".
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Cursor cursor = cursorAdapter.getCursor();
		cursor.moveToPosition(position);
			int indexId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			Uri ajuraNumberUri = Uri.parse(AjuraNumberTable.CONTENT_URI + "/"
					+ indexId);
			MyAjuraNumberFragment myNumberFragment = new MyAjuraNumberFragment();
			Bundle arguments = new Bundle();			
			arguments.putParcelable("uri", ajuraNumberUri);
			myNumberFragment.setArguments(arguments);
			FragmentTransaction ft = getActivity().getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.container, myNumberFragment);
			ft.addToBackStack(null);
			ft.commit();
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The callbacks interface is used without type parameters, so the data arrives as Object
		// and is cast here.
		onCursorLoaded(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader arg0) {
		// Drops the adapter's reference before the loader closes its cursor.
		cursorAdapter.swapCursor(null);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
