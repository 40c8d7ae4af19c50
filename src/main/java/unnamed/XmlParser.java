package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * PullParser over kXML. Its callers read some methods under other meanings: getAttributeCount
 * gives the event type, getPrefix the text of a TEXT event, setProperty requires the current event
 * and name (null matches any), getText describes the position, and getEventType and getDepth give
 * the line and column.
 */
public class XmlParser implements PullParser {
   private final KXmlParser parser = new KXmlParser();

   public void setInput(Reader reader) {
      try {
         parser.setInput(reader);
      } catch (XmlPullParserException e) {
         throw new RuntimeException(e.toString());
      }
   }

   private LocatedException located(Exception e) {
      return new LocatedException("Bad XML", this, e);
   }

   public void setProperty(int type, String namespace, String name) throws LocatedException {
      try {
         parser.require(type, namespace, name);
      } catch (XmlPullParserException e) {
         throw located(e);
      } catch (IOException e) {
         throw located(e);
      }
   }

   public int next() throws IOException, LocatedException {
      try {
         return parser.next();
      } catch (XmlPullParserException e) {
         throw located(e);
      }
   }

   public int getAttributeCount() {
      try {
         return parser.getEventType();
      } catch (XmlPullParserException e) {
         throw new RuntimeException(e.toString());
      }
   }

   public String getAttributeValue(String namespace, String name) {
      return parser.getAttributeValue(namespace, name);
   }

   public boolean isEmptyElementTag() throws LocatedException {
      try {
         return parser.isEmptyElementTag();
      } catch (XmlPullParserException e) {
         throw located(e);
      }
   }

   public String getName() {
      return parser.getName();
   }

   public String getPrefix() {
      return parser.getText();
   }

   public int getDepth() {
      return parser.getColumnNumber();
   }

   public int getEventType() {
      return parser.getLineNumber();
   }

   public String getText() {
      return parser.getPositionDescription();
   }

   public String nextText() throws IOException, LocatedException {
      try {
         return parser.nextText();
      } catch (XmlPullParserException e) {
         throw located(e);
      }
   }

   public int nextTag() throws IOException, LocatedException {
      try {
         return parser.nextTag();
      } catch (XmlPullParserException e) {
         throw located(e);
      }
   }
}
