// Stand-in for the sign-in screen of Google Play services (com.google.android.gms.auth.api.signin):
// the activity GoogleSignInApi.getSignInIntent starts. There is no account to choose, so it
// answers RESULT_OK at once; GoogleSignInApi.getSignInResultFromIntent makes the local account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LocalSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
