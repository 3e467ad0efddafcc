/*
 * JAXB-mapped model of a PubMed RSS feed: the rss root holds one channel, which carries the feed's
 * text fields, an optional image and the list of PubMedRssItem entries. Properties are bound
 * through their public getter and setter pairs. toString prints the channel and then each item in
 * turn.
 */
package edu.cmu.querendipity.old;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="rss")
public class PubMedRss {

	/**
	 * Channel element; each repeated item child becomes one entry of itemList through the
	 * annotation on its getter.
	 */
	@XmlRootElement(name="channel")
    public static class PubMedRssChannel {
		// "item" is mostly just recast as PubMedRssItem
		private ArrayList<PubMedRssItem> itemList;
		private String title;
		private String link;
		private String description;
		private String language;
		private String docs;
		private String ttl;
		private PubMedRssImage image;
		
		/**
		 * Null fields print as "null"; when itemList is null the count also reads null and no item
		 * blocks follow. Each item is preceded by a ==item== marker line.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("\ntitle: "+title);
			sb.append("\nlink: "+link);
			sb.append("\ndescription: "+description);
			sb.append("\nlanguage: "+language);
			sb.append("\ndocs: "+docs);
			sb.append("\nttl: "+ttl);
			sb.append("\nimage: "+(image!=null?image.toString():null));
			sb.append("\nitems: "+(itemList!=null?itemList.size():null));
			if (itemList != null) {
				for (PubMedRssItem item : itemList) {
					sb.append("\n==item==");
					sb.append(item.toString());
				}
			}
			return sb.toString();
		}

		/**
		 * Binds every repeated item element, rather than an itemList wrapper, into this list; a
		 * feed with no items leaves it null.
		 */
		@XmlElement(name="item")
		public ArrayList<PubMedRssItem> getItemList() {
			return itemList;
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

		public String getLanguage() {
			return language;
		}

		public String getDocs() {
			return docs;
		}

		public String getTtl() {
			return ttl;
		}

		public PubMedRssImage getImage() {
			return image;
		}

		public void setItemList(ArrayList<PubMedRssItem> items) {
			this.itemList = items;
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

		public void setLanguage(String language) {
			this.language = language;
		}

		public void setDocs(String docs) {
			this.docs = docs;
		}

		public void setTtl(String ttl) {
			this.ttl = ttl;
		}

		public void setImage(PubMedRssImage image) {
			this.image = image;
		}

		@XmlRootElement(name="image")
		public static class PubMedRssImage {
			private String title;
			private String url;
			private String link;
			private String description;

			@Override
			public String toString() {
				StringBuilder sb = new StringBuilder();
				sb.append("\n\ttitle: "+title);
				sb.append("\n\turl: "+url);
				sb.append("\n\tlink: "+link);
				sb.append("\n\tdescription: "+description);
				return sb.toString();
			}

			public String getTitle() {
				return title;
			}

			public String getUrl() {
				return url;
			}

			public String getLink() {
				return link;
			}

			public String getDescription() {
				return description;
			}

			public void setTitle(String title) {
				this.title = title;
			}

			public void setUrl(String url) {
				this.url = url;
			}

			public void setLink(String link) {
				this.link = link;
			}

			public void setDescription(String description) {
				this.description = description;
			}		
		}
	}
	
	private PubMedRssChannel channel;

	public PubMedRssChannel getChannel() {
		return channel;
	}

	public void setChannel(PubMedRssChannel channel) {
		this.channel = channel;
	}

}
