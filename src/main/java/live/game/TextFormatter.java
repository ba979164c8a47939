/*
 * Replaces each regex match in a trimmed text with normalized whitespace and keeps the text
 * between matches unchanged. replaceMatches stores the matcher in a field, and for each find,
 * appendMatch copies the text up to the match and appendSpacing writes fixed pieces of two spaces
 * or a double newline. appendTail then adds the rest. lastIndex is never reset, so a second call
 * on the same instance starts copying from where the first one stopped.
 */
package live.game;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFormatter {
    private Matcher matcher;
    private String text;
    private int lastIndex;
    private int length;

    public TextFormatter(String t) {
        text = trim(t);
        length = text.length();
    }

    public String trim(String t) {
        int len = t.length();
        int st = 0;
        // Drops leading and trailing characters whose codes are at or below the space character,
        // so tabs, newlines and other control characters go too.
        while ((st < len) && (t.charAt(st) <= ' ' || t.charAt(st) <= '\n' || t.charAt(st) <= '\r')) {
            st++;
        }
        while ((st < len) && (t.charAt(len - 1) <= ' ' || t.charAt(len - 1) <= '\n' || t.charAt(len - 1) <= '\r')) {
            len--;
        }
        return ((st > 0) || (len < t.length())) ? t.substring(st, len) : t;
    }

    public String replaceMatches(String regex, String nullpointer) {
        Pattern p = Pattern.compile(regex);
        matcher = p.matcher(text);
        StringBuffer result = new StringBuffer(text.length());
        while (matcher.find()) {
            appendMatch(result, nullpointer);
        }
        return appendTail(result).toString();
    }

    public void appendMatch(StringBuffer r, String nullpoint) {
        // Must follow a successful matcher.find(). It copies the text from lastIndex to the match
        // start, then the replacement, then moves lastIndex past the match.
        r.append(text.substring(lastIndex, matcher.start()));
        appendSpacing(r, nullpoint);
        lastIndex = matcher.end();
    }

    public static String normalizeSpaces(String text, String regex, String replacement) {
        return text.replaceAll(regex, replacement);
    }

    private void appendSpacing(StringBuffer result, String nullpoint) {
        ArrayList<Integer> val = new ArrayList<>();
        String temp = matcher.group();
        for (int i = 0; i < temp.length(); i++) {
            char ch = temp.charAt(i);
            // Characters from the first set, such as space, tab and form feed, count as 1. Newline
            // and carriage return count as 2. Other characters are skipped.
            if ("/\f/\t  ".indexOf(ch) >= 0) {
                val.add(1);
            } else if ("/\n/\r".indexOf(ch) >= 0) {
                val.add(2);
            }
        }
        int type = 0;
        int startNum = 0;
        int spaceBigin = 0;
        int newLineBegin = 0;
        int startIndex = 0;
        for (; startIndex < val.size(); startIndex++) {
            if (startIndex == 0) {
                type = val.get(startIndex);
            }
            if (type == val.get(startIndex)) {
                if (val.get(startIndex) == 1) {
                    spaceBigin++;
                } else {
                    newLineBegin++;
                }
                startNum++;
            } else {
                break;
            }
        }
        int lastNum = 0;
        int spaceEnd = 0;
        int newLineEnd = 0;
        int endIndex = val.size() - 1;
        // lastNum ends as the index where the trailing run starts, or 0 if there is none. The loop
        // never reaches into the leading run.
        for (; endIndex >= startNum; endIndex--) {
            if (endIndex == val.size() - 1) {
                type = val.get(endIndex);
            }
            if (type == val.get(endIndex)) {
                if (val.get(endIndex) == 1) {
                    spaceEnd++;
                } else {
                    newLineEnd++;
                }
                lastNum = endIndex + 1;
            } else {
                break;
            }
        }

        int spaceMid = 0;
        int newLineMid = 0;
        int midIndex = startNum;
        // The update sets lastNum to the index just read, so the body runs at most once and judges
        // the middle by the first element after the leading run.
        for (; midIndex <= lastNum; lastNum = midIndex++) {
            if (midIndex == startNum) {
                type = val.get(midIndex);
            }
            if (type == val.get(midIndex)) {
                if (val.get(midIndex) == 1) {
                    spaceMid++;
                } else {
                    newLineMid++;
                }
            } else {
                break;
            }
        }

        // Example: space, space, newline, space ends up as two spaces, then a double newline for
        // the middle, then two spaces for the end.
        if (spaceBigin > 0) {
            result.append("  ");
        }
        if (newLineBegin > 0) {
            result.append("\n\n");
        }

        if (newLineEnd > 0) {
            result.append("\n\n");
        }

        if (newLineMid > 0 && newLineEnd == 0) {
            result.append("\n\n");
        }

        if (spaceEnd > 0) {
            result.append("  ");
        }

        if (spaceMid > 0 && spaceEnd == 0) {
            result.append("  ");
        }


    }

    public StringBuffer appendTail(StringBuffer result) {
        if (lastIndex < length) {
            result.append(text.substring(lastIndex, length));
        }
        return result;
    }
}
