/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.elnolia.uploader.service;

class Placeholder {}
