/*
 * Exercises the googleSignIn plug-in from Lua. Each test builds a CoronaActivity under Robolectric
 * with Play services installed, requires the module, collects every event its listener gets into
 * the Lua table events, and inits with client id client-1. Device accounts come from
 * ExampleHost.addGoogleAccount, so the expected profile values follow from the email. A job is
 * started with a Lua chunk, then pump runs the main looper and answers any One Tap picker until
 * 300 ms pass quietly; eval and prefs() then read back what was sent and saved.
 */
package plugin.googleSignIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/** The plug-in's jobs, called from Lua through require on the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LuaLoaderTest {
    private static final String EMAIL = "ann@example.com";
    /**
     * Matches the sub that addGoogleAccount stores: the email's hashCode masked to its unsigned
     * 32-bit value, so a hash of -1 gives 4294967295, not "-1".
     */
    private static final String SUB = Long.toString(EMAIL.hashCode() & 0xffffffffL);

    /**
     * Rebuilt in each setUp; tearDown destroys it unless the test already did.
     */
    private ActivityController<CoronaActivity> controller;
    /**
     * Every chunk and expression of a test runs in this one state, so globals such as events and
     * listener persist between calls.
     */
    private LuaState L;

    @Before
    public void setUp() {
        // Must come before the activity is built; withNoClientIdOrNoPlayServicesNothingIsSent
        // removes the package again to check that the jobs then send nothing.
        ExampleHost.installPlayServices();
        controller = Robolectric.buildActivity(CoronaActivity.class).setup();
        L = controller.get().getRuntime().getLuaState();
        lua("googleSignIn = require 'plugin.googleSignIn'\n"
            + "events = {}\n"
            + "function listener(event) events[#events + 1] = event end\n"
            + "googleSignIn.init({android = {clientId = 'client-1'}})");
    }

    @After
    public void tearDown() {
        // Skipped when the test destroyed the activity itself, as
        // requireGivesTheEightFunctionsAndTheRuntimeExits does.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Runs a chunk for its effects; a Lua error comes out of call as an exception and fails the
     * test.
     */
    private void lua(String chunk) {
        L.load(chunk, "test");
        L.call(0, 0);
    }

    /**
     * Returns one expression's value through toString, so only strings and numbers come back as
     * text: nil gives null, which anAccountWithNoSubIsNotKeptSignedIn relies on, and booleans are
     * wrapped in tostring first, as the isError checks do.
     */
    private String eval(String expression) {
        L.load("return " + expression, "test");
        L.call(0, 1);
        String value = L.toString(-1);
        // Popping the result keeps the stack level across many evals.
        L.pop(1);
        return value;
    }

    /**
     * Answers each picker with RESULT_OK; a test that needs a cancel calls ExampleHost.pump
     * directly with its own result code.
     */
    private void pump() throws InterruptedException {
        ExampleHost.pump(controller.get(), 300, Activity.RESULT_OK);
    }

    /**
     * Where the plug-in keeps the signed-in account; tests read it to check what was saved or
     * cleared.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GoogleAccountPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Checks the last event rather than events[1], so it also works after earlier events, as in
     * the signOut and disconnect loop.
     */
    private void signIn() throws InterruptedException {
        lua("googleSignIn.signIn(listener)");
        pump();
        assertEquals("signed in", eval("events[#events].status"));
    }

    /**
     * Decodes the middle part of the id token, header.payload.signature, as URL-safe base64 and
     * parses it as JSON so claims such as aud can be read; the signature is not checked.
     */
    private static JSONObject payload(String idToken) throws Exception {
        return new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE),
            StandardCharsets.UTF_8));
    }

    /**
     * Every value follows from EMAIL through addGoogleAccount: user ann capitalised gives Ann,
     * domain example.com up to its first dot gives Example, and the access token is token- plus
     * the user.
     */
    private void assertProfile(int event) {
        assertEquals(EMAIL, eval("events[" + event + "].email"));
        assertEquals("token-ann", eval("events[" + event + "].accessToken"));
        assertEquals("Ann Example", eval("events[" + event + "].displayName"));
        assertEquals("Ann", eval("events[" + event + "].givenName"));
        assertEquals("Example", eval("events[" + event + "].familyName"));
        assertEquals("https://example.com/photos/ann.png", eval("events[" + event + "].photoUrl"));
    }

    @Test
    public void requireGivesTheEightFunctionsAndTheRuntimeExits() {
        lua("for _, name in ipairs({'init', 'signIn', 'silentSignIn', 'signOut', 'disconnect',"
            + " 'getCurrentUser', 'requestScope', 'getFreshToken'}) do\n"
            + "  assert(type(googleSignIn[name]) == 'function', name)\n"
            + "end");
        // Destroying the activity makes the runtime tell its listeners onExiting; the test passes
        // if nothing throws on the way.
        controller.pause().stop().destroy();
    }

    @Test
    public void signInSendsAndSavesTheAccount() throws Exception {
        ExampleHost.addGoogleAccount(EMAIL);
        // An init with no android table keeps the earlier client id, as the aud check below shows:
        // it is still client-1.
        lua("googleSignIn.init({})");
        signIn();
        assertEquals("false", eval("tostring(events[1].isError)"));
        assertEquals(SUB, eval("events[1].userId"));
        assertProfile(1);
        String idToken = eval("events[1].idToken");
        assertEquals("client-1", payload(idToken).getString("aud"));
        SharedPreferences prefs = prefs();
        assertEquals(EMAIL, prefs.getString("email", null));
        assertEquals(SUB, prefs.getString("userId", null));
        assertEquals(idToken, prefs.getString("idToken", null));
        assertEquals("token-ann", prefs.getString("accessToken", null));
        assertEquals("Ann", prefs.getString("givenName", null));

        // The table form of signIn: its clientID is used for this token's aud in place of
        // client-1.
        lua("googleSignIn.signIn({clientID = 'client-2', listener = listener})");
        pump();
        assertEquals("signed in", eval("events[2].status"));
        assertEquals("client-2", payload(eval("events[2].idToken")).getString("aud"));
    }

    @Test
    public void silentSignInAndGetCurrentUserSendTheSavedAccount() throws Exception {
        ExampleHost.addGoogleAccount(EMAIL);
        signIn();
        lua("googleSignIn.silentSignIn(listener); googleSignIn.getCurrentUser(listener)");
        pump();
        // silentSignIn and getCurrentUser both answer from the saved account, so events 2 and 3
        // carry the first sign-in's id token, an empty server auth code and no scopes.
        for (int event = 2; event <= 3; event++) {
            assertEquals("account data found", eval("events[" + event + "].status"));
            assertEquals(SUB, eval("events[" + event + "].userId"));
            assertEquals(eval("events[1].idToken"), eval("events[" + event + "].idToken"));
            assertEquals("", eval("events[" + event + "].serverAuthCode"));
            assertEquals("0", eval("#events[" + event + "].scopes"));
            assertProfile(event);
        }
    }

    @Test
    public void signOutAndDisconnectClearTheSavedAccount() throws Exception {
        ExampleHost.addGoogleAccount(EMAIL);
        // Each job starts from a fresh sign-in, since each one empties the saved preferences.
        for (String job : new String[]{"signOut", "disconnect"}) {
            signIn();
            lua("googleSignIn." + job + "(listener)");
            pump();
            assertEquals(job, "signed out", eval("events[#events].status"));
            assertEquals(job, "false", eval("tostring(events[#events].isError)"));
            assertTrue(job, prefs().getAll().isEmpty());
        }
    }

    @Test
    public void requestScopeSendsThePickedAccount() throws Exception {
        Account account = ExampleHost.addGoogleAccount(EMAIL);
        lua("googleSignIn.requestScope(listener)");
        pump();
        assertEquals("account data found", eval("events[1].status"));
        assertEquals("client-1", payload(eval("events[1].idToken")).getString("aud"));
        assertProfile(1);

        // A token under the scope string for email and profile, so the second requestScope gets
        // token-email instead of token-ann; the key shows the scopes joined by a space after
        // oauth2:.
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account, "oauth2:email profile", "token-email");
        lua("googleSignIn.requestScope(listener, {scopes = {'email', 'profile'}})");
        pump();
        assertEquals("token-email", eval("events[2].accessToken"));
    }

    @Test
    public void getFreshTokenSendsNoEvent() throws Exception {
        // No account is on the device and getFreshToken still sends nothing to the listener.
        lua("googleSignIn.getFreshToken(listener)");
        pump();
        assertEquals("0", eval("#events"));
    }

    @Test
    public void withNoGoogleAccountSignInAndRequestScopeFail() throws Exception {
        // With no Google account the credential request fails with NoCredentialException, which
        // the plug-in reports as status no_accounts.
        lua("googleSignIn.signIn(listener)");
        pump();
        assertEquals("no_accounts", eval("events[1].status"));
        assertEquals("true", eval("tostring(events[1].isError)"));
        // requestScope takes the picker path; its failure puts the same Sign-in failed message
        // into both error and status.
        lua("googleSignIn.requestScope(listener)");
        pump();
        assertTrue(eval("events[2].error").startsWith("Sign-in failed: "));
        assertEquals(eval("events[2].error"), eval("events[2].status"));
    }

    @Test
    public void withNoAccessTokenSignInFailsAndSavesNothing() throws Exception {
        ExampleHost.addGoogleAccount(EMAIL);
        // Removing token-ann leaves the account with no oauth2:profile token, so the access-token
        // step fails after the id token was got, and nothing may be saved.
        AccountManager.get(RuntimeEnvironment.getApplication()).invalidateAuthToken("com.google", "token-ann");
        lua("googleSignIn.signIn(listener)");
        pump();
        assertEquals("error", eval("events[1].status"));
        assertTrue(eval("events[1].error").startsWith("Access token error: "));
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void anAccountWithNoSubIsNotKeptSignedIn() throws Exception {
        Account account = ExampleHost.addGoogleAccount(EMAIL);
        // With sub cleared the id token has no sub, userId comes back nil and none is saved, so
        // silentSignIn finds nobody to sign in.
        AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(account, "sub", null);
        signIn();
        assertNull(eval("events[1].userId"));
        assertNull(prefs().getString("userId", null));
        lua("googleSignIn.silentSignIn(listener)");
        pump();
        assertEquals("not able to sign in", eval("events[2].error"));
    }

    @Test
    public void withNobodySignedInTheAccountJobsFail() throws Exception {
        ExampleHost.addGoogleAccount(EMAIL);
        lua("googleSignIn.getCurrentUser(listener)");
        pump();
        assertEquals("not signed in", eval("events[1].error"));
        assertEquals("account data not found", eval("events[1].status"));
        // No pump is needed: signOut and disconnect answer within the chunk, so events 2 and 3 are
        // readable straight away.
        lua("googleSignIn.signOut(listener); googleSignIn.disconnect(listener)");
        assertEquals("could not connect", eval("events[2].error"));
        assertEquals("not signed in", eval("events[3].error"));
        assertEquals("true|true", eval("tostring(events[2].isError) .. '|' .. tostring(events[3].isError)"));
    }

    @Test
    public void requestScopeCancelledOrWithNoCredentialFails() throws Exception {
        ExampleHost.addGoogleAccount(EMAIL);
        lua("googleSignIn.requestScope(listener)");
        // The picker is answered with RESULT_CANCELED this time.
        ExampleHost.pump(controller.get(), 300, Activity.RESULT_CANCELED);
        assertEquals("Sign-in was canceled", eval("events[1].error"));

        lua("googleSignIn.requestScope(listener)");
        // Only the looper runs, so the new picker request stays unanswered; it is then answered by
        // hand with RESULT_OK and an empty intent that carries no credential.
        shadowOf(Looper.getMainLooper()).idle();
        int requestCode = shadowOf(controller.get()).getLastIntentSenderRequest().requestCode;
        shadowOf(controller.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent());
        // pump takes the last request as already answered, so it does not answer this one again
        // and only lets the result's events run.
        pump();
        assertEquals("not signed in", eval("events[2].error"));
        assertEquals("account data not found", eval("events[2].status"));
    }

    @Test
    public void withNoClientIdOrNoPlayServicesNothingIsSent() throws Exception {
        ExampleHost.addGoogleAccount(EMAIL);
        // An empty client id makes signIn send no event at all, not even an error.
        lua("googleSignIn.init({android = {clientId = ''}}); googleSignIn.signIn(listener)");
        pump();
        assertEquals("0", eval("#events"));

        lua("googleSignIn.init({android = {clientId = 'client-1'}})");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");
        lua("for _, job in ipairs({'signIn', 'silentSignIn', 'signOut', 'disconnect', 'requestScope'}) do\n"
            + "  googleSignIn[job](listener)\n"
            + "end");
        pump();
        assertEquals("0", eval("#events"));
    }
}
