// Stand-in for the Facebook SDK's GameRequestDialog (com.facebook.share.widget), a sign-in
// service's friend picker. show starts LocalGameRequestActivity for result (request code 0xFAD1),
// where the player enters the friends' ids; the result comes back through
// CallbackManager.onActivityResult: RESULT_OK sends the request to the ids entered, any other
// result code cancels it.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestDialog {

    static final int REQUEST_CODE = 0xFAD1;

    private final Activity activity;
    /** Whether a request was shown and not yet answered. */
    private boolean pending;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.registerHandler(REQUEST_CODE, (resultCode, data) -> {
            // A result for no request shown here is not this dialog's.
            if (!pending) return false;
            pending = false;
            ArrayList<String> to = data == null ? null : data.getStringArrayListExtra(LocalGameRequestActivity.EXTRA_TO);
            if (resultCode == Activity.RESULT_OK && to != null) {
                callback.onSuccess(new Result(to));
            } else {
                callback.onCancel();
            }
            return true;
        });
    }

    public void show(GameRequestContent content) {
        pending = true;
        Intent intent = new Intent(activity, LocalGameRequestActivity.class)
                .putExtra(LocalGameRequestActivity.EXTRA_MESSAGE, content.getMessage());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static final class Result {
        private final List<String> recipients;

        Result(List<String> recipients) {
            this.recipients = recipients;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }
}
