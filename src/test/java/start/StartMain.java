package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.firmware.SystemUpdateChecker;
import app.util.Prefs;

import notices.NoticeServer;
import projector.ProjectorBle;
import projector.ProjectorHttpFace;
import projector.ProjectorState;
import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;
import standin.DistributionServer;
import standin.WeatherServer;
import updateserver.UpdateServer;

/**
 * The start of the program with Robolectric as its host (README, "Start"): starts the stand-ins on
 * loopback (the projector on the air and its web API, notices, update, distribution and weather
 * servers, each handed to the app through its setting), binds BleService as the host does, launches the launcher activity of AndroidManifest.xml through its MAIN/LAUNCHER intent,
 * lets the main looper run, saves the window to target/screens/ and prints the screen's title.
 * Run by {@code mvn -B -q test -Dtest=StartMain} (surefire's default includes leave it out of the
 * test run).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProjectorState state = new ProjectorState();
        ProjectorBle.start(state);
        ProjectorHttpFace projector = ProjectorHttpFace.start(state);
        File posters = Files.createTempDirectory("posters").toFile();
        DistributionServer distribution = new DistributionServer(posters, 10);
        WeatherServer weather = new WeatherServer();
        try (NoticeServer notices = new NoticeServer(10);
             UpdateServer update = new UpdateServer(state.packageVersion, new byte[0], "")) {
            System.setProperty("notice.url", notices.url());
            Prefs.putString(app, SystemUpdateChecker.KEY_SERVER_URL, update.getInfoUrl());
            distribution.start();
            weather.start();
            Phone.bindBleService(app);

            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
            intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            Activity activity = launch(intent);
            // An activity that hands over to another one and finishes is followed, as the phone would.
            Intent next;
            while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
                activity = launch(next);
            }

            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + title(activity) + " (" + activity.getClass().getName() + ", " + file + ")");
        } finally {
            weather.stop();
            distribution.stop();
            ProjectorBle.stopAll();
            projector.stop();
        }
    }

    /** The first text shown in the content (the screen's heading), else the activity's title. */
    private static CharSequence title(Activity activity) {
        CharSequence text = firstText(activity.findViewById(android.R.id.content));
        return text != null ? text : activity.getTitle();
    }

    private static CharSequence firstText(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CharSequence text = firstText(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // As on a phone, an activity that finishes in onCreate is not started or resumed.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return controller.get();
    }
}
