package com.example.helipass

/** What the next tag tap should do. */
enum class TapMode {
    /**
     * Constant order fixes ordinal values; reordering changes ordinal and compareTo results.
     */
    Inspect,
    Write,
    Read
}
