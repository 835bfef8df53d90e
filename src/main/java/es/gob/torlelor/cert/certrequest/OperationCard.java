package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.ui.AOUIFactory;
import es.gob.afirma.keystores.callbacks.UIPasswordCallback;

import java.io.IOException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.JOptionPane;

/** Implementa las operaciones para la emisi&oacute;n de certificados en tarjeta inteligente. */
final class OperationCard extends OperationSoft {

	/** Genera la solicitud en el servidor.
     * @param keyAlgo Algoritmo con el que generar las claves del solicitante.
     * @param keyLen Tama&ntilde;o en bits de las claves.
     * @param csrType Formato de solicitud de certificado.
     * @param intermediateSrvUrl Direcci&oacute;n del Servidor Intermedio receptor de los datos.
     * @param desKey Clave DES de cifrado de los datos intercambiados con el Servidor Intermedio.
     * @param intermediateSvrCertEncDataId D&oacute;nde guardar los datos cifrados intercambiados con el Servidor Intermedio.
	 * @throws IOException Cuando no se pueda contactar con el Servidor Intermedio. */
    @Override
    public void doRequest(final KeyType keyAlgo,
    		              final int keyLen,
    		              final CsrType csrType,
    		              final URL intermediateSrvUrl,
    		              final String desKey,
    		              final String intermediateSvrCertEncDataId) throws IOException {

    	// Esperamos por la tarjeta, o que se cancele
    	if (!new CardUtil().waitForCard()) {

    		// When the card wait is cancelled, the server is sent an error text in place of a CSR,
    		// so it is never left waiting without an answer.
    		LOGGER.warning("ERR-228: Se ha cancelado manualmente el proceso de solicitud"); //$NON-NLS-1$
    		IntermediateSvrUtil.sendData(
				("ERR-228: " + ServiceErrorMessages.getString("OperationCard.2")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
				intermediateSrvUrl,
				intermediateSvrCertEncDataId,
				desKey
			);
    		return;
    	}

    	final SecureRandom random = new SecureRandom();

    	// The ID is drawn from 111111111 to 199999999 inclusive (nextInt(88888889) yields
    	// 0..88888888), so it is always a positive nine-digit number.
    	final Integer keyId = Integer.valueOf(random.nextInt(88888889) + 111111111);
    	final Pkcs11UtilGen.CsrAndKeyPair csrkp;

    	try {
			csrkp = Pkcs11Util.createKeyPairOnCard(
				keyLen,
				null,
				new UIPasswordCallback(CertRequestMessages.getString("KeyInstallerCardExternal.1"))
			, keyId);
		} catch (final ExecutionException | InterruptedException e1) {
			// Both caught types land here; the interrupt flag is re-set only for an interruption.
			if (e1 instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
    		LOGGER.log(
				Level.SEVERE,
				"ERR-219: No se ha podido generar el par de claves en la tarjeta: " + e1, //$NON-NLS-1$
				e1
			);

    		// A card that is out of memory only gets a local dialog, and nothing is sent to the
    		// intermediate server on that path.
    		if (String.valueOf(e1.getMessage()).contains("CKR_DEVICE_MEMORY")) { //$NON-NLS-1$
        		AOUIFactory.showMessageDialog(
					null,
					ServiceErrorMessages.getString("OperationCard.3"), //$NON-NLS-1$
					CertRequestMessages.getString("CardUtil.0"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE
				);

    		} else {
        		IntermediateSvrUtil.sendData(
					("ERR-219: " + ServiceErrorMessages.getString("OperationCard.0")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
					intermediateSrvUrl,
					intermediateSvrCertEncDataId,
					desKey
				);
    		}
    		return;
    	} catch (final KeyStoreException e) {
    		LOGGER.log(Level.SEVERE, "ERR-227: No se ha podido generar el par de claves en la tarjeta: " + e, e); //$NON-NLS-1$
    		final int op = AOUIFactory.showConfirmDialog(
				null,
				CertRequestMessages.getString("OperationSoft.12"), //$NON-NLS-1$
				CertRequestMessages.getString("OperationSoft.13"), //$NON-NLS-1$
				JOptionPane.YES_NO_OPTION,
				JOptionPane.ERROR_MESSAGE
			);

    		if (op != JOptionPane.YES_OPTION) {
        		LOGGER.log(Level.SEVERE, "ERR-227: No se ha podido generar el par de claves en la tarjeta: " + e, e); //$NON-NLS-1$
        		IntermediateSvrUtil.sendData(
    				("ERR-227: " + ServiceErrorMessages.getString("OperationCard.0")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
    				intermediateSrvUrl,
					intermediateSvrCertEncDataId,
					desKey
    			);
        		return;
    		}
    		// Saying yes restarts the whole request, including the wait for a card, with the same
    		// arguments; there is no limit on how many times this can repeat.
    		doRequest(
				keyAlgo,
				keyLen,
				csrType,
				intermediateSrvUrl,
				desKey,
            	intermediateSvrCertEncDataId
    		);
    		return;
    	}

    	if (CertRequest.DEBUG) {
    		LOGGER.info("Generado correctamente el par de claves en tarjeta"); //$NON-NLS-1$
    	}

    	// Cerramos la base de datos para que no quede acceso a nada
    	DaoFactory.getDao().close();

    	// Enviamos el CSR al servidor intermedio
    	IntermediateSvrUtil.sendData(
			csrkp.getCsr(),
			intermediateSrvUrl,
			intermediateSvrCertEncDataId,
			desKey
		);
    	if (CertRequest.DEBUG) {
    		LOGGER.info("CSR enviado al servidor intermedio"); //$NON-NLS-1$
    	}
		AOUIFactory.showMessageDialog(
			null,
			CertRequestMessages.getString("KeyInstallerCardExternal.2"), //$NON-NLS-1$
			CertRequestMessages.getString("KeyInstallerCardExternal.3"), //$NON-NLS-1$
			JOptionPane.INFORMATION_MESSAGE
		);
    }
}
