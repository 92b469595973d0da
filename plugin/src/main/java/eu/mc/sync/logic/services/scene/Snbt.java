/*
 * Parses SNBT text into nested maps, lists and strings with one cursor that value(), compound(),
 * list() and the token readers advance in step. Scalars stay unconverted strings; integer() and
 * flag() interpret them on demand, and at() walks compounds by key.
 */
package eu.mc.sync.logic.services.scene;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Minimal SNBT parser: numbers and other bare tokens stay strings, and typed arrays lose their
 *  type prefix. */
final class Snbt {

	/**
	 * Caps the nesting of braces and brackets; deeper input throws, and parse() turns that into
	 * null.
	 */
	final static int MAX_DEPTH = 512;

	private final String text;
	/**
	 * Cursor into text shared by all readers; each reader leaves it just past what it consumed.
	 */
	private int at;
	private int depth;

	private Snbt(String text) {
		this.text = text;
	}

	/** The compound at the root, or null for anything else; never throws. */
	static Map<String, Object> parse(String raw) {
		if (raw == null) {
			return null;
		}
		try {
			Object value = new Snbt(raw).value();
			// Any RuntimeException, including reading past the end of truncated text, yields null;
			// a root that is a list, such as [1,2], also gives null.
			return value instanceof Map ? (Map<String, Object>) value : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private Object value() {
		skipBlank();
		char c = text.charAt(at);
		if (c == '{' || c == '[') {
			if (++depth > MAX_DEPTH) {
				throw new IllegalArgumentException("nested deeper than " + MAX_DEPTH);
			}
			Object nested = c == '{' ? compound() : list();
			depth--;
			return nested;
		}
		if (c == '"' || c == '\'') {
			return quoted();
		}
		return token();
	}

	private Map<String, Object> compound() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		at++;
		skipBlank();
		if (text.charAt(at) == '}') {
			at++;
			return map;
		}
		while (true) {
			skipBlank();
			char c = text.charAt(at);
			// A duplicate key keeps its last value, and the LinkedHashMap keeps key order.
			String key = c == '"' || c == '\'' ? quoted() : keyToken();
			skipBlank();
			expect(':');
			map.put(key, value());
			skipBlank();
			if (text.charAt(at) != ',') {
				break;
			}
			at++;
		}
		expect('}');
		return map;
	}

	private List<Object> list() {
		List<Object> list = new ArrayList<Object>();
		at++;
		skipBlank();
		// A typed-array prefix such as B; I; or L;
		if (at + 1 < text.length() && text.charAt(at + 1) == ';' && "BIL".indexOf(text.charAt(at)) >= 0) {
			at += 2;
		}
		skipBlank();
		if (text.charAt(at) == ']') {
			at++;
			return list;
		}
		while (true) {
			Object element = value();
			skipBlank();
			// Indexed list element: <index>:<value>
			if (text.charAt(at) == ':' && element instanceof String) {
				at++;
				element = value();
				skipBlank();
			}
			list.add(element);
			if (text.charAt(at) != ',') {
				break;
			}
			at++;
		}
		expect(']');
		return list;
	}

	private String quoted() {
		char quote = text.charAt(at++);
		StringBuilder out = new StringBuilder();
		while (true) {
			char c = text.charAt(at++);
			if (c == '\\') {
				// A backslash copies the next character literally, so 'it\'s' reads as it's.
				out.append(text.charAt(at++));
			} else if (c == quote) {
				break;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	private String token() {
		int start = at;
		// Reads up to a delimiter and trims, so 12b stays the string "12b" with its suffix.
		while (at < text.length() && ",}]:".indexOf(text.charAt(at)) < 0) {
			at++;
		}
		return text.substring(start, at).trim();
	}

	private String keyToken() {
		int start = at;
		while (text.charAt(at) != ':') {
			at++;
		}
		return text.substring(start, at).trim();
	}

	private void skipBlank() {
		while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
			at++;
		}
	}

	private void expect(char c) {
		if (text.charAt(at) != c) {
			throw new IllegalArgumentException("expected " + c + " at " + at);
		}
		at++;
	}

	/** Walks root by keys; null when a step is missing or not a compound. */
	static Object at(Map<String, Object> root, String... path) {
		// An empty path returns root itself.
		Object node = root;
		for (String key : path) {
			if (!(node instanceof Map)) {
				return null;
			}
			node = ((Map<String, Object>) node).get(key);
		}
		return node;
	}

	/** The integer a scalar token holds, type suffix allowed, or null when it holds none. */
	static Integer integer(Object value) {
		if (!(value instanceof String)) {
			return null;
		}
		String number = (String) value;
		// One trailing b, s or l suffix is dropped: "5b" gives 5, while "1.5f", "true" or a value
		// past int range gives null.
		if (!number.isEmpty() && "bBsSlL".indexOf(number.charAt(number.length() - 1)) >= 0) {
			number = number.substring(0, number.length() - 1);
		}
		try {
			return Integer.valueOf(number);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** True for the token "true" or a nonzero integer token. */
	static boolean flag(Object value) {
		// Example: "1b" is true, while "0b", "false" and null are false.
		if ("true".equals(value)) {
			return true;
		}
		Integer number = integer(value);
		return number != null && number.intValue() != 0;
	}
}
