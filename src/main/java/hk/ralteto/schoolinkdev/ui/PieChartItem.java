/*
 * The title and percentage are formatted once from the course entry in the constructor, and
 * getView only copies them and the pie data into the row's views.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;

/**
 * A course's attendance pie, titled with the item's courseUnitCode and courseUnitName, with its
 * currentPercentage under the chart. The item is one courseGroups entry of the attendance report.
 */
public class PieChartItem extends ChartItem {
    private PieData data;
    private String title;
    private String percentage;

    public PieChartItem(PieData data, Context context, JsonObject item) {
        this.data = data;
        // A missing key makes get return null and the call throw, so the entry must carry all
        // three keys.
        this.title = item.get("courseUnitCode").getAsString() + "\n" + item.get("courseUnitName").getAsString();
        // Two decimals in the default locale, e.g. 87.5 gives "87.50%".
        this.percentage = String.format("%.2f", item.get("currentPercentage").getAsFloat()) + "%";
    }

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, Context context) {
        if (convertView == null) {
            // A recycled row keeps the previous item's values, so all three views are set on every
            // call.
            convertView = LayoutInflater.from(context).inflate(R.layout.ui_pie_chart_item, null);
        }
        ((TextView) convertView.findViewById(R.id.pieChartTitle)).setText(title);
        ((PieChart) convertView.findViewById(R.id.pieChart)).setData(data);
        ((TextView) convertView.findViewById(R.id.pieChartValue)).setText(percentage);
        return convertView;
    }
}
