/*
 * Privileged action that asks Pkcs11Wrapper.getX509CertificateWrap for a certificate matching the
 * label and the hex-decoded id, then writes the collected bytes to outputPath. run returns "Return
 * <code>" with the wrapper's result, or "Error <message>" when anything throws.
 */
package unnamed;

import com.zenravel.smartcard.esmarttoken.api.Pkcs11Wrapper;
import com.zenravel.smartcard.esmarttoken.applet.AppletWrapper;
import com.zenravel.smartcard.esmarttoken.utils.HexUtils;

import java.io.FileOutputStream;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

public final class ExportCertificateAction implements PrivilegedAction {
    
    private String pin;
    private String objectLabel;
    private String objectId;
    private String outputPath;

    public ExportCertificateAction(String pin, String objectLabel, String objectId, String outputPath) {
        this.pin = pin;
        this.objectLabel = objectLabel;
        this.objectId = objectId;
        this.outputPath = outputPath;
    }

    private String exportCertificate() {
        try {
            Pkcs11Wrapper pkcs11wrapper = new Pkcs11Wrapper();
            // Collects the certificate bytes. The file is written only if this list is non-empty
            // after the call; otherwise no file is created.
            List<Byte> certificate = new ArrayList<Byte>();
            long r = pkcs11wrapper.getX509CertificateWrap(null, AppletWrapper.moduleName, pin.getBytes(), objectLabel, HexUtils.decodeHex(objectId), certificate);
            if (!certificate.isEmpty()) {
                try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                    for (int i = 0; i < certificate.size(); i++) {
                        // Each Byte is unboxed and written as one byte.
                        fos.write(certificate.get(i));
                    }
                }
            }
            return "Return " + r;
        } catch (Throwable th) {
            // Catching Throwable means run never throws, and failures come back as text.
            return "Error " + th.getMessage();
        }
    }

    @Override
    public final Object run() {
        return exportCertificate();
    }
}
