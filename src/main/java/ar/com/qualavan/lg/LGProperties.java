/*
 * Each getter loads the whole file anew and trims the value. A missing key reads as empty text,
 * which the numeric getters reject with NumberFormatException and the boolean getters read as
 * false. A missing or unreadable file makes any getter throw IllegalStateException. Writes go
 * through set, which edits the file line by line instead of rewriting it through Properties.
 */
package ar.com.qualavan.lg;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The settings file, read on every call so that it can be edited while the program runs. Its path
 * comes from -Dlg.properties, by default lg.properties in the working directory; the setters write
 * it back.
 */
public class LGProperties {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * An immutable holder built only by getMerchantInfo, since its constructor is package-private.
     */
    public static class MerchantInfo {

        private final Integer id;
        private final String name;
        private final String address;

        MerchantInfo(Integer id, String name, String address) {
            this.id = id;
            this.name = name;
            this.address = address;
        }

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }
    }

    private static String path() {
        return System.getProperty("lg.properties", "lg.properties");
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path())) {
            // Properties.load from a stream reads ISO 8859-1, the same charset that set writes
            // back.
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo leer la configuración " + path() + ".", e);
        }
        return properties;
    }

    private static String get(String key) {
        return load().getProperty(key, "").trim();
    }

    /** Replaces the key's line, so the rest of the file stays as it was. */
    private static synchronized void set(String key, String value) {
        Path file = Path.of(path());
        try {
            List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.ISO_8859_1));
            int i = 0;
            // Matches by the exact prefix "key=", so a line written as "key = v" or "key:v" is not
            // found and a second line is added. Only the first matching line is replaced.
            while (i < lines.size() && !lines.get(i).startsWith(key + "=")) {
                i++;
            }
            if (i == lines.size()) {
                // With no matching line an empty one is appended, so the new entry lands at the
                // end: with no "registered=" line, setRegistered(true) adds "registered=true".
                lines.add("");
            }
            lines.set(i, key + "=" + value);
            Files.write(file, lines, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo guardar la configuración " + path() + ".", e);
        }
    }

    private static Date getDate(String key) {
        String value = get(key);
        try {
            // An empty value means no date and gives null; otherwise the text is parsed in the
            // default time zone.
            return value.isEmpty() ? null : new SimpleDateFormat(DATE_FORMAT).parse(value);
        } catch (ParseException e) {
            throw new IllegalStateException("Fecha inválida en " + key + ".", e);
        }
    }

    public static String getPortName() {
        return get("port");
    }

    public static String getApiUrl() {
        return get("apiUrl");
    }

    public static String getToken() {
        return get("token");
    }

    public static String getSamPin() {
        return get("samPin");
    }

    public static Integer getPosId() {
        // A missing posId reads as "", so Integer.valueOf throws NumberFormatException.
        return Integer.valueOf(get("posId"));
    }

    public static Long getSession() {
        return Long.valueOf(get("session"));
    }

    public static Long getRedId() {
        return Long.valueOf(get("redId"));
    }

    public static Long getRfu() {
        return Long.valueOf(get("rfu"));
    }

    public static MerchantInfo getMerchantInfo() {
        // merchant.id must be a number; the name and address may be empty.
        return new MerchantInfo(Integer.valueOf(get("merchant.id")), get("merchant.name"), get("merchant.address"));
    }

    public static Integer getTicketNumber() {
        return Integer.valueOf(get("ticketNumber"));
    }

    public static boolean hasToCheckNews() {
        // Only "true", in any letter case, reads as true; anything else, including a missing key,
        // reads as false.
        return Boolean.parseBoolean(get("checkNews"));
    }

    public static boolean showPrintDialog() {
        return Boolean.parseBoolean(get("showPrintDialog"));
    }

    public static boolean isRegistered() {
        return Boolean.parseBoolean(get("registered"));
    }

    /**
     * Replaces only the registered line of the file.
     */
    public static void setRegistered(boolean registered) {
        set("registered", Boolean.toString(registered));
    }

    public static Date getApertureDatetime() {
        return getDate("apertureDatetime");
    }

    /**
     * Written with DATE_FORMAT so that getDate can parse it back; milliseconds are lost.
     */
    public static void setApertureDatetime(Date date) {
        set("apertureDatetime", new SimpleDateFormat(DATE_FORMAT).format(date));
    }

    public static Date getCloseDatetime() {
        return getDate("closeDatetime");
    }

    public static void setCloseDatetime(Date date) {
        set("closeDatetime", new SimpleDateFormat(DATE_FORMAT).format(date));
    }

    /**
     * Read on every call, so a changed file takes effect at the next turn operation.
     */
    public static int getTurnReverseRetries() {
        return Integer.parseInt(get("turnReverseRetries"));
    }

    public static int getTurnReverseDelay() {
        return Integer.parseInt(get("turnReverseDelay"));
    }
}
