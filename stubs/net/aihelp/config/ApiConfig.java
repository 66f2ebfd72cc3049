// Stand-in for the AIHelp SDK's ApiConfig (net.aihelp.config): the support entrance to show and
// its welcome message.
package net.aihelp.config;

public final class ApiConfig {

    private final String entranceId;
    private final String welcomeMessage;

    private ApiConfig(String entranceId, String welcomeMessage) {
        this.entranceId = entranceId;
        this.welcomeMessage = welcomeMessage;
    }

    public String getEntranceId() {
        return entranceId;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public static final class Builder {
        private String entranceId;
        private String welcomeMessage;

        public Builder setEntranceId(String entranceId) {
            this.entranceId = entranceId;
            return this;
        }

        public Builder setWelcomeMessage(String welcomeMessage) {
            this.welcomeMessage = welcomeMessage;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(entranceId, welcomeMessage);
        }
    }
}
