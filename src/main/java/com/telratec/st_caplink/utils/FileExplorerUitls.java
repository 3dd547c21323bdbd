package com.telratec.st_caplink.utils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/*
Use this class only on UI Thread!!!
 */
public class FileExplorerUitls {

    /**
     * Maps a FILETYPES name to glob patterns separated by ';'. Each pattern becomes its own filter
     * labelled with the file type name.
     */
    private static final Map<String, String> fileExtensions;

    static {
        // create a temp map to modify the content
        Map<String, String> tempFileExtensions = new HashMap<>();

        // add elements to the map
        tempFileExtensions.put(FILETYPES.PDF.name(), "*.pdf");
        tempFileExtensions.put(FILETYPES.Image.name(), "*.jpg;*.png");
        tempFileExtensions.put(FILETYPES.TableFile.name(), "*.csv;*.xlsx");

        // set the map that can no longer be modified
        fileExtensions = Collections.unmodifiableMap(tempFileExtensions);
    }


    public static String openFileChooser( Stage source, String initialPath, String fileType, boolean newFile){
        FileChooser fileChooser = new FileChooser();

        // The initial directory is the parent of initialPath when that parent exists, and the
        // user's home otherwise, also for a path without a parent. With no initialPath, the
        // chooser's own default applies.
        if(initialPath != null && initialPath != "" && !initialPath.equals(""))  {
            File tempFile = new File(initialPath);
            if( tempFile.getParentFile() != null && tempFile.getParentFile().exists())
                fileChooser.setInitialDirectory(tempFile.getParentFile());
            else fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        }

        if(fileType != null && !fileType.isEmpty()){
            // fileType must exactly match a FILETYPES name. For example, "Image" yields two
            // filters, "*.jpg" and "*.png".
            for(String fileExtension: fileExtensions.get(fileType).split(";")) {
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(fileType, fileExtension));
            }
        }
        // The dialog blocks until it is closed, so this must run on the JavaFX application thread.
        // A cancelled dialog returns no file, and initialPath is kept.
        File chosen;
        if(newFile)
            chosen = fileChooser.showSaveDialog(source);
        else chosen = fileChooser.showOpenDialog(source);
        return chosen != null ? chosen.getPath() : initialPath;
    }


    public static String openFolderChooser(Stage source, String initialPath){
            DirectoryChooser directoryChooser = new DirectoryChooser();
        // initialPath must not be null. An existing directory is used as given, a file path uses
        // its parent, and an empty string falls back to the user's home. A path without a parent
        // leaves the chooser's own default.
        if(!initialPath.isEmpty())  {
            File tempFile = new File(initialPath);
            if( tempFile.getParentFile() != null && tempFile.getParentFile().exists()) {
                if (tempFile.isDirectory())
                    directoryChooser.setInitialDirectory(tempFile);
                else directoryChooser.setInitialDirectory(tempFile.getParentFile());

            }
        }else  directoryChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        // A cancelled dialog returns no folder, and initialPath is kept.
        File chosen = directoryChooser.showDialog(source);
        return chosen != null ? chosen.getPath() : initialPath;

    }

    public enum FILETYPES{
        PDF,
        Image,
        TableFile
    }


}
