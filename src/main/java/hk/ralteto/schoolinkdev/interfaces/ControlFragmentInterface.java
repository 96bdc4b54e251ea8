package hk.ralteto.schoolinkdev.interfaces;

import androidx.fragment.app.Fragment;

/**
 * A screen that can put another fragment on top of itself in the main content area.
 */
public interface ControlFragmentInterface {
    /**
     * Implementations put the given fragment over this screen in the main content area.
     */
    void pushFragment(Fragment fragment);
}
