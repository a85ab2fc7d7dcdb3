package nl.norrato.downloadmanagerplugin;

import java.util.Map;

public class MimeType
{
	public static String getType(String filePath) {
		String suffix = getSuffix(filePath);
		if (suffix == null) {
			return null;
		}

		Map<String, String> mimeTypeMap = new MimeTypeMap();
		String type = mimeTypeMap.get(suffix);
		return type;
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
