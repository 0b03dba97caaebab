/*
 * A static key store shared by the whole program. setKeys parses two hex strings into byte arrays,
 * and recalculateKeys must follow it to rebuild the working key from them. All three arrays start
 * empty.
 */
package ar.com.qualavan.lg;

/**
 * Keeps the LG's initial keys and the working key derived from them.
 */
public class Encrypter {

    private static int[] initialWklp = new int[0];
    private static int[] initialXi = new int[0];
    private static int[] workingKey = new int[0];

    public static void setKeys(String initialWklp, String initialXi) {
        // Parsing is done by LGMessage.asHexArray, so non-hex text throws NumberFormatException.
        Encrypter.initialWklp = LGMessage.asHexArray(initialWklp);
        Encrypter.initialXi = LGMessage.asHexArray(initialXi);
    }

    /** The working key is the WKLP with the XI repeated over it by XOR. */
    public static void recalculateKeys() {
        workingKey = new int[initialWklp.length];
        for (int i = 0; i < workingKey.length; i++) {
            // The working key has the WKLP's length. With 4 WKLP bytes and 2 XI bytes, byte 2 is
            // wklp[2]^xi[0] and byte 3 is wklp[3]^xi[1]. An empty XI leaves the WKLP unchanged.
            workingKey[i] = initialWklp[i] ^ (initialXi.length > 0 ? initialXi[i % initialXi.length] : 0);
        }
    }
}
