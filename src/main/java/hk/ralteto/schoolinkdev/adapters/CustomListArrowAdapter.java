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

/**
 * Same row as CommonListArrowAdapter, with hooks for subclasses whose holder needs extra fields or
 * per-position changes.
 */
public abstract class CustomListArrowAdapter extends BaseAdapter{
    private List<String> items;
    private Activity activity;


    //View Holder for caching views
    //By doing so, we will not have to perform expensive findViewById calls more than once
    //i.e. We would directly interact with the cache to reference views
    //Optimize List UI
    public static class CustomViewHolder {
        public TextView label;
        public ImageView arrow;
    }

    public CustomListArrowAdapter(Activity activity, List<String> items){
        this.activity = activity;
        this.items = items;
    }


    /**
     * Must return a new holder each call; label and arrow are filled in right after.
     */
    public abstract CustomViewHolder createViewHolder();
    /**
     * Runs once per inflated row, after label and arrow are set, so it may use them.
     */
    public abstract void initViewHolder(CustomViewHolder holder);
    /**
     * Runs on every bind, after the label text is set, so it can override it or state left by a
     * previous position.
     */
    public abstract void bindViewHolder(CustomViewHolder holder, int position);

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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CustomViewHolder holder;

        if(convertView == null){

            convertView = activity.getLayoutInflater().inflate(R.layout.listitem_common_arrow, parent, false);

            //call createViewHolder() to initialise an instance of CustomViewHolder implementation
            holder = createViewHolder();
            holder.label = (TextView)convertView.findViewById(android.R.id.text1);
            holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);

            //call initViewHolder() to initialize an instance of CustomViewHolder implementation if need be
            initViewHolder(holder);

            convertView.setTag(holder);

        }
        else{
            // The cast holds because every tag was set from createViewHolder.
            holder = (CustomViewHolder) convertView.getTag();
        }

        UIHelpers.setArrowStyle(holder.arrow, activity);

        String item = items.get(position);
        holder.label.setText(item);

        

        //anything dependent on items' position value gets called from here
        bindViewHolder(holder, position);

        return convertView;
    }


}
