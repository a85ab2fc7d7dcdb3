/*
 * Maps file suffixes, without the dot and in lower case, to MIME types: twelve entries, with jpg
 * and jpeg both giving image/jpeg, and null for any other key.
 */
package nl.norrato.downloadmanagerplugin;

import java.util.HashMap;

public class MimeTypeMap extends HashMap<String, String>
{
	public MimeTypeMap () {
		put("zip", "application/zip");
		put("png", "image/png");
		put("jpg", "image/jpeg");
		put("jpeg", "image/jpeg");
		put("gif", "image/gif");
		put("mp3", "audio/mpeg");
		put("ogg", "audio/ogg");
		put("wav", "audio/wav");
		put("mp4", "video/mp4");
		put("txt", "text/plain");
		put("json", "application/json");
		put("xml", "application/xml");
	}
}
