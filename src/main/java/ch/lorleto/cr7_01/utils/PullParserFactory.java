package ch.lorleto.cr7_01.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory
{
   /**
    * Created lazily under the class lock in getInstance().
    */
   private static PullParserFactory _instance = null;

   private XmlPullParserFactory _factory = null;

   private PullParserFactory()
   {
      try
      {
         _factory = XmlPullParserFactory.newInstance();
      } catch (XmlPullParserException e)
      {
         // The checked error becomes unchecked, so getInstance() throws, _instance stays null, and
         // the next call retries.
         throw new RuntimeException(e);
      }
   }

   public synchronized static PullParserFactory getInstance()
   {
      if (_instance == null)
         _instance = new PullParserFactory();

      return _instance;
   }

   /**
    * Creates a new pull parser.
    * 
    * Uses the platform parser and falls back to the factory's parser
    * when the platform parser cannot be created.
    * 
    * @return the XML pull parser class
    */
   public XmlPullParser buildParser()
   {
      XmlPullParser parser = null;

      try
      {
         try
         {
            // Can throw AssertionError; it is caught so the factory parser is used instead.
            parser = Xml.newPullParser();
         } catch (AssertionError e)
         {
            // fall back to the factory below
         }

         return parser == null ? _factory.newPullParser() : parser;
      } catch (XmlPullParserException e)
      {
         throw new RuntimeException(e);
      }
   }
}
