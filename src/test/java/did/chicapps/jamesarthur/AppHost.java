package did.chicapps.jamesarthur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the host's part that Android does for this app, under Robolectric, and no more: the device
 * has mounted storage, AudioCacheService is created and bound once as a client binds it, each
 * intent goes to its service (one instance a class while it runs), every service that the app
 * starts is handed on to its class, and worker threads and the main looper run until the app
 * rests. Every local broadcast is kept, and printed when run as the start command:
 * {@code mvn -q test -Dtest=AppHost -Drequests=FILE}, one request a line of FILE (see README).
 * The tests drive the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Pairs of action prefix and space-separated action names. Each pair is expanded into full
     * action names for the one receiver.
     */
    private static final String[] BROADCASTS = {
            "did.chicapps.jamesarthur.AudioCache.broadcast.", "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED CANCELLED STATUS_CHANGE",
            "did.chicapps.jamesarthur.FileDownloader.broadcast.", "DOWNLOADING PROGRESS DOWNLOADED ERROR",
            "did.chicapps.jamesarthur.AudioCacheSaver.broadcast.", "SAVED ERROR",
            "did.chicapps.jamesarthur.AudioCacheLoader.broadcast.", "LOADED FILE_NOT_FOUND ERROR",
            "did.chicapps.jamesarthur.AudioCacheUpdater.broadcast.", "SAVED ERROR",
            "did.chicapps.jamesarthur.Audioplayer_1597491514_61fcbb31eb.PlaylistManager.broadcast.", "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR",
    };

    /**
     * The Robolectric application that every intent, resource lookup and broadcast in the host
     * goes through.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver, in the order the broadcasts were sent.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    final AudioCacheService cache;
    /**
     * One controller per service class, reused for every later intent to that class until settle
     * destroys the service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final ExecutorService background = Executors.newCachedThreadPool();
    /**
     * Raised before a task is handed to the pool, so settle never sees zero while a task is queued
     * but not yet started.
     */
    private final AtomicInteger backgroundTasks = new AtomicInteger();
    /**
     * Increases with each delivery, so each start gets a new start id, as Android gives them.
     */
    private int startId;
    private boolean print;

    @SuppressWarnings("unchecked")
    public AppHost() {
        // The audio cache's files live on external storage, so the device must report it as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks still run on threads of their own; the host only counts them, to know when they end.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            backgroundTasks.incrementAndGet();
            background.execute(() -> {
                try {
                    command.run();
                } finally {
                    backgroundTasks.decrementAndGet();
                }
            });
        });
        IntentFilter filter = new IntentFilter();
        for (int i = 0; i < BROADCASTS.length; i += 2) {
            for (String name : BROADCASTS[i + 1].split(" ")) {
                filter.addAction(BROADCASTS[i] + name);
            }
        }
        // Every broadcast adds CATEGORY_DEFAULT, and a filter matches only if it lists all of the
        // intent's categories, so without this line nothing would be received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    System.out.println("broadcast " + intent.getAction() + " " + describe(intent.getExtras()));
                }
            }
        }, filter);
        // The cache service is created at once and bound by calling onBind directly. Its
        // controller is stored so later intents to it reuse the same instance.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, controller);
        // Assumes onBind returns a LocalBinder; any other binder fails this cast.
        cache = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /**
     * Sends the intent to its service and lets the app run until it rests.
     */
    void send(Intent intent) throws Exception {
        deliver(intent);
        settle();
    }

    /**
     * An intent to the named service of the app, with extras as NAME=VALUE words.
     */
    Intent intent(String service, String action, String... extras) {
        // Every extra must contain '='. Splitting with a limit of 2 keeps later '=' signs in the
        // value, so "A=b=c" sets A to "b=c".
        Intent intent = new Intent(action).setClassName(app, "did.chicapps.jamesarthur." + service);
        for (String extra : extras) {
            String[] pair = extra.split("=", 2);
            // With no type to go by, a value becomes an Integer resource id for "@array/…", a
            // Boolean for exactly "true" or "false", or a Long for digits ending in L. Anything
            // else, including a plain "5", stays a String.
            Object value = value(pair[1], null);
            if (value instanceof Boolean) {
                intent.putExtra(pair[0], (Boolean) value);
            } else if (value instanceof Long) {
                intent.putExtra(pair[0], (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(pair[0], (Integer) value);
            } else {
                intent.putExtra(pair[0], (String) value);
            }
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    void deliver(Intent intent) throws Exception {
        // The target class is taken from the component name, so the intent must name its service
        // explicitly.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // Only the first intent to a class creates the service; later ones go to the same
            // instance.
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        // Calls onStartCommand with no flags; an IntentService then queues the intent on its own
        // worker looper, which settle drives.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Runs every looper, hands on each service the app starts and waits for its background tasks,
     * until nothing is left; a service that stopped itself is destroyed, as Android does.
     */
    void settle() throws Exception {
        while (true) {
            boolean idle = true;
            // Idling every looper runs the service workers and the main looper, so their
            // broadcasts and results reach the receiver.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                idle &= shadowOf(looper).isIdle();
            }
            // Starts the app made, including foreground starts, are taken one at a time from the
            // shadow's queue and delivered like requests.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                deliver(started);
            } else if (backgroundTasks.get() > 0) {
                // Waits briefly while AsyncTasks run on the pool, because their results post back
                // to the main looper.
                Thread.sleep(5);
            } else if (idle) {
                boolean stopped = false;
                for (Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext(); ) {
                    ServiceController<? extends Service> controller = i.next();
                    // Only a service that called stopSelf is destroyed, and it is removed so the
                    // next intent creates a fresh instance.
                    if (shadowOf(controller.get()).isStoppedBySelf()) {
                        controller.destroy();
                        i.remove();
                        stopped = true;
                    }
                }
                // A destroy may post more work, so the loop runs again; it returns only once a
                // pass stops nothing.
                if (!stopped) {
                    return;
                }
            }
        }
    }

    /**
     * Broadcasts so far with the action's last word, e.g. "FileDownloader.broadcast.DOWNLOADED".
     */
    List<Intent> broadcasts(String actionEnd) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches on the end of the action, so "broadcast.SAVED" finds SAVED from every
            // sender, while a longer suffix narrows it to one.
            if (intent.getAction().endsWith(actionEnd)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * A bound call: the named method of AudioCacheService with its arguments as words.
     */
    Object call(String name, String... args) throws Exception {
        // Takes the first declared method, public or not, whose name and number of parameters
        // match.
        for (Method method : AudioCacheService.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // Each word is converted by its declared parameter type. With an int
                    // parameter, "@array/name" becomes that array's resource id and "3" becomes 3.
                    values[i] = value(args[i], method.getParameterTypes()[i]);
                }
                method.setAccessible(true);
                Object result = method.invoke(cache, values);
                // Settling after the call lets the work it started finish, so the broadcasts it
                // causes are recorded before the result is returned.
                settle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object value(String text, Class<?> type) {
        // A String parameter takes the word as given, even "@array/…" or "true". An enum takes the
        // constant of that name, and an unknown name throws.
        if (type == String.class) {
            return text;
        } else if (type != null && type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, text);
        } else if (text.startsWith("@array/")) {
            return app.getResources().getIdentifier(text.substring(7), "array", app.getPackageName());
        } else if (type == int.class) {
            return Integer.parseInt(text);
        } else if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        } else if (text.matches("\\d+L")) {
            return Long.valueOf(text.substring(0, text.length() - 1));
        }
        return text;
    }

    private static String describe(Object value) {
        if (value instanceof Bundle) {
            Bundle bundle = (Bundle) value;
            StringBuilder text = new StringBuilder();
            // Keys are sorted and cut to the part after their last dot, so "…extra.KEY=x" prints
            // as "KEY=x", and a run prints the same way each time.
            for (String key : new TreeSet<>(bundle.keySet())) {
                text.append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(bundle.get(key)).append(' ');
            }
            return text.toString().trim();
        } else if (value instanceof CacheItem) {
            StringBuilder text = new StringBuilder();
            // Prints each public instance field as name=value, the way the host reports a
            // CacheItem that a bound call returns.
            for (Field field : CacheItem.class.getFields()) {
                try {
                    text.append(field.getName()).append('=').append(field.get(value)).append(' ');
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            return text.toString().trim();
        }
        return String.valueOf(value);
    }

    @Test
    public void run() throws Exception {
        print = true;
        // The request file comes from the requests system property, and this test is only meant to
        // run when that property is set.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
            String[] words = line.trim().split("\\s+");
            // A blank line splits into one empty word and is skipped.
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            // "bind NAME ARGS…" calls the bound service. Any other line is "SERVICE ACTION
            // NAME=VALUE…", with "-" standing for no action.
            if (words[0].equals("bind")) {
                System.out.println("returned " + describe(call(words[1], Arrays.copyOfRange(words, 2, words.length))));
            } else {
                send(intent(words[0], words[1].equals("-") ? null : words[1], Arrays.copyOfRange(words, 2, words.length)));
            }
        }
    }
}
