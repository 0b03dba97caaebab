/*
 * Card answer with nothing past the card block.
 */
package ar.com.qualavan.lg.response;

public class ETMessageResponse extends CardMessageResponse {
}
