import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.solbetro.roprocam.activity.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Starts the app as the phone's launcher would and prints the screen it opens. -Dtap=id,id...
 * taps those views in turn, each on the screen then shown, and prints what follows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        Screens.useLocalCamera();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreen.class);
        Activity splash = Screens.start(launcher);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Activity screen = settle(Screens.next(splash));
        for (String id : System.getProperty("tap", "").split(",")) {
            if (!id.isEmpty()) {
                System.out.println("> tap " + id);
                Screens.tap(screen, screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
                screen = settle(screen);
            }
        }
    }

    /** Lets the background work of a few seconds end, follows the screen it opens, and prints it with its dialog. */
    private static Activity settle(Activity screen) {
        Activity[] current = {screen};
        long end = System.currentTimeMillis() + 4000;
        Screens.waitFor("the screen to settle", () -> {
            Intent next = shadowOf(current[0]).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current[0] = Screens.start(next);
            }
            return System.currentTimeMillis() > end;
        });
        System.out.println(current[0].getClass().getSimpleName() + "\n" + Screens.texts(current[0].getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog " + dialog.getClass().getSimpleName() + "\n" + Screens.texts(dialog.getWindow().getDecorView()));
        }
        return current[0];
    }
}
