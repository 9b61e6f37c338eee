/*
 * Flattens a parsed XML document into an ordered map from leaf element names to their trimmed
 * text, keeping only names that contain "version" or "rm". getXmlDetail collects every element in
 * document order, marks leaves by testing for a child element, then filters and stores them.
 */
package dalveTix;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlParse
	{

		public LinkedHashMap getXmlDetail(Document doc)
			{
				    NodeList nodeList =null;
					XPathFactory xpf=null;
					XPath xPath =null;
					LinkedHashMap<String, String> linkedhashmap = null;
					ArrayList<String> elementLocalNames = null;
					ArrayList<String> elementTextContents = null;
					XPathExpression expr =null;
					Node childElement =null;
					
					try  {     
					
						xpf = XPathFactory.newInstance();
					    xPath = xpf.newXPath();
						
					    
						nodeList  = (NodeList)xPath.evaluate("//*", doc, XPathConstants.NODESET);
						elementLocalNames = new ArrayList<String>();
						elementTextContents = new ArrayList<String>();
						linkedhashmap = new LinkedHashMap<String, String>();
					    Node node;
					    for (int j = 0; j < nodeList.getLength(); j++) {
					    	
					    	node = nodeList.item(j);
					    	// getLocalName is null unless the document was parsed namespace-aware,
					    	// and a null name throws in the filter below, ending the method early.
					    	elementLocalNames.add(j, node.getLocalName());
					    	
					    	// only leaf elements carry a text value
					    	expr = xPath.compile("*");
					    	childElement = (Node)expr.evaluate(node, XPathConstants.NODE);
					    	if(childElement==null){
					    		elementTextContents.add(j, node.getTextContent());
					    	}
					    	else
					    	{
					    		elementTextContents.add(j,null);
					    	}
					    	
					    }
					    
					    for(int i =0; i<elementLocalNames.size();i++)
						{
							// Matches on substrings, so names such as "core-version" and "core-rm"
							// pass, as would any other name containing "rm"; elements with
							// children were given null text and are skipped.
							if(elementTextContents.get(i) != null && (elementLocalNames.get(i).contains("version") || elementLocalNames.get(i).contains("rm")))
							{
								System.out.println("Name: "+elementLocalNames.get(i)+"; value: "+elementTextContents.get(i));
								linkedhashmap.put(elementLocalNames.get(i).trim(), elementTextContents.get(i).trim());
							}
						}
				 	}
					catch (Exception e) {
				       e.printStackTrace();
				    }
					return linkedhashmap;
				}

}
