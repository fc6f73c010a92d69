/*
 * Streams an entity's content through a ProgressOutputStream built from the context, the target
 * stream and the content length; the wrapper is created on the first writeTo and kept afterwards.
 */
package com.elnolia.uploader.util;

import android.content.Context;

import org.apache.http.entity.InputStreamEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProgressInputEntity extends InputStreamEntity {
	
	private Context context;
	private ProgressOutputStream progressStream;
	
	public ProgressInputEntity(InputStream content, long length, Context context) {
		super(content, length);
		
		this.context = context;		
	}
	
	@Override
	public void writeTo(OutputStream outstream) throws IOException	{
		
		if(progressStream==null){
			progressStream = new ProgressOutputStream(context, outstream, getContentLength());
		}
		
		super.writeTo(progressStream);
	}
}
