package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.BoundedBufferedReader;
import es.gob.afirma.core.misc.Platform;
import es.gob.jmulticard.apdu.connection.ApduConnection;
import es.gob.jmulticard.apdu.connection.CardNotPresentException;
import es.gob.jmulticard.jse.smartcardio.SmartcardIoConnection;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * Utilidades para el acceso a tarjeta.
 */
final class CardUtil implements CommonWaitDialog.Cancelable {

    /** Tiempo, en milisegundos, entre intentos de acceso a la tarjeta. */
    private static final long DETECTION_WAIT = 1000;

    /**
     * Static, so one cancel() on any instance stops every later wait too; it is never set back to
     * true here, so after a cancel each new waitForCard() call returns false at once.
     */
    static boolean continueWait = true;

    /** Recolector de mensajes. */
    static final Logger LOGGER = Logger.getLogger(CardUtil.class.getName());

    /** Espera por insercion de tarjeta inteligente. */
    boolean waitForCard() {

    	// The dialog gets this object as its Cancelable, so its cancel button calls cancel()
    	// below, which clears continueWait and ends both polling loops.
    	final CommonWaitDialog signWaitDialog = new CommonWaitDialog(null, null, CertRequestMessages.getString("CardUtil.0"), this); //$NON-NLS-1$

        // The polling runs off the event dispatch thread so the dialog stays responsive; done()
        // closes the dialog when the loop ends, which lets setVisible(true) return.
        final SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {

        	@Override
            protected Boolean doInBackground() {

                final ApduConnection conn = new SmartcardIoConnection();
                long[] terminals = getTerminals(conn);

                // First wait for at least one reader to appear, polling once per DETECTION_WAIT;
                // getTerminals() returns null both on error and when the list is empty.
                while (terminals == null && continueWait) {
                    signWaitDialog.setMessage(CertRequestMessages.getString("CardUtil.1")); //$NON-NLS-1$
                    try {
                        Thread.sleep(DETECTION_WAIT);
                    }
                    catch (final Exception | Error e1) {
                        LOGGER.severe("Error en la espera de conexion de lector de tarjetas: " + e1); //$NON-NLS-1$
                    }
                    terminals = getTerminals(conn);
                }

                // Reaching here with null terminals means the loop ended only because continueWait
                // was cleared.
                if (terminals == null) {
                    LOGGER.warning("Se cancela la espera de conexion de lector de tarjetas"); //$NON-NLS-1$
                    return Boolean.FALSE;
                }
                if (CertRequest.DEBUG) {
                    LOGGER.info("Detectados " + Integer.toString(terminals.length) + " lectores de tarjetas en el sistema"); //$NON-NLS-1$ //$NON-NLS-2$
                }

                byte[] cardAtr;
                // Loops until a card whose ATR Pkcs11Util.init() accepts is found; the only other
                // way out is a cancel, checked after each sleep.
                for (;;) {
                    cardAtr = getCardAtrBytes(terminals, conn);
                    // A null or empty ATR means no card was read from any reader, so the user is
                    // asked to insert one.
                    if (cardAtr != null && cardAtr.length >= 1) {
                    	// Comprobamos si la tarjeta es compatible, en caso afirmativo, salimos del bucle.
                        try {
							Pkcs11Util.init(cardAtr);
							break;
                        }
                        catch (final Exception e1) {
                        	// Tarjeta incompatible
                            LOGGER.warning("Tarjeta incompatible: " + e1); //$NON-NLS-1$
                            signWaitDialog.setMessage(CertRequestMessages.getString("CardUtil.3")); //$NON-NLS-1$
                        }
                    }
                    else {
                        signWaitDialog.setMessage(CertRequestMessages.getString("CardUtil.2")); //$NON-NLS-1$
                    }
                    try {
                        Thread.sleep(DETECTION_WAIT);
                    }
                    catch (final Exception | Error e1) {
                        LOGGER.severe("Error en la espera de conexion de tarjeta: " + e1); //$NON-NLS-1$
                    }
                    // Cancel is checked only after the sleep, so a cancel takes effect within
                    // about one DETECTION_WAIT.
                    if (!continueWait) {
                        LOGGER.warning("Se cancela la espera de insercion de tarjeta inteligente"); //$NON-NLS-1$
                        return Boolean.FALSE;
                    }
                }
                return Boolean.TRUE;
            }

            @Override
            protected void done() {
            	// Terminado el proceso cerramos el dialogo
                super.done();
                signWaitDialog.dispose();
            }

        };

        // execute() must come before setVisible(true): if the dialog is modal, setVisible blocks
        // until done() disposes it.
        worker.execute();

        signWaitDialog.setVisible(true);

        try {
            // By this point the worker has normally finished, so get() returns without waiting; an
            // interrupt or an exception from the worker is treated as "no card".
            return worker.get().booleanValue();
        }
        catch (final Exception | Error e) {
            LOGGER.severe("Fallo en la deteccion de tarjeta inteligente: " + e); //$NON-NLS-1$
            signWaitDialog.dispose();
            return false;
        }
    }

    /** Recupera de la configuraci&oacute;n del sistema los identificadores de los lectores de tarjeta instalados
     * en el sistema.
     * @param conn Conexion con los lectores de tarjeta del sistema.
     * @return Identificadores de los lectores de tarjeta del sistema. */
    static long[] getTerminals(final ApduConnection conn) {
        long[] terminals;
        try {
            // The false argument is passed straight to the connection; an exception here is logged
            // and handled the same as having no reader.
            terminals = conn.getTerminals(false);
        }
        catch (final Exception | Error e) {
            LOGGER.severe("No se ha podido obtener la lista de lectores de tarjetas del sistema: " + e); //$NON-NLS-1$
            return null;
        }
        if (terminals.length < 1) {
            LOGGER.info("No hay ningun lector de tarjetas conectado"); //$NON-NLS-1$
            return null;
        }
        return terminals;
    }

    /** Recupera el ATR de la primera tarjeta disponible en los lectores del terminal o devuelve <code>null</code>
     * si no hay ninguna tarjeta conectada.
     * @param cardTerminals Lectores de tarjeta del sistema.
     * @param conn Conexion con los lectores de tarjeta del sistema.
     * @return C&oacute;digo ATR de la tarjeta o {@code null} si no hay ninguna tarjeta conectada. */
    static byte[] getCardAtrBytes(final long[] cardTerminals, final ApduConnection conn) {
        // Only the first reader that returns an ATR counts; the rest are not tried. The id is
        // narrowed to int for setTerminal.
        for (final long ct : cardTerminals) {
            conn.setTerminal((int)ct);
            try {
                // reset() returns the card ATR. CardNotPresentException just moves on to the next
                // reader, and is logged only in debug mode.
                return conn.reset();
            }
            catch (final CardNotPresentException e) {
                // No hay tarjeta
            	if (CertRequest.DEBUG) {
            		LOGGER.severe("No hay tarjeta en el lector '" + ct + "': " + e); //$NON-NLS-1$ //$NON-NLS-2$
            	}
            }
            catch (final Exception | Error e) {
                LOGGER.severe("No se ha podido conectar con el lector '" + ct + "': " + e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        if (CertRequest.DEBUG) {
        	LOGGER.info("No hay ninguna tarjeta conectada"); //$NON-NLS-1$
        }
        return null;
    }

    /** Indica si el sistema operativo es soportado para la operativa en tarjeta.
     * @return {@code true} si est&aacute; soportada, {@code false} en caso contrario. */
    static boolean supportsCard() {

        // Nos quedamos con el nombre del sistema operativo
        switch (Platform.getOS()) {
            case WINDOWS:
            	// Siempre vale
            	return true;
            case MACOSX:
                // Siempre vale en Mac
            	return true;
            // On Linux support depends on the distribution. Each line of hostnamectl output is
            // lowercased and searched for any entry of the comma separated "supportedOsStrings"
            // preference. The entries are not lowercased, so they must already be lower case to
            // match.
            case LINUX:
                final StringBuilder linuxVersion = new StringBuilder();
                final String[] vs = PreferencesManager.get(PreferencesManager.PREFERENCE_SMARTCARD_SUPPORTED_OS).split(","); //$NON-NLS-1$
                try (
                        final InputStream pis = new ProcessBuilder("hostnamectl").start().getInputStream(); //$NON-NLS-1$
                        final BufferedReader br = new BoundedBufferedReader(new InputStreamReader(pis));
                        ) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        // The whole output is kept only so it can be logged when no entry matches.
                        linuxVersion.append('\n').append(line);
                        for (final String v : vs) {
                        	// Buscamos en la cadena recuperada del sistema si se contiene alguno de los
                        	// buscados
                            if (line.toLowerCase().contains(v)) {
                                return true;
                            }
                        }
                    }
                }
                catch (final Exception | Error e) {
                    LOGGER.log(Level.SEVERE, "No se pudo obtener informacion del sistema operativo: " + e, e); //$NON-NLS-1$
                }
                LOGGER.info("Sistema operativo no soportado para tarjeta:" + linuxVersion.toString()); //$NON-NLS-1$
                return false;
            default:
            	LOGGER.info("Sistema operativo no soportado para tarjeta: " + Platform.getOS()); //$NON-NLS-1$
                return false;
        }
    }

	@Override
	public void cancel() {
		LOGGER.warning("Se ha pedido cancelar el proceso en tarjeta"); //$NON-NLS-1$
		// Only sets the flag; the worker notices it on its next check.
		continueWait = false;
	}

	@Override
	public String getCancelText() {
		return CertRequestMessages.getString("CardUtil.4"); //$NON-NLS-1$
	}

	@Override
	public String getAccesibleCancelText() {
		return CertRequestMessages.getString("CardUtil.5"); //$NON-NLS-1$
	}

}
