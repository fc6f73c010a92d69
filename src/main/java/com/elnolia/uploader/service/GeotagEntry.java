package com.elnolia.uploader.service;

/**
 * One file waiting for a geotag; path and uuid are the pair passed to the database calls.
 */
class GeotagEntry {
    String path;
    final UploaderService service;
    String uuid;

    public GeotagEntry(UploaderService service, String path, String uuid) {
        this.service = service;
        this.path = path;
        this.uuid = uuid;
    }
}
