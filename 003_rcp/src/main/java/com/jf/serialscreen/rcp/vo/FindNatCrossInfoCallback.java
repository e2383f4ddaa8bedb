/*
 * Callback with two hooks: find receives a NatCrossInfo, and close takes no arguments.
 */
package com.jf.serialscreen.rcp.vo;

public interface FindNatCrossInfoCallback {

    void find (NatCrossInfo info);
    
    void close();
}
