/*
 * Drives a Robolectric run of the app the way a user session would. launch pushes an activity onto
 * stack, and settle then loops: it idles the main looper and calls step, which drains started
 * services and activities and retires finishing ones. The deque's head is the visible activity.
 * start pauses and stops the old head before pushing, and finish resumes the one beneath when the
 * head leaves. click, describe and otherIntents give tests their view of the screen and of intents
 * meant for other apps.
 */
package dorlaren.android.dlog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import dorlaren.android.dlog.backend.services.RemoteDataSyncService;
import portal.PortalServer;

/**
 * The host's part of running dlog under Robolectric, the work Android does on a phone: the portal
 * stand-in (unless dlog.portal is given), RemoteDataSyncService created with its binder handed to
 * the app's binds, each activity the app starts built and its result handed back, each started
 * IntentService run, and the main looper idled until the app waits. Shared by Launcher and the
 * tests.
 */
public class AppHost {

    static PortalServer PORTAL;

    static {
        try {
            // The server starts on port 0, so the system picks a free port, and only when
            // dlog.portal is unset. Its base address is then published through that property, so
            // the app and the tests' restart reach the same server.
            PORTAL = System.getProperty("dlog.portal") == null ? PortalServer.start(0) : null;
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so a start failure is rethrown
            // unchecked and the class fails to load.
            throw new IllegalStateException(e);
        }
        if (PORTAL != null) {
            System.setProperty("dlog.portal", PORTAL.getBaseAddress());
        }
    }

    /** An activity on the back stack, with what it was started by for its result. */
    private static class Started {
        ActivityController<? extends Activity> controller;
        Intent intent;
        /**
         * The activity that asked for a result, or null when none did; finish delivers the result
         * code and intent to it.
         */
        Activity caller;
    }

    final Application app = RuntimeEnvironment.getApplication();
    final RemoteDataSyncService service;
    final Deque<Started> stack = new ArrayDeque<>();
    /** Intents that no activity of the app answers, such as the PDF viewer. */
    final List<Intent> otherIntents = new ArrayList<>();
    boolean print;
    private String lastScreen = "";

    public AppHost() {
        // The user has granted the permissions the manifest asks for.
        try {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // One service instance is created up front and its binder registered for
        // RemoteDataSyncService. Every bindService and every start command in step therefore reach
        // the same service and executor.
        service = Robolectric.buildService(RemoteDataSyncService.class).create().get();
        ComponentName name = new ComponentName(app, RemoteDataSyncService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
    }

    public Activity launch(Class<? extends Activity> activityClass) {
        start(new Intent(app, activityClass), null);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Runs the app until it waits: no work on the service's executor and nothing left to start. */
    public void settle() {
        // settle ends after three quiet passes in a row or after 60 seconds, whichever comes
        // first. A pass is quiet only when step changed nothing and the executor has no running or
        // queued task. A started intent or a busy executor resets the count to 0, because finished
        // background work may post more to the main looper.
        long end = System.currentTimeMillis() + 60000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            ThreadPoolExecutor executor = service.getExecutor();
            if (step()) {
                quiet = 0;
            } else if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
                quiet = 0;
                sleep(10);
            } else {
                quiet++;
                sleep(5);
            }
            if (print) {
                printScreen();
            }
        }
    }

    /**
     * Drains in a fixed order: started services, then started activities, then finishing
     * activities. It returns true if any of the three found something to do.
     */
    private boolean step() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            changed = true;
            // Start commands for RemoteDataSyncService go to the single created instance. Any
            // other started service is run as an IntentService.
            if (RemoteDataSyncService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                runIntentService(intent);
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            changed = true;
            Activity caller = null;
            // Robolectric records startActivityForResult on the calling activity's shadow. The
            // stack is searched for the activity whose next for-result entry is this very intent
            // object, and that entry is consumed so it cannot match again. A request code below 0
            // means no result was asked for, so no caller is kept.
            for (Started started : stack) {
                ShadowActivity.IntentForResult forResult = shadowOf(started.controller.get()).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent == intent) {
                    shadowOf(started.controller.get()).getNextStartedActivityForResult();
                    caller = forResult.requestCode >= 0 ? started.controller.get() : null;
                }
            }
            start(intent, caller);
        }
        // A copy is iterated because finish removes entries from stack.
        for (Started started : new ArrayList<>(stack)) {
            if (started.controller.get().isFinishing()) {
                changed = true;
                finish(started);
            }
        }
        return changed;
    }

    private void start(Intent intent, Activity caller) {
        ComponentName component = intent.getComponent();
        // Intents with no explicit component, or for another package, are not started. They are
        // kept in otherIntents for tests to inspect.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            otherIntents.add(intent);
            return;
        }
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The current head is paused and stopped before the new activity is set up, as when it is
        // covered. A head that is already finishing is left for step to finish.
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.peek().controller.pause().stop();
        }
        Started started = new Started();
        started.intent = intent;
        started.caller = caller;
        started.controller = Robolectric.buildActivity(activityClass, intent);
        stack.push(started);
        // setup runs create, start, postCreate, resume and visible, so the new activity is in the
        // foreground when start returns.
        started.controller.setup();
    }

    private void finish(Started started) {
        // Whether the finished activity was the head is read before removal. Only then is the
        // activity beneath brought back with restart and resume.
        boolean wasTop = stack.peek() == started;
        stack.remove(started);
        started.controller.pause();
        if (started.caller != null) {
            ShadowActivity finished = shadowOf(started.controller.get());
            shadowOf(started.caller).receiveResult(started.intent, finished.getResultCode(), finished.getResultIntent());
        }
        if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
            stack.peek().controller.restart().resume();
        }
        // stop and destroy run last, after the activity beneath has resumed, in Android's order
        // for a finishing activity.
        started.controller.stop().destroy();
    }

    private void runIntentService(Intent intent) {
        try {
            Class<? extends android.app.IntentService> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.IntentService.class);
            // handleIntent runs onHandleIntent synchronously on the test thread, so the service's
            // reply is sent before step returns.
            Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the view of the top activity's open dialog, or else of the activity, that shows this text. */
    public void click(String text) {
        View view = null;
        // Open dialogs are searched before the activity's own views, so a text shown by both, such
        // as OK, taps the dialog. The first dialog fragment with a match wins.
        for (Fragment fragment : top().getFragmentManager().getFragments()) {
            if (view == null && fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                view = find(((DialogFragment) fragment).getDialog().getWindow().getDecorView(), text);
            }
        }
        if (view == null) {
            view = find(top().getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new IllegalStateException("nothing shows \"" + text + "\" on\n" + describe());
        }
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        // Text is compared ignoring case, so click("Login") also matches a view whose text is
        // LOGIN.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        // The search is depth-first with children in order, so the first match in layout order is
        // returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The screen as a person sees it: the title, the text of its views and of its open dialogs. */
    public String describe() {
        Activity activity = top();
        if (activity == null) {
            return "(the app is closed)";
        }
        StringBuilder sb = new StringBuilder("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
        texts(activity.getWindow().getDecorView(), sb);
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                sb.append("-- dialog\n");
                texts(((DialogFragment) fragment).getDialog().getWindow().getDecorView(), sb);
            }
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) {
                sb.append("  ").append(textView.getText()).append('\n');
            } else if (textView.getHint() != null) {
                sb.append("  [").append(textView.getHint()).append("]\n");
            }
        }
        if (view instanceof AdapterView) {
            // Every row, as a person scrolling the list sees them.
            AdapterView<?> list = (AdapterView<?>) view;
            // Rows are built from the adapter with getView, so rows off screen or not yet laid out
            // still appear. The AdapterView's own children are not visited, so no row is listed
            // twice.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                texts(list.getAdapter().getView(i, null, list), sb);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private void printScreen() {
        String screen = describe();
        // Only a screen that differs from the last printed one is printed, so repeated settle
        // passes print nothing new.
        if (!screen.equals(lastScreen)) {
            System.out.println(screen);
            lastScreen = screen;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
