/*
 * Privileged action that passes the current and new PUK, as default-charset bytes, to
 * Pkcs11Wrapper.setPukWrap and returns "Return <code>".
 */
package unnamed;

import com.zenravel.smartcard.esmarttoken.api.Pkcs11Wrapper;
import com.zenravel.smartcard.esmarttoken.applet.AppletWrapper;

import java.security.PrivilegedAction;

public final class SetPukAction implements PrivilegedAction {
    
    private String puk;
    private String newPuk;

    public SetPukAction(String puk, String newPuk) {
        this.puk = puk;
        this.newPuk = newPuk;
    }

    private String setPuk() {
        try {
            Pkcs11Wrapper pkcs11wrapper = new Pkcs11Wrapper();
            long r = pkcs11wrapper.setPukWrap(null, AppletWrapper.moduleName, puk.getBytes(), newPuk.getBytes());
            return "Return " + r;
        } catch (Throwable th) {
            // Any Throwable, such as one from a null PUK, becomes "Error <message>" instead of
            // propagating.
            return "Error " + th.getMessage();
        }
    }

    @Override
    public final Object run() {
        return setPuk();
    }
}
