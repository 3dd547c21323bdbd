package com.telratec.st_caplink;

import com.airhacks.afterburner.injection.Injector;
import com.fazecast.jSerialComm.SerialPort;
import com.google.common.eventbus.EventBus;
import com.telratec.st_caplink.bo.ActivatedInstance;
import com.telratec.st_caplink.daofactories.DAOFactory;
import com.telratec.st_caplink.daofactories.DAORealm;
import com.telratec.st_caplink.daofactories.JpaDAOFactory;
import com.telratec.st_caplink.gui.SceneFactorySingleton;
import com.telratec.st_caplink.gui.events.EventApplicationClosed;
import com.telratec.st_caplink.gui.settings.select_db.ProvideDbParametersPresenter;
import com.telratec.st_caplink.spi.DevicePluginManagerSingleton;
import com.telratec.st_caplink.utils.DatabaseBackupUtils;
import com.telratec.st_caplink.utils.RegistryHelper;
import com.telratec.st_caplink.utils.ResizeHelper;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.invoke.MethodHandles;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import javax.persistence.PersistenceException;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ST_Caplink.java
 * 
 * This is the main class of ST®Opti+. Upon execution it loads the 
 * properties from C:\ProgramData\Sourcetronic\ST®EOL\ and then initializes 
 * the Graphic user interface with this class. 
 * 
 */
public class ST_Caplink extends Application {

	public static final String SESSION_ID_CURRENT_USER = "currentUser";
	private final static Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	public static final String PROPERTIES_FILE_PATH = "C:\\ProgramData\\Sourcetronic\\ST®EOL\\"
			+ "application.properties";
	private static final String PROPERTIES_FILE_BACKUP_PATH = "C:\\ProgramData\\"
			+ "Telratec\\ST®EOL\\application_bckp.properties";
	private static final EventBus eventBus = new EventBus();
	private static Properties theProps = new Properties();
	private static DAOFactory df;
	private static ResourceBundle theResourceBundle;
	private static Locale currentLocale;
	private static boolean isActivatedInstance = false;
	private  ScheduledExecutorService scheduledBackupExecutor;

	/**
	 * We launch the JavaFX Application and close the app again, when the code
	 * execution has been successful.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			launch(args);
		} catch (Exception e) {
			log.error("Detailed error context", e);
		}
		
		log.info("Exiting main().");
	}

	public static void exit() {
		Platform.exit();
	}

	/**
	 * Loads all Properties from the passed in file. (If it does not find the 
	 * file path it tries "re-loading" from the backup file. Good to test.)
	 * 
	 * @param filepath
	 */
	private static void loadApplicationProperties(String filepath) {

		try (Reader propReader = new FileReader(filepath);) {
			theProps.load(propReader);
			
			// Has properties loaded correctly?
			if((theProps.size() < 3) && filepath.equals(ST_Caplink.PROPERTIES_FILE_BACKUP_PATH)) {
				throw new Exception("Backup properties file is also corrupted or empty.");
			}

			// Locales
			String tempCurrentLanguage = theProps.getProperty("currentLanguage");
			String tempCurrentCountry = theProps.getProperty("currentCountry");

			// start() sets the default to Locale.ENGLISH first, so a file without these keys
			// yields language "en" and an empty country.
			if (null == tempCurrentLanguage) {
				tempCurrentLanguage = Locale.getDefault().getLanguage();
			}
			if (null == tempCurrentCountry) {
				tempCurrentCountry = Locale.getDefault().getCountry();
			}

			currentLocale = new Locale(tempCurrentLanguage, tempCurrentCountry);
			// Every later Locale.getDefault() in the JVM follows the loaded settings from here on.
			Locale.setDefault(currentLocale);
			log.info("Locale: " + currentLocale);
		} catch (FileNotFoundException fnfe) {
			if (filepath.equals(ST_Caplink.PROPERTIES_FILE_PATH)){
				log.warn("Main properties not found. Attempting to load backup.");
				// Recurses at most once: if the backup is also missing, the backup path takes the
				// else branch below.
				loadApplicationProperties(PROPERTIES_FILE_BACKUP_PATH);
				// If we got here with a backup file, we assume it works and store the properties into the
				// main property file
				saveProperties(theProps, PROPERTIES_FILE_PATH);
			} else {
				log.error("Failed to load both main and backup properties.");
			}
		} catch (Exception e) {
			log.error("Error loading application properties from " + filepath, e);
		}
	}

	/**
	 * Save a property to the hardcoded property file location.
	 * 
	 * @param key
	 * @param value
	 */
	public static void saveProperty(String key, String value) {
		// Each call rewrites the whole main file from theProps, not just this key.
		getTheProps().setProperty(key, value);
		saveProperties(getTheProps(),PROPERTIES_FILE_PATH);
	}

	/**
	 * Save into the given property file, including the current locale.
	 * @param someProps
	 */
	public static void saveProperties(Properties someProps, String filepath) {
		log.info("Locale = " + currentLocale);
		// The current locale overwrites any currentLanguage/currentCountry already in someProps,
		// and the passed object is modified.
		if (null != currentLocale) {
			someProps.setProperty("currentLanguage", currentLocale.getLanguage());
			someProps.setProperty("currentCountry", currentLocale.getCountry());
		}

		// FileOutputStream truncates an existing file before store writes it.
		try (OutputStream os = new FileOutputStream(filepath);) {
			someProps.store(os, "Properties");
		} catch (IOException e) {
			log.info("FATAL: Unable to create '" + filepath +"'");
			log.error("Detailed error context", e);
		}
	}

	/**
	 * @return the theProps
	 */
	public static Properties getTheProps() {
		return theProps;
	}

	public static void setTheProps(Properties someProps) {
		ST_Caplink.theProps = someProps;
	}
	
	/**
	 * Returnes a DAOFactory that is based on the current theProps.
	 * If the object does not yet exist, it will be instantiated.
	 * 
	 * @return DAOFactory, or null if it could not be created
	 */
	public static DAOFactory getTheDAOFactory() {
		// Created lazily and then cached. After a failure df stays null and the next call tries
		// again, which determineNextScene relies on.
		if (null == df) {
			try {
				final Map<String, String> jdbcParameters = new HashMap<String, String>();
				jdbcParameters.put("javax.persistence.jdbc.driver",
						getTheProps().getProperty("javax.persistence.jdbc.driver"));
				jdbcParameters.put("javax.persistence.jdbc.url",
						getTheProps().getProperty("javax.persistence.jdbc.url"));
				jdbcParameters.put("hibernate.dialect", getTheProps().getProperty("hibernate.dialect"));

				String user = getTheProps().getProperty("javax.persistence.jdbc.user");
				// User and password are passed only when set. Driver, url and dialect are put even
				// when null.
				if (null != user)
					jdbcParameters.put("javax.persistence.jdbc.user", user);
				String password = getTheProps().getProperty("javax.persistence.jdbc.password");
				if (null != password)
					jdbcParameters.put("javax.persistence.jdbc.password", password);
				ST_Caplink.setTheDAOFactory(new JpaDAOFactory(jdbcParameters));
			} catch (IllegalArgumentException | PersistenceException ex) {
				log.error("Detailed error context", ex);
				return null;
			} catch (Exception ex) {
				log.error("Detailed error context", ex);
				return null;
			}
		}
		return df;
	}

	public static void setTheDAOFactory(DAOFactory aDAOFactory) {
		df = aDAOFactory;
	}

	/**
	 * @return Locale
	 */
	public static Locale getCurrentLocale() {
		return currentLocale;
	}

	/**
	 * @param aCurrentLocale
	 */
	public static void setCurrentLocale(Locale aCurrentLocale) {
		ST_Caplink.currentLocale = aCurrentLocale;
	}

	/**
	 * @return theResourceBundle
	 */
	public static ResourceBundle getResourceBundle() {
		// Cached after the first call, so a later locale change has no effect here until
		// determineNextScene or setResourceBundle replaces the bundle.
		if (null == theResourceBundle) {
			if (currentLocale == null) {
				theResourceBundle = ResourceBundle.getBundle("com.telratec.st_caplink.MessagesBundle");
			} else {
				theResourceBundle = ResourceBundle.getBundle("com.telratec.st_caplink.MessagesBundle",
						currentLocale);
			}
		}
		return theResourceBundle;
	}

	public static void setResourceBundle(ResourceBundle aBundle) {
		if (null == aBundle) {
			throw new IllegalArgumentException("Resource bundle must not be null.");
		}
		theResourceBundle = aBundle;
	}

	/**
	 * Replaces the process-wide Shiro security manager on each call. It also tries to create df,
	 * so callers can test df afterwards.
	 */
	public static void initSecurityManager() {
		MemoryConstrainedCacheManager memoryConstrainedCacheManager = new MemoryConstrainedCacheManager();
		
		AuthorizingRealm tempRealm = new DAORealm(memoryConstrainedCacheManager);
		ST_Caplink.getTheDAOFactory(); // initializes df if possible
		
		DefaultSecurityManager defaultSecurityManager = new DefaultSecurityManager(tempRealm);
		
		SecurityUtils.setSecurityManager(defaultSecurityManager);
	}

	/**
	 * getCurrentUser()
	 * 
	 * This returns the name (username) of the currently logged in user. This will
	 * not return a user entity!
	 * 
	 * @return String currentUser
	 */
	public static String getCurrentUser() {
		try {
			// A missing attribute, session or security manager all end up here as null.
			return SecurityUtils.getSubject().getSession().getAttribute(ST_Caplink.SESSION_ID_CURRENT_USER).toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * areRolesEnabled()
	 * 
	 * This flag indicates if the user roles are enabled or disabled. In the disabled state
	 * only the admin user is possible. 
	 * 
	 * @return boolean - true = roles can be configured and used, false otherwise
	 */
	public static boolean areRolesEnabled() {
		return true;
	}

	/**
	 * Each call reruns the full activation check, including database queries.
	 * getIsSharewareModeEnd is its exact negation.
	 */
	public static boolean getIsActivatedInstance() {
		return checkActivation();
	}

	public static boolean getIsSharewareModeEnd() {
		return !checkActivation();
	}

	public static void runAndWait(final Runnable action) {
		if (action == null) { throw new NullPointerException("action"); }
		// Running directly on the FX thread is required: waiting there for a task queued to the
		// same thread would never return.
		if (Platform.isFxApplicationThread()) {
			action.run(); return;
		}
		final CountDownLatch doneLatch = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				// The latch is released in finally so the caller never hangs, but an exception
				// from action does not reach the caller.
				action.run();
			} finally { doneLatch.countDown(); }
		});
		// On interrupt this returns without waiting, possibly before action has run.
		try { doneLatch.await(); } catch (InterruptedException e) {
			Thread.currentThread().interrupt(); // Restore interrupted state
			log.error("runAndWait was interrupted", e);
		}
	}
	
	private static void checkComPorts() {
		SerialPort[] ports = SerialPort.getCommPorts(); // all com ports

		log.debug("Number of COM ports: " + ports.length);
		log.debug("----------------------");

		for (int i = 0; i < ports.length; i++) {
			log.debug("Description: " + ports[i].getPortDescription() + ", Baud Rate: " + ports[i].getBaudRate());
		}
		log.debug("----------------------");
	}

	/**
	 * @return the eventBus
	 */
	public static EventBus getEventBus() {
		return eventBus;
	}
	
	/**
	 * The later checks override earlier ones: activation beats everything, then a missing driver,
	 * then the device setup.
	 */
	public static String determineNextScene() {
		// First check if initial Service (selecting a device plugin is completed):
		boolean initialSetupDone = RegistryHelper.getInstance().getBooleanValue("initialSetupDone", false);

		// (re-)Load i18n properties for user interfaces
		if (currentLocale == null) {
			// Always reloads the bundle, unlike getResourceBundle, so a locale loaded from
			// properties takes effect.
			theResourceBundle = ResourceBundle.getBundle("com.telratec.st_caplink.MessagesBundle");
		} else {
			theResourceBundle = ResourceBundle.getBundle("com.telratec.st_caplink.MessagesBundle", currentLocale);
		}

		String nextGui = "LoginView";

		// Initialize Shiro SecurityUtils with default security manager, so we can do nice stuff like 
		// SecurityUtils.getSubject().hasRole(ROLE_ADMIN);
		// So this should be done right at the beginning
		try {
			ST_Caplink.initSecurityManager();
		} catch (Exception e) {
			log.error("Detailed error context", e);
		}

		// Prepare so that we can query roles ...

		if (df == null) {
			try {
				// getTheDAOFactory retries while df is null, so this second call is a second
				// connection attempt. If it throws, the activation check below is skipped.
				ST_Caplink.initSecurityManager();
			} catch (Exception e) {
				log.error("Detailed error context", e);
				return "ProvideDbParametersView";
			}

			if (df != null) {
				if (df.findUserByName("Admin") == null) {
					nextGui = "SetAdminPasswordView";
				} else {
					// df was only created on the retry, so the user still confirms the database
					// parameters, without a back button.
					nextGui = "ProvideDbParametersView";
					((ProvideDbParametersPresenter) SceneFactorySingleton.getInstance()
							.getPresenterForView("ProvideDbParametersView")).hideBackButton(true);
				}
			} else {
				nextGui = "ProvideDbParametersView";
				((ProvideDbParametersPresenter) SceneFactorySingleton.getInstance()
						.getPresenterForView("ProvideDbParametersView")).hideBackButton(true);
			}
		} else {
			if (df.findUserByName("Admin") == null) {
				nextGui = "SetAdminPasswordView";
			}
		}

		String driver = ST_Caplink.getTheProps().getProperty("javax.persistence.jdbc.driver");
		if (driver == null) {
			nextGui = "ProvideDbParametersView";
			log.warn("The 'javax.persistence.jdbc.driver' has not yet been defined!");
		} else if (!initialSetupDone) {
			nextGui = "SelectDevicesSetupView"; // Setup a device plugin
		}

		// Checked last so an unactivated instance always lands on ActivationView.
		if (ST_Caplink.checkActivation() == false) {
			nextGui = "ActivationView";
		}
		
		return nextGui;
	}
	
	/**
     * Checks the activation status of the application.
     *
     * The validation logic follows this priority:
     * 1. Check if the trial period is still valid.
     * 2. Check if the stored license key is among the keys of the local activation database.
     * 3. Check if the stored license key is valid in the database.
     *
     * @return true if the application is activated/trial is running, false if all checks fail.
     */
    private static boolean checkActivation() {
        try {
            // Check if the trial is still running.
            if (ActivatedInstance.checkTrail()) {
                return true;
            }
            
            // Fetch the list of valid keys directly from the local database.
            ArrayList<String> localKeys = ActivatedInstance.changeToLocalDBAndGetKeys();
            
            // Without a list of valid keys no activation is possible
            if (localKeys == null) {
                log.warn("Local activation DB could not be loaded or returned null.");
                return false;
            }

            // Retrieve the key from the OS Registry,
            Object regKeyObj = RegistryHelper.getInstance().getValue("activation.key"); 
            // A missing registry value becomes "", so the property fallback below takes over.
            String regKey = regKeyObj != null ? String.valueOf(regKeyObj).trim() : "";

            // Retrieve key from properties.
            if(regKey.isEmpty()) {
            	regKey = getTheProps().getProperty("activation.key"); // registry can override properties
                
                // Check if the key from the properties file is in the valid list before saving it to the registry
                if (!regKey.isEmpty() && localKeys.contains(regKey)) {
                	// Only a key from the local list is copied into the registry.
                	RegistryHelper.getInstance().saveToRegistry("activation.key", regKey);
                }
            }
            
            // No key or an unknown key, so we know it cannot be activated        
            if (regKey.isEmpty() || !localKeys.contains(regKey)) {
                return false;
            }
                                   
            // Sync the local OS property with the SQL database if needed.
            if (df != null) {
            	
            	// Check if the key is in the database and owned by this instance
                boolean isKeyInDbAndOwn = df.checkKeyIsInDBAndIsOwn(regKey);
                // Without df the method falls through to false after the warning below.
                if (isKeyInDbAndOwn) {
                    return true;
                } else {
                	// The properties key may differ from the registry key. If it is owned in the
                	// database, it replaces the registry value.
                	String propKey = getTheProps().getProperty("activation.key");
                	
                	// Check if the properties key is at least in the database. If yes, we can take this one
                	if(propKey != null && !propKey.trim().isEmpty()) {
                						
						boolean isPropKeyOwnAndInDb = df.checkKeyIsInDBAndIsOwn(propKey.trim());
						if (isPropKeyOwnAndInDb) {
							RegistryHelper.getInstance().saveToRegistry("activation.key", propKey.trim());
							return true;
						}
                	}
                	
                    // Otherwise write the registry key to the database unless it is already owned.
                    boolean success = df.writeKeyToDBIfNotAlreadyOwned(regKey);
                    return success;
                }
            } else {
                log.warn("Database connection is not initialized yet. Activation check deferred.");
            }
            
        } catch (Exception e) {
            log.error("An error occurred during the activation check.", e);
        }
        
        return false;
    }

	/**
	 * This starts/pulls up the application. It constructs the graphic user interface
	 * and reads in the properties file.
	 * 
	 * @param primaryStage
	 * @throws Exception
	 */
	@Override
	public void start(Stage primaryStage) throws Exception {
		log.info("The method start() has been called.");

		// Set before the properties load so a file without locale keys falls back to English, not
		// the OS locale.
		Locale.setDefault(Locale.ENGLISH);

		// Check available com ports, just for information
		checkComPorts();

		// Reading the property file
		loadApplicationProperties(ST_Caplink.PROPERTIES_FILE_PATH);

		// We do it here, so no user can use the gui before:
		DevicePluginManagerSingleton.getInstance(); // initializes the plugin manager
		
		// UI
		initUI(primaryStage);

		// Data Management & Security
		String nextGui = determineNextScene();
		// initUI must have run before this, as it hands the stage to SceneFactorySingleton.
		SceneFactorySingleton.getInstance().showInMainView(nextGui);

		initBackgroundBackup();
		restoreFullscreenMode(primaryStage);

		log.info("Exiting start().");
	}

	/**
	 * initUI
	 * 
	 * This methods constructs the interface that is navigated by SceneFactory.
	 * It sets the minimum size of the stage and hands the stage to SceneFactory.
	 * 
	 * @param primaryStage
	 */
	private void initUI(Stage primaryStage) {
		// Determine hypothetical minimum size: We dynamically set it to 1/3 of screen
		// width and height:
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// For example, a 1920x1080 screen gives a minimum stage of 640x360.
		double width = screenSize.getWidth() / 3;
		double height = screenSize.getHeight() / 3;
		log.info("width: " + width + " height: " + height);
		primaryStage.setMinHeight(height);
		primaryStage.setMinWidth(width);

		// SceneFactory needs this to create new scenes -> Singleton should be set right
		// away!
		SceneFactorySingleton.getInstance().setTheStage(primaryStage);
	}
	
	/**
	 * With no DAO factory the instance counts as activated. An exception leaves the flag
	 * unchanged.
	 */
	private void performActivationCheck() {
		try {
			if (!(df == null) && !(ST_Caplink.checkActivation())) {
				isActivatedInstance = false;
			} else {
				isActivatedInstance = true;
			}
		} catch (Exception exx) {
			log.error("Detailed error context", exx);
		}
	}
	
	private void restoreFullscreenMode(Stage primaryStage) {
		try {
			// Only the exact string "true" enables full screen. Any other value gets the resize
			// listener instead.
			if (ST_Caplink.getTheProps().get("fullScreen") != null
					&& ST_Caplink.getTheProps().get("fullScreen").equals("true")) {
				primaryStage.setFullScreen(true); 
			} else {
				ResizeHelper.addResizeListener(primaryStage);
			}
		} catch (Exception ex) {
			log.error("Detailed error context", ex);
		}
	}

	/**
	 * This method is executed, when the application is closed.
	 */
	@Override
	public void stop() throws Exception {
		// Posted before Injector.forgetAll so subscribers still run with their injected state.
		getEventBus().post(new EventApplicationClosed()); // make everyone aware that we no longer run

		log.debug("The method stop() has been called.");
		Injector.forgetAll();
		log.debug("Injector.forgetAll() has been executed.");

		// We also write a backup-copy of our properties
		ST_Caplink.saveProperties(ST_Caplink.getTheProps(), ST_Caplink.PROPERTIES_FILE_BACKUP_PATH);

		// Gives a running backup up to 2 seconds to finish. An interrupt cancels it at once.
		if (!(scheduledBackupExecutor == null) && !(scheduledBackupExecutor.isShutdown())) {
			scheduledBackupExecutor.shutdown();
	        try {
				scheduledBackupExecutor.awaitTermination(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				scheduledBackupExecutor.shutdownNow();
			}
		}

		Platform.exit();
		// System.exit ends the JVM even while non-daemon threads are still running.
		this.exitApplication(0);
	}

	/**
	 * We want to call another method for exiting the application: This supports
	 * Unit Testing.
	 * 
	 * @param status
	 */
	protected void exitApplication(int status) {
		// Overridable so tests can avoid terminating the JVM.
		System.exit(status);
	}
	
	private void initBackgroundBackup() {
		// If DB is derby based and auto backup is active, periodically back up the internal DB
		String jdbcUrl = ST_Caplink.getTheProps().getProperty("javax.persistence.jdbc.url");
		// Runs only for a URL containing "derby" and autoBackupActive exactly "1".
		if (jdbcUrl != null && jdbcUrl.contains("derby") 
				&& "1".equals(ST_Caplink.getTheProps().getProperty("autoBackupActive"))) {
			scheduledBackupExecutor = Executors.newSingleThreadScheduledExecutor();
			
			// Hours, default 6. A non-numeric value throws out of start(), and zero or less makes
			// scheduleAtFixedRate throw.
			int backupInterval = ST_Caplink.getTheProps().getProperty("autoBackupInterval") != null
					? Integer.parseInt(ST_Caplink.getTheProps().getProperty("autoBackupInterval")) : 6;
			// The initial delay of 0 runs the first check immediately.
			scheduledBackupExecutor.scheduleAtFixedRate(() -> {
				
				// lastAutoBackup must match this pattern exactly. Otherwise parsing throws, and
				// that exception suppresses every later run of this task.
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH-mm"); // no seconds
				LocalDateTime lastExport = ST_Caplink.getTheProps().getProperty("lastAutoBackup") != null
						? LocalDateTime.parse(ST_Caplink.getTheProps().getProperty("lastAutoBackup"),formatter) : null;
				// With an interval of 6, a backup 5 hours old is skipped and one 7 hours old
				// triggers a new backup.
				if (lastExport == null || lastExport.isBefore(LocalDateTime.now().minusHours(backupInterval))) {
					// Backup executed here
					DatabaseBackupUtils.autoBackupInternalDB();
					log.info("Executing background backup task");
				}
			}, 0, backupInterval, TimeUnit.HOURS);
		}
	}

}
