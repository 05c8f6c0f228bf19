// Stand-in for the Android host under Robolectric (launcher and activity manager), for runs and tests; not app code.
package stubs.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.stubs.HotelServer;

/**
 * Stand-in for the Android host under Robolectric (the system's launcher and activity manager, not app code):
 * starts the app's launcher activity, starts each activity and service the app asks for, delivers results,
 * runs the main looper until the app settles and saves a PNG of each screen it shows under target/screens.
 * The README's start command runs {@link #launch()}; tests drive the app through the same host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private static final long STEP_MS = 25;

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final List<String> mShown = new ArrayList<>();
    private final List<Intent> mExternal = new ArrayList<>();
    private final File mShotsDir;
    private int mShots;
    private Intent mUp;

    /** A new host is a new process: the app's DataSource and DatabaseHelper singletons left by an earlier run in this JVM are let go. */
    public AppHost() {
        mShotsDir = new File(System.getProperty("host.screens", "target/screens"));
        if (DataSource.getInstance() != null) {
            DataSource.getInstance().release();
        }
        try {
            java.lang.reflect.Field helper = com.callavio.hotelclient.storage.DatabaseHelper.class.getDeclaredField("mInstance");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        recordUpNavigation();
    }

    /** Activity.navigateUpTo (NavUtils) asks the system, which Robolectric leaves undone: the host keeps the Up intent. */
    private void recordUpNavigation() {
        try {
            android.app.IActivityClientController system =
                    android.app.ActivityTaskManager.getService().getActivityClientController();
            android.app.ActivityClient.setActivityClientController((android.app.IActivityClientController)
                    java.lang.reflect.Proxy.newProxyInstance(system.getClass().getClassLoader(),
                            new Class<?>[] {android.app.IActivityClientController.class}, (proxy, method, args) -> {
                                if (!method.getName().equals("navigateUpTo")) {
                                    return method.invoke(system, args);
                                }
                                mUp = (Intent) args[1];
                                return true;
                            }));
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The system's part of navigateUpTo: finishes down to the parent, which gets the intent if singleTop, else is started anew. */
    private void navigateUp(Intent up) {
        int parent = mStack.size() - 2;
        while (parent >= 0 && !mStack.get(parent).get().getClass().getName().equals(up.getComponent().getClassName())) {
            parent--;
        }
        if (parent < 0) {
            finishTop();
        } else if (isSingleTop(mStack.get(parent).get())) {
            startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            while (mStack.size() > parent) {
                finishTop();
            }
            startActivity(up);
        }
    }

    /** Simple names of the activities this host has started, in order. */
    public List<String> shown() {
        return mShown;
    }

    /** Intents for other apps (no component in this app, e.g. ACTION_VIEW) the app asked to start, in order. */
    public List<Intent> external() {
        return mExternal;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in hotel server on its data folder and points the app at it. */
    public static HotelServer startHotelServer(File dataDir) throws Exception {
        HotelServer server = new HotelServer(dataDir, "YOUR_SECRET_KEY");
        System.setProperty("hotel.server.address", server.start(0));
        return server;
    }

    /** Starts the launcher activity the way the system launcher does and runs until the app settles. */
    public Activity launchApp() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        startActivity(intent);
        return settle();
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** Runs the main looper and the host's work until the screen stays and no task works for a while (at most 90 s). */
    public Activity settle() {
        long quiet = 0;
        for (long t = 0; t < 90000 && quiet < 1500; t += STEP_MS) {
            quiet = step() || busy() ? 0 : quiet + STEP_MS;
        }
        return top();
    }

    private static boolean busy() {
        return ((ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0
                || ((ThreadPoolExecutor) com.callavio.imgloader.AsyncTask.DUAL_THREAD_EXECUTOR).getActiveCount() > 0;
    }

    /** Runs the main looper and the host's work for the given time. */
    public Activity runFor(long ms) {
        for (long t = 0; t < ms; t += STEP_MS) {
            step();
        }
        return top();
    }

    /** One step: lets background threads work, runs the main looper, then does what the app asked of the host. */
    private boolean step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        boolean changed = false;
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            startService(service);
        }
        if (mUp != null) {
            Intent up = mUp;
            mUp = null;
            navigateUp(up);
            changed = true;
        }
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next != null) {
            startActivity(next);
            changed = true;
        }
        Activity top = top();
        if (top != null && top.isFinishing()) {
            finishTop();
            changed = true;
        }
        return changed;
    }

    public Activity startActivity(Intent intent) {
        if (intent.getComponent() == null) {
            mExternal.add(intent);
            return top();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            for (int i = mStack.size() - 1; i >= 0; i--) {
                boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
                if (mStack.get(i).get().getClass() == cls && (clearTop || i == mStack.size() - 1)
                        && isSingleTop(mStack.get(i).get())) {
                    while (mStack.size() - 1 > i) {
                        finishTop();
                    }
                    mStack.get(i).pause().newIntent(intent).resume();
                    return top();
                }
            }
            Activity previous = top();
            if (previous != null) {
                snapshot(previous);
                mStack.get(mStack.size() - 1).pause();
            }
            mShown.add(cls.getSimpleName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            mStack.add(controller);
            if (previous != null && !previous.isFinishing()) {
                mStack.get(mStack.size() - 2).stop();
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isSingleTop(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode
                    != android.content.pm.ActivityInfo.LAUNCH_MULTIPLE;
        } catch (Exception e) {
            return false;
        }
    }

    /** Destroys the top activity, hands its result to the one below and resumes that one. */
    public void finishTop() {
        ActivityController<? extends Activity> finished = mStack.remove(mStack.size() - 1);
        Activity activity = finished.get();
        snapshot(activity);
        finished.pause().stop().destroy();
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (!mStack.get(i).get().isFinishing()) {
                break;
            }
            mStack.remove(i).pause().stop().destroy();
        }
        if (!mStack.isEmpty()) {
            ActivityController<? extends Activity> below = mStack.get(mStack.size() - 1);
            try {
                shadowOf(below.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            } catch (RuntimeException notStartedForResult) {
                // started with startActivity: no result to hand back
            }
            below.restart().resume();
        }
    }

    public void pressBack() {
        top().onBackPressed();
        step();
    }

    public Service startService(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = mServices.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                mServices.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Saves what the activity shows as target/screens/NN-Name.png (with native graphics, as in launch()). */
    public void snapshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE
                || root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        mShotsDir.mkdirs();
        File file = new File(mShotsDir, String.format("%02d-%s.png", ++mShots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The README's start command: the stand-in server, then the app from its launcher until it settles. */
    @Test
    public void launch() throws Exception {
        HotelServer server = startHotelServer(new File("stubs/hotel-server/data"));
        try {
            Activity shown = launchApp();
            snapshot(shown);
            System.out.println("Showing: " + shown.getClass().getName() + " (screens in " + mShotsDir + ")");
        } finally {
            server.stop();
        }
    }
}
