/*
 * Mutable record of one file's name, path, size and video properties (frame size, frame rate,
 * bitrate), with public fields read and written directly.
 */
package com.jalvoro.javaclient;

public class FileInfo {
    public String name = "";
    public String extension = "";
    public String path;
    public int flags;
    public long length;
    public String description;
    public int mode;
    public int width;
    public int index;
    public int count;
    public String targetName = "";
    public VideoSize videoSize = new VideoSize();
    public int fps;
    public int fpsFraction;
    public long kbps;
    public String bitrate;
    public int updateState;
    public String portLabel;

    /**
     * Clears the names and video values and sets updateState to 1. path, flags, length,
     * description, index and count are left unchanged, and the existing VideoSize object is reused
     * rather than replaced.
     */
    public void reset() {
        this.updateState = 1;
        this.name = "";
        this.extension = "";
        this.targetName = "";
        VideoSize videoSize = this.videoSize;
        VideoSize videoSize2 = this.videoSize;
        this.videoSize.height = 0;
        videoSize2.offset = 0;
        videoSize.width = 0;
        this.fps = 0;
        this.kbps = 0L;
        this.bitrate = "0";
    }
}
