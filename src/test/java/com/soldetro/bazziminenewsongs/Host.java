/*
 * Stands in for the device so tests can run whole app flows. Each service class has one
 * ServiceController, created on first use and kept in a map until destroyed. The constructor
 * registers those instances' binders, so any bind reaches the same objects that tests fetch with
 * service(). Started-service intents pile up in the shadow application, and runUntil delivers them
 * in rounds. Each round advances the main looper 10 ms and destroys an IntentService once its
 * stopSelf id matches the last start id it was given. Tests create a Host before launching an
 * activity and call settle or runUntil after any step that starts services.
 */
package com.soldetro.bazziminenewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part that Robolectric leaves out, and nothing more: started services go to real
 * instances of the app's services (an IntentService is destroyed once it has stopped itself for
 * its last start), binds get the services' own binders, MediaPlayer gets media info (3 minutes,
 * ready 100 ms after prepareAsync), external storage is mounted, a media store keeps what apps
 * insert, and the main looper runs.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The map is keyed by class name, so there is at most one live instance per service class.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * This is the start id each service last received, kept only until an IntentService is seen to
     * have stopped for it.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter serves all services, so start ids only increase, starting from 1.
     */
    private int startId;

    public Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 100));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the provider below under the media store's authority, so inserts into the
        // media store land in its list.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Binding here creates both services before any activity exists.
        bind(AudioService.class, "com.soldetro.bazziminenewsongs.audio.action.START");
        bind(AudioCacheService.class, "com.soldetro.bazziminenewsongs.AudioCache.action.START");
    }

    // the rows that apps insert, each with its file and MIME type
    public static class MediaStoreProvider extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Row ids are 1-based list positions, so the first insert gets id 1. Lookups subtract
            // 1, and an id that was never inserted throws IndexOutOfBoundsException.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the file path column is offered. Projection, selection and sort order are
            // ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA)});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Update and delete change nothing and report zero rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private void bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        // The binder comes from onBind on the instance that service() returns and keeps.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service(type).onBind(intent));
    }

    // the running instance of a service, created on first use
    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (null == controller) {
            // create() runs only onCreate. Commands arrive later through deliverStartedServices.
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (S) controller.get();
    }

    public void destroy(Class<? extends Service> type) {
        // Removing the entry first means the next service() call builds a fresh instance.
        ServiceController<? extends Service> controller = services.remove(type.getName());
        if (null != controller) {
            controller.destroy();
        }
    }

    // the launcher intent's activity, created, started, resumed and shown
    public ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
        // Settling lets the services the activity started receive their commands before the caller
        // asserts.
        settle();
        return controller;
    }

    // delivers started services and runs the main looper until every IntentService is done
    public void settle() {
        // The condition never holds, so this always ends after 300 ms with nothing to deliver and
        // no IntentService still working, or at the 15 s cap.
        runUntil(() -> false, 300);
    }

    // as settle, until the condition holds; false when it still does not after 15 s
    public boolean runUntil(BooleanSupplier condition, long quietMillis) {
        // This is a wall-clock cap, independent of how far the looper has been advanced.
        long end = System.currentTimeMillis() + 15_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // Starts are delivered before the looper runs, so the work that onStartCommand posts
            // runs in the same round.
            boolean busy = deliverStartedServices();
            // the device's clock goes on with the real one
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The condition is checked before the quiet test, so a condition that holds wins even
            // on a quiet round.
            if (condition.getAsBoolean()) {
                return true;
            }
            // Any delivery or unfinished IntentService restarts the quiet timer. With quietMillis
            // 300, the call gives up after just over 300 ms of rounds in which nothing was busy.
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > quietMillis) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers can still see it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private boolean deliverStartedServices() {
        boolean busy = false;
        // Drains every queued start. busy becomes true if at least one was delivered.
        for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); busy = true) {
            Service service = service(classOf(intent));
            // The id is recorded before onStartCommand, so a stopSelf made during the command can
            // be matched against it.
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        }
        // The loop works on a copy because destroy removes entries from the map.
        for (ServiceController<? extends Service> controller : services.values().toArray(new ServiceController<?>[0])) {
            Service service = controller.get();
            if (service instanceof IntentService && lastStartIds.containsKey(service)) {
                // A stopSelf id equal to the last start id means the service has finished every
                // start. Any other value means it is still working.
                if (shadowOf(service).getStopSelfId() == lastStartIds.get(service)) {
                    lastStartIds.remove(service);
                    destroy(service.getClass());
                } else {
                    busy = true;
                }
            }
        }
        return busy;
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // The intent names a class that cannot be loaded, which is reported unchecked.
            throw new IllegalStateException(e);
        }
    }
}
