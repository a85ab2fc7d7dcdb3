/*
 * Keeps two mappings, URL to DownloadManager ID and ID to destination path, each held in a HashMap
 * and mirrored to its own private SharedPreferences file. Every write and removal updates both the
 * map and the file. Reads check the map first and fall back to the file, copying hits back into
 * the map, so tasks survive a restart of the process. URLs are keyed after a Uri.parse round trip,
 * and -1 or null marks an unknown entry.
 */
package nl.norrato.downloadmanagerplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class EBDTaskIDManager
{
	private static final String EBD_TASK_ID_SHARED_PREF = "ebd_task_id_shared_pref";
	private static final String EBD_DEST_PATH_SHARED_PREF = "ebd_dest_path_shared_pref";
	private HashMap<String, Long> _idMap = new HashMap<String,Long>();
	private HashMap<Long, String> _destPathMap = new HashMap<Long, String>();

	public EBDTaskIDManager () {

	}

	public void setTaskInfo (long taskID, String requestURLStr, String destFilePathStr) {
		setId(requestURLStr, taskID);
		setDestPath(taskID, destFilePathStr);
	}

	public void removeTaskInfo (String requestURLStr) {
		// The ID has to be read before the URL entry is removed, because the destination path is
		// stored under that ID.
		long taskID = getId(requestURLStr);
		if (taskID != -1) {
			removeId(requestURLStr);
			removeDestPath(taskID);
		}
	}

	/**
	 * Reverse lookup by scanning the entries, since the map is keyed by URL. A result found
	 * through the preference fallback is not copied into the map.
	 */
	public String getURLById (long taskID) {
		String requestURLStr = null;

		// containsValue boxes taskID to a Long, so it matches by value.
		if (_idMap.containsValue(taskID)) {
			for (Map.Entry<String, Long> entry : _idMap.entrySet()) {
				if (taskID == entry.getValue()) {
					requestURLStr = entry.getKey();
					break;
				}
			}
		} else {
			requestURLStr = getURLByIdFromSp(taskID);
		}

		return requestURLStr;
	}

	public String getDestPathByURL (String requestURLStr) {
		String destPath = null;

		long taskID = getId(requestURLStr);
		if (taskID != -1) {
			destPath = getDestPath(taskID);
		}

		return destPath;
	}

	public long getId (String requestURLStr) {
		long taskID = -1;

		// Uri.parse followed by toString gives the key form used for every URL key in this class.
		String urlKeyStr = Uri.parse(requestURLStr).toString();
		if (_idMap.containsKey(urlKeyStr)) {
			taskID = _idMap.get(urlKeyStr);
		} else {
			// A hit from the preferences is written back through setId, which also rewrites the
			// same preference entry.
			taskID = getIdFromSp(requestURLStr);
			if (taskID != -1) {
				setId(requestURLStr, taskID);
			}
		}
		return taskID;
	}

	public String getDestPath (long taskID) {
		String result = null;

		if (_destPathMap.containsKey(taskID)) {
			result = _destPathMap.get(taskID);
		} else {
			result = getDestPathFromSp(taskID);
			if (result != null) {
				setDestPath(taskID, result);
			}
		}
		return result;
	}

	private void setId (String requestURLStr, long taskID){
		String urlKeyStr = Uri.parse(requestURLStr).toString();
		_idMap.put(urlKeyStr, taskID);
		// commit writes to storage before returning, so the entry persists even if the process
		// ends right after.
		setIdToSp(requestURLStr, taskID);
	}

	private void setDestPath (final long taskID, final String destFilePathStr) {
		_destPathMap.put(taskID, destFilePathStr);
		setDestPathToSp(taskID, destFilePathStr);
	}

	private void removeId (String requestURLStr){
		String urlKeyStr = Uri.parse(requestURLStr).toString();
		_idMap.remove(urlKeyStr);
		removeIdFromSp(requestURLStr);
	}

	private void removeDestPath (long taskID) {
		_destPathMap.remove(taskID);
		removeDestPathFromSp(taskID);
	}

	// SharedPreferences
	private SharedPreferences getIdSharedPref () {
		// The preference file is opened through Unity's current activity on every call rather than
		// held in a field.
		return UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences(EBD_TASK_ID_SHARED_PREF, Context.MODE_PRIVATE);
	}

	private SharedPreferences getDestPathSharedPref () {
		return UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences(EBD_DEST_PATH_SHARED_PREF, Context.MODE_PRIVATE);
	}

	private String getURLByIdFromSp (long taskID) {
		String requestURLStr = null;
		SharedPreferences dlIdSpref = getIdSharedPref();
		Map<String, ?> idsMap = dlIdSpref.getAll();
		for(Map.Entry<String,?> entry : idsMap.entrySet()){
			// Values are read as Object and converted through their text, e.g. a stored 42L
			// becomes "42" and then 42.
			if (taskID == Long.parseLong(String.valueOf(entry.getValue()))) {
				requestURLStr = entry.getKey();
				break;
			}
		}
		return requestURLStr;
	}

	private long getIdFromSp (String requestURLStr) {
		String urlKeyStr = Uri.parse(requestURLStr).toString();
		SharedPreferences dlIdSpref = getIdSharedPref();
		return dlIdSpref.getLong(urlKeyStr, -1);
	}

	private String getDestPathFromSp (long taskID) {
		// Destination paths are keyed by the ID written as decimal text, e.g. 42 becomes "42".
		String taskIdStr = String.valueOf(taskID);
		SharedPreferences dlDestPathSpref = getDestPathSharedPref();
		return dlDestPathSpref.getString(taskIdStr, null);
	}

	private void setIdToSp (String requestURLStr, long taskID) {
		String urlKeyStr = Uri.parse(requestURLStr).toString();
		SharedPreferences dlIdSpref = getIdSharedPref();
		SharedPreferences.Editor editor = dlIdSpref.edit();
		editor.putLong(urlKeyStr, taskID);
		editor.commit();
	}

	private void setDestPathToSp (final long taskID, final String destFilePathStr) {
		String taskIDStr = String.valueOf(taskID);
		SharedPreferences dlDestPathSpref = getDestPathSharedPref();
		SharedPreferences.Editor editor = dlDestPathSpref.edit();
		editor.putString(taskIDStr, destFilePathStr);
		editor.commit();
	}

	private void removeIdFromSp(String requestURLStr) {
		String urlKeyStr = Uri.parse(requestURLStr).toString();
		SharedPreferences dlIdSpref = getIdSharedPref();
		SharedPreferences.Editor editor = dlIdSpref.edit();
		editor.remove(urlKeyStr);
		editor.commit();
	}

	private void removeDestPathFromSp(long taskID) {
		String taskIDStr = String.valueOf(taskID);
		SharedPreferences dlDestPathSpref = getDestPathSharedPref();
		SharedPreferences.Editor editor = dlDestPathSpref.edit();
		editor.remove(taskIDStr);
		editor.commit();
	}
}
