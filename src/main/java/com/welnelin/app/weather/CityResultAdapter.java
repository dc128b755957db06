/*
 * Shows city search results in a list, one row per CityResult with only its city name filled in.
 * Each row view is inflated once, its text views are cached in a CityViewHolder stored as the
 * view's tag, and recycled rows reuse that holder.
 */
package com.welnelin.app.weather;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welnelin.app.R;

import java.util.ArrayList;

public class CityResultAdapter extends ArrayAdapter<CityResult>{
    ArrayList<CityResult> cities;
    LayoutInflater inflater;



    /**
     * Keeps the same list that ArrayAdapter was given, so getView reads from the list the adapter
     * counts and positions.
     */
    public CityResultAdapter(Activity context, int textViewResourceId, ArrayList<CityResult> objects) {
        super(context, textViewResourceId, objects);
        this.cities = objects;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CityViewHolder holder;

        // A new row is inflated and its holder is built and stored in the tag, so findViewById
        // runs only once per row view and not on every scroll.
        if (convertView == null) {
            // The view is not a recycled one: we need to inflate
            inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.city_result_layout, null);

            holder =  new CityViewHolder();
            holder.cityName = (TextView) convertView.findViewById(R.id.txtCityName);
            holder.countryIso = (TextView) convertView.findViewById(R.id.txtCountryIso);
            holder.commaSeparator= (TextView) convertView.findViewById(R.id.txtCommaSeperator);

            convertView.setTag(holder);
        } else {
            holder = (CityViewHolder) convertView.getTag();
        }

        // Only the name is written to the row, so a recycled view shows the new position's name
        // over whatever it held before.
        String cityName = cities.get(position).getCityName();

        holder.cityName.setText(cityName);

        return convertView;

    }



    static class CityViewHolder {
        TextView cityName;
        TextView countryIso;
        TextView commaSeparator;
    }



}
