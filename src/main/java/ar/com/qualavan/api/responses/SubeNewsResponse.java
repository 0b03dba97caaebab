/*
 * Gson fills these fields by name from the JSON answer. Absent numbers read 0, an absent list
 * reads null, and an absent more flag makes hasMore false.
 */
package ar.com.qualavan.api.responses;

import java.util.List;

/**
 * car is a device-style code: 0x9000 when the card has news. Each entry of cryptos is an id and
 * the cryptogram to apply.
 */
public class SubeNewsResponse extends SubeSimpleResponse {

    private int car;
    private int newsQuantity;
    private List<List<String>> cryptos;
    private boolean more;

    public int getCar() {
        return car;
    }

    public int getNewsQuantity() {
        return newsQuantity;
    }

    public List<List<String>> getCryptos() {
        return cryptos;
    }

    public boolean hasMore() {
        return more;
    }
}
