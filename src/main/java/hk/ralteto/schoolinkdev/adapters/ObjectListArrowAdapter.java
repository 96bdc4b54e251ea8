/*
 * Abstract adapter for a list of any objects, drawn as the same label-and-arrow rows as the string
 * adapters. Subclasses supply formatItem, which getView calls on each bind to turn the object at a
 * position into the label text. Row views are recycled through a ViewHolder kept in the view's
 * tag.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import hk.ralteto.schoolinkdev.R;

import java.util.List;

public abstract class ObjectListArrowAdapter extends BaseAdapter{
    private List<?> items;
    private Activity activity;

    public ObjectListArrowAdapter(Activity activity, List<?> items){
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    //View Holder for caching views
    //By doing so, we will not have to perform expensive findViewById calls more than once
    //i.e. We would directly interact with the cache to reference views
    //Optimize List UI
    static class ViewHolder{
        TextView label;
        ImageView arrow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null){

            convertView = activity.getLayoutInflater().inflate(R.layout.listitem_common_arrow, parent, false);

            holder = new ViewHolder();
            holder.label = (TextView)convertView.findViewById(android.R.id.text1);
            holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);

            convertView.setTag(holder);

        }
        else{
            holder = (ViewHolder)convertView.getTag();
        }

        // The arrow is tinted on every bind by multiplying its pixels with the arrow_color
        // resource, so white areas take that color and transparent areas stay transparent.
        holder.arrow.setColorFilter(ContextCompat.getColor(activity, R.color.arrow_color), PorterDuff.Mode.MULTIPLY);

        String item = formatItem(items.get(position));
        holder.label.setText(item);

        return convertView;
    }

    /**
     * Called once per bind with the element at that position; the returned string is set as the
     * label as is.
     */
    public abstract String formatItem(Object item);
}
