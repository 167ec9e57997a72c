package ixsalin;

public class Version {

	/** the same as the version in pom.xml */
	public static String getVersion() {
		return "1.0";
	}
}
