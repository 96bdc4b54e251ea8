/*
 * Adapter that lists Pages models as rows of listitem_pages, each showing the page title in one of
 * two looks. When a page's showListBanner flag is set, the row shows a banner image from its
 * list-banner URL and hides the icon and arrow; otherwise it shows the icon and arrow, loading the
 * app icon URL or a bundled drawable. Remote images go through the shared Universal Image Loader
 * instance with one set of display options built in the constructor, and rows are recycled through
 * a ViewHolder kept in the view's tag.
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
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.List;

public class PagesAdapter extends BaseAdapter {
    private List<Pages> pages;
    private Activity activity;
    /**
     * Built once in the constructor and passed to every displayImage call, so banners and icons
     * share the same caching rules.
     */
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public PagesAdapter(Activity activity, List<Pages> pages){
        this.activity = activity;
        this.pages = pages;

        //On initialization, store options in displayOptions to be used later for displaying image with UIL
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Images are kept in the disk cache but not in memory, so a row scrolled back into view
        // can be filled from disk.
        builder.cacheInMemory(false);
        builder.cacheOnDisk(true);
        // EXIF data is read so photos are rotated to their recorded orientation.
        builder.considerExifParams(true);
        displayOptions = builder.build();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    //View Holder for caching views
    //By doing so, we will not have to perform expensive findViewById calls more than once
    //i.e. We would directly interact with the cache to reference views
    //Optimize List UI
    static class ViewHolder{
        TextView titleText;
        ImageView backgroundImage;
        ImageView categoryIcon;
        ImageView arrow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null){
            convertView = activity.getLayoutInflater().inflate(R.layout.listitem_pages, parent, false);

            holder = new ViewHolder();
            holder.backgroundImage = (ImageView)convertView.findViewById(R.id.backgroundImage);
            holder.titleText = (TextView)convertView.findViewById(android.R.id.text1);
            holder.categoryIcon = (ImageView)convertView.findViewById(R.id.categoryIcon);
            holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);

            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder)convertView.getTag();
        }

        // Styling runs before the visibility switch below, which then hides the arrow on banner
        // rows.
        UIHelpers.setArrowStyle(holder.arrow, activity);

        Pages page = this.pages.get(position);
        holder.titleText.setText(page.getPageTitle());

        if(page.showListBanner){
            //Show background
            holder.backgroundImage.setVisibility(View.VISIBLE);
            // Both branches set all three visibilities, so a recycled row that showed the other
            // look is fully switched over.
            holder.categoryIcon.setVisibility(View.GONE);
            holder.arrow.setVisibility(View.GONE);

            //load background
            String backgroundUrl = page.getListBanner();
            if(backgroundUrl != null && !backgroundUrl.isEmpty()){
                //Load the image from the url
                this.imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(backgroundUrl), holder.backgroundImage, displayOptions);
            }
        }
        else{
            //Gone backgorund and set icon
            holder.backgroundImage.setVisibility(View.GONE);
            holder.categoryIcon.setVisibility(View.VISIBLE);
            holder.arrow.setVisibility(View.VISIBLE);

            //load icon
            if(page.appIconImage != null && !page.appIconImage.isEmpty()){
                //Load the image from the url
                this.imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(page.appIconImage), holder.categoryIcon, displayOptions);
            }
            else{
                // Without an icon URL the row shows the bundled ic_subpage drawable.
                holder.categoryIcon.setImageResource(R.drawable.ic_subpage);
            }
        }

        return convertView;
    }
}
