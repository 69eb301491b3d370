/*
 * Privileged action returning "Return " plus the UID that TerminalUtils reads from the first valid
 * terminal, or "Error " plus the message of any Throwable.
 */
package unnamed;

import com.zenravel.smartcard.esmarttoken.utils.TerminalUtils;

import java.security.PrivilegedAction;

public final class GetCardUidAction implements PrivilegedAction {

    private static String getCardUid() {
        try {
            String cardUid = TerminalUtils.getCardUID(TerminalUtils.getFirstValidTerminal());
            return "Return " + cardUid;
        } catch (Throwable th) {
            return "Error " + th.getMessage();
        }
    }

    @Override
    public final Object run() {
        return getCardUid();
    }
}
