/*
 * Empty package-private class with no members or behaviour.
 */
package com.elnolia.uploader.service;

class ServiceMarker{
}
