/*
 * build gives a dialog with only its fragment manager and content. The setters fill in the rest
 * and must run before show, because onCreateDialog reads the fields once, when it builds the
 * dialog. show posts the fragment transaction to the main looper. onCreateDialog inflates the
 * layout, loads the HTML into its WebView and wraps it in an AlertDialog whose buttons call the
 * listener. The settings live only in fields, so a dialog that the system rebuilds is dismissed in
 * onCreate.
 */
package hk.ralteto.schoolinkdev.ui.htmldialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import hk.ralteto.schoolinkdev.R;

/**
 * A dialog showing HTML content in a WebView, with a positive and a negative button and an
 * optional close button. show() may be called from any thread.
 */
public class HtmlDialog extends DialogFragment {
    private FragmentManager fragmentManager;
    private String content;
    private boolean canceledOnTouchOutside;
    private boolean showCloseButton;
    private String positiveButton;
    private String negativeButton;
    private HtmlDialogListener listener;

    public static class Builder {
        private FragmentManager fragmentManager;
        private String content;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        /**
         * Other settings keep their defaults: no close button, no cancel on an outside touch, and
         * null labels and listener.
         */
        public HtmlDialog build() {
            HtmlDialog dialog = new HtmlDialog();
            dialog.fragmentManager = fragmentManager;
            dialog.content = content;
            return dialog;
        }
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public void setShowCloseButton(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
    }

    public void setPositiveButton(String positiveButton) {
        this.positiveButton = positiveButton;
    }

    public void setNegativeButton(String negativeButton) {
        this.negativeButton = negativeButton;
    }

    public void setListener(HtmlDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        // Posting lets callers off the main thread show the dialog; the show runs later, so the
        // fragment manager must still be usable then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                show(fragmentManager, "HtmlDialog");
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system, the dialog has lost its content and listener, so it goes away.
        if (savedInstanceState != null) {
            // Turning off showsDialog keeps onCreateDialog from building a dialog from the empty
            // fields, and allowing state loss lets the dismissal go through after state is saved.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.ui_html_dialog, null);
        WebView webView = view.findViewById(R.id.htmlDialogContent);
        webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        View closeButton = view.findViewById(R.id.htmlDialogClose);
        // The close button dismisses without telling the listener.
        closeButton.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A null button label leaves that button hidden, and a pressed button closes the dialog
        // after its listener call.
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setView(view)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (listener != null) {
                            listener.onAccept();
                        }
                    }
                })
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (listener != null) {
                            listener.onReject();
                        }
                    }
                })
                .create();
        // Applied to the built dialog; an outside tap that cancels it calls neither listener
        // method.
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }
}
