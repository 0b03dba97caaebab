/*
 * Gives each LGJobsTest a private setup: a temp directory, a free TCP port, and a copy of
 * lg.properties whose device path and apiUrl point there. It also starts two python3 stubs. The
 * lg.properties system property tells the settings where the copy is, and MainApp.createLg then
 * builds the LG against it. close disconnects the LG before it destroys the processes.
 */
package ar.com.qualavan.lg;

import ar.com.qualavan.MainApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Starts the stand-ins of stubs/ on a pty and a free port of their own, points a copy of the
 * settings at them, and creates the LG as MainApp does.
 */
final class StandIns implements AutoCloseable {

    /**
     * Passed to the API stub as the card's news item. LGJobsTest expects it to add 5 to the
     * balance.
     */
    static final String NEWS = "6061268300012345:5";

    private final List<Process> processes = new ArrayList<>();
    final LG lg;

    StandIns() throws Exception {
        Path dir = Files.createTempDirectory("lg");
        int port;
        // Binding port 0 lets the system pick a free port, which is released at once for the API
        // stub to take.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties settings = new Properties();
        // The path is relative, so lg.properties is read from the working directory the tests run
        // in.
        try (Reader in = Files.newBufferedReader(Path.of("lg.properties"))) {
            settings.load(in);
        }
        // The device stub is given dir/lg as the name of its pty, and the LG opens the same path.
        settings.setProperty("port", dir.resolve("lg").toString());
        settings.setProperty("apiUrl", "http://127.0.0.1:" + port);
        try (Writer out = Files.newBufferedWriter(dir.resolve("lg.properties"))) {
            settings.store(out, null);
        }
        System.setProperty("lg.properties", dir.resolve("lg.properties").toString());

        start("stubs/lg_device.py", settings.getProperty("port"), settings.getProperty("samPin"));
        start("stubs/vl2_api.py", Integer.toString(port), settings.getProperty("token"), NEWS);
        try {
            lg = new MainApp().createLg();
        } catch (LGException e) {
            processes.forEach(Process::destroy);
            throw e;
        }
    }

    private void start(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("python3"));
        command.addAll(List.of(args));
        // The stubs' stderr is discarded; only stdout is read, for the ready line.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        processes.add(process);
        // Each stand-in prints one line when it is ready.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }

    /** As the window starts: prepare, check (which registers), initialize, processSubeResponse. */
    LG started() throws Exception {
        lg.prepare();
        lg.check();
        // 0x22 matches the command of INIMessage.
        lg.processSubeResponse(lg.initialize(), 0x22);
        return lg;
    }

    /** Started, with a turn open and the LG's credit loaded. */
    LG operating() throws Exception {
        started();
        lg.openTurn();
        lg.chargeCredit();
        return lg;
    }

    /** Operating, with a charge of $100 and the card read again; gives the card's tarjetaId. */
    String charged() throws Exception {
        operating();
        String tarjetaId = tarjetaId();
        // The card is read again so that getData holds its new contadorTransacciones for later
        // annulments.
        lg.chargeCardsCredit(tarjetaId, 100);
        lg.readCard();
        return tarjetaId;
    }

    int contador() {
        // Unboxes the Integer in getData, so it throws if the last job left no
        // contadorTransacciones.
        return (Integer) lg.getData().get("contadorTransacciones");
    }

    String tarjetaId() throws Exception {
        lg.readCard();
        return (String) lg.getData().get("tarjetaId");
    }

    @Override
    public void close() {
        // Disconnects first, while the device stub is still running.
        lg.disconnect();
        processes.forEach(Process::destroy);
    }
}
