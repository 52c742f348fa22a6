/*
 * Stand-in for MSAL Android's PublicClientApplication (an AAR not served here). Azure AD sign-in is a
 * sign-in service, so: the app object is made from the JSON config file (it must hold a client_id);
 * interactive signIn asks for the account name in a dialog, as the sign-in page would, and succeeds with
 * that account; the one account is kept in the app's preferences until signOut.
 */
package com.microsoft.identity.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.EditText;

import com.microsoft.identity.client.exception.MsalException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PublicClientApplication implements ISingleAccountPublicClientApplication {
    private static final String ACCOUNT = "account";
    private final SharedPreferences store;

    private PublicClientApplication(Context context) {
        store = context.getSharedPreferences("com.microsoft.identity.client.account", Context.MODE_PRIVATE);
    }

    public static void createSingleAccountPublicClientApplication(Context context, File configFile,
            ISingleAccountApplicationCreatedListener listener) {
        try {
            JSONObject config = new JSONObject(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
            // Only client_id is checked here; real MSAL also validates other settings, such as the
            // redirect URI.
            if (config.optString("client_id").isEmpty())
                throw new IllegalArgumentException("client_id is missing");
        } catch (Exception e) {
            listener.onError(new MsalException("Invalid configuration file " + configFile + ": " + e.getMessage()));
            return;
        }
        listener.onCreated(new PublicClientApplication(context));
    }

    @Override
    public void getCurrentAccountAsync(CurrentAccountCallback callback) {
        // Answers at once on the calling thread and never calls onAccountChanged, unlike real
        // MSAL.
        callback.onAccountLoaded(account(store.getString(ACCOUNT, null)));
    }

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
        final EditText name = new EditText(activity);
        name.setHint("Account (name@domain)");
        if (loginHint != null)
            name.setText(loginHint);
        new AlertDialog.Builder(activity)
                .setTitle("Sign in")
                .setView(name)
                .setCancelable(false)
                .setPositiveButton("Sign in", (dialog, which) -> {
                    String username = name.getText().toString().trim();
                    // A blank name counts as a cancel; no sign-in page is involved.
                    if (username.isEmpty()) {
                        callback.onCancel();
                        return;
                    }
                    store.edit().putString(ACCOUNT, username).apply();
                    String token = token(username, scopes);
                    callback.onSuccess(() -> token);
                })
                .setNegativeButton("Cancel", (dialog, which) -> callback.onCancel())
                .show();
    }

    @Override
    public void signOut(SignOutCallback callback) {
        store.edit().remove(ACCOUNT).apply();
        callback.onSignOut();
    }

    private static IAccount account(String username) {
        return username == null ? null : () -> username;
    }

    /** An unsigned token in the usual three-part form; its payload names the account (upn). */
    private static String token(String username, String[] scopes) {
        try {
            JSONObject payload = new JSONObject().put("upn", username).put("scp", new JSONArray(scopes));
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                    + Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), flags) + ".";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
