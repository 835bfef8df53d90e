/*
 * Stand-in for a smart card reader and its card, for local runs and tests only: a
 * javax.smartcardio provider whose terminal factory lists one reader. The reader holds a card
 * whose ATR (hexadecimal) is given by the system property "cardstub.atr", either as the value
 * itself or, when the value starts with '/', as the path of a file that holds it. The file is
 * read on every access, so a card can be inserted (file written), changed or removed (file
 * deleted) while the program runs. Only what jmulticard's SmartcardIoConnection calls to read
 * the ATR is served; the card answers no APDU.
 */

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Provider;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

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

public final class CardStubProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public CardStubProvider() {
		super("CardStub", "1.0", "Stand-in smart card reader");
		put("TerminalFactory.CardStub", Factory.class.getName());
	}

	/** ATR of the card in the reader, or null when there is none. */
	static byte[] currentAtr() {
		String value = System.getProperty("cardstub.atr", "");
		try {
			if (value.startsWith("/")) {
				value = Files.exists(Paths.get(value)) ? Files.readString(Paths.get(value)) : "";
			}
		}
		catch (final IOException e) {
			value = "";
		}
		value = value.replaceAll("[^0-9A-Fa-f]", "");
		return value.isEmpty() ? null : HexFormat.of().parseHex(value);
	}

	public static final class Factory extends TerminalFactorySpi {

		public Factory(final Object params) {
			// No parameters
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				@Override
				public List<CardTerminal> list(final State state) {
					// The state is ignored, so the reader is listed even without a card;
					// javax.smartcardio lists only terminals in that state.
					return Collections.singletonList(new Reader());
				}

				@Override
				public boolean waitForChange(final long timeout) {
					return false;
				}
			};
		}
	}

	static final class Reader extends CardTerminal {

		@Override
		public String getName() {
			return "Card stub reader";
		}

		@Override
		public Card connect(final String protocol) throws CardException {
			final byte[] atr = currentAtr();
			if (atr == null) {
				throw new CardNotPresentException("No card in the stub reader");
			}
			return new StubCard(atr);
		}

		@Override
		public boolean isCardPresent() {
			return currentAtr() != null;
		}

		@Override
		public boolean waitForCardPresent(final long timeout) {
			// Returns at once and ignores the timeout; javax.smartcardio waits for a card until
			// the timeout ends.
			return isCardPresent();
		}

		@Override
		public boolean waitForCardAbsent(final long timeout) {
			return !isCardPresent();
		}
	}

	static final class StubCard extends Card {

		private final byte[] atr;

		StubCard(final byte[] atr) {
			this.atr = atr;
		}

		@Override
		public ATR getATR() {
			return new ATR(this.atr);
		}

		@Override
		public String getProtocol() {
			return "T=1";
		}

		@Override
		public CardChannel getBasicChannel() {
			final Card card = this;
			return new CardChannel() {
				@Override
				public Card getCard() {
					return card;
				}

				@Override
				public int getChannelNumber() {
					return 0;
				}

				@Override
				public ResponseAPDU transmit(final CommandAPDU command) {
					// Instruction not supported
					return new ResponseAPDU(new byte[] { 0x6D, 0x00 });
				}

				@Override
				public int transmit(final ByteBuffer command, final ByteBuffer response) {
					response.put(new byte[] { 0x6D, 0x00 });
					return 2;
				}

				@Override
				public void close() {
					// Nothing to close
				}
			};
		}

		@Override
		public CardChannel openLogicalChannel() throws CardException {
			throw new CardException("Logical channels are not supported");
		}

		@Override
		public void beginExclusive() {
			// Single user
		}

		@Override
		public void endExclusive() {
			// Single user
		}

		@Override
		public byte[] transmitControlCommand(final int controlCode, final byte[] command) throws CardException {
			throw new CardException("Control commands are not supported");
		}

		@Override
		public void disconnect(final boolean reset) {
			// Nothing to release
		}
	}
}
