/*
 * Each public method packs its arguments into a JSON body and posts it to a path under apiUrl,
 * then Gson decodes the answer into the response class for that call. Only getServerVersion uses
 * GET, and it sends no token. All of them share one HttpClient and one Gson, and they keep no
 * other state between calls. A call never returns an unsuccessful HTTP answer: send either decodes
 * a 200 answer or throws ApiException.
 */
package ar.com.qualavan.api;

import ar.com.qualavan.api.responses.ClientApiResponse;
import ar.com.qualavan.api.responses.SubeNewsResponse;
import ar.com.qualavan.api.responses.SubeSimpleResponse;
import ar.com.qualavan.api.responses.SubeTATCResponse;
import ar.com.qualavan.api.responses.SubeTCTCResponse;
import ar.com.qualavan.api.responses.SubeTDIFResponse;
import ar.com.qualavan.api.responses.SubeTILGResponse;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

/**
 * The VL2 API over HTTP: POST {apiUrl}/{name} with the token in Authorization and a JSON body.
 * A failed connection or a status other than 200 throws ApiException.
 */
public class VL2ApiConnection {

    private final String apiUrl;
    /**
     * Opening a connection may take at most 5 s, and send adds a 30 s limit on each whole request.
     * Either timeout surfaces as an IOException, so it becomes code "0".
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final Gson gson = new Gson();

    public VL2ApiConnection(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /**
     * Gson returns null for an empty body, so a 200 answer with no content yields a null response
     * object.
     */
    private <T> T send(HttpRequest.Builder request, Class<T> type) throws ApiException {
        try {
            HttpResponse<String> response = client.send(request.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                // For example, a 401 answer throws with code "401" and the status number in the
                // message.
                throw new ApiException(Integer.toString(response.statusCode()), null, "El servidor respondió con el estado " + response.statusCode() + ".");
            }
            return gson.fromJson(response.body(), type);
        } catch (IOException e) {
            throw new ApiException("0", e, "No se pudo conectar con el servidor.");
        } catch (InterruptedException e) {
            // Restores the interrupt flag before throwing, so callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new ApiException("0", e, "Se interrumpió la conexión con el servidor.");
        }
    }

    /**
     * The bodies are built with Map.of, which rejects null, so a null dataSw, dataLg, turnId or
     * params throws NullPointerException before any request is sent.
     */
    private <T> T post(String name, String token, Map<String, Object> body, Class<T> type) throws ApiException {
        // name is appended after a single '/', so an apiUrl ending in '/' gives a doubled slash.
        // The token goes into Authorization exactly as given, with no prefix added.
        return send(HttpRequest.newBuilder(URI.create(apiUrl + "/" + name))
                .header("Authorization", token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body))), type);
    }

    /**
     * Builds a new formatter on each call, so no SimpleDateFormat instance is shared between
     * threads. It formats in the default time zone.
     */
    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public String getServerVersion() throws ApiException {
        // Reads the "version" field of the JSON answer as a string.
        return send(HttpRequest.newBuilder(URI.create(apiUrl + "/version")).GET(), JsonObject.class).get("version").getAsString();
    }

    public SubeSimpleResponse subeTRT(String token, String dataSw) throws ApiException {
        return post("sube/trt", token, Map.of("dataSw", dataSw), SubeSimpleResponse.class);
    }

    public SubeTILGResponse subeTILG(String token, String dataSw) throws ApiException {
        return post("sube/tilg", token, Map.of("dataSw", dataSw), SubeTILGResponse.class);
    }

    public SubeTDIFResponse subeTDIF(String token, String dataSw) throws ApiException {
        return post("sube/tdif", token, Map.of("dataSw", dataSw), SubeTDIFResponse.class);
    }

    public SubeSimpleResponse subeTDT(String token, String dataLg, Long turnId, int block, boolean eof) throws ApiException {
        // Sends turnId, block and eof as JSON number, number and boolean, beside the dataLg text.
        return post("sube/tdt", token, Map.of("dataLg", dataLg, "turnId", turnId, "block", block, "eof", eof), SubeSimpleResponse.class);
    }

    public SubeTATCResponse subeTATC(String token, String dataSw, Long turnId, Date date) throws ApiException {
        // The date is sent as text in the form yyyy-MM-dd HH:mm:ss.
        return post("sube/tatc", token, Map.of("dataSw", dataSw, "turnId", turnId, "date", format(date)), SubeTATCResponse.class);
    }

    public SubeTATCResponse subeTATCR(String token, String dataSw, Long turnId, Date date) throws ApiException {
        return post("sube/tatcr", token, Map.of("dataSw", dataSw, "turnId", turnId, "date", format(date)), SubeTATCResponse.class);
    }

    public SubeTCTCResponse subeTCTC(String token, String dataSw, Long turnId, Date date) throws ApiException {
        return post("sube/tctc", token, Map.of("dataSw", dataSw, "turnId", turnId, "date", format(date)), SubeTCTCResponse.class);
    }

    public SubeTCTCResponse subeTCTCR(String token, String dataSw, Long turnId, Date date) throws ApiException {
        return post("sube/tctcr", token, Map.of("dataSw", dataSw, "turnId", turnId, "date", format(date)), SubeTCTCResponse.class);
    }

    public SubeSimpleResponse subeTSC(String token, String dataSw, Long turnId, double saldoLg) throws ApiException {
        // saldoLg is sent as a JSON number.
        return post("sube/tsc", token, Map.of("dataSw", dataSw, "turnId", turnId, "saldoLg", saldoLg), SubeSimpleResponse.class);
    }

    public SubeSimpleResponse subeTSCC(String token, String dataSw) throws ApiException {
        return post("sube/tscc", token, Map.of("dataSw", dataSw), SubeSimpleResponse.class);
    }

    public SubeNewsResponse subeNews(String token, String dataLg) throws ApiException {
        return post("sube/news", token, Map.of("dataLg", dataLg), SubeNewsResponse.class);
    }

    public SubeSimpleResponse subeNewsR(String token, String dataLg) throws ApiException {
        return post("sube/newsr", token, Map.of("dataLg", dataLg), SubeSimpleResponse.class);
    }

    public ClientApiResponse txe(String token, String product, int quantity, Map<String, String> params) throws ApiException {
        // Same request as the five-argument txe, with validate false.
        return txe(token, product, quantity, params, false);
    }

    /** With validate the API only checks that the charge may be made, and records nothing. */
    public ClientApiResponse txe(String token, String product, int quantity, Map<String, String> params, boolean validate) throws ApiException {
        // params becomes a nested JSON object of string values.
        return post("txe", token, Map.of("product", product, "quantity", quantity, "params", params, "validate", validate), ClientApiResponse.class);
    }

    public ClientApiResponse reverseTxe(String token, String card) throws ApiException {
        // The body holds only the card field.
        return post("txe/reverse", token, Map.of("card", card), ClientApiResponse.class);
    }
}
