package com.sollemex.stubs;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * Stand-in for the NFC service's link to a card: a Robolectric shadow of IsoDep that carries each
 * APDU of transceive to the ContactlessCard that the tag stands for.
 */
@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {
    private ContactlessCard card;

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        card = ContactlessCard.presented(tag);
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] command) throws IOException {
        try {
            return card.transceive(command);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
