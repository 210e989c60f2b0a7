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
    public String volumeLabel = "";
    public VideoSize times = new VideoSize();
    public int dosTime;
    public int dosDate;
    public long modifiedTime;
    public String sizeText;
    public int state;

    public void reset() {
        this.state = 1;
        this.name = "";
        this.extension = "";
        this.volumeLabel = "";
        VideoSize videoSize = this.times;
        VideoSize videoSize2 = this.times;
        this.times.height = 0;
        videoSize2.offset = 0;
        videoSize.width = 0;
        this.dosTime = 0;
        this.modifiedTime = 0L;
        this.sizeText = "0";
    }
}
