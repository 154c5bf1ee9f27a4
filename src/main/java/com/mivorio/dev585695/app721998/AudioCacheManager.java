package com.mivorio.dev585695.app721998;

/**
 * Type of an audio cache owner. AudioCacheService is the one implementation; callers only hold
 * references of this type.
 */
public interface AudioCacheManager {
}
