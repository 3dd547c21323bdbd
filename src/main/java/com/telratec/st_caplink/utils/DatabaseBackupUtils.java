package com.telratec.st_caplink.utils;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.SceneFactorySingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;

import org.apache.commons.io.FileUtils;

/**
 * Static helpers that back up the internal database directory to a ZIP file and restore it from
 * one. Both close the database connection first and rebuild the DAO factory afterwards.
 */
public class DatabaseBackupUtils {
    // texts in the current language
    static ResourceBundle translation;


    /**
     * Save a backup of the internal Database files to a given ZIP File
     * @param backupFile the File form the FileChooser where we want to save the Backup
     * @return True if the Backup was successful and False if not.
     */
    public static boolean saveInternalDBBackup(File backupFile){
        File internalDB = new File("C:\\ProgramData\\Telratec\\ST®EOL\\ST_EOL_DB");
        Path internalDBPath = internalDB.toPath();
        // translation is a shared static field. It is reassigned on every call before the
        // notifications read from it.
        translation = SceneFactorySingleton.getInstance().getView("DatabaseSettingsView").getResourceBundle();
        SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();
            // Returns false without closing the connection when no target file is given or the
            // database directory does not exist.
            if (backupFile != null && internalDB.isDirectory()) {
                //Disconnect from internal Database to make Backup
                ST_Caplink.getTheDAOFactory().closeDBConnection();

                //start the real Backup
                try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(backupFile.getAbsolutePath()))) {
                    // Only regular files are zipped. Entry names are paths relative to the
                    // database directory, so a restore resolves them back under that directory.
                    Files.walk(internalDBPath)
                            .filter(path -> !Files.isDirectory(path))
                            .forEach(path -> {
                                ZipEntry zipEntry = new ZipEntry(internalDBPath.relativize(path).toString());
                                try {
                                    output.putNextEntry(zipEntry);
                                    Files.copy(path, output);
                                    output.closeEntry();
                                } catch (IOException e) {
                                    // A file that cannot be added fails the whole backup, which
                                    // would otherwise be incomplete.
                                    System.err.println("Failed to add entry " + path + " to ZIP: " + e);
                                    throw new UncheckedIOException(e);
                                }
                            });
                    // Fails if the ZIP file was never created on disk.
                    if(!Files.exists(backupFile.toPath())) {
                        Platform.runLater(() -> sceneFactorySingleton.showWarningNotification(translation.getString("failedToCreateBackup"), true));
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Platform.runLater(() -> sceneFactorySingleton.showWarningNotification(translation.getString("failedToCreateBackup"), true));
                    return false;
                }finally {
                    //Reconnect to the internal Database
                    ST_Caplink.setTheDAOFactory(null);
                    // This runs in finally, so the factory and security manager are rebuilt after
                    // the early returns and exceptions above as well.
                    ST_Caplink.getTheDAOFactory();
                    ST_Caplink.initSecurityManager();
                }
                return true;
        }
        return false;
    }


    /**
     * Save the automatic backup of the DB files
     * @return True if the Backup was successful and False if not.
     */
    public static boolean autoBackupInternalDB(){
        try{
            LocalDateTime localDate = LocalDateTime.now();
            // Hours and minutes are joined with '-' rather than ':', because ':' is not allowed in
            // Windows file names.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH-mm");
            String formattedString = localDate.format(formatter);
            String backupFolder = ST_Caplink.getTheProps().getProperty("backupPath");

            // lastAutoBackup is saved only when saveInternalDBBackup reports success.
            if(saveInternalDBBackup(new File(backupFolder + "/ST_EOL_DB_" + formattedString + ".zip")))
                ST_Caplink.saveProperty("lastAutoBackup", formattedString);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Restore a backup form the internal Database from a given Backup File
     * @param backupFile the File form the FileChooser where the backup is saved
     * @return True if the restore was successful and False if not.
     */
    public static boolean restoreInternalDBBackup(File backupFile){
        File internalDB = new File("C:\\ProgramData\\Telratec\\ST®EOL\\ST_EOL_DB");
        Path internalDBPath = internalDB.toPath();
        File internalDBTempBackup = new File("C:\\ProgramData\\Telratec\\ST®EOL\\ST_EOL_DB_bckp");
        Path internalDBTempBackupPath = internalDBTempBackup.toPath();
        translation = SceneFactorySingleton.getInstance().getView("DatabaseSettingsView").getResourceBundle();
        SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();

        // The steps run in this order: close the connection, copy the current database aside,
        // delete it, then unpack. The copy is what the revert below falls back to.
        if (backupFile != null && internalDB.isDirectory()) {
            boolean copied = false;
            //Create Temp Backup of the current database, if the backup dont work
            try{
                //Disconnect from internal Database
                ST_Caplink.getTheDAOFactory().closeDBConnection();

                //copy current DB to temp backup
                FileUtils.copyDirectory(internalDB, internalDBTempBackup);
                copied = true;
                //Delete current internal Database
                FileUtils.deleteDirectory(internalDB);
            }catch (Exception e){
                e.printStackTrace();
                // If copying or deleting fails, the method returns before anything is unpacked. What
                // a failed delete took is brought back from the whole copy, and the database is
                // opened again.
                try {
                    if (copied)
                        FileUtils.copyDirectory(internalDBTempBackup, internalDB);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                ST_Caplink.setTheDAOFactory(null);
                ST_Caplink.getTheDAOFactory();
                ST_Caplink.initSecurityManager();
                return false;
            }

            //start the real Restore
            boolean unpacked = false;
            try(ZipFile zipFile = new ZipFile(backupFile)){
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Each entry is resolved and normalized under the database directory. An entry
                    // that lands outside it, such as "../x", aborts the restore with an
                    // IOException.
                    Path entryDestination = internalDBPath.resolve(entry.getName()).normalize();
                    if (!entryDestination.startsWith(internalDBPath.normalize())) {
                        throw new IOException("Entry is outside of the target directory: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(entryDestination);
                    } else {
                        // Erstellen Sie die Eltern-Verzeichnisse, wenn sie nicht existieren
                        Files.createDirectories(entryDestination.getParent());
                        try (InputStream in = zipFile.getInputStream(entry);
                             OutputStream out = Files.newOutputStream(entryDestination)) {
                            // Copies each file in chunks of 1024 bytes.
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                            }
                        }
                    }
                }
                unpacked = true;
            }catch (Exception e){
                // An unpack failure leads to the revert below.
                e.printStackTrace();
            }
            // Reconnects on the restored files. Looking up the "Admin" user checks that the
            // restored database can be used, and any exception in this block, or an archive that
            // could not be unpacked, triggers the revert.
            try{
                if (!unpacked)
                    throw new IOException("The backup could not be unpacked: " + backupFile);
                //init the new Database
                ST_Caplink.setTheDAOFactory(null);
                ST_Caplink.getTheDAOFactory();
                ST_Caplink.initSecurityManager();
                ST_Caplink.getTheDAOFactory().findUserByName("Admin");
                Platform.runLater(() -> sceneFactorySingleton.showWarningNotification(translation.getString("successToInitDB"), true));
            }catch (Exception e){
                System.out.println("Failed to initialize the DAOFactory. Revert to temporary backup.");
                Platform.runLater(() -> sceneFactorySingleton.showWarningNotification(translation.getString("failedToInitDB"), true));
                // The revert replaces the restored files with the temporary copy and reconnects
                // once more.
                try {
                    //Restore old DB form temporary backup
                    FileUtils.deleteDirectory(internalDB);
                    FileUtils.copyDirectory(internalDBTempBackup, internalDB);
                    //init the new Database
                    ST_Caplink.setTheDAOFactory(null);
                    ST_Caplink.getTheDAOFactory();
                    ST_Caplink.initSecurityManager();
                }catch (Exception ex){
                    ex.printStackTrace();
                    return false;
                }
                e.printStackTrace();
                return false;
            }

            //Delete the temporary backup of the old database after 4 second sleep time
            new Thread(() -> {
                try {
                    Thread.sleep(4000);
                    FileUtils.deleteDirectory(internalDBTempBackup);
                    Platform.runLater(() -> {
                        SceneFactorySingleton.getInstance().getTheStage().close();
                    });

                }catch (Exception e){
                    e.printStackTrace();
                }

            }).start();
            return true;
        }
        return false;

    }
}
