/*
 * Helpers for pixel-measured text and simple string formats. wrapText splits text at newlines and
 * measures each segment with the Font. Any segment wider than the limit goes to wrapLine, which
 * breaks at the last tab or else just before the character that overflows. The other methods split
 * comma- or dash-separated strings, pull text between markers or tags, strip characters and
 * convert string arrays to numbers.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextUtil {
	public static String[] wrapText(String text, Font font, int width, int minWidth) {
		// Non-positive widths skip wrapping and return the text as a single line.
		if (width <= 0 || minWidth <= 0) {
			return new String[] { text };
		}
		boolean hasMultiLine = text.indexOf('\n') != -1;
		if (font.stringWidth(text) <= width && !hasMultiLine) {
			return new String[] { text };
		}
		char[] chars = null;
		ObjectList result = new ObjectList();
		if (!hasMultiLine) {
			wrapLine(text, font, width, minWidth, result);
		} else {
			chars = text.toCharArray();
			char c = ' ';
			int startIdx = 0;
			int i = 0;
			for (; i < chars.length; i++) {
				// A segment ends at each newline, which it leaves out, or at the last character,
				// which it keeps. Example: "ab\ncd" checks "ab" against width and "cd" against
				// minWidth.
				if ((c = chars[i]) == '\n' || i == chars.length - 1) {
					String line = null;
					if (i == chars.length - 1) {
						line = new String(chars, startIdx, i + 1 - startIdx);
					} else {
						line = new String(chars, startIdx, i - startIdx);
					}
					if (font.stringWidth(line) <= width) {
						result.add(line);
					} else {
						wrapLine(line, font, width, minWidth, result);
					}
					startIdx = i + 1;
					// every line after the first uses the second width
					width = minWidth;
				}
			}
			// c holds the last character scanned, so text ending in a newline gets an empty final
			// line.
			if (c == '\n') {
				result.add("");
			}
		}
		String[] wrapped = new String[result.size()];
		return (String[]) result.toArray(wrapped);
	}

	private static void wrapLine(String text, Font font, int width, int minWidth, ObjectList out) {
		char[] chars = text.toCharArray();
		int lineStart = 0;
		int splitPos = -1;
		int splitWidth = 0;
		int lineWidth = 0;
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			lineWidth += font.charWidth(c);
			if (c == '\n') {
				out.add(new String(chars, lineStart, i - lineStart));
				splitPos = -1;
				lineStart = i + 1;
				lineWidth = 0;
				width = minWidth;
				i = lineStart;
			} else if (lineWidth >= width && i > 0) {
				if (splitPos == -1) {
					out.add(new String(chars, lineStart, i - lineStart));
					lineStart = i;
					lineWidth = 0;
					i--;
				} else {
					// break at the last tab and carry the rest over
					lineWidth -= splitWidth;
					// Example with 10-pixel characters and width 35: in "a\tbcd", "c" brings the
					// sum to 40, so "a" is emitted and the 20 pixels counted through the tab are
					// subtracted, leaving 20 for "bc".
					out.add(new String(chars, lineStart, splitPos - lineStart));
					lineStart = splitPos + 1;
					splitPos = -1;
				}
				width = minWidth;
			} else if (c == '\t') {
				splitPos = i;
				splitWidth = lineWidth;
			}
		}
		out.add(new String(chars, lineStart, chars.length - lineStart));
	}

	public static String substringBetween(String text, String start, String end) {
		int first = text.indexOf(start);
		// A missing start marker gives an empty string, and a missing end marker takes the text to
		// its end.
		if (first == -1) {
			return "";
		}
		first += start.length();
		int last = text.indexOf(end, first);
		if (last == -1) {
			last = text.length();
		}
		return text.substring(first, last);
	}

	// format: "count,item1,item2,..."
	public static String[] splitCounted(String text, char delimiter) {
		if (text == null || text.indexOf(',') == -1) {
			return null;
		}
		int count = 0;
		int end = 0;
		// The leading number sets the item count, and Integer.parseInt throws
		// NumberFormatException if it is not numeric. Items past the count are ignored. Example:
		// "2,x,y" gives {"x","y"}, and a count of 0 gives null.
		count = Integer.parseInt(text.substring(0, text.indexOf(',')));
		if (count == 0) {
			return null;
		}
		String[] result = new String[count];
		int start = text.indexOf(',') + 1;
		for (int i = 0; i < result.length; i++) {
			if ((end = text.indexOf(',', start)) == -1) {
				end = text.length();
			}
			result[i] = text.substring(start, end);
			start = end + 1;
		}
		return result;
	}

	public static String[] splitByDash(String text, char delimiter) {
		if (text == null || text.indexOf('-') == -1) {
			return null;
		}
		int pos = 0;
		ObjectList parts = new ObjectList(5, 5);
		int end = 0;
		while ((end = text.indexOf('-', pos)) >= 0) {
			parts.add(text.substring(pos, end));
			pos = end + 1;
		}
		// Leading and inner empty pieces are kept, but a trailing one is not: "a--b-" gives
		// {"a","","b"}.
		if (pos < text.length()) {
			parts.add(text.substring(pos));
		}
		String[] result = new String[parts.size()];
		parts.toArray(result);
		return result;
	}

	public static String[] splitByComma(String text, char delimiter) {
		if (text == null) {
			return null;
		}
		int count = 0;
		int pos = 0;
		while (true) {
			pos = text.indexOf(',', pos);
			// A comma at index 0 also stops the count, so ",a" gives null. Otherwise count ends as
			// the number of fields, and fewer than two gives null. Example: "a," gives {"a",""}.
			if (pos <= 0) {
				break;
			}
			pos++;
			count++;
		}
		count += 1;
		if (count < 2) {
			return null;
		}
		String[] result = new String[count];
		int start = 0;
		int end = 0;
		for (int i = 0; i < result.length; i++) {
			if ((end = text.indexOf(',', start)) == -1) {
				end = text.length();
			}
			result[i] = text.substring(start, end);
			start = end + 1;
		}
		return result;
	}

	public static String removeChars(String str, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			StringBuffer buf = new StringBuffer(str);
			int removed = 0;
			// Positions come from the unchanged str while buf shrinks, so each delete is shifted
			// left by the count already removed. Example: "a-b-c" deletes at 1, then 3-1=2.
			for (int pos = 0; (pos = str.indexOf(c, pos)) != -1; pos++) {
				buf.delete(pos - removed, pos - removed + 1);
				removed++;
			}
			str = buf.toString();
		}
		return str;
	}

	public static String getTagContent(String str, String tag) {
		if (str == null) {
			return "";
		}
		StringBuffer openTag = new StringBuffer();
		openTag.append('<');
		openTag.append(tag);
		openTag.append('>');
		// Only the first occurrence of the tag is used: ("<n>5</n>", "n") gives "5".
		return substringBetween(str, openTag.toString(), "</" + tag + '>');
	}

	public static byte[] toByteArray(String[] strs) {
		if (strs == null) {
			return null;
		}
		byte[] result = new byte[strs.length];
		for (int i = 0; i < strs.length; i++) {
			// byteValue keeps the low eight bits, so "200" becomes -56.
			result[i] = Integer.valueOf(strs[i]).byteValue();
		}
		return result;
	}

	public static int[] toIntArray(String[] strs) {
		if (strs == null) {
			return null;
		}
		int[] result = new int[strs.length];
		for (int i = 0; i < strs.length; i++) {
			result[i] = Integer.parseInt(strs[i]);
		}
		return result;
	}
}
