/*
 * Reads every line of the UTF-8 resource /text.txt into strings once, when the class is first
 * used, and format fills numbered placeholders in those lines with arguments.
 */
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

public final class Text
{
    /**
     * The game's words, one a line of /text.txt; the index is the line number.
     */
    public static String[] strings;

    /**
     * Lines end at "\n" and "\r" is dropped, so CRLF files read the same; text after the last "\n"
     * is not added as a line.
     */
    static
    {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();

        try {
            Reader reader = new InputStreamReader(Text.class.getResourceAsStream("/text.txt"), "UTF-8");
            int ch;

            while ((ch = reader.read()) != -1) {
                if (ch == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (ch != '\r') {
                    line.append((char) ch);
                }
            }
            reader.close();
        } catch (Exception e) {
        }

        strings = new String[lines.size()];
        lines.copyInto(strings);
    }

    /**
     * strings[id] with each {i} replaced by args[i].
     */
    public static final String format(int id, String[] args)
    {
        String text = strings[id];
        StringBuffer out = new StringBuffer();

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            if (ch == '{') {
                int end = text.indexOf('}', i);
                // Example: "Level {0}" with args {"3"} gives "Level 3".
                out.append(args[Integer.parseInt(text.substring(i + 1, end))]);
                // Jumps to the "}", and the loop's i++ then moves past it.
                i = end;
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }
}
