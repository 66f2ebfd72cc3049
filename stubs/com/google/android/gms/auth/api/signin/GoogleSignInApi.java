// Stand-in for Google Play services' GoogleSignInApi (com.google.android.gms.auth.api.signin): a
// local sign-in service. getSignInIntent starts LocalSignInActivity, which answers at once; the
// result then succeeds as the device's local account (GoogleSignInAccount.fromDevice). It fails or
// is cancelled only when a test in this package sets {@link #nextFailure}.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {

    static final int SIGN_IN_FAILED = 12500;
    static final int SIGN_IN_CANCELLED = 12501;

    /**
     * Test hook: when not 0, the next sign-in result fails with this status code
     * (SIGN_IN_FAILED or SIGN_IN_CANCELLED); it is used once. Main code never sets it.
     */
    static volatile int nextFailure;

    /** The sign-in started by getSignInIntent and not yet answered. */
    private Context pendingContext;
    private GoogleSignInOptions pendingOptions;

    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        Context context = client.getContext();
        GoogleSignInOptions options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        synchronized (this) {
            pendingContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            pendingOptions = options != null ? options : GoogleSignInOptions.DEFAULT_SIGN_IN;
        }
        return new Intent(context, LocalSignInActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) return null;
        Context context;
        GoogleSignInOptions options;
        synchronized (this) {
            context = pendingContext;
            options = pendingOptions;
            pendingContext = null;
            pendingOptions = null;
        }
        int failure = nextFailure;
        nextFailure = 0;
        if (failure != 0) {
            String message = failure == SIGN_IN_CANCELLED ? "Sign-in was cancelled." : "Sign-in failed.";
            return new GoogleSignInResult(new Status(failure, message), null);
        }
        if (context == null) {
            return new GoogleSignInResult(new Status(SIGN_IN_FAILED, "No sign-in was started."), null);
        }
        return new GoogleSignInResult(new Status(0, null), GoogleSignInAccount.fromDevice(context, options));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        synchronized (this) {
            pendingContext = null;
            pendingOptions = null;
        }
        return new PendingResult<>(new Status(0, null));
    }
}
