// Stand-in for the AIHelp SDK's ConversationConfig (net.aihelp.config): how a support
// conversation starts (who answers, the human-support button, the welcome message).
package net.aihelp.config;

import net.aihelp.config.enums.ConversationIntent;

public final class ConversationConfig {

    private final ConversationIntent conversationIntent;
    private final boolean alwaysShowHumanSupportButtonInBotPage;
    private final String welcomeMessage;

    private ConversationConfig(ConversationIntent conversationIntent, boolean alwaysShowHumanSupportButtonInBotPage,
                               String welcomeMessage) {
        this.conversationIntent = conversationIntent;
        this.alwaysShowHumanSupportButtonInBotPage = alwaysShowHumanSupportButtonInBotPage;
        this.welcomeMessage = welcomeMessage;
    }

    public static final class Builder {
        private ConversationIntent conversationIntent = ConversationIntent.BOT_SUPPORT;
        private boolean alwaysShowHumanSupportButtonInBotPage;
        private String welcomeMessage;

        public Builder setConversationIntent(ConversationIntent conversationIntent) {
            this.conversationIntent = conversationIntent;
            return this;
        }

        public Builder setAlwaysShowHumanSupportButtonInBotPage(boolean always) {
            this.alwaysShowHumanSupportButtonInBotPage = always;
            return this;
        }

        public Builder setWelcomeMessage(String welcomeMessage) {
            this.welcomeMessage = welcomeMessage;
            return this;
        }

        public ConversationConfig build() {
            return new ConversationConfig(conversationIntent, alwaysShowHumanSupportButtonInBotPage, welcomeMessage);
        }
    }
}
