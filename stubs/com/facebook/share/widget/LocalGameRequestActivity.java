// Stand-in for the Facebook SDK's game request screen (com.facebook.share.widget): the activity
// GameRequestDialog.show starts. It shows the request's message and a field for the friends' ids
// (separated by commas); Send answers RESULT_OK with the ids entered, Cancel answers
// RESULT_CANCELED.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class LocalGameRequestActivity extends Activity {

    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_TO = "to";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        final EditText friends = new EditText(this);
        friends.setHint("Friends' ids, separated by commas");
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(v -> {
            ArrayList<String> to = new ArrayList<>();
            for (String id : friends.getText().toString().split(",")) {
                if (!id.trim().isEmpty()) to.add(id.trim());
            }
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_TO, to));
            finish();
        });
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(message);
        layout.addView(friends);
        layout.addView(send);
        layout.addView(cancel);
        setContentView(layout);
    }
}
