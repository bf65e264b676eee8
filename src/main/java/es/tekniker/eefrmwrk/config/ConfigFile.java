package es.tekniker.eefrmwrk.config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

//Reads a Java properties file from the classpath
public class ConfigFile {

	private Properties properties = new Properties();

	public ConfigFile(String filePath) throws IOException {
		try(InputStream in = ConfigFile.class.getClassLoader().getResourceAsStream(filePath)){
			if(in == null) throw new FileNotFoundException(filePath + " not found on the classpath");
			properties.load(in);
		}
	}

	//Returns null for a missing key
	public String getStringParam(String key) {
		return properties.getProperty(key);
	}
}
