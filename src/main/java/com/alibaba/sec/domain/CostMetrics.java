/*
 * Holds two timing figures for a load process and reports them in a chosen time unit. Callers pass
 * a start time from System.currentTimeMillis to elapsed and store the results with setDecryptCost
 * and setLoadCost. printCosts then writes both through log, which sends each line to the logger
 * and to standard output.
 */
package com.alibaba.sec.domain;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CostMetrics {
    private static final Logger logger = LoggerFactory.getLogger(CostMetrics.class);

    private int memory;
    public long decryptCost;
    public long loadCost;
    private TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    /**
     * setTimeUnit accepts only milliseconds and seconds, and elapsed has a branch for each of the
     * two.
     */
    private static final Set<TimeUnit> SUPPORTED_UNITS = new HashSet<>(Arrays.asList(TimeUnit.MILLISECONDS, TimeUnit.SECONDS));

    public final String getUnitName() {
        return this.timeUnit.name().toLowerCase();
    }

    private void setTimeUnit(TimeUnit timeUnit) {
        if (!SUPPORTED_UNITS.contains(timeUnit)) {
            throw new IllegalArgumentException("not supported TimeUtils");
        }
        this.timeUnit = timeUnit;
    }

    private int getMemory() {
        return this.memory;
    }

    private void setMemory(int memory) {
        this.memory = memory;
    }

    private long getDecryptCost() {
        return decryptCost;
    }

    public final void setDecryptCost(long decryptCost) {
        this.decryptCost = decryptCost;
    }

    private long getLoadCost() {
        return loadCost;
    }

    public final void setLoadCost(long loadCost) {
        this.loadCost = loadCost;
    }

    /**
     * startTime must be in epoch milliseconds. In SECONDS mode, integer division truncates the
     * result, so 1999 ms gives 1.
     */
    public final long elapsed(long startTime) {
        final long currentTimeMillis = System.currentTimeMillis();
        final long milliCost = currentTimeMillis - startTime;

        switch (this.timeUnit) {
            case MILLISECONDS:
                return milliCost;
            case SECONDS:
                return milliCost / 1000L;
            default:
                return milliCost;
        }

    }

    public static void log(String msg) {
        logger.info(msg);
        System.out.println(msg);
    }

    public final void printCosts() {
        // The load1 label carries decryptCost and the load2 label carries loadCost.
        String decryptCostInfo = String.format("[fast-ip2geo-client] | metric | load1 cost: %d %s", decryptCost, getUnitName());
        String loadCostInfo = String.format("[fast-ip2geo-client] | metric | load2 cost: %d %s", loadCost, getUnitName());
        log(decryptCostInfo);
        log(loadCostInfo);
    }
}
