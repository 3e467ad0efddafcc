/*
 * JAXB-mapped item of a PubMed RSS feed: plain text fields with getters and setters, except that
 * the guid setter keeps only one colon-separated part.
 */
package edu.cmu.querendipity.old;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

@XmlRootElement(name="item")
public class PubMedRssItem {

	private static Logger logger = Logger.getLogger(PubMedRssItem.class);
	private String title;
	private String link;
	private String description;
	private String author;
	private String category;
	private String guid;
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\ttitle: "+title);
		sb.append("\n\tlink: "+link);
		sb.append("\n\tdescription: "+description);
		sb.append("\n\tauthor: "+author);
		sb.append("\n\tcategory: "+category);
		sb.append("\n\tguid: "+guid);
		return sb.toString();
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public String getCategory() {
		return category;
	}

	public String getGuid() {
		return guid;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * "abc:123" is stored as "123"; with two colons, as in "a:b:c", only "b" is kept. A guid with
	 * no colon fails on index 1 and a null guid fails on split; both are caught, logged with the
	 * item's current fields, and the raw value is stored.
	 */
	public void setGuid(String guid) {
		try {
			this.guid = guid.split(":")[1];
		} catch(Exception e) {
			logger.warn("Trouble parsing out PMID from \""+guid+"\" for item: "+toString());
			this.guid = guid;
		}
	}
		
}
