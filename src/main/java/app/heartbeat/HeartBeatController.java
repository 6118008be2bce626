package app.heartbeat;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.firebase.FirebaseApp;

import e7.b_2;

import g6.b0_2;
import g6.c_2;
import g6.e_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase component Heart Beat Controller
 */
public class HeartBeatController implements HeartBeatHeaderProvider, j_2 {

    private final b_2<q_2> storageProvider;
    private final Set<g_2> heartBeatProviders;
    private final b_2<k7.i_2> infoProvider;
    private final Context context;
    private final Executor executor;

    /**
     * Each get() builds a new q_2 from the context and persistence key. Storage is therefore
     * created on demand at every use.
     */
    private HeartBeatController(final Context context, final String persistenceKey,
                                Set<g_2> heartBeatProviders, b_2<k7.i_2> infoProvider,
                                Executor backgroundExecutor) {
        this(
                new b_2<q_2>() {
                    @Override
                    public q_2 get() {
                        return createStorage(context, persistenceKey);
                    }
                },
                heartBeatProviders,
                backgroundExecutor,
                infoProvider,
                context);
    }

    public static c_2<?> createComponent() {
        final b0_2<Executor> backgroundExecutor = b0_2.a(f6.a_2.class, Executor.class);
        return c_2.f(
                HeartBeatController.class, HeartBeatHeaderProvider.class, j_2.class)
                .b(g6.r_2.j(Context.class))
                .b(g6.r_2.j(FirebaseApp.class))
                .b(g6.r_2.m(g_2.class))
                .b(g6.r_2.l(k7.i_2.class))
                .b(g6.r_2.i(backgroundExecutor))
                .e(container -> HeartBeatController.createInstance(backgroundExecutor, container)).c();
    }

    private static HeartBeatController createInstance(b0_2<Executor> backgroundExecutor, e_2 container) {
        return new HeartBeatController(
                container.a(Context.class),
                container.a(FirebaseApp.class).o(),
                container.g(g_2.class),
                container.d(k7.i_2.class),
                container.b(backgroundExecutor));
    }

    @Override
    public u4.j_2<String> getHeartBeatsHeader() {
        // Before the user unlocks the device, an already-completed task with an empty header is
        // returned, and storage is never touched.
        if (!UserManagerCompat.isUserUnlocked(context)) {
            return u4.m_2.e("");
        }
        return u4.m_2.c(
                executor,
                HeartBeatController.this::createHeartBeatsHeader);
    }

    private String createHeartBeatsHeader() throws IOException, JSONException {
        // Reading the header and recording a beat lock the same monitor, so they never interleave
        // on the executor.
        synchronized (this) {
            q_2 dailyStorage = storageProvider.get();
            List<r_2> allHeartBeats = dailyStorage.c();
            dailyStorage.b();
            JSONArray heartBeatsJson = new JSONArray();
            for (int i = 0; i < allHeartBeats.size(); i++) {
                r_2 heartBeat = allHeartBeats.get(i);
                JSONObject singleDateHeartBeatJson = new JSONObject();
                singleDateHeartBeatJson.put("agent", heartBeat.c());
                singleDateHeartBeatJson.put("dates", new JSONArray(heartBeat.b()));
                heartBeatsJson.put(singleDateHeartBeatJson);
            }
            // Resulting shape: {"heartbeats":[{"agent":..., "dates":[...]}], "version":"2"}. An
            // empty list still yields this object with an empty array.
            JSONObject root = new JSONObject();
            root.put("heartbeats", heartBeatsJson);
            root.put("version", "2");
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            // Data flows JSON → UTF-8 bytes → gzip → URL-safe Base64 with no padding and no line
            // breaks. Closing the streams at the end of the try writes the gzip trailer and
            // flushes Base64. Reading byteStream before that would give a truncated header.
            try (Base64OutputStream base64OutputStream =
                         new Base64OutputStream(byteStream, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                 GZIPOutputStream gzipOutputStream = new GZIPOutputStream(base64OutputStream)) {
                gzipOutputStream.write(root.toString().getBytes("UTF-8"));
            }
            // Base64 output is ASCII only, so decoding it as UTF-8 is exact.
            return byteStream.toString("UTF-8");
        }
    }

    public u4.j_2<Void> recordHeartBeatAsync() {
        // With no registered heart-beat providers, nothing is recorded and a completed task is
        // returned.
        if (heartBeatProviders.size() <= 0) {
            return u4.m_2.e(null);
        }
        // A locked user gets the same completed no-op task as having no providers.
        if (!UserManagerCompat.isUserUnlocked(context)) {
            return u4.m_2.e(null);
        }
        return u4.m_2.c(
                executor, HeartBeatController.this::recordHeartBeat);
    }

    private Void recordHeartBeat() {
        synchronized (this) {
            q_2 dailyStorage = storageProvider.get();
            // The timestamp is wall-clock time, so device clock changes affect the recorded value.
            dailyStorage.g(System.currentTimeMillis(), infoProvider.get().a());
            return null;
        }
    }

    private static q_2 createStorage(Context context, String persistenceKey) {
        return new q_2(context, persistenceKey);
    }

    /**
     * This constructor receives the storage provider directly rather than building one from a
     * persistence key.
     */
    HeartBeatController(
            b_2<q_2> dailyStorageProvider,
            Set<g_2> heartBeatProviders,
            Executor executor,
            b_2<k7.i_2> heartBeatInfoProvider,
            Context context) {
        storageProvider = dailyStorageProvider;
        this.heartBeatProviders = heartBeatProviders;
        this.executor = executor;
        infoProvider = heartBeatInfoProvider;
        this.context = context;
    }
}
