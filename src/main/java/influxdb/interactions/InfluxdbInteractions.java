/*
 * Reads InfluxDB connection settings from a properties file, falling back to built-in defaults,
 * and opens one client in the constructor. Insert, delete and get all go through that client. An
 * insert writes one point tagged with topic, device and measurement index, holding a single
 * "value" field. Delete and get build InfluxQL from a measurement name, a device id and optional
 * millisecond bounds formatted as UTC text, then print the statement and the result to standard
 * output.
 */
package influxdb.interactions;

import es.tekniker.eefrmwrk.config.ConfigFile;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;

public class InfluxdbInteractions{

	//Log
	private static final Log log = LogFactory.getLog(InfluxdbInteractions.class);
	
	ConfigFile configFile; 	
	String filePath = "influxDB.properties";


	//InfluxDB configuration
	private InfluxDB influxDB;
	private String influxdbUrl;
	private String influxdbUser;
	private String influxdbPassword;
	private String influxdbDatabase;
	private HashMap<Boolean, Double> BooleanToDouble;
	/**
	 * Shared by delete and get to turn epoch milliseconds into InfluxQL time literals, e.g. 1000
	 * becomes '1970-01-01 00:00:01.000' once the constructor has set UTC.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public InfluxdbInteractions() throws IOException {

		// InfluxDB times are UTC, so without this the local zone offset would shift every query
		// bound.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		//Set configuration properties
		try{
			configFile = new ConfigFile(filePath);	
			influxdbUrl = configFile.getStringParam("influxdb.url");
			// A missing or empty entry gets a default and a warning, so a partial file still leads
			// to a connection attempt.
			if(influxdbUrl==null || influxdbUrl.isEmpty()) {
				influxdbUrl = "http://localhost:8086";
				log.warn("No entry found for 'influxdb.url' in configure file. InfluxdbUrl " + influxdbUrl + " set by default");
			}
			influxdbDatabase = configFile.getStringParam("influxdb.database");
			if(influxdbDatabase==null || influxdbDatabase.isEmpty()){
				influxdbDatabase = "_internal";
				log.warn("No entry found for 'influxdb.database' in configure file. InfluxdbDatabase " + influxdbDatabase +" set by default");
			}
			influxdbUser = configFile.getStringParam("influxdb.user");
			if(influxdbUser == null || influxdbUser.isEmpty()) {
				influxdbUser = "default";
				log.warn("No entry found for 'influxdb.user' in configure file. InfluxdbUser " + influxdbUser + " set by default");
			}
			influxdbPassword = configFile.getStringParam("influxdb.password");
			if(influxdbPassword == null || influxdbPassword.isEmpty()) {
				influxdbPassword = "password";
				// Unlike the other settings, the password value is kept out of the log.
				log.warn("No entry found for 'influxdb.password' in configure file. Password set by default");
			}
			log.info("Config set: " + influxdbUrl +" "+ influxdbDatabase+" "+influxdbUser);
			
			log.info("Setting connection with InfluxDB database");
			// Connects with the values left after defaults were applied; insert, delete and get
			// all depend on this client being set here.
			influxDB = dataBaseConnection(influxdbUrl, influxdbDatabase, influxdbUser, influxdbPassword);
			log.info("DatabaseConnection set");
			BooleanToDouble = new HashMap<Boolean, Double>(); //In influxdb (booleans...) -> 0 or 1
			BooleanToDouble.put(true, 1.0); 	BooleanToDouble.put(false, 0.0);
			log.info("Booleean to double map set");
			
		}catch(IOException e){
			// The exception is rethrown after logging, so a failed construction never yields an
			// object without a client.
			log.error("Unable to set configuration from " + filePath , e);
			throw e;
		}

	}

	
	
	/**
	 * Uses only its arguments, not the instance fields; the default database and the "autogen"
	 * retention policy apply to writes that name neither.
	 */
	public InfluxDB dataBaseConnection(String influxdbUrl,String influxdbDatabase,String influxdbUser,String influxdbPassword) {
		InfluxDB influxDB = InfluxDBFactory.connect(influxdbUrl, influxdbUser, influxdbPassword);
		influxDB.setDatabase(influxdbDatabase);
		influxDB.setRetentionPolicy("autogen");
		return influxDB;
	}
	

	public void influxDBInsert(String deviceId, String measurementId, long timestamp, String topic, int measurementIndex, double value){
		
		// The timestamp is read as epoch milliseconds, and the index becomes a string because tags
		// hold only strings.
		influxDB.write(Point.measurement(measurementId)
				.time(timestamp, TimeUnit.MILLISECONDS)
				.tag("topic", topic)
				.tag("deviceID", deviceId)
				.tag("measurementIndex", Integer.toString(measurementIndex))
				.addField("value", value)
				.build());

	}
	
	public void influxDBDelete(String deviceId, String measurementId, Long initDate, Long finalDate){
		
		
		String iDate = null;
		String fDate = null;
		// A null bound leaves that side of the range open. Both bounds are exclusive, so a point
		// exactly at initDate is kept.
		if(initDate != null) iDate = sdf.format(new Date(initDate));
		if(finalDate != null) fDate = sdf.format(new Date(finalDate));
		
		// The measurement is quoted and the device id escaped before concatenation, so quotes
		// inside them cannot end the literal early.
		String querymessage = "DELETE FROM " + quoteIdentifier(measurementId) + " WHERE deviceID='"+escapeStringLiteral(deviceId)+"'";
		
		if(iDate != null) querymessage += " AND time > '"+iDate+"'";
		if(fDate != null) querymessage += " AND time < '"+fDate+"'";
				
	    System.out.println(querymessage);
		// Runs against the configured database field, not the client's default.
		Query query = new Query(querymessage, influxdbDatabase);
		QueryResult qr = influxDB.query(query);
		System.out.println(qr);
	
	}
	
	public void influxDBGet(String deviceId, String measurementId, Long initDate, Long finalDate){
		
		String iDate = null;
		String fDate = null;
		if(initDate != null) iDate = sdf.format(new Date(initDate));
		if(finalDate != null) fDate = sdf.format(new Date(finalDate));
		
		// Same filter as the delete, but reads only the value field.
		String querymessage = "SELECT value FROM " + quoteIdentifier(measurementId) + " WHERE deviceID='"+escapeStringLiteral(deviceId)+"'";
		
		if(iDate != null) querymessage += " AND time > '"+iDate+"'";
		if(fDate != null) querymessage += " AND time < '"+fDate+"'";
				
	    System.out.println(querymessage);
		Query query = new Query(querymessage, influxdbDatabase);
		QueryResult qr = influxDB.query(query);
		System.out.println(qr);
	
	}

	//Escapes a value placed inside a single-quoted InfluxQL string literal
	private static String escapeStringLiteral(String value){
		if(value == null) return null;
		// Backslashes are doubled first so the backslashes added before quotes are not doubled
		// again, e.g. a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	//Wraps a measurement name as a double-quoted InfluxQL identifier
	private static String quoteIdentifier(String value){
		if(value == null) return null;
		// Escapes in the same order as the literal helper, e.g. O"x becomes "O\"x".
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
