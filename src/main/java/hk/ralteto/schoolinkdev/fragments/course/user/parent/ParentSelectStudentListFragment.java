/*
 * Lists the users returned by AppUser.getRelatedUsers() and, when one is tapped, opens a
 * CourseMainFragment with that user's id as an argument. onCreateView finds the ListView.
 * onActivityCreated then copies the related users into a field and attaches an adapter that builds
 * each row from that field. The click handler indexes the same field by position and checks the
 * user against a fresh call to getRelatedUsers() before navigating.
 */
package hk.ralteto.schoolinkdev.fragments.course.user.parent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;

public class ParentSelectStudentListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private ArrayList<AppUser> relatedUsers;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is taken once, and both the adapter and onItemClick index into it, so a tapped
        // position always matches the row shown. The cast needs the returned list to be an
        // ArrayList, or a ClassCastException is thrown.
        this.relatedUsers = (ArrayList<AppUser>) AppUser.getRelatedUsers();
        // listView was assigned in onCreateView, which runs before onActivityCreated, so it is set
        // by this point.
        this.listView.setOnItemClickListener(this);
        this.listView.setAdapter(new UserAdapter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_parentselectstudentlist, container, false);
        this.listView = rootView.findViewById(android.R.id.list);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped user is opened only if it is still in a fresh getRelatedUsers() result,
        // compared with contains(). Otherwise the tap does nothing.
        if (AppUser.getRelatedUsers().contains(this.relatedUsers.get(position))) {
            Fragment frag = new CourseMainFragment();
            Bundle args = new Bundle();
            // The selected user's numeric id travels to the new fragment under the key "userID".
            args.putInt("userID", this.relatedUsers.get(position).userID);
            frag.setArguments(args);
            pushFragment(frag);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.menu_course);
    }


    /**
     * Caches a row's title and arrow views so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView titleView;
        ImageView arrowView;
    }

    private class UserAdapter extends BaseAdapter {
        public UserAdapter() {
        }

        public int getCount() {
            return ParentSelectStudentListFragment.this.relatedUsers.size();
        }

        public Object getItem(int position) {
            return ParentSelectStudentListFragment.this.relatedUsers.get(position);
        }

        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when the list has none to recycle. Its background and holder
            // tag are set once, here.
            if (convertView == null) {
                convertView = ParentSelectStudentListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.listitem_common_arrow, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
                convertView.setBackgroundResource(R.drawable.listitem_background);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The arrow style is applied on every bind, for new and recycled rows alike.
            UIHelpers.setArrowStyle(holder.arrowView, ParentSelectStudentListFragment.this.getContext());
            AppUser user = (AppUser) getItem(position);
            // For a null entry the title is not set, so a recycled row keeps the text it last
            // showed.
            if (user != null) {
                holder.titleView.setText(user.getName());
            }
            return convertView;
        }
    }
}
