/*
 * Hosts a demo under Robolectric and replays user steps against it. launch resolves the activity
 * class, and for bound demos the service class, from the demo name, then open creates or rebinds
 * the service and sets up the activity. Each step is followed by idle, which loops over the main
 * looper and the pending service starts, stops and unbinds, and tears down a finishing activity.
 * The service instance, startId and unbound count live on across open calls, so one service
 * outlasts the activities that bind to it. launch has to run before step, view or state.
 */
package cn.yo2.aquarium.mmsplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts a demo with Robolectric as its Android host and does the host's part, no more: installs
 * the native libraries as the app's nativeLibraryDir, drives the activity's lifecycle, routes
 * service intents and bindings to one service instance, and idles the main looper so that the
 * player's events reach the screen. Then it performs the user's steps:
 *
 * <pre>
 * mvn -q test -Dtest=DemoHost -Ddemo=demo2 -Dsteps='select 0;play;wait 8;back;quit'
 * </pre>
 *
 * Steps: select N, play (press the toggle), wait S, back, quit, background, open.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoHost {
    /** Every status line shown, in order. */
    public final List<String> lines = new ArrayList<String>();
    /**
     * Becomes null once idle has destroyed a finishing activity; open builds a new one.
     */
    public ActivityController<? extends Activity> activity;
    /**
     * Null until a service is started and again after idle destroys it.
     */
    public Service service;
    private Class<? extends Activity> activityClass;
    /**
     * Set only for demos whose suffix is neither empty nor "1"; null means no binding is routed to
     * the service.
     */
    private Intent serviceIntent;
    /**
     * Incremented before each onStartCommand, so start ids run 1, 2, 3 across the whole run.
     */
    private int startId;
    /**
     * How many unbound connections idle has already answered with onUnbind.
     */
    private int unbound;

    @Test
    public void run() throws Exception {
        // Robolectric prints every broadcast's receivers; the steps' output is easier to read without.
        System.setErr(new PrintStream(System.err, true) {
            @Override
            public PrintStream format(String format, Object... args) {
                // Drops only format calls whose pattern starts with "Intent = "; everything else
                // goes through the autoflushing stream.
                return format.startsWith("Intent = ") ? this : super.format(format, args);
            }
        });
        // Without properties the plain demo opens and, with no steps, only its first state is
        // printed.
        String demo = System.getProperty("demo", "demo");
        launch(demo);
        System.out.println("> open " + demo + "\n" + state());
        // Blank pieces are skipped and the others trimmed, so "select 0; play;" runs two steps.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isBlank()) {
                step(step.trim());
                System.out.println("> " + step.trim() + "\n" + state());
            }
        }
        screenshot("target/" + demo + ".png");
    }

    public static void installNativeLibraries() {
        Application app = RuntimeEnvironment.getApplication();
        // The path from the native.dir property is set on the app's package info in Robolectric's
        // package manager, the one the app reads its nativeLibraryDir from.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.nativeLibraryDir = System.getProperty("native.dir");
    }

    @SuppressWarnings("unchecked")
    public void launch(String demo) throws ClassNotFoundException {
        installNativeLibraries();
        // Removes the leading "demo": "demo" gives "" and MainTest, "demo2" gives "2", MainTest2
        // and PlaybackService2.
        String suffix = demo.substring(4);
        activityClass = (Class<? extends Activity>) Class.forName(
                "cn.yo2.aquarium.mmsplayer." + demo + ".MainTest" + suffix);
        // The plain demo and demo1 get no service intent here; demo1's service is created in idle
        // from the intents it starts.
        if (!suffix.isEmpty() && !suffix.equals("1")) {
            serviceIntent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(
                    "cn.yo2.aquarium.mmsplayer." + demo + ".PlaybackService" + suffix));
        }
        open();
    }

    /** Opens the demo's activity, as a user coming back to it. */
    public void open() {
        // On the first open the service is created and its binder registered before the activity
        // binds; on a later open with the service still alive, the service gets onRebind instead.
        if (serviceIntent != null && service == null) {
            // BIND_AUTO_CREATE: the service is there, with its binder, when the activity binds.
            startService(serviceIntent);
        } else if (serviceIntent != null) {
            service.onRebind(serviceIntent);
        }
        // setup takes the activity through creation to a resumed, visible state.
        activity = Robolectric.buildActivity(activityClass).setup();
        ((TextView) activity.get().findViewById(R.id.current_info))
                .addTextChangedListener(new TextWatcher() {
                    // The watcher is added after setup, so text set during creation is not
                    // recorded and lines holds only later changes.
                    public void beforeTextChanged(CharSequence s, int a, int b, int c) {
                    }

                    public void onTextChanged(CharSequence s, int a, int b, int c) {
                    }

                    public void afterTextChanged(Editable s) {
                        lines.add(s.toString());
                        System.out.println("  status: " + s);
                    }
                });
        // Runs whatever the activity posted or started while being set up.
        idle();
    }

    private void startService(Intent intent) {
        try {
            // The class comes from the intent's component; the service is created but not bound
            // here.
            service = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class),
                    intent).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // For started-only demos no binder is registered.
        if (serviceIntent != null) {
            // Later bindService calls for this component receive the binder from the service's
            // onBind.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    intent.getComponent(), service.onBind(intent));
        }
    }

    /** Routes services as Android does and runs what the main looper holds, until all is done. */
    public void idle() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // Repeats until a pass finds no new work, since each event handled can post more messages,
        // start or stop the service, or finish the activity.
        boolean more = true;
        while (more) {
            more = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // An intent without a component is resolved through the package manager by its
                // intent filters.
                if (intent.getComponent() == null) {
                    // Implicit intents go by the manifest's intent filters.
                    intent.setComponent(new ComponentName(app, app.getPackageManager()
                            .resolveService(intent, 0).serviceInfo.name));
                }
                // The first started intent creates the service; later ones reach the same
                // instance.
                if (service == null) {
                    startService(intent);
                }
                service.onStartCommand(intent, 0, ++startId);
                more = true;
            }
            // Each stopService request destroys the current service, if there is one.
            while (shadowApp.getNextStoppedService() != null) {
                destroyService();
                more = true;
            }
            if (service != null && shadowOf(service).isStoppedBySelf()) {
                destroyService();
                more = true;
            }
            // onUnbind is sent once each time the count of unbound connections grows; this does
            // not trigger another pass.
            if (service != null && shadowApp.getUnboundServiceConnections().size() > unbound) {
                unbound = shadowApp.getUnboundServiceConnections().size();
                service.onUnbind(serviceIntent);
            }
            // A finishing activity is run down to destroy and dropped, so state reports no
            // activity.
            if (activity != null && activity.get().isFinishing()) {
                activity.pause().stop().destroy();
                activity = null;
                more = true;
            }
        }
    }

    private void destroyService() {
        if (service != null) {
            service.onDestroy();
            service = null;
        }
    }

    /** Idles for up to the given seconds, until the condition holds; returns whether it does. */
    public boolean idleUntil(BooleanSupplier condition, double seconds) throws InterruptedException {
        // The deadline is in milliseconds: 0.5 seconds gives 500 ms. idle runs at least once even
        // for 0 seconds, then every 20 ms until the condition holds or time is up; the return
        // value re-checks the condition.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        return condition.getAsBoolean();
    }

    public void step(String step) throws Exception {
        // The first word names the step and the second, where needed, is its number.
        String[] words = step.split("\\s+");
        switch (words[0]) {
        case "select":
            ListView list = view(R.id.channel_list);
            int n = Integer.parseInt(words[1]);
            // The row view for position n is built by the adapter and clicked with position and id
            // n; n has to be below the list's count.
            list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
            break;
        case "play":
            ToggleButton play = view(R.id.play);
            if (play.isEnabled()) {
                play.performClick();
            } else {
                System.out.println("  the toggle is disabled");
            }
            break;
        case "wait":
            // The condition is never true, so this idles for the full time.
            idleUntil(() -> false, Double.parseDouble(words[1]));
            break;
        case "back":
            activity.get().onBackPressed();
            break;
        case "quit":
            // Quit and background press the positive and negative buttons of the most recent
            // dialog, such as the one back opens.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            break;
        case "background":
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            break;
        case "open":
            open();
            break;
        default:
            throw new IllegalArgumentException("unknown step: " + step);
        }
        // Idling after every step lets its effects settle before state is read.
        idle();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        // The caller's target type decides the cast; a view of another type fails with
        // ClassCastException at the caller.
        return (T) activity.get().findViewById(id);
    }

    /** The foreground notification's text while one is up, else null. */
    public CharSequence notificationText() {
        Notification n = service == null ? null : shadowOf(service).getLastForegroundNotification();
        // Null when there is no service, no foreground notification, or the service has left the
        // foreground.
        return n == null || shadowOf(service).isForegroundStopped() ? null
                : n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    public String state() {
        if (activity == null) {
            return "  (no activity) notification: " + notificationText();
        }
        ToggleButton play = view(R.id.play);
        ListView list = view(R.id.channel_list);
        int checked = list.getCheckedItemPosition();
        // A checked position below 0 means no row is checked and is shown as "none".
        return "  status: " + ((TextView) view(R.id.current_info)).getText()
                + "\n  toggle: " + (play.isChecked() ? "checked" : "unchecked")
                + (play.isEnabled() ? ", enabled" : ", disabled")
                + "\n  channel: " + (checked < 0 ? "none" : checked + " " + list.getItemAtPosition(checked))
                + "\n  notification: " + notificationText();
    }

    public void screenshot(String path) throws Exception {
        if (activity == null) {
            System.out.println("no screen to save: the activity has finished");
            return;
        }
        View root = activity.get().getWindow().getDecorView();
        // The bitmap takes the decor view's current size; PNG is lossless, so the quality of 100
        // does not change the output.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + path);
    }
}
