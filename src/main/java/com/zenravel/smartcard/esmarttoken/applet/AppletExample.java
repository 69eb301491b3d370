package com.zenravel.smartcard.esmarttoken.applet;

/**
 * Does what a page's script does with the applet: calls each of its methods and prints the result.
 *
 * Arguments: PKCS#12 file, PIN, PKCS#12 password, certificate label, certificate id (hex),
 * output file, PUK, new PUK.
 */
public class AppletExample {

    public static void main(String[] args) {
        AppletWrapper applet = new AppletWrapper();
        applet.init();
        System.out.println("getCardUid: " + applet.getCardUid());
        System.out.println("loadCertificate: " + applet.loadCertificate(args[0], args[1], args[2]));
        System.out.println("exportCertificate: " + applet.exportCertificate(args[1], args[3], args[4], args[5]));
        System.out.println("setPuk: " + applet.setPuk(args[6], args[7]));
    }
}
