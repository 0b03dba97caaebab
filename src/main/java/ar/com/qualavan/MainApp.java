/*
 * Builds the JavaFX window and drives lg through it. Each button wraps a job whose returned code
 * goes to run, which hands it to lg.processSubeResponse and then shows lg's message, the turn
 * state, the last code and any new saldo. The window opens first and connect runs after it, so lg
 * stays null until createLg succeeds, and until then only Reconectar works. Card jobs read the
 * card before acting on it. Successful queries, charges, annulments and closings print a ticket
 * whose data is kept for Reimprimir.
 */
package ar.com.qualavan;

import ar.com.qualavan.api.ApiException;
import ar.com.qualavan.api.VL2ApiConnection;
import ar.com.qualavan.lg.LG;
import ar.com.qualavan.lg.LGException;
import ar.com.qualavan.lg.LGProperties;
import ar.com.qualavan.utils.CustomUtils;
import ar.com.qualavan.utils.PrintUtils;
import ar.com.qualavan.utils.SubeUtils;

import java.awt.print.PrinterException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The point of sale's window: one button per job, each run on the LG and then through
 * processSubeResponse, with its message and the balance read shown below.
 */
public class MainApp extends Application {

    /** The product id of card charges, sent with txe. */
    public static final Integer SUBE_ID = 1;

    /**
     * A button's action: it returns the code that run hands to processSubeResponse, and it may
     * throw only the checked exceptions that run catches.
     */
    private interface Job {
        int run() throws LGException, ApiException, PrinterException;
    }

    /**
     * Null until connect creates it; every job except connect and reconnect needs it.
     */
    private LG lg;
    /**
     * The data of the last ticket printed, with lastTicketCierre telling which generator built it;
     * null until the first print.
     */
    private Map<String, Object> lastTicket;
    private boolean lastTicketCierre;

    private TextField importe;
    private Label mensaje;
    private Label estado;

    public static void main(String[] args) {
        launch(args);
    }

    public String getToken() {
        return LGProperties.getToken();
    }

    /**
     * Creates the LG on the configured port and sets it up from the settings, as the window uses it.
     */
    public LG createLg() throws LGException {
        VL2ApiConnection apiConnection = new VL2ApiConnection(LGProperties.getApiUrl());
        String portName = LGProperties.getPortName();
        // Opening and closing the port first gives a clear message before any LG object is built.
        if (!LG.checkIfAvailable(portName)) {
            throw new LGException("LG no detectado en el puerto " + portName + ".");
        }
        LG lg = new LG(apiConnection, portName);
        lg.setApp(this);
        lg.setSamPin(LGProperties.getSamPin());
        lg.setPosId(LGProperties.getPosId());
        lg.setTurnReverseRetries(LGProperties.getTurnReverseRetries());
        lg.setTurnReverseDelay(LGProperties.getTurnReverseDelay());
        return lg;
    }

    @Override
    public void start(Stage stage) {
        importe = new TextField("100");
        mensaje = new Label();
        estado = new Label();
        FlowPane buttons = new FlowPane(8, 8,
                button("Abrir turno", () -> lg.openTurn()),
                button("Cerrar turno", this::closeTurn),
                button("Consultar saldo", () -> withCard(SubeUtils.OP_CONSULTA)),
                button("Cargar", () -> withCard(SubeUtils.OP_CARGA)),
                button("Anular carga", () -> withCard(SubeUtils.OP_ANULACION)),
                button("Debitar", () -> withCard(-1)),
                button("Saldo LG", () -> lg.consultLgCredit()),
                button("Cargar crédito LG", () -> lg.chargeCredit()),
                button("Novedades", () -> lg.checkNews()),
                button("Reimprimir", this::reprint));
        Button reconectar = new Button("Reconectar");
        // Reconectar passes cmd 0x22 instead of 0, so run lets it through even while lg is still
        // null.
        reconectar.setOnAction(event -> run(0x22, this::reconnect));
        buttons.getChildren().add(reconectar);
        mensaje.setWrapText(true);
        VBox root = new VBox(12, new HBox(8, new Label("Importe $"), importe), buttons, mensaje, estado);
        root.setPadding(new Insets(12));
        stage.setTitle("Punto de recarga");
        stage.setScene(new Scene(root, 560, 260));
        stage.show();
        // Connects only after the window is shown, so a failure appears in mensaje instead of
        // stopping the start-up.
        run(0x22, this::connect);
    }

    @Override
    public void stop() {
        // lg is null when the first connection never created it.
        if (lg != null) {
            lg.disconnect();
        }
    }

    private Button button(String text, Job job) {
        Button button = new Button(text);
        // Ordinary buttons pass cmd 0, which run refuses while lg is null.
        button.setOnAction(event -> run(0, job));
        return button;
    }

    /** Runs a job and passes its code, with cmd, to processSubeResponse; errors are shown, not thrown. */
    private void run(int cmd, Job job) {
        if (lg == null && cmd == 0) {
            mensaje.setText("El LG no está conectado. Use Reconectar.");
            return;
        }
        // LG keeps its message and data until a command replaces them, so only what this job changed is shown.
        String mensajeAnterior = lg == null ? null : lg.getLastMessage();
        Map<String, Object> datosAnteriores = lg == null ? null : lg.getData();
        try {
            int car = job.run();
            lg.processSubeResponse(car, cmd);
            String mensajeLg = lg.getLastMessage();
            // A code other than 0x9000 always shows the message, even an unchanged one; a success
            // whose message equals the previous one shows nothing.
            mensaje.setText(lg.getLastCar() != 0x9000 || !Objects.equals(mensajeLg, mensajeAnterior) ? mensajeLg : "");
        } catch (LGException | ApiException | PrinterException | NumberFormatException e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getMessage(), e);
            // A NumberFormatException here comes from importe() on blank or non-numeric text.
            mensaje.setText(e instanceof NumberFormatException ? "Ingrese un importe válido." : e.getMessage());
        }
        // lg is still null after a failed first connect, so the status line keeps its earlier
        // text.
        if (lg != null) {
            // Compared by identity: saldo is shown only when the job left a different data map
            // object than before, and only if its value is a Double.
            Object saldo = lg.getData() != datosAnteriores ? lg.getData().get("saldo") : null;
            // For example, an open turn, code 0x9000 and a saldo of 150.0 show "Turno abierto ·
            // Código 0x9000 · Saldo: $ " followed by CustomUtils.format(150.0).
            estado.setText(String.format("%s · Código 0x%04X%s", lg.isTurnOpen() ? "Turno abierto" : "Turno cerrado",
                    lg.getLastCar(), saldo instanceof Double ? " · Saldo: $ " + CustomUtils.format((Double) saldo) : ""));
        }
    }

    private int connect() throws LGException, ApiException {
        lg = createLg();
        lg.prepare();
        int car = lg.check();
        // initialize runs only after a good check; otherwise check's own code is what run
        // processes.
        return lg.isOk() ? lg.initialize() : car;
    }

    private int reconnect() throws LGException, ApiException {
        // Without a first lg there is nothing to reconnect, so the full connect path runs instead.
        if (lg == null) {
            return connect();
        }
        lg.reconnectLg(1);
        return lg.initialize();
    }

    private int closeTurn() throws LGException, ApiException, PrinterException {
        int car = lg.closeTurn();
        // Only a close whose data holds numeroLote prints. The map is copied so the kept ticket
        // does not depend on lg's own map.
        if (lg.getData().containsKey("numeroLote")) {
            print(new HashMap<>(lg.getData()), true);
        }
        return car;
    }

    /** Reads the card, then runs the operation on it; a query, charge or annulment prints its ticket. */
    private int withCard(int codigoOperacion) throws LGException, ApiException, PrinterException {
        int car = lg.readCard();
        if (!lg.isOk()) {
            return car;
        }
        // The id comes from readCard's data and is used by every branch below.
        String tarjetaId = (String) lg.getData().get("tarjetaId");
        String operacion = "Consulta de saldo";
        if (codigoOperacion == SubeUtils.OP_CARGA) {
            car = lg.chargeCardsCredit(tarjetaId, importe());
            operacion = "Carga";
        } else if (codigoOperacion == SubeUtils.OP_ANULACION) {
            // The counter read along with the card goes to the annulment; the map must hold an
            // Integer under this key.
            int contador = (Integer) lg.getData().get("contadorTransacciones");
            car = lg.rollbackChargeCardsCredit(tarjetaId, importe(), contador);
            operacion = "Anulación";
        } else if (codigoOperacion < 0) {
            // A debit returns at once and prints no ticket.
            return lg.debitCardsCredit(tarjetaId, importe());
        }
        // A query keeps readCard's code, so it prints whenever the card was read with 0x9000.
        if (car == 0x9000) {
            Map<String, Object> params = new HashMap<>(lg.getData());
            params.put("operacion", operacion);
            params.put("codigoOperacion", codigoOperacion);
            print(params, false);
        }
        return car;
    }

    private double importe() {
        // Accepts a comma as the decimal point: " 12,50 " parses to 12.5. Blank text throws
        // NumberFormatException, which run turns into a prompt.
        return Double.parseDouble(importe.getText().trim().replace(',', '.'));
    }

    private void print(Map<String, Object> params, boolean cierre) throws LGException, PrinterException {
        // Stored before printing, so a ticket whose printing failed can still be reprinted.
        lastTicket = params;
        lastTicketCierre = cierre;
        // Passes false as the second argument to the generator, where reprint passes true.
        new PrintUtils().printLines(cierre ? SubeUtils.generarTicketCierre(params, false) : SubeUtils.generarTicket(params, false));
    }

    private int reprint() throws LGException, PrinterException {
        // Before any ticket has been printed there is nothing to reprint, and run shows this error
        // as the message.
        if (lastTicket == null) {
            throw new LGException("No hay ticket para reimprimir.");
        }
        new PrintUtils().printLines(lastTicketCierre ? SubeUtils.generarTicketCierre(lastTicket, true) : SubeUtils.generarTicket(lastTicket, true));
        // Returns the last code unchanged, since reprinting sends nothing to lg.
        return lg.getLastCar();
    }
}
