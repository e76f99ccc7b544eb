// Stand-in for the host platform's client: what the forms show is printed as tagged lines and kept for tests.
package host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public final class Out {
    private static final List<String> LINES = new ArrayList<>();
    private static PrintStream stream = System.out;

    private Out() {
    }

    public static synchronized void print(String tag, Object text) {
        String line = "[" + tag + "] " + text;
        LINES.add(line);
        if (stream != null) {
            stream.println(line);
        }
    }

    public static synchronized void setStream(PrintStream s) {
        stream = s;
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }

    /** Whether a printed line holds the text. */
    public static synchronized boolean has(String text) {
        return LINES.stream().anyMatch(l -> l.contains(text));
    }
}
