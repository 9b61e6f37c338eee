/*
 * Parses XML with a namespace-aware DOM builder and checks that XmlParse.getXmlDetail returns
 * entries in document order for leaf elements whose names end in -version or -rm, with their text
 * trimmed and wrapper elements passed through.
 */
package dalveTix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class XmlParseTest
	{
		@Test
		void keepsLeafElementsNamedVersionOrRmInDocumentOrder() throws Exception
			{
				String xml = "<update><main-version> 2.0 </main-version><note>x</note>"
						+ "<group><a.jar-version>1.1</a.jar-version><a.jar-rm>true</a.jar-rm></group><b.jar-version>3</b.jar-version></update>";
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()));

				// note is dropped, group's children are kept in place, and " 2.0 " is stored as
				// 2.0.
				assertEquals("{main-version=2.0, a.jar-version=1.1, a.jar-rm=true, b.jar-version=3}", new XmlParse().getXmlDetail(doc).toString());

				// a non-leaf element whose name contains "rm" is skipped, and the entries after it are kept
				doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream("<update><platform><a.jar-version>1.1</a.jar-version></platform></update>".getBytes()));
				assertEquals("{a.jar-version=1.1}", new XmlParse().getXmlDetail(doc).toString());
			}
	}
