/*
 * Installs itself as the JVM-wide ProxySelector when the static instance is built, keeping the
 * earlier default as a fallback. Rules are stored by id in a synchronized map, each paired with a
 * Proxy built once when it is added. select asks every stored rule and returns the proxies of all
 * matches, otherwise the fallback's answer. connectFailed always goes to the fallback.
 */
package com.torrimex.net.proxy;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TorrimexProxySelectorWrapper extends ProxySelector {

    /**
     * getDefault() is evaluated before the constructor runs, so the fallback is the earlier
     * default. Loading this class replaces the JVM default.
     */
    private static TorrimexProxySelectorWrapper instance = new TorrimexProxySelectorWrapper(ProxySelector.getDefault());

    public static TorrimexProxySelectorWrapper getDefault(){
        return TorrimexProxySelectorWrapper.instance;
    }

    private interface ITorrimexProxySelector{
        public Proxy getProxy(URI uri);
        public TorrimexProxySelector getSelector();
    }

    ProxySelector defsel = null;
    Map<Object, ITorrimexProxySelector> map;

    /**
     * def must not be this wrapper, or select would call itself without end when no rule matches.
     */
    TorrimexProxySelectorWrapper(ProxySelector def){
        defsel = def;
        this.map = Collections.synchronizedMap(new HashMap<Object, ITorrimexProxySelector>());
        ProxySelector.setDefault(this);
    }

    @Override
    public List<Proxy> select(URI uri) {
        // The copy is taken under the map's lock, so concurrent adds or removes cannot disturb the
        // loop. HashMap order is unspecified, so the order of the returned proxies is not fixed.
        Collection<ITorrimexProxySelector> selectors = new ArrayList<ITorrimexProxySelector>(this.map.values());
        List<Proxy> proxies = null;
        // Every selector is asked. The list is made at the first match and holds the proxy of
        // every matching selector.
        for(ITorrimexProxySelector selector : selectors){
            Proxy proxy = selector.getProxy(uri);
            if(proxy != null){
                if(proxies == null)
                    proxies = new ArrayList<Proxy>();
                proxies.add(proxy);
            }
        }
        if(proxies != null)
            return proxies;
        // This also covers an empty map.
        return this.defsel.select(uri);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException exception) {
        this.defsel.connectFailed(uri, address, exception);
    }

    public void addProxySelector(TorrimexProxySelector selector, boolean replace) {
        // With replace false, the entry is still overwritten whenever the stored selector is not
        // equal to the new one. With replace true, even an equal selector is rewrapped and
        // createProxy runs again.
        ITorrimexProxySelector proxySel = this.map.get(selector.getId());
        if(replace || proxySel == null || !proxySel.getSelector().equals(selector)){
            this.map.put(selector.getId(), this.new Selector(selector, selector.createProxy()));
        }
    }

    public void removeProxySelector(String id) {
        // An unknown id leaves the map unchanged.
        this.map.remove(id);
    }

    public void clearAll() {
        this.map.clear();
    }

    private class Selector implements ITorrimexProxySelector{

        TorrimexProxySelector selector;
        Proxy proxy;
        /**
         * Index of the first stack frame examined; earlier frames are never matched.
         */
        private int distance = 3;


        public Selector(TorrimexProxySelector selector, Proxy proxy){
            this.selector = selector;
            this.proxy = proxy;
        }

        @Override
        public Proxy getProxy(URI uri) {
            if(uri == null)
                throw new IllegalArgumentException(Messages.getString("TorrimexProxySelectorWrapper.0"));//$NON-NLS-1$
            if(this.selector == null)
                return null;
            if(!this.selector.select(uri))
                return null;

            StackTraceElement trace = null;
            // The caller check runs only when a package or parent class name is set. With neither,
            // a URI match alone returns the proxy.
            if(this.selector.getPackageName() != null || this.selector.getParentClassName() != null){
                boolean ok = false;
                final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                // A stack no deeper than distance leaves ok false, so no proxy is returned.
                if(stackTrace.length > this.distance){
                    for(int i = this.distance ; i < stackTrace.length;i++){
                        trace = stackTrace[i];
                        // The trailing dot stops prefix clashes: package "a.b" matches "a.b.C" and
                        // "a.b.c.D" but not "a.bc.D".
                        if(this.selector.getPackageName() != null && trace.getClassName().startsWith(this.selector.getPackageName()+".")){ //$NON-NLS-1$
                            ok = true;
                            break;
                        }
                        else if(this.selector.getParentClassName() != null && trace.getClassName().equals(this.selector.getParentClassName())){
                            ok = true;
                            break;
                        }
                    }
                }
                if(!ok)
                    return null;
            }
            return this.proxy;
        }

        @Override
        public TorrimexProxySelector getSelector() {
            return this.selector;
        }

    }

}
