/*
 * Callback for showing log details for the int argument it receives.
 */
package dorlaren.android.dlog.fragment.listeners;

public interface ViewLogDetailsListener {
    void viewLogDetails(int order);
}
