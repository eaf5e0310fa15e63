/*
 * Command-line tool that sets chosen key=value lines in a text config file inside an install
 * directory. main reads the directory, file name, keys and values from the options and hands them
 * to the constructor. The constructor builds the file path and notes whether the OS looks like
 * Windows. saveConfig then rewrites each matching line in memory and swaps the new text in through
 * a temporary file. Keys and values pair by position, so "--key A --key B --value 1" sets A to 1
 * and B to an empty value.
 */
package ca.ixlazo.installer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ConfigWriter {

	private String installDir;
	private String fileName;
	private String[] keys;
	private String[] values;
	private File configFile;
	/**
	 * True when the "os.name" property contains "win" in any case; it is used only for the
	 * options.xml INSTALL_PATH slash rule.
	 */
	private boolean windows = false;

	public ConfigWriter(String installDir, String fileName, String[] keys, String[] values) {
		this.installDir = installDir;
		this.fileName = fileName;
		this.keys = keys;
		this.values = values;
		this.configFile = new File(installDir + File.separator + fileName);

		String osName = System.getProperty("os.name");
		if (osName != null) {
			String osNameLower = osName.toLowerCase();
			if (osNameLower.indexOf("win") >= 0) {
				this.windows = true;
			}
		}
	}

	/**
	 * Reads the whole file into memory, so memory use grows with file size. Every line is
	 * rewritten with the platform line separator, and a final line without one gains one. If the
	 * file is missing, this prints an error and returns without changing the exit status.
	 */
	public void saveConfig() {
		try {
			BufferedReader br = null;
			BufferedWriter writer = null;
			File tempFile = new File(this.configFile.getPath() + ".tmp");

			try {

				if(!this.configFile.exists()) {
					System.err.println("Config file '" + this.configFile.getPath() + "' does not exist");
					return;
				}

				br = new BufferedReader(new InputStreamReader(new FileInputStream(this.configFile), "UTF-8"));
				String line;
				StringBuilder newContents = new StringBuilder();

				while ((line = br.readLine()) != null)   {
					String matchedKey = null;
					String matchedValue = null;
					for (int i = 0; i < this.keys.length; i++) {
						// This is a prefix test on the trimmed line, and the first key in array
						// order wins. For example, key "PATH" also matches "PATH_EXTRA=x", and a
						// repeated key always takes its first value.
						if (line.trim().startsWith(this.keys[i])) {
							matchedKey = this.keys[i];
							// a key without a given value gets an empty value
							matchedValue = (this.values != null && i < this.values.length) ? this.values[i] : "";
							break;
						}
					}

					if (matchedKey != null && matchedValue != null) {
						// splits[0] keeps the line's leading spaces and everything before the
						// first '='. A line with no '=' becomes "line=value". A line made only of
						// '=' characters splits into no parts and is written as an empty line.
						String[] splits = line.split("=");
						if (splits.length > 0) {
							// options.xml expects forward slashes in the install path on Windows
							if (splits[0].equals("INSTALL_PATH") && this.fileName.equals("options.xml") && this.windows) {
								matchedValue = matchedValue.replace("\\", "/");
							}
							newContents.append(splits[0] + "=" + matchedValue);
							System.out.println("Key '" + matchedKey + "' set to '" + matchedValue + "'");
						}
					} else {
						newContents.append(line);
					}

					newContents.append(System.getProperty("line.separator"));

				}

				// Closed before the same file is copied and replaced; closing it again in the
				// finally block is harmless.
				br.close();

				// The new text goes to a copy of the file (keeping its permissions), which replaces the
				// file only once fully written, so a failed write leaves the file as it was.
				Files.copy(this.configFile.toPath(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
				writer.write(newContents.toString());
				writer.close();
				Files.move(tempFile.toPath(), this.configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.out.println("Config file '" + this.configFile.getName() + "' written successfully");
			} catch (IOException e) {
				e.printStackTrace();
				tempFile.delete();
				// Ends the JVM with status 1, so the caller sees the failure even though the outer
				// catch only prints errors.
				System.exit(1);
			} finally {
				try {
					if(br != null) br.close();
					if (writer != null) writer.close();
				} catch (IOException io) {
					io.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs -d, -f and at least one --key, or it prints help instead. Options may repeat, and
	 * getOptionValues returns them in the order given.
	 */
	public static void main(String[] args) {
		CommandLineParser parser = new GnuParser();
		Options options = new Options();
		options.addOption( "d", "install-dir", true, "installation directory");
		options.addOption( "f", "file-name", true, "file name to set");
		options.addOption( "key", "key", true, "key to set");
		options.addOption( "value", "value", true, "value to set");

		try {
			CommandLine line = parser.parse( options, args );

			System.out.println("=========================================");
			System.out.println("Dumping params:");
			System.out.println("=========================================");

			if( line.hasOption("d") ) {
				System.out.println( line.getOptionValue("d"));
				if( line.hasOption( "f" ) ) {
					System.out.println( line.getOptionValue( "f" ) );
					if( line.hasOption( "key" ) ) {
						String[] keyValues = line.getOptionValues("key");

						for( String key : keyValues) {
							System.out.println(key);
						}

						if(line.hasOption("value")) {
							String[] valueValues = line.getOptionValues("value");
							for (String val : valueValues) {
								System.out.println(val);
							}
						} else {
							System.err.println("Value not specified : will use empty value");
						}

						// If --value was never given, getOptionValues returns null, and
						// saveConfig's null check then gives every key an empty value.
						ConfigWriter writer = new ConfigWriter(line.getOptionValue("d"), line.getOptionValue("f"), line.getOptionValues("key"), line.getOptionValues("value"));
						writer.saveConfig();

					} else {
						HelpFormatter formatter = new HelpFormatter();
						formatter.printHelp( "ConfigWriter", options );
					}
				} else {
					HelpFormatter formatter = new HelpFormatter();
					formatter.printHelp( "ConfigWriter", options );
				}
			} else {
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp( "ConfigWriter", options );
			}
		}
		catch( ParseException exp ) {
			exp.printStackTrace();
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( "ConfigWriter", options );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
