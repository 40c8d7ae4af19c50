/*
 * Mutable record for a feed-style article with text fields, published and updated dates, an
 * integer priority, a note and a list of nested child articles, all filled in through setters. The
 * constructor starts priority at -1, so an article whose priority was never set reads as -1.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

public class Article {
   private String title;
   private String author;
   private String summary;
   private Date published;
   private int priority;
   private String link;
   private String guid;
   private Date updated;
   /**
    * Starts with capacity zero and grows as addChild appends, keeping children in call order.
    */
   private Vector children = new Vector(0);
   private String note;

   public void setNote(String note) {
      this.note = note;
   }

   public Article() {
      this.priority = -1;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public void setAuthor(String author) {
      this.author = author;
   }

   public void setPublished(Date published) {
      this.published = published;
   }

   public void setUpdated(Date updated) {
      this.updated = updated;
   }

   public void setPriority(int priority) {
      this.priority = priority;
   }

   public void setLink(String link) {
      this.link = link;
   }

   public void setGuid(String guid) {
      this.guid = guid;
   }

   public void addChild(Article child) {
      this.children.addElement(child);
   }

   public void setSummary(String summary) {
      this.summary = summary;
   }
}
