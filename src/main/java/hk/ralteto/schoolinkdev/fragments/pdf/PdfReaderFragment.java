package hk.ralteto.schoolinkdev.fragments.pdf;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;

import java.io.UnsupportedEncodingException;

/**
 * Shows a PDF from a URL in the same web PDF viewer that the web screens use
 * (BaseWebFragment.showPdfViewer), titled with the file name.
 */
public class PdfReaderFragment extends BaseWebFragment {

    /**
     * Both values go in the arguments, so they survive recreation of the fragment.
     */
    public static Fragment newInstance(String url, String fileName) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("fileName", fileName);
        PdfReaderFragment fragment = new PdfReaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isAdded())
            return;
        // The title is set on every creation, including a restore.
        setTitle(getArguments().getString("fileName"));
        // A restored view keeps its page, so the viewer is only loaded on a first creation.
        if (savedInstanceState == null) {
            try {
                showPdfViewer(getArguments().getString("url"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
