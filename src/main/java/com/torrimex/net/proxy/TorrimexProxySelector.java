/*
 * Holds one proxy rule: a URI test, the host, port and type used to build a java.net.Proxy, an id,
 * and optional package or parent class names that limit which callers it serves.
 */
package com.torrimex.net.proxy;

import java.net.Proxy;
import java.net.URI;

public abstract class TorrimexProxySelector implements Comparable<TorrimexProxySelector> {

    /**
     * Returns true when requests for this URI should use this selector's proxy.
     */
    public abstract boolean select(URI uri);
    public abstract String getParentClassName();
    public abstract String getPackageName();
    public abstract String getId();
    public abstract String getHost();
    public abstract int getPort();
    public abstract Proxy.Type getType();
    public abstract Proxy createProxy();

    @Override
    public int compareTo(TorrimexProxySelector comp) {


        //Selectors are ordered by host, then type, then port; 0 only when all three agree.

        if(!comp.getHost().equals(this.getHost()))
            return this.getHost().compareTo(comp.getHost());
        // Proxy.Type is an enum, so types compare by constant declaration order.
        if(!comp.getType().equals(this.getType()))
            return this.getType().compareTo(comp.getType());
        if(comp.getPort() != this.getPort())
            return Integer.compare(this.getPort(), comp.getPort());
        return 0;
    }

}
