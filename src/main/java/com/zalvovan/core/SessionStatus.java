package com.zalvovan.core;

public enum SessionStatus {
    NONE,
    INITIALIZING,
    INITIALIZED,
    SIGNIN_COMPLETE;

    public int compare(SessionStatus other) {
        return ordinal() - other.ordinal();
    }
}
