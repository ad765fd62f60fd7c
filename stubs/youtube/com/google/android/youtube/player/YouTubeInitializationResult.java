// Stand-in for the YouTube Android Player API's YouTubeInitializationResult; the stand-in never fails.
package com.google.android.youtube.player;

/**
 * Empty here; the real enum lists initialization outcomes.
 */
public enum YouTubeInitializationResult {
}
