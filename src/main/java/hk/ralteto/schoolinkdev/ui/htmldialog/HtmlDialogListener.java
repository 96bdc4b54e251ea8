package hk.ralteto.schoolinkdev.ui.htmldialog;

/**
 * Told which button of an HtmlDialog was pressed.
 */
public interface HtmlDialogListener {
    /**
     * Called for the positive button.
     */
    void onAccept();

    /**
     * Called for the negative button. Closing or cancelling the dialog calls neither method.
     */
    void onReject();
}
