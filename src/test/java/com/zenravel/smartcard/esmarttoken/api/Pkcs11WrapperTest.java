/*
 * Checks Pkcs11Wrapper's return codes through the wrapper: 0 on success, 160 (0xA0, PKCS#11 PIN
 * incorrect) for a wrong PIN, -2 for an unrecognised card and -1 when no allowed reader holds a
 * card. CardReader's configuration is static, so the @After method reloads ../conf/pkcs11.conf.
 * Otherwise the restricting file loaded in the last test would also apply to later tests.
 */
package com.zenravel.smartcard.esmarttoken.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import unnamed.CardReader;

public class Pkcs11WrapperTest {

    private static final String MODULE = "libisbc_pkcs11_main.so";
    private final Pkcs11Wrapper wrapper = new Pkcs11Wrapper();

    @After
    public void restore() throws Exception {
        System.clearProperty("stubs.pcsc.atr");
        System.clearProperty("stubs.pcsc.card");
        CardReader.loadProperties("../conf/pkcs11.conf");
    }

    @Test
    public void getTokenInfoFillsEachArray() {
        // Five one-element arrays serve as out-parameters, and each must be filled.
        String[][] info = new String[5][1];
        assertEquals(0, wrapper.getTokenInfoWrap(null, MODULE, info[0], info[1], info[2], info[3], info[4]));
        for (String[] field : info) {
            assertNotNull(field[0]);
        }
    }

    @Test
    public void aWrongPinIsRefusedAndTheTokenKept() {
        assertEquals(0, wrapper.initCardWrap(null, MODULE, "12345678".getBytes()));
        assertEquals(0, wrapper.generateKeyPairWrap(null, MODULE, "12345678".getBytes(), 1024, "key", new byte[] {1}));
        // The token was initialised with 12345678, so 87654321 is wrong and gives 160. The PIN
        // stays unchanged, so the clean with 11111111 also gives 160 and both key objects remain.
        assertEquals(160, wrapper.setPinWrap(null, MODULE, "87654321".getBytes(), "11111111".getBytes()));
        assertEquals(160, wrapper.cleanCardWrap(null, MODULE, "11111111".getBytes()));
        List<Pkcs11ObjectAttribute> objects = new ArrayList<>();
        assertEquals(0, wrapper.listObjectsWrap(null, MODULE, "12345678".getBytes(), objects));
        assertEquals(2, objects.size());
    }

    @Test
    public void anUnknownCardGivesMinusTwo() {
        // An ATR that detectCardType does not recognise gives -2.
        System.setProperty("stubs.pcsc.atr", "3B8F8001804F0CA000000306030001000000006A");
        assertEquals(-2, wrapper.initCardWrap(null, MODULE, "12345678".getBytes()));
    }

    @Test
    public void noValidReaderGivesMinusOne() throws Exception {
        // A missing card gives -1. A present card in a reader that the loaded configuration does
        // not list also gives -1.
        System.setProperty("stubs.pcsc.card", "absent");
        assertEquals(-1, wrapper.initCardWrap(null, MODULE, "12345678".getBytes()));
        System.clearProperty("stubs.pcsc.card");
        Path conf = Files.createTempFile("pkcs11", ".conf");
        Files.writeString(conf, "esmarttoken.terminal.1=Reader A\n");
        CardReader.loadProperties(conf.toString());
        assertEquals(-1, wrapper.initCardWrap(null, MODULE, "12345678".getBytes()));
    }
}
