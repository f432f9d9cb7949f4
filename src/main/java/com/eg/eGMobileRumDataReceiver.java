/*
 * Serves stored mobile RUM data lines to a polling client over POST. init reads a per-request line
 * limit and a log flag from mobilerum.properties under WEB-INF/lib. doPost then reads up to that
 * many lines of the service's file under WEB-INF/rum/data and sends them as a serialized
 * ArrayList. It renames the file with a "#" and time suffix, deletes every such suffixed file, and
 * writes any remaining lines back under the original name. All of this file work runs under the
 * per-service lock held in eGMobileRumCollector.dataFileLocks.
 */
package com.eg;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

public class eGMobileRumDataReceiver extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * The reloading strategy re-reads the file when it changes, but lineCount and isEnableLogs are
	 * taken from it only once, in init, so later edits do not reach them.
	 */
	private static PropertiesConfiguration configFile = null;
	//Storage directory
	public static File dir = null;
	/**
	 * Replaced in init by the context's real path.
	 */
	public static String webAppDir = System.getProperty("egurkhaInstallDir");
	/**
	 * Max data lines to be read in one request
	 */
	private static int lineCount ;
	
	private static boolean isEnableLogs = false;
	
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		
		super.init(config);
		
		try{
			// A trailing separator is stripped so the paths built below with File.separator do not
			// double it, e.g. "/app/" becomes "/app".
			webAppDir = this.getServletContext().getRealPath(File.separator);
			
			if(webAppDir != null && webAppDir.endsWith   (File.separator))
				webAppDir = webAppDir.substring(0,webAppDir.lastIndexOf(File.separator));
			
			String libDir = webAppDir + File.separator +  "WEB-INF"	+ File.separator + "lib" + File.separator;
			configFile = new PropertiesConfiguration(libDir + "mobilerum.properties");
			configFile.setReloadingStrategy(new FileChangedReloadingStrategy());
			// A missing or non-numeric readLines makes parseInt throw, which sends control to the
			// catch and its defaults.
			lineCount = Integer.parseInt((String)configFile.getProperty("readLines"));
			String enableLogs = (String)configFile.getProperty("enableLogs");
			// Only "true" or "yes", in any case, turn logging on.
			if(enableLogs != null && (enableLogs.equalsIgnoreCase("true") || enableLogs.equalsIgnoreCase("yes"))) {
				isEnableLogs = true;
			}
		}catch(Exception e){
			// Any failure in the block resets both settings, even ones already read successfully.
			lineCount = 1000;
			isEnableLogs = false;
			e.printStackTrace();
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		System.out.println("eGMobileRumDataReceiver::doGet::::::");
        response.sendError(405, "HTTP method GET is not supported by this URL");
    }

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String service = request.getParameter("service");
		// The service name must stay a plain file name inside the data directory
		if(service != null && (service.contains("/") || service.contains("\\") || service.contains(".."))){
			response.sendError(400, "Invalid service name");
			return;
		}
        String dataDir = webAppDir + File.separator + "WEB-INF" + File.separator + "rum" + File.separator + "data";
        // A missing service parameter concatenates as the name "null", the same key String.valueOf
        // gives the lock.
        File file = new File(dataDir + File.separator + service);
        ArrayList lines = new ArrayList();
        ArrayList<String> unsentLines = new ArrayList<String>();
        
        // The lock is the one eGMobileRumCollector takes to write this service's file.
        synchronized (eGMobileRumCollector.dataFileLocks.computeIfAbsent(String.valueOf(service), token -> new Object())) {
        	// Read, send, rename, delete and rewrite happen under one lock, so the collector
        	// cannot append between the read and the rewrite.
        	try{
				if(file.exists()){
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
					String line = null;
					// The limit check runs after readLine, so the line read last, if any, is the
					// first of those kept for the next poll.
					for(int lineNo = 0 ; ((line = reader.readLine()) != null) && (lineNo < lineCount);lineNo++){
						lines.add(line);
					}
					for(; line != null; line = reader.readLine()){
						unsentLines.add(line);
					}
					reader.close();
				}
			
				// When the file does not exist, an empty list is still serialized, so the client
				// always receives an ArrayList.
				ServletOutputStream outputStream = response.getOutputStream();
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
				objectOutputStream.writeObject(lines);
			 	objectOutputStream.flush();
			    outputStream.close();
			    objectOutputStream.close();
			    outputStream.close();
				// The new name, service#millis, matches the filter in deleteOldDataFiles, so this
				// copy is deleted at the next step.
				file.renameTo(new File(dataDir + File.separator + service + "#" + System.currentTimeMillis()));
				if(isEnableLogs)
					System.out.println("Data is sent to agent from file !!!");
				deleteOldDataFiles(service, dataDir);
				if(!unsentLines.isEmpty()){
					// The original name is free after the rename, so the unsent lines start a new
					// file for the next poll. With nothing left, no file exists until the
					// collector writes again.
					Files.write(file.toPath(), unsentLines, StandardCharsets.UTF_8);
				}
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
	}
	
	/**
	 * Deletes every file whose name starts with serviceName and has a '#' after its first
	 * character. listFiles returns null when the directory is missing.
	 */
	private void deleteOldDataFiles(String serviceName, String dataDirPath){
    	 try{
    		 File[] files = new File(dataDirPath).listFiles(new FilenameFilter() {
					  			  
					  			  public boolean accept(File dir, String name) {
					  			     return (name.startsWith(serviceName) && name.lastIndexOf("#") > 0);
					  			  }
					  			});
			if(files == null)
				return;
			for(File f : files){
				if(f != null && f.exists())
					f.delete();
			}
    	 }catch(Exception e){
    		 e.printStackTrace();
    	 }
    	
    }
	
	/**
	 * Uses the same name filter as deleteOldDataFiles but returns the matches instead of deleting
	 * them.
	 */
	private List<File> getOldDataFiles(final String serviceName, String dataDirPath){
   	 return Arrays.asList(new File(dataDirPath).listFiles(new FilenameFilter() {
		  			  
		  			  public boolean accept(File dir, String name) {
		  			     return (name.startsWith(serviceName) && name.lastIndexOf("#") > 0);
		  			  }
		  			}));
	}
	
}
