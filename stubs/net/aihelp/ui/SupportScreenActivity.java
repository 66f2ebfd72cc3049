// Stand-in for the AIHelp SDK's support screens (net.aihelp.ui): a plain screen that names the
// entrance AIHelpSupport.show asked for, the user it is for and the welcome message.
package net.aihelp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SupportScreenActivity extends Activity {

    public static final String EXTRA_ENTRANCE = "net.aihelp.extra.ENTRANCE";
    public static final String EXTRA_WELCOME = "net.aihelp.extra.WELCOME";
    public static final String EXTRA_USER_ID = "net.aihelp.extra.USER_ID";
    public static final String EXTRA_USER_NAME = "net.aihelp.extra.USER_NAME";
    public static final String EXTRA_SERVER_ID = "net.aihelp.extra.SERVER_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String entrance = getIntent().getStringExtra(EXTRA_ENTRANCE);
        String welcome = getIntent().getStringExtra(EXTRA_WELCOME);
        String userId = getIntent().getStringExtra(EXTRA_USER_ID);
        String userName = getIntent().getStringExtra(EXTRA_USER_NAME);
        String serverId = getIntent().getStringExtra(EXTRA_SERVER_ID);

        StringBuilder text = new StringBuilder("Support entrance ").append(entrance);
        if (userId != null) {
            text.append("\nUser ").append(userId);
            if (userName != null) text.append(" (").append(userName).append(')');
            if (serverId != null) text.append(", server ").append(serverId);
        }
        if (welcome != null) text.append("\n\n").append(welcome);

        TextView view = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setText(text);
        setTitle("Support " + entrance);
        setContentView(view);
    }
}
