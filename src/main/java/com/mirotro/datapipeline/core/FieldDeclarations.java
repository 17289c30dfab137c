package com.mirotro.datapipeline.core;

/**
 * Field declarations handed to an expression context; an empty instance declares none.
 */
public class FieldDeclarations {

    public FieldDeclarations() {
    }

}
