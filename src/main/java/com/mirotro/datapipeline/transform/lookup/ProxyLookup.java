/*
 * Forwards each lookup to a nested Lookup that can be replaced at runtime, serving as the base for
 * wrappers such as the caching lookup.
 */
package com.mirotro.datapipeline.transform.lookup;

import com.mirotro.datapipeline.core.RecordList;

public class ProxyLookup extends Lookup {

    private Lookup nestedLookup;

    public ProxyLookup(Lookup nestedLookup) {
        this.nestedLookup = nestedLookup;
    }
    
    public Lookup getNestedLookup() {
        return nestedLookup;
    }

    /**
     * Returns this so calls can be chained.
     */
    public ProxyLookup setNestedLookup(Lookup nestedLookup) {
        this.nestedLookup = nestedLookup;
        return this;
    }

    @Override
    public RecordList get(Object... values) {
        return nestedLookup.get(values);
    }
    
}
