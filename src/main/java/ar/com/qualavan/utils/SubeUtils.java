/*
 * Builds the printed lines of SUBE card receipts, and a claim number with a check character for
 * charge receipts. generarTicket reads the operation's values from a params map, and the merchant,
 * terminal and ticket counter from LGProperties, and emits rows in print order. For a charge it
 * hands the date, terminal, amount and ticket number to generarNumeroGlobalTicketSube, which uses
 * dateToJulian for the day field, packs the fields into one decimal number, re-encodes it with
 * base34Sube and appends a check character. generarTicketCierre lays out a batch-closing summary
 * from its own params map, and toLittleEndian is a separate hex-encoding helper; no method keeps
 * state beyond the constant alphabet.
 */
package ar.com.qualavan.utils;

import ar.com.qualavan.lg.LGException;
import ar.com.qualavan.lg.LGProperties;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class SubeUtils {

	private static final String CHARSET_BASE34_SUBE = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ";

	/**
	 * These are the values of the "codigoOperacion" param: OP_CARGA makes generarTicket print the
	 * claim number, and OP_CONSULTA switches the balance label to "SALDO ACTUAL".
	 */
	public static final int OP_CARGA = 1;

	public static final int OP_ANULACION = 2;

	public static final int OP_CONSULTA = 3;

	/**
	 * Concatenates decimal fields into one number and writes it in base 34, padded with '0' to 16
	 * characters. It returns that number in dash-separated groups of four, followed by a check
	 * character. Every field must come out as digits, or the BigInteger parse throws
	 * NumberFormatException.
	 */
	private static String generarNumeroGlobalTicketSube(Integer vTipoOperacion, Date fechaTicket, Long idPos, BigDecimal amount, String ticketRed) {

		// Uses the 24-hour clock in the default time zone, so 14:35 becomes "1435".
		String vHora = new SimpleDateFormat("HHmm").format(fechaTicket);

		// %04d is a minimum width: day 1 gives "0001", while a count past 9999 widens the field to
		// five digits.
		String vFecha = String.format("%04d", dateToJulian(fechaTicket));

		String vIdPos = String.format("%05d", idPos);

		// intValue drops the fraction, so 50.75 gives "050"; an amount of 1000 or more yields four
		// or more digits instead of three.
		String vImporte = String.format("%03d", amount.intValue());

		// With the "0001-00000042" shape built by generarTicket this keeps "042"; a string shorter
		// than three characters is kept whole.
		String vTicketRed = StringUtils.right(ticketRed, 3);

		// Example: type 0, 14:35, day 1, terminal 7, amount 50 and ticket "042" give
		// "01435000100007050042".
		String numeroMaestro = vTipoOperacion + vHora + vFecha + vIdPos + vImporte + vTicketRed;

		BigInteger num = new BigInteger(numeroMaestro);

		String strBase34Sube = base34Sube(num);
		// The padding zeros have index 0, so they change the grouping but not the check sum below.
		String numeroTicket = CustomUtils.padleft(strBase34Sube, 16, '0');

		// Digito verificador: suma de los valores base 34 de cada caracter, modulo 34
		int m = 0;

		for (int i = 0; i < numeroTicket.length(); i++) {
			m = m + CHARSET_BASE34_SUBE.indexOf(numeroTicket.charAt(i));
		}

		// Reduces the sum to 0..33, so that 33 - m also stays in 0..33 and encodes to exactly one
		// character.
		m = (m % 34);

		// Example: for "000000000000000A" the sum is 10 (A is index 10), so m is 10, and 33 - 10 =
		// 23 encodes to "P".
		String verificador = base34Sube(BigInteger.valueOf(33L - m));

		// The lookbehind on \G cuts after every fourth character, so sixteen characters become
		// "0000-0001-2345-6789" before "-" and the check character are appended.
		return StringUtils.join(numeroTicket.split("(?<=\\G.{4})"), "-") + "-" + verificador;
	}

	/**
	 * Divides by 34 repeatedly and collects the remainders as digits; any non-negative value
	 * works, with no length limit.
	 */
	private static String base34Sube(BigInteger num) {
		String numeroTicket = "";
		BigInteger base = BigInteger.valueOf(CHARSET_BASE34_SUBE.length());

		// One digit at least, so 0 gives "0".
		do {
			// Remainders come out least significant first, so each one is prepended: 35 gives
			// remainder 1, then quotient 1, producing "11".
			numeroTicket = CHARSET_BASE34_SUBE.charAt(num.mod(base).intValue()) + numeroTicket;
			num = num.divide(base);
		} while (num.signum() > 0);

		return numeroTicket;
	}

	/**
	 * Calcula el día juliano desde 2003
	 * 
	 * @param date
	 * @return int Día juliano desde 2003
	 */
	public static int dateToJulian(Date date) {
		LocalDate start = new LocalDate(2003, 1, 1);
		LocalDate end = new LocalDate(date);
		// daysBetween is zero on the start day, and the + 1 makes that day 1, the next day 2, and
		// so on; earlier days give zero or negative values. The Date is turned into a LocalDate in
		// the default time zone.
		return Days.daysBetween(start, end).getDays() + 1;
	}

	/**
	 * Writes i into a zeroed buffer of size bytes in little-endian order and returns it as
	 * upper-case hex, two characters per byte. Example: i = 1 with size 4 gives "01000000", and
	 * with size 6 gives "010000000000", since unwritten bytes stay zero.
	 */
	public static String toLittleEndian(int i, Integer size) {
		ByteBuffer bb = ByteBuffer.allocate(size);

		bb.order(ByteOrder.LITTLE_ENDIAN);

		if (size <= 2) {
			// Only the low 16 bits survive the cast: 0x1234 with size 2 gives "3412". size must be
			// at least 2, or putShort overflows the buffer.
			bb.putShort((short) i);
		} else {
			// Needs size of at least 4 here; a size of 3 is too small for the four-byte putInt.
			bb.putInt(i);
		}
		String data = Hex.encodeHexString(bb.array());

		return data.toUpperCase();
	}

	/**
	 * Returns the receipt rows for one card operation, with "REIMPRESION" on top when reimprimir
	 * is set. params must hold "operacion" (String), "fecha" (Date), "codigoOperacion" (Integer)
	 * and "numeroSecuenciaTarjeta" (String). The amount rows appear only for the keys present, and
	 * a charge also needs "monto".
	 */
	public static List<TicketLine> generarTicket(Map<String, Object> params, boolean reimprimir) {
		List<TicketLine> lines = new ArrayList<TicketLine>();
		TicketLine line;

		if (reimprimir) {
			line = new TicketLine("REIMPRESION", "22cAs");
			lines.add(line);
			line = new TicketLine("-", "42cAs");
			line.setSeparator(true);
			lines.add(line);
		}

		// TITULO - EMPRESA - ACCION

		line = new TicketLine("SUBE", "22cAd");
		lines.add(line);

		line = new TicketLine("Acme Recargas SA", "22cAd");
		lines.add(line);

		// The merchant name, address, id, terminal id and ticket counter all come from
		// LGProperties, not from params.
		line = new TicketLine(LGProperties.getMerchantInfo().getName(), "22cAs");
		lines.add(line);

		// toUpperCase needs a non-null String here.
		line = new TicketLine(((String) params.get("operacion")).toUpperCase(), "22cAd");
		lines.add(line);

		line = new TicketLine("-", "42cAs");
		line.setSeparator(true);
		lines.add(line);

		// A TicketLine built without text serves as a row that holds the column lines added below.
		// Date and time both come from the one "fecha" value.
		line = new TicketLine();

		TicketLine inline = new TicketLine("FECHA : " + new SimpleDateFormat("dd/MM/yy").format((Date) params.get("fecha")), "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);
		inline = new TicketLine("HORA : " + new SimpleDateFormat("HH:mm:ss").format((Date) params.get("fecha")), "42cAs");
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		// DATOS COMERCIO

		line = new TicketLine(LGProperties.getMerchantInfo().getAddress(), "42cAs");
		lines.add(line);

		line = new TicketLine("TERMINAL : " + CustomUtils.padleft(LGProperties.getPosId().toString(), 5, '0'), "42cAs");
		lines.add(line);

		// Joins the merchant id padded to 4 and the counter padded to 8, for example
		// "0001-00000042". It is printed below, and its last three characters also feed the claim
		// number.
		String ticketNumber = CustomUtils.padleft(LGProperties.getMerchantInfo().getId().toString(), 4, '0');
		ticketNumber = ticketNumber + "-" + CustomUtils.padleft(LGProperties.getTicketNumber().toString(), 8, '0');

		line = new TicketLine("TICKET : " + ticketNumber, "32cAd");
		lines.add(line);

		// DETALLE DE LA OPERACION

		if (params.containsKey("saldoAnterior")) {
			// Each optional row has three columns: a left-aligned label, a right-aligned "$" and
			// the right-aligned formatted amount. A key that is present must map to a non-null
			// Double, since the value is cast and unboxed.
			line = new TicketLine();

			inline = new TicketLine("SALDO ANTERIOR :", "42cAd");
			inline.setAlignment("align-left");
			line.addColumn(inline);

			inline = new TicketLine("$", "22cAd");
			inline.setAlignment("align-right");
			line.addColumn(inline);

			inline = new TicketLine(CustomUtils.format(((Double) params.get("saldoAnterior")).doubleValue()), "22cAd");
			inline.setAlignment("align-right");
			line.addColumn(inline);

			lines.add(line);
		}

		if (params.containsKey("monto")) {
			line = new TicketLine();

			inline = new TicketLine("IMPORTE :", "42cAd");
			inline.setAlignment("align-left");
			line.addColumn(inline);

			inline = new TicketLine("$", "22cAd");
			inline.setAlignment("align-right");
			line.addColumn(inline);

			inline = new TicketLine(CustomUtils.format(((Double) params.get("monto")).doubleValue()), "22cAd");
			inline.setAlignment("align-right");
			line.addColumn(inline);
			lines.add(line);
		}

		// Uses the same "IMPORTE :" label as "monto", so params with both keys print two IMPORTE
		// rows.
		if (params.containsKey("importeAnulado")) {
			line = new TicketLine();

			inline = new TicketLine("IMPORTE :", "42cAd");
			inline.setAlignment("align-left");
			line.addColumn(inline);

			inline = new TicketLine("$", "22cAd");
			inline.setAlignment("align-right");
			line.addColumn(inline);

			inline = new TicketLine(CustomUtils.format(((Double) params.get("importeAnulado")).doubleValue()), "22cAd");
			inline.setAlignment("align-right");
			line.addColumn(inline);
			lines.add(line);
		}

		if (params.containsKey("saldo")) {
			line = new TicketLine();

			// Comparing with an int constant unboxes the Integer, so "codigoOperacion" must be
			// non-null. It is unboxed again below for every ticket, whether or not "saldo" is
			// present.
			inline = new TicketLine(((Integer) params.get("codigoOperacion")) == OP_CONSULTA ? "SALDO ACTUAL :" : "SALDO FINAL :", "42cAd");
			inline.setAlignment("align-left");
			line.addColumn(inline);

			inline = new TicketLine("$", "22cAd");
			inline.setAlignment("align-right");
			line.addColumn(inline);

			inline = new TicketLine(CustomUtils.format(((Double) params.get("saldo")).doubleValue()), "22cAd");
			inline.setAlignment("align-right");
			line.addColumn(inline);
			lines.add(line);
		}

		String numeroSecuenciaTarjeta = CustomUtils.padleft((String) params.get("numeroSecuenciaTarjeta"), 16, '0');
		// Shows only characters 12 to 14 of the padded 16 and masks the last one:
		// "1234567890123456" prints as "XXXX XXXX XXXX 345X".
		numeroSecuenciaTarjeta = "XXXX XXXX XXXX " + numeroSecuenciaTarjeta.substring(12, 15) + "X";
		line = new TicketLine("TARJETA : " + numeroSecuenciaTarjeta, "32cAd");
		lines.add(line);

		line = new TicketLine("-", "42cAs");
		line.setSeparator(true);
		lines.add(line);

		// Only a charge prints the claim number.
		if (((Integer) params.get("codigoOperacion")) == OP_CARGA) {
			// Mensaje de reclamo
			line = new TicketLine("ANTE CUALQUIER RECLAMO INDIQUE", "42cAs");
			lines.add(line);

			line = new TicketLine("EL SIGUIENTE NUMERO : ", "42cAs");
			lines.add(line);

			// Type 0 adds a leading digit that BigInteger drops. This branch needs "monto" as a
			// non-null Double, or unboxing throws.
			String numeroGlobal = generarNumeroGlobalTicketSube(0, (Date) params.get("fecha"), Long.valueOf(LGProperties.getPosId().toString()),
					new BigDecimal((Double) params.get("monto")), ticketNumber);

			// Prints the claim number as four dash-separated groups of four, then a dash and the
			// check character.
			line = new TicketLine(numeroGlobal, "22cAd");
			lines.add(line);

		}

		line = new TicketLine("TICKET NO VALIDO COMO COMPROBANTE FISCAL", "42cAs");
		lines.add(line);

		line = new TicketLine("-", "42cAs");
		line.setSeparator(true);
		lines.add(line);

		// FOOTER

		line = new TicketLine("GRACIAS POR SU COMPRA!", "32cAd");
		lines.add(line);

		line = new TicketLine("-", "42cAs");
		line.setSeparator(true);
		lines.add(line);

		return lines;
	}

	/**
	 * Returns the rows of a batch-closing summary. The header values "lgId", "posId" and
	 * "numeroLote" go through string concatenation, so a missing one prints as "null". The two
	 * dates are cast to Date, each count is printed with toString, and each amount must be a
	 * Double.
	 */
	public static List<TicketLine> generarTicketCierre(Map<String, Object> params, boolean reimprimir) throws LGException {
		List<TicketLine> lines = new ArrayList<TicketLine>();
		TicketLine line, inline;

		// TITULO y COMPROBANTE

		if (reimprimir) {
			line = new TicketLine("REIMPRESION", "22cAs");
			lines.add(line);
			line = new TicketLine("-", "42cAs");
			line.setSeparator(true);
			lines.add(line);
		}

		line = new TicketLine("LGID : " + params.get("lgId"), "22cAd");
		lines.add(line);

		line = new TicketLine("Terminal : " + params.get("posId"), "22cAd");
		lines.add(line);

		line = new TicketLine("Nro. Lote : " + params.get("numeroLote"), "22cAs");
		lines.add(line);

		// An empty TicketLine serves as a blank spacer between sections.
		line = new TicketLine("");
		lines.add(line);

		line = new TicketLine("Fecha Apertura : " + new SimpleDateFormat("dd/MM/yy HH:mm:ss").format((Date) params.get("fechaApertura")), "42cAs");
		line.setAlignment("align-left");
		lines.add(line);

		line = new TicketLine("Fecha Cierre : " + new SimpleDateFormat("dd/MM/yy HH:mm:ss").format((Date) params.get("fechaCierre")), "42cAs");
		line.setAlignment("align-left");
		lines.add(line);

		line = new TicketLine("");
		lines.add(line);

		// Each summary row pairs a left-aligned label with a right-aligned value. Values use the
		// one-argument constructor, without the style code that the labels carry.
		line = new TicketLine();

		inline = new TicketLine("Saldo LG", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		inline = new TicketLine("$ " + CustomUtils.format(((Double) params.get("saldo")).doubleValue()));
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Cant. Recargas", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		// toString accepts any count type, but it throws NullPointerException if the key is
		// missing.
		inline = new TicketLine(params.get("cantidadRecargas").toString());
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		line = new TicketLine();

		inline = new TicketLine("Importe Recargas", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		inline = new TicketLine("$ " + CustomUtils.format(((Double) params.get("importeRecargas")).doubleValue()));
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		line = new TicketLine();

		inline = new TicketLine("Cant. de Anul. de Recargas", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		inline = new TicketLine(params.get("cantidadAnulacionesRecargas").toString());
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		line = new TicketLine();

		inline = new TicketLine("Importe Anul. de Recargas", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		inline = new TicketLine("$ " + CustomUtils.format(((Double) params.get("importeAnulacionesRecargas")).doubleValue()));
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		line = new TicketLine();

		inline = new TicketLine("Cantidad Ventas", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		inline = new TicketLine(params.get("cantidadVentas").toString());
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		line = new TicketLine();

		inline = new TicketLine("Importe Ventas", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		inline = new TicketLine("$ " + CustomUtils.format(((Double) params.get("importeVentas")).doubleValue()));
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		line = new TicketLine();

		inline = new TicketLine("Cant. de Anul. de Ventas", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		inline = new TicketLine(params.get("cantidadAnulacionesVentas").toString());
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		line = new TicketLine();

		inline = new TicketLine("Importe Anul. de Ventas", "42cAs");
		inline.setAlignment("align-left");

		line.addColumn(inline);

		inline = new TicketLine("$ " + CustomUtils.format(((Double) params.get("importeAnulacionesVentas")).doubleValue()));
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Cant. Recargas No Aplicadas", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		inline = new TicketLine(params.get("cantidadRecargasNoAplicadas").toString());
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Importe Rec. No Aplicadas", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		inline = new TicketLine("$ " + CustomUtils.format(((Double) params.get("importeRecargasNoAplicadas")).doubleValue()));
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Cantidad Migracion", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		inline = new TicketLine(params.get("cantidadMigracion").toString());
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Importe Migracion", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		inline = new TicketLine("$ " + CustomUtils.format(((Double) params.get("importeMigracion")).doubleValue()));
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Cant. Migr. No Aplicadas", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		inline = new TicketLine(params.get("cantidadMigracionNoAplicadas").toString());
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Importe Migr. No Aplicadas", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		inline = new TicketLine("$ " + CustomUtils.format(((Double) params.get("importeMigracionNoAplicadas")).doubleValue()));
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		// Montos no aplicados (valores fijos en cero)
		line = new TicketLine();
		inline = new TicketLine("Cant. Montos No Aplicados", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		inline = new TicketLine("0");
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Total Montos No Aplicados", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		inline = new TicketLine("$ " + CustomUtils.format(0.0));
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		// Recargas diferidas (valores fijos en cero)
		line = new TicketLine();
		inline = new TicketLine("Cantidad Recargas Diferidas", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		inline = new TicketLine("0");
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		line = new TicketLine();
		inline = new TicketLine("Total Recargas Diferidas", "42cAs");
		inline.setAlignment("align-left");
		line.addColumn(inline);

		inline = new TicketLine("$ " + CustomUtils.format(0.0));
		inline.setAlignment("align-right");
		line.addColumn(inline);
		lines.add(line);

		return lines;

	}

}
