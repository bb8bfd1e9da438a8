package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import app.util.DeviceAddressStore;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import projector.ProjectorHttpFace;
import projector.ProjectorState;

/** Shared test setup: the phone on Wi-Fi with the projector stand-in saved as its device. */
public final class PhoneWithProjector implements AutoCloseable {
    public final Context context = RuntimeEnvironment.getApplication();
    public final ProjectorState projector = new ProjectorState();
    public final ProjectorHttpFace face;
    public final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    public PhoneWithProjector() {
        try {
            face = ProjectorHttpFace.start(projector);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        DeviceAddressStore.saveAddress(context, projector.endpointHost);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The projector's web API, as the app opens it. */
    public PosterCoordinator coordinator() {
        return PosterCoordinator.connect(face.address(), true);
    }

    /** Puts a small picture into the projector's poster store; returns its content id. */
    public String upload(String tag) throws IOException {
        File file = File.createTempFile("poster", ".png");
        return coordinator().addContentFixPriority(file, "image/png", null, tag).id;
    }

    /** Lets the main looper run until the condition holds (at most 5 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Override
    public void close() {
        PosterCoordinator.clear();
        face.stop();
    }
}
