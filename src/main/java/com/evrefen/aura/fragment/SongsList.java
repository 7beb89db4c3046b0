/*
 * Immutable holder for one track: the three strings are fixed in the constructor and only read
 * back. ChakraCardAdapter shows title and duration and passes path to Homepage.attachMusic.
 */
package com.evrefen.aura.fragment;

/** One chakra track: the card's title and duration, and its file name under assets/songs. */
public class SongsList {
    private final String title;
    private final String duration;
    private final String path;

    public SongsList(String title, String duration, String path) {
        this.title = title;
        this.duration = duration;
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public String getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }
}
