package com.mirotro.datapipeline.eventbus;

public interface UntypedEventListener {
    
    /**
     * Receives events for every listener type, not just one interface.
     */
    public void onEvent(Event<?> event);

}
