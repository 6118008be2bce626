/*
 * Records heart beats in local storage and later turns them into a compressed header string. The
 * component factory takes the context, the app's persistence key, the registered consumers, a
 * user-agent provider and a background executor from the Firebase component container.
 * recordHeartBeatAsync stores the current time with the user agent, and getHeartBeatsHeader reads
 * every stored entry, deletes them all and encodes them. Both run on the background executor and
 * lock on the controller, so a read-and-clear never interleaves with a write, and both return
 * already completed tasks while the device user is locked.
 */
package app.heartbeat;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.heartbeatinfo.HeartBeatInfoStorage;
import com.google.firebase.heartbeatinfo.HeartBeatResult;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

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
public class HeartBeatController implements HeartBeatHeaderProvider, HeartBeatInfo {

    private final Provider<HeartBeatInfoStorage> storageProvider;
    /**
     * Only its size is read, to decide whether recording happens at all.
     */
    private final Set<HeartBeatConsumer> heartBeatConsumers;
    private final Provider<UserAgentPublisher> userAgentProvider;
    private final Context context;
    private final Executor executor;

    /**
     * Each get() builds a new HeartBeatInfoStorage from the context and persistence key. Storage is
     * therefore created on demand at every use.
     */
    private HeartBeatController(final Context context, final String persistenceKey,
                                Set<HeartBeatConsumer> heartBeatConsumers, Provider<UserAgentPublisher> userAgentProvider,
                                Executor backgroundExecutor) {
        this(
                new Provider<HeartBeatInfoStorage>() {
                    @Override
                    public HeartBeatInfoStorage get() {
                        return createStorage(context, persistenceKey);
                    }
                },
                heartBeatConsumers,
                backgroundExecutor,
                userAgentProvider,
                context);
    }

    /**
     * Registers one instance under the controller type and both interfaces it implements. The
     * executor is looked up by its Background qualifier, so the same Qualified key serves as the
     * dependency and in the factory.
     */
    public static Component<?> createComponent() {
        final Qualified<Executor> backgroundExecutor = Qualified.qualified(Background.class, Executor.class);
        return Component.builder(
                HeartBeatController.class, HeartBeatHeaderProvider.class, HeartBeatInfo.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.required(FirebaseApp.class))
                .add(Dependency.setOf(HeartBeatConsumer.class))
                .add(Dependency.requiredProvider(UserAgentPublisher.class))
                .add(Dependency.required(backgroundExecutor))
                .factory(container -> HeartBeatController.createInstance(backgroundExecutor, container)).build();
    }

    private static HeartBeatController createInstance(Qualified<Executor> backgroundExecutor, ComponentContainer container) {
        return new HeartBeatController(
                container.get(Context.class),
                container.get(FirebaseApp.class).getPersistenceKey(),
                container.setOf(HeartBeatConsumer.class),
                container.getProvider(UserAgentPublisher.class),
                container.get(backgroundExecutor));
    }

    @Override
    public Task<String> getHeartBeatsHeader() {
        // Credential-protected storage is not available until the user unlocks the device, so
        // storage is not touched and the task completes at once.
        if (!UserManagerCompat.isUserUnlocked(context)) {
            return Tasks.forResult("");
        }
        return Tasks.call(
                executor,
                HeartBeatController.this::createHeartBeatsHeader);
    }

    private String createHeartBeatsHeader() throws IOException, JSONException {
        synchronized (this) {
            // Reading and then deleting inside the same lock puts each stored heart beat in at
            // most one header, and a call made right after sees an empty list.
            HeartBeatInfoStorage dailyStorage = storageProvider.get();
            List<HeartBeatResult> allHeartBeats = dailyStorage.getAllHeartBeats();
            dailyStorage.deleteAllHeartBeats();
            JSONArray heartBeatsJson = new JSONArray();
            for (int i = 0; i < allHeartBeats.size(); i++) {
                HeartBeatResult heartBeat = allHeartBeats.get(i);
                JSONObject singleDateHeartBeatJson = new JSONObject();
                singleDateHeartBeatJson.put("agent", heartBeat.getUserAgent());
                singleDateHeartBeatJson.put("dates", new JSONArray(heartBeat.getUsedDates()));
                heartBeatsJson.put(singleDateHeartBeatJson);
            }
            // The resulting JSON has the form
            // {"heartbeats":[{"agent":...,"dates":[...]}],"version":"2"}.
            JSONObject root = new JSONObject();
            root.put("heartbeats", heartBeatsJson);
            root.put("version", "2");
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            // Bytes flow from JSON text through gzip and then Base64 into byteStream.
            // Try-with-resources closes gzip first, which writes its trailer, and then Base64,
            // which flushes its final partial group, so byteStream is complete only after the
            // block ends. The URL-safe, unpadded, unwrapped form fits on a single header line.
            try (Base64OutputStream base64OutputStream =
                         new Base64OutputStream(byteStream, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                 GZIPOutputStream gzipOutputStream = new GZIPOutputStream(base64OutputStream)) {
                gzipOutputStream.write(root.toString().getBytes("UTF-8"));
            }
            return byteStream.toString("UTF-8");
        }
    }

    public Task<Void> recordHeartBeatAsync() {
        // With no registered heart-beat consumers, nothing is recorded and a completed task is
        // returned.
        if (heartBeatConsumers.size() <= 0) {
            return Tasks.forResult(null);
        }
        // A locked user gets the same completed no-op task as having no consumers.
        if (!UserManagerCompat.isUserUnlocked(context)) {
            return Tasks.forResult(null);
        }
        return Tasks.call(
                executor, HeartBeatController.this::recordHeartBeat);
    }

    /**
     * Stores the current wall-clock time in milliseconds together with the user-agent string read
     * at this moment.
     */
    private Void recordHeartBeat() {
        synchronized (this) {
            HeartBeatInfoStorage dailyStorage = storageProvider.get();
            dailyStorage.storeHeartBeat(System.currentTimeMillis(), userAgentProvider.get().getUserAgent());
            return null;
        }
    }

    private static HeartBeatInfoStorage createStorage(Context context, String persistenceKey) {
        return new HeartBeatInfoStorage(context, persistenceKey);
    }

    /**
     * Package-private, so code in this package can pass its own storage provider; createInstance
     * reaches it through the private constructor.
     */
    HeartBeatController(
            Provider<HeartBeatInfoStorage> dailyStorageProvider,
            Set<HeartBeatConsumer> heartBeatConsumers,
            Executor executor,
            Provider<UserAgentPublisher> userAgentProvider,
            Context context) {
        storageProvider = dailyStorageProvider;
        this.heartBeatConsumers = heartBeatConsumers;
        this.executor = executor;
        this.userAgentProvider = userAgentProvider;
        this.context = context;
    }
}
