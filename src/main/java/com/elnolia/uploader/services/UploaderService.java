package com.elnolia.uploader.services;

/**
 * The upload worker base under the name the Flickr uploader uses.
 */
public abstract class UploaderService extends BaseUploadService {
    protected UploaderService(String name) {
        super(name);
    }
}
