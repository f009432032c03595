/*
 * Stand-in for com.ahnlab.enginesdk.OptionElement (outside code that is not served): the options the
 * device security engine is started with, built through its Builder. Only the members the app calls.
 */
package com.ahnlab.enginesdk;

public class OptionElement {

    final boolean useMemCheck;

    OptionElement(boolean useMemCheck) {
        this.useMemCheck = useMemCheck;
    }

    public static class Builder {

        private boolean useMemCheck = true;

        public Builder setUseMemCheck(boolean useMemCheck) {
            this.useMemCheck = useMemCheck;
            return this;
        }

        public OptionElement build() {
            return new OptionElement(useMemCheck);
        }
    }
}
