/*
 * Guesses a MIME type from the text after the last dot of a path, e.g. "a/b.zip" looks up "zip";
 * it returns null when there is no dot.
 */
package nl.norrato.downloadmanagerplugin;

public class MimeType
{
	public static String getType(String filePath) {
		String suffix = getSuffix(filePath);
		if (suffix == null) {
			return null;
		}

		return new MimeTypeMap().get(suffix);
	}

	private static String getSuffix(String fileName) {
		String suffix = null;
		if (fileName != null) {
			int point = fileName.lastIndexOf(".");
			if (point != -1) {
				suffix = fileName.substring(point + 1);
			}
		}
		return suffix;
	}
}
