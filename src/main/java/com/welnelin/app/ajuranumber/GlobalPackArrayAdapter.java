/*
 * Shows each AjuraGlobalNumberPackage as a row with a subscription name, a price button and a
 * savings line. The period is the package's day count divided by 30 with integer division, and the
 * name depends on whether that gives one month, fewer than twelve, or twelve or more. Rows longer
 * than one month show the percentage saved against the one-month price times the number of months,
 * with that price found by findMonthlyCharge.
 */
package com.welnelin.app.ajuranumber;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;

import java.util.ArrayList;

/**
 * Array adapter for global package list
 */
public class GlobalPackArrayAdapter extends ArrayAdapter {

    /**
     * View holder class for global pack item view
     */
    static class PackageViewHolder {

        TextView nameView;
        Button chargeButton;
        TextView savingView;
    }

    private ArrayList<AjuraGlobalNumberPackage> packages;
    private Context context;
    /**
     * Price of the one-month package, stored when its row is drawn; findMonthlyCharge uses it only
     * if the list has no such package.
     */
    private float monthlyCharge;

    public GlobalPackArrayAdapter(Context context, int textViewResourceId, ArrayList<AjuraGlobalNumberPackage> packages) {
        super(context, textViewResourceId, packages);
        this.packages = packages;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows take their holder from the view tag, so findViewById runs once per
        // inflated row.
        PackageViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_globalpacklist, null);

            holder = new PackageViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.globalPackName);
            holder.chargeButton = (Button) convertView.findViewById(R.id.globalPackCharge);
            holder.savingView = (TextView) convertView.findViewById(R.id.globalPackSaving);
            convertView.setTag(holder);
        }
        else {
            holder = (PackageViewHolder) convertView.getTag();
        }

        String days = packages.get(position).getDays();
        String amount = packages.get(position).getPrice();
        // days must be an integer string and price a float string, or parsing throws. For example
        // "30" gives 1, "90" gives 3, "365" gives 12 and "450" gives 15.
        int month = Integer.valueOf(days) / 30;

        if (month == 1) {
            holder.nameView.setText(context.getString(R.string.txt_monthly_subs));
            holder.savingView.setVisibility(View.GONE);
            holder.chargeButton.setText("$" + amount);
            monthlyCharge = Float.parseFloat(amount);
        }
        else if (month > 1 && month < 12) {
            holder.nameView.setText(month + context.getString(R.string.txt_months_subs));
            holder.savingView.setVisibility(View.VISIBLE);
            holder.chargeButton.setText("$" + amount);
        }
        else if (month >= 12) {
            // 15 months gives 1 year plus 3 extra months, while 24 gives 2 years with no
            // remainder.
            int year = month / 12;
            int extraMonths = month % 12;
            if (extraMonths == 0) {
                holder.nameView.setText(year + context.getString(R.string.txt_yearly_subs));
            }
            else {
                holder.nameView.setText(year + context.getString(R.string.txt_year_subs) + extraMonths + context.getString(R.string.txt_month));
            }

            holder.savingView.setVisibility(View.VISIBLE);
            holder.chargeButton.setText("$" + amount);
        }

        if (month > 1) {
            // For example, a 5.00 monthly price and a 3-month package at 12.00 give total 15.00,
            // saved 3.00 and (int)(300 / 15) = 20, shown as "20%".
            float total = month * findMonthlyCharge();
            AppLog.logDebug(Log.WARN, "GlobalPackArrayAdapter", "totalCharge:" + total);
            float current = Float.parseFloat(amount);
            AppLog.logDebug(Log.WARN, "GlobalPackArrayAdapter", "currentCharge:" + current);
            float saved = total - current;
            AppLog.logDebug(Log.WARN, "GlobalPackArrayAdapter", "saving:" + saved);
            int percentage = (int) ((saved * 100) / total);
            AppLog.logDebug(Log.WARN, "GlobalPackArrayAdapter", "percentageSaving:" + percentage);
            String savingMessage = String.format(context.getString(R.string.txt_global_pack_discount),
                    percentage + "%");
            holder.savingView.setText(savingMessage);

            // The overload of Html.fromHtml that takes flags exists from API 24 (N); older devices
            // use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.savingView.setText(Html.fromHtml(savingMessage, Html.FROM_HTML_MODE_LEGACY));
            }
            else {
                holder.savingView.setText(Html.fromHtml(savingMessage));
            }
        }

        return convertView;
    }

    /**
     * Returns the price of the first package whose days give exactly one month. If there is none,
     * it returns the stored monthlyCharge, which stays 0 until a one-month row has been drawn.
     */
    private float findMonthlyCharge() {
        for (AjuraGlobalNumberPackage pkg : packages) {
            if (Integer.valueOf(pkg.getDays()) / 30 == 1) {
                return Float.parseFloat(pkg.getPrice());
            }
        }
        return monthlyCharge;
    }
}
