package com.elnolia.uploader.service;

/**
 * One file waiting for a geotag; path and name are the pair passed to the database calls.
 */
class GeotagEntry {
    String path;
    final UploaderService service;
    String name;

    public GeotagEntry(UploaderService service, String path, String name) {
        this.service = service;
        this.path = path;
        this.name = name;
    }
}
