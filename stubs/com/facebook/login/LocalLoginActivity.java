// Stand-in for the Facebook SDK's login screen (com.facebook.login): the activity
// LoginManager.logInWithReadPermissions starts. There is no account to choose, so it answers
// RESULT_OK at once; LoginManager makes the local user's token from that result.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LocalLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
