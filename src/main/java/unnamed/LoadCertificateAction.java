/*
 * Privileged action that reads a file into memory and passes its bytes, the key password and the
 * PIN to Pkcs11Wrapper.loadCertWrap. It returns "Return <code>" or "Error <message>".
 */
package unnamed;

import com.zenravel.smartcard.esmarttoken.api.Pkcs11Wrapper;
import com.zenravel.smartcard.esmarttoken.applet.AppletWrapper;

import java.io.FileInputStream;
import java.security.PrivilegedAction;

public final class LoadCertificateAction implements PrivilegedAction {
    
    private String filePath;
    private String pin;
    private String keyPassword;

    public LoadCertificateAction(String filePath, String pin, String keyPassword) {
        this.filePath = filePath;
        this.pin = pin;
        this.keyPassword = keyPassword;
    }

    private String loadCertificate() {
        try {
            Pkcs11Wrapper pkcs11wrapper = new Pkcs11Wrapper();
            FileInputStream fis = new FileInputStream(filePath);
            byte[] certificate = new byte[fis.available()];
            fis.read(certificate);
            fis.close();
            // The password and PIN become bytes in the platform default charset.
            long r = pkcs11wrapper.loadCertWrap(null, AppletWrapper.moduleName, certificate, keyPassword.getBytes(), pin.getBytes());
            return "Return " + r;
        } catch (Throwable th) {
            // Any Throwable, including a missing file, becomes the error string.
            return "Error " + th.getMessage();
        }
    }

    @Override
    public final Object run() {
        return loadCertificate();
    }
}
