// Stand-in for the AIHelp SDK's OnAIHelpInitializedCallback (net.aihelp.ui.listener): told whether
// the support service started.
package net.aihelp.ui.listener;

public interface OnAIHelpInitializedCallback {
    void onAIHelpInitialized(boolean isSuccess, String message);
}
