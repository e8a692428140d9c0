/*
 * Holds one song's tags and where it is found: id and external together give the row in a
 * MediaStore audio collection.
 */
package com.pellania.imagestovideo;

/**
 * One audio row of the MediaStore: what the song list shows, and where the song is.
 */
public final class SongItem {

    public String title, artist, album;
    /**
     * Each flag is set on its own, so a song can carry more than one.
     */
    public boolean isRingtone, isMusic, isAlarm, isNotification;
    public long id;
    /** True for external storage, false for internal. */
    public boolean external;

    public SongItem(String title, String artist, String album, boolean isRingtone, boolean isMusic,
                    boolean isAlarm, boolean isNotification, long id, boolean external) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.isRingtone = isRingtone;
        this.isMusic = isMusic;
        this.isAlarm = isAlarm;
        this.isNotification = isNotification;
        this.id = id;
        this.external = external;
    }
}
