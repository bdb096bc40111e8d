package io.wellanor.wellanorSdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
