/*
 * Picks the fetch chain's branch: Login applies a daily gate, Manually skips it.
 */
package com.pelnerel.accident.softobiz.AsynNdServices;

public enum CameFrom {
    Login,
    Manually
}
