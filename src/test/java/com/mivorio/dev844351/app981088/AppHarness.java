package com.mivorio.dev844351.app981088;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device's and the system's part for the app under Robolectric: the stand-in server on
 * port 8765 that the sample playlists name, media info for every data source, the bound
 * AudioService, mounted external storage, and the delivery of started services (Robolectric
 * only records startService). Tests call close() at their end.
 */
public final class AppHarness {
    public static final int PORT = 8765;
    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioService audioService;
    private final LocalMediaServer server;
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    public AppHarness() throws IOException {
        this(new File("stubs/www"));
    }

    /** The stand-in server serves www, a copy of stubs/www that a test changes. */
    public AppHarness(File www) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalMediaServer(www, "/live", "live.wav", 128, 32).start(PORT);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(30000, 10));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        running.put(AudioService.class, audioService);
        ComponentName component = new ComponentName(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                audioService.onBind(new Intent("com.mivorio.dev844351.app981088.audio.action.START")));
    }

    /**
     * Runs the main looper for the given time, its clock kept with the real one (background work runs
     * in real time), delivering every started service on the way.
     */
    public void run(Duration duration) {
        long start = System.nanoTime();
        long advanced = 0;
        while (advanced < duration.toMillis()) {
            deliverStartedServices();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            long elapsed = Math.min(duration.toMillis(), (System.nanoTime() - start) / 1000000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed - advanced));
            advanced = elapsed;
        }
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = running.get(type);
            // one instance per service, as on a device: an IntentService's intents queue on one worker
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                running.put(type, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Long-press on a row: its context menu as the adapter builds it, and the item of one group. */
    public static MenuItem menuItem(Activity activity, int row, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        if (holder != null) {
            holder.itemView.createContextMenu(menu);
        }
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The running instance of a started (not intent) service, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T started(Class<T> type) {
        return (T) running.get(type);
    }

    public void close() {
        server.stop();
        // process-wide statics that outlive Robolectric's reset between tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }
}
