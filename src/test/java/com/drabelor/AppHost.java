package com.drabelor;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.drabelor.data.SFAuthTokens;
import com.drabelor.http.BaseApiClientConfig;
import com.drabelor.http.UserAuthenticationApiClient;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.DispatcherActivity;
import com.drabelor.ui.LauncherActivity;
import com.drabelor.ui.SecureBaseFragmentActivity;
import com.drabelor.util.SecurityUtils;
import com.google.android.gms.common.ConnectionResult;
import com.squareup.okhttp.Response;

import bankapi.BankApiServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowView;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the OS's part for the app under Robolectric. It starts LauncherActivity as the
 * launcher does, then each activity the app starts, runs each service it starts (an
 * IntentService on its own worker, its events back on the main looper, which also delivers local
 * broadcasts), and prints each screen the app shows. Run it with the README's start command; the
 * tests drive the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final int MAX_STEPS = 40;
    private static final long FRAME_MS = 16;
    /** Whether the setting was given from outside, for a stand-in started on its own. */
    private static final boolean EXTERNAL_BANK_API = System.getProperty(BaseApiClientConfig.BASE_URI_PROPERTY) != null;

    private final List<String> mScreens = new ArrayList<String>();
    private final List<Intent> mOtherApps = new ArrayList<Intent>();
    private final BankApiServer mBankApi;
    private final Deque<Entry> mStack = new ArrayDeque<Entry>();
    private Activity mForeground;
    private Instrumentation.ActivityResult mOutsideResult;

    /** Where a view's window keeps the drawing time of the frame being drawn. */
    private static final Field ATTACH_INFO = accessible(View.class, "mAttachInfo");
    private static final Field DRAWING_TIME = accessible(ATTACH_INFO.getType(), "mDrawingTime");
    private static final Field SERVICE_LOOPER = accessible(IntentService.class, "mServiceLooper");

    /** The in-process stand-in, one for the JVM, so the app's base URI stays as it would. */
    private static BankApiServer sBankApi;

    /**
     * Points the app at the bank-API stand-in: the one the setting names, else the in-process one,
     * started on a free loopback port the first time and put back to its seed for each new host.
     */
    public AppHost() {
        if (EXTERNAL_BANK_API) {
            mBankApi = null;
        } else {
            synchronized (AppHost.class) {
                if (sBankApi == null) {
                    sBankApi = new BankApiServer();
                    try {
                        System.setProperty(BaseApiClientConfig.BASE_URI_PROPERTY, sBankApi.start(0));
                    } catch (IOException e) {
                        throw new IllegalStateException("Can't start the bank-API stand-in", e);
                    }
                } else {
                    sBankApi.reset();
                }
            }
            mBankApi = sBankApi;
        }
        // The device's parts: Play services, geocoding, a media provider, a camera app and view
        // animations that run as drawn.
        PlayServicesApp.setStatus(ConnectionResult.SUCCESS);
        GeocodingProvider.reset();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowView.setUseRealViewAnimations(true);
    }

    /** The in-process stand-in, or null when the setting names another. */
    public BankApiServer getBankApi() {
        return mBankApi;
    }

    @Test
    public void run() {
        launch();
        for (String screen : mScreens) {
            System.out.println(screen);
        }
    }

    /**
     * Does what signing in and creating the passcode leave behind: the stand-in's tokens for its
     * seeded user, a session with that passcode, unlocked. Tests of screens behind sign-in start
     * from here.
     */
    public Session signIn(String passcode) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            Response response = new UserAuthenticationApiClient(context).getAuthTokens("alex", "correct horse battery");
            SFAuthTokens tokens = new SFAuthTokens.Builder(new JSONObject(response.body().string())).build();
            Session session = new Session(context, tokens.getId());
            session.setAuthTokens(tokens);
            SessionManager.setSession(context, session);
            session.getSessionPreferences().setUnlockCodeHash(SecurityUtils.hashUnlockCode(passcode));
            SecureBaseFragmentActivity.unlock();
            return session;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Sign-in failed", e);
        }
    }

    /** Opens a URI as another app or a notification would, through the system's VIEW dispatch. */
    public Activity open(Uri uri) {
        show(new Intent(Intent.ACTION_VIEW, uri)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), DispatcherActivity.class)));
        return settle();
    }

    /** Starts the app from the launcher and follows it until it waits for the user. */
    public Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        show(launcher);
        settle();
        return mForeground;
    }

    /** Starts started activities and runs started services until nothing new is started. */
    public Activity settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int step = 0; step < MAX_STEPS; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A new screen shows before a started service's network round trip comes back.
            // Robolectric hands the started activities back newest first.
            List<Intent> activities = new ArrayList<Intent>();
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
                activities.add(0, next);
            }
            if (!activities.isEmpty()) {
                // A task stack started at once (TaskStackBuilder: a push tap, a link with a
                // synthesized stack): as on a device, only its top activity is created now, the
                // ones below when the user goes back to them.
                int stack = activities.size() - 1;
                while (stack >= 0 && (activities.get(stack).getFlags() & Intent.FLAG_ACTIVITY_TASK_ON_HOME) == 0) {
                    stack--;
                }
                for (int i = 0; i < activities.size(); i++) {
                    show(activities.get(i), stack < 0 || i < stack || i == activities.size() - 1);
                }
                continue;
            }
            if (closeFinished()) {
                continue;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                runService(service);
            } else if (!awaitBackgroundWork()) {
                break;
            }
        }
        return mForeground;
    }

    /** A tap on a view of the screen in front, then whatever it starts. */
    public Activity click(int viewId) {
        View view = mForeground.findViewById(viewId);
        if (view == null) {
            throw new IllegalStateException("No view " + mForeground.getResources().getResourceEntryName(viewId)
                    + " on " + mForeground.getClass().getSimpleName());
        }
        checkTappable(view);
        view.performClick();
        // A person takes a moment before the next tap.
        return pass(Duration.ofSeconds(1));
    }

    /**
     * Lets time pass with the screen in front drawn frame by frame, as the display would, so
     * delayed work and animations (a drawer sliding, a scroller settling) run their course.
     */
    public Activity pass(Duration duration) {
        // As a software-drawn display does, a view with no area is skipped rather than drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean quickReject(float left, float top, float right, float bottom) {
                return right <= left || bottom <= top || super.quickReject(left, top, right, bottom);
            }
        };
        for (long ms = 0; ms < duration.toMillis(); ms += FRAME_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            // As on the display, a frame is drawn only once its layout pass has run.
            View decor = mForeground == null ? null : mForeground.getWindow().getDecorView();
            if (decor != null && !decor.isLayoutRequested()) {
                // Each frame carries the time it is drawn at, as the display's do.
                try {
                    DRAWING_TIME.setLong(ATTACH_INFO.get(decor), SystemClock.uptimeMillis());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                // The platform's setLayerType frees the drawing cache a software frame built for
                // a layer once the layer goes; Robolectric's keeps it, and it would be drawn stale.
                for (View view : find(decor, View.class)) {
                    if (view.getLayerType() == View.LAYER_TYPE_NONE && !view.isDrawingCacheEnabled()) {
                        view.destroyDrawingCache();
                    }
                }
                decor.draw(canvas);
            }
        }
        return settle();
    }

    /**
     * Gives the app's own background threads a moment to hand their results to the main looper;
     * true when something arrived.
     */
    private static boolean awaitBackgroundWork() {
        for (int i = 0; i < 10; i++) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                return true;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    public Activity getForeground() {
        return mForeground;
    }

    /** What the app asked other apps to do. */
    public List<Intent> getOtherAppIntents() {
        return mOtherApps;
    }

    /**
     * The other app last asked answers, as the OS does when it returns: the screen in front, stopped
     * while the other app covered it, gets the result and resumes.
     */
    public Activity answer(int resultCode, Intent data) {
        deliver(resultCode, data);
        return pass(Duration.ofSeconds(1));
    }

    private void deliver(int resultCode, Intent data) {
        Entry front = mStack.peek();
        front.controller.pause().stop().restart();
        shadowOf(front.controller.get()).receiveResult(mOtherApps.get(mOtherApps.size() - 1), resultCode, data);
        front.controller.resume();
    }

    /**
     * The system's permission dialog over the screen in front, answered: the screen, paused under
     * the dialog, gets the answer and resumes.
     */
    public Activity answerPermissions(boolean granted) {
        Activity front = mStack.peek().controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(front).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        mStack.peek().controller.pause();
        front.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        mStack.peek().controller.resume();
        return pass(Duration.ofSeconds(1));
    }

    /** What the last activity started from outside (as a launcher starts a widget's configuration) answered when it finished. */
    public Instrumentation.ActivityResult getOutsideResult() {
        return mOutsideResult;
    }

    /** Whether a screen of that activity has been shown. */
    public boolean hasShown(Class<? extends Activity> type) {
        for (String screen : mScreens) {
            if (screen.startsWith("== " + type.getSimpleName() + " ")) {
                return true;
            }
        }
        return false;
    }

    public List<String> getScreens() {
        return mScreens;
    }

    /** Starts an activity as the app or the system would, then whatever it starts. */
    public Activity start(Intent intent) {
        show(intent);
        return settle();
    }

    private void show(Intent intent) {
        show(intent, true);
    }

    private void show(Intent intent, boolean create) {
        // Intents for other apps (share, dial, browse) go to them: they are kept, not shown.
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            mOtherApps.add(intent);
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                takePhoto(intent);
            }
            return;
        }
        Entry entry = new Entry(intent);
        if (mForeground != null) {
            // Started for a result: the caller gets it back when this one finishes.
            ShadowActivity.IntentForResult forResult = shadowOf(mForeground).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                entry.requestCode = shadowOf(mForeground).getNextStartedActivityForResult().requestCode;
            }
            // As the OS does, the activity in front pauses and stops before the next one shows.
            if (mStack.peek().controller != null && mStack.peek().controller.get() == mForeground) {
                mStack.peek().controller.pause().stop();
            }
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mStack.isEmpty()) {
                Entry gone = mStack.pop();
                if (gone.controller != null) {
                    gone.controller.destroy();
                }
            }
        }
        mStack.push(entry);
        if (create) {
            create(entry);
        }
    }

    /** Creates the entry's activity and shows it in front. */
    private void create(Entry entry) {
        try {
            Class<? extends Activity> type = Class.forName(entry.intent.getComponent().getClassName()).asSubclass(Activity.class);
            entry.controller = Robolectric.buildActivity(type, entry.intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No activity " + entry.intent.getComponent(), e);
        }
        orient(entry);
        mForeground = entry.controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        mScreens.add(describe(mForeground));
    }

    /** The device's camera app: it shoots a JPEG into the output it is given and answers OK. */
    private void takePhoto(Intent capture) {
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(90, 140, 190));
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new IllegalStateException("The camera can't write " + output, e);
        }
        deliver(Activity.RESULT_OK, null);
    }

    /** The person turns the device: the screen in front is recreated in the other orientation. */
    public Activity rotate() {
        boolean landscape = RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
        mStack.peek().controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
        mForeground = mStack.peek().controller.get();
        return settle();
    }

    /** As the device does, turns the screen to the orientation the activity in front asks for. */
    private static void orient(Entry entry) {
        int asked = entry.controller.get().getRequestedOrientation();
        boolean landscape = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || asked == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        boolean portrait = asked == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || asked == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        int now = RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation;
        if ((landscape && now != Configuration.ORIENTATION_LANDSCAPE) || (portrait && now != Configuration.ORIENTATION_PORTRAIT)) {
            RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
            // A recreated activity's window is shown anew.
            entry.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
        }
    }

    /**
     * Removes finished activities from the back stack; when the one in front finished, its result
     * goes to its caller and the one below comes back to the front. True when something changed.
     */
    private boolean closeFinished() {
        boolean changed = false;
        for (java.util.Iterator<Entry> it = mStack.iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            if (entry.controller == null || !entry.controller.get().isFinishing()) {
                continue;
            }
            Activity activity = entry.controller.get();
            boolean wasFront = entry == mStack.peek();
            it.remove();
            changed = true;
            if (wasFront) {
                entry.controller.pause().stop();
            }
            entry.controller.destroy();
            Entry below = mStack.peek();
            if (entry.requestCode < 0) {
                mOutsideResult = new Instrumentation.ActivityResult(shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (wasFront && below != null) {
                if (entry.requestCode >= 0) {
                    shadowOf(below.controller.get()).receiveResult(entry.intent,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                if (below.controller == null) {
                    create(below);
                } else {
                    below.controller.restart().resume().visible();
                    orient(below);
                }
            }
        }
        mForeground = mStack.isEmpty() ? null : mStack.peek().controller.get();
        return changed;
    }

    private static class Entry {
        final Intent intent;
        ActivityController<? extends Activity> controller;
        int requestCode = -1;

        Entry(Intent intent) {
            this.intent = intent;
        }
    }

    private void runService(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            if (service instanceof IntentService) {
                // Waits until the worker has handled the intent.
                shadowOf((Looper) SERVICE_LOOPER.get(service)).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't run service " + intent.getComponent(), e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views of that type under root, root included, in drawing order. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static Field accessible(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finger taps only what is shown and has an area on the screen. */
    private static void checkTappable(View view) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("Can't tap " + view + ": " + (view.isShown() ? "it has no area" : "it isn't shown"));
        }
    }

    /** Taps the row that shows the text, as a finger on it would. */
    public static void clickText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            View row = root;
            while (!row.isClickable() && !(row.getParent() instanceof AdapterView)) {
                row = (View) row.getParent();
            }
            checkTappable(row);
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            } else {
                row.performClick();
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /** The screen as a person sees it: the activity, its title and its visible texts. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder("== ").append(activity.getClass().getSimpleName());
        sb.append(" [").append(activity.getTitle()).append("]");
        collectTexts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collectTexts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            sb.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), sb);
            }
        }
    }
}
