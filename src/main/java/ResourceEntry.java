/**
 * Holds an index, name and kind with copies of an int array and a String array; getInt and
 * getString read those copies by position, and both name checks use exact string equality.
 */
final class ResourceEntry {
	int index;
	String name;
	int[] ints;
	String[] strings;
	int kind;

	public ResourceEntry() {
		init(-1, null, null, null);
		kind = -1;
	}

	public ResourceEntry(
		int index, 
		String name, 
		int[] ints, 
		String[] strings, 
		int kind)
	{
		super();
		init(index, name, ints, strings);
		this.kind = kind;
	}

	private void init(
		int index, 
		String name, 
		int[] ints, 
		String[] strings)
	{
		this.index = index;
		this.name = name;
		copyInts(ints);
		copyStrings(strings);
	}

	private void copyInts(int[] source) {
		// A null source leaves the field null, so later reads need a non-null array at
		// construction; otherwise each element is copied.
		if (source != null) {
			ints = new int[source.length];
			for (int i = 0; i < ints.length; i++) {
				ints[i] = source[i];
			}
		}
	}

	private void copyStrings(String[] source) {
		if (source != null) {
			strings = new String[source.length];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = source[i];
			}
		}
	}

	public final int getInt(int i) {
		return ints[i];
	}

	public final String getString(int i) {
		return strings[i];
	}

	/**
	 * False for a null argument or name; matching needs exact string equality.
	 */
	public final boolean matchesName(String other) {
		return 
			other != null 
			&& name != null
			&& name.compareTo(other) == 0;
	}

	public final boolean matchesAnyName(String[] names) {
		// A null list, null entries or a null own name never match; the first exact match returns
		// true.
		for (int i = 0; names != null && i < names.length; i++) {
			if (name != null 
					&& names[i] != null
					&& name.compareTo(names[i]) == 0) {
				return true;
			}
		}
		return false;
	}
}
