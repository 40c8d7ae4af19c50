/*
 * Parses a tag such as en-US into a lower-case language and an upper-case country. It also holds a
 * current locale, which the class initialiser sets from the microedition.locale property.
 * setCurrent reports whether the new locale equals the old one, ignoring case.
 */
package unnamed;

public class Locale {

		private String language = "en";
		private String country = "GB";

	static Locale current;
	static {
		useSystemLocale();
	}

	public Locale(String s) {
		// A null tag, as when the property is unset, keeps the defaults en and GB.
		if (s != null) {
			// The later of the first '-' and the first '_' is used, so "pt_BR_x" gives pt and then
			// BR.
			int dividerPos = Math.max(s.indexOf('-'), s.indexOf('_'));
			if (dividerPos != -1) {
				language = s.substring(0, dividerPos);
				s = s.substring(dividerPos + 1);
				dividerPos = Math.max(s.indexOf('-'), s.indexOf('_'));
				country = (dividerPos == -1) ?
								s :
								s.substring(0, dividerPos);
			} else {
				language = s;
				country = "";
			}
			language = language.toLowerCase();
			country = country.toUpperCase(); 
		}
	}

	public static boolean setCurrent(Locale locale) {
		boolean same = false;
		if (current != null) {
			same = current.equals(locale);
		}
		current = locale;
		return same;
	}

	public static boolean useSystemLocale() {
		return setCurrent(new Locale(System.getProperty("microedition.locale")));
	}

	public static Locale getCurrent() {
		return current;
	}

	public String toString() {
		return language.concat((country.length() == 0) ? "" : ("_"+country));
	}

	public boolean equals(Object o) {
		if (o == null) return false;
		if (!(o instanceof Locale)) return false;
		Locale other = (Locale)o;
		if (country != null) {
			if (!country.equalsIgnoreCase(other.country)) {
				return false;
			}
		}
		if (language != null) {
			if (!language.equalsIgnoreCase(other.language)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A constant keeps locales that are equal apart from case hashing alike.
	 */
	public int hashCode() {
		return 42;
	}
	
}
