// Stand-in for Android's host: what the system does for this app and Robolectric does not (runs
// bound and started services, gives the MediaPlayer its media), plus the song server.
package com.ixdaren.selenagomezsongsoffline.host;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixdaren.selenagomezsongsoffline.Audio621792;
import com.ixdaren.selenagomezsongsoffline.AudioCacheService;
import com.ixdaren.selenagomezsongsoffline.AudioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's services the way Android does: the two bound services are created before the
 * activity and reached through bindService; every startService intent is delivered to one live
 * instance of its service class. The MediaPlayer (Robolectric's shadow) plays each source for the
 * duration its WAV header gives. Call from the test's main thread:
 * <pre>
 * AndroidHost host = AndroidHost.start();
 * Audio621792 activity = host.launch(null);
 * ... host.settle(); host.playFor(1000); host.finishTrack(); ...
 * host.stop();
 * </pre>
 */
public class AndroidHost {

    /** Duration given to a source whose length cannot be read. */
    public static final int DEFAULT_DURATION_MS = 3000;
    private static final long ROUND_MS = 20;
    private static final long QUIET_MS = 300;
    private static final long PLAY_STEP_MS = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SongHost songHost = new SongHost(SongHost.PORT);
    /** The one live instance of each service class, by class name. */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** The intents the activity binds with and never starts a service with. */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    private Intent lastStarted;
    private ActivityController<Audio621792> controller;
    private MediaPlayer player;
    private int startId = 1;

    /**
     * Starts the song host, creates and registers the bound services and the media info.
     */
    public static AndroidHost start() throws IOException {
        // A new process has a new broadcast manager: earlier tests' receivers are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AndroidHost host = new AndroidHost();
        host.songHost.start();
        host.bindable(new Intent("com.ixdaren.selenagomezsongsoffline.audio.action.START", null, host.app, AudioService.class));
        host.bindable(new Intent(host.app, AudioCacheService.class));
        host.installMedia();
        return host;
    }

    /**
     * Creates the service the intent names and hands its binder to bindService calls with that
     * intent. AudioService also answers its other bind intents (the activity binds with PLAY too).
     */
    private void bindable(Intent intent) {
        IBinder binder = serviceFor(intent).onBind(intent);
        if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
            shadowOf(this.app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        this.bindIntents.add(new Intent.FilterComparison(intent));
    }

    private Service serviceFor(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = this.services.get(name);
        if (service == null) {
            try {
                Class<? extends Service> cls = Class.forName(name, true, this.app.getClassLoader()).asSubclass(Service.class);
                service = Robolectric.buildService(cls, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No service class " + name, e);
            }
            this.services.put(name, service);
        }
        return service.get();
    }

    /**
     * Each source's duration comes from its WAV header: an asset's file descriptor, a file path
     * or a web url; anything else plays DEFAULT_DURATION_MS.
     */
    private void installMedia() {
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> this.player = mediaPlayer);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = fd + "@" + offset;
            int duration = DEFAULT_DURATION_MS;
            try {
                ByteBuffer header = ByteBuffer.allocate(44);
                new FileInputStream(fd).getChannel().read(header, offset);
                duration = wavMillis(header.array());
            } catch (IOException e) {
                // not readable: the default duration
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), new ShadowMediaPlayer.MediaInfo(duration, 0));
            return key;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationOf(source), 0));
    }

    private static int durationOf(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String name = (String) field.get(source);
            InputStream in;
            if (name.startsWith("http://") || name.startsWith("https://"))
                in = new URL(name).openStream();
            else if (new File(name).isFile())
                in = new FileInputStream(name);
            else
                return DEFAULT_DURATION_MS;
            try {
                return wavMillis(in.readNBytes(44));
            } finally {
                in.close();
            }
        } catch (IOException | ReflectiveOperationException e) {
            return DEFAULT_DURATION_MS;
        }
    }

    /** data size * 1000 / byte rate of a canonical 44-byte WAV header. */
    static int wavMillis(byte[] h) {
        if ((h.length < 44) || (h[0] != 'R') || (h[8] != 'W'))
            return DEFAULT_DURATION_MS;
        long byteRate = le(h, 28);
        return (byteRate <= 0) ? DEFAULT_DURATION_MS : (int)(le(h, 40) * 1000 / byteRate);
    }

    private static long le(byte[] h, int at) {
        return (h[at] & 0xffL) | ((h[at + 1] & 0xffL) << 8) | ((h[at + 2] & 0xffL) << 16) | ((h[at + 3] & 0xffL) << 24);
    }

    /**
     * Creates, starts and resumes the activity (null: a plain launch), then settles.
     */
    public Audio621792 launch(Intent intent) {
        this.controller = Robolectric.buildActivity(Audio621792.class, intent).setup();
        settle();
        return this.controller.get();
    }

    /**
     * Delivers every intent given to startService so far to its service's onStartCommand.
     * Robolectric lists bindService intents there too; those are left out: the bind-only
     * intents, and an intent bound right after it was started. Returns whether there was any.
     */
    public boolean pump() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
            any = true;
            if ((intent.getComponent() == null) || (intent == this.lastStarted) || this.bindIntents.contains(new Intent.FilterComparison(intent)))
                continue;
            this.lastStarted = intent;
            serviceFor(intent).onStartCommand(intent, 0, this.startId++);
        }
        return any;
    }

    public void settle() {
        settle(10000);
    }

    /**
     * Delivers started services and runs the main looper's due work, waiting for background
     * work (service workers, tasks, HTTP) to post theirs, until nothing happened for QUIET_MS or
     * maxMillis passed. Counts rounds, since Robolectric's clock stands still.
     */
    public void settle(long maxMillis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long quiet = 0;
        for (long waited = 0; (waited < maxMillis) && (quiet < QUIET_MS); waited += ROUND_MS) {
            boolean busy = pump();
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            busy |= backgroundBusy();
            quiet = busy ? 0 : quiet + ROUND_MS;
            try {
                Thread.sleep(ROUND_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Whether a service worker or a task is still at its work: on a busy machine it can take
     * longer than QUIET_MS before it posts its result.
     */
    private static boolean backgroundBusy() {
        for (Looper looper : ShadowLooper.getAllLoopers())
            if ((looper != Looper.getMainLooper()) && !shadowOf(looper).isIdle())
                return true;
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
    }

    /**
     * Lets ms of playback time pass on the main looper's clock, delivering what it starts.
     */
    public void playFor(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long played = 0; played < ms; played += PLAY_STEP_MS) {
            main.idleFor(Duration.ofMillis(Math.min(PLAY_STEP_MS, ms - played)));
            if (pump())
                settle();
        }
        settle();
    }

    /**
     * Plays the newest MediaPlayer's track to its end.
     */
    public void finishTrack() {
        playFor(shadowOf(this.player).getDurationRaw() - this.player.getCurrentPosition() + 1);
    }

    /** The newest MediaPlayer the app created; null before any. */
    public MediaPlayer player() {
        return this.player;
    }

    public AudioService audioService() {
        return (AudioService) this.services.get(AudioService.class.getName()).get();
    }

    public AudioCacheService cacheService() {
        return (AudioCacheService) this.services.get(AudioCacheService.class.getName()).get();
    }

    public ActivityController<Audio621792> controller() {
        return this.controller;
    }

    public Audio621792 activity() {
        return this.controller.get();
    }

    public SongHost songHost() {
        return this.songHost;
    }

    /**
     * Destroys the services (their worker threads end) and stops the song host.
     */
    public void stop() {
        if ((this.controller != null) && !this.controller.get().isDestroyed())
            this.controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : this.services.values())
            service.destroy();
        this.services.clear();
        this.songHost.stop();
    }
}
