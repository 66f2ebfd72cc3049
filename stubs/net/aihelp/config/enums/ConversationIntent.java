// Stand-in for the AIHelp SDK's ConversationIntent (net.aihelp.config.enums): who answers a
// support conversation first.
package net.aihelp.config.enums;

public enum ConversationIntent {
    BOT_SUPPORT,
    HUMAN_SUPPORT
}
