package lorlaTix.file;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/** File and folder choosers; each returns the chosen path, or null when cancelled. */
public class BrowseFile {

    /** The filter is added beside "All Files", so a file of another ending can still be chosen. */
    public String getFilePath(String title, FileFilter filter, File startFile, String approveText) {
        JFileChooser chooser = new JFileChooser(startFile);
        chooser.addChoosableFileFilter(filter);
        return show(chooser, title, approveText);
    }

    /**
     * Only folders can be picked. The result is the absolute path, or null.
     */
    public String getDirectory(String title, File startDir, String approveText) {
        JFileChooser chooser = new JFileChooser(startDir);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        return show(chooser, title, approveText);
    }

    private String show(JFileChooser chooser, String title, String approveText) {
        chooser.setDialogTitle(title);
        // With a null parent the dialog is centred on the screen. Cancel, closing the dialog, or
        // an error all give null.
        if (chooser.showDialog(null, approveText) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile().getAbsolutePath();
        }
        return null;
    }
}
