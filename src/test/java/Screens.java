import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dkhs.magnawifi.R;
import com.solbetro.roprocam.activity.MainMenuActivity;
import com.solbetro.roprocam.util.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Runs the app's screens under Robolectric, as the phone would, for the tests and Launch. */
class Screens {

    /** Points the app at the camera stand-in on this machine. */
    static void useLocalCamera() {
        pref(Utils.deviceIpPrefence, "127.0.0.1");
    }

    static void pref(String key, String value) {
        Utils.setValueToPrefrence(RuntimeEnvironment.getApplication(), key, value);
    }

    static String pref(String key) {
        return Utils.getValueFromPrefrence(RuntimeEnvironment.getApplication(), key);
    }

    /** Runs the UI thread's messages while background threads work, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The app's screen that the given one starts next, created and resumed; the system's (permission requests) are passed over. */
    static Activity next(Activity from) {
        Intent[] intent = new Intent[1];
        waitFor("a new screen", () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null && intent[0].getComponent() != null);
        return start(intent[0]);
    }

    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Activity start(Class<? extends Activity> type) {
        return start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Opens the firmware screen from the main menu for a known camera, RS06 at 1.0 unless stored otherwise. */
    static Activity firmwareScreen() {
        pref(Utils.curDeviceSSIDPrefence, "MagnaCam");
        if (pref(Utils.curDeviceVersionPrefence).isEmpty()) {
            pref(Utils.curDeviceVersionPrefence, "RS06_1.0");
        }
        Activity menu = start(MainMenuActivity.class);
        tap(menu, R.id.firmwareView);
        return next(menu);
    }

    static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Each view's text or description, one a line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text != null && text.length() > 0 && view.getVisibility() == View.VISIBLE) {
            out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
