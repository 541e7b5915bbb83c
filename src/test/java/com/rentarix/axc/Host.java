package com.rentarix.axc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.rentarix.axc.stubs.StreamServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: it runs the services that the app starts and binds (one
 * instance of each, as the system would), lets their worker threads and the main looper run
 * until nothing is left to do, tells MediaPlayer each track's length, and serves the tracks that
 * the app's arrays name on this machine: a plain HTTP server for files and the live stream
 * stand-in.
 */
final class Host {
    /**
     * Every track reports this length, 5000 ms, so the panel shows "0:05" as the total time.
     */
    static final int TRACK_MILLIS = 5000;
    private static Process fileServer;
    private static StreamServer streamServer;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, created on first use, so the bound and the started service
     * are the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services and increased before each use, so the first dispatched intent gets
     * start id 1.
     */
    private int startId;
    private ActivityController<Audio507546> screen;

    Host() {
        // Each test is a new start of the app: no state is left from the one before
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        Audio507546_PlaylistManager.setCurrentPlaylist(null);
        // AsyncTask work runs on the calling thread as soon as it is executed, so run() never has
        // to wait for it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each data source reports a 5000 ms duration and no preparation delay; a test can replace
        // this with a delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The cache service is bound with its START intent; any other bind is the audio service's.
        Intent cacheIntent = new Intent("com.rentarix.axc.AudioCache.action.START", null, app, AudioCacheService.class);
        // Both binds are answered with the binders of the instances that service() keeps, so the
        // app binds to the same objects that later get their start intents.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    /** Starts the file server (www/ on port 8766) and the stream stand-in (port 8765) once. */
    static synchronized void startServers() throws IOException {
        // Both servers start only on the first call in this JVM; later calls return at once
        // because fileServer is already set.
        if (fileServer == null) {
            fileServer = new ProcessBuilder("python3", "-m", "http.server", "8766", "--bind", "127.0.0.1",
                    "--directory", "src/test/resources/www").redirectErrorStream(true)
                    .redirectOutput(new File("target/file-server.log")).start();
            // Ends the python process when the JVM exits; otherwise it would keep holding port
            // 8766.
            Runtime.getRuntime().addShutdownHook(new Thread(fileServer::destroy));
            streamServer = new StreamServer(8765, "src/main/assets/tone.mp3", "Local Band - Morning Tone");
            streamServer.start();
            // Waits for port 8766 for up to 100 × 100 ms = 10 s, then returns whether or not it is
            // serving.
            for (int i = 0; i < 100 && !isServing(8766); i++) {
                sleep(100);
            }
        }
    }

    /**
     * True when a connection to the port succeeds; the socket is closed again at once.
     */
    private static boolean isServing(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so that callers can still see it; the sleep then ends
            // early.
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // A new service only gets create(); it gets no start command until dispatch() hands it
        // one.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<? extends Service>) t).create()).get();
    }

    /** Runs started services, their workers and the main looper until all are idle. */
    void run() {
        // Repeats until a pass finds the main looper idle and dispatches no intent. Worker loopers
        // are idled on every pass, and whatever they post shows up in the next pass.
        boolean busy = true;
        while (busy) {
            busy = false;
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    // An IntentService's worker looper is held in this private field, and
                    // Robolectric only runs it when it is idled here.
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            busy |= dispatch();
        }
    }

    /** Hands the intents of started services to them; true when there were any. */
    boolean dispatch() {
        boolean any = false;
        Intent intent;
        // Each started-service intent is taken off the queue, so no intent is delivered twice.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The target class comes from the intent's component, so only explicit intents can be
            // dispatched.
            service(classOf(intent)).onStartCommand(intent, 0, ++startId);
            any = true;
        }
        return any;
    }

    /** Opens the app's screen as the launcher does and lets it settle. */
    Audio507546 open() {
        return open(null);
    }

    /** Opens the app's screen with the given launching intent. */
    Audio507546 open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible in one call.
        screen = Robolectric.buildActivity(Audio507546.class, intent).setup();
        run();
        return screen.get();
    }

    /** Leaves the screen opened last. */
    void close() {
        // Tears the screen down fully; the run() after it lets the work started by stopping
        // finish.
        screen.pause().stop().destroy();
        run();
    }

    /** Records the actions of the local broadcasts that match the filter. */
    List<String> record(String... actions) {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Without the DEFAULT category in the filter, broadcasts that carry that category would
        // not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot, e.g. "...broadcast.PLAYLIST_LOADED"
                // becomes "PLAYLIST_LOADED".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The list keeps filling as broadcasts arrive; the receiver is never unregistered.
        return heard;
    }

    /**
     * Lets started services and the main looper run, without waiting for the workers, until the
     * condition holds or ten seconds have passed.
     */
    void waitFor(BooleanSupplier condition) {
        // Polls at most 200 × 50 ms = 10 s and returns quietly if the condition never holds, so
        // the caller has to assert it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            dispatch();
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
            // Throws IllegalStateException when the component names a class that cannot be found.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
