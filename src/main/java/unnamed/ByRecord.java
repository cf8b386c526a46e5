package unnamed;

import java.util.Vector;

/**
 * The attributes of one tag, in the order they were written: local name and value.
 */
public final class ByRecord {
	private Vector names = new Vector();

	private Vector values = new Vector();

	public final void addAttribute(String uri, String localName, String qName, String type, String value) {
		names.addElement(localName);
		values.addElement(value);
	}

	public final String getName(int index) {
		return (String) names.elementAt(index);
	}

	public final String getValue(int index) {
		return (String) values.elementAt(index);
	}

	/** Sets the value of the attribute at index; an index out of range is ignored. */
	public final void setValue(short index, String value) {
		if (index >= 0 && index < values.size()) {
			values.setElementAt(value, index);
		}
	}

	public final int size() {
		return names.size();
	}
}
