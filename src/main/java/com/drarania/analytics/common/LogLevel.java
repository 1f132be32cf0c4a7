/*
 * Log verbosity levels, from DEBUG up to SILENCE, passed in through AnalyzeParams.
 */
package com.drarania.analytics.common;

public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
    SILENCE
}
