/*
 * Adapter that shows a list of strings as rows of the listitem_common_arrow layout, each a label
 * beside a styled arrow image. getView recycles row views through a ViewHolder stored as the
 * view's tag, so each row's views are looked up once, and each bind only restyles the arrow and
 * sets the label.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import java.util.List;

public class CommonListArrowAdapter extends BaseAdapter{
    private List<String> items;
    private Activity activity;

    public CommonListArrowAdapter(Activity activity, List<String> items){
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the string at that position.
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


        // A null convertView means the list has no row to recycle, so one is inflated and its
        // holder attached as the tag; otherwise the tag set here is read back.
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

        UIHelpers.setArrowStyle(holder.arrow, activity);

        // The position must be a valid index into items, whose size getCount reports.
        String item = items.get(position);
        holder.label.setText(item);

        return convertView;
    }



}
