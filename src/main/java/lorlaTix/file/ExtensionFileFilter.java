/*
 * Filters a file chooser's list so that folders always show, letting the user move through them,
 * and a file shows only when its name ends with one of the given extensions.
 */
package lorlaTix.file;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Shows folders and the files whose names end with one of the extensions, e.g. ".crt". */
public class ExtensionFileFilter extends FileFilter {

    private final String description;
    private final String[] extensions;

    public ExtensionFileFilter(String description, String[] extensions) {
        this.description = description;
        this.extensions = extensions;
    }

    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        for (String extension : extensions) {
            // Both sides are lowercased, so "CERT.CRT" matches ".crt"; the test is a plain suffix
            // test, so an extension given without its dot also matches names such as "xcrt".
            if (file.getName().toLowerCase().endsWith(extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public String getDescription() {
        return description;
    }
}
