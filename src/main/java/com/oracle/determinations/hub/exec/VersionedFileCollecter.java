/*
 * Gathers files whose names carry a version from one or more directories and orders them by
 * version. Callers register each directory with a regex and the capture group holding the version,
 * then call collectFiles; it keeps versions within the range set by fromVersion and toVersion,
 * groups files by version, sorts the versions with VersionUtils.compare and flattens the groups
 * into one list. orderedVersions and orderedFiles stay null until collectFiles has run.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.util.VersionUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionedFileCollecter {
	private final Comparator<String> VERSION_COMPARATOR = new Comparator<String>() {
		@Override
		public int compare(String v1, String v2) {
			return VersionUtils.compare(v1, v2);
		}
	};
	
	private final String fromVersion;
	private final String toVersion;
	
	/**
	 * Each value holds the Pattern at index 0 and the Integer group index at index 1, read back by
	 * cast in collectFiles.
	 */
	private Map<File, Object[]> dirsAndPatterns = new HashMap<File, Object[]>();
	private Map<String, List<File>> filesByVersion = new HashMap<String, List<File>>();
	private List<String> orderedVersions;

	private List<File> orderedFiles;
	
	/**
	 * Set at the end of collectFiles; once true, addDirectory rejects further directories.
	 */
	private boolean collected = false;

	public VersionedFileCollecter(String fromVersion, String toVersion) {
		this.fromVersion = fromVersion;
		this.toVersion = toVersion;
	}
	
	public VersionedFileCollecter addDirectory(File dir, Pattern filePattern, int versionMatchIndex) {
		if(collected) throw new IllegalStateException("Cannot add a directory after collectFiles() has been called.");
		if(dirsAndPatterns.containsKey(dir)) throw new IllegalArgumentException(dir.getName() + " already added");
		// Group 0 is the whole match, so the version must come from a capture group numbered 1 or
		// higher, for example index 1 for a pattern like (\d+(\.\d+)*)_.*\.sql.
		if(versionMatchIndex < 1) throw new IllegalArgumentException("versionMatchIndex must be greater than 0");
		dirsAndPatterns.put(dir, new Object[]{filePattern, versionMatchIndex});
		return this;
	}	

	public Map<String, List<File>> getFilesByVersion() {
		return filesByVersion;
	}

	public List<String> getOrderedVersions() {
		return orderedVersions;
	}

	/**
	 * Throws IndexOutOfBoundsException when no file fell within the range, since the list is then
	 * empty.
	 */
	public String getLastVersion() {
		return orderedVersions.get(orderedVersions.size()-1);
	}

	public List<File> getOrderedFiles() {
		return orderedFiles;
	}

	public void collectFiles() {
		for (File dir : dirsAndPatterns.keySet()) {
			if (!dir.exists() || !dir.isDirectory()) {
				throw new RuntimeException("Directory " + dir.getAbsolutePath() + " does not exist");
			}

			final Pattern filePatern = (Pattern) dirsAndPatterns.get(dir)[0];
			final int versionIndex = (Integer) dirsAndPatterns.get(dir)[1];
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File f) {
					return filePatern.matcher(f.getName()).matches();
				}
			};
			for (File f : dir.listFiles(filter)) {
				String version = null;
				Matcher m = filePatern.matcher(f.getName());
				// The filter already required a full match, so this second match is there to
				// expose the version group.
				if (m.matches()) {
					version = m.group(versionIndex);
				} else {
					throw new RuntimeException("Error getting version from " + f.getName());
				}
				
				// A file is kept when isVersionOrLower(version, toVersion) holds and
				// isVersionOrHigher(fromVersion, version) does not; a null bound turns off that
				// side of the check.
				if(toVersion == null || VersionUtils.isVersionOrLower(version, toVersion)) {
					if(fromVersion == null || !VersionUtils.isVersionOrHigher(fromVersion, version)) {
						if (!filesByVersion.containsKey(version)) {
							filesByVersion.put(version, new ArrayList<File>());
						}
					
						filesByVersion.get(version).add(f);
					}
				}
			}
		}

		// Only versions are sorted; files sharing a version keep the order in which the HashMap
		// yielded directories and listFiles yielded files, neither of which is fixed.
		orderedVersions = new ArrayList<String>(filesByVersion.keySet());
		Collections.sort(orderedVersions, VERSION_COMPARATOR);
		
		orderedFiles = new ArrayList<File>();
		for (String version : orderedVersions) {
			for (File f : filesByVersion.get(version)) {
				orderedFiles.add(f);
			}
		}
		
		collected = true;
	}
}
