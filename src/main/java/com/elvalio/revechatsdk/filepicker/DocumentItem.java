package com.elvalio.revechatsdk.filepicker;

/**
 * Holds one document file's name, byte size, formatted date, path and icon label, and orders items
 * by name ignoring case.
 */
public class DocumentItem implements Comparable {

    private String name;
    private long size;
    private String date;
    private String path;
    private String icon;

    public DocumentItem(String name, long size, String date, String path, String icon) {
        this.name = name;
        this.size = size;
        this.date = date;
        this.path = path;
        this.icon = icon;
    }

    public int compareByName(DocumentItem other) {
        // A null own name throws IllegalArgumentException, and the other item's name must be
        // non-null as well or toLowerCase throws; for example "Report.pdf" and "report.PDF"
        // compare equal.
        if (this.name != null)
            return this.name.toLowerCase().compareTo(other.getName().toLowerCase());
        else
            throw new IllegalArgumentException();
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getDate() {
        return date;
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast, so comparing against anything but a DocumentItem throws
        // ClassCastException.
        return this.compareByName((DocumentItem) o);
    }

    public String getPath() {
        return path;
    }
}
