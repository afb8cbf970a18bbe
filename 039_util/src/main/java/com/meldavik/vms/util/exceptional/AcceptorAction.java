/*
 * Binds one argument to an Acceptor so the call can run later as a no-argument Action.
 */
package com.meldavik.vms.util.exceptional;

public class AcceptorAction<T, S extends T> implements Action {

    private S thing;

    private Acceptor<T> accept;

    public AcceptorAction(Acceptor<T> accept, S thing) {
        this.accept = accept;
        this.thing = thing;
    }

    @Override
    public void act() throws Exception {
        accept.accept(thing);
    }

}
