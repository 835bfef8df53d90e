/*
 * Persists keys for certificate requests in an embedded, encrypted Derby database. One table holds
 * Base64 PKCS#8 strings, and another holds pairs of a public-key hash and a CKA_ID. initialize()
 * must run first: it opens the connection through open(), which creates any missing tables and
 * prepares the statements kept in static fields, so all instances share one connection and one set
 * of statements. Lookups and deletions of PKCS#8 rows scan every row, decrypt each one with the
 * caller's password and compare it to the given public key. close() closes the connection, shuts
 * the database down and clears the shared field so that a later initialize() reopens it.
 */
package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.Base64;
import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;

public class DerbyPrivateKeyDao {

	protected static final String TABLE_NAME_SOFTWARE = "KEYS";
	protected static final String COLUMN_PKCS8 = "PKCS8"; // DER codificado en Base64

	protected static final String TABLE_NAME_HARDWARE = "CARDS";
	protected static final String COLUMN_CKAID = "CKA_ID";
	/**
	 * Despite the constant's name, every lookup in this class passes the hash from
	 * Pkcs11Util.getPublicKeyHash as this column's value.
	 */
	protected static final String COLUMN_PUBLIC_KEY_HASH = "PUBLIC_KEY";

	private static final Logger LOGGER = Logger.getLogger(DerbyPrivateKeyDao.class.getName());

	private static final String CREATE_TABLE =
			"CREATE table APP." + TABLE_NAME_SOFTWARE + " ( "
					+ COLUMN_PKCS8 + " VARCHAR(2048))";

	private static final String CREATE_TABLE_CKA =
			"CREATE table APP." + TABLE_NAME_HARDWARE + " ( "
				+ COLUMN_PUBLIC_KEY_HASH + " VARCHAR(2048), "
				+ COLUMN_CKAID + " VARCHAR(255))";

	private static final String SELECT_ALL_PRIVATE_KEYS =
			"SELECT " + COLUMN_PKCS8
			+ " FROM APP." + TABLE_NAME_SOFTWARE;
	/**
	 * Static like every statement field here: each open() replaces them, and from then on all
	 * instances use the new ones.
	 */
	private static PreparedStatement stmpSelectAllPrivateKeys;

	private static final String INSERT_PRIVATE_KEY =
			"INSERT INTO APP." + TABLE_NAME_SOFTWARE
			+ " (" + COLUMN_PKCS8 + ") VALUES (?)";
	private static PreparedStatement stmpInsertPrivateKey;

	protected static final String SELECT_CKAID =
			"SELECT " + COLUMN_CKAID
			+ " FROM APP." + TABLE_NAME_HARDWARE
			+ " WHERE " + COLUMN_PUBLIC_KEY_HASH + "=?";
	protected static PreparedStatement stmpSelectCkaId;

	/**
	 * Scroll-insensitive and updatable so that deleteCkaId can call deleteRow on the row it finds,
	 * while stmpSelectCkaId runs the same query read-only.
	 */
	protected static PreparedStatement stmpSelectCkaIdForDeletion;

	private static final String INSERT_CKAID =
			"INSERT INTO APP." + TABLE_NAME_HARDWARE
			+ " (" + COLUMN_PUBLIC_KEY_HASH + ", " + COLUMN_CKAID
			+ ") "
			+ " VALUES (?,?)";
	private static PreparedStatement stmpInsertCkaId;

	protected static final String COUNT_PRIVATE_KEYS =
			"SELECT COUNT (" + COLUMN_PKCS8 + ")"
			+ " FROM APP." + TABLE_NAME_SOFTWARE;
	protected static Statement stmtCountAllPrivateKeys;

	/**
	 * Scrollable, updatable statement that deletePrivateKey uses for its full scan so that it can
	 * delete matching rows in place.
	 */
	private static Statement stmt;

	/**
	 * Shared by all instances; it is null before initialize() and after close().
	 */
	protected static Connection connection;

	/**
	 * In non-DEBUG mode it routes Derby's error stream to DerbyNullLogger before anything boots
	 * the database. The driver is loaded and the connection opened only when there is no open
	 * connection, so repeated calls reuse the existing one.
	 */
	final void initialize() throws ClassNotFoundException, SQLException {
		// Se deshabilita el log a fichero de Derby si estamos en PROD
		if (!CertRequest.DEBUG) {
			System.setProperty("derby.stream.error.method", DerbyNullLogger.class.getName() + ".disableDerbyLogFile");
			System.setProperty("derby.stream.error.field", DerbyNullLogger.class.getName() + ".DEV_NULL");
		}
		if (connection == null || connection.isClosed()) {

			// Definimos en que carpeta esta la BBDD
			System.setProperty("derby.system.home", CertRequest.APPLICATION_HOME);

			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");

			connection = open();

		}
	}

	protected Connection open() throws SQLException {

		// With create=true, Derby builds the encrypted database on first use and only boots it
		// afterwards. The database name, user and boot password match the shutdown URL in close().
		final Connection conn =  DriverManager.getConnection("jdbc:derby:FnmtKeys;create=true;user=fnmt;dataEncryption=true;encryptionAlgorithm=Blowfish/CBC/NoPadding;bootPassword=BOOT_PASSWORD_PLACEHOLDER");
		// With autocommit, each insert and each deleteRow persists as soon as it runs; no method
		// here commits explicitly.
		conn.setAutoCommit(true);

		// Creamos e inicializamos las tablas si no existen ya
		try {
			// Table setup failures are rethrown as unchecked IllegalStateException, with the
			// SQLException kept as the cause.
			createTables(conn);
		}
		catch (final SQLException e) {
			throw new IllegalStateException("No se ha podido crear la base de datos de claves: " + e, e); //$NON-NLS-1$
		}
		try {
			createCkaIdTable(conn);
		}
		catch (final SQLException e) {
			throw new IllegalStateException("No se ha podido crear la tabla de CKA_IDs: " + e, e); //$NON-NLS-1$
		}

		// Se precompilan las sentencias PreparedStatement de uso habitual
        stmpSelectAllPrivateKeys = conn.prepareStatement(
        		SELECT_ALL_PRIVATE_KEYS);
        stmpInsertPrivateKey = conn.prepareStatement(
        		INSERT_PRIVATE_KEY);
        stmpSelectCkaId = conn.prepareStatement(
        		SELECT_CKAID);
        stmpSelectCkaIdForDeletion = conn.prepareStatement(SELECT_CKAID, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        stmpInsertCkaId = conn.prepareStatement(INSERT_CKAID);

        stmtCountAllPrivateKeys = conn.createStatement();

        stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

        if (CertRequest.DEBUG) {
			LOGGER.info("Base de datos abierta (V1): " + conn.toString()); //$NON-NLS-1$
		}

        return conn;

	}

	/**
	 * Inserts one row; executeUpdate must report exactly one affected row or an
	 * IllegalStateException is thrown. Nothing checks for duplicates, so storing the same key
	 * twice leaves two rows, and deletePrivateKey would later remove both.
	 */
	void storePrivateKey(final String pkcs8, final PublicKey publicKey) throws SQLException {
		if (pkcs8 == null || pkcs8.isEmpty()) {
			throw new IllegalArgumentException("El PKCS#8 no puede ser nulo ni vacio"); //$NON-NLS-1$
		}
		// Inserccion a la base de datos de claves utilizando PreparedStatements
		stmpInsertPrivateKey.clearParameters();
		stmpInsertPrivateKey.setString(1, pkcs8);
		if (stmpInsertPrivateKey.executeUpdate() != 1) {
			throw new IllegalStateException("La clave no se ha guardado adecuadamente"); //$NON-NLS-1$
		}
	}

	/**
	 * CREATE_TABLE_CKA sets no uniqueness constraint, so the insert does not fail on a repeated
	 * hash. The read-back through getCkaId returns one row for the hash, and if that is an older
	 * row with a different CKA_ID, the check throws even though the new row is already committed.
	 */
	void storeCkaId(final String publicKeyHash, final String ckaId) throws SQLException {
		if (publicKeyHash == null || publicKeyHash.isEmpty()) {
			throw new IllegalArgumentException("La clave publica no puede ser nula ni vacia"); //$NON-NLS-1$
		}
		if (ckaId == null || ckaId.isEmpty()) {
			throw new IllegalArgumentException("El CKA_ID no puede ser nulo ni vacio"); //$NON-NLS-1$
		}
		stmpInsertCkaId.clearParameters();
		stmpInsertCkaId.setString(1, publicKeyHash);
		stmpInsertCkaId.setString(2, ckaId);
		stmpInsertCkaId.executeUpdate();
		// Se confirma que se ha guardado adecuadamente (verifica que la huella
		// publica no este repetida)
		if (!ckaId.equals(getCkaId(publicKeyHash))) {
			throw new IllegalStateException("El CKA_ID no se ha guardado adecuadamente"); //$NON-NLS-1$
		}
	}

	/**
	 * In DEBUG mode it returns before checking arguments, so nothing is deleted. Otherwise it
	 * deletes every row whose decoded key matches publicKey. For example, two identical rows give
	 * matches == 2; both are removed and a warning is logged.
	 */
	void deletePrivateKey(final PublicKey publicKey, final char[] password) throws SQLException, IOException {
		if (CertRequest.DEBUG) {
			LOGGER.warning("Se ha solicitado un borrado de clave privada, pero se omite por estar en modo de depuracion"); //$NON-NLS-1$
			return;
		}
		if (publicKey == null) {
			throw new IllegalArgumentException("La clave publica no puede ser nula"); //$NON-NLS-1$
		}
		if (!(publicKey instanceof RSAPublicKey)) {
			throw new IllegalArgumentException("Tipo de clave no soportada: " + publicKey.getFormat()); //$NON-NLS-1$
		}
		if (password == null || password.length < 1) {
			throw new IllegalArgumentException("Debe proporcionarse una contrasena para el PKCS#8"); //$NON-NLS-1$
		}


		// Reopening replaces the static statements and the connection field, so close() releases
		// it. The select below uses the statement created by this open().
		if (connection == null || connection.isClosed()) {
			LOGGER.warning("La conexion estaba cerrada, se abrira para eliminar una clave"); //$NON-NLS-1$
			connection = open();
		}

		stmpSelectAllPrivateKeys.clearParameters();
		int matches = 0;
		// Uses the updatable stmt instead of stmpSelectAllPrivateKeys because rs.deleteRow needs a
		// CONCUR_UPDATABLE result set.
		try (final ResultSet rs = stmt
				.executeQuery(SELECT_ALL_PRIVATE_KEYS);) {
			while (rs.next()) {
				final byte[] pkcs8 = Base64.decode(rs.getString(1));
				final RSAPrivateKey privateKey;
				try {
	        		privateKey = CryptoUtil.decodePkcs8(pkcs8, password);
				}
				catch (final IOException | InvalidKeyException | InvalidKeySpecException | NoSuchAlgorithmException e) {
					// A row that this password cannot decode is skipped rather than treated as an
					// error.
					continue;
				}
				if (CryptoUtil.matches(publicKey, privateKey)) {
					rs.deleteRow();
					matches++;
					if (CertRequest.DEBUG) {
						LOGGER.info("Clave privada correctamente borrada de la BBDD"); //$NON-NLS-1$
					}
				}
			}

			if (matches < 1) {
				LOGGER.warning("No se ha encontrado la clave a borrar de la BBDD"); //$NON-NLS-1$
			}
			else if (matches > 1) {
				LOGGER.warning("Se ha encontrado mas de una ocurrencia (" + matches + ") de la misma clave en la BBDD, se han borrado todas"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Returns the first stored key that decodes with password and matches publicKey, or null when
	 * none does. A BadPkcs8PasswordException from CryptoUtil is not caught here and propagates to
	 * the caller, ending the scan.
	 */
	PrivateKey getPrivateKey(final PublicKey publicKey, final char[] password) throws SQLException, IOException, CryptoUtil.BadPkcs8PasswordException {

		if (publicKey == null) {
			throw new IllegalArgumentException("La clave publica no puede ser nula"); //$NON-NLS-1$
		}
		if (!(publicKey instanceof RSAPublicKey)) {
			throw new IllegalArgumentException("Tipo de clave no soportada: " + publicKey.getFormat()); //$NON-NLS-1$
		}
		if (password == null || password.length < 1) {
			throw new IllegalArgumentException("Debe proporcionarse una contrasena para el PKCS#8"); //$NON-NLS-1$
		}

		stmpSelectAllPrivateKeys.clearParameters();
		try (final ResultSet rs = stmpSelectAllPrivateKeys.executeQuery();) {
			while (rs.next()) {
				final byte[] pkcs8Bytes = Base64.decode(rs.getString(1));
				try {
					final RSAPrivateKey pkcs8 = CryptoUtil.decodePkcs8(pkcs8Bytes, password);
					if (CryptoUtil.matches(publicKey, pkcs8)) {
						return pkcs8;
					}
				}
				catch (final IOException | InvalidKeyException | InvalidKeySpecException | NoSuchAlgorithmException e) {
					// Only the wrong-password case is logged. Any other caught failure also falls
					// through to the next row, so both cases end the same way.
					if (e instanceof InvalidKeyException && e.getCause() instanceof BadPaddingException) {
						if (CertRequest.DEBUG) {
							LOGGER.info("Contrasena invalida para el PKCS#8, se continua con la siguiente entrada: " + e); //$NON-NLS-1$
						}
						continue;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the CKA_ID from the first row the query yields for the hash, or null if there is
	 * none. When a hash is duplicated, the database decides which row comes first.
	 */
	String getCkaId(final String publicKeyHash) throws SQLException {
		if (publicKeyHash == null || publicKeyHash.isEmpty()) {
			throw new IllegalArgumentException("La huella de la clave publica no puede ser nula ni vacia"); //$NON-NLS-1$
		}
		stmpSelectCkaId.clearParameters();
		stmpSelectCkaId.setString(1, publicKeyHash);
		try (ResultSet rs = stmpSelectCkaId.executeQuery();) {
			if (rs.next()) {
				return rs.getString(1);
			}
			return null;
		}
	}

	/**
	 * Looks the table up by exact name in the database metadata and creates it only when it is
	 * absent, so it can run on every open. The match works because Derby stores unquoted
	 * identifiers in upper case, which is how the names are written.
	 */
	protected void createTables(final Connection conn) throws SQLException {

		final DatabaseMetaData metaData = conn.getMetaData();

		try (ResultSet  rs = metaData.getTables(null, null, TABLE_NAME_SOFTWARE, new String[]{"TABLE"});) { //$NON-NLS-1$
			while (rs.next()) {
				if (TABLE_NAME_SOFTWARE.equals(rs.getString("TABLE_NAME"))) { //$NON-NLS-1$
					return;
				}
			}
		}

		LOGGER.info("No se ha encontrado la base de datos de claves, se creara una nueva"); //$NON-NLS-1$
		try (Statement stmt = conn.createStatement();) {
			stmt.execute(CREATE_TABLE);
		}
	}

	/**
	 * Same check-then-create steps as createTables, applied to the CKA_ID table.
	 */
	protected void createCkaIdTable(final Connection conn) throws SQLException {

		final DatabaseMetaData metaData = conn.getMetaData();
		try (ResultSet  rs = metaData.getTables(null, null, TABLE_NAME_HARDWARE, new String[]{"TABLE"});) { //$NON-NLS-1$
			while (rs.next()) {
				if (TABLE_NAME_HARDWARE.equals(rs.getString("TABLE_NAME"))) { //$NON-NLS-1$
					return;
				}
			}
		}

		LOGGER.info("No se ha encontrado la tabla de CKA_IDs, se creara una nueva"); //$NON-NLS-1$
		try (Statement stmt = conn.createStatement();) {
			stmt.execute(CREATE_TABLE_CKA);
		}
	}

	/**
	 * A key counts as on a smartcard exactly when a CKA_ID is stored for its hash. Any failure,
	 * including calling this before initialize(), is logged and reported as false.
	 */
	boolean isKeyOnSmartcard(final PublicKey publicKey) {
		if (publicKey == null) {
			throw new IllegalArgumentException("La clave publica a comprobar si es de tarjeta no puede ser nula"); //$NON-NLS-1$
		}
		try {
			return getCkaId(Pkcs11Util.getPublicKeyHash(publicKey)) != null;
		}
		catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "No se ha podido comprobar si una clave publica de tarjeta esta en la BBDD: " + e, e); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Deletes at most one row, the first the query returns for the key's hash. In DEBUG mode it
	 * returns before touching anything. Failures are logged rather than thrown, so the caller
	 * cannot tell whether a row was removed.
	 */
	void deleteCkaId(PublicKey publicKey) {

		if (CertRequest.DEBUG) {
			LOGGER.warning("Se ha solicitado un borrado de clave privada, pero se omite por estar en modo de depuracion"); //$NON-NLS-1$
			return;
		}
		if (publicKey == null) {
			throw new IllegalArgumentException("La clave publica no puede ser nula ni vacia"); //$NON-NLS-1$
		}
		final String publicKeyHash = Pkcs11Util.getPublicKeyHash(publicKey);

		try {
			stmpSelectCkaIdForDeletion.clearParameters();
			stmpSelectCkaIdForDeletion.setString(1, publicKeyHash);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "No se ha podido iniciar el borrado de la huella de la clave publica y su CkaId: " + e, e); //$NON-NLS-1$
			return;
		}

		try(ResultSet rs = stmpSelectCkaIdForDeletion.executeQuery();) {
			if (rs.next()) {
				rs.deleteRow();
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "No se ha podido borrar ni la huella de la clave publica ni su CkaId: " + e, e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns 0 both for an empty table and when the query fails, so callers cannot tell the two
	 * cases apart.
	 */
	int countPrivateKeys() {

		try (ResultSet rs = stmtCountAllPrivateKeys.executeQuery(COUNT_PRIVATE_KEYS);){
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SQLException e2) {
			LOGGER.log(Level.WARNING, "No hay claves privadas en la base de datos: " + e2, e2); //$NON-NLS-1$
		}
		return 0;
	}

	/**
	 * Does nothing if the database was never opened, and only logs if the connection is already
	 * closed.
	 */
	public void close() {
		if (connection == null) {
			return;
		}
		try {
			if (connection.isClosed()) {
				LOGGER.info("La base de datos ya estaba cerrada"); //$NON-NLS-1$
				return;
			}
		} catch (SQLException e) {
			LOGGER.severe("Error en la conexion con la base de datos: " + e); //$NON-NLS-1$
		}

		try {
			connection.close();
		} catch (SQLException e) {
			LOGGER.severe("Error cerrando la conexion con la base de datos: " + e); //$NON-NLS-1$
		}
		try {
			// Derby reports a successful shutdown by throwing an SQLException, which is why the
			// catch logs at info level.
			DriverManager.getConnection("jdbc:derby:FnmtKeys;user=fnmt;bootPassword=BOOT_PASSWORD_PLACEHOLDER;shutdown=true");
		} catch (final SQLException e) {
			LOGGER.info("Cerrada base de datos: " + e.getMessage()); //$NON-NLS-1$
		}
		// Clearing the field lets a later initialize() open a fresh connection.
		connection = null;
	}

}
