/*
 * set takes only a value, while get looks values up by member id.
 */
package com.meldavik.vms.cluster.api;

import java.util.Optional;

public interface MemberPropertyStore<T> extends Store<T> {
    public void set(T datum);

    public void close();

    Optional<T> get(String memberId);
}
