/*
 * Loads a table of strings from a resource into a shared static array, then serves entries by
 * index, optionally filling `%U` arguments and `%K` key-name tokens. It also wraps text into lines
 * that fit a pixel width, and recolors the palette of PNG bytes in place while rewriting that
 * chunk's CRC. `loadStrings` must run before the constructor or any `getString` variant, because
 * all of them read the static `strings` array. Key tokens are resolved through
 * `GameMIDlet.gameScreen`, so expansion also needs that screen to exist.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Groups string-table entries into arrays. An instance can only be built after `loadStrings` has
 * filled the shared table.
 */
public final class TextResources
{
    /**
     * These arrays are filled once by the constructor from fixed indices of the shared table,
     * without placeholder expansion.
     */
    public String[] helpStrings;
    public String[] buttonStrings;
    public String[] menuStrings;
    public String[] errorStrings;
    public String[] promptStrings;
    public String[] statusStrings;
    public String[] systemStrings;
    public String[] mapStrings;
    public String[] optionStrings;
    public String[] colorNames;
    public String[] noticeStrings;
    public String[] hintStrings;

    /**
     * Indices past the end of the loaded table do not throw. They yield text of the form "?: n",
     * so a short resource shows up as visible markers instead of a crash.
     */
    public TextResources() {
        helpStrings = new String[] {
            getStringExpanded(2, false),
            getStringExpanded(0, false),
            "获取序列号",
            getStringExpanded(4, false),
            getStringExpanded(3, false),
            getStringExpanded(36, false),
            getStringExpanded(5, false)
        };
        
        buttonStrings = new String[] {
            getStringExpanded(23, false),
            getStringExpanded(24, false),
            getStringExpanded(25, false),
            getStringExpanded(26, false),
            getStringExpanded(27, false)
        };
        
        menuStrings = new String[] {
            getStringExpanded(29, false),
            getStringExpanded(33, false),
            getStringExpanded(2, false),
            getStringExpanded(1, false),
            getStringExpanded(3, false),
            getStringExpanded(22, false)
        };
        
        errorStrings = new String[] {
            getStringExpanded(11, false),
            getStringExpanded(12, false),
            getStringExpanded(46, false)
        };
        
        promptStrings = new String[] {
            getStringExpanded(13, false),
            getStringExpanded(14, false)
        };
        
        // This assignment replaces the two-entry array built just above, so `promptStrings` ends
        // up with three entries.
        promptStrings = new String[] {
            getStringExpanded(47, false),
            getStringExpanded(48, false),
            getStringExpanded(49, false)
        };
        
        statusStrings = new String[] {
            getStringExpanded(17, false),
            getStringExpanded(31, false),
            getStringExpanded(30, false),
            getStringExpanded(32, false)
        };
        
        systemStrings = new String[] {
            getStringExpanded(50, false),
            getStringExpanded(51, false),
            getStringExpanded(52, false),
            getStringExpanded(7, false)
        };
        
        mapStrings = new String[] {
            getStringExpanded(6, false),
            getStringExpanded(7, false)
        };
        
        optionStrings = new String[] {
            getStringExpanded(159, false),
            getStringExpanded(160, false),
            getStringExpanded(161, false),
            getStringExpanded(162, false)
        };
        
        // The first entry is entry 60 with its first `%U` filled by the text of entry 73.
        colorNames = new String[] {
            getStringWithArg(60, getStringExpanded(73, false)),
            getStringExpanded(61, false),
            getStringExpanded(62, false),
            getStringExpanded(63, false),
            getStringExpanded(64, false),
            getStringExpanded(65, false),
            getStringExpanded(66, false),
            getStringExpanded(67, false)
        };
        
        // As with `colorNames`, the first entry is entry 60 filled with entry 68, followed by
        // entry 68 itself.
        noticeStrings = new String[] {
            getStringWithArg(60, getStringExpanded(68, false)),
            getStringExpanded(68, false),
            getStringExpanded(69, false),
            getStringExpanded(70, false),
            getStringExpanded(71, false),
            getStringExpanded(72, false)
        };
        
        hintStrings = new String[] {
            getStringExpanded(76, false),
            getStringExpanded(77, false),
            getStringExpanded(78, false)
        };
    }
    
    /**
     * Filled by `loadStrings` and read by every lookup method.
     */
    public static String[] strings;
    public static String[] titles;
    public static String[] messages;
    
    /**
     * Returns lines that each fit `maxWidth` pixels in `font`. The outer loop emits one line per
     * pass. The inner loop widens the line one break candidate at a time, from `findBreak`, until
     * it gets too wide or reaches a newline. Example: "ab cd" where only "ab" fits. The first
     * candidate ends at 3 ("ab"), the second at 5 ("ab cd" is too wide), so the line falls back to
     * end 3, and the next pass gives "cd". Null or empty text gives one empty line.
     */
    public static final String[] wrapText(String text, int maxWidth, Font font) {
        if (text == null || text.equals("")) {
            return new String[] { "" };
        }
        
        Vector lines = new Vector();
        int lineStart = 0;
        int textLength = text.length();
        String line = null;
        int lineEnd;
        
        do {
            lineEnd = lineStart;
            int newlineIndex = text.indexOf('\n', lineEnd);
            
            do {
                int previousEnd = lineEnd;
                String previousLine = line;
                lineEnd = findBreak(text, lineEnd);
                
                // A newline that comes before the next candidate break cuts the line there.
                if (newlineIndex > -1 && newlineIndex < lineEnd) {
                    lineEnd = newlineIndex;
                }
                
                // Trimming drops the trailing space that `findBreak` includes in a candidate, so
                // the space is not measured or shown.
                line = text.substring(lineStart, lineEnd).trim();
                
                if (font.stringWidth(line) > maxWidth) {
                    // When `previousEnd` equals `lineStart`, the first candidate alone is too wide
                    // and there is no earlier break to fall back to. The line is then cut at the
                    // longest prefix that fits. If not even one character fits, the loop ends
                    // without a match, and the whole too-wide candidate is kept, so the wrap still
                    // moves forward.
                    if (previousEnd == lineStart) {
                        // Word is too long, need to break it character by character
                        for (int charIdx = line.length() - 1; charIdx > 0; charIdx--) {
                            String substring = line.substring(0, charIdx);
                            if (font.stringWidth(substring) <= maxWidth) {
                                lineEnd = previousEnd + charIdx;
                                line = substring;
                                break;
                            }
                        }
                        break;
                    }
                    // Use previous word selection
                    lineEnd = previousEnd;
                    line = previousLine;
                    break;
                }
                
                // A newline ends the line and is skipped
                if (lineEnd == newlineIndex) {
                    // Moving past the '\n' makes the next line start after it, so the newline
                    // never appears in the output.
                    lineEnd++;
                    break;
                }
                
            } while (lineEnd < textLength);
            
            lines.addElement(line);
            // The next line starts where this one ended. Leading spaces there are removed by the
            // trim.
            lineStart = lineEnd;
            
        } while (lineEnd < textLength);
        
        String[] wrappedLines = new String[lines.size()];
        lines.copyInto(wrappedLines);
        return wrappedLines;
    }
    
    /**
     * Returns the end index of the next break candidate starting at `startPos`. A wide character
     * is a candidate by itself. Otherwise the candidate runs up to and including the next space,
     * or to the end of the text. It is cut short just before any wide character inside it.
     * Example: "ab cd" from 0 returns 3, and "ab中" from 0 returns 2. `startPos` must be inside the
     * text, because `charAt` is read first.
     */
    private static final int findBreak(String text, int startPos) {
        // Check for Asian wide character
        if (isWideChar(text.charAt(startPos))) {
            return startPos + 1;
        }
        
        int nextSpace;
        // Skips a space standing at the very start of the text
        for (; (nextSpace = text.indexOf(' ', startPos)) == 0; startPos++) {
        }
        
        // Including the space in the candidate lets the following search begin after it, so each
        // call moves past at least one character.
        int endPos = (nextSpace == -1) ? text.length() : nextSpace + 1;
        
        // Check if the segment contains wide characters
        for (int checkPos = startPos + 1; checkPos < endPos; checkPos++) {
            if (isWideChar(text.charAt(checkPos))) {
                return checkPos;
            }
        }
        
        return endPos;
    }
    
    /**
     * Characters in these ranges may break a line anywhere, so each becomes its own break
     * candidate.
     */
    private static final boolean isWideChar(int charCode) {
        return (charCode >= 0x2E80 && charCode < 0xac00) ||  // Chinese, Japanese, Korean
               (charCode >= 0xF900 && charCode < 0xFB00) ||  // CJK compatibility ideographs
               (charCode >= 0xFF00 && charCode < 0xFFE0);    // Full-width characters
    }
    
    /**
     * Expects a big-endian int count followed by that many strings in `DataInputStream`'s modified
     * UTF-8 format. It replaces the whole shared table and returns the number of strings read.
     */
    public static final int loadStrings(String resourcePath) throws IOException {
        InputStream stream = "".getClass().getResourceAsStream(resourcePath);
        DataInputStream dataStream = new DataInputStream(stream);
        
        strings = new String[dataStream.readInt()];
        
        int i = 0;
        
        while (i < strings.length) {
            strings[i++] = dataStream.readUTF();
        }
        
        dataStream.close();
        return strings.length;
    }
    
    public static final String getString(int index) {
        return getStringExpanded(index, false);
    }
    
    /**
     * The index must be non-negative, because only the upper bound is checked. When
     * `expandPlaceholders` is true, every `%K5`, `%K0`, `%K7` and `%K9` is replaced with the label
     * that `getKeyLabel` gives for the bit value 16, 32, 256 or 512. `%K5` is first wrapped in
     * entry 40.
     */
    public static final String getStringExpanded(int index, boolean expandPlaceholders) {
        if (index >= strings.length) {
            return "?: " + index;
        }
        
        String string = strings[index];
        
        if (expandPlaceholders) {
            // Replace key placeholders with the current key names
            string = replaceToken(string, "%K5", 
                getStringWithArg(40, GameMIDlet.gameScreen.getKeyLabel(16)), true);
            string = replaceToken(string, "%K0", 
                GameMIDlet.gameScreen.getKeyLabel(32), true);
            string = replaceToken(string, "%K7", 
                GameMIDlet.gameScreen.getKeyLabel(256), true);
            string = replaceToken(string, "%K9", 
                GameMIDlet.gameScreen.getKeyLabel(512), true);
            
            // `%KM` becomes a composite text. It is entry 37 with the labels for bits 1, 2, 4 and
            // 8 filled into its successive `%U` markers, then entries 38 and 39, each joined by
            // '/'. A separator is added only when text already precedes it.
            if (string.indexOf("%KM") != -1) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(getStringWithArgs(37, new String[] {
                    GameMIDlet.gameScreen.getKeyLabel(1),
                    GameMIDlet.gameScreen.getKeyLabel(2),
                    GameMIDlet.gameScreen.getKeyLabel(4),
                    GameMIDlet.gameScreen.getKeyLabel(8)
                }));
                
                if (buffer.length() > 0) {
                    buffer.append('/');
                }
                
                buffer.append(getStringExpanded(38, false));
                
                if (buffer.length() > 0) {
                    buffer.append('/');
                }
                
                buffer.append(getStringExpanded(39, false));
                string = replaceToken(string, "%KM", buffer.toString(), true);
            }
        }
        
        return string;
    }
    
    /**
     * Each argument fills the next remaining `%U` from left to right, because `replaceToken`
     * replaces only the first occurrence here. Example: "%U-%U" with {"a","b"} becomes "a-%U" and
     * then "a-b". Surplus arguments change nothing, and `%U` markers without an argument stay in
     * the text.
     */
    public static final String getStringWithArgs(int index, String[] args) {
        String string = getStringExpanded(index, false);
        
        for (int i = 0; i < args.length; i++) {
            string = replaceToken(string, "%U", args[i], false);
        }
        
        return string;
    }
    
    public static final String getStringWithArg(int index, String arg) {
        return replaceToken(getStringExpanded(index, false), "%U", arg, false);
    }
    
    /**
     * Each pass searches again from the start of the updated string. With `replaceAll` false, only
     * the first occurrence is replaced.
     */
    private static String replaceToken(String originalString, String token, String replacement, boolean replaceAll) {
        String resultString = originalString;
        int tokenIndex;
        
        while ((tokenIndex = resultString.indexOf(token)) != -1) {
            resultString = new StringBuffer(resultString.substring(0, tokenIndex))
                .append(replacement)
                .append(resultString.substring(tokenIndex + token.length()))
                .toString();
            
            if (!replaceAll) {
                break;
            }
        }
        
        return resultString;
    }
    
    /**
     * Finds the first "PLTE" bytes, reads the four-byte big-endian chunk length just before them,
     * and rewrites each RGB triple. It then writes the CRC of the chunk type and new data after
     * the palette. With `colorTheme` -1, each entry becomes the average of its channels. Example:
     * (255,242,0) gives 497/3 = 165 for all three channels. Any exception is swallowed, so writes
     * already made are kept.
     */
    public static void recolorPng(byte[] pngData, int colorTheme) {
        try {
            int paletteOffset = 0;
            int crc = -1;
            
            // Find PLTE chunk
            for (int i = 0; i < pngData.length - 3; i++) {
                // If no match is found, `paletteOffset` stays 0. The length read at offset -4 then
                // throws before any byte is written, and the data is left unchanged.
                if (pngData[i] == 'P' && pngData[i+1] == 'L' && 
                    pngData[i+2] == 'T' && pngData[i+3] == 'E') {
                    paletteOffset = i;
                    break;
                }
            }
            
            // Start the CRC with the chunk type
            for (int i = 0; i < 4; i++) {
                // crc carries the running CRC register. It starts at -1 (all ones), as the
                // PNG CRC requires. The CRC covers the chunk type and data but not the length
                // field, so it begins with the four "PLTE" bytes.
                crc = updateCrc(pngData[paletteOffset + i], crc);
            }
            
            // Get palette size
            int paletteSize = ((pngData[paletteOffset - 4] & 0xFF) << 24) | 
                             ((pngData[paletteOffset - 3] & 0xFF) << 16) |
                             ((pngData[paletteOffset - 2] & 0xFF) << 8) | 
                             (pngData[paletteOffset - 1] & 0xFF);
            
            // Process palette entries
            for (int i = 0; i < paletteSize; i += 3) {
                // Palette entries start 4 bytes after the chunk type, which is right after the
                // "PLTE" bytes themselves.
                int red = pngData[paletteOffset + 4 + i] & 0xFF;
                int green = pngData[paletteOffset + 4 + i + 1] & 0xFF;
                int blue = pngData[paletteOffset + 4 + i + 2] & 0xFF;
                
                // Colors not found in the palette keep their original value
                int newRed = red, newGreen = green, newBlue = blue;
                
                if (colorTheme == -1) {
                    // Convert to grayscale
                    int gray = (red + green + blue) / 3;
                    newRed = newGreen = newBlue = gray;
                } else {
                    // Apply color theme
                    int[][] originalPalette = colorPalettes[colorTheme];
                    // `colorPalettes[colorTheme]` lists the colors to look for, and
                    // `colorPalettes[colorTheme + 1]` lists their replacements at the same
                    // positions. So `colorTheme + 1` must be a valid row, and the replacement row
                    // needs at least as many entries as the search row. Example: theme 0 turns
                    // (255,242,0) into (71,156,255). Only exact RGB matches are replaced.
                    int[][] themedPalette = colorPalettes[colorTheme + 1];
                    
                    int j = 0;
                    while (j < originalPalette.length) {
                        if (originalPalette[j][0] == red && 
                            originalPalette[j][1] == green && 
                            originalPalette[j][2] == blue) {
                            newRed = themedPalette[j][0];
                            newGreen = themedPalette[j][1];
                            newBlue = themedPalette[j][2];
                            break;
                        }
                        j++;
                    }
                }
                
                // Update palette entry
                pngData[paletteOffset + 4 + i] = (byte) newRed;
                pngData[paletteOffset + 4 + i + 1] = (byte) newGreen;
                pngData[paletteOffset + 4 + i + 2] = (byte) newBlue;
                
                // Update CRC
                crc = updateCrc(pngData[paletteOffset + 4 + i], crc);
                crc = updateCrc(pngData[paletteOffset + 4 + i + 1], crc);
                crc = updateCrc(pngData[paletteOffset + 4 + i + 2], crc);
            }
            
            // Update CRC in PNG data
            int finalCrc = ~crc;
            pngData[paletteOffset + 4 + paletteSize] = (byte)(finalCrc >> 24);
            pngData[paletteOffset + 4 + paletteSize + 1] = (byte)(finalCrc >> 16);
            pngData[paletteOffset + 4 + paletteSize + 2] = (byte)(finalCrc >> 8);
            pngData[paletteOffset + 4 + paletteSize + 3] = (byte)finalCrc;
            
        } catch (Exception ex) {
            // Silently handle exceptions
        }
    }
    
    // CRC calculation for PNG chunks
    private static int updateCrc(byte value, int crc) {
        // Processes one byte with eight bitwise shifts of the reflected CRC-32 using polynomial
        // 0xEDB88320. Starting from -1 and complementing at the end gives the standard CRC-32 that
        // PNG chunks use.
        int data = crc ^ (value & 0xFF);
        for (int i = 0; i < 8; i++) {
            if ((data & 1) != 0) {
                data = (data >>> 1) ^ 0xEDB88320;
            } else {
                data = data >>> 1;
            }
        }
        return data;
    }
    
    // Color palette definitions for different themes
    private static int[][][] colorPalettes = new int[][][] {
        { { 255, 242, 0 } },
        { { 71, 156, 255 } },
        { { 47, 100, 0 }, { 91, 195, 0 }, { 150, 255, 57 } },
        { { 120, 15, 8 }, { 206, 85, 12 }, { 255, 132, 57 } },
        { { 47, 100, 0 }, { 91, 195, 0 }, { 150, 255, 57 } },
        { { 140, 98, 57 }, { 198, 156, 109 }, { 255, 132, 57 } },
        { { 47, 100, 0 }, { 91, 195, 0 }, { 150, 255, 57 } },
        { { 73, 19, 96 }, { 146, 39, 143 }, { 189, 140, 191 } },
        { { 47, 100, 0 }, { 91, 195, 0 }, { 150, 255, 57 } },
        { { 123, 0, 70 }, { 228, 57, 224 }, { 255, 144, 252 } },
        { { 47, 100, 0 }, { 91, 195, 0 }, { 150, 255, 57 } },
        { { 120, 15, 8 }, { 206, 85, 12 }, { 255, 132, 57 } },
        { { 199, 227, 73 }, { 234, 253, 80 }, { 217, 240, 97 } },
        { { 209, 232, 237 }, { 226, 246, 248 }, { 255, 255, 255 } },
        { { 124, 197, 118 }, { 221, 197, 185 } },
        { { 255, 255, 255 }, { 255, 255, 255 } },
        { { 71, 156, 255 }, { 38, 66, 187 }, { 5, 28, 112 } },
        { { 237, 28, 36 }, { 176, 5, 58 }, { 122, 0, 38 } },
        { { 255, 242, 0 }, { 71, 156, 255 }, { 38, 66, 187 }, { 5, 28, 112 } },
        { { 237, 28, 36 }, { 237, 28, 36 }, { 176, 5, 58 }, { 122, 0, 38 } }
    };
}
