/*
 * Builds word n-grams from a string field and stores them as a string array in another field.
 * transform reads the source value as a string and lets NgramIterator split it into groups of
 * ngramSize words. Each group is joined with single spaces, and the array is written to the target
 * field, which is created when missing.
 */
package com.mirotro.datapipeline.transform;

import com.mirotro.datapipeline.core.ArrayValue;
import com.mirotro.datapipeline.core.Field;
import com.mirotro.datapipeline.core.FieldPath;
import com.mirotro.datapipeline.core.FieldType;
import com.mirotro.datapipeline.core.Record;
import com.mirotro.datapipeline.internal.lang.NgramIterator;
import com.mirotro.datapipeline.internal.lang.Util;

import java.util.Locale;

public class Ngrams extends Transformer {

    private final FieldPath sourcePath;
    private final FieldPath targetPath;
    private int ngramSize;
    private Locale locale;

    public Ngrams(String sourceName, String targetName, int ngramSize, Locale locale) {
        this.ngramSize = ngramSize;
        this.locale = locale;
        this.sourcePath = FieldPath.parse(sourceName);
        this.targetPath = FieldPath.parse(targetName);
    }

    public Ngrams(String sourceName, String targetName, int ngramSize) {
        // Passes a null locale on to NgramIterator.
        this(sourceName, targetName, ngramSize, null);
    }

    @Override
    public boolean transform(Record record) throws Throwable {
        // A fresh array is made for each record, so records never share one; an empty or null
        // source string still writes an empty array to the target.
        ArrayValue ngrams = new ArrayValue(FieldType.STRING);
        Field source = record.getField(sourcePath);
        String s = source.getValueAsString();
        if (Util.isNotEmpty(s)){
            NgramIterator iterator = new NgramIterator(ngramSize, s, locale);
            while (iterator.hasNext()){
                String[] words = iterator.next();
                String ngram = Util.arrayToString(words, " ");
                ngrams.addValue(FieldType.STRING, ngram);
            }
        }

        Field target = record.getField(targetPath, true);
        target.setValue(ngrams);
        
        return true;
    }

    @Override
    public String toString() {
        return "split ngrams of "
                + ngramSize
                + " words in field "
                + sourcePath
                + " into field "
                + targetPath
                + " as array"
                ;
    }

}
