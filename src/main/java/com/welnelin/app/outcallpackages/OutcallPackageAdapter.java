/*
 * Supplies an ExpandableListView with one group row per outcall package and one child row per
 * description line stored for that package. Group rows show the name, an optional discount, an
 * optional country flag, the price and an arrow that follows the expansion state. Child rows show
 * the text and a buy button. The package list and the map of description lines are held by
 * reference from the owning fragment, not copied. Each position is resolved first through the list
 * and then through the map. Pressing buy hands the package back to the fragment's confirmPurchase,
 * which runs the purchase flow.
 */
package com.welnelin.app.outcallpackages;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppUtils;

import java.util.HashMap;
import java.util.List;

/** Adapter class associated with the layout files
 * "list_group_popular_pkg.xml" and "list_item_child_popular_pkg.xml". 
 * This class is responsible for showing the list of outcall packages.
 */
public class OutcallPackageAdapter extends BaseExpandableListAdapter {
	
	private Context context;
	/**
	 * Group order: the package at index i in this list is group i.
	 */
	private List<OutcallPackageModel> packages; // header titles
	/**
	 * Must hold an entry for every package in the list, or getChild and getChildrenCount fail on
	 * the null lookup.
	 */
	private HashMap<OutcallPackageModel, List<String>> packageChildren;
	OutcallPackageFragment fragment;
	/**
	 * When false, the flag image is hidden in every group row.
	 */
	boolean showFlags;
	private int lastGroupIndex = 0;
	
	/**
	 * Constructor requires fragment to show packages to be passed as
	 * parameter.
	 * 
	 * @param fragment Fragment which is using this adapter
	 * @param packages packages to be loaded
	 * @param packageChildren description lines for each package.
	 * @param showFlags whether the country flag is shown for each package
	 */
	public OutcallPackageAdapter(OutcallPackageFragment fragment, List<OutcallPackageModel> packages,
			HashMap<OutcallPackageModel, List<String>> packageChildren, boolean showFlags) {
		// The context is taken from the fragment at construction, so the fragment must already be
		// attached to an activity. It serves inflation, strings and resource lookups.
		this.context = fragment.getActivity();		
		this.fragment = fragment;
		this.packages = packages;
		this.packageChildren = packageChildren;
		this.showFlags = showFlags;
		
		if(packageChildren.size() > 0){
			lastGroupIndex = packageChildren.size() - 1;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ExpandableListAdapter#getChild(int, int)
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Resolves the group position to its package, then uses that package as the HashMap key to
		// reach its description lines.
		return this.packageChildren.get(this.packages.get(groupPosition)).get(childPosition);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ExpandableListAdapter#getChildId(int, int)
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which fits hasStableIds returning false.
		return childPosition;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final String childText = (String) getChild(groupPosition, childPosition);
		// Rows are recycled, and a view is inflated only when none is offered. Every field below
		// must therefore be set again on each call.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_item_child_popular_pkg, null);
		}
		TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
		txtListChild.setText(childText);   
		Button buy = (Button) convertView.findViewById(R.id.buy);
		// The listener is replaced on every call because a recycled row may last have shown
		// another group. The captured groupPosition is the group the row shows now.
		buy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fragment.confirmPurchase(packages.get(groupPosition));
			}
		});
		return convertView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		// Child count comes from the package's description list; the fragment builds exactly one
		// line per package.
		return this.packageChildren.get(this.packages.get(groupPosition)).size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ExpandableListAdapter#getGroup(int)
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return this.packages.get(groupPosition);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ExpandableListAdapter#getGroupCount()
	 */
	@Override
	public int getGroupCount() {
		return this.packages.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ExpandableListAdapter#getGroupId(int)
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final OutcallPackageModel group = (OutcallPackageModel) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_group_popular_pkg, null);
		}
		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		ImageView groupStatus = (ImageView) convertView.findViewById(R.id.groupStatus);
		lblListHeader.setText(group.getName());
		
		TextView discout = (TextView) convertView.findViewById(R.id.lblDiscount);
		String discountPer = group.getDiscount();
		// A null or empty discount hides the label with GONE so it takes no space. Otherwise the
		// value is put into the format string and rendered as HTML.
		if(discountPer != null && discountPer.length() != 0) {
			String discoutStr = String.format(this.context.getString(R.string.outcall_pack_discount), discountPer);
			discout.setVisibility(View.VISIBLE);
			// The two-argument fromHtml exists from API 24. Flag 0 is the legacy mode, which
			// matches the older single-argument call.
			if(Build.VERSION.SDK_INT >= 24) {
				discout.setText(Html.fromHtml(discoutStr, 0));
			} else {
				discout.setText(Html.fromHtml(discoutStr));
			}
		} else {
			discout.setVisibility(View.GONE);
		}
		
		ImageView flag = (ImageView) convertView.findViewById(R.id.lblListHeaderFlag);
		if(showFlags) {
			String isoCode = group.getCountryIso();
			StringBuilder imageIdentifier = new StringBuilder();
			// Builds a resource name of the form drawable/<key> and resolves it with getIdentifier
			// in the app package. A result of 0 means no such drawable, so noflag is shown.
			imageIdentifier.append("drawable").append("/")
				.append(AppUtils.normalizeKey(isoCode, 
						AppUtils.getCountryName(this.context, isoCode)));
			int imageResourceId = this.context.getResources().getIdentifier(imageIdentifier.toString(), 
					null, AppUtils.getAppPackageName(this.context));
			if(imageResourceId != 0){
				flag.setImageResource(imageResourceId);
			} else{
				flag.setImageResource(R.drawable.noflag);
			}
		}else {
			flag.setVisibility(View.GONE);
		}
		
		TextView price = (TextView) convertView.findViewById(R.id.lblListHeaderPrice);
		// Shown as a dollar sign followed by getPrice's value, with no further formatting.
		price.setText("$" + group.getPrice());
		
		// The list passes in the current expansion state on every redraw, so the arrow is reset
		// each time.
		if (isExpanded) {
			groupStatus.setImageResource(R.drawable.ic_arrow_direction_down);
		} else {
			groupStatus.setImageResource(R.drawable.ic_arrow_direction_right);
		}
		
		return convertView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ExpandableListAdapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		// Positions serve as ids, so ids do not survive changes to the data.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
