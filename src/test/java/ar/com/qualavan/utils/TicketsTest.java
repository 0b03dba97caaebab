/*
 * Builds tickets with SubeUtils.generarTicket from a fixed charge and checks the claim number, the
 * reprint banner, and how PrintUtils draws and prints them. carga gives the params of a charge on
 * a 250 balance, and numeroReclamo finds the claim line by its place from the end. The drawing
 * tests render into a BufferedImage, which starts black, and look for pixels that are no longer
 * black.
 */
package ar.com.qualavan.utils;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintServiceLookup;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Tickets as the shipped lg.properties sets them up. */
class TicketsTest {

    private static Map<String, Object> carga(double monto) {
        Map<String, Object> params = new HashMap<>();
        params.put("operacion", "Carga");
        params.put("codigoOperacion", SubeUtils.OP_CARGA);
        // A fixed time keeps the claim numbers the same on every run.
        params.put("fecha", new Date(1765900800000L));
        params.put("numeroSecuenciaTarjeta", "6061268300012345");
        params.put("monto", monto);
        params.put("saldo", 250.0 + monto);
        return params;
    }

    private static String numeroReclamo(Map<String, Object> params) {
        List<TicketLine> lines = SubeUtils.generarTicket(params, false);
        // The claim number is the fifth line from the end, so adding or removing lines after it
        // breaks this lookup.
        return lines.get(lines.size() - 5).getLine();
    }

    @Test
    void everyClaimNumberEndsInItsCheckDigit() {
        // Every amount from 1 to 300 must give the 4-4-4-4-1 form.
        for (int monto = 1; monto <= 300; monto++) {
            String numero = numeroReclamo(carga(monto));
            assertTrue(numero.matches("[0-9A-Z]{4}(-[0-9A-Z]{4}){3}-[0-9A-Z]"), monto + ": " + numero);
        }
        // A four-digit amount after 10:00 makes a number of twenty digits: 0 1405 8751 00042 1000 001.
        Map<String, Object> params = carga(1000);
        params.put("fecha", new GregorianCalendar(2026, Calendar.DECEMBER, 16, 14, 5).getTime());
        assertEquals("0005-WA5K-JNJ1-JGC9-L", numeroReclamo(params));
    }

    @Test
    void reprintStartsWithItsBanner() {
        List<TicketLine> lines = SubeUtils.generarTicket(carga(100), true);
        assertEquals("REIMPRESION", lines.get(0).getLine());
        assertEquals("SUBE", lines.get(2).getLine());
    }

    @Test
    void ticketIsDrawnOnItsOnePage() throws Exception {
        // printLines hands the lines to print(), and prints them where a printer is installed.
        new PrintUtils().printLines(SubeUtils.generarTicket(carga(100), false));
        BufferedImage image = new BufferedImage(300, 600, BufferedImage.TYPE_INT_RGB);
        PageFormat pageFormat = new PageFormat();
        // print runs on a new PrintUtils yet draws the lines given to printLines on another one.
        // The ticket fits on page 0, and page 1 answers NO_SUCH_PAGE.
        assertEquals(Printable.PAGE_EXISTS, new PrintUtils().print(image.createGraphics(), pageFormat, 0));
        assertEquals(Printable.NO_SUCH_PAGE, new PrintUtils().print(image.createGraphics(), pageFormat, 1));
        int drawn = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // TYPE_INT_RGB starts black, read back as 0xFF000000, so any other value is ink.
                drawn += image.getRGB(x, y) != 0xFF000000 ? 1 : 0;
            }
        }
        assertTrue(drawn > 500, "drawn pixels: " + drawn);
    }

    @Test
    void aLeftCellStartsWhereTheRightCellBeforeItEnds() throws Exception {
        TicketLine row = new TicketLine();
        // A right-aligned cell, then a left-aligned one, both "$" with style "42cAs".
        for (String alignment : new String[] {"align-right", "align-left"}) {
            TicketLine cell = new TicketLine("$", "42cAs");
            cell.setAlignment(alignment);
            row.addColumn(cell);
        }
        new PrintUtils().printLines(List.of(row));
        // The row's baseline, ticketYPos 67, lands at 67 - 160 + 100 = 7.
        Paper paper = new Paper();
        // Only a 20-pixel band is rendered, so with the area moved down by 100 the image holds
        // just this row.
        paper.setImageableArea(0, 100, paper.getWidth(), paper.getHeight() - 100);
        PageFormat pageFormat = new PageFormat();
        pageFormat.setPaper(paper);
        BufferedImage image = new BufferedImage(200, 20, BufferedImage.TYPE_INT_RGB);
        new PrintUtils().print(image.createGraphics(), pageFormat, 0);
        // Two cells of 62 units: the right "$" ends near x 63, and the left one follows it.
        int last = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Tracks the rightmost drawn column over all rows.
                last = image.getRGB(x, y) != 0xFF000000 ? Math.max(last, x) : last;
            }
        }
        assertTrue(last > 60 && last < 75, "last drawn column: " + last);
    }

    @Test
    void printLinesPrintsOnTheDefaultPrinter() throws Exception {
        // Skipped where no default printer is installed.
        assumeTrue(PrintServiceLookup.lookupDefaultPrintService() != null, "no default printer");
        File pdfs = new File(System.getProperty("user.home"), "PDF");
        // list() is null while the folder is missing, and that counts as 0 files.
        int before = pdfs.list() == null ? 0 : pdfs.list().length;
        new PrintUtils().printLines(SubeUtils.generarTicket(carga(100), false));
        // Polls up to 100 × 200 ms = 20 s for a new file to appear.
        for (int i = 0; i < 100 && (pdfs.list() == null || pdfs.list().length == before); i++) {
            Thread.sleep(200);
        }
        // Exactly one new file is expected, so the default printer must write its output into
        // ~/PDF.
        assertEquals(before + 1, pdfs.list().length);
    }
}
