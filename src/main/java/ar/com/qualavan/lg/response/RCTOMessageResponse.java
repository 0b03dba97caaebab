/*
 * Answer with a fixed layout of totals. saldoLg comes first, as a 4-byte amount. Seven pairs
 * follow, each a 2-byte count and then its 4-byte amount, so pair k starts at 4 + 6k. numeroLote
 * closes the data at 46, for 50 bytes in all.
 */
package ar.com.qualavan.lg.response;

import ar.com.qualavan.lg.LGMessageResponse;

public class RCTOMessageResponse extends LGMessageResponse {

    public double getSaldoLg() {
        return amount(0);
    }

    /**
     * The first pair starts right after saldoLg: count at 4 and 5, amount at 6 to 9.
     */
    public int getCantidadRecargas() {
        return (int) number(4, 2);
    }

    public double getImporteRecargas() {
        return amount(6);
    }

    public int getCantidadAnulacionesRecargas() {
        return (int) number(10, 2);
    }

    public double getImporteAnulacionesRecargas() {
        return amount(12);
    }

    public int getCantidadVentas() {
        return (int) number(16, 2);
    }

    public double getImporteVentas() {
        return amount(18);
    }

    public int getCantidadAnulacionesVentas() {
        return (int) number(22, 2);
    }

    public double getImporteAnulacionesVentas() {
        return amount(24);
    }

    public int getCantidadRecargasNoAplicadas() {
        return (int) number(28, 2);
    }

    public double getImporteRecargasNoAplicadas() {
        return amount(30);
    }

    public int getCantidadMigracion() {
        return (int) number(34, 2);
    }

    public double getImporteMigracion() {
        return amount(36);
    }

    public int getCantidadMigracionNoAplicadas() {
        return (int) number(40, 2);
    }

    public double getImporteMigracionNoAplicadas() {
        return amount(42);
    }

    /**
     * 4 + 7 × 6 = 46, just past the last pair, whose amount sits at 42 to 45.
     */
    public int getNumeroLote() {
        return (int) number(46, 4);
    }
}
