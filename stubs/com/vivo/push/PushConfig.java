/*
 * Stand-in for vivo's push SDK: the configuration that PushClient.initialize keeps.
 */
package com.vivo.push;

public final class PushConfig {
    private final boolean privacyStatementAgreed;

    private PushConfig(boolean privacyStatementAgreed) {
        this.privacyStatementAgreed = privacyStatementAgreed;
    }

    public static final class Builder {
        private boolean agreed;

        public Builder agreePrivacyStatement(boolean agreed) {
            this.agreed = agreed;
            return this;
        }

        public PushConfig build() {
            return new PushConfig(agreed);
        }
    }
}
