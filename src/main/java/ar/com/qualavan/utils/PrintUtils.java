/*
 * Prints a list of ticket lines as one page on the default print service, or on the first service
 * that accepts printable output. printLines may first ask for confirmation, then stores the lines
 * in a static field and gives a new instance to a Book; the print job calls print, which reads
 * that static list. print moves the baseline down by a step that getFont sets for each style, so
 * the step used for a row is the one left by the most recent getFont call. Rows that hold
 * sub-lines are split into equal-width columns.
 */
package ar.com.qualavan.utils;

import ar.com.qualavan.lg.LGProperties;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.ButtonType;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

import org.apache.commons.lang.StringUtils;

public class PrintUtils implements Printable {

    /**
     * Subtracted from the imageable Y in print, so all drawing is shifted up by 160 units.
     */
    static double yOffset = 160;

    /**
     * Static so the instance created in printLines for the Book can read the list the caller
     * passed in; it must be set before job.print runs.
     */
    private static List<TicketLine> ticketLines;

    private int ticketXPos = 1;

    /**
     * Baseline of the next text, in page units; each new instance starts at 60 and only grows.
     */
    private int ticketYPos = 60;

    /**
     * Step added to ticketYPos by incrementOffset; getFont overwrites it for every line it styles.
     */
    private int ticketYOffset = 7;

    /**
     * Width budget for one full row, used for alignment, for deciding when to wrap and for column
     * widths.
     */
    final private double MAX_LINE_WIDTH = 125.0;

    public void printLines(List<TicketLine> ticketLines) throws PrinterException {

        if(LGProperties.showPrintDialog()) {
            // The Optional is empty when the dialog closes without a button, and that also cancels
            // printing.
            Optional<ButtonType> buttonResponse = AlertHandler.confirmation("Desea imprimir el ticket?").showAndWait();
            if (!buttonResponse.isPresent() || !(buttonResponse.get().equals(ButtonType.OK))) {
                return;
            }
        }
        PrintUtils.ticketLines = ticketLines;
        final PrinterJob job = PrinterJob.getPrinterJob();
        final DocFlavor docFlavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        final PrintRequestAttributeSet patts = new HashPrintRequestAttributeSet();
        // If there is no default service, the fallback is the first service that supports
        // PRINTABLE with no extra attributes.
        PrintService printService = PrintServiceLookup.lookupDefaultPrintService();

        if (printService == null) {
            PrintService[] printServices = PrintServiceLookup.lookupPrintServices(docFlavor, patts);
            if (printServices.length > 0) {
                printService = printServices[0];
            }
        }

        if (printService != null) {
            try {
                job.setPrintService(printService);
            } catch (PrinterException e) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, String.format("PrintUtils.printLines1 (service %s): %s", printService.getName(), e.toString()));
                throw e;
            }
            PageFormat pageFormat = job.defaultPage();
            Paper paper = pageFormat.getPaper();
            // Making the imageable area the whole paper removes the margins, so the drawing origin
            // is the paper corner.
            paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
            pageFormat.setPaper(paper);
            pageFormat.setOrientation(PageFormat.PORTRAIT);

            Book book = new Book();
            // A fresh instance means each job starts at baseline 60 instead of continuing from an
            // earlier job.
            book.append(new PrintUtils(), pageFormat);
            job.setPageable(book);
            try {
                job.print();
            } catch (PrinterException e) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, String.format("PrintUtils.printLines2 (service %s): %s", printService.getName(), e.toString()));
                throw e;
            }
        }
        else {
            // With no service found, the method logs and returns normally, so the caller sees no
            // exception.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "PrintUtils.printLines: print service not found.");
        }
    }

    /**
     * Maps a style code to a font and sets ticketYOffset to one more than the font size, e.g.
     * "32cAs" gives size 8 and step 9. A null or unknown style falls back to size 5 with step 6,
     * and "22cAd" is the only bold style.
     */
    private Font getFont(TicketLine ticketLine) {
        final String singleFont = "Droid Sans Mono";
        final String doubleFont = "Antonio Regular";

        Font font;
        if (ticketLine.getStyle() == null) {
            font = new Font(singleFont, Font.PLAIN, 5);
            ticketYOffset = 6;
        } else {
            switch (ticketLine.getStyle()) {
                case "42cAs":
                    font = new Font(singleFont, Font.PLAIN, 5);
                    ticketYOffset = 6;
                    break;
                case "42cAd":
                    font = new Font(doubleFont, Font.PLAIN, 5);
                    ticketYOffset = 6;
                    break;
                case "32cAs":
                    font = new Font(singleFont, Font.PLAIN, 8);
                    ticketYOffset = 9;
                    break;
                case "32cAd":
                    font = new Font(doubleFont, Font.PLAIN, 8);
                    ticketYOffset = 9;
                    break;
                case "22cAs":
                    font = new Font(singleFont, Font.PLAIN, 9);
                    ticketYOffset = 10;
                    break;
                case "22cAd":
                    font = new Font(doubleFont, Font.BOLD, 10);
                    ticketYOffset = 11;
                    break;
                default:
                    font = new Font(singleFont, Font.PLAIN, 5);
                    ticketYOffset = 6;
                    break;
            }
        }

        return font;
    }

    /**
     * Only page 0 has content; NO_SUCH_PAGE for any other index tells the job there are no more
     * pages.
     */
    @Override
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) {

        Graphics2D g2 = (Graphics2D) g;
        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY()
                - yOffset);

        if (pageIndex == 0) {
            for (TicketLine ticketLine: ticketLines) {
                int alignmentOffset = 0;
                int leftAlignOffset;

                // A row with no sub-lines is drawn as a single string across the full width.
                if (ticketLine.getLines().isEmpty()) {
                    Font font = getFont(ticketLine);
                    g2.setFont(font);
                    FontMetrics fontMetrics = g2.getFontMetrics();

                    String str = ticketLine.getLine();

                    if (ticketLine.isSeparator()) {
                        // A separator repeats its text 40 times, e.g. "-" becomes 40 dashes, which
                        // may then be wide enough to wrap.
                        str = StringUtils.repeat(ticketLine.getLine(), 40);
                    }

                    switch(ticketLine.getAlignment()) {
                        case "align-right":
                            // With text 45 units wide, right alignment gives an offset of 80 and
                            // center alignment gives 40.
                            alignmentOffset = (int) (MAX_LINE_WIDTH - fontMetrics.stringWidth(str));
                            break;
                        case "align-center":
                            alignmentOffset = (int) ((MAX_LINE_WIDTH - fontMetrics.stringWidth(str)) / 2);
                            break;
                        default:
                            break;
                    }

                    // Text wider than 125 is wrapped. The alignment offset is ignored, every piece
                    // starts at ticketXPos, and a step follows each piece as well as coming before
                    // the first one.
                    if ((MAX_LINE_WIDTH - fontMetrics.stringWidth(str)) < 0) {
                        AttributedString attributedString = new AttributedString(str);
                        attributedString.addAttribute(TextAttribute.FONT, font);
                        AttributedCharacterIterator strIterator = attributedString.getIterator();
                        LineBreakMeasurer lineBreakMeasurer = new LineBreakMeasurer(strIterator, g2.getFontRenderContext());

                        incrementOffset();
                        while (lineBreakMeasurer.getPosition() < strIterator.getEndIndex()) {
                            TextLayout textLayout = lineBreakMeasurer.nextLayout((float) MAX_LINE_WIDTH);
                            textLayout.draw(g2, ticketXPos, ticketYPos);
                            incrementOffset();
                        }
                    } else {
                        // Stepping before drawing puts this row one step below the previous
                        // baseline.
                        incrementOffset();
                        g2.drawString(str, ticketXPos+alignmentOffset, ticketYPos);
                    }
                } else {
                    // Each column gets an equal integer share, e.g. three sub-lines give 41 each,
                    // since 125/3 is truncated.
                    int inlineMaxLineWidth = (int) (MAX_LINE_WIDTH / ticketLine.getLines().size());
                    int inlineXOffset = ticketXPos;
                    leftAlignOffset = 0;
                    // The row is stepped once, using the offset left by the last getFont call
                    // before it, because the sub-lines' fonts are chosen only after this.
                    incrementOffset();
                    for (TicketLine inline: ticketLine.getLines()) {
                        Font font = getFont(inline);
                        g2.setFont(font);
                        FontMetrics fontMetrics = g2.getFontMetrics();

                        String str = inline.getLine();

                        switch(inline.getAlignment()) {
                            case "align-right":
                                alignmentOffset = (int) (inlineMaxLineWidth - fontMetrics.stringWidth(str));
                                inlineXOffset += leftAlignOffset;
                                leftAlignOffset = 0;
                                break;
                            case "align-center":
                                alignmentOffset = (int) ((inlineMaxLineWidth - fontMetrics.stringWidth(str)) / 2);
                                inlineXOffset += leftAlignOffset;
                                leftAlignOffset = 0;
                                break;
                            default:
                                // A left-aligned column keeps its unused width here. It is added
                                // only when a later column is right- or center-aligned; e.g. with
                                // width 41 and text 20 wide, 21 is carried, and a following
                                // right-aligned text 15 wide then moves 21 plus 26.
                                leftAlignOffset = (int) (inlineMaxLineWidth - fontMetrics.stringWidth(str));
                                alignmentOffset = 0;
                                break;
                        }

                        inlineXOffset += alignmentOffset;
                        g2.drawString(str, inlineXOffset, ticketYPos);
                        // Moves past the drawn text so the next column is measured from its end.
                        inlineXOffset += fontMetrics.stringWidth(str);
                    }
                }
            }
        } else {
            return NO_SUCH_PAGE;
        }
        return PAGE_EXISTS;
    }

    /**
     * Moves the baseline down by the step that getFont set most recently.
     */
    private void incrementOffset() {
        this.ticketYPos += this.ticketYOffset;
    }
}
