// A small working stand-in for DSBridge (wendu.dsbridge), written from the app's calls.
package wendu.dsbridge;

/** Given to an async bridge method; complete() answers the page's callback once. */
public interface CompletionHandler<T> {
    /**
     * Unlike DSBridge's handler, this stub has no setProgressData, so each call gets exactly one
     * answer.
     */
    void complete(T value);

    void complete();
}
