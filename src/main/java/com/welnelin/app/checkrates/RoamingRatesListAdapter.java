/*
 * Shows roaming rates in an expandable list with one group per country, taken in order from the
 * countries list. Each group has exactly one child row, the RoamingRate that the map holds for
 * that group's Country. getGroupView shows the country name and a flag, which it looks up by
 * resource name in the app's drawables and replaces with a default image when none matches.
 * getChildView shows the normal rate and the Ajura rate with a "$" prefix, and the saving with a
 * "%" suffix.
 */
package com.welnelin.app.checkrates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.subscription.Country;

import java.util.HashMap;
import java.util.List;

public class RoamingRatesListAdapter extends BaseExpandableListAdapter{

    private Context context;
    private List<Country> countries;
    /**
     * Rate per country, looked up by the Country object taken from countries, so keys must be
     * equal (by Country's equals/hashCode) to those list elements.
     */
    private HashMap<Country, RoamingRate> childrenByCountry;

    public RoamingRatesListAdapter(Context context, List<Country> countries, HashMap<Country, RoamingRate> childrenByCountry){
        this.context = context;
        this.countries = countries;
        this.childrenByCountry = childrenByCountry;
    }


    @Override
    public Object getChild(int groupPosition, int childPosition){
        // childPosition is ignored because each group has a single child; HashMap.get returns null
        // when the group's country has no entry in the map.
        return this.childrenByCountry.get(this.countries.get(groupPosition));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition){
        // Child id is just the position, which is always 0 since getChildrenCount returns 1.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
        RoamingRate roamingRate = (RoamingRate)getChild(groupPosition, childPosition);
        // A recycled row is reused as-is; a layout is inflated only when the list has none to give
        // back.
        if (convertView == null){
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_child_roaming_rates, null);
        }

        TextView normalRateTextView = (TextView)convertView.findViewById(R.id.normal_rate);
        // Rates are concatenated without formatting, so a rate of 1.5 shows as "$1.5" and a saving
        // of 12 shows as "12%".
        normalRateTextView.setText("$"+roamingRate.getNormalRates());

        TextView ajuraRateTextView = (TextView)convertView.findViewById(R.id.ajura_rate);
        ajuraRateTextView.setText("$"+roamingRate.getAjuraRates());

        TextView costSavedTextView = (TextView)convertView.findViewById(R.id.cost_saved);
        costSavedTextView.setText(roamingRate.getCostSaved()+"%");

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition){
        // each country has exactly one rate row
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition){
        return this.countries.get(groupPosition);
    }

    @Override
    public int getGroupCount(){
        return this.countries.size();
    }

    @Override
    public long getGroupId(int groupPosition){
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent){

        Country country = (Country) getGroup(groupPosition);
        if (convertView == null){
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group_country, null);
        }

        TextView countryNameTextView = (TextView) convertView.findViewById(R.id.country_name);
        String countryName = country.getName();
        countryNameTextView.setText(countryName);

        ImageView imageView = (ImageView)convertView.findViewById(R.id.country_flag);

        // The name has the form "drawable/<key>"; because getIdentifier is called with a null
        // type, the resource type is read from that "drawable/" prefix.
        String countryImageUri = "drawable/" + AppUtils.normalizeKey(country.getCode(), countryName);
        AppLog.logDebug(5, "RoamingRatesListAdapter", "countryImageUri : " + countryImageUri);

        int imageResource = context.getResources().getIdentifier(countryImageUri, null, AppUtils.getAppPackageName(context));
        AppLog.logDebug(5, "RoamingRatesListAdapter", "imageResource : " + imageResource);

        // getIdentifier returns 0 when no resource has that name, so unmatched countries get the
        // noflag image.
        if (imageResource != 0) {
            imageView.setImageResource(imageResource);
        }
        else
            imageView.setImageResource(R.drawable.noflag);

        return convertView;
    }

    @Override
    public boolean hasStableIds(){
        // Ids are list positions, which change when the data changes, so they are not reported as
        // stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition){
        return true;
    }

}
