package com.model;

/**
 * A media file delivered by MediaListCallback.
 */
public class MediaFile {
}
