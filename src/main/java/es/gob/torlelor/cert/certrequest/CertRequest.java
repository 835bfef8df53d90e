package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.Platform;
import es.gob.afirma.core.misc.protocol.ParameterException;
import es.gob.afirma.core.ui.AOUIFactory;
import es.gob.torlelor.cert.certrequest.configurator.CertRequestConfiguratorSilent;
import es.gob.torlelor.cert.certrequest.lf.LookAndFeelManager;
import es.gob.torlelor.cert.certrequest.util.FnmtLogManager;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * <p>Clase principal de la aplicaci&oacute;n FNMT de solicitud de certificados.</p>
 */
public final class CertRequest {

	/** Manejador de mensajes. */
    static final Logger LOGGER = Logger.getLogger(CertRequest.class.getName());

    /**
     * Loaded once from the classpath root and used as the icon for the dialogs and the preferences
     * window.
     */
    private static final Image DEFAULT_ICON = Toolkit.getDefaultToolkit().getImage(CertRequest.class.getResource("/logo.png")); //$NON-NLS-1$

    private static final String FNMT_CERTREQUEST_DEBUG = "FNMT_CERTREQUEST_DEBUG"; //$NON-NLS-1$

    /** Controla si la aplicaci&oacute;n se debe cerrar o no. */
    public static boolean execApp = true;

    /** Modo de depuraci&oacute;n de la aplicaci&oacute;n. */
    public static final boolean DEBUG;

    private static final String PROTOCOL_URL_START_LOWER_CASE = "fnmtcr://"; //$NON-NLS-1$

    /** Ruta del almacenamiento de datos de usuario. */
    public static final String APPLICATION_HOME_PARENT = Platform.getUserHome() + File.separator + ".fnmt"; //$NON-NLS-1$

    /** Ruta completa de la carpeta de usuario de la aplicaci&oacute;n. */
    public static final String APPLICATION_HOME = APPLICATION_HOME_PARENT + File.separator + "ConfiguradorFnmt"; //$NON-NLS-1$

    private static final String OPERATION_REQUEST = "request"; //$NON-NLS-1$
    private static final String OPERATION_INSTALL = "install"; //$NON-NLS-1$

    private static final String PARAMETER_UNINSTALL = "-uninstall"; //$NON-NLS-1$
    private static final String PARAMETER_INSTALL = "-install"; //$NON-NLS-1$

    /** Par&aacute;metro utilizado para las operaciones de importaci&oacute;n de certificados en los almacenes
     * de Firefox en Linux. */
    public static final String PARAMETER_LINUX_MOZ_ADD = "-linuxmozadd";  //$NON-NLS-1$

    // Revisamos si se ha mandado activar el modo de depuracion desde la variable de entorno o el
    // fichero debug.properties
    static {
    	// The environment variable takes priority; debug.properties is read only when the variable
    	// is missing or not "true".
    	final String debug = System.getenv(FNMT_CERTREQUEST_DEBUG);

    	// Comprobamos si se ha activado el modo de depuracion desde la variable de entorno
    	boolean activeDebug = debug != null ? Boolean.parseBoolean(debug) : false;
    	if (!activeDebug) {
    		// If the resource is missing, getResourceAsStream gives null and load() fails, which
    		// lands in the catch and leaves debug off.
    		try (final InputStream is = CertRequest.class.getResourceAsStream("/debug.properties")) { //$NON-NLS-1$
    			final Properties params = new Properties();
    			params.load(is);
    			activeDebug = Boolean.parseBoolean(params.getProperty("debug")); //$NON-NLS-1$
            } catch (final Exception e) {
            	LOGGER.warning("Error leyendo la configuracion del modo de depuracion: " + e); //$NON-NLS-1$
            	activeDebug = false;
            }
    	}

    	DEBUG = activeDebug;

    	if (DEBUG) {
    		// Set in the static block so the JCA debug output is switched on before any provider
    		// is loaded.
    		System.setProperty("java.security.debug", "sunpkcs11,provider"); //$NON-NLS-1$ //$NON-NLS-2$
    	}

    	// Instalamos el gestor de registro
    	try {
    		FnmtLogManager.install(FnmtLogManager.App.CERTREQUEST);
    	} catch (final Exception e) {
    		LOGGER.severe("No ha sido posible instalar el gestor de registro: " + e); //$NON-NLS-1$
    	}
    }

    /** M&eacute;todo principal de la aplicaci&oacute;n.
     * @param args Argumentos del programa. Sirven si se se desea forzar la instalaci&oacute;n mediante par&aacute;metros
     * en la l&iacute;nea de comando.
     * <ul>
     *   <li><code>-install</code>: Fuerza la instalaci&oacute;n autom&aacute;tica.</li>
     *   <li><code>-linuxmozadd</code>: Fuerza la instalaci&oacute;n autom&aacute;tica en el almac&eacute;n de Firefox de Linux.</li>
     *   <li><code>-uninstall</code>: Fuerza la desinstalaci&oacute;n autom&aacute;tica.</li>
     * </ul> */
    public static void main(final String[] args) {

    	// Imprimimos si estamos o no en modo depuracion
    	if (DEBUG) {
    		LOGGER.warning("Modo de depuracion activo, la configuracion puede ser insegura"); //$NON-NLS-1$
    	} else {
    		LOGGER.info("Modo de depuracion desactivado"); //$NON-NLS-1$
    	}

    	LOGGER.info("Version actual de la aplicacion: '" + Updater.getCurrentVersionText() + "'"); //$NON-NLS-1$ //$NON-NLS-2$


    	// "-linuxmozadd" needs a second argument; with only one argument it falls through to the
    	// checks below and ends up as a normal start.
    	if (args != null && args.length > 1 && PARAMETER_LINUX_MOZ_ADD.equals(args[0])) {

    		// Se indica el parametro de instalacion sobre el almacen de Linux, lo ejecutamos y salimos
    		KeyInstallerLinux.main(new String[] {args[1]});

    		return;
    	}

    	if (args != null && args.length > 0 && PARAMETER_INSTALL.equals(args[0])) {
    		// Configuramos la instalacion de la aplicacion sin interfaz grafica
    		CertRequestConfiguratorSilent.install();

    		return;
    	}

    	if (args != null && args.length > 0 && PARAMETER_UNINSTALL.equals(args[0])) {
    		// Configuramos la desinstalacion de la aplicacion sin interfaz grafica
    		CertRequestConfiguratorSilent.uninstall();

    		return;
    	}

    	// En Mac se realiza la instalacion
    	if (Platform.OS.MACOSX.equals(Platform.getOS())) {
    		new PreferencesUi(DEFAULT_ICON).installMac();
    	}

    	// Imprimimos informacion del sistema
    	printSystemInfo();

        // Establecemos el LookAndFeel
        LookAndFeelManager.applyLookAndFeel();

        // Establecemos la configuracion de proxy
        ProxyUtil.setProxySettings();

        // Comprobamos si hay actualizaciones
        if (PreferencesManager.getBoolean(PreferencesManager.PREFERENCE_GENERAL_UPDATECHECK)) {
            try {
				Updater.checkForUpdates(null);
			} catch (final InterruptedException e) {
				LOGGER.severe("Ha ocurrido un error al comprobar si existe una nueva version de la aplicacion: " + e); //$NON-NLS-1$
			}
        }
        else {
            LOGGER.info("No se buscaran nuevas versiones de la aplicacion"); //$NON-NLS-1$
        }

        // execApp is read right after checkForUpdates, which clears it when the user accepts an
        // update, so the process exits to let the installer run.
        if (!execApp) {
        	// Hay una version nueva de la aplicacion que el usuario ha decidido instalar, cerramos el
        	// proceso para completar la instalacion
        	if (DEBUG) {
        		LOGGER.info("Hay una version nueva de la aplicacion y el usuario ha decidido instalarla"); //$NON-NLS-1$
        	}
            execApp = true;
            LOGGER.info("Cierre completo de la aplicacion"); //$NON-NLS-1$
            System.exit(0);
        }
        else if (args != null && args.length > 0 && args[0].toLowerCase().startsWith(PROTOCOL_URL_START_LOWER_CASE) && execApp) {
        	// Si se ha iniciado desde la URL de registro de protocolo se efectua la operacion con el servicio
        	// adecuado

        	if (DEBUG) {
        		// Si estamos en modo depuracion, indicaremos al usuario que se encuentra en dicho modo
        		AOUIFactory.showMessageDialog(
        				null,
        				CertRequestMessages.getString("CertRequest.12"), //$NON-NLS-1$
        				CertRequestMessages.getString("CertRequest.13"), //$NON-NLS-1$
        				JOptionPane.WARNING_MESSAGE,
        				DEFAULT_ICON
        				);
        	}

			// Preprocesamos los parametros que, por defecto, no se desencapan por ser URL en los navegadores
        	String dataString = args[0].replace("%3F", "?"); //$NON-NLS-1$ //$NON-NLS-2$
        	// Sustituimos el amp; para poder extraer los parametros
            dataString = dataString.replace("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$

        	// Solo se registra la URI sin sus parametros, que incluyen la clave de cifrado
        	LOGGER.info("URI recibida: " + dataString.substring(0, dataString.indexOf('?') != -1 ? dataString.indexOf('?') : dataString.length())); //$NON-NLS-1$

        	final int paramsStart = dataString.indexOf("://") + "://".length(); //$NON-NLS-1$ //$NON-NLS-2$
        	final int paramsEnd = dataString.indexOf('?') != -1 ? dataString.indexOf('?') : dataString.length();

        	// If a '?' appears before "://", paramsEnd is less than paramsStart and substring
        	// throws.
        	String operation = dataString.substring(paramsStart, paramsEnd);
        	if (operation.endsWith("/")) { //$NON-NLS-1$
        		operation = operation.substring(0, operation.length() -1);
        	}

        	// Iniciamos el proveedor BouncyCastle
        	if (Security.getProvider(BouncyCastleFipsProvider.PROVIDER_NAME) == null) {
            	Security.addProvider(new BouncyCastleFipsProvider());
        	}


			switch (operation.substring(operation.lastIndexOf('/') + 1)) {
			case OPERATION_REQUEST:
				doRequest(dataString);
				break;
			case OPERATION_INSTALL:
				doInstall(dataString);
				break;
			default:
				// Si la URL no es correcta, cerramos la aplicacion con un mensaje de error
				LOGGER.severe("Operacion no soportada indicada en la URL de invocacion: " + operation.substring(operation.lastIndexOf('/') + 1)); //$NON-NLS-1$
				AOUIFactory.showErrorMessage(null, CertRequestMessages.getString("CertRequest.5"), CertRequestMessages.getString("CertRequest.4"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			}
        }
        else {
        	// The single instance check applies only to a plain launch; protocol launches skip it.
        	if (isAppAlreadyRunning()) {
                // La aplicacion ya se esta ejecutando, lo indicamos como se ha solicitado.
            	AOUIFactory.showErrorMessage(
            			null,
            			CertRequestMessages.getString("CertRequest.0"), //$NON-NLS-1$
            			CertRequestMessages.getString("CertRequest.1"), //$NON-NLS-1$
            			JOptionPane.WARNING_MESSAGE
            			);
            	System.exit(-1);
            }
        	PreferencesUi.showAbout(DEFAULT_ICON);
        }
    }

    /**
     * Always ends the process through System.exit(0), except when the URL parameters are invalid,
     * where it returns after showing an error.
     */
    private static void doRequest(final String dataString) {

    	if (DEBUG) {
    		LOGGER.info("Inicio de la operacion de solicitud"); //$NON-NLS-1$
    	}

    	final UrlParametersFnmtRequest param = new UrlParametersFnmtRequest();
    	try {
			param.setParameters(dataString);
		}
    	catch (final Exception e) {
    		LOGGER.severe("Error en los parametros de la URL de invocacion: " + e); //$NON-NLS-1$
			AOUIFactory.showErrorMessage(
					null,
					CertRequestMessages.getString("CertRequest.5"), //$NON-NLS-1$
					CertRequestMessages.getString("CertRequest.4"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE
					);
			return;
		}

    	final Operation op;

    	// A null forceCard means the URL left the choice open. The user is asked only if
    	// CardUtil.supportsCard() is true; otherwise software storage is used without a question.
    	if (param.getForceCard() == null) {
    		if (DEBUG) {
    			LOGGER.info("No se ha indicado opcion, se pregunta si se desea instalacion en tarjeta"); //$NON-NLS-1$
    		}
    		if (CardUtil.supportsCard() && JOptionPane.YES_OPTION == AOUIFactory.showConfirmDialog(
    				null,
    				CertRequestMessages.getString("CertRequest.2"), //$NON-NLS-1$
    				CertRequestMessages.getString("CertRequest.3"), //$NON-NLS-1$
    				JOptionPane.YES_NO_OPTION,
    				JOptionPane.QUESTION_MESSAGE
    				)) {
    			if (DEBUG) {
    				LOGGER.info("Se ha solicitado instalacion en tarjeta"); //$NON-NLS-1$
    			}
    			op = new OperationCard();
    		} else {
    			if (DEBUG) {
    				LOGGER.info("Se ha solicitado instalacion software"); //$NON-NLS-1$
    			}
    			op = new OperationSoft();
    		}
    	} else {
        	if (param.getForceCard()) {
        		if (DEBUG) {
        			LOGGER.info("Se ha forzado instalacion en tarjeta"); //$NON-NLS-1$
        		}
        		op = new OperationCard();
        	} else {
        		if (DEBUG) {
        			LOGGER.info("Se ha forzado instalacion software (sin tarjeta)"); //$NON-NLS-1$
        		}
        		op = new OperationSoft();
        	}
    	}

    	try {
    		// Only DriverNotFoundException and IOException are caught here; any other runtime
    		// exception skips the DAO close and the exit below.
    		op.doRequest(param.getKeyType(), param.getKeyLength(), param.getCsrType(), param.getStorageServletUrl(), param.getDesKey(), param.getFileId());
    	}
    	catch (final Pkcs11UtilGen.DriverNotFoundException e) {
    		LOGGER.severe("Error en la operacion de solicitud de certificado: " + e); //$NON-NLS-1$
    		AOUIFactory.showErrorMessage(
    				null,
    				CertRequestMessages.getString("CardUtil.6"), //$NON-NLS-1$
    				CertRequestMessages.getString("CardUtil.7"), //$NON-NLS-1$
    				JOptionPane.ERROR_MESSAGE
    				);
    	}
    	catch (final IOException e) {
    		LOGGER.severe("Error en la operacion de solicitud de certificado: " + e); //$NON-NLS-1$
    		AOUIFactory.showErrorMessage(
    				null,
    				CertRequestMessages.getString("CertRequest.6"), //$NON-NLS-1$
    				CertRequestMessages.getString("CertRequest.7"), //$NON-NLS-1$
    				JOptionPane.ERROR_MESSAGE
    				);
    	}

    	// Cerramos la conexion con la DAO, si estuviera abierta
		DaoFactory.getDao().close();

		// Completado el proceso cerramos la aplicacion
		LOGGER.info("Cierre completo de la aplicacion"); //$NON-NLS-1$
		System.exit(0);
	}

    /**
     * On Linux a separate Operation class handles the install. All exceptions and errors are
     * caught, so the DAO is always closed before the exit.
     */
    private static void doInstall(final String dataString) {

		final UrlParametersFnmtInstall param = new UrlParametersFnmtInstall();
		try {
			param.setParameters(dataString);
		} catch (final ParameterException e) {
			LOGGER.severe("Error en los parametros de la URL de invocacion: " + e); //$NON-NLS-1$
			AOUIFactory.showErrorMessage(
					null,
					CertRequestMessages.getString("CertRequest.5"), //$NON-NLS-1$
					CertRequestMessages.getString("CertRequest.4"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE
					);
			return;
		}

		final Operation op;
		if (Platform.OS.LINUX.equals(Platform.getOS())) {
			// En Linux usaremos una clase propia
			op = new OperationSoftLinux();
		}
		else {
			op = new OperationSoft();
		}

		try {
			op.doInstall(param.getSignedData(), param.getStorageServletUrl(), param.getDesKey(), param.getFileId());
		} catch (final Exception | Error e) {
			LOGGER.log(Level.SEVERE, "Error en la operacion de instalacion de certificado: " + e, e); //$NON-NLS-1$
			AOUIFactory.showErrorMessage(
					null,
					CertRequestMessages.getString("CertRequest.6"), //$NON-NLS-1$
					CertRequestMessages.getString("CertRequest.7"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE
					);
		}

		// Cerramos la conexion con la DAO, si estuviera abierta
		DaoFactory.getDao().close();

		// Completado el proceso cerramos la aplicacion
		LOGGER.info("Cierre completo de la aplicacion"); //$NON-NLS-1$
		System.exit(0);
	}

	/** Comprueba si la aplicaci&oacute;n ya se est&aacute; ejecutando en el sistema.
     * @return <code>true</code> si la aplicaci&oacute;n ya se est&aacute; ejecutando, <code>false</code> en caso contrario. */
    private static boolean isAppAlreadyRunning() {

        // The lock, file and handle stay referenced by the shutdown hook, so the lock is held for
        // the life of the process.
        final FileLock l;
        final File lockFile;
        final RandomAccessFile raf;

        // Comprobamos que exista la ruta donde se va a almacenar el fichero de bloqueo
        final File appUserDir = new File(APPLICATION_HOME);
        if (!appUserDir.exists()) {
        	appUserDir.mkdirs();
        	// The folder is hidden only when it has just been created here; an existing folder
        	// keeps its attributes.
        	if (Platform.OS.WINDOWS.equals(Platform.getOS())) {
        	    // Oculte la carpeta de la informacion de usuario
        	    final Path fpath = Paths.get(appUserDir.toURI());
        	    try {
        	        Files.setAttribute(fpath, "dos:hidden", Boolean.TRUE, LinkOption.NOFOLLOW_LINKS); //$NON-NLS-1$
        	    }
        	    catch (final IOException e) {
        	        LOGGER.warning("No se ha podido establecer el directorio de la aplicacion como oculto: " + e); //$NON-NLS-1$
        	    }
        	}
        }

        // Creamos el fichero de bloqueo
        try {
            lockFile = new File(APPLICATION_HOME + File.separator + ".lock"); //$NON-NLS-1$
            raf = new RandomAccessFile(lockFile, "rw"); //$NON-NLS-1$
            // tryLock() returns null when another process holds the lock, which means another
            // instance is running. It can also throw, for example when this JVM already holds the
            // lock.
            l = raf.getChannel().tryLock();
            if (l != null) {
                Runtime.getRuntime().addShutdownHook(new Thread () {
                	@Override
					public void run() {
                        try {
                            l.release();
                            raf.close();
                            if(!lockFile.delete()) {
                                LOGGER.warning("No se ha podido eliminar el bloqueo de instancia"); //$NON-NLS-1$
                            }
                        }
                        catch (final Exception e1) {
                            LOGGER.warning("No se ha podido eliminar el bloqueo de instancia: " + e1); //$NON-NLS-1$
                        }
                    }
                });
            }
        }
        catch (final Exception e) {
        	LOGGER.warning("No se ha podido comprobar el bloqueo de instancia: " + e); //$NON-NLS-1$
            // If the lock cannot be checked, the start goes ahead as if no other instance were
            // running.
            return false;
        }
        // When the lock was taken, the file handle is left open on purpose so the lock stays held
        // until shutdown.
        return l == null;
    }

    /** Imprime informaci&oacute;n del JRE y del sistema. */
    private static void printSystemInfo() {
		// 390 is only the starting capacity; the builder grows if the text is longer.
		final StringBuilder sysMessage =
				new StringBuilder(390)
				.append("Aplicacion FNMT de solicitud de certificados version ") //$NON-NLS-1$
				.append(Updater.getCurrentVersionText())
				.append(".\n Sistema operativo: ") //$NON-NLS-1$
				.append(System.getProperty("os.name")) //$NON-NLS-1$
				.append(".\n Version del sistema operativo: ") //$NON-NLS-1$
				.append(System.getProperty("os.version")) //$NON-NLS-1$
				.append(".\n Version de Java: ") //$NON-NLS-1$
				.append(System.getProperty("java.version")) //$NON-NLS-1$
				.append(".\n Arquitectura del JRE: ") //$NON-NLS-1$
				.append(Platform.getJavaArch())
				.append(" bits") //$NON-NLS-1$
				.append(".\n Fabricante de la JVM: ") //$NON-NLS-1$
				.append(System.getProperty("java.vm.vendor")) //$NON-NLS-1$
				.append(".\n Idioma por defecto: ") //$NON-NLS-1$
				.append(Locale.getDefault())
				.append(".\n Tamano actual en memoria: ") //$NON-NLS-1$
				.append(Runtime.getRuntime().totalMemory() / (1024 * 1024))
				.append("MB") //$NON-NLS-1$
				.append(".\n Tamano maximo de memoria: ") //$NON-NLS-1$
				.append(Runtime.getRuntime().maxMemory() / (1024 * 1024))
				.append("MB") //$NON-NLS-1$
				.append(".\n Memoria actualmente libre: ") //$NON-NLS-1$
				.append(Runtime.getRuntime().freeMemory() / (1024 * 1024))
				.append("MB") //$NON-NLS-1$
				.append("."); //$NON-NLS-1$
		LOGGER.info(sysMessage.toString());
	}
}
