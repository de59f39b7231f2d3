/*
 * Adapts an Android IsoDep connection to NFCProvider, forwarding each command's bytes unchanged
 * and returning the card's response bytes.
 */
package com.sollemex.emvmanager.providers;

import android.nfc.tech.IsoDep;

public class AndroidPhoneProvider implements NFCProvider {
    IsoDep provider;

    public AndroidPhoneProvider(IsoDep tech) {
        this.provider = tech;
    }

    @Override
    public byte[] transceive(byte[] command) throws Exception {
        return provider.transceive(command);
    }
}
