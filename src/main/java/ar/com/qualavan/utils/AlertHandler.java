/*
 * Builds a confirmation Alert with a fixed title and no header, and leaves showing it to the
 * caller.
 */
package ar.com.qualavan.utils;

import javafx.scene.control.Alert;

public class AlertHandler {

    public static Alert confirmation(String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message);
        alert.setTitle("Confirmación");
        alert.setHeaderText(null);
        return alert;
    }
}
