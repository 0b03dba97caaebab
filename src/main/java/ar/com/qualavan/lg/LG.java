/*
 * Runs a card-payment load device over a serial port and relays its data blocks to and from a
 * remote API. Each command method builds a request message, sends it through the serial connection
 * and casts the reply to the matching response type. It stores the reply's status code in lastCar.
 * When the device hands out a data block, the method passes it to the API and sends the API's
 * block back to the device. The shared fields lastCar, lastMessage, data and the operative,
 * registered, initialized and turnOpen flags carry results between calls. The expected order is
 * prepare (loads the device id and keys), then check, then register or initialize as the device
 * demands, then turn, card and credit operations; processSubeResponse turns a status code into a
 * message and, for some codes, runs the recovery command itself.
 */
package ar.com.qualavan.lg;

import ar.com.qualavan.MainApp;
import ar.com.qualavan.api.ApiException;
import ar.com.qualavan.api.VL2ApiConnection;
import ar.com.qualavan.api.responses.ClientApiResponse;
import ar.com.qualavan.api.responses.SubeNewsResponse;
import ar.com.qualavan.api.responses.SubeSimpleResponse;
import ar.com.qualavan.api.responses.SubeTATCResponse;
import ar.com.qualavan.api.responses.SubeTCTCResponse;
import ar.com.qualavan.api.responses.SubeTDIFResponse;
import ar.com.qualavan.api.responses.SubeTILGResponse;
import ar.com.qualavan.lg.request.ACTUMessage;
import ar.com.qualavan.lg.request.ATDMessage;
import ar.com.qualavan.lg.request.ATOMessage;
import ar.com.qualavan.lg.request.CAPPMessage;
import ar.com.qualavan.lg.request.CATOMessage;
import ar.com.qualavan.lg.request.CINIMessage;
import ar.com.qualavan.lg.request.CLMessage;
import ar.com.qualavan.lg.request.CSLGMessage;
import ar.com.qualavan.lg.request.CSTUMessage;
import ar.com.qualavan.lg.request.CTOMessage;
import ar.com.qualavan.lg.request.CTUMessage;
import ar.com.qualavan.lg.request.DTUMessage;
import ar.com.qualavan.lg.request.EDTMessage;
import ar.com.qualavan.lg.request.ETMessage;
import ar.com.qualavan.lg.request.ETOMessage;
import ar.com.qualavan.lg.request.IDEMessage;
import ar.com.qualavan.lg.request.INIMessage;
import ar.com.qualavan.lg.request.IWKMessage;
import ar.com.qualavan.lg.request.OIDMessage;
import ar.com.qualavan.lg.request.PINMessage;
import ar.com.qualavan.lg.request.RCRMessage;
import ar.com.qualavan.lg.request.RCTOMessage;
import ar.com.qualavan.lg.request.SCRMessage;
import ar.com.qualavan.lg.request.VIDMessage;
import ar.com.qualavan.lg.request.VTDMessage;
import ar.com.qualavan.lg.response.ACTUMessageResponse;
import ar.com.qualavan.lg.response.ATDMessageResponse;
import ar.com.qualavan.lg.response.ATOMessageResponse;
import ar.com.qualavan.lg.response.CAPPMessageResponse;
import ar.com.qualavan.lg.response.CATOMessageResponse;
import ar.com.qualavan.lg.response.CINIMessageResponse;
import ar.com.qualavan.lg.response.CLMessageResponse;
import ar.com.qualavan.lg.response.CSLGMessageResponse;
import ar.com.qualavan.lg.response.CSTUMessageResponse;
import ar.com.qualavan.lg.response.CTOMessageResponse;
import ar.com.qualavan.lg.response.CTUMessageResponse;
import ar.com.qualavan.lg.response.DTUMessageResponse;
import ar.com.qualavan.lg.response.EDTMessageResponse;
import ar.com.qualavan.lg.response.ETMessageResponse;
import ar.com.qualavan.lg.response.ETOMessageResponse;
import ar.com.qualavan.lg.response.IDEMessageResponse;
import ar.com.qualavan.lg.response.INIMessageResponse;
import ar.com.qualavan.lg.response.IWKMessageResponse;
import ar.com.qualavan.lg.response.OIDMessageResponse;
import ar.com.qualavan.lg.response.PINMessageResponse;
import ar.com.qualavan.lg.response.RCRMessageResponse;
import ar.com.qualavan.lg.response.RCTOMessageResponse;
import ar.com.qualavan.lg.response.SCRMessageResponse;
import ar.com.qualavan.lg.response.VIDMessageResponse;
import ar.com.qualavan.lg.response.VTDMessageResponse;
import ar.com.qualavan.utils.CustomUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps one serial connection and one API connection per instance. Each command overwrites lastCar
 * and usually lastMessage, so callers read the outcome through getLastCar, isOk, getLastMessage
 * and getData right after the call and before issuing another command.
 */
public class LG {

    /**
     * Static and mutable, so a change applies to every instance. It caps how many times
     * updateDiffusionTables rounds VTD → subeTDIF → ATD → VTD while the device keeps answering
     * 0xF003.
     */
    protected static int updateDiffusionTablesRetries = 3;
    /**
     * Static cap on subeTSCC confirmation attempts in chargeCredit; with 0 the confirmation is
     * never sent and lastMessage reports it as unconfirmed.
     */
    protected static int chargeCreditRetries = 3;

    /**
     * Created and connected only by the two-argument constructor; after the no-argument
     * constructor it stays null and every command method would fail with a NullPointerException.
     */
    protected SerialPortConnection serialPortConnection;
    protected VL2ApiConnection apiConnection;
    /**
     * Converted with LGMessage.asHexArray and sent as the PIN payload in register, so it must be
     * set through setSamPin before registering.
     */
    private String samPin;
    /**
     * Copied into nearly every request message and, in checkNews, into the report sent back to the
     * API.
     */
    protected int posId;
    /**
     * Filled by prepare from the OID reply; check compares the device's reported id against it, so
     * with no prepare or setLgId it stays 0 and check throws unless the device also reports 0.
     */
    private long lgId;
    private String samId;
    private int invalidPins;
    private boolean tctcInit;
    /**
     * Source of the API token through getToken; it must be set with setApp before any method that
     * calls the API.
     */
    private MainApp app;

    /**
     * Cleared at the start of check and by processSubeResponse for the connection, turn and id
     * error codes; set true only by check when OID succeeds and the ids match.
     */
    private boolean operative;
    /**
     * Set by check from the persisted flag or by register from the VID result; setRegistered
     * changes it without persisting it.
     */
    private boolean registered;
    /**
     * Becomes true in initialize once CINI succeeds, whatever code updateDiffusionTables then
     * returns; reconnectLg resets it to false.
     */
    protected boolean initialized;
    /**
     * Mirrors the device's turn state: set by openTurn, closeTurn and initializeSube, and forced
     * by processSubeResponse for 0x900B (false) and 0x900C (true).
     */
    private boolean turnOpen;

    /**
     * Data block from the last INI reply; updateDiffusionTables sends it to subeTDIF, so the
     * tables update relies on initialize having stored it first.
     */
    protected String lastDataSw;
    /**
     * Usually the status word of the last device reply, with 0x9000 as success, but this class
     * also writes its own values: 0x00 after an interrupted read, 0x10 when the API is unreachable
     * or refuses a validation, 0x9996 and 0x9997 for failed turn closing and opening.
     */
    protected int lastCar;
    /**
     * Text for the user. Most methods only write it on failure and never clear it, so it can carry
     * text from an earlier call; processSubeResponse's default branch fills it only when it is
     * null or empty.
     */
    protected String lastMessage;
    /**
     * Result map of the last command that produces one; commands replace it with a new map rather
     * than clearing it.
     */
    private Map<String, Object> data;
    /**
     * Defaults to 0, so the reversal loops in openTurn and closeTurn do not run until
     * setTurnReverseRetries sets a positive count.
     */
    private int turnReverseRetries = 0;
    /**
     * Pause between failed reversal attempts, passed to CustomUtils.sleep, which reconnectLg feeds
     * seconds times 1000, so the unit is milliseconds; default 0 retries without waiting.
     */
    private int turnReverseDelay = 0;
    /**
     * 5000 ms, so up to three unconfirmed subeTSCC calls with the default chargeCreditRetries wait
     * five seconds after each failure, fifteen seconds in all.
     */
    private int chargeCreditRetryDelay = 5000;

    protected int cancelNewsTimeout = 0;
    
    /**
     * Read once from LGProperties when the class loads and shared by all instances; it is sent as
     * the session id with subeTDT, subeTATC, subeTCTC, subeTSC and their reversals, and nothing in
     * this class changes it.
     */
    public static Long TURN_ID = LGProperties.getSession();

    /**
     * Leaves every reference null, including data, so getData returns null until a command
     * replaces the map.
     */
    public LG() {
    }

    /**
     * Connects the port before storing anything else; when connect throws, the exception is
     * wrapped in an LGException and no object is returned.
     */
    public LG(VL2ApiConnection apiConnection, String serialPortName) throws LGException {

        this.serialPortConnection = new SerialPortConnection();
        try {
            this.serialPortConnection.connect(serialPortName);
        } catch (Exception e) {
            throw new LGException("No se pudo conectar el dispositivo.", e);
        }

        this.apiConnection = apiConnection;
        this.registered = false;
        this.turnOpen = false;
        this.initialized = false;
        this.operative = false;
        // Starts with an empty map so getData is non-null before the first command.
        this.data = new HashMap<>();
    }

    //<editor-fold defaultstate="collapsed" desc=" Métodos de status ">
    public static boolean checkIfAvailable(String serialPortName) throws LGException {

        // Probes the port with a fresh connection object that is not kept, so it does not touch
        // any instance's port; any failure in the probe becomes an LGException.
        SerialPortConnection serialPortConnection = new SerialPortConnection();
        try {
            return serialPortConnection.checkIfAvailable(serialPortName);
        } catch (Exception e) {
            throw new LGException("No se pudo conectar el dispositivo.", e);
        }
    }

    public void disconnect() {
        this.serialPortConnection.disconnect();
    }

    /**
     * Passing cmd 0 means a 0x9000 code triggers no follow-up step, because the inner switch only
     * acts on 0x22.
     */
    public int processSubeResponse(int car) throws LGException, ApiException {

        return processSubeResponse(car, 0);
    }

    /**
     * Turns car into a message in lastMessage and, for codes that ask for identification,
     * initialization or export, runs the matching command and feeds its code back with cmd naming
     * that command. Example: car 0x9004 runs initialize; if it returns 0x9000 the nested call,
     * with cmd 0x22, runs initializeSube and nests again with 0x30, which stops, and lastCar ends
     * at the ETO code. The return is the lastCar field, which for codes that only set a message is
     * whatever the previous command stored.
     */
    public int processSubeResponse(int car, int cmd) throws LGException, ApiException {

        switch (car) {
            case 0x63C4:
                lastMessage = "0x63C4: Pin incorrecto.";
                break;
            case 0x63C0:
                lastMessage = "0x63C0: Pin bloqueado.";
                break;

            case 0x9000:
                switch (cmd) {
                    case 0x22: // Inicializar LG
                        // After a successful initialize (cmd 0x22), the ETO step runs and its code
                        // is passed with 0x30, which ends the chain.
                        this.lastCar = processSubeResponse(this.initializeSube(), 0x30); /* Leer ítem */
                        break;
                    case 0x20: // Identificar LG
                    case 0x30: // Leer ítem
                    default:
                        break;
                }
                break;

            case 0x9001:
                lastMessage = "0x9001: Comando no reconocido.";
                break;
            case 0x9002:
                lastMessage = "0x9002: Comando no habilitado.";
                break;
            case 0x9003:
                // Runs register and nests with 0x20, which stops on success; the message is
                // written after the nested call, so it replaces any text that call left.
                this.lastCar = processSubeResponse(this.register(), 0x20);
                lastMessage = "Identificación requerida.";
                break;
            case 0x9004:
                // Same pattern with initialize and cmd 0x22; because lastMessage is assigned after
                // the nested call returns, the user always sees this text even if the chain
                // succeeded.
                this.lastCar = processSubeResponse(this.initialize(), 0x22);
                lastMessage = "Inicialización requerida.";
                break;
            case 0x9005:
                lastMessage = "0x9005: Parámetro incorrecto. Comuníquese con el administrador.";
                break;
            case 0x9006:
                lastMessage = "0x9006: WK bloqueado. Comuníquese con el administrador.";
                break;
            case 0x9007:
                this.lastCar = processSubeResponse(this.register(), 0x20);
                break;
            case 0x9008:
                lastMessage = "0x9008: LG bloqueado. Comuníquese con el administrador.";
                break;
            case 0x9009:
                lastMessage = "0x9009: LG actualizando firmware. Espere por favor.";
                break;
            case 0x900A:
                this.lastCar = processSubeResponse(this.initialize(), 0x22);
                lastMessage = "Actualización requerida.";
                break;
            case 0x900B:
                // Keeps turnOpen in line with the device when it refuses an operation because no
                // turn is open.
                this.turnOpen = false;
                lastMessage = "0x900B: Debe abrir un turno para poder operar.";
                break;
            case 0x900C:
                this.turnOpen = true;
                lastMessage = "0x900C: Debe cerrar el turno para poder operar.";
                break;
            case 0x900D:
                lastMessage = "Apertura de turno ya efectuada.";
                // Unlike the identification cases, the message is set before the nested call, so
                // text written by initializeSube or by deeper handling survives.
                this.lastCar = processSubeResponse(this.initializeSube(), 0x30); /* Leer ítem */
                break;
            case 0x900E:
                lastMessage = "0x900E: Límite de horas sin inicializar.";
                // The message is set first here too, so a failing initialize that writes its own
                // lastMessage replaces this text.
                this.lastCar = processSubeResponse(this.initialize(), 0x22);
                break;
            case 0x9010:
                lastMessage = "0x9010: Límite de recarga por turno. Debe cerrar el turno y abrir uno nuevo para seguir operando.";
                break;
            case 0x9011:
                this.lastCar = processSubeResponse(this.register(), 0x20);
                lastMessage = "Identificación requerida.";
                break;
            case 0x9300:
                lastMessage = "0x9300: Hardware no corresponde. Comuníquese con el administrador.";
                break;
            case 0x9301:
                lastMessage = "0x9301: No se ha detectado una tarjeta. Vuelva a intentarlo.";
                break;
            case 0x9302:
                lastMessage = "0x9302: Modelo de tarjeta no soportado.";
                break;
            case 0x9303:
                lastMessage = "0x9303: Tarjeta SUBE no compatible.";
                break;
            case 0x9304:
                lastMessage = "0x9304: Tarjeta no corresponde con la seleccionada. Vuelva a intentarlo.";
                break;
            case 0x9305:
                lastMessage = "0x9305: Error de autenticación. Comuníquese con el administrador.";
                break;
            case 0x9306:
                lastMessage = "0x9306: Error de lectura. Vuelva a intentarlo.";
                break;
            case 0x9307:
                lastMessage = "0x9307: Error de escritura. Vuelva a intentarlo.";
                break;
            case 0x9308:
                lastMessage = "0x9308: Error de validación SGC. Comuníquese con el administrador.";
                break;

            case 0x9309:
                lastMessage = "0x9309: Error de validación card info. Comuníquese con el administrador.";
                break;
            case 0x930A:
                lastMessage = "0x930A: Tarjeta bloqueada.";
                break;
            case 0x930B:
                lastMessage = "0x930B: Tarjeta suspendida.";
                break;
            case 0x930C:
                lastMessage = "0x930C: Tarjeta/aplicación vencida.";
                break;

            case 0x9314:
                lastMessage = "0x9314: Existe más de una tarjeta sobre el lector. Reintente.";
                break;

            // checkNews treats this code as the signal to drop pending news, so it is left without
            // a message and without changing any state.
            case 0x931C:
                /* Ignorar */
                break;
            case 0x9995:
                // This group and 0xF000/0xF001 clear operative; 0x9996 and 0x9997 are also
                // produced by closeTurn and openTurn themselves when a turn step fails.
                this.operative = false;
                lastMessage = "0x9995: Error al conectar con el switch. Reintente.";
                break;
            case 0x9996:
                this.operative = false;
                lastMessage = "0x9996: Error al cerrar el turno. Por favor reintente.";
                break;
            case 0x9997:
                this.operative = false;
                lastMessage = "0x9997: Error al abrir el turno. Por favor reintente.";
                break;
            case 0x9998:
                this.operative = false;
                lastMessage = "0x9998: LG no detectado en el puerto configurado.";
                break;
            case 0x9999:
                this.operative = false;
                lastMessage = "0x9999: Configuración del LG ID incorrecta.";
                break;
            case 0xF000:
                this.operative = false;
                lastMessage = "0xF000: El LG ID enviado es incorrecto.";
                break;
            case 0xF001:
                this.operative = false;
                lastMessage = "0xF001: El pos ID enviado es incorrecto.";
                break;
            case 0xF002:
                lastMessage = "0xF002: Los identificadores enviados son incorrectos.";
                break;
            case 0xF003:
                // The device code and 0x9004 lead to the same initialize chain, but no message is
                // set here.
                this.lastCar = processSubeResponse(this.initialize(), 0x22);
                break;
            case 0xF00A:
                lastMessage = "0xF00A: Debe asignar crédito al LG.";
                break;
            case 0xF00C:
                lastMessage = "0xF00C: El importe de la operación no está permitido.";
                break;
            case 0xF00E:
                lastMessage = "0xF00E: Saldo insuficiente para la operación.";
                break;
            case 0xF00F:
                lastMessage = "0xF00F: El importe excede el máximo permitido.";
                break;
            case 0xF010:
                lastMessage = "0xF010: Límite de transacciones alcanzado. Debe cerrar el turno para seguir operando.";
                break;
            case 0xF011:
                // Exports pending transactions and nests with cmd 0x22, so a successful export is
                // followed by initializeSube just as after initialize.
                this.lastCar = processSubeResponse(this.exportTransactions(), 0x22);
                break;
            case 0xF013:
                lastMessage = "0xF013: Anulación no permitida.";
                break;
            case 0xF014:
                lastMessage = "0xF014: Recarga no permitida.";
                break;
            default:
                // 0x00 comes from interrupted reads, 0x10 from connectivity or API validation
                // failures, and 0x01 is passed over without a message. Any other unknown code gets
                // a message only if none is set, e.g. cmd 0 and car 0x6A82 give "LG_0x00 0x6A82";
                // %02X pads to at least two digits and does not truncate longer values.
                if (car == 0x00 && (lastMessage == null || lastMessage.length() == 0)) {
                    lastMessage = "Verifique la conexión con el LG.";
                } else if (car == 0x10) {
                    if (lastMessage == null || lastMessage.length() == 0) {
                        lastMessage = "Error de conexión.";
                    }
                } else if (car != 0x01 && (lastMessage == null || lastMessage.length() == 0)) {
                    lastMessage = String.format("LG_0x%02X 0x%02X", cmd, car);
                }
                break;
        }

        // Returns the field, not car; for message-only codes the two match only if car came from
        // the latest command.
        return this.lastCar;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Métodos de comandos ">
    public int check() throws LGException, ApiException {
        // Cleared first so that any exception leaves the device marked not operative.
        this.operative = false;

        try {
            LGMessage oidMessage = new OIDMessage();
            this.serialPortConnection.send(oidMessage);
            OIDMessageResponse oidResponse = (OIDMessageResponse) this.serialPortConnection.getResponse();

            this.lastCar = oidResponse.getCar();

            // Success needs both a good OID status and the configured lgId; a failing status with
            // a matching id returns the code without throwing.
            if (oidResponse.isCarOk() && oidResponse.getLgId() == this.lgId) {
                this.operative = true;

                // The persisted flag decides whether PIN/IDE/VID registration runs now; when it
                // runs, its code replaces the OID code as the return value.
                if (!LGProperties.isRegistered()) {
                    this.lastCar = this.register();
                } else {
                    this.registered = true;
                }
            } else if (oidResponse.getLgId() != this.lgId) {
                Logger.getLogger(this.getClass().getName())
                        .log(Level.SEVERE, String.format("oid.lgId (%s) != api.lgId (%s)", oidResponse.getLgId(), this.lgId));
                throw new LGException("La configuración del LG es incorrecta.");
            }
        } catch (InterruptedException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.check: %s", e.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", e);
        }

        return this.lastCar;
    }

    /**
     * Loads samId and lgId from OID and the initial key material from IWK into Encrypter. Neither
     * reply's status is stored, so the returned value is the lastCar left by an earlier command, 0
     * on a new instance.
     */
    public int prepare() throws LGException {
        try {
            LGMessage oidMessage = new OIDMessage();
            this.serialPortConnection.send(oidMessage);
            OIDMessageResponse oidResponse = (OIDMessageResponse) this.serialPortConnection.getResponse();
            this.samId = oidResponse.getSamId();
            this.lgId = oidResponse.getLgId();

            LGMessage iwkMessage = new IWKMessage();
            this.serialPortConnection.send(iwkMessage);
            IWKMessageResponse iwkResponse = (IWKMessageResponse) this.serialPortConnection.getResponse();
            // The initial values are installed before recalculateKeys runs, so the keys it derives
            // come from this IWK reply.
            Encrypter.setKeys(iwkResponse.getInitialWklp(), iwkResponse.getInitialXi());
            Encrypter.recalculateKeys();
        } catch (InterruptedException e) {
            this.lastCar = 0x00;
            this.lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.prepare: %s", e.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", e);
        }

        return this.lastCar;
    }

    /**
     * Chains PIN → IDE → subeTRT → VID, and each step runs only when the previous device reply
     * succeeded. lastCar therefore holds the first failing device code, or the VID code when all
     * steps ran. The VID result is persisted through LGProperties so later check calls skip
     * registration.
     */
    public int register() throws LGException, ApiException {
        try {
            LGMessage pinMessage = new PINMessage();
            pinMessage.setData(LGMessage.asHexArray(this.samPin));
            this.serialPortConnection.send(pinMessage);
            PINMessageResponse pinResponse = (PINMessageResponse) this.serialPortConnection.getResponse();

            this.lastCar = pinResponse.getCar();

            if (pinResponse.isCarOk()) {
                IDEMessage ideMessage = new IDEMessage();
                ideMessage.setPosId(this.posId);

                this.serialPortConnection.send(ideMessage);
                IDEMessageResponse ideResponse = (IDEMessageResponse) this.serialPortConnection.getResponse();

                this.lastCar = ideResponse.getCar();

                if (ideResponse.isCarOk()) {
                    SubeSimpleResponse subeSimpleResponse = this.apiConnection.subeTRT(this.getToken(), ideResponse.getFullDataSw());

                    if (!subeSimpleResponse.isOk()) {
                        Logger.getLogger(this.getClass().getName())
                                .log(Level.WARNING, String.format("Lg.register.subeTRT: %s: %s", subeSimpleResponse.getCode(), subeSimpleResponse.getMessage()));
                        this.lastMessage = String.format("%s: %s", subeSimpleResponse.getCode(), subeSimpleResponse.getMessage());
                        // The API failure is not caught inside this method, so the ApiException
                        // reaches the caller with lastMessage already holding code and message;
                        // lastCar still holds the IDE success code.
                        throw new ApiException(subeSimpleResponse.getCode(), null, "Problemas al recuperar la respuesta del comando.");
                    }

                    VIDMessage vidMessage = new VIDMessage();
                    vidMessage.setPosId(this.posId);
                    vidMessage.setDataLg(subeSimpleResponse.getDatalg());

                    this.serialPortConnection.send(vidMessage);
                    VIDMessageResponse vidResponse = (VIDMessageResponse) this.serialPortConnection.getResponse();

                    this.lastCar = vidResponse.getCar();

                    // Stored both here and in LGProperties, so a failed VID also persists "not
                    // registered" and forces registration on the next check.
                    this.registered = vidResponse.isCarOk();
                    LGProperties.setRegistered(this.registered);

                    if (!vidResponse.isCarOk()) {
                        Logger.getLogger(this.getClass().getName())
                                .log(Level.WARNING, String.format("Lg.register.VID: 0x%02X (registered = false)", this.lastCar));
                    }
                } else {
                    this.lastMessage = "Problemas al querer identificar el dispositivo.";
                    Logger.getLogger(this.getClass().getName())
                            .log(Level.WARNING, String.format("Lg.register.IDE: 0x%02X", this.lastCar));
                }
            } else {
                Logger.getLogger(this.getClass().getName())
                        .log(Level.WARNING, String.format("Lg.register.PIN: 0x%02X", this.lastCar));
            }
        } catch (InterruptedException e) {
            this.lastCar = 0x00;
            this.lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.register: %s", e.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", e);
        }

        return this.lastCar;
    }

    /**
     * Chains OID → INI → subeTILG → CINI → updateDiffusionTables; an OID or INI failure only logs
     * and returns its code. An API or CINI failure throws an LGException, and every ApiException
     * raised inside is rewrapped as LGException, so none escapes this method.
     */
    public int initialize() throws LGException, ApiException {
        try {
            LGMessage oidMessage = new OIDMessage();
            this.serialPortConnection.send(oidMessage);
            OIDMessageResponse oidResponse = (OIDMessageResponse) this.serialPortConnection.getResponse();

            this.lastCar = oidResponse.getCar();

            if (oidResponse.isCarOk()) {
                INIMessage iniMessage = new INIMessage();
                iniMessage.setPosId(this.posId);

                this.serialPortConnection.send(iniMessage);
                INIMessageResponse iniResponse = (INIMessageResponse) this.serialPortConnection.getResponse();

                // Stored before the status check, so lastDataSw changes even when INI fails;
                // updateDiffusionTables later reuses it for subeTDIF.
                this.lastDataSw = iniResponse.getDataSw();
                this.lastCar = iniResponse.getCar();

                if (iniResponse.isCarOk()) {
                    SubeTILGResponse subeTILGResponse = this.apiConnection.subeTILG(this.getToken(), this.lastDataSw);

                    if (!subeTILGResponse.isOk()) {
                        Logger.getLogger(this.getClass().getName())
                                .log(Level.WARNING, String.format("Lg.initialize.subeTILG: %s: %s", subeTILGResponse.getCode(), subeTILGResponse.getMessage()));
                        this.lastCar = 0x00;
                        this.lastMessage = String.format("No se pudo inicializar el dispositivo.%n%s: %s", subeTILGResponse.getCode(), subeTILGResponse.getMessage());
                        // LGException is not among the caught types below, so it propagates
                        // directly with the message set just above.
                        throw new LGException("No se pudo inicializar el dispositivo.");
                    }

                    CINIMessage ciniMessage = new CINIMessage();
                    ciniMessage.setPosId(this.posId);
                    ciniMessage.setDataLg(subeTILGResponse.getDatalg());
                    ciniMessage.setContextoId(subeTILGResponse.getIdContext());

                    this.serialPortConnection.send(ciniMessage);
                    CINIMessageResponse ciniResponse = (CINIMessageResponse) this.serialPortConnection.getResponse();

                    this.lastCar = ciniResponse.getCar();

                    if (!ciniResponse.isCarOk()) {
                        Logger.getLogger(this.getClass().getName())
                                .log(Level.WARNING, String.format("Lg.initialize.CINI: 0x%02X", ciniResponse.getCar()));
                        this.lastMessage = "No se pudo inicializar el dispositivo.";
                        throw new LGException("No se pudo inicializar el dispositivo.");
                    }

                    // The table update's code becomes the return value, but initialized is set
                    // true even if that code is not 0x9000.
                    this.lastCar = this.updateDiffusionTables();
                    this.initialized = true;
                } else {
                    Logger.getLogger(this.getClass().getName())
                            .log(Level.WARNING, String.format("Lg.initialize.INI: 0x%02X", iniResponse.getCar()));
                }
            } else {
                Logger.getLogger(this.getClass().getName())
                        .log(Level.WARNING, String.format("Lg.initialize.OID: 0x%02X", oidResponse.getCar()));
            }

        } catch (ApiException e) {
            this.lastCar = 0x00;
            this.lastMessage = "Error al inicializar.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.initialize.apiException: %s", e.getMessage()));
            throw new LGException("Problemas al recuperar Error al inicializar.", e);
        } catch (InterruptedException e) {
            this.lastCar = 0x00;
            this.lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.initialize: %s", e.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", e);
        }

        return this.lastCar;
    }

    /**
     * While VTD reports 0xF003, up to updateDiffusionTablesRetries rounds fetch blocks from
     * subeTDIF, split each into 560-character chunks and send them as ATD with one running
     * sequence number. Example: blocks of 1200 and 300 characters give chunks 560, 560, 80 and 300
     * with numbers 1–4. After each round VTD is asked again; 0x9009 from any reply stops
     * everything, since the device then needs a firmware update.
     */
    protected int updateDiffusionTables() throws LGException, ApiException {
        try {
            VTDMessage vtdMessage = new VTDMessage();
            vtdMessage.setPosId(this.posId);
            this.serialPortConnection.send(vtdMessage);
            VTDMessageResponse vtdResponse = (VTDMessageResponse) this.serialPortConnection.getResponse();
            this.lastCar = vtdResponse.getCar();

            int updateTries = 0;

            // Checks both the VTD reply and lastCar, because an ATD reply can set lastCar to
            // 0x9009 while vtdResponse still holds 0xF003.
            while (vtdResponse.getCar() == 0xF003 && updateTries < LG.updateDiffusionTablesRetries && this.lastCar != 0x9009) {
                updateTries++;

                SubeTDIFResponse subeTDIFResponse = this.apiConnection.subeTDIF(this.getToken(), this.lastDataSw);

                if (subeTDIFResponse.isOk()) {
                    List<String> dataLgs = subeTDIFResponse.getDatalgs();
                    int maxBlockLength = 560;
                    String dataLg;
                    int iData = 0, iDataPart;
                    int numeroSecuencia = 0;
                    // The sequence number is not reset between blocks, so it keeps counting across
                    // all chunks of one round.
                    while (iData < dataLgs.size() && this.lastCar != 0x9009) {
                        dataLg = dataLgs.get(iData);

                        // Splits after every 560 characters, leaving a shorter final chunk; an
                        // empty block yields one empty chunk, which is still sent.
                        String[] chunks = dataLg.split("(?<=\\G.{" + maxBlockLength + "})");

                        Logger.getLogger(this.getClass().getName()).log(Level.INFO, "nSecuencia_" + (numeroSecuencia / chunks.length) + "/" + dataLgs.size());
                        for (iDataPart = 0; iDataPart < chunks.length && this.lastCar != 0x9009; iDataPart++) {
                            dataLg = chunks[iDataPart];
                            numeroSecuencia++;

                            ATDMessage atdMessage = new ATDMessage();
                            atdMessage.setPosId(this.posId);
                            atdMessage.setNumeroSecuencia(numeroSecuencia);
                            atdMessage.setDataLg(dataLg);

                            this.serialPortConnection.send(atdMessage);
                            ATDMessageResponse atdResponse = (ATDMessageResponse) this.serialPortConnection.getResponse();
                            this.lastCar = atdResponse.getCar();

                            int tries = 0;

                            // hasta 3 reintentos por bloque
                            while (tries < 3 && !atdResponse.isCarOk() && this.lastCar != 0x9009 && atdResponse.isValid()) {
                                tries++;
                                // Resends the same chunk with the same sequence number, so a retry
                                // repeats the block rather than advancing.
                                atdMessage.setNumeroSecuencia(numeroSecuencia);

                                this.serialPortConnection.send(atdMessage);
                                atdResponse = (ATDMessageResponse) this.serialPortConnection.getResponse();
                                this.lastCar = atdResponse.getCar();
                            }
                        }
                        iData++;
                    }

                    if (this.lastCar == 0x9009) {
                        Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Lg.updateDiffusionTables.ATD: 0x9009, actualización de firmware necesaria.");
                    } else {
                        Logger.getLogger(this.getClass().getName()).log(Level.INFO, String.format("Lg.updateDiffusionTables.ATD: 0x%02X - %s", this.lastCar, this.lastMessage));

                        // A fresh VTD decides the loop: 0x9000 ends it, another 0xF003 starts a
                        // new round while retries remain.
                        vtdMessage = new VTDMessage();
                        vtdMessage.setPosId(this.posId);
                        this.serialPortConnection.send(vtdMessage);
                        vtdResponse = (VTDMessageResponse) this.serialPortConnection.getResponse();
                        this.lastCar = vtdResponse.getCar();
                    }
                } else {
                    // A failed subeTDIF still uses up one round, and the loop tries again with the
                    // unchanged VTD reply.
                    this.lastMessage = subeTDIFResponse.getMessage();
                }
            }

            // Only codes other than success and the firmware-update code wrap the previous
            // message, e.g. a failed TDIF text becomes "No se pudieron actualizar las tablas de
            // difusión (text)".
            if (this.lastCar != 0x9000 && this.lastCar != 0x9009) {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.updateDiffusionTables.VTD: 0x%02X", this.lastCar));

                this.lastMessage = "No se pudieron actualizar las tablas de difusión (" + this.lastMessage + ")";
            }
        } catch (InterruptedException e) {
            this.lastCar = 0x00;
            this.lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.updateDiffusionTables: %s", e.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", e);
        }

        return this.lastCar;
    }

    /**
     * Sends ETO alone and takes turnOpen from its status; processSubeResponse calls it after a
     * successful initialize and on 0x900D.
     */
    public int initializeSube() throws LGException, ApiException {
        try {
            ETOMessage etoMessage = new ETOMessage();
            etoMessage.setPosId(this.posId);

            this.serialPortConnection.send(etoMessage);
            ETOMessageResponse etoResponse = (ETOMessageResponse) this.serialPortConnection.getResponse();
            this.lastCar = etoResponse.getCar();

            this.turnOpen = etoResponse.isCarOk();
        } catch (InterruptedException e) {
            this.lastCar = 0x00;
            this.lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.initializeSube: %s", e.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", e);
        }

        return this.lastCar;
    }

    public int readCard() throws LGException, ApiException {
        // Replaced before the read, so a missing card leaves an empty map rather than the previous
        // card's values.
        this.data = new HashMap<>();

        try {
            ETMessage etMessage = new ETMessage();
            etMessage.setPosId(this.posId);

            this.serialPortConnection.send(etMessage);
            ETMessageResponse etResponse = (ETMessageResponse) this.serialPortConnection.getResponse();
            this.lastCar = etResponse.getCar();

            if (etResponse.isCarOk()) {
                this.data.put("fecha", new Date());
                this.data.put("tarjetaId", etResponse.getTarjetaId());
                this.data.put("saldo", etResponse.getSaldoMonedero());
                this.data.put("numeroSecuenciaTarjeta", etResponse.getNumeroSecuenciaTarjeta());
                this.data.put("contadorTransacciones", etResponse.getContadorTransaccionesMonedero());
            } else {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.readCard.ETO: 0x%02X", this.lastCar));
                this.lastMessage = "No se detectó tarjeta.";
            }
        } catch (InterruptedException e) {
            this.lastCar = 0x00;
            this.lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.readCard: %s", e.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", e);
        }

        return this.lastCar;
    }

    /**
     * Asks CL for up to three batch numbers, where 0 means none. For each batch it sends a first
     * EDT with sequence 1, then reads EDT records in groups of up to three starting again at
     * sequence 1. It concatenates their data and posts each group to subeTDT with a rising block
     * number and the EOF flag. The first EDT's status is not stored in lastCar, and an
     * ApiException from subeTDT is not caught here.
     */
    public int exportTransactions() throws LGException, ApiException {
        try {
            CLMessage clMessage = new CLMessage();
            clMessage.setPosId(this.posId);

            this.serialPortConnection.send(clMessage);
            CLMessageResponse clResponse = (CLMessageResponse) this.serialPortConnection.getResponse();
            this.lastCar = clResponse.getCar();

            Logger.getLogger(this.getClass().getName()).log(Level.INFO, String.format("Lotes 1=%d   2=%d   3=%d", clResponse.getLote1(), clResponse.getLote2(), clResponse.getLote3()));

            if (clResponse.isCarOk()) {
                int lote, numeroSecuencia;
                EDTMessageResponse edtResponse;
                EDTMessage edtMessage;
                String dataLg;
                SubeSimpleResponse subeSimpleResponse;
                
                for (int i = 0; i < 3; i++) {
                    // Picks the getter by index, so batch 1, 2 and 3 are handled in that order.
                    lote = (i == 0 ? clResponse.getLote1() : (i == 1 ? clResponse.getLote2() : clResponse.getLote3()));

                    if (lote != 0) {
                        numeroSecuencia = 1;
                        edtMessage = new EDTMessage();
                        edtMessage.setPosId(this.posId);
                        edtMessage.setNumeroLote(lote);
                        edtMessage.setNumeroSecuencia(numeroSecuencia);

                        this.serialPortConnection.send(edtMessage);
                        edtResponse = (EDTMessageResponse) this.serialPortConnection.getResponse();
                        if (edtResponse.isCarOk()) {
                            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "(for_i=" + i + ") Lote No. " + lote + " - Secuencias remanentes: " + edtResponse.getSecuenciasRemanentes());
                            int numeroBloque = 1;
                            boolean subeTDTOk = true;
                            // Stops a batch on EOF, on a failed EDT or on a rejected subeTDT; a
                            // rejection only sets lastMessage and the next batch is still
                            // processed.
                            while (!edtResponse.isEOF() && edtResponse.isCarOk() && subeTDTOk) {
                                dataLg = "";

                                int j = 0;

                                /* Recolectar hasta 3 EDT por cada TDT */
                                while (j < 3 && !edtResponse.isEOF() && edtResponse.isCarOk()) {
                                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, "EDT_nSec" + numeroSecuencia);
                                    edtMessage = new EDTMessage();
                                    edtMessage.setPosId(this.posId);
                                    edtMessage.setNumeroLote(lote);
                                    edtMessage.setNumeroSecuencia(numeroSecuencia);

                                    this.serialPortConnection.send(edtMessage);
                                    edtResponse = (EDTMessageResponse) this.serialPortConnection.getResponse();
                                    this.lastCar = edtResponse.getCar();

                                    if (edtResponse.isCarOk()) {
                                        // The reply that reports EOF is appended before the inner
                                        // loop checks EOF, so the last block includes it. Example:
                                        // EOF on sequence 5 gives block 1 with sequences 1–3 and
                                        // block 2 with 4–5, flagged EOF.
                                        dataLg = dataLg + edtResponse.getDataSw();
                                    } else {
                                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("EDT: 0x%02X", edtResponse.getCar()));
                                        this.lastMessage = "Error al exportar transacciones.";
                                    }
                                    numeroSecuencia++;
                                    j++;
                                }

                                // If an EDT failed, the data gathered for this block is dropped
                                // and not posted.
                                if (edtResponse.isCarOk()) {
                                    subeSimpleResponse = this.apiConnection.subeTDT(this.getToken(), dataLg, TURN_ID, numeroBloque, edtResponse.isEOF());
                                    subeTDTOk = subeSimpleResponse.isOk();

                                    if (!subeTDTOk) {
                                        this.lastMessage = String.format("%s: %s", subeSimpleResponse.getCode(), subeSimpleResponse.getMessage());
                                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("SubeTDT: %s", this.lastMessage));
                                    }
                                    numeroBloque++;
                                }
                            }
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            this.lastCar = 0x00;
            this.lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.exportTransactions: %s", e.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", e);
        }

        return this.lastCar;
    }

    public int openTurn() throws LGException, ApiException {
        // Pending transactions are exported before the turn opens; their code is overwritten by
        // ATO. An ApiException from the export is raised before this try, so it reaches the caller
        // unwrapped.
        this.exportTransactions();
        // Taken before ATO and reused for subeTATC, for any reversal and for the persisted opening
        // time, so all records share one timestamp.
        Date turnOpenTime = new Date();
        try {
            ATOMessage atoMessage = new ATOMessage();
            atoMessage.setPosId(this.posId);

            this.serialPortConnection.send(atoMessage);
            ATOMessageResponse atoResponse = (ATOMessageResponse) this.serialPortConnection.getResponse();
            this.lastCar = atoResponse.getCar();

            if (atoResponse.isCarOk()) {
                // The device's ATO data goes to subeTATC, and the server's reply block is returned
                // to the device as CATO; only a successful CATO marks the turn open.
                SubeTATCResponse subeTATCResponse = this.apiConnection.subeTATC(this.getToken(), atoResponse.getDataSw(), TURN_ID, turnOpenTime);

                if (subeTATCResponse.isOk()) {
                    CATOMessage catoMessage = new CATOMessage();
                    catoMessage.setPosId(this.posId);
                    catoMessage.setDataLg(subeTATCResponse.getDatalg());

                    this.serialPortConnection.send(catoMessage);
                    CATOMessageResponse catoResponse = (CATOMessageResponse) this.serialPortConnection.getResponse();
                    this.lastCar = catoResponse.getCar();

                    if (catoResponse.isCarOk()) {
                        this.turnOpen = true;
                        LGProperties.setApertureDatetime(turnOpenTime);
                    } else {
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.openTurn.CATO (sesión %d, fecha: %s): 0x%02X", TURN_ID, CustomUtils.formatWithTime(turnOpenTime), this.lastCar));
                        // Replaces the CATO code with 0x9997 so processSubeResponse reports a
                        // failed opening and clears operative; the reversal results below never
                        // change lastCar.
                        this.lastCar = 0x9997;
                        SubeSimpleResponse subeSimpleResponse;
                        boolean ok = false;

                        // Sends subeTATCR with the same data, session and time up to
                        // turnReverseRetries times, sleeping only after a failed attempt, and
                        // stops at the first success.
                        for (int retries = 0; retries < this.turnReverseRetries && !ok; retries++) {
                            subeSimpleResponse = this.apiConnection.subeTATCR(this.getToken(), atoResponse.getDataSw(), TURN_ID, turnOpenTime);
                            ok = subeSimpleResponse.isOk();

                            if (!ok) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("subeTATCR (CATO, sesión %d, fecha: %s) %s: %s", TURN_ID, CustomUtils.formatWithTime(turnOpenTime), subeSimpleResponse.getCode(), subeSimpleResponse.getMessage()));
                                CustomUtils.sleep(turnReverseDelay);
                            }
                        }
                    }
                } else {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("subeTATC (sesión %d, fecha: %s): %s: %s", TURN_ID, CustomUtils.formatWithTime(turnOpenTime), subeTATCResponse.getCode(), subeTATCResponse.getMessage()));
                    this.lastCar = 0x9997;
                    // The reversal is sent only when the server marks the failed opening as
                    // reversible; otherwise only 0x9997 is returned.
                    if (subeTATCResponse.isReversible()) {
                        SubeSimpleResponse subeSimpleResponse;
                        boolean ok = false;

                        for (int retries = 0; retries < this.turnReverseRetries && !ok; retries++) {
                            subeSimpleResponse = this.apiConnection.subeTATCR(this.getToken(), atoResponse.getDataSw(), TURN_ID, turnOpenTime);
                            ok = subeSimpleResponse.isOk();

                            if (!ok) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.openTurn.subeTATCR (TATC, sesión %d, fecha: %s) %s: %s", TURN_ID, CustomUtils.formatWithTime(turnOpenTime), subeSimpleResponse.getCode(), subeSimpleResponse.getMessage()));
                                CustomUtils.sleep(turnReverseDelay);
                            }
                        }
                    }
                }
            } else {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.openTurn.ATO (sesión %d): 0x%02X", TURN_ID, this.lastCar));
            }
        } catch (ApiException e) {
            this.lastCar = 0x00;
            this.lastMessage = "No se pudo realizar la apertura de turno.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.openTurn.apiException (sesión %d): %s", TURN_ID, e.getMessage()));
            throw new LGException("No se pudo realizar la apertura de turno.", e);
        } catch (InterruptedException e) {
            this.lastCar = 0x00;
            this.lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.openTurn: %s", e.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", e);
        }

        return this.lastCar;
    }

    public int closeTurn() throws LGException, ApiException {
        // Replaced first, so a failed close leaves an empty map instead of a previous summary.
        this.data = new HashMap<>();
        Date turnCloseTime = new Date();
        try {
            CTOMessage ctoMessage = new CTOMessage();
            ctoMessage.setPosId(this.posId);

            this.serialPortConnection.send(ctoMessage);
            CTOMessageResponse ctoResponse = (CTOMessageResponse) this.serialPortConnection.getResponse();
            this.lastCar = ctoResponse.getCar();

            if (ctoResponse.isCarOk()) {
                // Mirrors openTurn: CTO data goes to subeTCTC, and the server's reply block goes
                // back to the device as RCTO.
                SubeTCTCResponse subeTCTCResponse = this.apiConnection.subeTCTC(this.getToken(), ctoResponse.getDataSw(), TURN_ID, turnCloseTime);

                if (subeTCTCResponse.isOk()) {
                    RCTOMessage rctoMessage = new RCTOMessage();
                    rctoMessage.setPosId(this.posId);
                    rctoMessage.setDataLg(subeTCTCResponse.getDatalg());

                    this.serialPortConnection.send(rctoMessage);
                    RCTOMessageResponse rctoResponse = (RCTOMessageResponse) this.serialPortConnection.getResponse();
                    this.lastCar = rctoResponse.getCar();

                    if (rctoResponse.isCarOk()) {
                        this.turnOpen = false;
                        LGProperties.setCloseDatetime(turnCloseTime);
                        
                        this.data.put("posId", this.posId);
                        this.data.put("lgId", this.lgId);
                        // Reads the opening time that openTurn persisted, which may come from an
                        // earlier run if the turn was opened before a restart.
                        this.data.put("fechaApertura", LGProperties.getApertureDatetime());
                        this.data.put("fechaCierre", LGProperties.getCloseDatetime());

                        this.data.put("saldo", rctoResponse.getSaldoLg());
                        this.data.put("cantidadRecargas", rctoResponse.getCantidadRecargas());
                        this.data.put("importeRecargas", rctoResponse.getImporteRecargas());
                        this.data.put("cantidadVentas", rctoResponse.getCantidadVentas());
                        this.data.put("importeVentas", rctoResponse.getImporteVentas());
                        this.data.put("cantidadAnulacionesRecargas", rctoResponse.getCantidadAnulacionesRecargas());
                        this.data.put("importeAnulacionesRecargas", rctoResponse.getImporteAnulacionesRecargas());
                        this.data.put("cantidadAnulacionesVentas", rctoResponse.getCantidadAnulacionesVentas());
                        this.data.put("importeAnulacionesVentas", rctoResponse.getImporteAnulacionesVentas());
                        this.data.put("cantidadRecargasNoAplicadas", rctoResponse.getCantidadRecargasNoAplicadas());
                        this.data.put("importeRecargasNoAplicadas", rctoResponse.getImporteRecargasNoAplicadas());
                        this.data.put("cantidadMigracion", rctoResponse.getCantidadMigracion());
                        this.data.put("importeMigracion", rctoResponse.getImporteMigracion());
                        this.data.put("cantidadMigracionNoAplicadas", rctoResponse.getCantidadMigracionNoAplicadas());
                        this.data.put("importeMigracionNoAplicadas", rctoResponse.getImporteMigracionNoAplicadas());
                        this.data.put("numeroLote", rctoResponse.getNumeroLote());

                        // Runs after the device has closed the turn and the summary is stored, so
                        // its code becomes the return value. An ApiException from it is caught
                        // below and reported as a failed close although turnOpen is already false.
                        this.exportTransactions();
                    } else {

                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("RCTO (sesión %d, fecha: %s): 0x%02X", TURN_ID, CustomUtils.formatWithTime(turnCloseTime), this.lastCar));
                        // Replaces the RCTO code with 0x9996 so processSubeResponse reports a
                        // failed close and clears operative.
                        this.lastCar = 0x9996;

                        SubeSimpleResponse subeSimpleResponse;
                        boolean ok = false;

                        for (int retries = 0; retries < this.turnReverseRetries && !ok; retries++) {
                            subeSimpleResponse = this.apiConnection.subeTCTCR(this.getToken(), ctoResponse.getDataSw(), TURN_ID, turnCloseTime);
                            ok = subeSimpleResponse.isOk();

                            if (!ok) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("subeTCTCR (sesión %d, fecha: %s): %s: %s", TURN_ID, CustomUtils.formatWithTime(turnCloseTime), subeSimpleResponse.getCode(), subeSimpleResponse.getMessage()));
                                CustomUtils.sleep(turnReverseDelay);
                            }
                        }
                    }
                } else {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("subeTCTC (sesión %d, fecha: %s): %s: %s", TURN_ID, CustomUtils.formatWithTime(turnCloseTime), subeTCTCResponse.getCode(), subeTCTCResponse.getMessage()));
                    this.lastCar = 0x9996;
                    // As in openTurn, the reversal is sent only when the server marks the failed
                    // close as reversible.
                    if (subeTCTCResponse.isReversible()) {
                        SubeSimpleResponse subeSimpleResponse;
                        boolean ok = false;

                        for (int retries = 0; retries < this.turnReverseRetries && !ok; retries++) {
                            subeSimpleResponse = this.apiConnection.subeTCTCR(this.getToken(), ctoResponse.getDataSw(), TURN_ID, turnCloseTime);
                            ok = subeSimpleResponse.isOk();

                            if (!ok) {
                                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("subeTCTCR del retry (sesión %d, fecha: %s): %s: %s", TURN_ID, CustomUtils.formatWithTime(turnCloseTime), subeSimpleResponse.getCode(), subeSimpleResponse.getMessage()));
                                CustomUtils.sleep(turnReverseDelay);
                            }
                        }
                    }
                }
            }
        } catch (ApiException e) {
            this.lastCar = 0x00;
            this.lastMessage = "No se pudo realizar el cierre de turno.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.closeTurn.apiException (sesión %d): %s", TURN_ID, e.getMessage()));
            throw new LGException("No se pudo realizar el cierre de turno.", e);
        } catch (InterruptedException e) {
            this.lastCar = 0x00;
            this.lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.closeTurn (sesión %d): %s", TURN_ID, e.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", e);
        }

        return this.lastCar;
    }

    /**
     * Queries the device's own balance with CSLG and puts it under "saldo"; on failure the map
     * stays empty.
     */
    public int consultLgCredit() throws LGException {
        this.data = new HashMap<>();
        try {

            CSLGMessage cslgMessage = new CSLGMessage();
            cslgMessage.setPosId(this.posId);
            // The same issuer value 0xFFFF is used for every CSLG query in this class.
            cslgMessage.setEmisorId(0xFFFF);

            this.serialPortConnection.send(cslgMessage);
            CSLGMessageResponse cslgResponse = (CSLGMessageResponse) this.serialPortConnection.getResponse();
            this.lastCar = cslgResponse.getCar();

            if (cslgResponse.isCarOk()) {
                this.data.put("saldo", cslgResponse.getSaldoLg());
            } else {
                this.lastMessage = "No se pudo consultar el saldo del LG.";
            }
        } catch (InterruptedException e) {
            this.lastCar = 0x00;
            this.lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.consultLgCredit: %s", e.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", e);
        }

        return this.lastCar;
    }

    /**
     * Asks SCR whether the device needs credit, which it signals with 0xF00A. In that case it
     * reads the balance with CSLG, sends the SCR data and balance to subeTSC, applies the server
     * block with RCR and confirms with subeTSCC. Any other SCR code, failures included, is handled
     * as no top-up needed: only the balance is read.
     */
    public int chargeCredit() throws LGException, ApiException {
        this.data = new HashMap<>();

        try {
            SCRMessage scrMessage = new SCRMessage();
            scrMessage.setPosId(this.posId);

            this.serialPortConnection.send(scrMessage);
            SCRMessageResponse scrResponse = (SCRMessageResponse) this.serialPortConnection.getResponse();
            this.lastCar = scrResponse.getCar();

            if (scrResponse.getCar() == 0xF00A) {
                CSLGMessage cslgMessage = new CSLGMessage();
                cslgMessage.setPosId(this.posId);
                cslgMessage.setEmisorId(0xFFFF);

                this.serialPortConnection.send(cslgMessage);
                CSLGMessageResponse cslgResponse = (CSLGMessageResponse) this.serialPortConnection.getResponse();
                this.lastCar = cslgResponse.getCar();

                if (!cslgResponse.isCarOk()) {
                    this.lastMessage = "No se pudo concretar la carga del dispositivo (error al realizar la consulta del saldo).";
                    // Leaves the try before any API call, so the server is never asked to sell
                    // credit without a known current balance.
                    return this.lastCar;
                }

                SubeSimpleResponse subeSimpleResponse = this.apiConnection.subeTSC(this.getToken(), scrResponse.getDataSw(), TURN_ID, cslgResponse.getSaldoLg());

                if (!subeSimpleResponse.isOk()) {
                    Logger.getLogger(this.getClass().getName())
                            .log(Level.WARNING, String.format("Lg.chargeCredit.subeTSC: %s: %s", subeSimpleResponse.getCode(), subeSimpleResponse.getMessage()));
                    // Not caught in this method, so the ApiException reaches the caller before any
                    // RCR is sent and the device balance stays unchanged.
                    throw new ApiException(subeSimpleResponse.getCode(), null, String.format("%s: %s", subeSimpleResponse.getCode(), subeSimpleResponse.getMessage()));
                }

                RCRMessage rcrMessage = new RCRMessage();
                rcrMessage.setPosId(this.posId);
                rcrMessage.setDataLg(subeSimpleResponse.getDatalg());

                this.serialPortConnection.send(rcrMessage);
                RCRMessageResponse rcrResponse = (RCRMessageResponse) this.serialPortConnection.getResponse();
                this.lastCar = rcrResponse.getCar();

                if (rcrResponse.isCarOk()) {
                    this.data.put("saldoAnterior", rcrResponse.getSaldoAnterior());
                    this.data.put("saldo", rcrResponse.getSaldoActual());
                    
                    // The credit is already applied on the device at this point, so a failed
                    // confirmation does not change lastCar. The method still reports RCR's success
                    // code and only lastMessage shows that the confirmation is missing.
                    boolean chargeConfirmationOk = false;

                    for (int retries = 0; retries < LG.chargeCreditRetries && !chargeConfirmationOk; retries++) {
                        subeSimpleResponse = this.apiConnection.subeTSCC(this.getToken(), rcrResponse.getDataSw());
                        chargeConfirmationOk = subeSimpleResponse.isOk();

                        if (!chargeConfirmationOk) {
                            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.chargeCredit.subeTSCC (reminder: igual se cargó al LG), retry %d: %s: %s", retries, subeSimpleResponse.getCode(), subeSimpleResponse.getMessage()));
                            CustomUtils.sleep(this.chargeCreditRetryDelay);
                        }
                    }

                    if (!chargeConfirmationOk) {
                        this.lastMessage = "No se pudo confirmar la carga del dispositivo.";
                    }
                } else {
                    this.lastMessage = "No se pudo concretar la carga del dispositivo.";
                }
            } else {
                // Also reached when SCR fails with a code other than 0xF00A; the CSLG code then
                // replaces the SCR code, so a readable balance reports success.
                CSLGMessage cslgMessage = new CSLGMessage();
                cslgMessage.setPosId(this.posId);
                cslgMessage.setEmisorId(0xFFFF);

                this.serialPortConnection.send(cslgMessage);
                CSLGMessageResponse cslgResponse = (CSLGMessageResponse) this.serialPortConnection.getResponse();
                this.lastCar = cslgResponse.getCar();

                if (cslgResponse.isCarOk()) {
                    this.lastMessage = "No es necesaria la recarga.";
                    this.data.put("saldo", cslgResponse.getSaldoLg());
                } else {
                    this.lastMessage = "No se pudo concretar la carga del dispositivo.";
                }
            }
        } catch (InterruptedException e) {
            this.lastCar = 0x00;
            this.lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.chargeCredit: %s", e.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", e);
        }

        return this.lastCar;
    }

    /**
     * Reads the card on the reader with CSTU. The map is replaced only on success, so a failed
     * read leaves the previous map, and callers should check isOk before using getData.
     */
    public int checkCardsCredit() throws LGException {
        try {
            CSTUMessage cstuMessage = new CSTUMessage();
            cstuMessage.setPosId(this.posId);

            this.serialPortConnection.send(cstuMessage);
            CSTUMessageResponse cstuResponse = (CSTUMessageResponse) this.serialPortConnection.getResponse();
            this.lastCar = cstuResponse.getCar();

            if (cstuResponse.isCarOk()) {
                this.data = new HashMap<>();
                this.data.put("saldo", cstuResponse.getSaldoMonedero());
                this.data.put("tarjetaId", cstuResponse.getTarjetaId());
                this.data.put("numeroSecuenciaTarjeta", cstuResponse.getNumeroSecuenciaTarjeta());
            } else {
                this.lastMessage = "No se detectó tarjeta.";
            }
        } catch (InterruptedException e) {
            this.lastCar = 0x00;
            this.lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.checkCardsCredit: %s", e.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", e);
        }

        return this.lastCar;
    }

    /**
     * Reads the card with checkCardsCredit and asks the API to validate the load (the txe call
     * with trailing true, logged as validateTxe). It loads the card with CTU, then records the
     * load with a second txe call using CTU's figures. When no card is read, it returns the CSTU
     * code with no further step. The amount is truncated by the int casts, e.g. 150.75 becomes
     * "150" and a load of 150.
     */
    public int chargeCardsCredit(String tarjetaId, double amount) throws LGException, ApiException {
        // Cleared so the default branch of processSubeResponse can write its own text if nothing
        // below sets one.
        this.lastMessage = null;
        Map<String, String> txeParams = new HashMap<>();

        this.checkCardsCredit();
        if (this.isOk()) {

            txeParams.put("amount", Integer.toString((int) amount));
            // The unboxing cast needs "saldo" to be stored as a Double by checkCardsCredit; any
            // other type throws ClassCastException here.
            txeParams.put("balance", CustomUtils.format((double) this.data.get("saldo")));
            txeParams.put("card", (String) this.data.get("numeroSecuenciaTarjeta"));

            try {
                final ClientApiResponse apiResponse = this.apiConnection.txe(this.getToken(), MainApp.SUBE_ID.toString(), 1, txeParams, true);
                if (!apiResponse.isOk()) {
                    // processSubeResponse treats 0x10 as a connection error and keeps this message.
                    this.lastCar = 0x10;
                    this.lastMessage = String.format("%s: %s", apiResponse.getCode(), apiResponse.getMessage());
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.chargeCardsCredit.validateTxe: %s: %s", apiResponse.getCode(), apiResponse.getMessage()));

                    return this.lastCar;
                }
            } catch (ApiException e) {
                // Sets 0x00 and a message, falling back to a generic text when the exception
                // carries none, then rethrows the same ApiException to the caller.
                this.lastCar = 0x00;
                this.lastMessage = String.format("%s : %s", e.getCode(), e.getMessage() != null && e.getMessage().length() > 0 ? e.getMessage() : "Problemas al querer realizar la carga.");
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.chargeCardsCredit.validateTxe.ApiException: %s - %s", e.getCode(), e.getMessage()));
                throw e;
            }

            this.data = new HashMap<>();

            try {
                CTUMessage ctuMessage = new CTUMessage();
                ctuMessage.setPosId(this.posId);
                ctuMessage.setImporteCarga((int) amount);
                // The card id comes from the caller, not from the CSTU read, so the device matches
                // it against the card on the reader itself.
                ctuMessage.setTarjetaId(tarjetaId);

                this.serialPortConnection.send(ctuMessage);
                CTUMessageResponse ctuResponse = (CTUMessageResponse) this.serialPortConnection.getResponse();
                this.lastCar = ctuResponse.getCar();

                if (ctuResponse.isCarOk()) {
                    this.lastMessage = "Nuevo saldo: " + CustomUtils.format(ctuResponse.getSaldoMonedero());

                    this.data.put("saldo", ctuResponse.getSaldoMonedero());
                    this.data.put("monto", amount);
                    this.data.put("saldoAnterior", ctuResponse.getSaldoAnterior());
                    this.data.put("tarjetaId", ctuResponse.getTarjetaId());
                    this.data.put("numeroSecuenciaTarjeta", ctuResponse.getNumeroSecuenciaTarjeta());
                    this.data.put("fecha", new Date());

                    txeParams = new HashMap<>();
                    txeParams.put("amount", Integer.toString((int) amount));
                    txeParams.put("balance", CustomUtils.format(ctuResponse.getSaldoAnterior()));
                    txeParams.put("card", ctuResponse.getNumeroSecuenciaTarjeta());

                    // If this recording fails, the card is already loaded: data holds the new
                    // balances, lastCar becomes 0 and an ApiException is thrown.
                    final ClientApiResponse apiResponse = this.apiConnection.txe(this.getToken(), MainApp.SUBE_ID.toString(), 1, txeParams);
                    if (!apiResponse.isOk()) {
                        this.lastCar = 0;
                        this.lastMessage = String.format("Hubo un error al registrar la carga.%n%s: %s", apiResponse.getCode(), apiResponse.getMessage());
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.chargeCardsCredit.txe: %s: %s", apiResponse.getCode(), apiResponse.getMessage()));
                        throw new ApiException(apiResponse.getCode(), null, String.format("%s: %s", apiResponse.getCode(), apiResponse.getMessage()));
                    }
                } else {
                    // On a refused load the user sees the amount the device would accept, taken
                    // from the CTU reply.
                    this.lastMessage = "Importe válido a cargar: $" + CustomUtils.format(ctuResponse.getImporteValidoACargar());
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.chargeCardsCredit.CTU: 0x%02X", ctuResponse.getCar()));
                }
            } catch (InterruptedException e) {
                this.lastCar = 0x00;
                this.lastMessage = "Problemas al recuperar la respuesta del comando.";
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.chargeCardsCredit: %s", e.getMessage()));
                throw new LGException("Problemas al recuperar la respuesta del comando.", e);
            }
        }

        return this.lastCar;
    }

    /**
     * Debits the card with DTU only; no API call is made, so recording the debit is left to the
     * caller.
     */
    public int debitCardsCredit(String tarjetaId, double amount) throws LGException, ApiException {

        this.data = new HashMap<>();

        try {
            DTUMessage dtuMessage = new DTUMessage();
            dtuMessage.setPosId(this.posId);
            dtuMessage.setImporteDebitar((int) amount);
            dtuMessage.setTarjetaId(tarjetaId);

            this.serialPortConnection.send(dtuMessage);
            DTUMessageResponse dtuResponse = (DTUMessageResponse) this.serialPortConnection.getResponse();
            this.lastCar = dtuResponse.getCar();

            if (dtuResponse.isCarOk()) {

                this.data.put("saldo", dtuResponse.getSaldoMonedero());
                this.data.put("monto", amount);
                this.data.put("saldoAnterior", dtuResponse.getSaldoAnterior());
                this.data.put("tarjetaId", dtuResponse.getTarjetaId());
                this.data.put("numeroSecuenciaTarjeta", dtuResponse.getNumeroSecuenciaTarjeta());
                this.data.put("fecha", new Date());

                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Saldo debitado correctamente. " + data.toString());

            } else {
                this.lastMessage = "No se puede debitar ese monto";
            }
        } catch (InterruptedException e) {
            this.lastCar = 0x00;
            this.lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.chargeCardsCredit: %s", e.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", e);
        }

        return this.lastCar;
    }

    public int rollbackChargeCardsCredit(String tarjetaId, double amount, int transactionsCount) throws LGException, ApiException {
        // Checked first so the card is never reversed when the API cannot be reached to record the
        // reversal; 0x10 makes processSubeResponse report a connection error.
        if (!this.hasConnectivity()) {
            this.lastCar = 0x10;
            return this.lastCar;
        }

        try {
            ACTUMessage actuMessage = new ACTUMessage();
            actuMessage.setPosId(this.posId);
            actuMessage.setImporteAnular((int) amount);
            actuMessage.setTarjetaId(tarjetaId);
            // The card's transaction counter is sent along, e.g. the "contadorTransacciones" value
            // readCard stored.
            actuMessage.setContadorTransaccionesMonedero(transactionsCount);

            this.serialPortConnection.send(actuMessage);
            ACTUMessageResponse actuResponse = (ACTUMessageResponse) this.serialPortConnection.getResponse();
            this.lastCar = actuResponse.getCar();

            if (actuResponse.isCarOk()) {
                this.data = new HashMap<>();
                this.data.put("saldo", actuResponse.getSaldoMonedero());
                this.data.put("saldoAnterior", actuResponse.getSaldoAnterior());
                this.data.put("tarjetaId", actuResponse.getIdTarjeta());
                this.data.put("importeAnulado", actuResponse.getImporteAnulado());
                this.data.put("numeroSecuenciaTarjeta", actuResponse.getNumeroSecuenciaTarjeta());
                this.data.put("fecha", new Date());

                // The reversal is keyed by the sequence number from the ACTU reply; if the API
                // refuses it, the card is already reversed while lastCar is 0 and an ApiException
                // is thrown.
                final ClientApiResponse apiResponse = this.apiConnection.reverseTxe(this.getToken(), actuResponse.getNumeroSecuenciaTarjeta());
                if (!apiResponse.isOk()) {
                    this.lastCar = 0;
                    this.lastMessage = String.format("Hubo un error al anular la carga.%n%s: %s", apiResponse.getCode(), apiResponse.getMessage());
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.rollbackChargeCardsCredit.reverseTxe: %s: %s", apiResponse.getCode(), apiResponse.getMessage()));
                    throw new ApiException(apiResponse.getCode(), null, String.format("%s: %s", apiResponse.getCode(), apiResponse.getMessage()));
                }

            } else {
                this.lastMessage = "Hubo un error al anular la carga.";
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.rollbackChargeCardsCredit.ACTU: 0x%02X", actuResponse.getCar()));
            }
        } catch (InterruptedException e) {
            this.lastCar = 0x00;
            this.lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.rollbackChargeCardsCredit: %s", e.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", e);
        }

        return this.lastCar;
    }

    /**
     * Checks the card for pending updates with CSTU. If the card has any, it fetches cryptograms
     * from subeNews, applies them one by one with CAPP and reports the results with subeNewsR. It
     * calls itself again while the server says more remain. The recursive call's result lands in
     * lastCar, so the final return reflects the last round.
     */
    public int checkNews() throws LGException, ApiException {
        // When LGProperties says no check is due, success is reported without touching the device.
        if (!LGProperties.hasToCheckNews()) {
            this.lastCar = 0x9000;
            return this.lastCar;
        }
        try {
            CSTUMessage cstuMessage = new CSTUMessage();
            cstuMessage.setPosId(this.posId);
            cstuMessage.verificarNovedades();

            this.serialPortConnection.send(cstuMessage);
            CSTUMessageResponse cstuResponse = (CSTUMessageResponse) this.serialPortConnection.getResponse();
            this.lastCar = cstuResponse.getCar();

            if (cstuResponse.isCarOk() && cstuResponse.verificarNovedades()) {

                // The request block comes from the CSTU reply together with the network id, posId
                // and the reserved value from LGProperties.
                int[] dataLg = cstuResponse.getDataLg(LGProperties.getRedId(), this.posId, LGProperties.getRfu());
                SubeNewsResponse subeNewsResponse = this.apiConnection.subeNews(this.getToken(), LGMessage.asHexString(dataLg));

                if (subeNewsResponse.getCar() == 0x9000) {
                    String dataLgStr = "";
                    int[] bytes;

                    // Network id and posId go in as four bytes each, written in reverse of the
                    // order asHexArray returns them, followed by the card id.
                    bytes = LGMessage.asHexArray(LGProperties.getRedId().intValue(), 4);
                    for (int i = bytes.length; i > 0; i--) { // bytes en orden inverso (little endian)
                        dataLgStr += String.format("%02X", bytes[i - 1]);
                    }
                    bytes = LGMessage.asHexArray(this.posId, 4);
                    for (int i = bytes.length; i > 0; i--) {
                        dataLgStr += String.format("%02X", bytes[i - 1]);
                    }
                    dataLgStr += cstuResponse.getTarjetaId();

                    boolean isOk = true;
                    boolean ignoreNews = false;

                    int sent = 0;
                    String respuestasStr = "";

                    // Stops at the first failing CAPP, so only the entries actually applied are
                    // counted in sent and included in the report.
                    for (int i = 0; i < subeNewsResponse.getNewsQuantity() && isOk; i++) {
                        CAPPMessage cappMessage = new CAPPMessage();
                        cappMessage.setPosId(this.posId);
                        cappMessage.setTarjetaId(cstuResponse.getTarjetaId());
                        // Each list entry is used as a pair: element 1 is the cryptogram sent to
                        // the card, element 0 is the identifier echoed back to the server with the
                        // CAPP status.
                        cappMessage.setCriptograma(subeNewsResponse.getCryptos().get(i).get(1));

                        this.serialPortConnection.send(cappMessage);
                        CAPPMessageResponse cappResponse = (CAPPMessageResponse) this.serialPortConnection.getResponse();
                        this.lastCar = cappResponse.getCar();

                        sent++;
                        respuestasStr += subeNewsResponse.getCryptos().get(i).get(0);
                        bytes = LGMessage.asHexArray(cappResponse.getCar(), 2);
                        // The CAPP status is added as two bytes, again in reverse of asHexArray's
                        // order, after the entry's identifier.
                        respuestasStr += String.format("%02X%02X", bytes[1], bytes[0]);
                        isOk = cappResponse.isValid() && cappResponse.isCarOk();

                        if (!isOk) {
                            // Only the failing entry decides this, since the loop stops there;
                            // 0x931C drops the whole report.
                            ignoreNews = (cappResponse.getCar() == 0x931C);
                            this.lastMessage = String.format("CAPP inválido: 0x%02X", this.lastCar);
                        }
                    }

                    // The count goes in as at least two hex digits, e.g. three applied entries
                    // give "03".
                    dataLgStr += String.format("%02X", sent);
                    dataLgStr += respuestasStr;

                    // Dropped news is reported as success and nothing is sent to subeNewsR.
                    if (ignoreNews) {
                        this.lastCar = 0x9000;
                        Logger.getLogger(this.getClass().getName())
                                .log(Level.WARNING, "Lg.checkNews CAPP: 0x93C1");
                    } else {
                        Logger.getLogger(this.getClass().getName())
                                .log(Level.WARNING, String.format("Lg.checkNews CAPP: 0x%02X. En caso de cortar el CAPP por error debo mandar las respuestas recibidas.", this.lastCar));

                        // Also reached after a failed CAPP, so the server still receives the
                        // responses gathered before the failure.
                        SubeSimpleResponse subeSimpleResponse = this.apiConnection.subeNewsR(this.getToken(), dataLgStr);

                        if (!subeSimpleResponse.isOk()) {
                            Logger.getLogger(this.getClass().getName())
                                    .log(Level.WARNING, String.format("Lg.checksNews.subeNewsR: %s: %s", subeSimpleResponse.getCode(), subeSimpleResponse.getMessage()));
                            throw new ApiException(subeSimpleResponse.getCode(), null, "Problemas al recuperar la respuesta del comando.");
                        } else {
                            this.lastCar = 0x9000;
                            if (subeNewsResponse.hasMore()) {
                                this.checkNews();
                            }
                        }
                    }

                } else {
                    this.lastMessage = subeNewsResponse.getMessage();
                    Logger.getLogger(this.getClass().getName())
                            .log(Level.WARNING, String.format("Lg.checksNews.subeNews: %s: %s, CAR 0x%02X", subeNewsResponse.getCode(), subeNewsResponse.getMessage(), subeNewsResponse.getCar()));
                }

            } else {
                // Also set when CSTU itself failed; lastCar then holds the CSTU error code.
                this.lastMessage = "No hace falta verificar novedades.";
            }
        } catch (InterruptedException e) {
            this.lastCar = 0x00;
            this.lastMessage = "Problemas al recuperar la respuesta del comando.";
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Lg.debitCard: %s", e.getMessage()));
            throw new LGException("Problemas al recuperar la respuesta del comando.", e);
        }

        return this.lastCar;
    }

    //</editor-fold>
    public void reconnectLg(int secondsToWait) throws LGException {

        // Closes the port, waits the given seconds, then reconnects to the port name stored in
        // LGProperties, which need not be the one given to the constructor. initialized is reset
        // only after a successful connect, so the caller must run initialize again.
        this.disconnect();
        CustomUtils.sleep(secondsToWait * 1000);
        try {
            this.serialPortConnection.connect(LGProperties.getPortName());
            this.initialized = false;
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("SerialPort connect (%s): %s", LGProperties.getPortName(), e.toString()));
            throw new LGException("No se pudo conectar el dispositivo.", e);
        }
    }

    //<editor-fold defaultstate="collapsed" desc=" Getters & setters ">
    public String getSamPin() {
        return samPin;
    }

    public void setSamPin(String samPin) {
        this.samPin = samPin;
    }

    public int getPosId() {
        return posId;
    }

    public void setPosId(int posId) {
        this.posId = posId;
    }

    public long getLgId() {
        return lgId;
    }

    public void setLgId(long lgId) {
        this.lgId = lgId;
    }

    public String getSamId() {
        return samId;
    }

    public void setSamId(String samId) {
        this.samId = samId;
    }

    public void setInvalidPins(int invalidPins) {
        this.invalidPins = invalidPins;
    }

    public void setTctcInit(boolean tctcInit) {
        this.tctcInit = tctcInit;
    }

    public void setApp(MainApp app) {
        this.app = app;
    }

    /**
     * Fails with a NullPointerException until setApp has been called.
     */
    public String getToken() {
        return this.app.getToken();
    }

    public int getLastCar() {
        return lastCar;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /**
     * Returns the live map; commands replace rather than clear it, so a map fetched earlier keeps
     * the older values.
     */
    public Map<String, Object> getData() {
        return this.data;
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * Unlike register, this does not persist the flag through LGProperties, so check still
     * consults the stored value.
     */
    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isTurnOpen() {
        return turnOpen;
    }
    
    public boolean isOperative() {
        return operative;
    }

    public boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Only the success status counts; the codes this class sets itself (0x00, 0x10, 0x9996,
     * 0x9997) all read as not OK.
     */
    public boolean isOk() {
        return this.lastCar == 0x9000;
    }

    public void setTurnReverseRetries(int turnReverseRetries) {
        this.turnReverseRetries = turnReverseRetries;
    }

    public void setTurnReverseDelay(int turnReverseDelay) {
        this.turnReverseDelay = turnReverseDelay;
    }

    public void setCancelNewsTimeout(int cancelNewsTimeout) {
        this.cancelNewsTimeout = cancelNewsTimeout;
    }
    //</editor-fold>

    public MainApp getApp() {
        return app;
    }

    /**
     * Any request to the API server counts as connectivity; only an ApiException is mapped to
     * false, and other runtime exceptions propagate.
     */
    protected boolean hasConnectivity() {
        try {
            this.apiConnection.getServerVersion();
            return true;
        } catch(ApiException e) {
            return false;
        }
    }
}
