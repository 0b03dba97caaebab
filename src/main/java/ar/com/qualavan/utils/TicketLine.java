/*
 * Holds one ticket line's fixed text and style, plus its columns, separator flag and alignment,
 * which can be changed. Once columns are added, readers such as LGJobsTest.text take the column
 * texts instead of the line's own.
 */
package ar.com.qualavan.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of a ticket: its text and style, or the columns that share the line. A line is
 * centered unless it says otherwise.
 */
public class TicketLine {

    private final String line;
    private final String style;
    /**
     * Columns in the order addColumn received them; empty for a plain line.
     */
    private final List<TicketLine> lines = new ArrayList<>();
    private boolean separator;
    /**
     * Lines are centered until setAlignment picks another value, as "align-right" or "align-left"
     * in TicketsTest.
     */
    private String alignment = "align-center";

    public TicketLine() {
        // Empty text and null style, for a row that only carries columns.
        this("");
    }

    public TicketLine(String line) {
        this(line, null);
    }

    public TicketLine(String line, String style) {
        this.line = line;
        this.style = style;
    }

    public String getLine() {
        return line;
    }

    public String getStyle() {
        return style;
    }

    /**
     * Returns the list itself, so changes made through it change this line.
     */
    public List<TicketLine> getLines() {
        return lines;
    }

    public void addColumn(TicketLine column) {
        lines.add(column);
    }

    public boolean isSeparator() {
        return separator;
    }

    public void setSeparator(boolean separator) {
        this.separator = separator;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }
}
