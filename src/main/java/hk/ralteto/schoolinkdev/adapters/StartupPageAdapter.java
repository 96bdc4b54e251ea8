/*
 * Adapts a list of StartupPage entries to rows that show only the page title, a fixed sub-page
 * icon and a styled arrow. getView inflates each row once and caches its views in a holder. On
 * every bind it sets the title and forces the visibility of the background, icon and arrow, so a
 * recycled row always comes back in the same state.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.StartupPage;

import java.util.List;

public class StartupPageAdapter extends BaseAdapter {

    private Activity activity;

    private List<StartupPage> pages;

    public StartupPageAdapter(Activity activity, List<StartupPage> pages) {
        ImageLoader.getInstance();
        this.activity = activity;
        this.pages = pages;
        new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position rather than the page; getView reads the page from the list by
        // index itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The row layout must provide backgroundImage, android.R.id.text1, categoryIcon and
            // arrow, since each found view is used without a null check below.
            convertView = activity.getLayoutInflater().inflate(R.layout.listitem_pages, parent, false);
            holder = new ViewHolder();
            holder.background = (ImageView) convertView.findViewById(R.id.backgroundImage);
            holder.title = (TextView) convertView.findViewById(android.R.id.text1);
            holder.categoryIcon = (ImageView) convertView.findViewById(R.id.categoryIcon);
            holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UIHelpers.setArrowStyle(holder.arrow, activity);

        StartupPage page = pages.get(position);

        holder.title.setText(page.getPageTitle());

        // The background image is always hidden here, while the icon and arrow are always shown,
        // overriding whatever a recycled row had.
        holder.background.setVisibility(View.GONE);
        holder.categoryIcon.setVisibility(View.VISIBLE);
        holder.arrow.setVisibility(View.VISIBLE);

        // Set the category icon
        holder.categoryIcon.setImageResource(R.drawable.ic_subpage);

        return convertView;
    }

    static class ViewHolder {
        ImageView background;
        TextView title;
        ImageView categoryIcon;
        ImageView arrow;
    }
}
