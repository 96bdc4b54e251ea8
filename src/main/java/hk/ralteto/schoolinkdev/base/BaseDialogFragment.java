package hk.ralteto.schoolinkdev.base;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

import hk.ralteto.schoolinkdev.SelnoNorApplication;

public class BaseDialogFragment extends DialogFragment {

	protected SelnoNorApplication app;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Requires an attached activity whose application is SelnoNorApplication.
		app = (SelnoNorApplication) getActivity().getApplication();
		// Get tracker.
		app.getTracker();
	}

}
