/*
 * Stand-in for com.ahnlab.enginesdk.rc.RootCheckElement (outside code that is not served): what a
 * rooting check is asked to look at (its scope and option flags), built through its Builder.
 */
package com.ahnlab.enginesdk.rc;

import android.content.Context;

public class RootCheckElement {

    final Context context;
    final int checkScope;
    final int options;

    RootCheckElement(Builder builder) {
        this.context = builder.context;
        this.checkScope = builder.checkScope;
        this.options = builder.options;
    }

    public static class Builder {

        private final Context context;
        private int checkScope;
        private int options;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCheckScope(int checkScope) {
            this.checkScope = checkScope;
            return this;
        }

        public Builder setOptions(int options) {
            this.options = options;
            return this;
        }

        public RootCheckElement build() {
            return new RootCheckElement(this);
        }
    }
}
