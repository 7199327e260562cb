/*
 * Holds a renewable, time-limited lease for one session: grant accepts only the next generation
 * number with a deadline later than both now and the previous deadline. Once a granted lease
 * reaches its deadline, allowed() closes the guard permanently.
 */
package com.obtalor.riderchat;

final class RiderP2pLeaseGuard {
    private final String session;
    private long generation=0,deadline=-1;
    private boolean closed;
    RiderP2pLeaseGuard(String session){
        if(session==null||session.isEmpty())throw new IllegalArgumentException("session");
        this.session=session;
    }
    synchronized boolean grant(String id,long next,long remainingMs,long requestStart,long now){
        if(closed||!session.equals(id)||next!=generation+1||remainingMs<1||remainingMs>30000||
            requestStart<0||now<requestStart||requestStart>Long.MAX_VALUE-remainingMs)return false;
        // A renewal requires the current lease to still be live, while the first grant (generation
        // 0) does not. For example, requestStart 1000 with remainingMs 5000 gives a deadline of
        // 6000.
        if(generation!=0&&!allowed(now))return false;
        long until=requestStart+remainingMs;
        if(until<=now||until<=deadline)return false;
        generation=next;deadline=until;return true;
    }
    synchronized boolean allowed(long now){
        if(closed||generation==0)return false;
        if(now<0||now>=deadline){close();return false;}return true;
    }
    synchronized void close(){closed=true;deadline=-1;}
}
