package com.zenravel.smartcard.esmarttoken.applet;

import java.applet.Applet;
import java.security.AccessController;

import unnamed.ExportCertificateAction;
import unnamed.GetCardUidAction;
import unnamed.LoadCertificateAction;
import unnamed.SetPukAction;

/**
 * Applet whose methods a page's script calls. Each method runs its action with the applet's
 * privileges and returns the action's result, "Return ..." or "Error ...".
 */
public class AppletWrapper extends Applet {

    /** PKCS#11 module name, chosen by the OS in {@link #init()}. */
    public static String moduleName;

    @Override
    public void init() {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.indexOf("windows") >= 0) {
            moduleName = "isbc_pkcs11_main.dll"; // Windows
        } else if (osName.indexOf("mac os") >= 0) {
            moduleName = "libisbc_pkcs11_main.dylib"; // OS X
        } else {
            moduleName = "libisbc_pkcs11_main.so"; // Linux
        }
    }

    public String getCardUid() {
        return (String) AccessController.doPrivileged(new GetCardUidAction());
    }

    public String loadCertificate(String filePath, String pin, String keyPassword) {
        return (String) AccessController.doPrivileged(new LoadCertificateAction(filePath, pin, keyPassword));
    }

    public String exportCertificate(String pin, String objectLabel, String objectId, String outputPath) {
        return (String) AccessController.doPrivileged(new ExportCertificateAction(pin, objectLabel, objectId, outputPath));
    }

    public String setPuk(String puk, String newPuk) {
        return (String) AccessController.doPrivileged(new SetPukAction(puk, newPuk));
    }
}
