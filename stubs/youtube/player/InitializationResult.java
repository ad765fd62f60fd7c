// Stand-in for the YouTube Android Player API's YouTubeInitializationResult; the stand-in never fails.
package player;

public enum InitializationResult {
}
