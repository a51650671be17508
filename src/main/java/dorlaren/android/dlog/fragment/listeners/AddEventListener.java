/*
 * Callback, implemented by the host activity, for adding a driver log event.
 */
package dorlaren.android.dlog.fragment.listeners;

public interface AddEventListener {
    void addDriverLogEvent();
}
