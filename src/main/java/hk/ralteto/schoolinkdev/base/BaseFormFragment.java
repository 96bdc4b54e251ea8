/*
 * Base for form screens built with the QMBForm library. It holds the FormManager, the form's
 * ListView, a FormDescriptor styled by createCellConfig, and a map of form values keyed by string.
 * The fragment is retained across configuration changes, so that map survives activity recreation,
 * and it switches the window's soft-input mode while visible.
 */
package hk.ralteto.schoolinkdev.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import java.util.HashMap;

public class BaseFormFragment extends BaseImagePickerFragment {

	protected FormManager formManager;

	protected ListView listView;

	protected FormDescriptor formDescriptor;

	protected HashMap<String, Object> formValues = new HashMap<String, Object>();

	/**
	 * Maps QMBForm appearance keys to text styles and colours. It reads the activity's theme and
	 * resources, so it may only be called while the fragment is attached.
	 */
	public HashMap<String, Object> createCellConfig() {
		HashMap<String, Object> cellConfig = new HashMap<String, Object>();
		// Style Config
		cellConfig.put("FORM_APPEARANCE_SECTION", R.style.TextAppearance_Form_Section);
		cellConfig.put("FORM_APPEARANCE_FOOTER", R.style.TextAppearance_Form_Footer);
		cellConfig.put("FORM_APPEARANCE_TEXT_LABEL", R.style.TextAppearance_Form_Label);
		cellConfig.put("FORM_APPEARANCE_TEXT_VALUE", R.style.TextAppearance_Form_Value);
		cellConfig.put("FORM_APPEARANCE_BUTTON", R.style.TextAppearance_Form_Button);

		// Color Config
        cellConfig.put("FORM_COLOR_LABEL", Color.BLACK);
		cellConfig.put("FORM_COLOR_VALUE", UIHelpers.getArrowColor(getActivity()));
        cellConfig.put("FORM_SECTION_COLOR_LABEL", UIHelpers.getArrowColor(getContext()));
        cellConfig.put("FORM_FOOTER_COLOR_LABEL", UIHelpers.getArrowColor(getContext()));
        cellConfig.put("FORM_COLOR_LABEL_DISABLED", ResourcesCompat.getColor(getResources(), R.color.disabled, getActivity().getTheme()));
		cellConfig.put("FORM_COLOR_VALUE_DISABLED", ResourcesCompat.getColor(getResources(), R.color.disabled, getActivity().getTheme()));

		return cellConfig;
	}

	public Object getFormValue(String key) {
		return hasFormValue(key) ? formValues.get(key) : null;
	}

	public Value<?> getValueDescriptor(String key) {
		// Casts the stored object to Value; setFormValue only ever stores Value instances, so the
		// cast holds for entries added through it.
		return hasFormValue(key) ? (Value<?>) formValues.get(key) : null;
	}

	public boolean hasFormValue(String key) {
		return formValues.containsKey(key);
	}
	
	public void initFormDescriptor() {
		formDescriptor = FormDescriptor.newInstance();
		formDescriptor.setCellConfig(createCellConfig());
	}

	/**
	 * A null value removes the key, after which hasFormValue returns false and both getters return
	 * null.
	 */
	public void setFormValue(String key, Value<?> value) {
		if (value == null) {
			formValues.remove(key);
		} else {
			formValues.put(key, value);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retention keeps formValues and formDescriptor when the activity is recreated.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_booking_form, container, false);
	}

	/**
	 * Image results are ignored here; subclasses override this to use them.
	 */
	@Override
	public void onGetImage(String path) { }

	@Override
	public void onPause() {
		super.onPause();
		// Leaves the keyboard hidden when the form goes to the background.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pans the window rather than resizing it, so the focused cell stays in view above the
		// keyboard.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = view.findViewById(android.R.id.list);
	}

}
