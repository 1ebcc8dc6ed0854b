// Stand-in for the PDF renderer library (not served by Maven Central): a plain view that keeps
// the file handed to it and shows its name; it renders no pages.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;

public class PDFView extends TextView {
    private File file;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public File getFile() {
        return file;
    }

    public class Configurator {
        private final File source;

        Configurator(File source) {
            this.source = source;
        }

        /**
         * Shows only the file name, unlike the library, which renders the document's pages.
         */
        public void load() {
            file = source;
            setText(source.getName());
        }
    }
}
