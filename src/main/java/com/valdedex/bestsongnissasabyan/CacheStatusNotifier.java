package com.valdedex.bestsongnissasabyan;

/**
 * Marks a component that reports the status changes of its cache items, as AudioCacheService
 * does with its STATUS_CHANGE broadcasts.
 */
public interface CacheStatusNotifier {
}
