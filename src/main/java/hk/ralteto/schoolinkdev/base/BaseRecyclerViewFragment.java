/*
 * Hosts a single RecyclerView and lets subclasses switch it between a two-column grid and a
 * vertical list while keeping the scroll position. onViewCreated finds the view and applies the
 * layout type, using the type saved by onSaveInstanceState when one exists. Subclasses supply
 * items with setAdapter once the view has been created.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hk.ralteto.schoolinkdev.R;

public abstract class BaseRecyclerViewFragment extends BaseImagePickerFragment {
    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    /**
     * Found in onViewCreated, so setAdapter and applyLayoutManager need the view to have been
     * created first.
     */
    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter adapter;
    protected LinearLayoutManager layoutManager;
    protected LayoutManagerType layoutManagerType;
    /**
     * Read only when a linear layout is applied; set these before calling applyLayoutManager for
     * them to take effect.
     */
    protected boolean reverseLayout = false;
    protected boolean stackFromEnd = false;

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        recyclerView.setAdapter(adapter);
    }

    public void applyLayoutManager(LayoutManagerType type) {
        int scrollPosition = 0;
        // If a layout manager has already been set, get current scroll position.
        if (recyclerView.getLayoutManager() != null) {
            // The cast holds for both types, since GridLayoutManager extends LinearLayoutManager.
            // On the first call no manager is set, so the position stays 0.
            scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        switch (type) {
            case GRID_LAYOUT_MANAGER:
                // Two columns; reverseLayout and stackFromEnd are not applied to the grid.
                layoutManager = new GridLayoutManager(getActivity(), 2);
                layoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_LAYOUT_MANAGER:
                layoutManager = new LinearLayoutManager(getActivity());
                layoutManager.setReverseLayout(reverseLayout);
                layoutManager.setStackFromEnd(stackFromEnd);
                layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            default:
                layoutManager = new LinearLayoutManager(getActivity());
                layoutManager.setReverseLayout(reverseLayout);
                layoutManager.setStackFromEnd(stackFromEnd);
                layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        }

        recyclerView.setLayoutManager(layoutManager);
        // Brings back the item that was first fully visible, so switching between list and grid
        // keeps the same item near the top.
        recyclerView.scrollToPosition(scrollPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save currently selected layout manager.
        savedInstanceState.putSerializable("layoutManager", layoutManagerType);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recyclerView);
        // This default is replaced by applyLayoutManager below; only layoutManagerType decides
        // which manager is used.
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;

        // After a restore, the saved type is used instead of the linear default.
        if (savedInstanceState != null) {
            // Restore saved layout manager type.
            layoutManagerType = (LayoutManagerType) savedInstanceState
                    .getSerializable("layoutManager");
        }
        applyLayoutManager(layoutManagerType);
    }

}
