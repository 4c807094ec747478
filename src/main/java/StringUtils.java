/*
 * Static text helpers with no shared state. split cuts a string at every occurrence of a
 * delimiter. wrapText breaks text into lines that fit a pixel width, using GameCanvas character
 * widths. decodeUtf8 turns UTF-8 bytes into a String by hand.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/***************************************************************************
 * StringUtils
 * 
 * Все для работы со строками
 * 
 ***************************************************************************/
public final class StringUtils {

    /** Разбивает строку по разделителю */
    public static String[] split(String text, String delimiter) {
        // Adds the piece before each delimiter, and the remainder is always appended. So "a,,b"
        // split on "," gives a, an empty string and b, and input without the delimiter gives one
        // element.
        Vector vector = new Vector();
        int i = 0;
        int j = 0;
        while (j > -1) {
            if ((j = text.indexOf(delimiter, i)) >= i) {
                vector.addElement(text.substring(i, j));
                i = j + delimiter.length();
            }
        }
        vector.addElement(text.substring(i, text.length()));
        String[] pieces = new String[vector.size()];
        for (int k = 0; k < pieces.length; k++) {
            pieces[k] = (String) vector.elementAt(k);
        }
        return pieces;
    }

    /** Метод разбиения строки на линии при превышении максимальной длины */
    public static String[] wrapText(GameCanvas gameCanvas, Font font, String input, int maxWidth) {
        String[] lines = new String[0];
        // A null font or a null or empty input yields an empty array. Any exception while wrapping
        // yields a single line holding the exception's message.
        if (font != null && input != null && !input.equals("")) {
            try {
                int lineCount = 1;
                // After the leading 0, each entry is the index of the last character of a finished
                // line. Line k then spans entry k + 1 through entry k+1, and the first line starts
                // at 0.
                Vector lineBreaks = new Vector();
                lineBreaks.addElement(new Integer(0));
                int currentWidth = 0;
                char[] characters = input.toCharArray();
                int lineStartIndex = 0;
                int previousWidth = 0;
                int i;
                for (i = 0; i < characters.length; i++) {
                    int charWidth = GameCanvas.charWidth(characters[i], font);
                    // A real newline and the two-character backslash-n marker both end the line
                    // just before them. The second loop later skips that marker at the start of
                    // the next line.
                    if (characters[i] == '\n') {
                        lineBreaks.addElement(new Integer(i - 1));
                        lineCount++;
                        currentWidth = 0;
                        previousWidth = 0;
                        lineStartIndex = i + 1;
                    } else if (characters[i] == '\\' && i + 1 < characters.length && characters[i + 1] == 'n') {
                        lineBreaks.addElement(new Integer(i - 1));
                        lineCount++;
                        currentWidth = 0;
                        previousWidth = 0;
                        i++;
                        lineStartIndex = i + 1;
                    } else if (currentWidth + charWidth > maxWidth) {
                        // If a break point was seen on this line, the line ends at that character
                        // and the carried width covers what followed it plus the current
                        // character. Otherwise the line is cut at i.
                        if (previousWidth > 0) {
                            // Перенос по последнему разделителю
                            lineBreaks.addElement(new Integer(lineStartIndex));
                            currentWidth = currentWidth + charWidth - previousWidth;
                            previousWidth = 0;
                        } else {
                            lineBreaks.addElement(new Integer(i));
                            currentWidth = 0;
                            previousWidth = 0;
                            lineStartIndex = i + 1;
                        }
                        lineCount++;
                    } else {
                        // Space, hyphen, tab and every character above 255 count as break points,
                        // except at index 0. previousWidth records the width reached before that
                        // character.
                        if (((characters[i] & 65280) > 0 || characters[i] == ' ' || characters[i] == '-' || characters[i] == '\t') && i != 0) {
                            lineStartIndex = i;
                            previousWidth = currentWidth;
                        }
                        currentWidth += charWidth;
                    }
                }
                lineBreaks.addElement(new Integer(input.length() - 1));
                lines = new String[lineCount];
                for (i = 0; i < lines.length; i++) {
                    int lineEnd = i < lines.length - 1 ? ((Integer) lineBreaks.elementAt(i + 1)).intValue() : input.length() - 1;
                    int startPos = i > 0 ? ((Integer) lineBreaks.elementAt(i)).intValue() + 1 : 0;
                    if (characters[startPos] == '\n') {
                        startPos++;
                    } else if (characters[startPos] == '\\' && startPos + 1 < characters.length && characters[startPos + 1] == 'n') {
                        startPos += 2;
                    }
                    // A line made only of a marker ends up empty.
                    if (startPos > lineEnd) {
                        lines[i] = "";
                    } else {
                        lines[i] = input.substring(startPos, lineEnd + 1);
                    }
                }
            } catch (Exception e) {
                lines = new String[] { e.getMessage() };
            }
            return lines;
        }
        return new String[0];
    }

    /** Метод декодирует поток байт в UTF */
    public static String decodeUtf8(byte[] data) {
        // A null array gives an empty string.
        if (data == null) return "";
        StringBuffer result = new StringBuffer();
        int i;
        for (i = 0; i < data.length; i++) {
            // Masks are written as signed bytes: -128 is 0x80, -32 is 0xE0 and -64 is 0xC0, so (b
            // & -64) == -128 tests for a continuation byte. A bad or truncated sequence appends
            // "?" and advances one byte, so each of its continuation bytes also becomes "?".
            if ((data[i] & -128) == 0) {
                result.append((char) data[i]);
            } else if ((data[i] & -32) == -64) {
                if (data.length > i + 1 && (data[i + 1] & -64) == -128) {
                    // For example, bytes 0xD0 0x96 give (0x10 << 6) | 0x16 = 0x416.
                    char unicodeChar = (char) ((((char) (data[i] & 31)) << 6) | ((char) (data[i + 1] & 63)));
                    result.append(unicodeChar);
                    i++;
                } else {
                    result.append("?");
                }
            } else if ((data[i] & -16) == -32) {
                if (data.length > i + 2 && (data[i + 1] & -64) == -128 && (data[i + 2] & -64) == -128) {
                    char unicodeChar = (char) ((((char) (data[i] & 15)) << 12) | (((char) (data[i + 1] & 63)) << 6) | ((char) (data[i + 2] & 63)));
                    result.append(unicodeChar);
                    i += 2;
                } else {
                    result.append("?");
                }
            } else if ((data[i] & -8) == -16) {
                if (data.length > i + 3 && (data[i + 1] & -64) == -128 && (data[i + 2] & -64) == -128 && (data[i + 3] & -64) == -128) {
                    int codePoint = (((char) (data[i] & 7)) << 18) | (((char) (data[i + 1] & 63)) << 12) | (((char) (data[i + 2] & 63)) << 6) | ((char) (data[i + 3] & 63));
                    if (codePoint > 0xFFFF) {
                        // Above U+FFFF a character takes a surrogate pair.
                        result.append((char) (0xD7C0 + (codePoint >> 10)));
                        codePoint = 0xDC00 | (codePoint & 0x3FF);
                    }
                    result.append((char) codePoint);
                    i += 3;
                } else {
                    result.append("?");
                }
            } else if ((data[i] & -4) == -8) {
                if (data.length > i + 4 && (data[i + 1] & -64) == -128 && (data[i + 2] & -64) == -128 && (data[i + 3] & -64) == -128 && (data[i + 4] & -64) == -128) {
                    char unicodeChar = (char) ((((char) (data[i] & 3)) << 24) | (((char) (data[i + 1] & 63)) << 18) | (((char) (data[i + 2] & 63)) << 12) | (((char) (data[i + 3] & 63)) << 6) | ((char) (data[i + 4] & 63)));
                    result.append(unicodeChar);
                    i += 4;
                } else {
                    result.append("?");
                }
            } else if ((data[i] & -2) == -4) {
                if (data.length > i + 5 && (data[i + 1] & -64) == -128 && (data[i + 2] & -64) == -128 && (data[i + 3] & -64) == -128 && (data[i + 4] & -64) == -128 && (data[i + 5] & -64) == -128) {
                    char unicodeChar = (char) ((((char) (data[i] & 3)) << 30) | (((char) (data[i + 1] & 63)) << 24) | (((char) (data[i + 2] & 63)) << 18) | (((char) (data[i + 3] & 63)) << 12) | (((char) (data[i + 4] & 63)) << 6) | ((char) (data[i + 5] & 63)));
                    result.append(unicodeChar);
                    i += 5;
                } else {
                    result.append("?");
                }
            } else {
                result.append("?");
            }
        }
        return result.toString();
    }
}
