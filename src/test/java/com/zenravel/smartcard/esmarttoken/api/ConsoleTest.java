/*
 * Runs Console.main end to end, with the confirmation answer fed through standard input and the
 * root logger captured into a string. The files it writes are then checked with BouncyCastle: the
 * certificate copy, the RSA modulus size, the CSR subjects and self-signatures, and the attached
 * and detached CMS signatures. The stubs.pcsc.atr and stubs.pcsc.serial properties switch the card
 * to the GOST PKCS#12 family for the second test. An @After method clears them, so every test
 * starts from the default card.
 */
package com.zenravel.smartcard.esmarttoken.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConsoleTest {

    /**
     * Files that Console writes in the working directory. They are deleted before each run, so a
     * file left by an earlier run cannot satisfy a check.
     */
    private static final String[] OUTPUTS = {"testcert.cer", "modulus.data", "exponent.data", "testcsr.csr",
        "signedData.p7", "signedData2.p7", "testcsr_gost.csr", "signedData_gost.p7", "signedData2_gost.p7"};

    @BeforeClass
    public static void addProvider() {
        // Registered once for the class so that the "BC" provider lookups in assertCsr and
        // assertSigned resolve.
        Security.addProvider(new BouncyCastleProvider());
    }

    @After
    public void restore() {
        System.clearProperty("stubs.pcsc.atr");
        System.clearProperty("stubs.pcsc.serial");
    }

    /** Runs Console.main with the answer on standard input and returns its log. */
    private static String runConsole(String answer) throws Exception {
        for (String output : OUTPUTS) {
            Files.deleteIfExists(Path.of(output));
        }
        StringWriter log = new StringWriter();
        // The appender is added before Console.main runs and removed in finally. Without the
        // removal, every later run would also log into this writer.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getRootLogger().addAppender(appender);
        InputStream in = System.in;
        try {
            // The trailing newline ends the answer line that Console reads.
            System.setIn(new ByteArrayInputStream((answer + "\n").getBytes()));
            Console.main(new String[] {"1"});
        } finally {
            System.setIn(in);
            Logger.getRootLogger().removeAppender(appender);
        }
        return log.toString();
    }

    private static void assertRunCompleted(String log) {
        // The run must both reach the card clean-up with result 0 and log its closing line, so a
        // run that stops early fails here.
        assertTrue(log, log.contains("cleanCardWrap result: 0") && log.contains("End cheking"));
        // (?s) lets .* cross line breaks, so the whole log is searched. "setPinWrap result: 160"
        // or "result: -1" fails the run, while "result: 0" passes because 0 is outside [1-9].
        assertFalse(log, log.matches("(?s).*result: -?[1-9].*"));
    }

    private static void assertCsr(String file, String subject) throws Exception {
        // Checks the subject in BouncyCastle's string form, and that the request verifies with the
        // public key it carries.
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Files.readAllBytes(Path.of(file)));
        assertEquals(subject, csr.getSubject().toString());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(csr.getSubjectPublicKeyInfo())));
    }

    private static void assertSigned(String file, String data, boolean detached) throws Exception {
        byte[] encoded = Files.readAllBytes(Path.of(file));
        // Parsing without data tells whether the content was left out. The second parse supplies
        // the expected text, so detached and attached signatures are both verified against it.
        assertEquals(detached, new CMSSignedData(encoded).isDetachedSignature());
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data.getBytes()), encoded);
        // Only the first signer is checked. Its certificate must be embedded in the message,
        // otherwise next() throws.
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder certificate = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certificate)));
    }

    /**
     * Default card: the UID comes from the default serial. A 256-byte modulus means a 2048-bit RSA
     * key (256 × 8). A GOST CSR must not be written for this card type.
     */
    @Test
    public void fullCycleOnAnRsaCard() throws Exception {
        String log = runConsole("yes");
        assertRunCompleted(log);
        assertTrue(log.contains("Token UID: a1b2c3d4e5f6"));
        assertArrayEquals(Files.readAllBytes(Path.of("../conf/ca.crt")), Files.readAllBytes(Path.of("testcert.cer")));
        assertEquals(256, Files.size(Path.of("modulus.data")));
        assertCsr("testcsr.csr", "CN=Test User,E=test.user@mail.example");
        assertSigned("signedData.p7", "SIGNDATA", false);
        assertSigned("signedData2.p7", "SIGNDATA", true);
        assertFalse(Files.exists(Path.of("testcsr_gost.csr")));
    }

    @Test
    public void fullCycleOnAGostPkcs12Card() throws Exception {
        // 32 serial bytes, of which the UID keeps the first 8, giving 0102030405060708. The ATR is
        // of the GOST_PKCS12 family, so both the RSA and the GOST outputs are expected.
        System.setProperty("stubs.pcsc.atr", "3B9796008073F7C1808105");
        System.setProperty("stubs.pcsc.serial", "0102030405060708" + "00".repeat(24));
        String log = runConsole("yes");
        assertRunCompleted(log);
        assertTrue(log.contains("Token UID: 0102030405060708"));
        assertCsr("testcsr.csr", "CN=Test User,E=test.user@mail.example");
        assertCsr("testcsr_gost.csr", "CN=Test User GOST,E=test.user@mail.example");
        assertSigned("signedData.p7", "SIGNDATA", false);
        assertSigned("signedData_gost.p7", "SIGNDATA-GOST", false);
        assertSigned("signedData2_gost.p7", "SIGNDATA-GOST", true);
    }

    @Test
    public void anAnswerOtherThanYesLeavesTheTokenAlone() throws Exception {
        // Sets up a token holding a key pair, which lists as two objects, before Console is
        // answered "no".
        Pkcs11Wrapper wrapper = new Pkcs11Wrapper();
        String module = "libisbc_pkcs11_main.so";
        assertEquals(0, wrapper.initCardWrap(null, module, "12345678".getBytes()));
        assertEquals(0, wrapper.generateKeyPairWrap(null, module, "12345678".getBytes(), 1024, "kept", new byte[] {7}));
        // Without "yes", Console must not start its checks, and both objects must still be on the
        // token afterwards.
        assertFalse(runConsole("no").contains("Start testing"));
        List<Pkcs11ObjectAttribute> objects = new ArrayList<>();
        assertEquals(0, wrapper.listObjectsWrap(null, module, "12345678".getBytes(), objects));
        assertEquals(2, objects.size());
    }
}
