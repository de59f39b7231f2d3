/*
 * Abstracts one exchange: send raw command bytes to a card and return its raw reply.
 */
package com.sollemex.emvmanager.providers;

public interface NFCProvider {
    byte[] transceive(byte[] command) throws Exception;
}
