import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.solbetro.roprocam.activity.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts the app as the phone's launcher would and prints the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        Screens.useLocalCamera();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreen.class);
        Activity splash = Screens.start(launcher);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Activity screen = Screens.next(splash);
        System.out.println(screen.getClass().getSimpleName() + "\n" + Screens.texts(screen.getWindow().getDecorView()));
    }
}
