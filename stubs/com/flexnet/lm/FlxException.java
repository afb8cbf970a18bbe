// Stand-in for the FlexNet licence client (com.flexnet), which no registry serves: only the
// members the project calls (see shared deps.md and README.md, stubs/). Its server side always
// refuses: no activation succeeds, no licence is made, nothing passes a licence check.

package com.flexnet.lm;

/**
 * A failure reported by the licence client; the message says what failed.
 */
public class FlxException extends Exception {

    private static final long serialVersionUID = 1L;

    public FlxException(String message) {
        super(message);
    }
}
