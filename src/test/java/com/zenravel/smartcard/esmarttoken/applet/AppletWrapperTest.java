/*
 * Drives AppletWrapper as a page script would and checks its "Return <code>" strings. Before each
 * test, init picks the module name and the token is reinitialised with PIN 12345678. Every test
 * therefore starts from an empty token, and the PUK is expected to be 12345678 as well.
 */
package com.zenravel.smartcard.esmarttoken.applet;

import static org.junit.Assert.assertEquals;

import com.zenravel.smartcard.esmarttoken.api.Pkcs11ObjectAttribute;
import com.zenravel.smartcard.esmarttoken.api.Pkcs11Wrapper;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class AppletWrapperTest {

    private static final String P12 = "../conf/clientTest2.p12";
    private final AppletWrapper applet = new AppletWrapper();

    @Before
    public void freshToken() {
        // Must run before the wrapper call below, because moduleName is a static field set only in
        // init.
        applet.init();
        assertEquals(0, new Pkcs11Wrapper().initCardWrap(null, AppletWrapper.moduleName, "12345678".getBytes()));
    }

    @Test
    public void getCardUidReturnsTheSerial() {
        assertEquals("Return a1b2c3d4e5f6", applet.getCardUid());
    }

    @Test
    public void loadCertificateThenExportItWritesTheCertificate() throws Exception {
        // Arguments are file, PIN, then PKCS#12 password. Swapping them makes "123" the PIN, which
        // is refused with 160. The right order then imports the key and certificate.
        assertEquals("Return 160", applet.loadCertificate(P12, "123", "12345678"));
        assertEquals("Return 0", applet.loadCertificate(P12, "12345678", "123"));
        List<Pkcs11ObjectAttribute> objects = new ArrayList<>();
        new Pkcs11Wrapper().listObjectsWrap(null, AppletWrapper.moduleName, "12345678".getBytes(), objects);
        // Relies on listObjects giving the certificate second, after the imported private key.
        Pkcs11ObjectAttribute certificate = objects.get(1);
        Files.deleteIfExists(Path.of("exported.cer"));
        assertEquals("Return 0", applet.exportCertificate("12345678", certificate.getLabel(), certificate.getId(), "exported.cer"));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(P12), "123".toCharArray());
        // The exported file must decode to the same certificate as the first alias of the PKCS#12
        // file.
        assertEquals(store.getCertificate(store.aliases().nextElement()), java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream("exported.cer")));
    }

    @Test
    public void setPukChangesThePuk() {
        // After the change, the old PUK is refused with 160. Changing back restores 12345678 for
        // later tests.
        assertEquals("Return 0", applet.setPuk("12345678", "87654321"));
        assertEquals("Return 160", applet.setPuk("12345678", "87654321"));
        assertEquals("Return 0", applet.setPuk("87654321", "12345678"));
    }
}
