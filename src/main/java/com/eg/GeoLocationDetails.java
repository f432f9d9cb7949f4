/*
 * Keeps one process-wide MaxMind database reader, loaded fully into memory from
 * RumConstants.GEO_MMDB_FILE, and turns an IP lookup into a list of place names and coordinates.
 * Uploads replace that file: the incoming bytes are gzip-compressed into a temp folder under
 * LogbackUtils.EG_LOG_HOME, then either gunzipped straight to the database path or, for a .zip,
 * gunzipped, unzipped and copied there. Replacing closes the live reader first, so lookups in that
 * window find a null reader, wait briefly and then return an empty list. After a successful copy
 * TrackerTask.geoMaxMindUpdater is called, and clearAndUpdate, which GeoMaxMindUpdater runs,
 * reopens the file.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.maxmind.db.Reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class provide information about geo location informations
 * such as country name, country code, city name, latitude, longitude etc.,
 * <p>
 * Country Name, Country Code, Region Name, City Name, Latitude, Longitude
 *
 */
public class GeoLocationDetails {
    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance hands other
     * threads a fully constructed object.
     */
    private static volatile GeoLocationDetails geoObj = null;
    /**
     * Fallback values placed in the result list: "Unknown" for names, "-" for a missing country
     * code, "0.0" for missing coordinates.
     */
    private static final String UNKNOWN_STRING = "Unknown";
    private static final String HYPHEN_STRING = "-";
    private static final String ZERO_STRING = "0.0";
    /**
     * Shared mapper, used only to convert the reader's Map record into a JsonNode tree.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Set to 1 while uploadMMDBFile runs and back to 0 at its end; mmdbFileUploadingIp holds the
     * uploader's host for the same span and is empty otherwise.
     */
    private int mmdbFileUploadStatus = 0;
    private String mmdbFileUploadingIp = "";

    /**
     * Reader over the in-memory database; null before the first successful load and after
     * clearMMDBReader, and a null reader makes getGeoLocDetails return an empty list.
     */
    private Reader mmdbReader = null;
    private File file = null;

    /**
     * True only between a successful load in clearAndUpdate and the next clearMMDBReader or load
     * failure; getGeoLocDetails checks it to decide whether to wait for a reader.
     */
    private boolean mmdbReadyToRead = false;

    Logger logger = LogbackUtils.getLogger("rum-collector-init");

    /**
     * Loads the database once at creation; a missing file only logs and leaves the reader null.
     */
    private GeoLocationDetails() {
        clearAndUpdate();
    }
    
    /**
     * Closes any current reader and reopens the database file, so it serves both the first load
     * and reloads after the file is replaced. Because clearMMDBReader runs first, the "already
     * read" branch is reached only when closing the old reader threw and left it non-null. Open
     * failures leave mmdbReadyToRead false and are logged, not thrown.
     */
    public void clearAndUpdate() {
        clearMMDBReader();

        try {
             if (!mmdbReadyToRead) {
               if (mmdbReader == null) {
                    logger.info("Stating to read MaxMind DB !!!");
                    long startTime = System.currentTimeMillis();

                    file = new File(RumConstants.GEO_MMDB_FILE);
                    if (file.exists()) {
                        // MEMORY mode reads the whole file into the heap, so the load time logged
                        // below grows with the file size.
                        mmdbReader = new Reader(file, Reader.FileMode.MEMORY);
                        mmdbReadyToRead = true;

                        long endTime = System.currentTimeMillis();
                        logger.info(
                            "Initialized MaxMind DB Successfully with FileMode.MEMORY mode. Time taken :" + (endTime - startTime)
                                + " ms");
                    } else {
                        logger.info("GeoLite2-City.mmdb file is not exist");
                    }
                } else {
                    logger.info("GeoLite2-City.mmdb file is Already readed ");
                }
            }

        } catch (Exception e) {
            mmdbReadyToRead = false;
            logger.error("Exception occured while reading the " + file + " file : ", e);
        }

    }
    public int getMmdbFileUploadStatus() {
        return mmdbFileUploadStatus;
    }
    public String getMmdbFileUploadingIp() {
        return mmdbFileUploadingIp;
    }
    /**
     * The lock is taken only while geoObj is still null, so later calls return without
     * synchronizing.
     */
    public static GeoLocationDetails getInstance() {
        if (geoObj==null) {
            synchronized (GeoLocationDetails.class) {
                if (geoObj==null) {
                    geoObj = new GeoLocationDetails();
                }
            }
        }
        return geoObj;
    }

   /**
    * Returns Country Name, Country Code, Region Name, City Name, Latitude, Longitude for the given IP.
    * Missing values are filled with UNKNOWN_STRING, HYPHEN_STRING or ZERO_STRING.
    */

    public ArrayList<String> getGeoLocDetails(String ipStr) {
        // Slots are positional: country (or continent) name, code, region, city, latitude,
        // longitude. When the reader stays null, the address has no record, or the lookup throws,
        // the list is returned empty rather than filled with placeholders.
        ArrayList<String> geoList = new ArrayList<>();
        
        JsonNode jsonNode = null;
        try {
            logger.debug("mmdbReadyToRead : " + mmdbReadyToRead);
            // When the reader is not ready, polls up to 3 times at 200 ms (about 600 ms at most)
            // for a reload to publish a reader; the loop ends as soon as mmdbReader is non-null.
            if(!mmdbReadyToRead) {
                int index =0;
                 while (index < 3 && mmdbReader==null) {
                     logger.debug("MaxMind DB is updating, waiting for sometime for the IP :"+ ipStr);
                     Thread.sleep(200);
                     index ++;
                 }
            }
            
            if (mmdbReader != null) {
                // A literal address is parsed directly; a host name would be resolved through DNS,
                // and an unresolvable value throws and is logged, leaving the list empty.
                InetAddress ip = InetAddress.getByName(ipStr);
                // The reader returns nested maps and lists for the address, or null when the
                // database holds no entry for it.
                HashMap record = (HashMap) mmdbReader.get(ip, Map.class);
                if (record != null) {
                    jsonNode = objectMapper.convertValue(record, JsonNode.class);
                }
                logger.debug("Successfully data retrived from MMDB for the IP : " + ipStr);
            }
        } catch (Exception e) {
            logger.error("Exception occured while getting the details from MMDB for the IP (" + ipStr + ") ",e);
        }

        try {
            if (jsonNode != null) {
                // With no country entry the continent's English name takes the first slot and the
                // code slot gets "Unknown", not the hyphen used for a country without a code.
                JsonNode countryNode = jsonNode.get("country");
                if (countryNode != null) { // Checking given ip has country details
                    JsonNode names = countryNode.get("names");
                    JsonNode code = countryNode.get("iso_code");
                    if (names != null) {
                        JsonNode country = names.get("en");
                        if (country != null) { // Country Name
                            // toString of a text node keeps the JSON quotes: "France" with quotes
                            // is 8 characters, and substring(1, 7) leaves France.
                            String countryName = country.toString();
                            countryName = countryName.substring(1, (countryName.length() - 1)); // Removing ""
                            geoList.add(countryName);
                        } else {
                            geoList.add(UNKNOWN_STRING);
                        }
                    } else {
                        geoList.add(UNKNOWN_STRING);
                    }
                    if (code != null) {
                        String countryCode = code.toString();
                        countryCode = countryCode.substring(1, (countryCode.length() - 1)); // Removing ""
                        geoList.add(countryCode); // Country Code
                    } else {
                        geoList.add(HYPHEN_STRING);
                    }
                } else { // Continent for other than country
                    JsonNode continentNode = jsonNode.get("continent");
                    if (continentNode != null) {
                        JsonNode names = continentNode.get("names");
                        if (names != null) {
                            JsonNode continentName = names.get("en");
                            if (continentName != null) {
                                String continent = continentName.toString();
                                continent = continent.substring(1, (continent.length() - 1)); // Removing ""
                                geoList.add(continent);
                            } else {
                                geoList.add(UNKNOWN_STRING);
                            }
                        } else {
                            geoList.add(UNKNOWN_STRING);
                        }
                        geoList.add(UNKNOWN_STRING);
                    } else {
                        // Neither country nor continent: both name and code slots get "Unknown".
                        geoList.add(UNKNOWN_STRING);
                        geoList.add(UNKNOWN_STRING);
                    }
                }

                // Only the first subdivision feeds the region slot; an empty array makes get(0)
                // return null, and the next call ends in the catch below with just the two country
                // entries added.
                JsonNode array = jsonNode.get("subdivisions");
                if (array != null) {
                    JsonNode regionNode = array.get(0);
                    JsonNode names = regionNode.get("names");
                    if (names != null) {
                        JsonNode region = names.get("en");
                        if (region != null) { // Region Name
                            String regionName = region.toString();
                            regionName = regionName.substring(1, (regionName.length() - 1)); // Removing ""
                            geoList.add(regionName);
                        } else {
                            geoList.add(UNKNOWN_STRING);
                        }
                    } else {
                        geoList.add(UNKNOWN_STRING);
                    }
                } else {
                    geoList.add(UNKNOWN_STRING);
                }

                JsonNode cityNode = jsonNode.get("city");
                if (cityNode != null) {
                    JsonNode names = cityNode.get("names");
                    if (names != null) {
                        JsonNode cityName = names.get("en");
                        if (cityName != null) { // City Name
                            String city = cityName.toString();
                            city = city.substring(1, (city.length() - 1)); // Removing ""
                            geoList.add(city);
                        } else {
                            geoList.add(UNKNOWN_STRING);
                        }
                    } else {
                        geoList.add(UNKNOWN_STRING);
                    }
                } else {
                    geoList.add(UNKNOWN_STRING);
                }
                // Coordinates keep the numeric JSON text, e.g. 48.8582, with no quote stripping; a
                // missing value becomes "0.0".
                JsonNode locationNode = jsonNode.get("location");
                if (locationNode != null) {
                    JsonNode latitude = locationNode.get("latitude");
                    JsonNode longitude = locationNode.get("longitude");
                    if (latitude != null) { // latitude
                        String lat = latitude.toString();
                        geoList.add(lat);
                    } else {
                        geoList.add(ZERO_STRING);
                    }
                    if (longitude != null) { // longitude
                        String log = longitude.toString();
                        geoList.add(log);
                    } else {
                        geoList.add(ZERO_STRING);
                    }
                } else {
                    geoList.add(ZERO_STRING);
                    geoList.add(ZERO_STRING);
                }
            }

        } catch(Exception e)
        {   
            // Entries added before the error stay, so the returned list can hold fewer than six
            // values.
            logger.error("Exception occured for the IP (" +ipStr+") ",e);
        }
        return geoList;
    }
    
    /**
     * Saves the uploaded body, installs it as the database and returns 1 on success, -2 when a
     * .zip yields no extracted .mmdb entry, and -1 otherwise. The header must carry
     * filename="..."; e.g. form-data; name="f"; filename="GeoLite2-City.mmdb" yields
     * GeoLite2-City.mmdb. The caller's input stream is closed here once the temp file is open.
     */
    public int uploadMMDBFile(String remoteHost, String header, InputStream inputStream) {
       // Set first so the getters report an upload in progress; both are reset just before
       // returning.
       mmdbFileUploadStatus = 1;
       mmdbFileUploadingIp = remoteHost;

       int fileStatus = -1;
       OutputStream outputStream = null; 
       GZIPOutputStream gzipOutputStream = null;
       boolean saved=false;
       // Ends with a separator, so destinationPath + fileName later names the same file written
       // below.
       String destinationPath = LogbackUtils.EG_LOG_HOME + File.separator+"temp" + File.separator;
       String fileName=null;
        try{  
             // +10 skips the 10 characters of filename=" and the name runs up to the next quote.
             String name = header.substring(header.indexOf("filename=\"") + 10);
             fileName = name.substring(0, name.indexOf("\""));
              
             File directory = new File(destinationPath);
             // mkdir creates only the temp folder itself; if EG_LOG_HOME is missing, opening the
             // output stream throws and the method returns -1.
             if(!directory.exists()) {
                 directory.mkdir();
             }
             
             if(directory != null) {
                 directory = null;
             }
              
             File uploadFile = new File(destinationPath+ File.separator+ fileName);
             // Rejects names such as ../x whose canonical path falls outside the temp folder,
             // before any byte is written.
             if(!isInsideDirectory(new File(destinationPath), uploadFile)) {
                 throw new IOException("Invalid file name " + fileName);
             }
             outputStream = new FileOutputStream(uploadFile);
             // The upload is stored gzip-compressed whatever its type; moveMMDBFile and
             // decompressGzip gunzip it when reading it back.
             gzipOutputStream = new GZIPOutputStream(outputStream);
             
             int read = 0;
             byte[] bytes = new byte[1024]; 
             try {
                 while ((read = inputStream.read(bytes)) != -1) {  
                     gzipOutputStream.write(bytes, 0, read);
                 }  
                 // Set only after the input stream reaches its end; a read error leaves saved
                 // false and the method returns -1.
                 saved = true;
                 logger.info("Successfully saved mmdb or zip file {} on the folder {} ",fileName,destinationPath);
             } catch (Exception e) {
                logger.warn("Exception occured while uploading MaxMindDB from the Remote Host "+ remoteHost, e);
             }finally {
                 try {
                     // Closing the gzip stream first writes its trailer; without it the later
                     // GZIPInputStream reads would hit an incomplete file.
                     if(gzipOutputStream != null) {
                         gzipOutputStream.close();
                     }   
                 }catch (Exception e) {} 
                 
                 try {
                     if(outputStream != null) {
                         outputStream.close();
                     }   
                 }catch (Exception e) {} 
                 
                 try {
                     if(inputStream != null) {
                         inputStream.close();
                     }   
                  }catch (Exception e) {} 
             }
        }catch (Exception e) {
            logger.warn("Exception occured while uploading MaxMindDB from the Remote Host  "+ remoteHost, e);
        }
        
        if(saved) {
            String uploadedFQName = destinationPath + fileName;
            String destPath = RumConstants.GEO_MMDB_FILE;
            // Any name containing .zip, not only one ending in it, takes the zip path.
            if(fileName.indexOf(".zip") != -1) {
                String mmdbFile = unZipUploadedFile(uploadedFQName,destinationPath,fileName);
                if(mmdbFile!=null) {
                     // The extracted entry holds plain bytes, so it is copied with mmdbUploaded
                     // false, while a direct upload is still gzipped from the save above and
                     // passes true.
                     fileStatus = moveMMDBFile(mmdbFile,destPath,false);
                }else {
                     fileStatus = -2;
                }
            }else {
                fileStatus = moveMMDBFile(uploadedFQName,destPath,true);
            }
        }
        if(fileStatus==1) {
            logger.info("Successfully updated the GeoLite2-City.mmdb file from the Remote Host : " + remoteHost );
        }
        mmdbFileUploadStatus = 0;
        mmdbFileUploadingIp = "";
        
        return fileStatus;
    }

    /**
     * Replaces dest with source, gunzipping when mmdbUploaded is true and copying byte for byte
     * otherwise; returns 1 only when the copy loop finished, else -1.
     */
    private int moveMMDBFile(String source,String dest,boolean mmdbUploaded) {
       int result = -1;
       FileInputStream fileInputStream = null;
       FileOutputStream fileOutputStream = null;
       
       logger.info("Copying MaxMindDB form {} to {} ", source, dest);
       try {
            File sourceFile = new File(source);
            File destFile = new File(dest);
            // The live reader is closed before the old file is deleted, so lookups from here on
            // wait and then get an empty list until a reload opens the new file.
            if(destFile.exists()) {
                //Closing the existing MMDB Reader
                clearMMDBReader();
                
                boolean status = destFile.delete();
                if(status) {
                    logger.info("Existing MaxMindDB file deleted successfully from "+dest);
                }
            }
            byte[] buffer = new byte[1024];
            int length = 0;
            GZIPInputStream gzipInputStream = null;
            boolean fileUploadStatus = false; 
            try {
                if(mmdbUploaded) {
                    gzipInputStream = new GZIPInputStream(new FileInputStream(sourceFile));
                    fileOutputStream = new FileOutputStream(destFile);
                    // read returns -1 at end of stream, so the > 0 test stops the copy there.
                    while( (length = gzipInputStream.read(buffer)) > 0 ) {
                        fileOutputStream.write(buffer,0,length);
                    }
                    fileUploadStatus = true;
                    logger.info("Successfully copied MaxMindDB file from {} to {} ", source, dest);
                }else {
                    fileInputStream = new FileInputStream(sourceFile);
                    fileOutputStream = new FileOutputStream(destFile);
                    while( (length = fileInputStream.read(buffer)) > 0 ) {
                        fileOutputStream.write(buffer,0,length);
                    }
                    fileUploadStatus = true;
                    logger.info("Successfully copied MaxMindDB file from {} to {} ", source, dest);
                }
            }catch (Exception e) {
                logger.warn("Exception occured while copying MaxMindDB from {} to {} due to {} ", source, dest,e);
            }finally {
                try {
                    if(fileInputStream != null){
                        fileInputStream.close();
                    }
                }catch (Exception e) {} 
                
                try {
                    if(gzipInputStream != null){
                        gzipInputStream.close();
                    }
                }catch (Exception e) {} 
                
                try {
                    if(fileOutputStream != null){
                        fileOutputStream.close();
                    }
                }catch (Exception e) {} 
                
             }
            
            if(buffer != null) {
                buffer = null;
            }
            
            // The temp source, the gzipped upload or the extracted entry, is deleted after the
            // copy attempt whether or not it worked.
            if(sourceFile.exists()) {
               boolean status =  sourceFile.delete();
               logger.debug("Is MaxMindDB deleted from {} ? {}", source,status);
            }
            
            try {
                if(fileUploadStatus) {
                  // Stores the tracked MMDB path's current modification time in
                  // TrackerTask.trackingFileLastModTime and then calls
                  // TrackerTask.geoMaxMindUpdater; an exception from either is swallowed and
                  // result still becomes 1.
                  long currLastMod =  TrackerTask.getLastModifiedTime(TrackerTask.trackingFilePath.get(RumConstants.MMDB));
                  TrackerTask.trackingFileLastModTime.put(RumConstants.MMDB, currLastMod);
                  TrackerTask.geoMaxMindUpdater();
                }
            }catch (Exception e) {}
            
            // A failed copy is reported as a failure; the old file is already gone and no reload is
            // triggered.
            if(fileUploadStatus) {
                result = 1;
            }
         
       }catch (Exception e) {
           logger.warn("Exception occured while moving MaxMindDB from {} to {} due to {} ", source, dest,e);
       }
        
       return result;
    }
    
    /**
     * Clears mmdbReadyToRead before closing so lookups arriving after this point take the wait
     * path. System.gc only requests a collection, letting the closed reader's in-memory copy be
     * reclaimed before the next load. If close throws, the reader stays non-null with the flag
     * false.
     */
    private void clearMMDBReader() {
        try {
            if(mmdbReader != null) {
                logger.info("Closing existing MMDB file reference !!!!");
                mmdbReadyToRead = false;
                mmdbReader.close(); 
                mmdbReader = null;
                System.gc();
            }
             if(file != null) {
                 try {
                     file = null;
                 }catch (Exception e) {}
             }
        }catch (Exception e) {
            logger.warn("Exception while closing existing maxmind reader ", e);
            mmdbReadyToRead = false;
        }
    }
    
    /**
     * Gunzips the stored upload back into a zip at destDir + "decompress.zip", then extracts the
     * first entry whose name contains .mmdb into destDir, keeping folders in the entry name.
     * Returns that file's absolute path, or null when gunzipping reports failure, no entry
     * matches, or extraction throws. On the normal path the gzipped upload and decompress.zip are
     * then deleted.
     */
    private String unZipUploadedFile(String gzipFilePath,String destDir,String zipfileName) {
       String mmdbFilePath = null;
       FileInputStream fileInputStream = null;
       byte[] buffer = new byte[1024];
        try {
            String decompressedFileName = destDir+"decompress.zip";
            File gzipFile = new File(gzipFilePath); 
            File decompressedFile = new File(decompressedFileName);
            boolean isSuccess = decompressGzip(gzipFile,decompressedFileName,zipfileName);
            
            if(isSuccess) {
               fileInputStream = new FileInputStream(decompressedFile); 
               ZipInputStream zis = new ZipInputStream(fileInputStream);
               ZipEntry zipEntry = zis.getNextEntry();
               
               
               try {
                   while (zipEntry != null) {
                       String fileName = zipEntry.getName();
                       if(fileName.indexOf(".mmdb") != -1) {
                           File newFile = new File(destDir + File.separator + fileName);
                           // Stops entry names such as ../../x from writing outside destDir.
                           if(!isInsideDirectory(new File(destDir), newFile)) {
                               throw new IOException("Invalid zip entry name " + fileName);
                           }
                           logger.info("Unzipping to " + newFile.getAbsolutePath());
                           new File(newFile.getParent()).mkdirs();
                           try (FileOutputStream fos = new FileOutputStream(newFile)) {
                               int len;
                               // zis.read returns only the current entry's bytes, so this loop
                               // copies exactly one entry.
                               while ((len = zis.read(buffer)) > 0) {
                                   fos.write(buffer, 0, len);
                               }
                           }
                           zis.closeEntry();
                           mmdbFilePath = newFile.getAbsolutePath();
                           // Only the first matching entry is extracted; any later .mmdb entries
                           // are ignored.
                           break;
                       }
                       zipEntry = zis.getNextEntry();
                   }
       
               } catch (Exception e) {
                   logger.warn("Exception while unzipping file from the uploaded ZIP {} due to {} ",zipfileName,e);
               } finally {
                   try {
                     zis.closeEntry();
                   }catch (Exception e) {}
                   
                   try {
                       zis.close();
                   }catch (Exception e) {}
                   
                   try {
                       fileInputStream.close();
                   }catch (Exception e) {}
               }
           }
            
            try {
                if(decompressedFile.exists()) {
                    decompressedFile.delete();
                }   
            }catch (Exception e) {}
            
            try {
                if(gzipFile.exists()) {
                    gzipFile.delete();
                }
            }catch (Exception e) {}
           
       }catch (Exception e) {
           logger.warn("Exception while unzipping file from the uploaded ZIP {} due to {} ",zipfileName,e);
       }
       
       return mmdbFilePath;
    }
    
    /**
     * Compares canonical paths, which resolve .. and symbolic links. The added separator stops a
     * sibling with the same prefix from passing: with base /logs/temp/, /logs/temp2/x fails,
     * /logs/temp/x passes, and the directory itself fails.
     */
    private static boolean isInsideDirectory(File directory, File target) throws IOException {
        String basePath = directory.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Gunzips gzipFile into destZipFileName. result stays false when a stream cannot be opened,
     * e.g. a file without a gzip header makes the GZIPInputStream constructor throw.
     */
    private boolean decompressGzip(File gzipFile,String destZipFileName,String zipfileName) {
       boolean result = false;
       FileInputStream fileInputStream = null;
       GZIPInputStream gzipInputStream = null;
       FileOutputStream fileOutputStream = null;
       try { 
            fileInputStream = new FileInputStream(gzipFile);
            gzipInputStream = new GZIPInputStream(fileInputStream);  
               fileOutputStream = new FileOutputStream(destZipFileName);
               byte[] buffer = new byte[1024];
               int len;
               try {
                   while ((len = gzipInputStream.read(buffer)) != -1) {  
                       fileOutputStream.write(buffer, 0, len);
                   }  
               } catch (Exception e) {
                   logger.warn("Exception while doing decompress uploaded Zip File {} due to {} ",zipfileName,e);
               }
            result = true;
       }catch (Exception e) {
           logger.warn("Exception while decompressing uploaded Zip File {} due to {} ",zipfileName,e);
       }finally {
           // Streams are closed in reverse of the order they were opened, each in its own try so
           // one failure does not skip the rest.
           try {
               if(fileOutputStream != null) {
                   fileOutputStream.close();
               }
           }catch(Exception e) {}
           
           try {
               if(gzipInputStream != null) {
                   gzipInputStream.close();
               }
           }catch(Exception e) {}
           
           try {
               if(fileInputStream != null) {
                   fileInputStream.close();
               }
           }catch(Exception e) {}
       }
       return result;
    }
    
}
