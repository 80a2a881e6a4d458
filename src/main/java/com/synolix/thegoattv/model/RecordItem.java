/*
 * Carries one recording's seven texts, all set once in the constructor and only read afterwards;
 * length and date are plain strings, so any parsing or formatting of them happens in the caller.
 */
package com.synolix.thegoattv.model;

public class RecordItem {
    private final String id, title, path, stream, status, length, date;

    public RecordItem(String id, String title, String path, String stream, String status, String length, String date) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.stream = stream;
        this.status = status;
        this.length = length;
        this.date = date;
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getPath() { return path; }
    public String getStream() { return stream; }
    public String getStatus() { return status; }
    public String getLength() { return length; }
    public String getDate() { return date; }
}
