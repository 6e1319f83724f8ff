/*
 * Checks that changeTaxoDate replaces only the date inside the schemaRef href, keeping the prefix
 * before it and the .xsd suffix.
 */
package it.unitn.xbrl;

import static org.junit.Assert.assertEquals;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

public class QDimDataTest {

    @Test
    public void changeTaxoDateCambiaSoloLaDataDelloSchema() throws Exception {
        Document doc = DocumentHelper.parseText("<instance><schemaRef href='itcc-ci-2014-11-17.xsd'/></instance>");

        new QDimData().changeTaxoDate(doc, "2015-12-14");

        assertEquals("itcc-ci-2015-12-14.xsd", doc.getRootElement().element("schemaRef").attributeValue("href"));
    }
}
