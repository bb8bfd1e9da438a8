/*
 * Holds the app's fixed value sets: a list of supported language codes and nested enums for
 * content type, refresh interval, playback state, sort order and rotation. The class has only
 * static members and nested types.
 */
package jp.co.draratro.ts.lspxp1.util;

import java.util.Arrays;
import java.util.List;

/**
 * Enumeration definitions.
 */
public abstract class AppEnums {
    /**
     * Built by Arrays.asList, so the list has a fixed size: add or remove throws, while set can
     * still replace an element in place.
     */
    public static final List supportedLanguages = Arrays.asList("ta", "ms", "fil", "th", "vi", "ko");

    /**
     * Content type
     */
    public enum ContentType {
        None,
        Text,
        Audio,
        Video,
        Image
    }

    /**
     * Refresh interval
     */
    public enum RefreshInterval {
        /**
         * AppGlobals starts with Invalid here and in SortOrder, until a value is set.
         */
        Second_10,
        Minute_5,
        Minute_15,
        Minute_30,
        Hour_1,
        Hour_12,
        Custom,
        Day_1,
        Invalid
    }

    /**
     * Playback state
     */
    public enum PlaybackState {
        None,
        Playing,
        Pause,
        PlayResume,
        Stop
    }

    /**
     * Sort direction
     */
    public enum SortOrder {
        Descending,
        Ascending,
        Random,
        Invalid
    }

    /**
     * Rotation
     */
    public enum Rotation {
        None,
        Rotate_90,
        Rotate_180,
        Rotate_270
    }
}
