/*
 * Lists the file kinds FileDetector can report, each with a display label. The extension used for
 * name matching is the constant's name in lower case, such as xlsx or csv.
 */
package com.mirotro.datapipeline.internal.file;

public enum FileType {

    XLSX("Excel 2007+", true), 
    XLS("Excel 97-2003", true), 
    BINARY("Binary", true), 
    XML("XML", false), 
    JSON("JSON", false), 
    CSV("CSV", false), 
    TEXT("Text", false);

    private final String displayName;
    private boolean binaryFormat;

    private FileType(String displayName, boolean binaryFormat) {
        this.displayName = displayName;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getFileExtension() {
        return this.name().toLowerCase();
    }

    public final boolean matches(FileDetector detector) {
        return false;
    }

}
