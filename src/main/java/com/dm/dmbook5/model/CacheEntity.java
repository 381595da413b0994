/*
 * A serializable record of a URL with a time-to-live and a last-update value.
 */
package com.dm.dmbook5.model;

import java.io.Serializable;

public class CacheEntity implements Serializable {

    public String url;
    public long timeToLive;
    public long lastUpdate;

}
