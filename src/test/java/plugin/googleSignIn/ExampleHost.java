package plugin.googleSignIn;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The example's start: plays the engine's start, the device and the user. It runs a game's Lua
 * script on a CoronaActivity under Robolectric, with Play services installed and each email given
 * as a Google account, answers each One Tap picker with the account it offers, and stops once
 * nothing has happened for about two seconds. Usage: ExampleHost script.lua [email,email,...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleHost {

    public static void main(String[] args) {
        // A JUnit run passes no arguments, so the script path and the comma-separated emails reach
        // run() as system properties. With no emails the property is empty.
        System.setProperty("example.script", args[0]);
        System.setProperty("example.emails", args.length > 1 ? args[1] : "");
        Result result = new JUnitCore().run(ExampleHost.class);
        // Each failure is printed, such as an exception thrown by the script. The exit code is 1
        // if any failure occurred.
        for (Failure failure : result.getFailures()) {
            System.err.println("Error: " + failure.getMessage());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String script = System.getProperty("example.script");
        String source = new String(Files.readAllBytes(Paths.get(script)), StandardCharsets.UTF_8);
        installPlayServices();
        // An empty property splits into one empty string, which the blank check skips. Spaces
        // around each email are trimmed.
        for (String email : System.getProperty("example.emails").split(",")) {
            if (!email.isBlank()) {
                addGoogleAccount(email.trim());
            }
        }
        // setup() creates, starts and resumes the activity, so the runtime exists and its
        // listeners have been told before the script runs.
        ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class).setup();
        LuaState L = controller.get().getRuntime().getLuaState();
        L.load(source, script);
        L.call(0, 0);
        // The script's jobs finish later on the looper, so the looper runs until two quiet seconds
        // pass, and each picker is accepted.
        pump(controller.get(), 2000, Activity.RESULT_OK);
        // Pausing and destroying lets the runtime listeners hear onSuspended and onExiting.
        controller.pause().stop().destroy();
    }

    static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A Google account whose sub, names, picture and oauth2:profile token are made from the email. */
    static Account addGoogleAccount(String email) {
        Context context = RuntimeEnvironment.getApplication();
        String user = email.substring(0, email.indexOf('@'));
        String domain = email.substring(email.indexOf('@') + 1);
        String givenName = Character.toUpperCase(user.charAt(0)) + user.substring(1);
        String familyName = Character.toUpperCase(domain.charAt(0)) + domain.substring(1, domain.indexOf('.'));
        Bundle userData = new Bundle();
        // The hash is read as an unsigned 32-bit number, so sub is never negative (0 to
        // 4294967295). Two emails can share one.
        userData.putString("sub", Long.toString(email.hashCode() & 0xffffffffL));
        userData.putString("name", givenName + " " + familyName);
        userData.putString("given_name", givenName);
        userData.putString("family_name", familyName);
        userData.putString("picture", "https://" + domain + "/photos/" + user + ".png");
        Account account = new Account(email, "com.google");
        AccountManager accounts = AccountManager.get(context);
        accounts.addAccountExplicitly(account, null, userData);
        accounts.setAuthToken(account, "oauth2:profile", "token-" + user);
        return account;
    }

    /**
     * Runs the main looper until nothing has happened for quietMillis, answering each new One Tap
     * picker request once, with the given result code and the intent that the picker sends.
     */
    static void pump(Activity activity, long quietMillis, int pickerResult) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowActivity shadowActivity = shadowOf(activity);
        // A request already made when pumping starts counts as answered, so one the caller
        // answered itself is not answered again.
        ShadowActivity.IntentSenderRequest answered = shadowActivity.getLastIntentSenderRequest();
        long lastSeen = System.currentTimeMillis();
        while (System.currentTimeMillis() - lastSeen < quietMillis) {
            // Pending work is checked before idling and counts as activity.
            boolean happened = !looper.isIdle();
            looper.idle();
            ShadowActivity.IntentSenderRequest request = shadowActivity.getLastIntentSenderRequest();
            if (request != null && request != answered) {
                answered = request;
                request.send();
                shadowActivity.callOnActivityResult(request.requestCode, pickerResult,
                    shadowActivity.getNextStartedActivity());
                happened = true;
            }
            if (happened) {
                lastSeen = System.currentTimeMillis();
            } else {
                // Work on other threads shows up only once it posts to the main looper, so a quiet
                // turn waits 10 ms instead of spinning.
                Thread.sleep(10);
            }
        }
    }
}
