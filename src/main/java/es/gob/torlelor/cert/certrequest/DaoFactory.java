package es.gob.torlelor.cert.certrequest;

import java.sql.SQLException;

/** Factor&iacute;a del acceso a la base de datos de claves del usuario. */
public final class DaoFactory {

	/** &Uacute;nico acceso a la base de datos de la aplicaci&oacute;n. */
	private static final DerbyPrivateKeyDao DAO = new DerbyPrivateKeyDao();

	private DaoFactory() {
		// No instanciable
	}

	/** Obtiene el acceso a la base de datos de claves, abri&eacute;ndola si no lo estaba ya.
	 * @return Acceso a la base de datos de claves.
	 * @throws IllegalStateException Si no se puede abrir la base de datos. */
	public static DerbyPrivateKeyDao getDao() {
		// initialize() runs on every call, and every caller shares the same DAO instance. Checked
		// open failures become an unchecked exception.
		try {
			DAO.initialize();
		}
		catch (final ClassNotFoundException | SQLException e) {
			throw new IllegalStateException("No se ha podido abrir la base de datos de claves: " + e, e); //$NON-NLS-1$
		}
		return DAO;
	}
}
