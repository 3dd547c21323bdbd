package com.telratec.st_caplink.utils;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.SceneFactorySingleton;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;

import org.controlsfx.control.action.Action;

public class UpdateManager {

    private static UpdateManager instance;
    ResourceBundle translation = SceneFactorySingleton.getInstance().getView("MainWindowView").getResourceBundle();
    /** Current installed application version */
    private static final String CURRENT_VERSION = "1.5.1";

    /** URL pointing to the JSON file containing the latest version information */
    private static final String UPDATE_JSON_URL = "https://updates.example/app/update.json";

    /** Direct download URL for the installer executable */
    private static final String DOWNLOAD_URL = "https://updates.example/app_setup.exe";

    /** Bindable property for tracking the download progress (0.0 to 1.0) */
    private final DoubleProperty downloadProgress = new SimpleDoubleProperty(0.0);

    /** Bindable property holding the latest version string fetched from the server */
    private final StringProperty latestVersionProperty = new SimpleStringProperty("");

    /** Task responsible for handling the background download */
    private Task<Path> currentDownloadTask;

    /**
     * Returns the singleton instance of the UpdateManager.
     *
     * @return The singleton instance.
     */
    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /** Private constructor to enforce the singleton pattern. */
    private UpdateManager() {
        // Internal state initialized via fields
    }

    /**
     * Asynchronously fetches the latest version from the remote JSON file and compares it
     * against the current local application version.
     *
     * <p>If a newer version is available, an update notification alert is triggered on 
     * the UI thread.</p>
     */
    public void checkForUpdates() {
        Task<Boolean> updateTask = new Task<>() {
            @Override
            protected Boolean call() throws Exception {
                // 1. Fetch latest version from remote server
                // The properties may point the check at another server.
                String latestVersion = fetchLatestVersionFromRemote(
                        ST_Caplink.getTheProps().getProperty("updateJsonUrl", UPDATE_JSON_URL));

                // 2. Update the UI-bound property on the JavaFX Application Thread
                Platform.runLater(() -> latestVersionProperty.set(latestVersion));

                // 3. Compare local version with remote version
                return isNewerVersion(latestVersion, CURRENT_VERSION);
            }
        };

        // Show update alert if a newer version is found when the task succeeds
        updateTask.setOnSucceeded(e -> {
            if (updateTask.getValue()) {
                showUpdateAlert();
            }
        });

        new Thread(updateTask).start();
    }

    /**
     * Cancels the currently running download task, if one exists.
     */
    public void cancelDownload() {
        if (currentDownloadTask != null && currentDownloadTask.isRunning()) {
            currentDownloadTask.cancel();
        }
    }

    /**
     * Provides access to the download progress property for external binding (e.g., ProgressBar).
     *
     * @return The DoubleProperty tracking download progress.
     */
    public DoubleProperty downloadProgressProperty() {
        return downloadProgress;
    }

    /**
     * Provides access to the fetched latest version string property for external binding (e.g., Label).
     *
     * @return The StringProperty holding the latest version.
     */
    public StringProperty latestVersionProperty() {
        return latestVersionProperty;
    }

    /**
     * Returns the built-in version of the application.
     *
     * @return The hardcoded current version string.
     */
    public String getCurrentVersion() {
        return CURRENT_VERSION;
    }
    
    /**
     * Compares two version strings numerically.
     *
     * @param latestVersion The newly discovered version string from the server.
     * @param currentVersion The current version string of the running application.
     * @return true strictly if latestVersion > currentVersion, false otherwise.
     */
    private boolean isNewerVersion(String latestVersion, String currentVersion) {
        if (latestVersion == null || currentVersion == null) {
            return false;
        }

        // Remove any characters that are not numbers or dots (e.g., 'v' prefix)
        String cleanLatest = latestVersion.replaceAll("[^0-9.]", "");
        String cleanCurrent = currentVersion.replaceAll("[^0-9.]", "");

        String[] latestParts = cleanLatest.split("\\.");
        String[] currentParts = cleanCurrent.split("\\.");

        int maxLength = Math.max(latestParts.length, currentParts.length);

        for (int i = 0; i < maxLength; i++) {
            // Default to 0 if a part is missing (e.g., comparing 1.2 with 1.2.1)
            int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;

            if (latestPart > currentPart) {
                return true;
            } else if (latestPart < currentPart) {
                return false;
            }
        }
        return false;
    }

    /**
     * Displays a non-blocking warning notification to the user with actions to cancel or install the update.
     */
    private void showUpdateAlert() {
        SceneFactorySingleton sceneFactorySingleton = SceneFactorySingleton.getInstance();

        Action actionCancel = new Action("X", ae -> {
            sceneFactorySingleton.hideNotification();
        });

        Action actionConfirm = new Action("✓", ae -> {
            sceneFactorySingleton.hideNotification();
            sceneFactorySingleton.showInMainView("UpdateView");
            downloadAndExecuteUpdate(ST_Caplink.getTheProps().getProperty("updateDownloadUrl", DOWNLOAD_URL));
        });

        Action[] actions = new Action[]{actionCancel, actionConfirm};
        sceneFactorySingleton.showWarningNotification(translation.getString("updateAvailable"), true, actions);
    }
    
    /**
     * Downloads the installer file from the provided URL.
     * Reports progress asynchronously and launches the installer before exiting the JVM upon successful download.
     *
     * @param downloadUrl The direct URL to the setup executable.
     */
    private void downloadAndExecuteUpdate(String downloadUrl) {
        currentDownloadTask = new Task<>() {
            @Override
            protected Path call() throws Exception {
                Path tempInstaller = Files.createTempFile("st_eol_setup", ".exe");

                URL url = new URI(downloadUrl).toURL();
                URLConnection connection = url.openConnection();
                long fileSize = connection.getContentLengthLong();

                try (InputStream in = connection.getInputStream();
                     BufferedInputStream bis = new BufferedInputStream(in);
                     FileOutputStream fos = new FileOutputStream(tempInstaller.toFile())) {

                    byte[] dataBuffer = new byte[4096];
                    int bytesRead;
                    long totalBytesRead = 0;

                    while ((bytesRead = bis.read(dataBuffer, 0, 1024)) != -1) {
                        if (isCancelled()) {
                            break;
                        }
                        fos.write(dataBuffer, 0, bytesRead);
                        totalBytesRead += bytesRead;

                        if (fileSize > 0) {
                            double progress = (double) totalBytesRead / fileSize;
                            Platform.runLater(() -> downloadProgress.set(progress));
                        }
                    }
                }

                if (isCancelled()) {
                    Files.deleteIfExists(tempInstaller);
                    return null;
                }

                return tempInstaller;
            }
        };

        currentDownloadTask.setOnSucceeded(e -> {
            Path installerPath = currentDownloadTask.getValue();
            if (installerPath != null) {
                launchInstallerAndExit(installerPath);
            }
        });

        currentDownloadTask.setOnFailed(e -> {
            Throwable ex = currentDownloadTask.getException();
            ex.printStackTrace();
            Platform.runLater(() -> SceneFactorySingleton.getInstance().showErrorNotification("Update download failed: " + ex.getMessage(), true));
        });

        new Thread(currentDownloadTask).start();
    }

    /**
     * Launches the installer silently and terminates the application.
     *
     * @param installerPath The path to the downloaded temporary .exe installer.
     */
    private void launchInstallerAndExit(Path installerPath) {
        try {
            String[] command = {
                    installerPath.toString(),
                    "/SP-",
                    "/SILENT",
                    "/NOCANCEL",
                    "/NORESTART"
            };

            ProcessBuilder pb = new ProcessBuilder(command);
            pb.start();

            // Terminate the current JavaFX app and JVM instance
            Platform.exit();
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Issues a GET request to fetch the version string from the given remote JSON file.
     * The JSON is parsed manually by searching for the "latestVersion" key.
     *
     * @param urlString The URL of the remote JSON file.
     * @return The latest version string found in the JSON payload.
     * @throws Exception if the HTTP request fails, times out, or the JSON format is invalid.
     */
    private String fetchLatestVersionFromRemote(String urlString) throws Exception {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(urlString))
                .GET()
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() == 200) {
            String json = response.body();
            String searchKey = "\"latestVersion\"";

            int keyIndex = json.indexOf(searchKey);
            if (keyIndex != -1) {
                int colonIndex = json.indexOf(":", keyIndex);
                int startQuote = json.indexOf("\"", colonIndex);
                int endQuote = json.indexOf("\"", startQuote + 1);

                if (startQuote != -1 && endQuote != -1) {
                    return json.substring(startQuote + 1, endQuote);
                }
            }
            throw new RuntimeException("Could not parse 'latestVersion' from JSON payload.");
        } else {
            throw new RuntimeException("Failed to fetch update info. HTTP Code: " + response.statusCode());
        }
    }
}
