/*
 * Downloads an Atom-style feed and parses it with a SAX handler into RssFeedObject items, each
 * holding a title, a plain-text description and the alternate link. The handler tracks which
 * element it is inside through a state field and flags for entry and source, and builds one item
 * per entry. Items are appended to mFeeds, which belongs to the RSSPuller instance and is never
 * cleared here, so repeated pulls on one instance add to the same list. The finished list, or null
 * on failure, goes to the listener on the main thread.
 */
package com.evmeto.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jsoup.Jsoup;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RSSPuller {
  //array holding parsed data
  protected ArrayList<RssFeedObject> mFeeds = new ArrayList<RssFeedObject>();
  /**
   * Zero means no cap. Otherwise, once mFeeds holds this many items, later entries are parsed but
   * dropped.
   */
  protected int mLimit = 0;
  
  class RSSPullerTask extends AsyncTask<HashMap<String, String>, Void, ArrayList<RssFeedObject>> {
    /**
     * One handler is used per parse. item is the entry being built and is replaced with a fresh
     * object after each entry closes.
     */
    private class RSSHandler extends DefaultHandler
    {
        final int stateUnknown = 0;
        final int stateTitle = 1;
        final int stateDescription = 2;
        final int stateLink = 3;
        final int stateItem = 4;
        boolean inStateSource = false;
        /**
         * Selects where characters() appends text. Every end tag resets it to stateUnknown, so
         * only text before the first closing tag inside a title or content element is kept.
         */
        int state = stateUnknown;
        boolean inEntry = false;
        RssFeedObject item = new RssFeedObject();
        
        //start document
        public  void startDocument() throws SAXException
        {
            //do nothing
        }
        //end document
        public  void endDocument() throws SAXException
        {
            //do nothing
        }
        //start element
        public  void startElement(String namespaceURI, String localName,
                String qName, Attributes atts) throws SAXException
        {
            // Marks the start of an entry; a title seen outside an entry, such as the feed's own,
            // is not captured.
            if (localName.equalsIgnoreCase("entry"))
            {
                state = stateItem;
                inEntry = true;
            }
            // Titles inside a nested source element are skipped, so the entry's own title is not
            // overwritten.
            if (localName.equalsIgnoreCase("title") && inEntry && !inStateSource)
            {
                state = stateTitle;
                title = "";
            }
            // Content is collected without an entry check, but it reaches an item only when the
            // next entry closes.
            if (localName.equalsIgnoreCase("content"))
            {
                state = stateDescription;
                description = "";
            }
            // Only links with rel="alternate" outside a source element set the item's link, taking
            // the href attribute.
            if (localName.equalsIgnoreCase("link") && "alternate".equalsIgnoreCase(atts.getValue("rel")) && !inStateSource)
            {
              item.setLink(atts.getValue("href"));
                state = stateLink;
            }
            if(localName.equalsIgnoreCase("source")){
                inStateSource = true;
            }
        }
        
        //end element
        public  void endElement(String namespaceURI, String localName, String qName)
                
                throws SAXException
                {
            // Leaving the source element re-enables title and link capture for the rest of the
            // entry.
            if(localName.equalsIgnoreCase("source")){
                inStateSource = false;
            }
            if (localName.equalsIgnoreCase("entry")){
              // The collected text may contain HTML; Jsoup parses it and keeps only the text.
              item.setTitle(Jsoup.parse(title).text());
              item.setDescription(Jsoup.parse(description).text());
                //add item to list
                if(mLimit != 0){
                    // With a limit of 5, the sixth and later entries are skipped.
                    if(mFeeds.size() < mLimit){
                        mFeeds.add(item);
                    }
                }else{
                    mFeeds.add(item);
                }
                item = new RssFeedObject();
                inEntry = false;
            }
            // Closing any element, not only an entry, stops text collection.
            state = stateUnknown;
        }
        //text collected for the current entry
        private String title = "";
        private String description = "";
        private RSSHandler()
        {
        }
        //characters
        public  void characters(char ch[], int start, int length)
                throws SAXException
                {
            // The parser may split one text node across several calls, so the pieces are joined
            // with concat.
            String strCharacters = new String (ch,start,length);
            if(!inStateSource){
                if (state == stateTitle){
                    title = title.concat(strCharacters);
                }
                if (state == stateDescription){
                    description = description.concat(strCharacters);
                }
            }
                }
    }
    @Override
    protected ArrayList<RssFeedObject> doInBackground(HashMap<String, String>... params) {
      // The map carries only the "url" entry put there by pullRSS.
      String url = params[0].get("url");
      //process incoming feed
      try
      {
          URL rssUrl = new URL(url);
          //create the factory
          SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();
          //report local names, as Android's parser does
          mySAXParserFactory.setNamespaceAware(true);
          //create a parser
          SAXParser mySAXParser = mySAXParserFactory.newSAXParser();
          //create the reader (scanner)
          XMLReader myXMLReader = mySAXParser.getXMLReader();
          //keep the feed from loading external entities
          try
          {
              // Disabling both features stops the parser from fetching external entities declared
              // by the feed; a parser that rejects them keeps its defaults.
              myXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
              myXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          }
          catch (SAXException e)
          {
              //parser doesn't support these features, keep its defaults
          }
          //instantiate our handler
          RSSHandler myRSSHandler = new RSSHandler();
          //assign scanner to handler
          myXMLReader.setContentHandler(myRSSHandler);
          //get the xml file
          InputSource myInputSource = new InputSource(rssUrl.openStream());
          //perform the synchronous parse 
          try
          {
              myXMLReader.parse(myInputSource);
          }
          finally
          {
              // The finally block closes the download stream even when parsing throws.
              myInputSource.getByteStream().close();
          }
          //success
          return mFeeds;
      }
      catch (MalformedURLException e)
      {
          e.printStackTrace();
      }
      catch (ParserConfigurationException e)
      {
          e.printStackTrace();
      }
      catch (SAXException e)
      {
          e.printStackTrace();
      }
      catch (IOException e)
      {
          e.printStackTrace();
      }
      // Any URL, parser, SAX or I/O error ends up here, and the listener receives null.
      return null;
    }
    
    /**
     * Runs on the main thread. Without a listener the result is dropped.
     */
    protected void onPostExecute(ArrayList<RssFeedObject> result) {
        if(listener != null){
                listener.onRSSPullFinished(result);
        }
    }
  }
  
  public interface RSSPullerListener{
    public void onRSSPullFinished(ArrayList<RssFeedObject> objects);
  }
  
  private RSSPullerListener listener;
  
  private Context context;
  public RSSPuller(Context context){
    this.context = context;
  }
  
  /**
   * Despite its name, it only stores the listener, exactly like setRSSPullerListener.
   */
  public void onRSSPullFinished(RSSPullerListener listener){
    this.listener = listener;
  }
  
  public void setRSSPullerListener(RSSPullerListener listener){
    this.listener = listener;
  }
  
  /**
   * Leaves mLimit as it is, so a limit set by an earlier pullRSS(url, limit) on this instance
   * still applies.
   */
  public void pullRSS(String url){
    RSSPullerTask task = new RSSPullerTask();
    HashMap<String, String> item = new HashMap<String, String>();
    item.put("url", url);
    task.execute(item);
  }
  
  public void pullRSS(String url, int limit){
    RSSPullerTask task = new RSSPullerTask();
    HashMap<String, String> item = new HashMap<String, String>();
    item.put("url", url);
    mLimit = limit;
    task.execute(item);
  }
}
