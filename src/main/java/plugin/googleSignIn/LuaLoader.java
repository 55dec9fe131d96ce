/*
 * Exposes Google sign-in to Lua scripts running in the Corona runtime by registering eight named
 * functions. signIn asks Credential Manager for a Google ID token on the UI thread and gets the
 * callback on a single-thread executor. It then fetches an OAuth access token on a separate thread
 * and builds the Lua event on the Lua runtime thread through a task dispatcher. Profile fields
 * from a successful sign-in are saved to the "GoogleAccountPrefs" shared preferences, which
 * silentSignIn and getCurrentUser read back and signOut and disconnect clear. requestScope runs a
 * separate One Tap flow through an activity result handler. Static fields carry the client ID set
 * by init or signIn, and the listener and dispatcher of the most recent signIn call.
 */
package plugin.googleSignIn;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.CancellationSignal;
import android.util.Base64;
import android.util.Log;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Serves as the Lua library entry point and as a runtime listener. invoke builds the function
 * table, and the nested classes share the static client ID, dispatchers and listener references
 * declared here.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

    /**
     * Compares the Play Services status code with SUCCESS, so any other status (missing, out of
     * date, disabled and so on) gives false. Every entry point except getCurrentUser calls this
     * first and returns 0 on false, with no Lua event.
     */
    public boolean isGooglePlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(CoronaEnvironment.getApplicationContext()) == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }

    /**
     * Server client ID used for token requests. It starts empty and is set by init from
     * options.android.clientId, by signIn from a string first argument, or by configureFromTable
     * from a "clientID" key. signIn refuses to start while this is empty or whitespace, and
     * requestScope passes it as the server client ID.
     */
    private static String clientId = "";

    /**
     * Registry reference released in onExiting. It starts as REFNIL so releasing it is well
     * defined even when nothing was stored.
     */
    private int fListener;
    /**
     * Registry reference of the listener used by every signIn result and error task. It is static
     * and replaced on each signIn call, so a task dispatches to whichever listener this holds when
     * the task runs, not when the request began.
     */
    private static int signLis;

    /**
     * One shared secure generator used for every nonce, so nonces are not predictable from earlier
     * ones.
     */
    private static SecureRandom random = new SecureRandom();

    // One thread delivers every sign-in's Credential Manager callback.
    private static final Executor credentialExecutor = Executors.newSingleThreadExecutor();

    /**
     * Draws a uniform value in 0 to 2^numBits - 1 and prints it in hex without leading zeros, so
     * the length varies. For 128 bits the result is at most 32 hex digits, and any value below
     * 2^124 comes out with 31 digits or fewer.
     */
    public static String generateNonce(int numBits) {
        return new BigInteger(numBits, random).toString(16);
    }

    /**
     * Registering as a runtime listener is what makes onExiting run, so the listener reference is
     * released when the runtime shuts down.
     */
    public LuaLoader() {
        fListener = CoronaLua.REFNIL;
        // Set up this plugin to listen for Corona runtime events.
        CoronaEnvironment.addRuntimeListener(this);
    }

    @SuppressWarnings("unused")
    @Override
    public int invoke(LuaState L) {
        // Each object's getName becomes the key of its function in the Lua library table. To add a
        // Lua function, add a NamedJavaFunction class and list it here.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
            new init(),
            new signIn(),
            new silentSignIn(),
            new signOut(),
            new disconnect(),
            new getCurrentUser(),
            new requestScope(),
            new getFreshToken()
        };
        // Index 1 holds the library name the runtime passes to the loader. register creates a
        // table under that name holding the functions.
        String libName = L.toString(1);
        L.register(libName, luaFunctions);
        // Returns one value, the library table that register leaves on the stack, so the script
        // receives it.
        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Frees the listener's registry slot. The field is then reset to REFNIL so it no longer
        // names the freed slot.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        fListener = CoronaLua.REFNIL;
    }

    /**
     * Created again on each signIn call from the calling LuaState. The credential callback, token
     * thread and error paths send tasks through it so that Lua is touched only on the runtime
     * thread.
     */
    private static CoronaRuntimeTaskDispatcher signInDispatch;
    /**
     * Assigned by silentSignIn, signOut, disconnect and getCurrentUser. Of these, only signOut and
     * disconnect send tasks through it.
     */
    private static CoronaRuntimeTaskDispatcher signOutDispatch;

    /**
     * Lua init(options): records options.android.clientId as the client ID used by later signIn
     * and requestScope calls. It returns nothing and dispatches no event.
     */
    private class init implements NamedJavaFunction {

        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            System.out.println("Credential Manager initialization started");
            // Without Play Services the options are not read, so clientId keeps whatever value it
            // had before.
            if (!isGooglePlayServicesAvailable()) {
                System.out.println(
                    "Warning: This Device does not support Google Play Services, Google Sign-In will not be available");
                return 0;
            }
            // A non-table argument, or no argument, is ignored and clientId is left unchanged.
            if(L.isTable(1)) {
                // Extract server client ID if provided
                L.getField(1, "android");
                // This reads options.android.clientId. When the "android" field is not a table,
                // nil stands in for clientId, so both pushed values are popped below.
                if (L.isTable(-1)) {
                    // Pushes the clientId value, or nil when the key is missing, on top of the
                    // android table.
                    L.getField(-1, "clientId");
                } else {
                    // Keeps the stack depth the same as the table branch, so the two pops below
                    // are correct on both paths.
                    L.pushNil();
                }
                // Only a string replaces clientId. For options with android = {} the pushed nil
                // fails this test and the old value stays.
                if (L.isString(L.getTop())) {
                    clientId = L.toString(L.getTop());
                }
                // The first pop removes the clientId value or the pushed nil.
                L.pop(1);
                // The second pop removes the android field, leaving the stack as init found it.
                L.pop(1);
            }

            System.out.println("Credential Manager initialization complete");
            return 0;
        }
    }

    /**
     * Lua signIn: starts an interactive Google ID token request and reports the outcome as a
     * "googleSignIn" event to the listener. Accepted calls are (clientId, _, _, listener),
     * (listener) or ({clientID=..., listener=...}).
     */
    private class signIn implements NamedJavaFunction {

        @Override
        public String getName() {
            return "signIn";
        }

        @Override
        public int invoke(LuaState L) {
            // Returns before any listener reference is made, so the listener receives no event in
            // this case.
            if (!isGooglePlayServicesAvailable()) {
                System.out.println(
                    "Warning: This device does not support Google Play Services. Google Sign-In will not be available.");
                return 0;
            }

            // Create the Google ID option builder
            final GetGoogleIdOption.Builder googleIdOptionBuilder = new GetGoogleIdOption.Builder()
                    .setAutoSelectEnabled(false)  // Ensures user has to select account every time
                .setFilterByAuthorizedAccounts(false);
            // Stays REFNIL when no listener is found in any accepted position. signLis then holds
            // REFNIL and later events are dispatched to that.
            int myLis = CoronaLua.REFNIL;

            // Get the client ID and the listener from the Lua arguments
            if (L.isString(1)) {
                // In the string form the listener is read from position 4. Positions 2 and 3 are
                // not read by this method.
                clientId = L.toString(1);
                if (CoronaLua.isListener(L, 4, "googleSignIn")) {
                    myLis = CoronaLua.newRef(L, 4);
                }
            }

            // Ensure clientId is not null or empty
            if (clientId == null || clientId.trim().isEmpty()) {
                // Returns without a Lua event, so a listener passed in is never called for this
                // case. In the table form this check runs before the table's clientID is read, so
                // clientId must already be set. For example, with init never called,
                // signIn({clientID="x", listener=f}) stops here.
                System.err.println("Error: clientId is null or empty");
                return 0;
            }

            // Set other options
            googleIdOptionBuilder
                .setNonce(generateNonce(128))
                .setServerClientId(clientId)
            ;

            // Handle listener and configuration
            if (CoronaLua.isListener(L, 1, "googleSignIn")) {
                // Function-first form: the client ID must come from init or an earlier call,
                // because the builder already received clientId above.
                myLis = CoronaLua.newRef(L, 1);
            } else if (L.isTable(1)) {
                // If configuration table is provided
                configureFromTable(L, googleIdOptionBuilder);
                // configureFromTable runs after setServerClientId(clientId), so a non-empty table
                // clientID replaces it on the builder and in the static field. The listener is
                // then taken from the table's "listener" key.
                myLis = getListenerFromTable(L, "listener");
            }

            // This dispatcher and signLis are static and overwritten here. If two sign-ins
            // overlap, the first one's results are sent through the second one's dispatcher to the
            // second one's listener.
            signInDispatch = new CoronaRuntimeTaskDispatcher(L);
            signLis = myLis;
            // The request is built and launched on the UI thread because Credential Manager is
            // given the activity to show its account picker. invoke returns at once and the result
            // arrives later as an event.
            Runnable runnable = () -> {
                try {
                    GetCredentialRequest.Builder requestBuilder = new GetCredentialRequest.Builder();
                    // build runs here, after configureFromTable, so a clientID from the table is
                    // in the option.
                    requestBuilder.addCredentialOption(googleIdOptionBuilder.build());
                    GetCredentialRequest request = requestBuilder.build();
                    // A new manager is created for each request from the current Corona activity.
                    CredentialManager credentialManager = CredentialManager.create(
                        CoronaEnvironment.getCoronaActivity());
                    // The signal is passed to the request so it can be cancelled.
                    CancellationSignal cancellationSignal = new CancellationSignal();

                    // Launch the credential request
                    credentialManager.getCredentialAsync(
                        CoronaEnvironment.getCoronaActivity(),
                        request,
                        cancellationSignal,
                        credentialExecutor,
                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                            // Runs on credentialExecutor, not on the Lua thread. The handlers
                            // touch Lua only through tasks sent to signInDispatch.
                            @Override
                            public void onResult(GetCredentialResponse result) {
                                // L is passed along, but each dispatched task uses the LuaState of
                                // the runtime it runs in.
                                handleSuccessfulSignIn(result, L);
                            }

                            @Override
                            public void onError(GetCredentialException e) {
                                // Every Credential Manager failure, including a user cancel,
                                // arrives here and becomes one of three event shapes.
                                handleSignInError(e, L);
                            }
                        }
                    );
                } catch (Exception e) {
                    // Failures while building or launching the request are only logged. No Lua
                    // event is sent, so the listener is not called.
                    System.err.println("Error setting up credential request: " + e.getMessage());
                    e.printStackTrace();
                }


            };
            // runOnUiThread may run the runnable immediately when already on the UI thread, or
            // queue it otherwise. Either way the result comes back only through the callback.
            CoronaEnvironment.getCoronaActivity().runOnUiThread(runnable);
            return 0;
        }

        /**
         * Checks that the credential is a Google ID token, extracts the token and a preferences
         * editor, and hands them to getAccessToken. Any failure here becomes an error event
         * through dispatchError.
         */
        private void handleSuccessfulSignIn(GetCredentialResponse response, LuaState L) {
            try {
                Credential credential = response.getCredential();
                // Only Google ID token credentials are accepted. Any other credential type
                // returned by the manager produces the "Invalid credential type" error event.
                if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                    dispatchError("Invalid credential type", L);
                    return;
                }

                // createFrom parses the credential's data bundle. If parsing fails, the exception
                // is caught below and reported as "Error processing sign-in".
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential
                    .createFrom(credential.getData());
                String idToken = googleIdTokenCredential.getIdToken();

                // A missing token ends the flow with an error event. No access token is requested
                // and no preferences are written.
                if (idToken == null) {
                    dispatchError("ID token is null", L);
                    return;
                }

                // The editor is created here but only applied on the Lua runtime thread once the
                // access token has arrived. If getting the token fails, none of these values are
                // saved.
                SharedPreferences sp = CoronaEnvironment.getCoronaActivity()
                    .getSharedPreferences("GoogleAccountPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();


                // Get access token off-thread
                getAccessToken(new LuaAccessResult(googleIdTokenCredential, idToken, L, editor));

            } catch (Exception e) {
                // Turns any exception from this stage into an error event whose message starts
                // with "Error processing sign-in: ".
                Log.e("GoogleSignIn", "Error processing sign-in result", e);
                dispatchError("Error processing sign-in: " + e.getMessage(), L);
            }
        }

        /**
         * Carries the parsed credential, the raw ID token and the pending preferences editor from
         * the callback thread to the token thread, and from there into the Lua task. The fields
         * are final, so the lambdas can read them across threads.
         */
        private class LuaAccessResult {

            public final GoogleIdTokenCredential googleResult;
            public final String idToken;
            public final LuaState L;
            public final SharedPreferences.Editor editor;

            public LuaAccessResult(GoogleIdTokenCredential googleResult, String idToken, LuaState L,
                SharedPreferences.Editor editor) {
                this.googleResult = googleResult;
                this.idToken = idToken;
                this.L = L;
                this.editor = editor;
            }
        }

        /**
         * Looks up an OAuth access token for the signed-in account. On success it builds the
         * success event and saves the profile on the Lua runtime thread. On failure it sends an
         * error event instead.
         */
        private void getAccessToken(LuaAccessResult result) {
            try {
                // The credential's getId value serves as the Android account name here and is also
                // what the event and preferences store as "email".
                final Account account = new Account(result.googleResult.getId(), GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                // GoogleAuthUtil.getToken blocks on network I/O, so it runs on its own thread. The
                // Lua event is then built back on the Lua runtime thread.
                Thread thread = new Thread(() -> {
                    try {
                        // The scope string takes the form "oauth2:" followed by space-separated
                        // scopes. Here only profile access is requested.
                        final String token = GoogleAuthUtil.getToken(
                            CoronaEnvironment.getApplicationContext(),
                            account,
                            "oauth2:profile");

                        // Push the results and update shared preferences on the Lua runtime thread
                        signInDispatch.send(runtime -> {
                            // newEvent pushes a table whose name is "googleSignIn". Each
                            // setField(-2, key) below stores the value just pushed into that table
                            // and pops it, so the event table stays at -1 between fields.
                            try {
                                // This state belongs to the runtime that runs the task. It is used
                                // here instead of the LuaState captured at request time.
                                LuaState L = runtime.getLuaState();
                                CoronaLua.newEvent(L, "googleSignIn");
                                L.pushBoolean(false);
                                L.setField(-2, "isError");

                                // Push data to Lua
                                L.pushString(result.googleResult.getId());
                                // This is stored under "email" both in the event and in
                                // preferences, and later lookups rebuild the account from it.
                                L.setField(-2, "email");
                                result.editor.putString("email", result.googleResult.getId());
                                try {
                                    // Parse JWT token to get sub (user ID)
                                    String[] parts = result.idToken.split("\\.");
                                    // A JWT has the form header.payload.signature, so the payload
                                    // is parts[1]. For "aaa.bbb.ccc", split gives three parts and
                                    // "bbb" is base64url-decoded. A token with no dot gives one
                                    // part and so no userId.
                                    if (parts.length >= 2) {
                                        String payloadBase64 = parts[1];
                                        String payloadJson = new String(
                                            Base64.decode(payloadBase64, Base64.URL_SAFE | Base64.NO_PADDING),
                                            StandardCharsets.UTF_8);
                                        JSONObject payload = new JSONObject(payloadJson);
                                        String sub = payload.optString("sub", "");

                                        // When sub is missing or empty, neither the event nor
                                        // preferences get userId. silentSignIn, getCurrentUser,
                                        // signOut and disconnect all test for userId, so such a
                                        // sign-in later reads as not signed in.
                                        if (!sub.isEmpty()) {
                                            L.pushString(sub);
                                            L.setField(-2, "userId");
                                            result.editor.putString("userId", sub);
                                        }
                                    }
                                } catch (Exception e) {
                                    // A payload that cannot be decoded is only logged. The success
                                    // event is still sent, but without userId.
                                    Log.e("GoogleSignIn", "Error parsing ID token", e);
                                }

                                L.pushString("signed in");
                                L.setField(-2, "status");

                                // The raw ID token goes into the event and preferences unchanged,
                                // so a server can verify it separately.
                                L.pushString(result.idToken);
                                L.setField(-2, "idToken");
                                result.editor.putString("idToken", result.idToken);

                                // getToken either returns a token or throws. This check keeps a
                                // null from being pushed or stored.
                                if (token != null) {
                                    L.pushString(token);
                                    L.setField(-2, "accessToken");
                                    result.editor.putString("accessToken", token);
                                }

                                // Adds the optional profile fields to the same event table and the
                                // same editor before the editor is applied.
                                setUserProfileInfo(result.googleResult, L, result.editor);

                                // Apply shared preferences
                                result.editor.apply();

                                // Dispatch event if listener exists
                                CoronaLua.dispatchEvent(L, signLis, 1);
                            } catch (Exception e) {
                                // An exception here is only logged. If it happens before apply,
                                // nothing is saved and no event is dispatched.
                                Log.e("GoogleSignIn", "Error in runtime thread during access token dispatch", e);
                            }
                        });
                    } catch (IOException | GoogleAuthException e) {
                        // Runs on the token thread. The editor is dropped, so any account data
                        // saved earlier stays as it was, and the listener gets an "Access token
                        // error" event.
                        Log.e("GoogleSignIn", "Error getting access token", e);
                        dispatchError("Access token error: " + e.getMessage(), result.L);
                    }
                });

                // The thread is started and not joined, so this method returns before the token
                // arrives.
                thread.start();
            } catch (Exception e) {
                // Only errors while creating or starting the thread reach this catch. Token errors
                // are handled inside the thread.
                Log.e("GoogleSignIn", "Error setting up access token retrieval", e);
                dispatchError("Access token setup error: " + e.getMessage(), result.L);
            }
        }

        /**
         * Adds photoUrl, displayName, givenName and familyName to the event table and the editor,
         * each only when the credential supplies it. It expects the event table on top of the
         * stack, with setField(-2) storing into it.
         */
        private void setUserProfileInfo(GoogleIdTokenCredential googleResult, LuaState L,
            SharedPreferences.Editor editor) {
            if (googleResult.getProfilePictureUri() != null) {
                // The URI is written as its string form because Lua and preferences both take
                // plain strings.
                L.pushString(googleResult.getProfilePictureUri().toString());
                L.setField(-2, "photoUrl");
                editor.putString("photoUrl", googleResult.getProfilePictureUri().toString());
            }

            if (googleResult.getDisplayName() != null) {
                L.pushString(googleResult.getDisplayName());
                L.setField(-2, "displayName");
                editor.putString("displayName", googleResult.getDisplayName());
            }

            if (googleResult.getGivenName() != null) {
                L.pushString(googleResult.getGivenName());
                L.setField(-2, "givenName");
                editor.putString("givenName", googleResult.getGivenName());
            }

            if (googleResult.getFamilyName() != null) {
                L.pushString(googleResult.getFamilyName());
                L.setField(-2, "familyName");
                editor.putString("familyName", googleResult.getFamilyName());
            }
        }

        /**
         * Sorts Credential Manager errors into three events: no accounts, a cancel recognized by
         * its message text, and anything else. All three go to signLis.
         */
        private void handleSignInError(GetCredentialException e, LuaState L) {
            signInDispatch.send(new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    LuaState L = runtime.getLuaState();

                    // Checked first, so an account-less device gets status "no_accounts" with
                    // isError true, even if its message would also match the cancel test.
                    if (e instanceof NoCredentialException) {
                        // No Google accounts are available on the device
                        CoronaLua.newEvent(L, "googleSignIn");
                        L.pushBoolean(true);
                        L.setField(-2, "isError");
                        L.pushString("No Google accounts found on device");
                        L.setField(-2, "error");
                        L.pushString("no_accounts");  // Special status code for this error
                        L.setField(-2, "status");
                    } else if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("cancelled")) {
                        // Handle user cancellation
                        CoronaLua.newEvent(L, "googleSignIn");
                        // A cancel is recognized by the case-sensitive substring "cancelled" in
                        // the localized message. It is reported with isError false, status
                        // "cancelled" and an empty data field, so scripts can tell it apart from
                        // real failures.
                        L.pushBoolean(false);  // Not exactly an error, just cancelled
                        L.setField(-2, "isError");
                        L.pushString("cancelled");
                        L.setField(-2, "status");
                        L.pushString("");
                        L.setField(-2, "data");
                    } else {
                        // Generic error case
                        CoronaLua.newEvent(L, "googleSignIn");
                        // Any other failure gets isError true and status "error". The error text
                        // is the exception's message, or "Unknown error" when it has none.
                        L.pushBoolean(true);
                        L.setField(-2, "isError");
                        L.pushString(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Unknown error");
                        L.setField(-2, "error");
                        L.pushString("error");
                        L.setField(-2, "status");
                    }

                    // Dispatch the event
                    try {
                        // Exceptions thrown while dispatching, including errors raised by the Lua
                        // listener, are printed and not passed on.
                        CoronaLua.dispatchEvent(L, signLis, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Sends the common sign-in error event {isError=true, error=message, status="error"} to
         * signLis on the runtime thread. The LuaState argument is hidden by the runtime's own
         * state inside the task.
         */
        private void dispatchError(String errorMessage, LuaState L) {
            signInDispatch.send(new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    LuaState L = runtime.getLuaState();
                    CoronaLua.newEvent(L, "googleSignIn");
                    L.pushBoolean(true);
                    L.setField(-2, "isError");
                    L.pushString(errorMessage);
                    L.setField(-2, "error");
                    L.pushString("error");
                    L.setField(-2, "status");
                    try {
                        CoronaLua.dispatchEvent(L, signLis, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Configure options from the table at index 1
        private void configureFromTable(LuaState L, GetGoogleIdOption.Builder builder) {
            // The key here is "clientID" with a capital D, unlike init's "clientId". Only a
            // non-blank string is used, and a missing or blank value leaves the builder and the
            // static field as they were.
            L.getField(1, "clientID");
            if (L.isString(-1)) {
                String clientID = L.toString(-1);
                if (clientID != null && !clientID.trim().isEmpty()) {
                    builder.setServerClientId(clientID);
                    // Also updating the static field means later requestScope calls and later
                    // signIn calls without a client ID use this value.
                    LuaLoader.clientId = clientID;
                }
            }
            // Pops the looked-up field so the configuration table is back at the top.
            L.pop(1);
        }

        // Helper method to get listener from table
        private int getListenerFromTable(LuaState L, String key) {
            // Reads table[key] from the table at index 1. newRef stores the listener in the
            // registry, so it outlives this call. The pop then restores the stack whether or not a
            // listener was found.
            L.getField(1, key);
            int listener = CoronaLua.REFNIL;
            if (CoronaLua.isListener(L, -1, "googleSignIn")) {
                listener = CoronaLua.newRef(L, -1);
            }
            L.pop(1);
            return listener;
        }
    }

    /**
     * Lua silentSignIn: contacts no sign-in service. It reports the account stored by the last
     * successful signIn from preferences, together with a freshly fetched access token.
     */
    private class silentSignIn implements NamedJavaFunction {

        @Override
        public String getName() {
            return "silentSignIn";
        }

        @Override
        public int invoke(LuaState L) {
            if (!isGooglePlayServicesAvailable()) {
                System.out.println(
                    "Warning: This Device does not support Google Play Services, Google Sign In will not be available");
                return 0;
            }
            int myLis = CoronaLua.REFNIL;

            // In the string form the listener is read from position 4, matching signIn's argument
            // layout.
            if (L.isString(1)) {
                String clientId = L.toString(1);
                if (CoronaLua.isListener(L, 4, "googleSignIn")) {
                    myLis = CoronaLua.newRef(L, 4);
                }
            } else if (CoronaLua.isListener(L, 1, "googleSignIn") && CoronaLua.isListener(L, 1, "googleSignIn")) {
                // Function-first form: the listener alone is passed.
                myLis = CoronaLua.newRef(L, 1);
            }

            // Copied into a final local so the anonymous tasks can capture it.
            final int myListener = myLis;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    signOutDispatch = new CoronaRuntimeTaskDispatcher(L);

                    // This dispatcher, not signOutDispatch, carries both outcome events.
                    CoronaRuntimeTaskDispatcher myDispatch = new CoronaRuntimeTaskDispatcher(L);
                    SharedPreferences sp = CoronaEnvironment.getCoronaActivity()
                        .getSharedPreferences("GoogleAccountPrefs", Context.MODE_PRIVATE);
                    // Each key was written by signIn's success task. A key that was never saved
                    // reads as null.
                    final String email = sp.getString("email", null);
                    final String userId = sp.getString("userId", null);
                    final String idToken = sp.getString("idToken", null);
                    final String photoUrl = sp.getString("photoUrl", null);
                    final String displayName = sp.getString("displayName", null);
                    final String givenName = sp.getString("givenName", null);
                    final String familyName = sp.getString("familyName", null);
                    final String serverAuthCode = sp.getString("serverAuthCode", null);

                    // serverAuthCode falls back to an empty string and scopes to an empty array
                    // when absent.
                    final String scopesString = sp.getString("scopes", null);
                    // A comma-separated string such as "a,b" becomes {"a","b"}, and later a Lua
                    // array with t[1]="a" and t[2]="b".
                    final String[] scopesArray = scopesString != null ?
                        scopesString.split(",") : new String[0];

                    // Presence of userId alone decides whether a stored account exists. Email and
                    // the profile fields are pushed as read.
                    if (userId != null) {
                        myDispatch.send(new CoronaRuntimeTask() {
                            public void executeUsing(CoronaRuntime runtime) {
                                LuaState L = runtime.getLuaState();
                                CoronaLua.newEvent(L, "googleSignIn");

                                L.pushString("account data found");
                                L.setField(-2, "status");

                                L.pushBoolean(false);
                                L.setField(-2, "isError");

                                L.pushString(email);
                                L.setField(-2, "email");

                                L.pushString(userId);
                                L.setField(-2, "userId");

                                L.pushString(idToken);
                                L.setField(-2, "idToken");

                                // Rebuilds the account from the stored email and asks for a new
                                // profile token. The call blocks the Lua runtime thread while it
                                // waits on the network.
                                final Account account = new Account(email, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                                String token = "";
                                try {
                                    token = GoogleAuthUtil.getToken(CoronaEnvironment.getApplicationContext(),
                                        account, "oauth2:profile");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (GoogleAuthException e) {
                                    e.printStackTrace();
                                }

                                // When getToken fails, token stays "", so scripts receive an empty
                                // accessToken rather than a missing field.
                                L.pushString(token);
                                L.setField(-2, "accessToken");
                                L.pushString(photoUrl);
                                L.setField(-2, "photoUrl");
                                L.pushString(displayName);
                                L.setField(-2, "displayName");
                                L.pushString(givenName);
                                L.setField(-2, "givenName");
                                L.pushString(familyName);
                                L.setField(-2, "familyName");

                                L.pushString(serverAuthCode != null ? serverAuthCode : "");
                                L.setField(-2, "serverAuthCode");

                                // Pre-sizes the array part to the number of scopes. The table's
                                // absolute index stays valid while values are pushed above it.
                                L.newTable(scopesArray.length, 0);
                                int scopesArrayIndex = L.getTop();
                                int i = 1;
                                for (String scope : scopesArray) {
                                    L.pushString(scope);
                                    // rawSet stores the pushed scope at t[i] and pops it. With i
                                    // starting at 1 the result is a Lua sequence.
                                    L.rawSet(scopesArrayIndex, i++);
                                }
                                // The scopes table is on top here, so -2 is the event table again.
                                L.setField(-2, "scopes");

                                try {
                                    CoronaLua.dispatchEvent(L, myListener, 1);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // No stored userId: the listener gets isError true with status "error".
                        myDispatch.send(new CoronaRuntimeTask() {
                            public void executeUsing(CoronaRuntime runtime) {
                                LuaState L = runtime.getLuaState();
                                CoronaLua.newEvent(L, "googleSignIn");
                                L.pushBoolean(true);
                                L.setField(-2, "isError");
                                L.pushString("not able to sign in");
                                L.setField(-2, "error");
                                L.pushString("error");
                                L.setField(-2, "status");
                                try {
                                    CoronaLua.dispatchEvent(L, myListener, 1);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }
            };
            CoronaEnvironment.getCoronaActivity().runOnUiThread(r);
            return 0;
        }
    }

    /**
     * Holds the request code returned when the activity result handler is registered. The One Tap
     * intent is launched with it, and the handler uses it to pick out its own result.
     */
    public static int RC_REQUEST_SCOPE;

    /**
     * Lua requestScope(listener, {scopes={...}}): runs a One Tap sign-in and asks for an access
     * token covering the listed scopes. The result goes to the listener and nothing is saved to
     * preferences.
     */
    private class requestScope implements NamedJavaFunction {

        @Override
        public String getName() {
            return "requestScope";
        }

        @Override
        public int invoke(LuaState L) {
            if (!isGooglePlayServicesAvailable()) {
                System.out.println(
                    "Warning: This Device does not support Google Play Services, Google Sign-In will not be available");
                return 0;
            }

            // Get listener
            int myListener = CoronaLua.REFNIL;
            // Only position 1 is checked for the listener. The options table is expected at
            // position 2.
            if (CoronaLua.isListener(L, 1, "googleSignIn")) {
                myListener = CoronaLua.newRef(L, 1);
            }

            // Created on the calling Lua thread so that later callbacks can run their tasks on
            // that runtime.
            final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
            final int finalListener = myListener;

            // Create ScopesArray for specific services
            List<Scope> requestedScopes = new ArrayList<>();

            // Check if custom scopes are provided as Lua strings
            if (L.isTable(2)) {
                // Pushes options.scopes. The else branch pushes nil so that exactly one value sits
                // on top in both cases.
                L.getField(2, "scopes");
            } else {
                L.pushNil();
            }
            if (L.isTable(-1)) {
                // The type is already known to be a table here, so this check does not raise an
                // error.
                L.checkType(-1,
                    LuaType.TABLE);
                int scopesIndex = 1;
                // Scopes are read with raw indexing from 1 up to the length. Each value pushed by
                // rawGet is popped in the same round, so the scopes table stays at -1.
                while (scopesIndex <= L.length(-1)) {
                    L.rawGet(-1, scopesIndex);
                    String scopeStr = L.toString(-1);
                    // Empty or non-string entries are skipped. For {"email","","profile"} two
                    // Scope objects are kept, and the token is later requested as "oauth2:email
                    // profile".
                    if (scopeStr != null && !scopeStr.isEmpty()) {
                        requestedScopes.add(new Scope(scopeStr));
                    }
                    L.pop(1);
                    scopesIndex++;
                }
            }
            // Pops the scopes value (or the nil pushed without options) so the stack is back as it
            // was before the scopes lookup.
            L.pop(1);

            // Build sign-in request
            BeginSignInRequest signInRequest = BeginSignInRequest.builder()
                .setGoogleIdTokenRequestOptions(
                    BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        .setServerClientId(clientId)
                        .setFilterByAuthorizedAccounts(false)
                        .build()
                )
                .setAutoSelectEnabled(false)
                .build();

            // Initialize the One Tap client
            Identity.getSignInClient(CoronaEnvironment.getCoronaActivity())
                .beginSignIn(signInRequest)
                .addOnSuccessListener(beginSignInResult -> {
                    // Starts the One Tap UI from its pending intent. The result is delivered to
                    // the registered handler under RC_REQUEST_SCOPE.
                    try {
                        CoronaEnvironment.getCoronaActivity().startIntentSenderForResult(
                            beginSignInResult.getPendingIntent().getIntentSender(),
                            RC_REQUEST_SCOPE,
                            null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        // A launch failure is rethrown inside the success listener, and no Lua
                        // event is sent for it.
                        throw new RuntimeException(e);
                    }
                })
                .addOnFailureListener(e -> {
                    // The failure message appears both in error and in status of the event, for
                    // example "Sign-in failed: " followed by the service's message.
                    System.err.println("Sign-in failed: " + e.getMessage());
                    dispatchError(dispatcher, finalListener,
                        "Sign-in failed: " + e.getMessage());
                });

            // Register activity result handler
            RC_REQUEST_SCOPE = CoronaEnvironment.getCoronaActivity().registerActivityResultHandler(
                new CoronaActivity.OnActivityResultHandler() {
                    @Override
                    public void onHandleActivityResult(CoronaActivity activity, int requestCode,
                        int resultCode, Intent data) {
                        // Results for other request codes are ignored, and the handler stays
                        // registered until its own code arrives.
                        if (requestCode == RC_REQUEST_SCOPE) {
                            // Unregistering before acting makes the handler run at most once per
                            // requestScope call.
                            activity.unregisterActivityResultHandler(this);
                            if (resultCode == Activity.RESULT_OK) {
                                // Passes the scopes parsed above, so the access token is requested
                                // for exactly those scopes.
                                handleSignInSuccess(dispatcher, finalListener, data, requestedScopes);
                            } else if (resultCode == Activity.RESULT_CANCELED) {
                                // A cancel from the One Tap UI is reported as an error event,
                                // unlike signIn, which reports a cancel with isError false.
                                dispatchError(dispatcher, finalListener, "Sign-in was canceled");
                            } else {
                                dispatchError(dispatcher, finalListener, "Sign-in failed with unknown error");
                            }
                        }
                    }
                }
            );

            // Returns immediately. Every outcome reaches Lua later through the dispatcher.
            return 0;
        }

        /**
         * Extracts the One Tap credential from the result intent, then builds an event with the
         * account, the ID token, an access token for the requested scopes, and the profile names.
         * If extraction fails, a "not signed in" event is sent instead.
         */
        private void handleSignInSuccess(CoronaRuntimeTaskDispatcher dispatcher, int listener, Intent data,
            List<Scope> scopes) {
            try {
                // getSignInCredentialFromIntent throws when the intent holds no usable credential.
                // That case is handled by the catch below.
                SignInCredential myData = Identity.getSignInClient(CoronaEnvironment.getCoronaActivity())
                    .getSignInCredentialFromIntent(data);

                dispatcher.send(new CoronaRuntimeTask() {
                    public void executeUsing(CoronaRuntime runtime) {
                        LuaState L = runtime.getLuaState();
                        CoronaLua.newEvent(L, "googleSignIn");

                        L.pushString("account data found");
                        L.setField(-2, "status");

                        L.pushBoolean(false);
                        L.setField(-2, "isError");

                        L.pushString(myData.getId());
                        L.setField(-2, "email");

                        L.pushString(myData.getGoogleIdToken());
                        L.setField(-2, "idToken");

                        // The credential's getId value names the account used for the token
                        // lookup, as in signIn.
                        final Account account = new Account(myData.getId(), GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                        String token = "";
                        try {
                            // The access token is asked for the requested scopes, or for profile
                            // when none were given.
                            token = GoogleAuthUtil.getToken(
                                CoronaEnvironment.getApplicationContext(),
                                account, scopes.isEmpty() ? "oauth2:profile" : "oauth2:"
                                    + scopes.stream().map(Scope::getScopeUri).collect(Collectors.joining(" ")));
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (GoogleAuthException e) {
                            e.printStackTrace();
                        }

                        // Stays "" when the token lookup failed, so the event still carries an
                        // accessToken field.
                        L.pushString(token);
                        L.setField(-2, "accessToken");
                        // The photo URL is added only when present. The three name fields are
                        // pushed as the credential returns them.
                        if (myData.getProfilePictureUri() != null) {
                            L.pushString(myData.getProfilePictureUri().toString());
                            L.setField(-2, "photoUrl");
                        }
                        L.pushString(myData.getDisplayName());
                        L.setField(-2, "displayName");
                        L.pushString(myData.getGivenName());
                        L.setField(-2, "givenName");
                        L.pushString(myData.getFamilyName());
                        L.setField(-2, "familyName");

                        try {
                            CoronaLua.dispatchEvent(L, listener, 1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                // Uses the same status text as getCurrentUser's not-signed-in event.
                dispatcher.send(new CoronaRuntimeTask() {
                    public void executeUsing(CoronaRuntime runtime) {
                        LuaState L = runtime.getLuaState();
                        CoronaLua.newEvent(L, "googleSignIn");
                        L.pushBoolean(true);
                        L.setField(-2, "isError");
                        L.pushString("not signed in");
                        L.setField(-2, "error");
                        L.pushString("account data not found");
                        L.setField(-2, "status");
                        try {
                            CoronaLua.dispatchEvent(L, listener, 1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }

        /**
         * Unlike signIn's error helper, this puts the message in both error and status. It
         * dispatches to the listener captured by the requestScope call, not to signLis.
         */
        private void dispatchError(CoronaRuntimeTaskDispatcher dispatcher, int listener, String errorMessage) {
            dispatcher.send(new CoronaRuntimeTask() {
                public void executeUsing(CoronaRuntime runtime) {
                    LuaState L = runtime.getLuaState();
                    CoronaLua.newEvent(L, "googleSignIn");
                    L.pushBoolean(true);
                    L.setField(-2, "isError");
                    L.pushString(errorMessage);
                    L.setField(-2, "error");
                    L.pushString(errorMessage);
                    L.setField(-2, "status");
                    try {
                        CoronaLua.dispatchEvent(L, listener, 1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Lua signOut: forgets the stored account by clearing the "GoogleAccountPrefs" file. Only
     * local preferences are changed.
     */
    private class signOut implements NamedJavaFunction {

        @Override
        public String getName() {
            return "signOut";
        }

        @Override
        public int invoke(LuaState L) {
            if (!isGooglePlayServicesAvailable()) {
                System.out.println(
                    "Warning: This Device does not support Google Play Services, Google Sign In will not be available");
                return 0;
            }

            int myLis = CoronaLua.REFNIL;

            // The listener is read from position 1 only.
            if (CoronaLua.isListener(L, 1, "googleSignIn")) {
                myLis = CoronaLua.newRef(L, 1);
            }

            final int myListener = myLis;
            signOutDispatch = new CoronaRuntimeTaskDispatcher(L);

            SharedPreferences sp = CoronaEnvironment.getCoronaActivity()
                .getSharedPreferences("GoogleAccountPrefs", Context.MODE_PRIVATE);
            // A stored userId decides whether there is an account to sign out.
            String existingUserId = sp.getString("userId", null);

            if (existingUserId != null) {
                SharedPreferences.Editor editor = sp.edit();
                // clear removes every key in the file, including ones that signIn did not write.
                // apply updates the in-memory copy at once and writes to disk in the background.
                editor.clear();
                editor.apply();

                // The success event runs later as a task on the runtime thread.
                signOutDispatch.send(new CoronaRuntimeTask() {
                    public void executeUsing(CoronaRuntime runtime) {
                        LuaState L = runtime.getLuaState();
                        CoronaLua.newEvent(L, "googleSignIn");
                        L.pushBoolean(false);
                        L.setField(-2, "isError");
                        L.pushString("signed out");
                        L.setField(-2, "status");
                        try {
                            CoronaLua.dispatchEvent(L, myListener, 1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                // The failure event is built and dispatched right away on the calling thread, so
                // the listener runs before signOut returns. This is unlike the success path, which
                // is deferred.
                CoronaLua.newEvent(L, "googleSignIn");
                L.pushString("could not connect");
                L.setField(-2, "error");
                L.pushBoolean(true);
                L.setField(-2, "isError");
                L.pushString("error");
                L.setField(-2, "status");
                try {
                    CoronaLua.dispatchEvent(L, myListener, 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return 0;
        }
    }

    /**
     * Lua disconnect: does the same as signOut, clearing stored account data and reporting "signed
     * out". The only difference is that its failure event says "not signed in" instead of "could
     * not connect".
     */
    private class disconnect implements NamedJavaFunction {

        @Override
        public String getName() {
            return "disconnect";
        }

        @Override
        public int invoke(LuaState L) {
            if (!isGooglePlayServicesAvailable()) {
                System.out.println(
                    "Warning: This Device does not support Google Play Services, Google Sign In will not be available");
                return 0;
            }
            if (!isGooglePlayServicesAvailable()) {
                System.out.println(
                    "Warning: This Device does not support Google Play Services, Google Sign In will not be available");
                return 0;
            }
            int myLis = CoronaLua.REFNIL;

            // The listener is read from position 1 only.
            if (CoronaLua.isListener(L, 1, "googleSignIn")) {
                myLis = CoronaLua.newRef(L, 1);
            }

            final int myListener = myLis;
            signOutDispatch = new CoronaRuntimeTaskDispatcher(L);

            SharedPreferences sp = CoronaEnvironment.getCoronaActivity()
                .getSharedPreferences("GoogleAccountPrefs", Context.MODE_PRIVATE);
            String existingUserId = sp.getString("userId", null);

            // A stored userId decides whether the data is cleared and a success event is queued.
            if (existingUserId != null) {
                SharedPreferences.Editor editor = sp.edit();
                // Clears every key in the preferences file, so getCurrentUser and silentSignIn
                // then report no account.
                editor.clear();
                editor.apply();

                signOutDispatch.send(new CoronaRuntimeTask() {
                    public void executeUsing(CoronaRuntime runtime) {
                        LuaState L = runtime.getLuaState();
                        CoronaLua.newEvent(L, "googleSignIn");
                        L.pushBoolean(false);
                        L.setField(-2, "isError");
                        L.pushString("signed out");
                        L.setField(-2, "status");
                        try {
                            CoronaLua.dispatchEvent(L, myListener, 1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                // As in signOut, the failure event is dispatched at once on the calling thread,
                // before disconnect returns.
                CoronaLua.newEvent(L, "googleSignIn");
                L.pushString("not signed in");
                L.setField(-2, "error");
                L.pushBoolean(true);
                L.setField(-2, "isError");
                L.pushString("error");
                L.setField(-2, "status");
                try {
                    CoronaLua.dispatchEvent(L, myListener, 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return 0;
        }
    }

    /**
     * Lua getCurrentUser: reports the stored account like silentSignIn, but reads preferences on
     * the calling thread instead of the UI thread. It is the one entry point that does not check
     * Play Services first.
     */
    private class getCurrentUser implements NamedJavaFunction {

        @Override
        public String getName() {
            return "getCurrentUser";
        }

        @Override
        public int invoke(LuaState L) {
            int myLis = CoronaLua.REFNIL;

            // The listener is read from position 1 only.
            if (CoronaLua.isListener(L, 1, "googleSignIn")) {
                myLis = CoronaLua.newRef(L, 1);
            }

            final int myListener = myLis;
            signOutDispatch = new CoronaRuntimeTaskDispatcher(L);

            // Both outcome events go through this dispatcher.
            CoronaRuntimeTaskDispatcher myDispatch = new CoronaRuntimeTaskDispatcher(L);
            // Uses the application context, but the file name and mode match what signIn writes
            // through the activity, so the same stored values are read.
            SharedPreferences sp = CoronaEnvironment.getApplicationContext()
                .getSharedPreferences("GoogleAccountPrefs", Context.MODE_PRIVATE);
            final String email = sp.getString("email", null);
            final String userId = sp.getString("userId", null);
            final String idToken = sp.getString("idToken", null);
            final String photoUrl = sp.getString("photoUrl", null);
            final String displayName = sp.getString("displayName", null);
            final String givenName = sp.getString("givenName", null);
            final String familyName = sp.getString("familyName", null);
            final String serverAuthCode = sp.getString("serverAuthCode", null);

            final String scopesString = sp.getString("scopes", null);
            // A stored "a,b" becomes {"a","b"}, and a missing key becomes an empty table.
            final String[] scopesArray = scopesString != null ?
                scopesString.split(",") : new String[0];

            // Presence of userId alone decides between the "account data found" event and the
            // error event.
            if (userId != null) {
                myDispatch.send(new CoronaRuntimeTask() {
                    public void executeUsing(CoronaRuntime runtime) {
                        LuaState L = runtime.getLuaState();
                        CoronaLua.newEvent(L, "googleSignIn");

                        L.pushString("account data found");
                        L.setField(-2, "status");

                        // error
                        L.pushBoolean(false);
                        L.setField(-2, "isError");

                        // transfer data
                        L.pushString(email);
                        L.setField(-2, "email");

                        L.pushString(userId);
                        L.setField(-2, "userId");

                        L.pushString(idToken);
                        L.setField(-2, "idToken");

                        // Rebuilds the account from the stored email. The getToken call runs
                        // inside the task and blocks the Lua runtime thread until it finishes.
                        final Account account = new Account(email, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                        String token = "";
                        try {
                            token = GoogleAuthUtil.getToken(CoronaEnvironment.getApplicationContext(),
                                account, "oauth2:profile");
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (GoogleAuthException e) {
                            e.printStackTrace();
                        }

                        // When getToken fails, this is the empty string it was initialized with.
                        L.pushString(token);
                        L.setField(-2, "accessToken");
                        L.pushString(photoUrl);
                        L.setField(-2, "photoUrl");
                        L.pushString(displayName);
                        L.setField(-2, "displayName");
                        L.pushString(givenName);
                        L.setField(-2, "givenName");
                        L.pushString(familyName);
                        L.setField(-2, "familyName");

                        L.pushString(serverAuthCode != null ? serverAuthCode : "");
                        L.setField(-2, "serverAuthCode");

                        // Create scopes array
                        L.newTable(scopesArray.length, 0);
                        int scopesArrayIndex = L.getTop();
                        int i = 1;
                        for (String scope : scopesArray) {
                            L.pushString(scope);
                            L.rawSet(scopesArrayIndex, i++);
                        }
                        // -2 is the event table once the scopes table is on top.
                        L.setField(-2, "scopes");

                        try {
                            CoronaLua.dispatchEvent(L, myListener, 1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                // No stored userId: isError true, with status "account data not found".
                myDispatch.send(new CoronaRuntimeTask() {
                    public void executeUsing(CoronaRuntime runtime) {
                        LuaState L = runtime.getLuaState();
                        CoronaLua.newEvent(L, "googleSignIn");
                        L.pushBoolean(true);
                        L.setField(-2, "isError");
                        L.pushString("not signed in");
                        L.setField(-2, "error");
                        L.pushString("account data not found");
                        L.setField(-2, "status");
                        try {
                            CoronaLua.dispatchEvent(L, myListener, 1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            return 0;
        }
    }

    /**
     * Lua getFreshToken: returns nothing and dispatches no event on any path. It only prints a
     * message.
     */
    private class getFreshToken implements NamedJavaFunction {

        @Override
        public String getName() {
            return "getFreshToken";
        }

        @Override
        public int invoke(LuaState L) {
            if (!isGooglePlayServicesAvailable()) {
                System.out.println(
                    "Warning: This Device does not support Google Play Services, Google Sign In will not be available");
                return 0;
            }
            // Reached only when Play Services is available, and it still does no token work.
            System.out.println("Warning: This is not longer supported");
            return 0;
        }
    }
}
