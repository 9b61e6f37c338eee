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
					ArrayList<String> clientXmlElementListlocalName = null;
					ArrayList<String> clientXmlElementListTextContent = null;
					XPathExpression expr =null;
					Node ui =null;
					
					try  {     
					
						xpf = XPathFactory.newInstance();
					    xPath = xpf.newXPath();
						
					    
						nodeList  = (NodeList)xPath.evaluate("//*", doc, XPathConstants.NODESET);
						clientXmlElementListlocalName = new ArrayList<String>();
						clientXmlElementListTextContent = new ArrayList<String>();
						linkedhashmap = new LinkedHashMap<String, String>();
					    Node node;
					    for (int j = 0; j < nodeList.getLength(); j++) {
					    	
					    	node = nodeList.item(j);
					    	clientXmlElementListlocalName.add(j, node.getLocalName());
					    	
					    	// only leaf elements carry a text value
					    	expr = xPath.compile("*");
					    	ui = (Node)expr.evaluate(node, XPathConstants.NODE);
					    	if(ui==null){
					    		clientXmlElementListTextContent.add(j, node.getTextContent());
					    	}
					    	else
					    	{
					    		clientXmlElementListTextContent.add(j,null);
					    	}
					    	
					    }
					    
					    for(int i =0; i<clientXmlElementListlocalName.size();i++)
						{
							if(clientXmlElementListTextContent.get(i) != null && (clientXmlElementListlocalName.get(i).contains("version") || clientXmlElementListlocalName.get(i).contains("rm")))
							{
								System.out.println("Name: "+clientXmlElementListlocalName.get(i)+"; value: "+clientXmlElementListTextContent.get(i));
								linkedhashmap.put(clientXmlElementListlocalName.get(i).trim(), clientXmlElementListTextContent.get(i).trim());
							}
						}
				 	}
					catch (Exception e) {
				       e.printStackTrace();
				    }
					return linkedhashmap;
				}

}
