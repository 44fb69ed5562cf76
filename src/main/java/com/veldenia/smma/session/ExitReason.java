/*
 * Why a recognition session ended. The parallel step keeps the reason declared last, so the
 * reasons run from the mildest, None, to the most serious.
 */
package com.veldenia.smma.session;

public enum ExitReason {
    None,
    Completed,
    SilenceTimedOut,
    TimedOut,
    Aborted,
    Perms,
    ProviderError,
    Error
}
