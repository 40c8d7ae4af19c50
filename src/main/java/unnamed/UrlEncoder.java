/*
 * URL-encodes a string: letters, digits and -_.!~*'() pass through, and a space becomes '+'. Any
 * other char becomes '%' plus its char code in lowercase hex, padded to two digits, so '/' gives
 * "%2f" and a newline gives "%0a". Null returns null.
 */
package unnamed;

public class UrlEncoder {
    public static String urlEncode(String s) {
        if (s == null) {
            return null;
        } else {
            StringBuffer sb = new StringBuffer();
            int len = s.length();

            for(int i = 0; i < len; ++i) {
                char c = s.charAt(i);
                if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.!~*'()".indexOf(c) > -1) {
                    sb.append(c);
                } else if (c == ' ') {
                    sb.append('+');
                } else {
                    String hex = Integer.toHexString(c);
                    if (hex.length() < 2) {
                        hex = "0" + hex;
                    }

                    sb.append("%" + hex);
                }
            }

            return sb.toString();
        }
    }
}
