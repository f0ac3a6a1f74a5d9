/*
 * Lists charts as rows with a name and a description, and each row opens its chart's URL in a
 * Custom Tab. getView fills a row and tags both the row and its button with the position as a
 * string. The shared onClick parses that tag and passes the third value of the matching
 * NamedTriple to AppController.openLink.
 */
package com.valtezo.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtezo.app.AppController;
import com.valtezo.app.R;
import com.valtezo.app.model.NamedTriple;

import java.util.ArrayList;

public class ChartAdapter extends BaseAdapter implements View.OnClickListener {
    Activity activity;
    LayoutInflater inflater;
    ArrayList<NamedTriple> charts;

    public ChartAdapter(Activity activity, ArrayList<NamedTriple> charts){
        this.activity = activity;
        this.charts = charts;
    }

    public int getCount() {
        return charts.size();
    }

    /**
     * Returns the position itself, not the NamedTriple.
     */
    public Object getItem(int id) {
        return id;
    }

    public long getItemId(int id) {
        return id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is fetched on first use and then reused.
        if(inflater == null)
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated without a parent; a convertView passed back by the list is reused.
        if(convertView == null)
            convertView = inflater.inflate(R.layout.chart_row, null);

        LinearLayout parentLayout = (LinearLayout) convertView.findViewById(R.id.parentLayout);
        TextView name = (TextView) convertView.findViewById(R.id.chartName);
        TextView description = (TextView) convertView.findViewById(R.id.chartDescription);
        Button viewChart = (Button) convertView.findViewById(R.id.viewChart);

        // first is the chart's name and second its description.
        name.setText(charts.get(position).first);
        description.setText(charts.get(position).second);

        parentLayout.setTag(position + "");
        viewChart.setTag(position + "");

        parentLayout.setOnClickListener(this);
        viewChart.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View view) {
        // The tag holds the position set in getView, so taps on the row and on its button open the
        // same chart.
        int position = Integer.parseInt(view.getTag().toString());
        android.support.customtabs.CustomTabsIntent.Builder builder = new android.support.customtabs.CustomTabsIntent.Builder();
        // The toolbar uses the app's primary color, and the page title is hidden.
        builder.setToolbarColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.colorPrimary));
        builder.setShowTitle(false);
        android.support.customtabs.CustomTabsIntent customTabsIntent = builder.build();
        // Pinning the package makes the Custom Tab open in Chrome; without Chrome, openLink
        // opens the page in whichever browser claims it.
        customTabsIntent.intent.setPackage("com.android.chrome");
        AppController.getInstance().openLink(activity, customTabsIntent, Uri.parse(charts.get(position).third));
    }
}
