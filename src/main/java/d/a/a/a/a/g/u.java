/*
 * Enumerates three constants named for cache handling choices; no behavior is attached to them
 * here.
 */
package d.a.a.a.a.g;

public enum u {
    USE_CACHE,
    SKIP_CACHE_LOOKUP,
    IGNORE_CACHE_EXPIRATION

}
