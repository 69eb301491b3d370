/*
 * Stand-in for a PC/SC card reader holding one token; these machines have neither. A security
 * provider that offers TerminalFactory "PC/SC", registered through stubs/pcsc.security.
 *
 * System properties, read on each use:
 *   stubs.pcsc.reader  the reader's name (default "Stand-in Reader 0")
 *   stubs.pcsc.atr     the card's ATR in hex (default a TEST-type card)
 *   stubs.pcsc.serial  the card's serial in hex, its answer to the read-id commands
 *   stubs.pcsc.card    "absent" takes the card out
 */
package stubs;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public final class PcscStandIn extends Provider {

    private static final Set<String> READ_ID_COMMANDS = Set.of("8014000006", "8006000008", "80fe060000");

    public PcscStandIn() {
        super("PcscStandIn", "1.0", "Stand-in PC/SC reader with one token");
        put("TerminalFactory.PC/SC", Factory.class.getName());
    }

    private static byte[] hexProperty(String name, String defaultValue) {
        return HexFormat.of().parseHex(System.getProperty(name, defaultValue));
    }

    public static final class Factory extends TerminalFactorySpi {

        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    private static final class Terminals extends CardTerminals {

        @Override
        public List<CardTerminal> list(State state) {
            // Ignores state and always lists the one reader, even for State.CARD_PRESENT with the
            // card absent, whereas javax.smartcardio filters the list by the state given.
            return Collections.singletonList(new Terminal());
        }

        @Override
        public boolean waitForChange(long timeout) {
            throw new UnsupportedOperationException();
        }
    }

    private static final class Terminal extends CardTerminal {

        @Override
        public String getName() {
            return System.getProperty("stubs.pcsc.reader", "Stand-in Reader 0");
        }

        @Override
        public boolean isCardPresent() {
            return !"absent".equals(System.getProperty("stubs.pcsc.card"));
        }

        @Override
        public Card connect(String protocol) throws CardException {
            if (!isCardPresent()) {
                throw new CardNotPresentException("No card in " + getName());
            }
            return new TokenCard();
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            throw new UnsupportedOperationException();
        }
    }

    private static final class TokenCard extends Card {

        @Override
        public ATR getATR() {
            return new ATR(hexProperty("stubs.pcsc.atr", "3BBE1800004105100000000000000000009000"));
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            return new Channel(this);
        }

        @Override
        public CardChannel openLogicalChannel() {
            throw new UnsupportedOperationException();
        }

        /**
         * Takes no lock here, unlike a real Card, where beginExclusive keeps other applications
         * off the card.
         */
        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) {
            throw new UnsupportedOperationException();
        }

        /**
         * Ignores reset, so disconnect(true) changes nothing here, whereas a PC/SC card is reset
         * when reset is true.
         */
        @Override
        public void disconnect(boolean reset) {
        }
    }

    private static final class Channel extends CardChannel {

        private final Card card;

        Channel(Card card) {
            this.card = card;
        }

        @Override
        public Card getCard() {
            return card;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        /** Answers the read-id commands with the serial and 90 00, any other with 6D 00. */
        @Override
        public ResponseAPDU transmit(CommandAPDU command) {
            if (!READ_ID_COMMANDS.contains(HexFormat.of().formatHex(command.getBytes()))) {
                return new ResponseAPDU(new byte[] {0x6D, 0x00});
            }
            byte[] serial = hexProperty("stubs.pcsc.serial", "a1b2c3d4e5f6");
            byte[] response = Arrays.copyOf(serial, serial.length + 2);
            response[serial.length] = (byte) 0x90;
            return new ResponseAPDU(response);
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
            throw new UnsupportedOperationException();
        }
    }
}
