/*
 * Runnable that rebuilds the shared GeoLocationDetails reader from the database file now on disk
 * by calling clearAndUpdate, logging which thread did it.
 */
package com.eg;

public class GeoMaxMindUpdater  implements Runnable{

    @Override
    public void run() {
        try {
            String threadDetails= Thread.currentThread().getName()+" : "+Thread.currentThread().getId();
            
            GeoLocationDetails geoLocObj = GeoLocationDetails.getInstance();
            geoLocObj.clearAndUpdate();
            PropFilesTracker.logger.info("Successfully recreated MMDB Reader from the lastest .mmdb file "
                + TrackerTask.trackingFilePath.get(RumConstants.MMDB) +" by "+threadDetails);
            
        } catch (Throwable ex) {
            // Any Throwable is reduced to a logged message and never leaves run.
            PropFilesTracker.logger.error("Error in Task Tracking GeoMap MMDB files "+ ex.getMessage());
           
        }
        
    }

}
