package com.calretro.rmisubstitute;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
* The kind of link to a neighbouring device. Each has a letter; a set of kinds is written as
* its letters (PARENT and CHILD: "PC").
*/
public enum RmiPeerType {
	PARENT('P'), CHILD('C'), BACKUP_SOURCE('B'), BACKUP_TARGET('B'), MEDIA_CREATOR('M');

	public static final Set<RmiPeerType> PC = Collections.unmodifiableSet(EnumSet.of(PARENT, CHILD));
	public static final Set<RmiPeerType> PM = Collections.unmodifiableSet(EnumSet.of(PARENT, MEDIA_CREATOR));
	public static final Set<RmiPeerType> PCB = Collections.unmodifiableSet(EnumSet.of(PARENT, CHILD, BACKUP_SOURCE, BACKUP_TARGET));

	private final char letter;

	RmiPeerType(char letter) { this.letter = letter; }

	/**
	* @return the letters of the set, each once ("" for null or empty). Never null.
	*/
	public static String setToString(Set<RmiPeerType> set)
	{
		StringBuilder sb = new StringBuilder();
		if (set != null)
			for (RmiPeerType t : set)
				if (sb.indexOf(String.valueOf(t.letter)) < 0) sb.append(t.letter);
		return sb.toString();
	}

	/**
	* @return every kind whose letter is in the string (empty for null).
	*/
	public static Set<RmiPeerType> stringToSet(String str)
	{
		EnumSet<RmiPeerType> set = EnumSet.noneOf(RmiPeerType.class);
		if (str != null)
			for (RmiPeerType t : values())
				if (str.indexOf(t.letter) >= 0) set.add(t);
		return set;
	}
}
