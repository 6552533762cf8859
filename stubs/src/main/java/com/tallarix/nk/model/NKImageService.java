/*
 * Stand-in for the NK library's NKImageService: maps device family and type numbers to icon URLs.
 */
package com.tallarix.nk.model;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NKImageService
{
	private final Map<String, URL> images = new ConcurrentHashMap<>();

	public void registerImageForType(int family, int type, URL url)
	{
		if (url != null) {
			images.put(family + "/" + type, url);
		}
	}

	/** The registered icon, or null when none. */
	public URL getImageFor(int family, int type)
	{
		return images.get(family + "/" + type);
	}
}
