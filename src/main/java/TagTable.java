// Names of the WML 1.x tag tokens (WBXML code page 0, tokens 0x1C to 0x3F)
public final class TagTable {
	private static final String[] NAMES = { "a", "td", "tr", "table", "p",
			"postfield", "anchor", "access", "b", "big", "br", "card", "do",
			"em", "fieldset", "go", "head", "i", "img", "input", "meta", "noop",
			"prev", "onevent", "optgroup", "option", "refresh", "select",
			"small", "strong", null, "template", "timer", "u", "setvar", "wml" };

	static String getTagName(int tagId) {
		tagId -= 0x1C;
		if (tagId < 0 || tagId >= NAMES.length || NAMES[tagId] == null) {
			return "unknown";
		}
		return NAMES[tagId];
	}
}
