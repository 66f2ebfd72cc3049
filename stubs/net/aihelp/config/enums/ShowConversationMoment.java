// Stand-in for the AIHelp SDK's ShowConversationMoment (net.aihelp.config.enums): when the FAQ
// pages offer a conversation.
package net.aihelp.config.enums;

public enum ShowConversationMoment {
    AFTER_MARKING_UNHELPFUL,
    ALWAYS
}
