/*
 * Splits the text of a source field into words with a java.text.BreakIterator and stores them as a
 * string array in a target field. Segments that do not start with a letter or digit are dropped,
 * and so is any word in the optional excluded set. One BreakIterator is created per instance and
 * reset for each record through setText. The target field is written on every call, holding an
 * empty array when the source text is empty.
 */
package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldPath;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.Util;

import java.text.BreakIterator;
import java.util.Locale;
import java.util.Set;

public class SplitWords extends Transformer {

    private final FieldPath sourcePath;
    private final FieldPath targetPath;
    /**
     * Word-boundary iterator for the given locale, or for the default locale when none is given.
     */
    private final BreakIterator breakIterator;
    /**
     * A null value means nothing is excluded. Words are checked exactly as cut from the text, with
     * no case folding done here.
     */
    private Set<String> excludedWords;

    public SplitWords(String sourcePath, String targetPath, Locale locale) {
        this.sourcePath = FieldPath.parse(sourcePath);
        this.targetPath = FieldPath.parse(targetPath);
        if (locale != null){
            this.breakIterator = BreakIterator.getWordInstance(locale);
        } else {
            this.breakIterator = BreakIterator.getWordInstance();
        }
    }

    public SplitWords(String sourcePath, String targetPath) {
        this(sourcePath, targetPath, null);
    }

    public Set<String> getExcludedWords() {
        return excludedWords;
    }

    /**
     * The set is stored as given, and this instance is returned so calls can be chained.
     */
    public SplitWords setExcludedWords(Set<String> excludedWords) {
        this.excludedWords = excludedWords;
        return this;
    }

    @Override
    public boolean transform(Record record) throws Throwable {
        // A fresh array is built on each call, and it stays empty if the source has no text.
        ArrayValue array = new ArrayValue(FieldType.STRING);

            String text;
            Field sourceField = record.getField(sourcePath);
            if (Util.isNotEmpty(text = sourceField.getValueAsString())){
            breakIterator.setText(text);
            int start = breakIterator.first();
            int end = breakIterator.next();
            // first() returns 0 and each next() returns the end of the following segment. For
            // example, "Hi, you" gives the segments "Hi", ",", " " and "you", of which only "Hi"
            // and "you" are kept.
            while (end != BreakIterator.DONE) {
                // keep only segments that begin with a letter or digit
                int codePoint = text.codePointAt(start);
                if (Character.isLetterOrDigit(codePoint)){
                    String word = text.substring(start, end);
                    if (excludedWords == null || !excludedWords.contains(word)){
                        array.addValue(FieldType.STRING, word);
                    }
                }
                start = end;
                end = breakIterator.next();
            }
        }

        // The target field is created if needed, and its value is replaced on each call.
        Field targetField = record.getField(targetPath, true);
        targetField.setValue(array);

        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder()
            .append("split words in field ")
            .append(sourcePath)
            .append(" into field ")
            .append(targetPath)
            .append(" as array")
        .toString();
    }

}
