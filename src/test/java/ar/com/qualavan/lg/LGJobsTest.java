/*
 * Runs each LG job end to end against the device and API stubs started by StandIns. Each test
 * checks CAR codes, messages, getData values and the text of the tickets built from them. Every
 * test gets new processes and a new LG in start, and stop disconnects and destroys them. Tests
 * reach the state they need through StandIns.started, operating or charged, which call in the same
 * order as the window.
 */
package ar.com.qualavan.lg;

import ar.com.qualavan.api.ApiException;
import ar.com.qualavan.api.VL2ApiConnection;
import ar.com.qualavan.api.responses.SubeTATCResponse;
import ar.com.qualavan.lg.request.CLMessage;
import ar.com.qualavan.lg.response.CLMessageResponse;
import ar.com.qualavan.utils.SubeUtils;
import ar.com.qualavan.utils.TicketLine;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each job of LG, created by MainApp, against fresh stand-ins: a card with $250.00 of a maximum of
 * $2000.00, an LG with no credit (a load gives $50000.00), txe charges from $1 to $5000, and one
 * news item of $5 for the card.
 */
class LGJobsTest {

    /**
     * Rebuilt for every test, so no device, API or LG state passes between tests.
     */
    private StandIns standIns;
    private LG lg;

    @BeforeEach
    void start() throws Exception {
        standIns = new StandIns();
        lg = standIns.lg;
    }

    @AfterEach
    void stop() {
        standIns.close();
    }

    /** The ticket's text, columns joined by "|", one line each. */
    private static String ticket(String operacion, int codigoOperacion, Map<String, Object> data) {
        // Copies data so that adding operacion and codigoOperacion leaves the LG's map unchanged.
        // false asks for the normal ticket, not the reprint.
        Map<String, Object> params = new HashMap<>(data);
        params.put("operacion", operacion);
        params.put("codigoOperacion", codigoOperacion);
        return text(SubeUtils.generarTicket(params, false));
    }

    static String text(List<TicketLine> lines) {
        // A line with columns shows only the column texts joined by "|", as in "SALDO ACTUAL
        // :|$|250.00". A plain line shows its own text.
        return lines.stream().map(line -> line.getLines().isEmpty() ? line.getLine()
                : line.getLines().stream().map(TicketLine::getLine).collect(Collectors.joining("|")))
                .collect(Collectors.joining("\n"));
    }

    @Test
    void startRegistersInitializesAndAsksForATurn() throws Exception {
        // Registration and initialization succeed, but with no turn open the last CAR is 0x900B
        // and its message asks for a turn.
        standIns.started();
        assertTrue(LGProperties.isRegistered());
        assertTrue(lg.isInitialized());
        assertEquals(0x900B, lg.getLastCar());
        assertEquals("0x900B: Debe abrir un turno para poder operar.", lg.getLastMessage());
    }

    @Test
    void openTurn() throws Exception {
        standIns.started();
        // Once the turn is open, initializeSube answers 0x9000 instead of asking for a turn.
        assertEquals(0x9000, lg.openTurn());
        assertTrue(lg.isTurnOpen());
        assertEquals(0x9000, lg.initializeSube());
    }

    @Test
    void closeTurnExportsItsLotAndGivesTheClosingTicket() throws Exception {
        // charged leaves one $100 charge, so the closing data count one charge of 100.0 and the LG
        // credit drops from 50000 to 49900.
        standIns.charged();
        assertEquals(0x9000, lg.closeTurn());
        assertFalse(lg.isTurnOpen());
        Map<String, Object> data = lg.getData();
        assertEquals(1, data.get("cantidadRecargas"));
        assertEquals(100.0, data.get("importeRecargas"));
        String ticket = text(SubeUtils.generarTicketCierre(data, false));
        assertTrue(ticket.contains("Nro. Lote : 1\n"), ticket);
        assertTrue(ticket.contains("Saldo LG|$ 49900.00\nCant. Recargas|1\nImporte Recargas|$ 100.00\n"), ticket);

        // Asks the device directly after the close: the first lot number now reads 0.
        CLMessage clMessage = new CLMessage();
        clMessage.setPosId(lg.getPosId());
        lg.serialPortConnection.send(clMessage);
        assertEquals(0, ((CLMessageResponse) lg.serialPortConnection.getResponse()).getLote1());
    }

    @Test
    void readCardGivesTheBalanceAndTheQueryTicket() throws Exception {
        standIns.started();
        // The card starts at 250. Its query ticket masks the number and has no claim line.
        assertEquals(0x9000, lg.readCard());
        assertEquals(250.0, lg.getData().get("saldo"));
        String ticket = ticket("Consulta", SubeUtils.OP_CONSULTA, lg.getData());
        assertTrue(ticket.contains("SALDO ACTUAL :|$|250.00\nTARJETA : XXXX XXXX XXXX 234X\n"), ticket);
        assertFalse(ticket.contains("RECLAMO"), ticket);
    }

    @Test
    void chargeCardGivesTheTicketWithItsClaimNumber() throws Exception {
        standIns.operating();
        // 250 + 100 = 350, shown in the message with two decimals.
        assertEquals(0x9000, lg.chargeCardsCredit(standIns.tarjetaId(), 100));
        assertEquals("Nuevo saldo: 350.00", lg.getLastMessage());
        assertEquals(250.0, lg.getData().get("saldoAnterior"));
        String ticket = ticket("Carga", SubeUtils.OP_CARGA, lg.getData());
        // The claim number is four groups of four characters and a final character, joined by
        // hyphens.
        assertTrue(ticket.matches("(?s).*SALDO ANTERIOR :\\|\\$\\|250.00\nIMPORTE :\\|\\$\\|100.00\nSALDO FINAL :\\|\\$\\|350.00\n.*"
                + "EL SIGUIENTE NUMERO : \n[0-9A-Z]{4}(-[0-9A-Z]{4}){3}-[0-9A-Z]\n.*"), ticket);
    }

    @Test
    void annulTheLastCharge() throws Exception {
        String tarjetaId = standIns.charged();
        // The annulment passes the same 100 and the card's current contador read by charged, so
        // 350 − 100 = 250.
        assertEquals(0x9000, lg.rollbackChargeCardsCredit(tarjetaId, 100, standIns.contador()));
        String ticket = ticket("Anulación", SubeUtils.OP_ANULACION, lg.getData());
        assertTrue(ticket.contains("SALDO ANTERIOR :|$|350.00\nIMPORTE :|$|100.00\nSALDO FINAL :|$|250.00\n"), ticket);
        // The header lines come from the shipped settings, followed by the operation name in
        // capitals.
        assertTrue(ticket.startsWith("SUBE\nAcme Recargas SA\nKiosco Central\nANULACIÓN\n"), ticket);
    }

    @Test
    void debitCard() throws Exception {
        standIns.operating();
        // 250 − 50 = 200.
        assertEquals(0x9000, lg.debitCardsCredit(standIns.tarjetaId(), 50));
        assertEquals(200.0, lg.getData().get("saldo"));
    }

    @Test
    void consultLgCredit() throws Exception {
        standIns.operating();
        // Reads back the credit that operating loaded, 50000.
        assertEquals(0x9000, lg.consultLgCredit());
        assertEquals(50000.0, lg.getData().get("saldo"));
    }

    @Test
    void chargeLgCreditOnlyWhenItIsNeeded() throws Exception {
        standIns.started();
        // The first load takes the credit from 0 to 50000. The second is refused with a message
        // and leaves it at 50000.
        assertEquals(0x9000, lg.chargeCredit());
        assertEquals(0.0, lg.getData().get("saldoAnterior"));
        assertEquals(50000.0, lg.getData().get("saldo"));

        assertEquals(0x9000, lg.chargeCredit());
        assertEquals("No es necesaria la recarga.", lg.getLastMessage());
        assertEquals(50000.0, lg.getData().get("saldo"));
    }

    @Test
    void checkNewsAppliesTheCardsNewsOnce() throws Exception {
        standIns.started();
        // The news of 5 takes the balance from 250 to 255, and a second check finds nothing left
        // to apply.
        assertEquals(0x9000, lg.checkNews());
        lg.readCard();
        assertEquals(255.0, lg.getData().get("saldo"));

        lg.checkNews();
        assertEquals("No hace falta verificar novedades.", lg.getLastMessage());
    }

    @Test
    void reconnectThenInitializeAgain() throws Exception {
        standIns.started();
        // reconnectLg clears the initialized state, so initialize must run again before the card
        // can be read.
        lg.reconnectLg(0);
        assertFalse(lg.isInitialized());
        assertEquals(0x9000, lg.initialize());
        assertEquals(0x9000, lg.readCard());
    }

    @Test
    void uninitializedLgIsInitializedThenAskedForTheTurn() throws Exception {
        // Without initialize, initializeSube answers 0x9004. processSubeResponse then initializes
        // and ends at 0x900B, since no turn is open.
        lg.prepare();
        lg.check();
        assertEquals(0x9004, lg.initializeSube());
        assertEquals(0x900B, lg.processSubeResponse(0x9004));
        assertTrue(lg.isInitialized());
        assertEquals("Inicialización requerida.", lg.getLastMessage());
    }

    @Test
    void wrongSamPinIsRefusedThenBlocked() throws Exception {
        lg.prepare();
        // With a wrong pin the first try reports 0x63C4 and the third 0x63C0, after which the pin
        // is blocked.
        lg.setSamPin("9999");
        lg.processSubeResponse(lg.register());
        assertEquals("0x63C4: Pin incorrecto.", lg.getLastMessage());
        lg.register();
        lg.processSubeResponse(lg.register());
        assertEquals(0x63C0, lg.getLastCar());
        assertEquals("0x63C0: Pin bloqueado.", lg.getLastMessage());
    }

    @Test
    void chargeOverTheCardsMaximumTellsWhatFits() throws Exception {
        standIns.operating();
        // The card holds 250 of a 2000 maximum, so 3000 is refused with 0xF00F and 2000 − 250 =
        // 1750 is offered as what fits.
        assertEquals(0xF00F, lg.chargeCardsCredit(standIns.tarjetaId(), 3000));
        assertEquals("Importe válido a cargar: $1750.00", lg.getLastMessage());
    }

    @Test
    void chargeRefusedByTxeValidationWritesNothing() throws Exception {
        standIns.operating();
        // 6000 is outside the 1 to 5000 range, so the refusal comes back as CAR 0x10 with code 41
        // in the message. A new read shows the card still at 250.
        lg.processSubeResponse(lg.chargeCardsCredit(standIns.tarjetaId(), 6000));
        assertEquals(0x10, lg.getLastCar());
        assertEquals("41: Importe fuera del rango permitido (1 a 5000).", lg.getLastMessage());
        lg.readCard();
        assertEquals(250.0, lg.getData().get("saldo"));
    }

    @Test
    void annulmentThatDoesNotMatchTheLastChargeIsRefused() throws Exception {
        String tarjetaId = standIns.charged();
        // 99 does not match the last charge of 100, so the annulment is refused with 0xF013.
        lg.processSubeResponse(lg.rollbackChargeCardsCredit(tarjetaId, 99, standIns.contador()));
        assertEquals(0xF013, lg.getLastCar());
        assertEquals("0xF013: Anulación no permitida.", lg.getLastMessage());
    }

    @Test
    void annulmentWithTheApiUnreachableLeavesTheCard() throws Exception {
        String tarjetaId = standIns.charged();
        // Points the API at a path with no service. The annulment fails with 0x10, and the card
        // keeps 350.
        lg.apiConnection = new VL2ApiConnection(LGProperties.getApiUrl() + "/sin-api");
        assertEquals(0x10, lg.rollbackChargeCardsCredit(tarjetaId, 100, standIns.contador()));
        lg.readCard();
        assertEquals(350.0, lg.getData().get("saldo"));
    }

    @Test
    void failedCatoReversesTheOpeningAtTheApi() throws Exception {
        standIns.started();
        VL2ApiConnection apiConnection = lg.apiConnection;
        // The API answers for another dataSw, so the LG refuses the CATO.
        lg.apiConnection = new VL2ApiConnection(LGProperties.getApiUrl()) {
            @Override
            public SubeTATCResponse subeTATC(String token, String dataSw, Long turnId, Date date) throws ApiException {
                // Two more hex digits make the dataSw differ from the one the LG gave.
                return super.subeTATC(token, dataSw + "00", turnId, date);
            }
        };
        lg.processSubeResponse(lg.openTurn());
        // 0x9997 reports the refused CATO, and the turn stays closed.
        assertEquals(0x9997, lg.getLastCar());
        assertFalse(lg.isTurnOpen());

        // Unless the API turn was reversed, the API refuses to open it again.
        lg.apiConnection = apiConnection;
        assertEquals(0x9000, lg.openTurn());
    }
}
