package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.view.View;

/**
 * One chart in a list or grid of charts; the adapter asks it for its view type and its row view.
 */
public abstract class ChartItem {

    /**
     * The adapter's view type. PieChartItem uses 0, so any other kind of item needs a different
     * value.
     */
    public abstract int getItemType();

    public abstract View getView(int position, View convertView, Context context);
}
