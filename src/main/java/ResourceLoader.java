import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads the game's settings from a resource of UTF-8 "key=value" lines. Each key is looked up as
 * the channel prefix, a dot and its name, e.g. "n73.price"; "\n" in a value is a line break.
 */
final class ResourceLoader {
    private final Hashtable values = new Hashtable();
    private final String prefix;

    ResourceLoader(String path, String channel) {
        this.prefix = channel + ".";
        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                bytes.write(b);
            }

            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }

                String line = text.substring(start, end).trim();
                int eq = line.indexOf('=');
                if (eq > 0) {
                    this.values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }

                start = end + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String read(String name) {
        String value = (String)this.values.get(this.prefix + name);
        if (value == null) {
            return "";
        }

        StringBuffer out = new StringBuffer();
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
                out.append('\n');
                ++i;
            } else {
                out.append(c);
            }
        }

        return out.toString();
    }

    private int readInt(String name) {
        return Integer.parseInt(this.read(name));
    }

    private boolean readFlag(String name) {
        return "true".equals(this.read(name));
    }

    // price of one message
    int readBaseWidth() {
        return this.readInt("price");
    }

    // price of the whole activation
    int readScore() {
        return this.readInt("total");
    }

    int readTimer() {
        return this.readInt("timer");
    }

    boolean readAllowSkip() {
        return this.readFlag("allowSkip");
    }

    boolean readCanContinue() {
        return this.readFlag("canContinue");
    }

    boolean readPaused() {
        return this.readFlag("paused");
    }

    boolean readBlocked() {
        return this.readFlag("blocked");
    }

    // text of the message
    String readInputKey() {
        return this.read("smsText");
    }

    // number the message goes to
    String readInputKeyAlt() {
        return this.read("smsNumber");
    }

    String readLabel(int index) {
        return this.read("label" + index);
    }

    // address handed to the platform from the exit page
    String readCompanyText() {
        return this.read("url");
    }

    String readFooter() {
        return this.read("footer");
    }

    String readAboutText() {
        return this.read("about");
    }
}
