/*
 * Finds the properties file among the command-line arguments and loads it, so readProperties
 * depends on findPropertiesFileInArg; copyFile overwrites any file already at the target.
 */
package src.utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * The properties file named on the command line.
 */
public class MiscIO {

	/**
	 * The first argument ending in .properties, or null.
	 */
	public static String findPropertiesFileInArg(String[] args) {
		for (String arg : args)
			if (arg.endsWith(".properties"))
				return arg;
		return null;
	}

	public static Properties readProperties(String[] args) {
		Properties prop = new Properties();
		// A read error is only printed, and the Properties object is returned with whatever was
		// loaded before it.
		try (FileReader in = new FileReader(findPropertiesFileInArg(args))) {
			prop.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return prop;
	}

	public static void copyFile(File in, File out) throws IOException {
		Files.copy(in.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
