package com.mivorio.dev137436.app215996;

/**
 * A pending request to the cache service. The screens only hold one in a field, which they clear
 * when the cache service disconnects; nothing in the app makes one yet.
 */
public class CacheHelper {
}
